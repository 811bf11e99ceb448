/*
 * Builds a module-set request for module 12 carrying a mode byte, and reports the status once the
 * reply succeeds.
 */
package app.core.mmi.stage;

import app.mmi.MmiListenerMgr;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Sets the share mode: 0x0900 [0C 00 mode], the module-set counterpart of GetShareModeStage's
 * 0x0901 read. Once set, the status goes to notifySharedModeSet.
 */
public class SetShareModeStage extends ModuleStage {
    public SetShareModeStage(MmiHostCallback manager, byte mode) {
        // The mode byte is sent as given, with no range check.
        super(manager, 0x0900, new byte[]{12, 0, mode}, 0);
    }

    @Override
    void onSuccess(byte[] frame, byte status) {
        // ModuleStage calls onSuccess only with status 0, so the value passed on is always 0.
        MmiListenerMgr.getInstance().notifySharedModeSet(status);
    }
}
