/*
 * Reads NV item 0xE004 and hands the whole reply payload to CodecConfig.parseLatency. After a
 * successful parse it reports the shared CodecConfig instance through notifyCompleted, tagged with
 * the role id. A reply with a length under 25 gives NotSend, a parse failure gives Error, and both
 * of these set result -1.
 */
package app.mmi.stage;

import app.bluetooth.codec.info.CodecConfig;
import app.bytes.HexUtils;
import app.device.DeviceRole2;
import app.listener.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageReadConfig extends MmiStage {
    protected int nvItemId = 0xE004;
    /**
     * Set to AGENT in the constructor; its id tags the completion notice.
     */
    protected DeviceRole2 role;

    public MmiStageReadConfig(MmiManager manager) {
        super(manager);
        stageName = "阶段性获取固件 A2dp接收器延迟";
        role = DeviceRole2.AGENT;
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
        logger.d(stageName, "响应长度：" + len);

        Command cmd = commandMap.get(stageName);
        // At least 25 data bytes are required before parsing is attempted.
        if (len >= 25) {
            if (CodecConfig.getInstance().parseLatency(payload)) {
                completed = true;
                resultCode = 0;
                cmd.setStatus(PacketStatus.Success);

                listenerMgr.notifyCompleted(role.getId(), CodecConfig.getInstance());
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
