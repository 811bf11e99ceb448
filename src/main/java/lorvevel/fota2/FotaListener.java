/*
 * Declares the callbacks a lorvevel.fota2 flow receives, and each FotaNotifier method loops over
 * its listeners calling exactly one of them.
 */
package lorvevel.fota2;

import app.device.DeviceRole2;
import app.fota.model.DualFotaInfo;
import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;
import app.fota.model.FotaInfo2;

/**
 * What a lorvevel.fota2 flow reports, through FotaNotifier, to the managers and controllers listening.
 */
public interface FotaListener {
    /**
     * true when the flash holds the file system where the FOTA image is staged (2M flash).
     */
    void onFileSystemTypeReceived(boolean isFileSystem);

    /**
     * A flow finished: "Completed:" and the class name of its last stage.
     */
    void onMessageReceived(String message);

    /**
     * A flow went on with a warning (e.g. all partitions already the same).
     */
    void onStateReceived(String state);

    void onResponseReceived(byte status, int value);

    /**
     * Reached from both FotaNotifier.onInfo and onText, which pass the same text.
     */
    void onInfoReceived(String info);

    /**
     * A stage failed: the ChipCommand ordinal, the FotaStatus2 ordinal and a description.
     */
    void onEventReceived(int type, int code, String detail);

    /**
     * The version read for one side, as given to FotaNotifier.onFsVersion.
     */
    void onFileSystemVersionReceived(DeviceRole2 role, String version);

    /**
     * Dual info and single info arrive through separate notifier methods, so a listener sees
     * whichever kind the running flow reports.
     */
    void onDualFotaInfoReceived(DualFotaInfo info);

    void onAvailableDualActionUpdated(FotaAction action);

    void onSingleFotaInfoReceived(FotaInfo2 info);

    void onAvailableSingleActionUpdated(FotaCommand command);
}
