package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;

/**
 * Asks for the agent's battery level (0x0CD6 [role]). The reply (type 0x5D) holds the role at
 * byte 7 and the level at byte 8, broadcast as a pair on zero status.
 */
public class AgentRoleStage extends BaseStage {
    protected byte roleId = DeviceRole2.AGENT.getId();

    public AgentRoleStage(MmiManager mgr) {
        super(mgr);
        commandId = 0x0cd6;
        packetType = 0x5d;
    }

    @Override
    public void buildRequest() {
        sendPacket(new Command((byte)0x5a, commandId, new byte[]{roleId}));
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp status: " + statusId);
        Command lastCmd = commandMap.get(stageName);
        if (statusId != 0 || packet.length < 9) {
            lastCmd.setStatus(PacketStatus.NotSend);
            return;
        }
        lastCmd.setStatus(PacketStatus.Success);
        eventDispatcher.broadcastPairValue(packet[7], packet[8]);
    }
}
