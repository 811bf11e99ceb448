/*
 * Builds a module read for module 13 and turns the reply into a seconds count for the listener
 * manager.
 */
package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.mmi.MmiListenerMgr;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Reads the auto power-off: 0x0901 [0D 00] (module 13). The reply's [9] is enabled, [10-11] the
 * seconds LE; notifyAutoPowerOffTime gets the status and the seconds (0 when disabled).
 */
public class GetAutoPowerOffStage extends ModuleStage {
    public GetAutoPowerOffStage(MmiHostCallback manager) {
        // A replyLength of 12 makes ModuleStage refuse any reply too short to hold indices 9 to
        // 11.
        super(manager, 0x0901, HexUtils.shortToBytes((short) 13), 12);
    }

    @Override
    void onSuccess(byte[] frame, byte status) {
        // For example, [9]=1, [10]=0x2C and [11]=0x01 give 300 seconds.
        int seconds = frame[9] == 0 ? 0 : ((frame[11] & 0xFF) << 8) | (frame[10] & 0xFF);
        MmiListenerMgr.getInstance().notifyAutoPowerOffTime(status, seconds);
    }
}
