/*
 * Relays the UI blob write to the partner; relay is set before start builds it.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * SaveDeviceUiStage on the partner, through the 0x0D01 relay.
 */
public class SaveHostUiStage extends SaveDeviceUiStage {
    public SaveHostUiStage(PeqManager peqManager) {
        super(peqManager);
        relay = true;
    }
}
