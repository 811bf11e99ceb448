package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.mmi.MmiListenerMgr;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Sets the share mode: 0x0900 [0C 00 mode], the module-set counterpart of QueryStage's 0x0901
 * read (the id is chosen here; no set stage exists). The reply is [6-7] module, [8] status;
 * on status 0 the status goes to notifySharedModeSet.
 */
public class TouchSwitchStage extends MmiStage {
    byte mode;

    public TouchSwitchStage(MmiHostCallback manager, byte mode) {
        super(manager);
        this.mode = mode;
        commandId = 0x0900;
        packetType = 0x5B;
    }

    @Override
    protected void buildRequest() {
        sendPacket(new Command((byte) 0x5A, commandId, new byte[]{12, 0, mode}));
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
        MmiListenerMgr.getInstance().notifySharedModeSet(status);
    }
}
