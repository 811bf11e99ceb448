package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.mmi.MmiListenerMgr;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Reads the touch switch: 0x0901 [08 00], module 8 as the touch-state notify
 * (LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE). The reply is [6-7] module 8, [8] status, [9] touch
 * on/off; on status 0 the value goes to notifyTouchSwitch.
 */
public class ListStage extends MmiStage {
    public ListStage(MmiHostCallback manager) {
        super(manager);
        commandId = 0x0901;
        packetType = 0x5B;
    }

    @Override
    protected void buildRequest() {
        sendPacket(new Command((byte) 0x5A, commandId, HexUtils.shortToBytes((short) 8)));
    }

    @Override
    protected void onResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(frame));
        Command cmd = commandMap.get(stageName);
        // A failure is left to the manager's retry and stop, which report it.
        if (status != 0 || frame.length < 10) {
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }
        cmd.setStatus(PacketStatus.Success);
        MmiListenerMgr.getInstance().notifyTouchSwitch(frame[9]);
    }
}
