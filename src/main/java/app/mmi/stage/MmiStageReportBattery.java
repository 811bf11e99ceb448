/*
 * Requests a battery report by sending the role id as a one-byte payload with command 0x0CD6 and
 * packet type 0x5D. On status 0 it reads the role from byte 7 and the level from byte 8 of the
 * reply and passes both to notifyBytePair. A missing stored command makes onResponse return
 * without doing anything, and any other status marks NotSend.
 */
package app.mmi.stage;

import app.device.DeviceRole2;
import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageReportBattery extends MmiStage {
    /**
     * Defaults to the AGENT id, but the constructor always overwrites it.
     */
    private byte roleId = DeviceRole2.AGENT.getId();

    public MmiStageReportBattery(MmiHostCallback manager, byte roleId) {
        super(manager);
        commandId = 0x0CD6;
        this.roleId = roleId;
        packetType = 0x5D;
    }
    @Override
    public void buildRequest() {
        byte[] payload = {(byte) roleId};
        Command cmd = new Command((byte)0x5A, commandId, payload);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        logger.d(stageName, "resp status: " + status);
        Command cmd = commandMap.get(stageName);
        if (cmd == null) {
            return;
        }

        if (status == 0) {
            cmd.setStatus(PacketStatus.Success);

            // The role and level are read from the reply at fixed offsets 7 and 8.
            byte role = payload[7];
            byte level = payload[8];
            logger.d(stageName, String.format("agentOrClient: %d, batteryStatus: %d", role, level));
            listenerMgr.notifyBytePair(role, level);
        } else {
            cmd.setStatus(PacketStatus.NotSend);
        }
    }
}
