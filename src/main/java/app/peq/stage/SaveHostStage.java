/*
 * Relays the save header, either a reclaim or the audio path write, to the partner.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * SaveStage on the partner, through the 0x0D01 relay.
 */
public class SaveHostStage extends SaveStage {
    public SaveHostStage(PeqManager peqManager, SaveTarget target) {
        super(peqManager, target);
        relay = true;
    }
}
