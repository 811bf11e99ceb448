/*
 * Sends one 0x04a2 request whose payload is 0x00, 0x10, three zero bytes and a random last byte.
 * The command is marked Success when the reply's byte 12 is non-zero.
 */
package app.lorvevel.privateproto.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.bytes.HexUtils;

public class ReadOtpStage extends BaseStage {

    public ReadOtpStage(LorvevelPrivateController host) {
        super(host);
        stageName = "PrivateStage_ReadOtp";
        expectedCmdId = 0x04a2;
        expectedSubCmd = (byte)0x5b;
    }

    @Override
    public void enqueueCommands() {
        byte[] packet = new byte[6];
        byte firstRange = 0x10;
        packet[0] = 0x00;
        packet[1] = firstRange;

        // Example: range 500 gives 500 % 192 = 116, plus 64 is 180, stored as the byte 0xB4.
        int range = (int) (Math.random() * 1000.0);
        packet[5] = (byte) (range % 192 + 64);       //range 64~255

        Command cmd = new Command((byte)0x5a, expectedCmdId, packet);

        cmdQueue.offer(cmd);
        cmdMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int headerId, byte[] packet, byte statusCode, int cmdId) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));

        if (headerId != 0x04a2) {
            return;
        }

        if (packet.length < 13) {
            return;
        }

        // A zero here, or a reply under 13 bytes, leaves the command unmarked; respSuccess then
        // follows the packet's own status byte.
        if (packet[12] == 0x00) {
            return;
        }

        cmdMap.get(stageName).setStatus(PacketStatus.Success);

        respSuccess = true;
        this.statusCode = 0;
    }

}
