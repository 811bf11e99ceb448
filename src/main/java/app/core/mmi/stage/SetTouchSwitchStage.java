/*
 * Builds a module-set request for module 8 and, on success, reports the value it sent.
 */
package app.core.mmi.stage;

import app.mmi.MmiListenerMgr;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Sets the touch switch: 0x0900 [08 00 0|1], the module-set counterpart of GetTouchSwitchStage's
 * 0x0901 read. Once set, the value goes to notifyTouchSwitch.
 */
public class SetTouchSwitchStage extends ModuleStage {
    /**
     * Keeps the value that was sent, so onSuccess reports it without reading the reply.
     */
    byte onOff;

    public SetTouchSwitchStage(MmiHostCallback manager, boolean enable) {
        super(manager, 0x0900, new byte[]{8, 0, enable ? (byte) 1 : (byte) 0}, 0);
        onOff = enable ? (byte) 1 : (byte) 0;
    }

    @Override
    void onSuccess(byte[] frame, byte status) {
        MmiListenerMgr.getInstance().notifyTouchSwitch(onOff);
    }
}
