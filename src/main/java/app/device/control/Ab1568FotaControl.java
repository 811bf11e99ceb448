/*
 * Runs a firmware-over-the-air update for one device through a single TransferSession, exposing it
 * as the SDK FOTA control. The constructor picks a GATT or SPP link config from the device's
 * preferred protocol and wires the session's transfer and agent-channel callbacks back into this
 * object. The public operations serialize on one ReentrantLock with bounded waits, and they record
 * failures in the shared DeviceControlManager state rather than throwing. Session callbacks update
 * that shared running, status and handover state, fold per-chip progress into one percentage, and
 * fan events out to the start listener and the registered listeners. requestDFUInfo blocks on
 * flowLock until the agent-channel callback has assembled a FotaInfo.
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
import com.lorvevel.sdk.api.utils.FotaStatus;

import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.device.DeviceRole2;
import app.fota.AgentChannelListener;
import lorvevel.fota.error.FotaErrorCode;
import app.fota.TransferListener;
import app.fota.TransferSession;
import bt.core.linker.BluetoothLinker;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the SDK FOTA control on top of one TransferSession. Shared FOTA state (running flag,
 * status, role-handover flag) lives in DeviceControlManager, not in this object.
 */
public class Ab1568FotaControl implements LorvevelFOTAControl {

    String logTag = "AB1568FotaControl";
    LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Serializes the public operations. Each one unlocks in its finally only if the current thread
     * holds the lock, so a timed-out tryLock never releases a hold taken by another thread.
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * Set from the agent channel. It must arrive before the FOTA info reports, because
     * onFotaInfoReceived uses it to sort them.
     */
    private boolean rightSide = false;
    /**
     * Raw combined percentage from the last progress callback. In dual mode the agent's report
     * covers 0 to 50 and the partner's covers 50 to 100. This class never resets it between
     * transfers.
     */
    private int progress = 0;
    /**
     * Chooses between a dual and a single info request and transfer. It also decides whether
     * progress is split into halves.
     */
    private boolean dualTarget = true;

    /**
     * requestDFUInfo waits on this monitor. It is woken by the info callback once the expected
     * reports are in, or by stopDataTransfer.
     */
    private Object flowLock = new Object();

    Connector connector;
    LorvevelDevice device;
    BluetoothLinker connectionHub;
    TransferSession transferSession;
    /**
     * Listeners added through registerOTAStatusListener, kept free of duplicates by a contains
     * check made under the queue's monitor.
     */
    ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> listeners;
    /**
     * Listener from the most recent startDataTransfer. It is replaced there but never cleared by
     * this class, so it keeps hearing events after the transfer ends.
     */
    LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
    /**
     * Result of the latest info request. It is null until a callback builds it, and stays null if
     * the wait ends first.
     */
    FotaInfo fotaInfo;
    /**
     * Raw report strings, sorted by onFotaInfoReceived and reset to null at the start of each info
     * request.
     */
    String agentInfo, partnerInfo;

    /**
     * Builds the session once per control. The target address is read again at each
     * startDataTransfer.
     */
    public Ab1568FotaControl(Connector connector) {

        this.connector = connector;
        this.device = connector.getDevice();
        this.connectionHub = connector.getConnectionHub();
        listeners = new ConcurrentLinkedQueue<>();

        ConnectionConfig config;
        // Any protocol other than BLE falls through to SPP.
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            config = new GattConfig(device.getTargetAddr());
        } else {
            config = new SppConfig(device.getTargetAddr());
        }

        transferSession = new TransferSession(connectionHub, config);
        transferSession.setTargetAddress(device.getTargetAddr());
        transferSession.setTransferListener(transferCallback);
        transferSession.setAgentChannelListener(agentCallback);
    }

    /**
     * No preparation is needed before a transfer, so this hook does nothing.
     */
    @Override
    public void preTransferInit() {

    }

    /**
     * No cleanup is needed after a transfer, so this hook does nothing.
     */
    @Override
    public void postTransferCleanup() {

    }

    /**
     * Marks FOTA as running and clears the handover flag before asking the session to apply the
     * image with the given reset reason. Returns true once that call returns normally, and false
     * on a lock timeout or an exception.
     */
    @Override
    public boolean applyNewFirmware(int resetReason) {
        logger.d(logTag, "applyNewFirmware-begin");

        boolean result = false;

        try {
            // Tries the lock at once, then waits up to 10 s. If both attempts fail, the body is
            // skipped and false is returned.
            if (lock.tryLock() || lock.tryLock((long) 10000, TimeUnit.MILLISECONDS)) {
                DeviceControlManager.getInstance().fotaRunning = true;
                DeviceControlManager.getInstance().rhoNotified = false;
                transferSession.applyNewFirmware(resetReason);
                result = true;
            }
        } catch (Exception ex) {
            logger.e(ex);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(logTag, "applyNewFirmware-end");
        return result;
    }

    /**
     * Releases the session without taking the lock, so it can run while another operation still
     * holds it.
     */
    @Override
    public void destroy() {
        logger.d(logTag, "destroy-begin");

        transferSession.destroy();

        logger.d(logTag, "destroy-end");
    }

    /**
     * Unsynchronized read of the raw value. For example, a partner at 100% in dual mode returns
     * 100 here, while listeners were shown 99.
     */
    @Override
    public int getCurrentProgress() {
        return progress;
    }

    @Override
    public LorvevelDevice getDevice() {
        return device;
    }

    /**
     * Reads the status kept by DeviceControlManager instead of per-instance state.
     */
    @Override
    public FotaStatus getOTAStatus() {
        return DeviceControlManager.getInstance().fotaStatus;
    }

    /**
     * Registering a listener that is already present has no effect.
     */
    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(logTag, "registerOTAStatusListener-begin");

        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        logger.d(logTag, "registerOTAStatusListener-end");
    }

    /**
     * Returns null in several cases: the lock is not free within 5 s, the reports do not arrive
     * within the 5 s wait, stopDataTransfer ends the wait early, or an exception occurs. In the
     * worst case the call blocks for about 10 s.
     */
    @Override
    public FotaInfo requestDFUInfo() {
        logger.d(logTag, "requestDFUInfo-begin");

        try {
            if (lock.tryLock() || lock.tryLock((long) 5000, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // Cleared before the request so a report from an earlier request cannot
                    // complete this one.
                    fotaInfo = null;
                    agentInfo = null;
                    partnerInfo = null;

                    // dualTarget comes from requestDFUInfo(fotaTarget) or from the last
                    // startDataTransfer. This overload reuses the current value, which starts out
                    // as dual.
                    if (dualTarget) {
                        transferSession.requestDualFotaInfo();
                    } else {
                        transferSession.requestSingleFotaInfo();
                    }

                    logger.d(logTag, "FlowLock with timeout 5s");
                    // wait releases flowLock but not the outer lock, so other lock users wait
                    // until this returns.
                    flowLock.wait(5000);
                }
            }
        } catch (Exception ex) {
            logger.e(ex);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(logTag, "requestDFUInfo-end");
        return fotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget) {
        // Every target other than Single is treated as dual.
        switch (fotaTarget) {
            case Single:
                dualTarget = false;
                break;
            default:
                dualTarget = true;
                break;
        }

        // The chosen target stays in dualTarget for later calls to the plain overload, until
        // startDataTransfer overwrites it.
        return requestDFUInfo();
    }

    /**
     * ROFS version queries are not handled here; this always returns null.
     */
    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget) {
        return null;
    }

    /**
     * Returns the shared running flag: true after the session has started, false after an
     * exception. If the lock wait times out, it returns whatever the flag already held.
     */
    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
        logger.d(logTag, "startDataTransfer-begin");

        logger.d(logTag, "FotaMode= " + fotaSettings.getFotaMode());
        logger.d(logTag, "BatteryLevelThrd= " + fotaSettings.getBatteryLevelThrd());

        try {
            if (lock.tryLock() || lock.tryLock((long) 10000, TimeUnit.MILLISECONDS)) {

                // Cleared so a handover notice from an earlier run does not carry into this one.
                DeviceControlManager.getInstance().rhoNotified = false;
                this.statusListener = listener;

                // Only the right-side bin path is handed to the session, for both single and dual
                // targets.
                transferSession.setBinFilePath(fotaSettings.getRightBinFilePath());

                // Overrides any target chosen earlier through requestDFUInfo(fotaTarget).
                dualTarget = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                // The address is read again here, so the session targets the device's current
                // address at every start.
                transferSession.setTargetAddress(device.getTargetAddr());

                boolean isBackground = false;
                boolean isAdaptiveOn = false;

                // Adaptive implies background. Any other mode leaves both flags false.
                switch (fotaSettings.getFotaMode()) {
                    case Adaptive:
                        isAdaptiveOn = true;
                        isBackground = true;
                        break;
                    case Background:
                        isBackground = true;
                        break;
                }

                // For example, Adaptive mode with a Dual target passes background true, dual true
                // and adaptive true. The battery threshold and the partial-read length go through
                // unchanged.
                transferSession.startTransfer(fotaSettings.getBatteryLevelThrd(), isBackground, dualTarget, isAdaptiveOn, fotaSettings.getPartialReadFlashLengthKB());

                // Set only after startTransfer returns normally. If it throws, the catch leaves
                // fotaRunning false.
                DeviceControlManager.getInstance().fotaRunning = true;
                DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_STARTED;

                // The status is posted to the main looper, so listeners hear it after this method
                // returns. They get whatever fotaStatus holds when the runnable runs, which may
                // already be a later status.
                Handler handler = new Handler(connector.getConnectionHub().getContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatus(DeviceControlManager.getInstance().fotaStatus);
                    }
                });
            }
        } catch (Exception ex) {
            logger.e(ex);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
            DeviceControlManager.getInstance().fotaRunning = false;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(logTag, "startDataTransfer-end");
        return DeviceControlManager.getInstance().fotaRunning;
    }

    @Override
    public boolean stopDataTransfer() {
        logger.d(logTag, "stopDataTransfer-begin");

        // Wakes a requestDFUInfo caller before taking the lock. That caller holds the lock while
        // it waits, so without this the stop would stall until the 5 s wait ran out. notify wakes
        // only one waiter.
        synchronized (flowLock) {
            logger.d(logTag, "notify FlowLock");
            flowLock.notify();
        }

        boolean result = false;

        try {
            if (lock.tryLock() || lock.tryLock((long) 10000, TimeUnit.MILLISECONDS)) {
                transferSession.stop();
                result = true;
            }
        } catch (Exception ex) {
            logger.e(ex);
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }

        logger.d(logTag, "stopDataTransfer-end");
        return result;
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(logTag, "unregisterOTAStatusListener-begin");

        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        logger.d(logTag, "unregisterOTAStatusListener-end");
    }

    /**
     * Receives session events. Completion moves the status from STATUS_STARTED to STATUS_REBOOT, a
     * reboot moves it to STATUS_SUCCEED, and a failure maps the error code to a status. Each of
     * these clears fotaRunning and notifies listeners.
     */
    private TransferListener transferCallback = new TransferListener() {
        @Override
        public void onRhoCompleted() {
            logger.d(logTag, "onRhoCompleted");
        }

        @Override
        public void onTransferCompleted() {
            logger.d(logTag, "onTransferCompleted");

            // The only place 100 is reported, because onProgressChanged shows at most 99.
            notifyProgress(100);

            // STATUS_SUCCEED is not set here. It follows only when onDeviceRebooted fires.
            DeviceControlManager.getInstance().fotaRunning = false;
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_REBOOT;
            notifyStatus(DeviceControlManager.getInstance().fotaStatus);
        }

        @Override
        public void onCompleted() {
            logger.d(logTag, "onCompleted");
        }

        @Override
        public void onDeviceRebooted() {
            logger.d(logTag, "onDeviceRebooted");

            // A reboot ends the run, so the handover flag and running flag are both reset before
            // success is reported.
            DeviceControlManager.getInstance().rhoNotified = false;
            DeviceControlManager.getInstance().fotaRunning = false;
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.STATUS_SUCCEED;

            notifyStatus(DeviceControlManager.getInstance().fotaStatus);
        }

        @Override
        public void onProgressChanged(int percentage, DeviceRole2 chipRole) {
            // Dual example: agent at 40% gives 20, partner at 40% gives 20 + 50 = 70. Single mode
            // reports the percentage unchanged.
            progress = percentage;
            if (dualTarget) {
                // in dual mode the partner's transfer fills the second half
                progress = percentage / 2;

                // Any role other than PARTNER stays in the lower half.
                if (chipRole == DeviceRole2.PARTNER) {
                    progress = progress + 50;
                }
            }

            // Values above 50 are shown one lower. For example, 70 is shown as 69 and 100 as 99,
            // so completion is signalled only by onTransferCompleted. getCurrentProgress returns
            // the unadjusted value.
            int shownProgress = progress > 50 ? progress - 1 : progress;

            notifyProgress(shownProgress);
        }

        // startDataTransfer has already set and posted STATUS_STARTED, so nothing more is done
        // here.
        @Override
        public void onTransferStarted() {

        }

        @Override
        public void onFailed(FotaErrorCode errorEnum) {
            // A failure leaves progress at its last value, and getCurrentProgress keeps returning
            // it until new progress arrives.
            logger.d(logTag, "onFailed: errorEnum = " + errorEnum);

            DeviceControlManager.getInstance().rhoNotified = false;
            DeviceControlManager.getInstance().fotaRunning = false;
            // Cleared so a later transfer must set the bin path again through startDataTransfer.
            transferSession.setBinFilePath(null);

            // Relies on FotaErrorCode's declaration order matching the codes FotaStatus.getEnum
            // accepts. Reordering either enum changes the reported status.
            DeviceControlManager.getInstance().fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
            notifyStatus(DeviceControlManager.getInstance().fotaStatus);
        }

        @Override
        public void onRhoNotification() {
            logger.d(logTag, "onRhoNotification");
            // Cleared again on start, apply, reboot and failure.
            DeviceControlManager.getInstance().rhoNotified = true;
        }
    };

    /**
     * Only the channel side and the FOTA info reports are used. The other agent-channel events are
     * ignored.
     */
    private AgentChannelListener agentCallback = new AgentChannelListener() {
        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            logger.d(logTag, "onAgentChannelReceived: isRightSide = " + isRightSide);
            rightSide = isRightSide;
        }

        @Override
        public void onInfoReceived(String info) {

        }

        @Override
        public void onStatusReceived(String info) {

        }

        @Override
        public void onIntValueReceived(byte key, int value) {

        }

        @Override
        public void onShortValueReceived(byte id, short value) {

        }

        @Override
        public void onReportReceived(String info) {

        }

        @Override
        public void onAtCommandResponse(byte owner, String atResp, int code) {

        }

        @Override
        public void onFotaInfoReceived(byte role, String info) {
            // The field names swap with rightSide. In both cases the FotaInfo built below gets the
            // AGENT role's report first and the PARTNER role's report second. Any other role id is
            // stored as partnerInfo.
            if ((role == DeviceRole2.AGENT.getId() && !rightSide) || (role == DeviceRole2.PARTNER.getId() && rightSide)) {
                agentInfo = info;
            } else {
                partnerInfo = info;
            }

            // In single mode the first report of any role completes the request.
            if (!dualTarget) {
                synchronized (flowLock) {
                    // The single report goes in the first position with no second entry, whichever
                    // role it came from.
                    fotaInfo = new FotaInfo(info, null);
                    logger.d(logTag, "notify FlowLock");
                    // notify wakes at most one waiter. If no thread is waiting because the wait
                    // already timed out, fotaInfo stays set until the next request clears it.
                    flowLock.notify();
                }
            } else {
                // In dual mode the wait ends only when both reports have arrived.
                if (agentInfo != null && partnerInfo != null) {
                    synchronized (flowLock) {
                        if (rightSide) {
                            fotaInfo = new FotaInfo(partnerInfo, agentInfo);
                        } else {
                            fotaInfo = new FotaInfo(agentInfo, partnerInfo);
                        }
                        logger.d(logTag, "notify FlowLock");
                        flowLock.notify();
                    }
                }
            }
        }
    };

    /**
     * Called directly on the thread that delivers the session callback. Only the initial STARTED
     * status goes through the main looper.
     */
    private void notifyProgress(int progress) {
        // The listener passed to startDataTransfer is called in addition to the registered ones. A
        // listener passed there and also registered hears each event twice.
        if (statusListener != null) {
            statusListener.onFotaProgressChanged(progress);
        }

        // Iterating under the queue's monitor keeps register and unregister from interleaving with
        // a notification pass.
        synchronized (listeners) {
            for (LorvevelFOTAStatusListener listener : listeners) {
                listener.onFotaProgressChanged(progress);
            }
        }
    }

    /**
     * Fans out to listeners the same way as notifyProgress. Listeners run while the queue's
     * monitor is held, so another thread that registers or unregisters blocks until the pass ends.
     */
    private void notifyStatus(FotaStatus status) {
        if (statusListener != null) {
            statusListener.onFotaStatusChanged(status);
        }

        synchronized (listeners) {
            for (LorvevelFOTAStatusListener listener : listeners) {
                listener.onFotaStatusChanged(status);
            }
        }
    }
}
