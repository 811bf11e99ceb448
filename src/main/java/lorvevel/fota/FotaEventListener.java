package lorvevel.fota;

import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;

/**
 * What an engine-A flow reports, through FotaCallback2, to the manager and sessions listening.
 */
public interface FotaEventListener {
    /**
     * A flow finished: "Completed:" and the class name of its last stage.
     */
    void onMessage(String msg);

    /**
     * A flow went on with a warning (e.g. all partitions already the same).
     */
    void onWarning(String msg);

    /**
     * A flow failed: the ErrorSource ordinal and the FotaErrorCode ordinal.
     */
    void onByteEvent(byte source, int code);

    /**
     * A bud's firmware version: the role id and the version text.
     */
    void onResponse(byte role, String version);

    /**
     * A stage started, or a stage's progress text.
     */
    void onStatus(String newState);

    void onInterrupted(String message);

    void onAgentChannelReceived(boolean isAgentRightSide);

    void onGesture(FotaAction action);

    /**
     * A bud's FOTA state: the role id, its two bytes as hex text and its value.
     */
    void onCommandEvent(byte role, String state, int value);

    void onNotification(FotaCommand command);

    void onReset();

    void onProgress(int progress, int total, String stage);

    void onBatteryLow();
}
