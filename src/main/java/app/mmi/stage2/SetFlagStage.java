/*
 * Sends two bytes on id 0x0e13: first, then a 0 or 1 flag. Any reply longer than eight bytes
 * completes the stage and marks the command Success. The flag data is broadcast only when the
 * status at byte 8 is zero.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import java.util.Arrays;

public class SetFlagStage extends BaseStage {
    /**
     * first stays 0 in this class; it is protected so subclasses can set a different leading byte.
     */
    protected byte first = 0; protected byte second;
    /**
     * The same array is refilled on each buildRequest call.
     */
    byte[] payload = new byte[2];
    public SetFlagStage(MmiHostCallback mgr, boolean value) {
        super(mgr);
        commandId = 0x0e13;
        packetType = 0x5b;
        second = (byte)(value?1:0);
    }

    @Override
    public void buildRequest() {
        payload[0] = first;
        payload[1] = second;
        Command cmd = new Command((byte)0x5a, commandId, payload);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp status: " + statusId);

        if (packet.length > 8) {
            // The flag is recorded only on zero status, as the three bytes after it (1, agent,
            // partner; zero-padded), but any reply long enough completes the stage.
            if (packet[8] == 0) {
                eventDispatcher.broadcastPacket(packet[7], packet[6],
                        Arrays.copyOfRange(packet, 9, 12), null);
            }
            Command lastCmd = commandMap.get(stageName);
            lastCmd.setStatus(PacketStatus.Success);
            this.completed = true;
            this.retryCount = 0;
        }
    }
}
