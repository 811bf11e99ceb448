package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

/**
 * Turns auto play/pause on or off (0x000A [1|0]). On zero status the new state is broadcast as
 * the mode; on any other status 0xFF, so a failed set is told apart from off.
 */
public class SetOptionRelayStage extends BaseStage {
    private byte onOff;

    public SetOptionRelayStage(MmiManager mgr, boolean enable) {
        super(mgr);
        onOff = (byte)(enable?1:0);
        commandId = 0x000a;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        sendPacket(new Command((byte)0x5a, commandId, new byte[]{onOff}));
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp status: " + statusId);
        if (commandId != 0x000a) {
            return;
        }
        eventDispatcher.broadcastModeChanged(statusId == 0 ? onOff : (byte) 0xFF);
        Command lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(statusId == 0? PacketStatus.Success:PacketStatus.NotSend);
    }
}
