/*
 * Operations for driving one stage: start it, feed it packets, check whether it is done or
 * succeeded, and retry or stop on failure.
 */
package app.lorvevel.privateproto.stage;

public interface PrivateStage {
    boolean isCompleted();
    void start();
    void handleResp(int eventId, byte[] packet, int type);
    void pollCmdQueue();
    boolean isWaitingResp();
    boolean isStopWhenFail();
    boolean isRespStatusSuccess();
    boolean doRetry();
    String getSimpleName();

    boolean isExpectedResp(int eventId, int type, byte[] packet);
}
