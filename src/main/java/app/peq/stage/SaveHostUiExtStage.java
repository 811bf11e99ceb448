/*
 * Relays the UI-ext blob write to the partner; relay is set before start builds it.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * SaveDeviceUiExtStage on the partner, through the 0x0D01 relay.
 */
public class SaveHostUiExtStage extends SaveDeviceUiExtStage {
    public SaveHostUiExtStage(PeqManager peqManager) {
        super(peqManager);
        relay = true;
    }
}
