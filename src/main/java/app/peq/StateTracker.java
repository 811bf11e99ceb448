/*
 * Keeps one callback per owner key in a concurrent map and relays each engine report to all of
 * them in turn, synchronously, on the reporting thread.
 */
package app.peq;

import app.peq.model.PeqBandSet;
import app.peq.model.PeqUiExtData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the EQ engine's reports to every registered PeqCallback.
 */
public class StateTracker {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final StateTracker instance = new StateTracker();
    private final Map<String, PeqCallback> callbacks = new ConcurrentHashMap<>();

    public static StateTracker getInstance() {
        return instance;
    }

    public void addCallback(String owner, PeqCallback callback) {
        // Registering again under the same owner replaces the earlier callback; a null callback
        // makes the map throw NullPointerException.
        callbacks.put(owner, callback);
    }

    /**
     * Drops every callback.
     */
    public void release() {
        callbacks.clear();
    }

    public void reportTimeout(String stageName) {
        // Iterating the concurrent map does not fail if callbacks are added or cleared meanwhile,
        // but such a change may or may not be seen by this report.
        callbacks.values().forEach(cb -> cb.onResponseTimeout(stageName));
    }

    public void commandSucceeded(PeqManager.PeqCommand command) {
        callbacks.values().forEach(cb -> cb.onActionCompleted(command));
    }

    public void commandFailed(PeqManager.PeqCommand command) {
        callbacks.values().forEach(cb -> cb.onActionError(command));
    }

    public void uiDataLoaded(PeqBandSet bandSet) {
        callbacks.values().forEach(cb -> cb.onLoadPeqUiData(bandSet));
    }

    public void uiExtDataLoaded(PeqUiExtData uiExtData) {
        callbacks.values().forEach(cb -> cb.onLoadPeqUiExtData(uiExtData));
    }

    public void backupLoaded() {
        callbacks.values().forEach(PeqCallback::onLoadBackupPeqSubContent);
    }
}
