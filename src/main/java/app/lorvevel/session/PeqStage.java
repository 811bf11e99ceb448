/*
 * Declares the calls the EQ engine makes on a stage: start once, pass packets while isWaitingResp
 * holds, retry on failure, then check hasError and isCompleted to move on.
 */
package app.lorvevel.session;

/**
 * One step of an EQ engine command (see app.peq.stage.BasePeqStage). The engine starts it, hands
 * it the packets that arrive while it waits, and moves on when it is completed.
 */
public interface PeqStage {
    void start();

    /**
     * Sends the stage again; false when no retry is left.
     */
    boolean doRetry();

    String getSimpleName();

    boolean isWaitingResp();

    void handleResponse(int eventId, byte[] packet, byte frameType);

    boolean hasError();

    boolean isCompleted();
}
