/*
 * Builds a request on id 0x0e06 from sub-command 0x0a, mode, param and a trailing 1. On the
 * matching reply it reports the status through one of two broadcasts, chosen by mode. The reply
 * handler looks up the command stored under stageName, so buildRequest must run before onResponse.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import java.io.ByteArrayOutputStream;

public class AncOnStage extends BaseStage {
    private byte mode;
    private byte param;
    /**
     * hasSecond starts false but the only constructor sets it true, so param is always written and
     * the payload is five bytes; for example, mode 9 and param 2 give 00 0a 09 02 01.
     */
    private boolean hasSecond = false;
    private byte suffix = 1;
    public AncOnStage(MmiHostCallback mgr, byte mode, byte param) {
        super(mgr);
        hasSecond = true;
        this.mode = mode;
        this.param = param;
        commandId = 0x0e06;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        byte[] buffer;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bao.write(0);
        bao.write(0x0a);
        bao.write(mode);
        if (hasSecond) {
            bao.write(param);
        }
        bao.write(suffix);
        buffer = bao.toByteArray();
        Command cmd = new Command((byte)0x5a, commandId, buffer);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        // Index 7 echoes the sub-command; 0x0a separates this reply from the 0x0b and 0x0f replies
        // sharing id 0x0e06. A reply too short to hold it is skipped.
        if(packet.length < 8 || packet[7] != 0x0a) {
            return;
        }
        logger.d(stageName, "MmiStageAncOn resp status: " + statusId);
        // Modes 9, 10 and 11 report the status as an id, and any other mode reports it as a level.
        // Either way the command is then marked by the status.
        if (mode == 9 || mode == 10 || mode == 11) {
            eventDispatcher.broadcastIdReceived(statusId);
        } else {
            eventDispatcher.broadcastLevel(statusId);
        }
        Command lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(statusId == 0? PacketStatus.Success:PacketStatus.NotSend);
    }
}
