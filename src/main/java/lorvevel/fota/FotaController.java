/*
 * Keeps FotaCallbacks by tag and forwards each report to all of them. Errors go out as onFailed
 * with 0 as the first argument, progress as a percentage for a role id, and then the transfer,
 * commit and reboot milestones. Each create call gives a separate controller; release drops every
 * callback.
 */
package lorvevel.fota;

import app.device.DeviceRole2;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota2.FotaCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes the course of a lorvevel.fota update to the FotaCallbacks prepared on it, as FotaHelper
 * does for lorvevel.fota2.
 */
public class FotaController {
    /**
     * A concurrent map, so callbacks may be added while a report is being passed on.
     */
    private final Map<String, FotaCallback> callbacks = new ConcurrentHashMap<>();

    public static FotaController create() {
        return new FotaController();
    }

    public void addCallback(String tag, FotaCallback callback) {
        callbacks.put(tag, callback);
    }

    public void reportError(FotaErrorCode code) {
        for (FotaCallback c : callbacks.values()) {
            // The first argument is always 0, whichever side failed.
            c.onFailed(0, code.ordinal());
        }
    }

    public void reportProgress(DeviceRole2 role, int progress) {
        for (FotaCallback c : callbacks.values()) {
            c.onProgressChanged(role.getId(), progress);
        }
    }

    public void updateProgress(int progress, int total) {
        // Integer percentage: 3 of 8 gives 37. total must not be 0, or the division throws
        // ArithmeticException.
        reportProgress(DeviceRole2.AGENT, progress * 100 / total);
    }

    public void setAgentRightSide(boolean rightSide) {
        for (FotaCallback c : callbacks.values()) {
            c.onAgentChannelReceived(rightSide);
        }
    }

    /**
     * The image is on the bud(s), ready to be committed.
     */
    public void complete() {
        for (FotaCallback c : callbacks.values()) {
            c.onTransferCompleted();
        }
    }

    /**
     * The commit was sent; the bud(s) reboot.
     */
    public void beginCommit() {
        for (FotaCallback c : callbacks.values()) {
            c.onCompleted();
        }
    }

    /**
     * Status 0 reports nothing; any other value reports RHO_FAIL.
     */
    public void handleRhoResponse(byte status) {
        if (status != 0) {
            reportError(FotaErrorCode.RHO_FAIL);
        }
    }

    /**
     * The bud(s) came back after the commit.
     */
    public void reset() {
        for (FotaCallback c : callbacks.values()) {
            c.onDeviceRebooted();
        }
    }

    public void release() {
        callbacks.clear();
    }
}
