/*
 * Callbacks a TransferSession's controller receives: transfer start, progress per bud, image
 * delivered, commit sent, reboot, failure, and the two Rho events.
 */
package app.fota;

import app.device.DeviceRole2;
import lorvevel.fota.error.FotaErrorCode;

/**
 * The course of a TransferSession's update, as its controller hears it.
 */
public interface TransferListener {
    void onRhoCompleted();

    /**
     * The image is on the bud(s), ready to be committed.
     */
    void onTransferCompleted();

    /**
     * The commit was sent; the bud(s) reboot.
     */
    void onCompleted();

    /**
     * The bud(s) came back with the new firmware.
     */
    void onDeviceRebooted();

    /**
     * percentage comes before role here; TransferSession swaps the library's argument order when
     * it forwards progress.
     */
    void onProgressChanged(int percentage, DeviceRole2 role);

    void onTransferStarted();

    /**
     * error has the order of FotaStatus.
     */
    void onFailed(FotaErrorCode error);

    void onRhoNotification();
}
