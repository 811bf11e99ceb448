/*
 * Relays the 0x0F03 reload to the partner, setting relay before start builds the command.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Runs after the partner's saves: FinalizeStage on the partner, through the 0x0D01 relay.
 */
public class NotifyHostStage extends FinalizeStage {
    public NotifyHostStage(PeqManager peqManager) {
        super(peqManager);
        relay = true;
    }
}
