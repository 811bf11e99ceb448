/*
 * Queues one 0x0F02 request ahead of the partner's saves; the stage errs on any nonzero status.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Runs before the partner's saves: readies the agent to relay EQ items to its partner with 0x0F02
 * (no payload) -> 0x5B [status].
 */
public class SyncStage extends BasePeqStage {
    public SyncStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        send(PEQ_SYNC, null);
    }
}
