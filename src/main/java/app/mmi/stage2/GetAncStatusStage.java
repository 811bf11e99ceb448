/*
 * Queries module 0x05 through id 0x0901. A reply with a zero status byte that echoes module 0x05
 * yields a mode and a step value, which are broadcast. A nonzero status marks the stored command
 * NotSend, and a reply for any other module is ignored.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class GetAncStatusStage extends BaseStage {
    public GetAncStatusStage(MmiManager mgr) {
        super(mgr);
        commandId = 0x0901;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        byte[] bf = HexUtils.shortToBytes((short)0x05);
        Command cmd = new Command((byte)0x5a, commandId, bf);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "MmiStageGetAncStatus resp packet: " + HexUtils.toHexString(packet));

        Command lastCmd;
        lastCmd = commandMap.get(stageName);
        if (commandId != this.commandId) {
            return;
        }
        // Byte 8 holds the reply status. The module id sits at bytes 6 and 7 low byte first, and
        // the mode at byte 9.
        if (packet[8] != 0) {
            lastCmd.setStatus(PacketStatus.NotSend);
            return;
        }
        int moduleId = HexUtils.bytesToShortBE(packet[7], packet[6]);
        logger.d(stageName, "module id = " + moduleId);
        if (moduleId == 0x05) {
            this.completed = true;
            this.retryCount = 0;
            lastCmd.setStatus(PacketStatus.Success);
            byte mode = packet[9];
            short step = 100;
            // Only a 12-byte reply carries the step, at bytes 10 and 11 low byte first; for
            // example, 0x2c, 0x01 gives 300. Any other length reports the default step of 100.
            if (packet.length == 12) {
                step = HexUtils.bytesToShortBE(packet[11], packet[10]);
                eventDispatcher.broadcastData(mode, step);
            } else {
                eventDispatcher.broadcastData(mode, step);
            }
        }
    }
}
