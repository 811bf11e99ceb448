/*
 * Sends one 0x0a00 request led by 0xE6, 0xE1 and 1000 as two bytes. The 12 setting bytes of a long
 * enough reply go to chipData.notifyAncSetting, and the single command is marked Success.
 */
package app.lorvevel.privateproto.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.bytes.HexUtils;

public class ReadAncSettingStage extends BaseStage {

    public ReadAncSettingStage(LorvevelPrivateController host) {
        super(host);
        stageName = "PrivateStage_ReadAncSetting";
        expectedCmdId = 0xa00;
        expectedSubCmd = (byte)0x5b;
    }

    @Override
    public void enqueueCommands() {
        byte msb = (byte)0xE6;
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

        // 20 is the 8 leading bytes plus the 12 setting bytes copied below. Below that the command
        // stays pending, and the base then judges the reply only by its status byte.
        if (packet.length < 20) {
            return;
        }

        cmdMap.get(stageName).setStatus(PacketStatus.Success);

        respSuccess = true;
        this.statusCode = 0;

        int len = 12;
        byte[] data = new byte[len];

        System.arraycopy(packet, 8, data, 0, len);

        chipData.notifyAncSetting(data);
    }

}
