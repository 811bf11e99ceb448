package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.mmi.MmiListenerMgr;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Sets the auto power-off: 0x0900 [0D 00 enabled seconds-LE] (0 seconds when disabled), the
 * module-set counterpart of ResetStage's read (chosen here). The reply is [6-7] module, [8]
 * status; on status 0 the status goes to notifyAutoPowerOffSet.
 */
public class AutoPowerOffStage extends MmiStage {
    byte enable;
    byte[] seconds;

    public AutoPowerOffStage(MmiHostCallback manager, boolean enable, int seconds) {
        super(manager);
        this.enable = enable ? (byte) 1 : (byte) 0;
        this.seconds = HexUtils.shortToBytes((short) (enable ? seconds : 0));
        commandId = 0x0900;
        packetType = 0x5B;
    }

    @Override
    protected void buildRequest() {
        sendPacket(new Command((byte) 0x5A, commandId, new byte[]{13, 0, enable, seconds[0], seconds[1]}));
    }

    @Override
    protected void onResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(frame));
        Command cmd = commandMap.get(stageName);
        // A failure is left to the manager's retry and stop, which report it.
        if (status != 0) {
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }
        cmd.setStatus(PacketStatus.Success);
        MmiListenerMgr.getInstance().notifyAutoPowerOffSet(status);
    }
}
