/*
 * Asks the device for its latency with a fixed opcode, has the shared LmpFeatures singleton parse
 * the reply, and broadcasts that singleton when parsing succeeds. buildRequest stores the queued
 * command in commandMap under stageName. onResponse looks up that entry to set its status, so a
 * reply must not be handled before buildRequest has run.
 */
package app.mmi.stage2;

import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;
import app.a2dp.LmpFeatures;

public class FirmwareVerifyCommand extends BaseStage {

    protected int opCode = 0xE004;
    /**
     * Fixed to AGENT in the constructor. Its id tags the broadcast status info.
     */
    protected DeviceRole2 role;

    public FirmwareVerifyCommand(MmiManager manager) {
        super(manager);
        this.stageName = "\u9636\u6bb5\u6027\u83b7\u53d6\u56fa\u4ef6 A2dp\u63a5\u6536\u5668\u5ef6\u8fdf";
        this.role = DeviceRole2.AGENT;
    }

    @Override
    public void buildRequest() {
        Command command = createCommand(HexUtils.shortToBytes((short) opCode));
        packetQueue.offer(command);
        commandMap.put(stageName, command);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int pktType) {
        // payloadLength
        short dataLength = HexUtils.bytesToShortBE(payload[3], payload[2]);
        logger.d(stageName, "响应长度：" + dataLength);

        Command command = commandMap.get(stageName);
        // Replies with a length below 13 skip parsing and are marked NotSend. A failed parse is
        // marked Error. Both set resultCode to -1.
        if (dataLength >= 13) {
            if (LmpFeatures.getInstance().parseLatency(payload)) {
                completed = true;
                resultCode = 0;
                command.setStatus(PacketStatus.Success);
                // The whole LmpFeatures singleton is handed over, so listeners see every value
                // parsed so far, not only the latency.
                eventDispatcher.broadcastStatusInfo(role.getId(), LmpFeatures.getInstance());
            } else {
                completed = false;
                resultCode = -1;
                command.setStatus(PacketStatus.Error);
            }
        } else {
            completed = false;
            resultCode = -1;
            command.setStatus(PacketStatus.NotSend);
        }
    }

}
