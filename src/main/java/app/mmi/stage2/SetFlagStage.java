package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class SetFlagStage extends BaseStage {
    /**
     * first defaults to 0; second holds the constructor flag as 1 or 0.
     */
    protected byte first = 0; protected byte second;
    byte[] payload = new byte[2];
    public SetFlagStage(MmiManager mgr, boolean value) {
        super(mgr);
        commandId = 0x0e13;
        peerType = 0x5b;
        second = (byte)(value?1:0);
    }

    @Override
    public void sendCommand() {
        payload[0] = first;
        payload[1] = second;
        Command cmd = new Command((byte)0x5a, commandId, payload);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp status: " + statusId);

        // Shorter replies lack the status byte at index 8 and are ignored, so the stage keeps
        // waiting.
        if (packet.length > 8) {
            // The flag is recorded only on zero status, but any reply long enough completes the
            // stage.
            if (packet[8] == 0) {
                batteryLog.recordFlag(packet[7], packet[6],
                        new byte[]{packet[8]}, null);
            }
            Command lastCmd = commandMap.get(stageName);
            lastCmd.setStatus(PacketStatus.Success);
            this.completed = true;
            this.retries = 0;
        }
    }
}
