/*
 * Shared singleton that passes each report of the lorvevel.fota2 managers to every FotaListener
 * registered by tag. Failures go through a chain: onUnexpectedDisconnected calls onCommandError
 * with ChipCommand.None and ABNORMALLY_DISCONNECTED. onCommandError adds the FotaStatusMessages
 * description and calls onCommandFailed, which sends both ordinals and the text. The listener
 * table is shared by all callers until release empties it. After that, reports reach no one until
 * listeners are added again.
 */
package lorvevel.fota2;

import app.device.DeviceRole2;
import app.fota.model.ChipCommand;
import app.fota.model.DualFotaInfo;
import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;
import app.fota.model.FotaInfo2;
import app.fota.model.FotaStatus2;
import app.fota.model.FotaStatusMessages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes what the lorvevel.fota2 managers report to every FotaListener registered by tag.
 */
public class FotaNotifier {
    private static final FotaNotifier INSTANCE = new FotaNotifier();
    /**
     * A concurrent map, so addListener or release can run during a fan-out without
     * ConcurrentModificationException. A tag registered twice keeps only the later listener.
     */
    private final Map<String, FotaListener> listeners = new ConcurrentHashMap<>();

    public static FotaNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(String tag, FotaListener listener) {
        listeners.put(tag, listener);
    }

    public void release() {
        listeners.clear();
    }

    public void onUnexpectedDisconnected() {
        onCommandError(ChipCommand.None, FotaStatus2.ABNORMALLY_DISCONNECTED);
    }

    public void onCommandError(ChipCommand command, FotaStatus2 status) {
        onCommandFailed(command, status, FotaStatusMessages.toDescription(status));
    }

    public void onCommandFailed(ChipCommand command, FotaStatus2 status, String message) {
        for (FotaListener l : listeners.values()) {
            // Listeners receive ordinals rather than enums, so reordering the constants of
            // ChipCommand or FotaStatus2 changes the numbers every listener sees.
            l.onEventReceived(command.ordinal(), status.ordinal(), message);
        }
    }

    public void onWarning(String message) {
        for (FotaListener l : listeners.values()) {
            l.onStateReceived(message);
        }
    }

    public void onCompleted(String message) {
        for (FotaListener l : listeners.values()) {
            l.onMessageReceived(message);
        }
    }

    public void onInfo(String message) {
        for (FotaListener l : listeners.values()) {
            l.onInfoReceived(message);
        }
    }

    public void onText(String message) {
        // onText and onInfo end at the same listener method, onInfoReceived.
        onInfo(message);
    }

    public void onNeedUpdateFileSystem(boolean needed) {
        for (FotaListener l : listeners.values()) {
            // The flag is passed unchanged to onFileSystemTypeReceived.
            l.onFileSystemTypeReceived(needed);
        }
    }

    public void onFsVersion(DeviceRole2 role, String version) {
        for (FotaListener l : listeners.values()) {
            l.onFileSystemVersionReceived(role, version);
        }
    }

    public void onDualFotaInfo(DualFotaInfo info) {
        for (FotaListener l : listeners.values()) {
            l.onDualFotaInfoReceived(info);
        }
    }

    public void onSingleFotaInfo(FotaInfo2 info) {
        for (FotaListener l : listeners.values()) {
            l.onSingleFotaInfoReceived(info);
        }
    }

    public void notifySingleActionChanged(FotaCommand command) {
        for (FotaListener l : listeners.values()) {
            l.onAvailableSingleActionUpdated(command);
        }
    }

    /**
     * Every listener is told the same action, in the map's iteration order, which is not the order
     * of registration.
     */
    public void notifyDualActionChanged(FotaAction action) {
        for (FotaListener l : listeners.values()) {
            l.onAvailableDualActionUpdated(action);
        }
    }
}
