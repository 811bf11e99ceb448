/*
 * Queues a single 0x0F03 request, so the stage completes once that one answer carries status 0.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Runs after the device's saves: the device reloads its saved EQ items with 0x0F03 (no payload)
 * -> 0x5B [status].
 */
public class FinalizeStage extends BasePeqStage {
    public FinalizeStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        send(PEQ_RELOAD, null);
    }
}
