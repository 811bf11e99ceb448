/*
 * Reads LMP features page 0 with one fixed opcode and has the shared LmpFeatures singleton parse
 * the reply. buildRequest queues the command and stores it under stageName. onResponse fetches
 * that entry to set its status and sets completed and resultCode from the length check and the
 * parse result.
 */
package app.mmi.stage2;

import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;
import app.a2dp.LmpFeatures;

public class NvLmpFeaturesCommand extends BaseStage {

    /**
     * Cast to short in buildRequest and sent as two bytes by shortToBytes.
     */
    protected int opCode = 0x3821;

    public NvLmpFeaturesCommand(MmiManager manager) {
        super(manager);
        this.stageName = "MmiStageGetNV_LmpFeaturesPage0";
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
        logger.d(stageName, "resp length: " + dataLength);

        Command command = commandMap.get(stageName);
        // Replies with a length below 12 skip parsing and are marked NotSend. A failed parse is
        // marked Error. Both set resultCode to -1, and nothing is broadcast.
        if (dataLength >= 12) {
            // The parsed features stay in the singleton for later stages to read.
            if (LmpFeatures.getInstance().parseFeatures(payload)) {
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
