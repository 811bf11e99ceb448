/*
 * Contract by which a stage is started, matched to replies, judged on reply status and retried.
 */
package app.mmi.stage2;

public interface Stage {
    void start();
    String getSimpleName();
    boolean isExpectedResp(int cmdId, int someId, byte[] payload);
    void handleResp(int cmdId, byte[] payload, int len);
    boolean isWaitingResp();
    boolean isStopWhenFail();
    boolean isRespStatusSuccess();
    boolean doRetry();
}
