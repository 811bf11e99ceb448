/*
 * Builds a module-set request for module 13 from an enable flag and a seconds count, and reports
 * the reply status when it succeeds.
 */
package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.mmi.MmiListenerMgr;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Sets the auto power-off: 0x0900 [0D 00 enabled seconds-LE] (0 seconds when disabled), the
 * module-set counterpart of GetAutoPowerOffStage's read. Once set, the status goes to
 * notifyAutoPowerOffSet.
 */
public class AutoPowerOffStage extends ModuleStage {
    public AutoPowerOffStage(MmiHostCallback manager, boolean enable, int seconds) {
        // A replyLength of 0 means any reply with status 0 is accepted.
        super(manager, 0x0900, payload(enable, seconds), 0);
    }

    private static byte[] payload(boolean enable, int seconds) {
        // The seconds are cut to 16 bits and written low byte first. For example, enabled with 300
        // seconds gives the payload 0D 00 01 2C 01.
        byte[] le = HexUtils.shortToBytes((short) (enable ? seconds : 0));
        return new byte[]{13, 0, enable ? (byte) 1 : (byte) 0, le[0], le[1]};
    }

    @Override
    void onSuccess(byte[] frame, byte status) {
        MmiListenerMgr.getInstance().notifyAutoPowerOffSet(status);
    }
}
