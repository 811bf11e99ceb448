package app.mmi.stage2;

import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;
import app.a2dp.LmpFeatures;

/**
 * Sends the opcode as a two-byte payload and parses feature bits into the shared LmpFeatures
 * instance.
 */
public class NvLmpFeaturesCommand extends BaseStage {

    protected int opCode = 0x3821;

    public NvLmpFeaturesCommand(MmiManager manager) {
        super(manager);
        this.TAG = "MmiStageGetNV_LmpFeaturesPage0";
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
        // The length comes from bytes 2 and 3, so the payload must hold at least four bytes.
        logger.d(TAG, "resp length: " + dataLength);

        Command command = pendingCommands.get(TAG);
        // Replies with a length below 12 skip parsing and are marked NotSend. A failed parse is
        // marked Error. Both set errorCode to -1, and nothing is broadcast.
        if (dataLength >= 12) {
            if (LmpFeatures.getInstance().parseFeatures(payload)) {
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
