/*
 * Queues a single 0x0F04 request; the stage completes on status 0 and errs on any other status.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * The last step of a command: tells the device the EQ command is over with 0x0F04 (no payload)
 * -> 0x5B [status].
 */
public class FinishStage extends BasePeqStage {
    public FinishStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        send(PEQ_FINISH, null);
    }
}
