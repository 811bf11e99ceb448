/*
 * Implements the SDK FOTA control by driving a FotaManager for one target device. The constructor
 * registers channelListener for transfer events and versionListener for version replies, and every
 * public operation takes flowTryLock before it touches the manager. requestDFUInfo sends a single
 * or dual version query, then blocks on flowLock until versionListener has the versions it asked
 * for. startDataTransfer sets the image paths and starts the transfer, applyNewFirmware commits
 * the new image, and stopDataTransfer cancels. Progress and status go first to the listener given
 * to startDataTransfer, then to every registered listener.
 */
package app.device.control;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.device.DeviceRole2;
import lorvevel.fota.FotaEventListener;
import lorvevel.fota.FotaManager;
import lorvevel.fota2.FotaCallback;

/**
 * The SDK FOTA control of the AB155x family, over lorvevel.fota's FotaManager, as
 * Ab1562FotaControl is over lorvevel.fota2.FotaManager2. The family has no file system to
 * restore, so there is no ROFS version. The FOTA status and running flag live in
 * DeviceControlManager.
 */
public class Ab155xFotaControl implements LorvevelFOTAControl {
    String logTag = "AB155xFotaControl";
    LorvevelLogger logger = LorvevelLogger.getInstance();
    Connector connector;
    LorvevelDevice device;
    FotaManager controller;
    /**
     * A concurrent queue, so callbacks can iterate it while other threads add or remove listeners
     * without a ConcurrentModificationException.
     */
    ConcurrentLinkedQueue<LorvevelFOTAStatusListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Replaced by each startDataTransfer and told about events ahead of the registered listeners.
     */
    LorvevelFOTAStatusListener statusListener;
    FotaInfo fotaInfo;
    String agentVersion, partnerVersion;
    /**
     * Serialises the public operations. Every taker uses a timed tryLock, so a busy lock makes the
     * caller give up with false or null rather than block forever.
     */
    ReentrantLock flowTryLock = new ReentrantLock();
    /**
     * Starts as dual. requestDFUInfo(target) and startDataTransfer overwrite it, and it decides
     * which query is sent, when a version reply completes, and how progress is scaled.
     */
    private boolean isDualTarget = true;
    /**
     * Holds the last value sent by onProgressChanged. The 100 sent by onTransferCompleted does not
     * update it.
     */
    private int currentProgress = 0;
    /**
     * requestDFUInfo waits on it until the versions asked for are in, or stopDataTransfer wakes it.
     */
    private final Object flowLock = new Object();

    /**
     * Transfer events from the manager. Each handler writes DeviceControlManager's shared
     * fotaRunning and fotaStatus before it notifies.
     */
    private final FotaCallback channelListener = new FotaCallback() {
        @Override
        public void onAgentChannelReceived(boolean rightSide) {
            logger.d(logTag, "onAgentChannelReceived: isRightSide = " + rightSide);
        }

        @Override
        public void onTransferCompleted() {
            notifyProgress(100);
            DeviceControlManager.getInstance().fotaRunning = false;
            // The assignment stores the shared status and passes that same value to the listeners
            // in one expression.
            notifyStatus(DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_REBOOT);
        }

        @Override
        public void onCompleted() {
            logger.d(logTag, "onCompleted");
        }

        // After a reboot the run counts as finished and succeeded.
        @Override
        public void onDeviceRebooted() {
            DeviceControlManager.getInstance().fotaRunning = false;
            notifyStatus(DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_SUCCEED);
        }

        @Override
        public void onProgressChanged(int role, int progress) {
            // 100 is reported by onTransferCompleted. In a dual update the agent fills 0 to 50 and
            // the partner 50 to 100.
            if (progress == 0 || progress == 100) {
                return;
            }
            // For example, with a dual target, agent 40 maps to 20 and partner 40 maps to 70. With
            // a single target, 40 stays 40. A role id other than PARTNER's 1 gets no offset.
            currentProgress = !isDualTarget ? progress : progress / 2 + (role == DeviceRole2.PARTNER.getId() ? 50 : 0);
            notifyProgress(currentProgress);
        }

        @Override
        public void onFailed(int stage, int error) {
            DeviceControlManager.getInstance().fotaRunning = false;
            // a new startDataTransfer must set the images again
            controller.setFilePaths(null, null);
            // FotaStatus.getEnum turns the device error code into the status reported.
            notifyStatus(DeviceControlManager.getInstance().fotaStatus = FotaStatus.getEnum(error));
        }
    };

    /**
     * Version replies. Each one fills its side's slot, and the request completes only once every
     * slot the target needs is filled.
     */
    private final FotaEventListener versionListener = new FotaEventListener() {
        @Override
        public void onResponse(byte role, String version) {
            // Any role id other than the agent's 0 is stored as the partner's version.
            if (role == DeviceRole2.AGENT.getId()) {
                agentVersion = version;
            } else {
                partnerVersion = version;
            }
            // single: the agent's version completes the request; dual: both
            if (agentVersion != null && (!isDualTarget || partnerVersion != null)) {
                // fotaInfo is written under flowLock, the same monitor under which requestDFUInfo
                // cleared it, so the woken waiter reads the new value.
                synchronized (flowLock) {
                    // With a single target, the partner slot is left out even if a partner reply
                    // came in.
                    fotaInfo = new FotaInfo(agentVersion, isDualTarget ? partnerVersion : null);
                    flowLock.notify();
                }
            }
        }
    };

    public Ab155xFotaControl(Connector connector) {
        this.connector = connector;
        device = connector.getDevice();
        // The manager is bound to the device's target address, the hub, and a config chosen by the
        // preferred protocol. Both listeners are registered under logTag.
        controller = new FotaManager(device.getTargetAddr(), connector.getConnectionHub(), config());
        controller.addCallback(logTag, channelListener);
        controller.addListener(logTag, versionListener);
    }

    /**
     * A device preferring BLE gets a GATT config, and any other protocol gets SPP, both for the
     * target address. Each call builds a new config.
     */
    private ConnectionConfig config() {
        return device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                ? new GattConfig(device.getTargetAddr()) : new SppConfig(device.getTargetAddr());
    }

    private void notifyProgress(int progress) {
        if (statusListener != null) {
            statusListener.onFotaProgressChanged(progress);
        }
        // Registered listeners are called after statusListener, so a listener present in both
        // places hears each event twice.
        for (LorvevelFOTAStatusListener listener : listeners) {
            listener.onFotaProgressChanged(progress);
        }
    }

    private void notifyStatus(FotaStatus status) {
        if (statusListener != null) {
            statusListener.onFotaStatusChanged(status);
        }
        for (LorvevelFOTAStatusListener listener : listeners) {
            listener.onFotaStatusChanged(status);
        }
    }

    @Override
    public boolean applyNewFirmware(int batteryLevelThrd) {
        try {
            // Waits up to 10 s for the flow lock. It returns true once the commit call has been
            // made, and false on a timeout or interruption.
            if (flowTryLock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    // fotaRunning is set before the commit call, so the shared state shows an
                    // active run while the commit proceeds.
                    DeviceControlManager.getInstance().fotaRunning = true;
                    controller.startCommitProcess(batteryLevelThrd);
                    return true;
                } finally {
                    flowTryLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            logger.e(e);
        }
        return false;
    }

    @Override
    public void destroy() {
        // Only the manager is destroyed. The listeners and stored versions are left as they are.
        controller.destroy();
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
    public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        // A listener that is already registered is not added again, so it hears each event once
        // through this queue.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public FotaInfo requestDFUInfo() {
        try {
            // Returns null when the lock is not taken within 5 s, when no complete reply arrives
            // within 5 s, or when stopDataTransfer ends the wait early.
            if (flowTryLock.tryLock(5, TimeUnit.SECONDS)) {
                try {
                    synchronized (flowLock) {
                        // cleared first, so a report of an earlier request cannot answer this one
                        fotaInfo = null;
                        agentVersion = null;
                        partnerVersion = null;
                        if (isDualTarget) {
                            controller.queryDualFotaInfo();
                        } else {
                            controller.querySingleFotaInfo();
                        }
                        // wait releases flowLock while it waits, which lets versionListener enter
                        // its synchronized block and notify. flowTryLock stays held, so no other
                        // operation can start in the meantime.
                        flowLock.wait(5000);
                    }
                } finally {
                    flowTryLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            logger.e(e);
        }
        return fotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget) {
        // Any target other than Single counts as dual here.
        isDualTarget = fotaTarget != FotaSettings.FotaTargetEnum.Single;
        return requestDFUInfo();
    }

    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget) {
        // Callers always get null from this control.
        return null;
    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
        try {
            if (flowTryLock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    statusListener = listener;
                    // Only Dual counts as dual here, whereas requestDFUInfo(target) treats any
                    // non-Single value as dual.
                    isDualTarget = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                    // The right image path is passed only for a dual target. A single target gets
                    // null there.
                    controller.setFilePaths(fotaSettings.getLeftBinFilePath(), isDualTarget ? fotaSettings.getRightBinFilePath() : null);
                    controller.start(config(), fotaSettings.getBatteryLevelThrd(), false, isDualTarget, true);
                    // Running and STARTED are set only after start returns without throwing.
                    DeviceControlManager.getInstance().fotaRunning = true;
                    DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_STARTED;
                } finally {
                    flowTryLock.unlock();
                }
            }
        } catch (Exception e) {
            logger.e(e);
            // Any failure, including a throw from start, leaves the status as EXCEPTION and the
            // run not running.
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
            DeviceControlManager.getInstance().fotaRunning = false;
        }
        // listeners hear the status after this returns
        new Handler(connector.getConnectionHub().getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyStatus(DeviceControlManager.getInstance().fotaStatus);
            }
        });
        // True only when the start path completed. After a lock timeout nothing is changed, so the
        // status posted above is whatever the shared state already held.
        return DeviceControlManager.getInstance().fotaRunning;
    }

    @Override
    public boolean stopDataTransfer() {
        // wakes a requestDFUInfo caller, which holds the lock while it waits
        synchronized (flowLock) {
            flowLock.notify();
        }
        try {
            if (flowTryLock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    // cancelFota runs under the flow lock. True means the cancel call was made,
                    // not that the transfer has already stopped.
                    controller.cancelFota();
                    return true;
                } finally {
                    flowTryLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            logger.e(e);
        }
        return false;
    }
}
