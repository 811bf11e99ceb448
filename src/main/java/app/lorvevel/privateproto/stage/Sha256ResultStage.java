/*
 * Requests a SHA-256 result over length bytes at address with an eleven-byte payload: 0x01, 0xFF,
 * 0x00, the address LE, then the length LE. On a 0x0431 reply with status 0, it passes the 32-byte
 * digest to chipData with the address and marks the single command Success.
 */
package app.lorvevel.privateproto.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.bytes.HexUtils;

public class Sha256ResultStage extends BaseStage {

    private int address = 0;
    private int length = 0;

    public Sha256ResultStage(LorvevelPrivateController host, int targetAddr, int targetLen) {
        super(host);
        stageName = "PrivateStage_GetSha256Result";
        expectedCmdId = 0x0431;
        expectedSubCmd = (byte)0x5d;
        address  = targetAddr;
        length = targetLen;
    }

    @Override
    public void enqueueCommands() {
        byte[] bAddress = HexUtils.intToBytesLE(address);
        byte[] bLength = HexUtils.intToBytesLE(length);

        // The three lead bytes put address and length one byte later than in Sha256ResultAltStage.
        byte[] packet = new byte[11];
        packet[0] = 0x01;
        packet[1] = (byte)0xFF;
        packet[2] = 0x00;
        System.arraycopy(bAddress, 0, packet, 3, 4);
        System.arraycopy(bLength, 0, packet, 7, 4);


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

        // The digest sits at 18..49, one byte later than in the alt stage, hence 50. A shorter
        // reply or a non-zero status keeps the command pending.
        if (packet.length < 50) {
            return;
        }

        cmdMap.get(stageName).setStatus(PacketStatus.Success);

        respSuccess = true;
        this.statusCode = 0;

        byte[] data = new byte[32];

        System.arraycopy(packet, 18, data, 0, 32);
        logger.d(stageName, "result= " + HexUtils.toHexString(data));

        chipData.notifySha256(this.address, data);
    }

}
