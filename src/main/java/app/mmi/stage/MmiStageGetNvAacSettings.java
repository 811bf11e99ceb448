/*
 * Reads NV item 0xF501 through createCommand and hands the whole reply payload to
 * CodecConfig.parseAacInfo. buildRequest queues the command and records it under stageName, and
 * onResponse sorts the reply into one of three outcomes. A successful parse gives Success with
 * result 0, a parse failure gives Error, and a reply that is too short gives NotSend.
 */
package app.mmi.stage;

import app.bluetooth.codec.info.CodecConfig;
import app.bytes.HexUtils;
import app.device.DeviceRole2;
import app.listener.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageGetNvAacSettings extends MmiStage {
    protected int nvItemId = 0xF501;

    public MmiStageGetNvAacSettings(MmiManager manager) {
        super(manager);
        stageName = "MmiStageGetNV_AACSettings";
        DeviceRole2 role = DeviceRole2.AGENT;
    }

    @Override
    public void buildRequest() {
        byte[] nv_item_id = HexUtils.shortToBytes((short)nvItemId);
        Command cmd = createCommand(nv_item_id);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        // The length is taken from bytes 2 and 3, with byte 3 passed first to bytesToShortBE.
        short len = HexUtils.bytesToShortBE(payload[3], payload[2]);
        logger.d(stageName, "resp length: " + len);

        Command cmd = commandMap.get(stageName);
        // At least 9 bytes of data must be reported before parsing is attempted. A parse failure
        // is marked Error so it stays distinct from a short reply, which is marked NotSend.
        if (len >= 9) {
            if (CodecConfig.getInstance().parseAacInfo(payload)) {
                completed = true;
                resultCode = 0;
                cmd.setStatus(PacketStatus.Success);
            } else {
                completed = false;
                resultCode = -1;
                cmd.setStatus(PacketStatus.Error);
            }
        } else {
            completed = false;
            resultCode = -1;
            cmd.setStatus(PacketStatus.NotSend);
        }
    }
}
