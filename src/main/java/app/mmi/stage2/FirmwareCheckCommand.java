/*
 * Asks the device for its codec capabilities with one fixed opcode and passes the reply to the
 * shared LmpFeatures instance to be parsed. buildRequest queues the command and stores it in
 * commandMap under stageName. onResponse reads that same entry back to record the outcome, so
 * buildRequest must run before any reply is handled. The outcome is kept in completed, resultCode
 * and the command's status.
 */
package app.mmi.stage2;

import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;
import app.a2dp.LmpFeatures;

public class FirmwareCheckCommand extends BaseStage {

    /**
     * The cast to short in buildRequest keeps the low 16 bits, so 0xF2D5 is passed to shortToBytes
     * as a negative short with the same bit pattern.
     */
    protected int opCode = 0xF2D5;

    public FirmwareCheckCommand(MmiManager manager) {
        super(manager);
        this.stageName = "\u9636\u6bb5\u6027\u83b7\u53d6\u56fa\u4ef6 A2dp\u63a5\u6536\u5668\u5ef6\u8fdf";
        DeviceRole2 role = DeviceRole2.AGENT;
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
        // Replies shorter than 0x53 (83) skip parsing and are marked NotSend. A failed parse is
        // marked Error. Both set resultCode to -1.
        if (dataLength >= 0x53) {
            // A successful parse leaves its results in the LmpFeatures singleton, where other
            // stages can read them, but nothing is broadcast from here.
            if (LmpFeatures.getInstance().parseCodecCapabilities(payload)) {
                completed = true;
                resultCode = 0;
                command.setStatus(PacketStatus.Success);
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
