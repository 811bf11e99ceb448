/*
 * Keeps one process-wide table of FotaCallback instances keyed by tag, and each notify method
 * sends one event to every callback in turn. Adding a callback under a tag already in use replaces
 * the earlier one, and nothing here removes callbacks.
 */
package lorvevel.fota2;

import app.device.DeviceRole2;
import app.fota.model.ChipCommand;
import app.fota.model.FotaStatus2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes the course of a lorvevel.fota2 update to every FotaCallback added by tag.
 */
public class FotaHelper {
    private static final FotaHelper INSTANCE = new FotaHelper();
    /**
     * A ConcurrentHashMap lets addCallback run while a notify loop iterates. The loop sees a
     * weakly consistent view and does not throw ConcurrentModificationException.
     */
    private final Map<String, FotaCallback> callbacks = new ConcurrentHashMap<>();

    public static FotaHelper getInstance() {
        return INSTANCE;
    }

    public void addCallback(String tag, FotaCallback callback) {
        callbacks.put(tag, callback);
    }

    public void notifyAgentChannel(boolean rightSide) {
        for (FotaCallback c : callbacks.values()) {
            c.onAgentChannelReceived(rightSide);
        }
    }

    public void notifyReadyToCommit() {
        for (FotaCallback c : callbacks.values()) {
            // Goes to onTransferCompleted. notifyCompleted goes to onDeviceRebooted, and
            // notifyDisconnected goes to onCompleted, so choose the notify method by the callback
            // it reaches.
            c.onTransferCompleted();
        }
    }

    public void notifyCompleted() {
        for (FotaCallback c : callbacks.values()) {
            c.onDeviceRebooted();
        }
    }

    public void notifyDisconnected() {
        for (FotaCallback c : callbacks.values()) {
            c.onCompleted();
        }
    }

    public void notifyProgress(DeviceRole2 role, int progress) {
        for (FotaCallback c : callbacks.values()) {
            c.onProgressChanged(role.getId(), progress);
        }
    }

    public void notifyError(int stage, int error) {
        for (FotaCallback c : callbacks.values()) {
            c.onFailed(stage, error);
        }
    }

    public void notifyStatus(FotaStatus2 status) {
        // Sends a status as a failure with no command: the stage is ChipCommand.None's ordinal and
        // the error is the status ordinal.
        notifyError(ChipCommand.None.ordinal(), status.ordinal());
    }
}
