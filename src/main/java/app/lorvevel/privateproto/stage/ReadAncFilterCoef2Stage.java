/*
 * Same exchange as the first coefficient read but with 0xC2 as the lead byte. It passes the 564
 * data bytes of a long enough 0x0a00 reply to chipData as code data set 2 and marks its only
 * command Success.
 */
package app.lorvevel.privateproto.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.bytes.HexUtils;

public class ReadAncFilterCoef2Stage extends BaseStage {

    public ReadAncFilterCoef2Stage(LorvevelPrivateController host) {
        super(host);
        stageName = "PrivateStage_ReadAncFilterCoef2";
        expectedCmdId = 0xa00;
        expectedSubCmd = (byte)0x5b;
    }

    @Override
    public void enqueueCommands() {

        byte msb = (byte)0xC2;
        byte lsb = (byte)0xE1;

        short pages = 1000;
        byte[] bPages = HexUtils.shortToBytes(pages);

        byte[] packet = new byte[4];
        packet[0] = msb;
        packet[1] = lsb;
        packet[2] = bPages[0];
        packet[3] = bPages[1];

        Command cmd = new Command((byte)0x5a, expectedCmdId, packet);
        cmdQueue.offer(cmd);
        cmdMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int headerId, byte[] packet, byte statusCode, int cmdId) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));

        if (headerId != 0x0a00) {
            return;
        }

        // Needs the 8 leading bytes plus 564 data bytes; shorter replies keep the command pending.
        // A reply that passes counts as a success whatever its status byte, because statusCode is
        // forced to 0.
        if (packet.length < 572) {
            return;
        }

        cmdMap.get(stageName).setStatus(PacketStatus.Success);

        respSuccess = true;
        this.statusCode = 0;

        int len = 564;
        byte[] data = new byte[len];

        System.arraycopy(packet, 8, data, 0, len);

        chipData.notifyCodeData(2, data);
    }

}
