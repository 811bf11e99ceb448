/*
 * Every method has an empty default, so an implementation overrides only the events it handles.
 * FotaCallback2 calls onMessage, onWarning, onByteEvent, onResponse, onStatus, onInterrupted,
 * onAgentChannelReceived and onCommandEvent; onByteEvent gets the source ordinal narrowed to a
 * byte.
 */
package lorvevel.fota;

import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;

/**
 * What a lorvevel.fota flow reports, through FotaCallback2, to the manager and sessions listening;
 * a listener takes only what it needs.
 */
public interface FotaEventListener {
    /**
     * A flow finished: "Completed:" and the class name of its last stage.
     */
    default void onMessage(String msg) {
    }

    /**
     * A flow went on with a warning (e.g. all partitions already the same).
     */
    default void onWarning(String msg) {
    }

    /**
     * A flow failed: the ErrorSource ordinal and the FotaErrorCode ordinal.
     */
    default void onByteEvent(byte source, int code) {
    }

    /**
     * A bud's firmware version: the role id and the version text.
     */
    default void onResponse(byte role, String version) {
    }

    /**
     * A stage started, or a stage's progress text.
     */
    default void onStatus(String newState) {
    }

    /**
     * Called by FotaCallback2.notifyInterrupted with its message.
     */
    default void onInterrupted(String message) {
    }

    /**
     * Receives the flag FotaCallback2.notifyAgentChannel was given for the agent's side.
     */
    default void onAgentChannelReceived(boolean isAgentRightSide) {
    }

    default void onGesture(FotaAction action) {
    }

    /**
     * A bud's FOTA state: the role id, its two bytes as hex text and its value.
     */
    default void onCommandEvent(byte role, String state, int value) {
    }

    default void onNotification(FotaCommand command) {
    }

    default void onReset() {
    }

    default void onProgress(int progress, int total, String stage) {
    }

    default void onBatteryLow() {
    }
}
