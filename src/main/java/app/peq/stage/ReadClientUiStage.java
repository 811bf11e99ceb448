/*
 * Relays the parent's UI-ext read to the partner; the two-argument constructor reports the result,
 * the three-argument one lets the caller turn that off.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * ReadDeviceUiStage on the partner, through the 0x0D01 relay.
 */
public class ReadClientUiStage extends ReadDeviceUiStage {
    public ReadClientUiStage(PeqManager peqManager, byte[] uiExtData) {
        this(peqManager, uiExtData, true);
    }

    public ReadClientUiStage(PeqManager peqManager, byte[] uiExtData, boolean report) {
        super(peqManager, uiExtData, report);
        relay = true;
    }
}
