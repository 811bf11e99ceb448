/*
 * Relays the coefficient write to the partner; relay is set before start builds it.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * SaveDeviceCoefStage on the partner, through the 0x0D01 relay.
 */
public class SaveHostCoefStage extends SaveDeviceCoefStage {
    public SaveHostCoefStage(PeqManager peqManager) {
        super(peqManager);
        relay = true;
    }
}
