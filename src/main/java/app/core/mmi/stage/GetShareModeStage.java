/*
 * Builds a module read for module 12 and passes the reply's mode byte on.
 */
package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.mmi.MmiListenerMgr;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Reads the share mode: 0x0901 [0C 00], module 12 as in the share-mode notify. The reply's [9] is
 * the mode, which goes to notifySharedModeStatus.
 */
public class GetShareModeStage extends ModuleStage {
    public GetShareModeStage(MmiHostCallback manager) {
        // 10 bytes is the shortest reply that has index 9.
        super(manager, 0x0901, HexUtils.shortToBytes((short) 12), 10);
    }

    @Override
    void onSuccess(byte[] frame, byte status) {
        // Only the mode byte is passed on, not the status.
        MmiListenerMgr.getInstance().notifySharedModeStatus(frame[9]);
    }
}
