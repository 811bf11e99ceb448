package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.mmi.MmiListenerMgr;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Reads the auto power-off: 0x0901 [0D 00] (module 13 is chosen here; no stage for this setting
 * exists). The reply is [6-7] module 13, [8] status, [9] enabled, [10-11] seconds LE; on status 0
 * notifyAutoPowerOffTime gets the status and the seconds (0 when disabled).
 */
public class ResetStage extends MmiStage {
    public ResetStage(MmiHostCallback manager) {
        super(manager);
        commandId = 0x0901;
        packetType = 0x5B;
    }

    @Override
    protected void buildRequest() {
        sendPacket(new Command((byte) 0x5A, commandId, HexUtils.shortToBytes((short) 13)));
    }

    @Override
    protected void onResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(frame));
        Command cmd = commandMap.get(stageName);
        // A failure is left to the manager's retry and stop, which report it.
        if (status != 0 || frame.length < 12) {
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }
        cmd.setStatus(PacketStatus.Success);
        int seconds = frame[9] == 0 ? 0 : ((frame[11] & 0xFF) << 8) | (frame[10] & 0xFF);
        MmiListenerMgr.getInstance().notifyAutoPowerOffTime(status, seconds);
    }
}
