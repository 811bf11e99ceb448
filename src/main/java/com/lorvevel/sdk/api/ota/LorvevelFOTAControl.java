/*
 * Contract for updating the firmware of one connected device. A caller reads versions with
 * requestDFUInfo or requestROFSVersion, starts a transfer with FotaSettings, and then commits the
 * image with applyNewFirmware or aborts with stopDataTransfer. Progress and status changes go to
 * LorvevelFOTAStatusListener instances, and can also be polled with getCurrentProgress and
 * getOTAStatus.
 */
package com.lorvevel.sdk.api.ota;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * Firmware update (FOTA) of a connected device: read the DFU info, transfer an image, apply it.
 */
public interface LorvevelFOTAControl {

    /**
     * Receives the progress (0 to 100) and status changes of a firmware update.
     */
    interface LorvevelFOTAStatusListener {

        void onFotaProgressChanged(int progress);

        void onFotaStatusChanged(FotaStatus status);
    }

    /**
     * Commits the transferred image so the device reboots into it. batteryLevelThrd is the
     * lowest battery level allowed.
     */
    boolean applyNewFirmware(int batteryLevelThrd);

    /**
     * Releases the control; no other call is expected on it afterwards.
     */
    void destroy();

    int getCurrentProgress();

    LorvevelDevice getDevice();

    FotaStatus getOTAStatus();

    void postTransferCleanup();

    void preTransferInit();

    void registerOTAStatusListener(LorvevelFOTAStatusListener listener);

    /**
     * Blocks until the device answers or the wait times out; null when no answer came.
     */
    FotaInfo requestDFUInfo();

    /**
     * Same query restricted to one device or to both earbuds, chosen by the FotaSettings target.
     */
    FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget);

    /**
     * Reads the ROFS versions for the chosen target; a partner version is only meaningful for
     * Dual.
     */
    RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget);

    /**
     * listener may be null; registered listeners are told as well.
     */
    boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener);

    /**
     * Asks to abort the transfer in progress; the boolean reports whether the request was
     * accepted.
     */
    boolean stopDataTransfer();

    /**
     * Removes a listener added through registerOTAStatusListener.
     */
    void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener);
}
