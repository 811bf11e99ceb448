package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

/**
 * Switches game mode (smart switch) on or off with the key event 0x1101 [A4 00] or [A5 00]. The
 * resulting state is broadcast: the requested one on zero status, the opposite otherwise.
 */
public class SetFlagRelayStage extends BaseStage {
    private boolean gameModeOn;

    public SetFlagRelayStage(MmiManager mgr, boolean gameModeOn) {
        super(mgr);
        this.gameModeOn = gameModeOn;
        commandId = 0x1101;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        sendPacket(new Command((byte)0x5a, commandId, new byte[]{(byte)(gameModeOn?0xA4:0xA5), 0}));
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp status: " + statusId);
        eventDispatcher.broadcastEnabled(statusId == 0 ? gameModeOn : !gameModeOn);
        Command lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(statusId == 0? PacketStatus.Success:PacketStatus.NotSend);
    }
}
