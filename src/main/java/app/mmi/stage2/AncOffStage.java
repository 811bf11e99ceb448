/*
 * Sends a fixed three-byte request (0, 0x0b, 1) on id 0x0e06. When the matching reply arrives, it
 * broadcasts the reply status as an ack and marks the queued command Success or NotSend from that
 * status. buildRequest must run first, because the reply handler reads the command it stored under
 * stageName.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import java.io.ByteArrayOutputStream;

public class AncOffStage extends BaseStage {
    public AncOffStage(MmiHostCallback mgr) {
        super(mgr);
        commandId = 0x0e06;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        byte[] buffer;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bao.write(0);
        bao.write(0x0b);
        bao.write(1);
        buffer = bao.toByteArray();
        Command cmd = new Command((byte)0x5a, commandId, buffer);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        // Other replies on id 0x0e06 carry 0x0a or 0x0f here and are skipped, as is a reply too
        // short to hold this byte.
        if(packet.length < 8 || packet[7] != 0x0b) {
            return;
        }
        logger.d(stageName, "MmiStageAncOff resp status: " + statusId);
        eventDispatcher.broadcastAck(statusId);
        Command lastCmd = commandMap.get(stageName);
        // Status zero marks Success and anything else marks NotSend; this handler does not set
        // completed or reset retryCount.
        lastCmd.setStatus(statusId == 0? PacketStatus.Success:PacketStatus.NotSend);
    }
}
