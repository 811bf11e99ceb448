/*
 * Asks for a SHA-256 result over length bytes at address, using a ten-byte payload: two zero
 * bytes, the address LE, then the length LE. On a 0x0431 reply with status 0, it passes the
 * 32-byte digest to chipData with the address and marks the single command Success.
 */
package app.lorvevel.privateproto.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.bytes.HexUtils;

public class Sha256ResultAltStage extends BaseStage {

    private int address = 0;
    private int length = 0;

    public Sha256ResultAltStage(LorvevelPrivateController host, int targetAddr, int targetLen) {
        super(host);
        stageName = "PrivateStage_GetSha256Result_1568";
        expectedCmdId = 0x0431;
        // Replies are filtered on type 0x5d, not the 0x5b the other stages use.
        expectedSubCmd = (byte)0x5d;
        address  = targetAddr;
        length = targetLen;
    }

    @Override
    public void enqueueCommands() {
        byte[] bAddress = HexUtils.intToBytesLE(address);
        byte[] bLength = HexUtils.intToBytesLE(length);

        byte[] packet = new byte[10];
        packet[0] = 0x00;
        packet[1] = 0x00;
        System.arraycopy(bAddress, 0, packet, 2, 4);
        System.arraycopy(bLength, 0, packet, 6, 4);


        Command cmd = new Command((byte)0x5a, expectedCmdId, packet);
        cmdQueue.offer(cmd);
        cmdMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int headerId, byte[] packet, byte statusCode, int cmdId) {

        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));

        if (headerId != 0x0431) {
            return;
        }

        if (statusCode != 0x00) {
            return;
        }

        // The digest sits at 17..48, so 49 bytes is the minimum. A non-zero status or a short
        // reply leaves the command unmarked for doRetry.
        if (packet.length < 49) {
            return;
        }

        cmdMap.get(stageName).setStatus(PacketStatus.Success);

        respSuccess = true;
        this.statusCode = 0;

        byte[] data = new byte[32];

        System.arraycopy(packet, 17, data, 0, 32);
        logger.d(stageName, "result= " + HexUtils.toHexString(data));

        chipData.notifySha256(this.address, data);
    }

}
