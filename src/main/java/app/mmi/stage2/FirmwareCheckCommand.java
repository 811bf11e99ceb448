package app.mmi.stage2;

import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;
import app.a2dp.LmpFeatures;

/**
 * Sends the opcode as a two-byte payload and hands the reply to the shared LmpFeatures instance
 * for codec capabilities.
 */
public class FirmwareCheckCommand extends BaseStage {

    protected int opCode = 0xF2D5;

    public FirmwareCheckCommand(MmiManager manager) {
        super(manager);
        this.TAG = "\u9636\u6bb5\u6027\u83b7\u53d6\u56fa\u4ef6 A2dp\u63a5\u6536\u5668\u5ef6\u8fdf";
        DeviceRole2 role = DeviceRole2.AGENT;
    }


    @Override
    public void buildCommand() {
        Command command = createCommand(HexUtils.shortToBytes((short) opCode));
        packetQueue.offer(command);
        pendingCommands.put(TAG, command);
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int pktType) {
        // payloadLength
        short dataLength = HexUtils.bytesToShortBE(payload[3], payload[2]);
        // Bytes 2 and 3 hold the length; payload shorter than four bytes cannot be read here.
        logger.d(TAG, "响应长度：" + dataLength);

        Command command = pendingCommands.get(TAG);
        // Replies shorter than 0x53 (83) skip parsing and are marked NotSend. A failed parse is
        // marked Error. Both set errorCode to -1.
        if (dataLength >= 0x53) {
            if (LmpFeatures.getInstance().parseCodecCapabilities(payload)) {
                succeeded = true;
                errorCode = 0;
                command.setStatus(PacketStatus.Success);
            } else {
                succeeded = false;
                errorCode = -1;
                command.setStatus(PacketStatus.Error);
            }
        } else {
            succeeded = false;
            errorCode = -1;
            command.setStatus(PacketStatus.NotSend);
        }
    }

}
