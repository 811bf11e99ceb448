/*
 * Builds a module read for module 8 and passes the reply's on/off byte on.
 */
package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.mmi.MmiListenerMgr;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Reads the touch switch: 0x0901 [08 00], module 8 as the touch-state notify
 * (LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE). The reply's [9] is touch on/off, which goes to
 * notifyTouchSwitch.
 */
public class GetTouchSwitchStage extends ModuleStage {
    public GetTouchSwitchStage(MmiHostCallback manager) {
        // 10 bytes is the shortest reply that has index 9.
        super(manager, 0x0901, HexUtils.shortToBytes((short) 8), 10);
    }

    @Override
    void onSuccess(byte[] frame, byte status) {
        MmiListenerMgr.getInstance().notifyTouchSwitch(frame[9]);
    }
}
