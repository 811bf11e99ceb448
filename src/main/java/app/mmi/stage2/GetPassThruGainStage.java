/*
 * Queries module 0x07 through id 0x0901, the same id GetAncStatusStage uses. The module echo at
 * bytes 6 and 7 tells the two replies apart. A reply with zero status for module 0x07 completes
 * the stage and broadcasts its 16-bit value.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class GetPassThruGainStage extends BaseStage {
    public GetPassThruGainStage(MmiHostCallback mgr) {
        super(mgr);
        commandId = 0x0901;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        byte[] bf = HexUtils.shortToBytes((short)0x07);
        Command cmd = new Command((byte)0x5a, commandId, bf);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "MmiStageGetPassThruGain resp packet: " + HexUtils.toHexString(packet));
        Command cmd = commandMap.get(stageName);
        switch (commandId) {
            case 0x0901: {
                // A nonzero status marks the command NotSend without completing, so the stage
                // stays open.
                if (packet[8] != 0) {
                    cmd.setStatus(PacketStatus.NotSend);
                    break;
                }
                int moduleId = HexUtils.bytesToShortBE(packet[7], packet[6]);
                logger.d(stageName, "module id = " + moduleId);
                if (moduleId == 0x7) {
                    this.completed = true;
                    this.retryCount = 0;
                    cmd.setStatus(PacketStatus.Success);
                    // The value sits at bytes 9 and 10 low byte first, so the reply needs at least
                    // 11 bytes; for example, 0x10, 0x00 gives 16.
                    short value = HexUtils.bytesToShortBE(packet[10], packet[9]);
                    eventDispatcher.broadcastCount(value);
                }
                break;
            }
        }
    }
}
