/*
 * A single shared instance passes every report on to all listeners registered by key. Each notify
 * method picks the listener method to call; the stage-error, disconnect and dual-ready reports go
 * through the general error and status methods. Adding under a key already present replaces that
 * listener.
 */
package lorvevel.fota;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes what the lorvevel.fota manager and its stages report to every FotaEventListener added by
 * key.
 */
public class FotaCallback2 {
    private static final FotaCallback2 INSTANCE = new FotaCallback2();
    /**
     * A ConcurrentHashMap, so a listener can be added or removed while a notification is iterating
     * without a ConcurrentModificationException; that pass may or may not see the change.
     */
    private final Map<String, FotaEventListener> listeners = new ConcurrentHashMap<>();

    public static FotaCallback2 getInstance() {
        return INSTANCE;
    }

    public void addListener(String key, FotaEventListener listener) {
        listeners.put(key, listener);
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }

    /**
     * Logs the detail under one fixed tag, then reports the same way notifyError does.
     */
    public void notifyStageError(ErrorSource source, FotaErrorCode code, String detail) {
        LorvevelLogger.getInstance().e("LorvevelFotaCallback", detail);
        notifyError(source, code);
    }

    public void notifyError(ErrorSource source, FotaErrorCode code) {
        for (FotaEventListener l : listeners.values()) {
            // Ordinals are passed, so reordering ErrorSource or FotaErrorCode changes what
            // listeners receive; the source ordinal fits a byte, as ErrorSource has four
            // constants.
            l.onByteEvent((byte) source.ordinal(), code.ordinal());
        }
    }

    public void notifyInterrupted(String message) {
        for (FotaEventListener l : listeners.values()) {
            l.onInterrupted(message);
        }
    }

    public void notifyStatus(String message) {
        for (FotaEventListener l : listeners.values()) {
            l.onStatus(message);
        }
    }

    public void notifyCompleted(String message) {
        for (FotaEventListener l : listeners.values()) {
            l.onMessage(message);
        }
    }

    public void notifySkipAllStages() {
        for (FotaEventListener l : listeners.values()) {
            l.onWarning("all partitions are the same");
        }
    }

    /**
     * The link dropped while no handover or commit was under way.
     */
    public void notifyDisconnected() {
        notifyError(ErrorSource.None, FotaErrorCode.ABNORMALLY_DISCONNECTED);
    }

    public void notifyState(byte role, String state, int value) {
        for (FotaEventListener l : listeners.values()) {
            l.onCommandEvent(role, state, value);
        }
    }

    public void notifyVersion(byte role, String version) {
        for (FotaEventListener l : listeners.values()) {
            l.onResponse(role, version);
        }
    }

    public void notifyDualReady(boolean ready) {
        // Goes out as status text, not as a separate event.
        notifyStatus("Dual ready: " + ready);
    }

    public void notifyAgentChannel(boolean rightSide) {
        for (FotaEventListener l : listeners.values()) {
            l.onAgentChannelReceived(rightSide);
        }
    }
}
