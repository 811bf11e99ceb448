/*
 * Implements the SDK FOTA control over a FotaManager2 for one target device, with support for an
 * extra file system image. The manager reports through two objects: channelListener carries
 * transfer events and controlCallback carries replies to queries and action updates. The public
 * calls take flowTryLock. Each query method clears its result slot, sends a query and blocks on
 * flowLock until a reply callback fills the slot and notifies. Progress is rescaled into one 0 to
 * 100 bar across both earbuds and, in a file system run, across the transfer and apply phases.
 * Status lives in DeviceControlManager.
 */
package app.device.control;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.device.DeviceRole2;
import lorvevel.fota2.FotaCallback;
import lorvevel.fota2.FotaListener;
import lorvevel.fota2.FotaManager2;
import app.fota.model.DualFotaInfo;
import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;
import app.fota.model.FotaInfo2;
import bt.core.linker.BluetoothLinker;
import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;

/**
 * The device, hub and manager are fixed at construction. All other fields are per-run state,
 * written by the public methods, by the manager's callbacks, and by the apply thread started in
 * onTransferCompleted.
 */
public class Ab1562FotaControl implements LorvevelFOTAControl {
    String logTag = "AB1562FotaControl";
    LorvevelLogger logger = LorvevelLogger.getInstance();
    Connector connector;
    FotaManager2 controller;
    LorvevelDevice device;
    BluetoothLinker connectionHub;
    /**
     * Besides being a concurrent queue, every access is also synchronized on it, so register,
     * unregister and notify never overlap.
     */
    ConcurrentLinkedQueue<LorvevelFOTAStatusListener> listeners;
    /**
     * Set by startDataTransfer and told about each event before the registered listeners.
     */
    LorvevelFOTAStatusListener statusListener;

    /**
     * Result slot for requestDFUInfo. It is cleared before each query and filled by
     * onDualFotaInfoReceived or onSingleFotaInfoReceived.
     */
    FotaInfo fotaInfo;
    /**
     * Result slot shared by requestROFSVersion and getRofsVersion, filled by
     * onFileSystemVersionReceived.
     */
    RofsInfo rofsInfo;
    /**
     * Versions by side, taken from the latest info reply. The connected side's version may be
     * rewritten before both go into fotaInfo.
     */
    String leftVersion, rightVersion;
    /**
     * ROFS versions in first and second slot order. They are reset before each ROFS query, and
     * both must be set before a dual reply completes.
     */
    String firstRofsVersion, secondRofsVersion;
    /**
     * Last single-target info. onTransferCompleted reads its agentFotaState in a single file
     * system run, so it must have arrived before such a transfer completes.
     */
    private FotaInfo2 fotaInfo2;
    /**
     * Last dual-target info. It also decides the slot order in onFileSystemVersionReceived and is
     * read by onTransferCompleted in a dual file system run.
     */
    private DualFotaInfo dualFotaInfo;

    /**
     * Serialises the public operations. Each taker first tries without waiting, and each finally
     * block unlocks only if the current thread holds the lock.
     */
    ReentrantLock flowTryLock = new ReentrantLock();
    /**
     * Starts false, so until the agent side is reported, the left version is listed first.
     */
    private boolean isRightSide = false;
    /**
     * Stored by startDataTransfer. While it is null, before the first start, the callbacks drop
     * every progress and completion event.
     */
    private FotaSettings fotaSettings;
    /**
     * This holds the last value sent to listeners. The file system mapping reads it to hold at 50.
     */
    private int currentProgress = 0;
    /**
     * Reset to false by each startDataTransfer. SpecialUpgrade sets it at the start, and otherwise
     * the apply thread sets it after the commit. While it is true, dual file system progress uses
     * the upper half of the device range.
     */
    private boolean applyPending = false;
    /**
     * Starts false and is set only by onFileSystemTypeReceived. startDataTransfer uses it to
     * decide whether a file system image must exist.
     */
    private boolean isFileSystemUpgrade = false;
    /**
     * Starts true. The info callbacks reset it, and the restore-file-system action sets it.
     */
    private boolean fileSystemReady = true;
    /**
     * Defaults to dual until a query or startDataTransfer sets the target.
     */
    private boolean isDualTarget = true;

    /**
     * The monitor the query methods wait on. Each reply callback notifies it after writing its
     * result, and stopDataTransfer notifies it to end a wait early.
     */
    private Object flowLock = new Object();

    /**
     * Transfer events. Each handler writes DeviceControlManager's shared running, waiting and
     * status fields before it notifies the listeners.
     */
    private FotaCallback channelListener = new FotaCallback() {
        @Override
        public void onAgentChannelReceived(boolean rightSide) {
            logger.d(logTag, "onAgentChannelReceived: isRightSide = " + rightSide);
            // This sets which side's version is placed first in FotaInfo and RofsInfo.
            isRightSide = rightSide;
        }

        @Override
        public void onTransferCompleted() {
            logger.d(logTag, "onTransferCompleted");
            // A completion is ignored unless a transfer was started here and the shared state is
            // still active.
            if (fotaSettings != null && DeviceControlManager.getInstance().fotaRunning) {

                if (isFileSystemUpgrade) {
                    // The state strings are compared literally. Only the listed combinations count
                    // as fully done. Any other state reports 50, leaving the second half for the
                    // apply phase.
                    if (!isDualTarget && fotaInfo2.agentFotaState.equals("02 22")) {
                        notifyProgress(100);
                    } else if (isDualTarget && dualFotaInfo.agentFotaState.equals("03 22") && dualFotaInfo.partnerFotaState.equals("03 22")) {
                        notifyProgress(100);
                    } else {
                        notifyProgress(50);
                    }
                } else {
                    notifyProgress(100);
                }
                if (isFileSystemUpgrade) {
                    // The reboot status is reported only when the file system is already in place
                    // or the run is in the background. Otherwise the apply step is started
                    // automatically.
                    if (fileSystemReady || fotaSettings.isBackgroundFOTA()) {
                        DeviceControlManager.getInstance().fotaRunning = false;
                        DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_REBOOT;
                        notifyStatus(DeviceControlManager.getInstance().fotaStatus);
                    } else {
                        // This runs on its own thread because applyNewFirmware may block on
                        // flowTryLock. AUTO_REBOOT is reported first, then the thread waits one
                        // second before committing. applyPending is set only after the commit call
                        // returns, so later progress is mapped into the 50 to 100 range.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DeviceControlManager.getInstance().fotaWaiting = false;
                                    DeviceControlManager.getInstance().fotaRunning = false;
                                    DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_AUTO_REBOOT;
                                    notifyStatus(DeviceControlManager.getInstance().fotaStatus);
                                    Thread.sleep(1000);
                                    applyNewFirmware(fotaSettings.getBatteryLevelThrd());
                                    applyPending = true;
                                } catch (Exception ex) {
                                    logger.e(ex);
                                }
                            }
                        }).start();
                    }
                } else {
                    // A run without a file system image ends in REBOOT as soon as the transfer
                    // completes.
                    DeviceControlManager.getInstance().fotaRunning = false;
                    DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_REBOOT;
                    notifyStatus(DeviceControlManager.getInstance().fotaStatus);
                }
            }
        }

        @Override
        public void onCompleted() {
            logger.d(logTag, "onCompleted");
        }

        @Override
        public void onDeviceRebooted() {
            logger.d(logTag, "onDeviceRebooted");
            // A reboot marks the run finished and succeeded, and clears both the running and
            // waiting flags.
            DeviceControlManager.getInstance().fotaWaiting = false;
            DeviceControlManager.getInstance().fotaRunning = false;
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_SUCCEED;
            notifyStatus(DeviceControlManager.getInstance().fotaStatus);
        }

        @Override
        public void onProgressChanged(int role, int progress) {
            logger.d(logTag, "onProgressChanged: role= " + role + ", progress= " + progress);

            // 0 and 100 from the device are never forwarded. The final 100 (or 50) is reported by
            // onTransferCompleted instead. Updates arriving before startDataTransfer has stored
            // settings are also dropped.
            if (progress == 0 || progress == 100 || fotaSettings == null) {
                logger.d(logTag, "skip this progress update!");
                return;
            }
            // In background mode a device value of 50 is swallowed.
            if (fotaSettings.isBackgroundFOTA() && progress == 50) {
                return;
            }
            // Single target: the device value is passed through unscaled.
            if (!isDualTarget) {
                currentProgress = progress;
                notifyProgress(currentProgress);
                return;
            }

            if (isFileSystemUpgrade) {
                if (!applyPending) {
                    // The bar reaches exactly 50 here when the partner reports 50 or 51, since
                    // either maps to 25 + 25.
                    if (currentProgress != 50) {
                        // Before the new image is applied, each side fills one quarter of the bar:
                        // agent progress 40 maps to 20 and partner progress 40 to 45 (integer
                        // division, so 41 also maps to 20). Once the bar stands at exactly 50 it
                        // is held there until the apply phase.
                        currentProgress = (progress / 2);
                        if (role == DeviceRole2.PARTNER.getId()) {
                            currentProgress = currentProgress + 25;
                        }
                    }
                } else {
                    // After the apply step has run, only the upper half of the device range (50 to
                    // 100) is used. For the partner, 50 maps to 75 and 70 maps to (70 - 50) / 2 +
                    // 75 = 85. For the agent, 50 maps to 50 and 70 maps to 60.
                    if (role == DeviceRole2.PARTNER.getId()) {
                        if (progress == 50) {
                            currentProgress = 75;
                        } else {
                            currentProgress = (progress - 50) / 2 + 75;
                        }
                    } else {
                        currentProgress = (progress == 50) ? progress : (progress - 50) / 2 + 50;
                    }
                }
            } else {
                // Without a file system image, the agent fills 0 to 50 and the partner fills 50 to
                // 100. For example, partner progress 40 maps to 20 + 50 = 70.
                currentProgress = (progress / 2);
                if (role == DeviceRole2.PARTNER.getId()) {
                    currentProgress = currentProgress + 50;
                }
            }
            // Listeners get only the scaled value, and getCurrentProgress returns this same value.
            notifyProgress(currentProgress);
        }

        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            logger.d(logTag, "onFailed: stageEnum = " + stageEnum + ", errorEnum = " + errorEnum);
            DeviceControlManager.getInstance().fotaWaiting = false;
            DeviceControlManager.getInstance().fotaRunning = false;
            // Both file paths are cleared on failure, so a new startDataTransfer must set them
            // again.
            controller.setFilePath(null, null);
            // The device error code becomes the reported status.
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.getEnum(errorEnum);
            notifyStatus(DeviceControlManager.getInstance().fotaStatus);
        }
    };

    /**
     * Query and action replies. The info and version handlers fill the result slots and wake the
     * query waiting on flowLock. The action handlers mark the file system ready.
     */
    private FotaListener controlCallback = new FotaListener() {
        @Override
        public void onFileSystemTypeReceived(boolean isFileSystem) {
            logger.d(logTag, "onFileSystemTypeReceived: " + isFileSystem);
            // This decides the 2M/4M flash size, the image lookup in startDataTransfer and the
            // progress mapping.
            isFileSystemUpgrade = isFileSystem;
        }

        // This reply and the three below it are received but not acted on.
        @Override
        public void onMessageReceived(String message) {

        }

        @Override
        public void onStateReceived(String state) {

        }

        @Override
        public void onResponseReceived(byte status, int value) {

        }

        @Override
        public void onInfoReceived(String info) {

        }

        @Override
        public void onEventReceived(int type, int code, String detail) {

        }

        @Override
        public void onFileSystemVersionReceived(DeviceRole2 deviceRole2, String version) {
            logger.d(logTag, "onFileSystemVersionReceived: role= " + deviceRole2 + ", version= " + version);
            if (isDualTarget) {
                // The first slot takes the agent's version unless dualFotaInfo.role is 2, in which
                // case it takes the partner's. This matches the first/second ordering used in
                // onDualFotaInfoReceived. Before any dual info has come, it takes the agent's.
                if (deviceRole2 == DeviceRole2.AGENT ^ (dualFotaInfo != null && dualFotaInfo.role == 2)) {
                    firstRofsVersion = version;
                } else {
                    secondRofsVersion = version;
                }
            }
            // In single-target mode every reply wakes the waiter. In dual mode the waiter is woken
            // only once both versions have arrived. The pair is then ordered with the connected
            // side's version first.
            if (!isDualTarget) {
                synchronized (flowLock) {
                    // In single mode the reply's version becomes the only entry, whichever role
                    // sent it.
                    rofsInfo = new RofsInfo(version, null);
                    logger.d(logTag, "notify FlowLock");
                    flowLock.notify();
                }
            } else if (firstRofsVersion != null && secondRofsVersion != null) {
                synchronized (flowLock) {
                    rofsInfo = isRightSide ?
                            new RofsInfo(secondRofsVersion, firstRofsVersion) : new RofsInfo(firstRofsVersion, secondRofsVersion);
                    logger.d(logTag, "notify FlowLock");
                    flowLock.notify();
                }
            }
        }

        @Override
        public void onDualFotaInfoReceived(DualFotaInfo info) {
            dualFotaInfo = info;
            // When role is 2 the first version is the right earbud's. Any other role puts the
            // first version on the left.
            if (dualFotaInfo.role == 2) {
                rightVersion = dualFotaInfo.firstVersion;
                leftVersion = dualFotaInfo.secondVersion;
            } else {
                rightVersion = dualFotaInfo.secondVersion;
                leftVersion = dualFotaInfo.firstVersion;
            }
            // If either version is missing, fotaInfo stays null and the waiter is not woken.
            // requestDFUInfo then returns null after its timeout.
            if (leftVersion == null || rightVersion == null) return;

            logger.d(logTag, "mLeftVersion=" + leftVersion);
            logger.d(logTag, "mRightVersion=" + rightVersion);
            logger.d(logTag, "agentFotaState=" + dualFotaInfo.agentFotaState);
            logger.d(logTag, "partnerFotaState=" + dualFotaInfo.partnerFotaState);
            logger.d(logTag, "FotaStatus=" + DeviceControlManager.getInstance().getFotaStatus());

            String[] split;
            String addStr = "";
            FotaInfo.FlashSizeEnum flashSize;
            // A file system run reports a 2M flash. Otherwise the flash is 4M and the file system
            // is marked not ready.
            if (isFileSystemUpgrade) {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                // Ready only when both sides report the same state, either 01 01 or 03 22.
                if ((dualFotaInfo.agentFotaState.equals("01 01") && dualFotaInfo.partnerFotaState.equals("01 01"))
                        || (dualFotaInfo.agentFotaState.equals("03 22") && dualFotaInfo.partnerFotaState.equals("03 22"))
                ) {
                    fileSystemReady = true;
                    try {
                        // When the file system state matches, the connected side's version gets
                        // its leading field replaced by 0. For example, "1.2.3" becomes "0.2.3",
                        // and a version with no dots becomes "0". The other side's version is left
                        // unchanged.
                        String lrFwVersion = isRightSide ? rightVersion : leftVersion;
                        split = lrFwVersion.split("\\.");
                        split[0] = "0";
                        for (int i = 0; i < split.length; i++) {
                            addStr += split[i];
                            if (i != split.length - 1) {
                                addStr += ".";
                            }
                        }
                        if (isRightSide) {
                            rightVersion = addStr;
                        } else {
                            leftVersion = addStr;
                        }
                    } catch (Exception e) {
                        logger.e(e);
                    }
                } else {
                    fileSystemReady = false;
                }
            } else {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                fileSystemReady = false;
            }

            // FotaInfo always lists the connected side first, as chosen by isRightSide. Waking
            // flowLock releases requestDFUInfo.
            synchronized (flowLock) {
                fotaInfo = isRightSide ?
                        new FotaInfo(rightVersion, leftVersion, flashSize, fileSystemReady)
                        : new FotaInfo(leftVersion, rightVersion, flashSize, fileSystemReady);
                logger.d(logTag, "notify FlowLock");
                flowLock.notify();
            }
        }

        @Override
        public void onAvailableDualActionUpdated(FotaAction fotaAction) {
            logger.d(logTag, "onAvailableDualActionUpdated: " + fotaAction);
            // Marking the file system ready makes onTransferCompleted report a reboot instead of
            // starting the apply step.
            if (fotaAction == FotaAction.RestoreNewFileSystem) {
                fileSystemReady = true;
                // The new status reaches listeners at once, before any transfer event.
                DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                notifyStatus(DeviceControlManager.getInstance().fotaStatus);
            }
        }

        @Override
        public void onSingleFotaInfoReceived(FotaInfo2 info) {
            fotaInfo2 = info;
            // In a single reply the name field is the only version, and it is stored as
            // leftVersion.
            leftVersion = fotaInfo2.name;

            if (leftVersion == null) {
                logger.d(logTag, "mLeftVersion is null");
                // Without a name, fotaInfo stays null and the waiting requestDFUInfo returns null
                // after its timeout.
                return;
            }
            logger.d(logTag, "mLeftVersion=" + leftVersion);
            logger.d(logTag, "agentFotaState=" + fotaInfo2.agentFotaState);
            logger.d(logTag, "FotaStatus=" + DeviceControlManager.getInstance().getFotaStatus());

            String[] split;
            String addStr = "";
            FotaInfo.FlashSizeEnum flashSize;
            if (isFileSystemUpgrade) {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                // Same leading-field rewrite as the dual case. For example, "2.0.1" becomes
                // "0.0.1".
                if (fotaInfo2.agentFotaState.equals("01 01")
                        || fotaInfo2.agentFotaState.equals("02 22")
                ) {
                    fileSystemReady = true;
                    try {
                        split = leftVersion.split("\\.");
                        split[0] = "0";
                        for (int i = 0; i < split.length; i++) {
                            addStr += split[i];
                            if (i != split.length - 1) {
                                addStr += ".";
                            }
                        }
                        leftVersion = addStr;
                    } catch (Exception e) {
                        logger.e(e);
                    }
                } else {
                    fileSystemReady = false;
                }
            } else {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                fileSystemReady = false;
            }
            synchronized (flowLock) {
                // There is no second version here, and the agent's version is always first,
                // whatever isRightSide says.
                fotaInfo = new FotaInfo(leftVersion, null, flashSize, fileSystemReady);
                logger.d(logTag, "notify FlowLock");
                flowLock.notify();
            }
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaCommand fotaCommand) {
            logger.d(logTag, "onAvailableSingleActionUpdated: " + fotaCommand);
            // Single-target counterpart of onAvailableDualActionUpdated: the same restore action
            // marks the file system ready and reports it.
            if (fotaCommand == FotaCommand.RestoreNewFileSystem) {
                fileSystemReady = true;
                DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                notifyStatus(DeviceControlManager.getInstance().fotaStatus);
            }
        }
    };


    public Ab1562FotaControl(Connector connector) {
        this.connector = connector;
        device = connector.getDevice();
        connectionHub = connector.getConnectionHub();
        listeners = new ConcurrentLinkedQueue<>();
        // The manager's own config keeps the default retry count. startDataTransfer builds its own
        // GATT config with one retry.
        ConnectionConfig cp = device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ?
                new GattConfig(device.getTargetAddr()) : new SppConfig(device.getTargetAddr());
        controller = new FotaManager2(device.getTargetAddr(), connectionHub, cp);
        // Both callbacks are registered under logTag, once per controller.
        controller.addCallback(logTag, channelListener);
        // controlCallback is registered as the manager's listener.
        controller.addListener(logTag, controlCallback);
    }

    /**
     * The listener passed to startDataTransfer is told first, then every registered listener. A
     * listener present in both places is called twice.
     */
    private void notifyProgress(int progress) {
        logger.d(logTag, "notifyFotaProgress: progress= " + progress);
        if (statusListener != null) {
            statusListener.onFotaProgressChanged(progress);
        }
        synchronized (listeners) {
            for (LorvevelFOTAStatusListener listener : listeners) {
                listener.onFotaProgressChanged(progress);
            }
        }
    }

    private void notifyStatus(FotaStatus status) {
        if (statusListener != null) {
            statusListener.onFotaStatusChanged(status);
        }
        // The listeners monitor is held during the callbacks. Java monitors are reentrant, so a
        // listener that registers or unregisters from inside a callback on the same thread does
        // not block.
        synchronized (listeners) {
            for (LorvevelFOTAStatusListener listener : listeners) {
                listener.onFotaStatusChanged(status);
            }
        }
    }


    @Override
    public boolean applyNewFirmware(int batteryLevel) {
        logger.d(logTag, "applyNewFirmware-begin");
        try {
            // The first tryLock returns at once if the lock is free. Only otherwise does it wait,
            // for up to 10,000,000 ms.
            if (flowTryLock.tryLock() || flowTryLock.tryLock(10000000, TimeUnit.MILLISECONDS)) {
                // Running is set and waiting cleared before the commit call, so the shared state
                // shows an active run while the commit proceeds.
                DeviceControlManager.getInstance().fotaRunning = true;
                DeviceControlManager.getInstance().fotaWaiting = false;
                controller.startCommitProcess(batteryLevel);
            }
        } catch (Exception e) {
            logger.e(e);
            // A failure stores EXCEPTION, but no listener is told here.
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            // Unlocking only when held keeps the finally block from throwing
            // IllegalMonitorStateException after both tryLock attempts fail.
            if (flowTryLock.isHeldByCurrentThread()) flowTryLock.unlock();
        }
        logger.d(logTag, "applyNewFirmware-end");
        // This always returns true, even when the lock was not taken or the commit threw.
        return true;
    }

    @Override
    public void destroy() {
        logger.d(logTag, "destroy-begin");
        // Only the manager is destroyed. The listeners and result slots are left as they are.
        controller.destroy();
        logger.d(logTag, "destroy-end");
    }

    @Override
    public int getCurrentProgress() {
        return currentProgress;
    }

    @Override
    public LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public FotaStatus getOTAStatus() {
        // The status is shared through DeviceControlManager, so it reflects whichever control last
        // wrote it.
        return DeviceControlManager.getInstance().fotaStatus;
    }

    @Override
    public void postTransferCleanup() {
    }

    @Override
    public void preTransferInit() {
    }

    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "registerOTAStatusListener-begin");
        synchronized (listeners) {
            // Registration is deduplicated, so adding the same listener twice has no effect.
            if (!listeners.contains(lorvevelFOTAStatusListener)) {
                listeners.add(lorvevelFOTAStatusListener);
            }
        }
        logger.d(logTag, "registerOTAStatusListener-end");
    }

    @Override
    public FotaInfo requestDFUInfo() {
        logger.d(logTag, "requestDFUInfo-begin");
        try {
            // If the lock is busy, this waits up to 5,000,000 ms for it, about 83 minutes.
            if (flowTryLock.tryLock() || flowTryLock.tryLock(5000000, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // All three fields are cleared under flowLock before querying, so a reply from
                    // an earlier query cannot be returned as this one's result.
                    fotaInfo = null;
                    leftVersion = null;
                    rightVersion = null;
                    // Single asks the agent only, and onSingleFotaInfoReceived answers. Dual asks
                    // both sides, and onDualFotaInfoReceived answers.
                    if (!isDualTarget) {
                        controller.querySingleAgentInfo();
                    } else {
                        controller.queryDualFotaInfo();
                    }
                    logger.d(logTag, "FlowLock with timeout 5s");
                    // wait releases flowLock, so the callbacks can enter their synchronized blocks
                    // and notify. It returns on notify or after 5,000,000 ms. With no reply, the
                    // cleared fotaInfo is returned as null.
                    flowLock.wait(5000000);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (flowTryLock.isHeldByCurrentThread()) flowTryLock.unlock();
        }
        logger.d(logTag, "requestDFUInfo-end");
        // fotaInfo is read outside both locks, so it holds whatever the last info callback wrote,
        // or null.
        return fotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        // The target chosen here stays in isDualTarget and decides which query is sent and how
        // replies are matched.
        switch (fotaTargetEnum) {
            case Single:
                isDualTarget = false;
                break;
            case Dual:
            default:
                isDualTarget = true;
                break;
        }
        return requestDFUInfo();
    }

    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        logger.d(logTag, "requestROFSVersion-begin");
        // Same target rule as requestDFUInfo(target): Single selects single mode and anything else
        // dual. The choice persists after this call.
        switch (fotaTargetEnum) {
            case Single:
                isDualTarget = false;
                break;
            case Dual:
            default:
                isDualTarget = true;
                break;
        }
        try {
            if (flowTryLock.tryLock() || flowTryLock.tryLock(5000000, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // The three ROFS slots are cleared under flowLock before the query is sent, so
                    // an earlier reply cannot complete this one.
                    rofsInfo = null;
                    firstRofsVersion = null;
                    secondRofsVersion = null;
                    if (!isDualTarget) {
                        // Single asks only the agent. Dual asks both sides, and the wait ends only
                        // once both versions are in.
                        controller.queryRofsVersion(DeviceRole2.AGENT);
                    } else {
                        controller.queryRofsVersion(DeviceRole2.BOTH);
                    }
                    logger.d(logTag, "FlowLock with timeout 5s");
                    flowLock.wait(5000000);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (flowTryLock.isHeldByCurrentThread()) flowTryLock.unlock();
        }
        logger.d(logTag, "requestROFSVersion-end");
        return rofsInfo;
    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "startDataTransfer-begin");
        logger.d(logTag, "isBackgroundFOTA= " + fotaSettings.isBackgroundFOTA());
        logger.d(logTag, "BatteryLevelThrd= " + fotaSettings.getBatteryLevelThrd());
        logger.d(logTag, "mIsFileSystemNeedToUpgrade= " + isFileSystemUpgrade);

        try {
            // If the lock is busy, this waits up to 10,000,000 ms for it, about 2.8 hours. A
            // timeout skips straight to the posted status and the return.
            if (flowTryLock.tryLock() || flowTryLock.tryLock(10000000, TimeUnit.MILLISECONDS)) {
                // Status is reset to UNKNOWN so the catch block can tell a specific failure, such
                // as a missing image file, from a generic exception. Only UNKNOWN is overwritten
                // with EXCEPTION.
                DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_UNKNOWN;
                DeviceControlManager.getInstance().fotaWaiting = false;
                // The settings are stored before the image check, so the callbacks see them even
                // when this start then fails.
                this.fotaSettings = fotaSettings;
                statusListener = lorvevelFOTAStatusListener;
                String mISP_BinFilePath = null;
                if (isFileSystemUpgrade) {
                    // The file system image path is derived from the left package path by
                    // replacing every "FotaPackage" with "FileSystemImage". For example,
                    // "/x/FotaPackage.bin" becomes "/x/FileSystemImage.bin".
                    mISP_BinFilePath = fotaSettings.getLeftBinFilePath().replace("FotaPackage", "FileSystemImage");
                    if (!new File(mISP_BinFilePath).exists()) {
                        DeviceControlManager.getInstance().fotaStatus = FotaStatus.FOTA_BIN_FILE_NOT_FOUND;
                        // The status is already set when this throws, so the catch leaves
                        // FOTA_BIN_FILE_NOT_FOUND in place and listeners receive it through the
                        // post below.
                        throw new Exception("Cannot find the File System img file: " + mISP_BinFilePath);
                    }
                }
                // Each start begins in the transfer phase. SpecialUpgrade then moves straight to
                // the apply phase.
                applyPending = false;
                switch (this.fotaSettings.getFotaType()) {
                    case Typical:
                        // Single passes the left package as the only firmware. Dual passes right,
                        // then left. Both also pass the image path, which is null when there is no
                        // file system run.
                        if (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Single) {
                            controller.setFilePath(this.fotaSettings.getLeftBinFilePath(), mISP_BinFilePath);
                        } else {
                            controller.setFilePaths(this.fotaSettings.getRightBinFilePath(),
                                    this.fotaSettings.getLeftBinFilePath(), mISP_BinFilePath);
                        }
                        break;
                    case SpecialUpgrade:
                        // SpecialUpgrade passes no firmware packages, only the file system image.
                        // It starts with applyPending set, so progress is mapped straight into the
                        // 50 to 100 range.
                        applyPending = true;
                        controller.setFilePaths(null, null, mISP_BinFilePath);
                        break;
                    // Any other type sets no paths and goes straight to start.
                    default:
                        break;
                }
                ConnectionConfig cp;
                if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                    cp = new GattConfig(device.getTargetAddr());
                    ((GattConfig) cp).setRetryCount(1);
                } else {
                    // SPP connections keep their default settings.
                    cp = new SppConfig(device.getTargetAddr());
                }
                // isDualTarget is recomputed from the settings here, overriding whatever the last
                // query set.
                isDualTarget = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                controller.start(cp, this.fotaSettings.getBatteryLevelThrd(), this.fotaSettings.isBackgroundFOTA(), isDualTarget, true);
                DeviceControlManager.getInstance().fotaRunning = true;
                DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_STARTED;
            }
        } catch (Exception e) {
            logger.e(e);
            if (DeviceControlManager.getInstance().fotaStatus == FotaStatus.STATUS_UNKNOWN) {
                DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
            }
        } finally {
            if (flowTryLock.isHeldByCurrentThread()) flowTryLock.unlock();
        }

        logger.d(logTag, "startDataTransfer-end");

        // The status is delivered on the main looper after the lock is released, whatever path was
        // taken above.
        new Handler(connector.getConnectionHub().getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyStatus(DeviceControlManager.getInstance().fotaStatus);
            }
        });
        // This returns the shared state's active flag. It is true only when start returned
        // without throwing, or when the flag was already set.
        return DeviceControlManager.getInstance().fotaRunning;
    }

    @Override
    public boolean stopDataTransfer() {
        logger.d(logTag, "stopDataTransfer-begin");
        boolean bStopped = false;
        // This wakes a query thread blocked in flowLock.wait. That thread then leaves its block
        // and releases flowTryLock, so the tryLock below can succeed without waiting out the
        // query's timeout. notify wakes only one waiter.
        synchronized (flowLock) {
            logger.d(logTag, "notify FlowLock");
            flowLock.notify();
        }

        try {
            // True once cancel has been called. A lock timeout or exception leaves bStopped false.
            if (flowTryLock.tryLock() || flowTryLock.tryLock(10000000, TimeUnit.MILLISECONDS)) {
                controller.cancel();
                bStopped = true;
            }
        } catch (Exception e) {
            logger.e(e);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (flowTryLock.isHeldByCurrentThread()) flowTryLock.unlock();
        }

        logger.d(logTag, "stopDataTransfer-end");
        return bStopped;
    }

    /**
     * Calls made directly on the returned manager bypass flowTryLock and the state kept in this
     * class.
     */
    public FotaManager2 getController() {
        return controller;
    }

    public RofsInfo getRofsVersion(DeviceRole deviceRole) {
        logger.d(logTag, "getRofsVersion-begin");
        try {
            if (flowTryLock.tryLock() || flowTryLock.tryLock(5000000, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    rofsInfo = null;
                    // MASTER and TWS_MASTER map to AGENT, and SLAVE and TWS_SLAVE map to PARTNER.
                    // Every other role queries both sides.
                    DeviceRole2 dr = DeviceRole2.BOTH;
                    switch (deviceRole) {
                        case MASTER:
                        case TWS_MASTER:
                            dr = DeviceRole2.AGENT;
                            break;
                        case SLAVE:
                        case TWS_SLAVE:
                            dr = DeviceRole2.PARTNER;
                            break;
                    }
                    firstRofsVersion = null;
                    secondRofsVersion = null;
                    // One role answers with one version, so the waiter is woken by that one.
                    isDualTarget = dr == DeviceRole2.BOTH;
                    // isDualTarget keeps the value set here, so it also shapes later replies and
                    // the progress mapping until a query or start sets it again.
                    controller.queryRofsVersion(dr);
                    logger.d(logTag, "FlowLock with timeout 5s");
                    flowLock.wait(5000000);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (flowTryLock.isHeldByCurrentThread()) flowTryLock.unlock();
        }
        logger.d(logTag, "getRofsVersion-end");
        // rofsInfo stays null when nothing answers before the wait ends or when stopDataTransfer
        // wakes the wait early.
        return rofsInfo;
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "unregisterOTAStatusListener-begin");
        synchronized (listeners) {
            // Removing a listener that is not registered has no effect.
            if (listeners.contains(lorvevelFOTAStatusListener)) {
                listeners.remove(lorvevelFOTAStatusListener);
            }
        }
        logger.d(logTag, "unregisterOTAStatusListener-end");
    }
}
