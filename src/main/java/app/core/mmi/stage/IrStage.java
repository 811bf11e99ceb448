package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.mmi.MmiListenerMgr;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Sets the touch switch: 0x0900 [08 00 0|1], the module-set counterpart of ListStage's 0x0901
 * read (the id is chosen here; no set stage exists). The reply is [6-7] module, [8] status; on
 * status 0 the value set goes to notifyTouchSwitch.
 */
public class IrStage extends MmiStage {
    byte onOff;

    public IrStage(MmiHostCallback manager, boolean enable) {
        super(manager);
        onOff = enable ? (byte) 1 : (byte) 0;
        commandId = 0x0900;
        packetType = 0x5B;
    }

    @Override
    protected void buildRequest() {
        sendPacket(new Command((byte) 0x5A, commandId, new byte[]{8, 0, onOff}));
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
        MmiListenerMgr.getInstance().notifyTouchSwitch(onOff);
    }
}
