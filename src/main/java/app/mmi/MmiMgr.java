/*
 * Runs device setting requests one at a time over a host connection: each queue method adds a
 * stage, and startPolling starts it only when no stage is current. hostPacketListener first
 * consumes share mode and device status notifications and records partner info. It then hands a
 * matching reply to the current stage, and either retries it, stops the whole queue, or moves on
 * to the next stage. RspTimeoutTask, armed through startRspTimer, retries or abandons the queue
 * when a reply is late. stageLock serialises every change to currentStage, while rspLock guards
 * the timer fields.
 */
package app.mmi;

import app.bytes.HexUtils;
import app.sdk.core.callback.MmiHostCallback;
import app.sdk.core.model.DevicePartner;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.ble.link.ConnectionConfig;
import app.transport.AbstractTransport.FrameFormat;
import app.core.mmi.stage.AutoPowerOffStage;
import app.mmi.stage.MmiStageIrGetOnOff;
import app.core.mmi.stage.SetTouchSwitchStage;
import app.core.mmi.stage.GetTouchSwitchStage;
import app.mmi.stage.MmiStage;
import app.core.mmi.stage.GetShareModeStage;
import app.core.mmi.stage.GetAutoPowerOffStage;
import app.mmi.stage.MmiStageIrSetOnOff;
import app.core.mmi.stage.SetShareModeStage;
import app.lorvevel.mmi.EventDispatcher;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MmiMgr implements MmiHostCallback {
    /**
     * Reply timeout in milliseconds. It is written back into rspTimeoutMs whenever a timeout fires
     * or a failure stops the queue, so a value from setRspTimeout lasts only until then.
     */
    public static int DEFAULT_RSP_TIMEOUT_MS = 2000;




    HostConnection hostChannel;

    LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Shared singleton, so every MmiMgr instance notifies the same set of listeners.
     */
    MmiListenerMgr listenerMgr = MmiListenerMgr.getInstance();
    private DevicePartner partnerInfo;
    /**
     * Stage whose reply is awaited; null means idle. It is read and replaced only while stageLock
     * is held.
     */
    private MmiStage currentStage;

    /**
     * Pending stages in FIFO order. The queue methods offer to it without taking stageLock, which
     * the concurrent queue permits.
     */
    protected Queue<MmiStage> stageQueue = new ConcurrentLinkedQueue<MmiStage>();

    private Timer rspTimer;

    private TimerTask rspTimerTask;

    private int rspTimeoutMs = DEFAULT_RSP_TIMEOUT_MS;

    /**
     * When true, any failed or timed-out stage stops the queue, even if the stage itself would not
     * ask for that.
     */
    private boolean stopOnFail = false;

    /**
     * Registers both host listeners under one fixed key. destroy removes them with the same key,
     * so the two must stay in step.
     */
    public MmiMgr(String tag, HostConnection hostConnection, ConnectionConfig pairedDeviceConfig) {
        this.hostChannel = hostConnection;
        hostConnection.addEventListener("AirohaMmiMgr1568", hostConnectionListener);
        hostChannel.addDataListener("AirohaMmiMgr1568", hostPacketListener);
    }

    /**
     * stageLock guards currentStage and stage transitions; rspLock guards rspTimer and
     * rspTimerTask. Both locks are reentrant, which lets startRspTimer call stopRspTimer while
     * already holding rspLock.
     */
    ReentrantLock stageLock = new ReentrantLock();
    ReentrantLock rspLock = new ReentrantLock();
    private HostPacketListener hostPacketListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] rspData) {
            logger.d("AirohaMmiMgr1568","onHostPacketReceived");

            try {

                // A free lock is taken at once. Otherwise the handler waits up to 5 s, and if the
                // lock is still busy it drops the packet but returns true.
                if (!stageLock.tryLock()) {
                    if (!stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                }

                // The id comes from bytes 4 and 5 and the type from byte 1. A packet shorter than
                // 6 bytes throws here, is logged and counts as handled.
                int raceId = HexUtils.bytesToIntBE(rspData[5], rspData[4]);
                byte raceType = rspData[1];

                // Notifications are checked before stage matching, so they never count as a stage
                // reply. A partner packet is recorded and then still offered to the current stage,
                // because the result of handlePartnerNotify is ignored.
                if (handleShareModeNotify(raceId, rspData, raceType)){
                    return true;
                }

                if (handleDeviceStatusNotify(raceId, rspData, raceType)){
                    return true;
                }

                handlePartnerNotify(raceId, rspData, raceType);

                // Packets that no stage is waiting for return false; every handled path returns
                // true.
                if (currentStage == null) {
                    logger.d("AirohaMmiMgr1568","mCurrentStage == null");
                    return false;
                }
                if (!currentStage.isWaitingResp()) {
                    logger.d("AirohaMmiMgr1568","mIsWaitingResp == false");
                    return false;
                }

                logger.d("AirohaMmiMgr1568", "packet: " + HexUtils.toHexString(rspData));

                if (!currentStage.isExpectedResp(raceId, raceType, rspData)) {
                    logger.d("AirohaMmiMgr1568","not the expected race ID or Type");
                    return false;
                }
                // The reply arrived in time, so the pending timeout must not fire for this stage.
                stopRspTimer();

                currentStage.handleResp(raceId, rspData, raceType);

                if (currentStage.isRespStatusSuccess()) {
                    // call back
                    listenerMgr.notifyRespSuccess(currentStage.getSimpleName());
                } else {
                    // A true doRetry keeps the same stage current and returns without polling the
                    // queue.
                    if (currentStage.doRetry()) {
                        return true;
                    }
                    // Stopping resets the timeout, empties the queue and releases the stage before
                    // reporting, so listeners see the manager idle. A failure that does not stop
                    // falls through, and the next stage runs without any success callback.
                    if (stopOnFail || currentStage.isStopWhenFail()) {
                        logger.d("AirohaMmiMgr1568", "stop when fail");
                        setRspTimeout(DEFAULT_RSP_TIMEOUT_MS);
                        String type = currentStage.getSimpleName();
                        clearStages();
                        currentStage.release();
                        currentStage = null;
                        hostChannel.unlockScheduler("LorvevelMMI");
                        // call back
                        logger.d("AirohaMmiMgr1568", "gLorvevelMmiListenerMgr.onStopped()");
                        listenerMgr.notifyStopped(type);
                        return true;
                    }
                }

                // call next

                currentStage = stageQueue.poll();
                // An empty queue ends the run, and the scheduler is unlocked under the same tag
                // used by the stop and timeout paths.
                if (currentStage != null) {
                    logger.d("AirohaMmiMgr1568", "mCurrentStage = " + currentStage.getSimpleName());

                    currentStage.start();
                } else {
                    logger.d("AirohaMmiMgr1568", "mCurrentStage == null");
                    hostChannel.unlockScheduler("LorvevelMMI");
                }
                return true;
            } catch (Exception exception) {
                logger.e(exception);
                return true;
            } finally {
                // Unlocks only if held, because the early return after a failed tryLock also
                // reaches finally.
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {
        }
    };



    // Status update notification: module id in bytes 6-7, status code in byte 8
    private boolean handleDeviceStatusNotify(int raceId, byte[] rspData, byte raceType) {
        if (rspData.length < 9) {
            return false;
        }
        // Byte 1 is checked directly; it holds the same value as raceType.
        if (rspData[1] != 92 || raceId != 0x2C82) {
            return false;
        }
        logger.d("AirohaMmiMgr1568", "Get app common notify for status update from device.");
        logger.d("AirohaMmiMgr1568", "notify packet = " + HexUtils.toHexString(rspData));
        // Example: byte 6 = 0x02 and byte 7 = 0x01 give 0x0102 = 258, which is reported as 458
        // together with status byte 8. Byte 7 is sign-extended, so 0xFF there makes the index
        // negative.
        int moduleIndex = ((rspData[7] << 8) + (rspData[6] & 0xFF));
        logger.d("AirohaMmiMgr1568", "notifyUpdateDeviceStatus: module id = " + moduleIndex + ", status code = " + rspData[8]);
        listenerMgr.notifyDeviceStatus(200 + moduleIndex, rspData[8]);
        return true;
    }

    // Partner info: (type, value) byte pairs from offset 6, partner has type 5
    private boolean handlePartnerNotify(int raceId, byte[] rspData, byte raceType) {
        if (raceType != 91 && raceType != 93) {
            return false;
        }
        if (raceId != 0xd00) {
            return false;
        }

        List<DevicePartner> partnerList = new ArrayList<DevicePartner>();

        // Reads (type, value) pairs from offset 6 while a full pair remains. With length 11, the
        // pairs at 6 and 8 are read and byte 10 is skipped. The first pair of type 5 is used.
        for (int i = 6; i < rspData.length - 1; i += 2) {
            DevicePartner devicePartner = new DevicePartner();
            devicePartner.type = rspData[i];
            devicePartner.value = rspData[i + 1];
            partnerList.add(devicePartner);
        }

        DevicePartner findPartner = null;
        for (DevicePartner partner : partnerList) {
            if (partner.type == 5) {
                findPartner = partner;
                break;
            }
        }
        if (findPartner == null) {
            logger.d("AirohaMmiMgr1568", "partner not existing");
        } else {
            logger.d("AirohaMmiMgr1568", "partner found");
        }
        // Called even when no partner is found, so an earlier partner is replaced by null.
        onPartnerFound(findPartner);
        return true;
    }

    public void onPartnerFound(DevicePartner partner) {
        partnerInfo = partner;
    }

    public DevicePartner getPartnerInfo() {
        return partnerInfo;
    }

    public MmiListenerMgr getListenerMgr() {
        return listenerMgr;
    }

    /**
     * Returns the same singleton as getListenerMgr, typed as EventDispatcher.
     */
    public EventDispatcher getEventDispatcher() {
        return listenerMgr;
    }

    /**
     * Removes the host listeners, stops the timer, drops the queued stages and releases the
     * scheduler. Exceptions are logged, not thrown.
     */
    public void destroy() {
        logger.d("AirohaMmiMgr1568", "destroy()");
        try {
            stopRspTimer();
            clearStages();
            hostChannel.unlockScheduler("LorvevelMMI");
            hostChannel.removeDataListener("AirohaMmiMgr1568");
            hostChannel.removeEventListener("AirohaMmiMgr1568");
            // Clears the shared singleton, so listeners registered through any other MmiMgr are
            // removed too.
            listenerMgr.clearListeners();
        } catch (Exception exception) {
            logger.e(exception);
        }
    }

    // Share mode notification: sub type 12 in bytes 6-7, status in byte 8, mode in byte 9
    private boolean handleShareModeNotify(int raceId, byte[] rspData, byte raceType) {

        if (raceType != 90) {
            return false;
        }
        if (raceId != 0x901) {
            return false;
        }
        // Byte 9 is read below, so 10 bytes is the minimum.
        if (rspData.length < 10) {
            return false;
        }
        int typeBytes = HexUtils.bytesToShortBE(rspData[7], rspData[6]);
        if (typeBytes != 12) {
            return false;
        }
        logger.d("AirohaMmiMgr1568", "isDeviceShareModeNotify");
        // Only a zero status notifies with the mode in byte 9. Other statuses are still consumed,
        // with no notification.
        int status = rspData[8];
        if (status == 0x00) {
            byte shareMode = rspData[9];
            listenerMgr.notifySharedModeStatus(shareMode);
        }
        return true;
    }

    public void stopRspTimer() {
        logger.d("AirohaMmiMgr1568","stopRspTimer()");
        try {
            // After 3 s without rspLock it gives up silently and leaves the timer in place.
            if (!rspLock.tryLock()) {
                if (!rspLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            if (rspTimer != null) {
                // Timer.cancel discards the scheduled task and lets the timer thread end.
                // Cancelling the task as well keeps a task that has not yet run from running.
                rspTimer.cancel();
                rspTimer = null;
            }
            if (rspTimerTask != null) {
                rspTimerTask.cancel();
                rspTimerTask = null;
            }

        } catch (Exception exception) {
            logger.e(exception);
        } finally {
            if (rspLock.isHeldByCurrentThread()) rspLock.unlock();
        }
    }

    public void addListener(String tag, MmiListener listener) {
        listenerMgr.addListener(tag, listener);
    }

    /**
     * Each queue method appends one stage and calls startPolling. The stage starts at once only
     * when no stage is current; otherwise it waits until the packet handler polls it.
     */
    public void queueGetAutoPlayPause() {
        stageQueue.offer(new MmiStageIrGetOnOff(this));
        startPolling();

    }

    public void queueGetAutoPowerOff() {
        stageQueue.offer(new GetAutoPowerOffStage(this));
        startPolling();

    }


    private HostStateListener hostConnectionListener = new HostStateListener() {
        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostInitialized() {


            // The frame format is set first, then the queue and current stage are dropped, so
            // nothing from before initialization continues.
            hostChannel.setParserType(FrameFormat.H4);

            try {
                if (!stageLock.tryLock()) {
                    if (!stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                }

                stageQueue.clear();
                currentStage = null;
            } catch (Exception exception) {
                logger.e(exception);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }

        @Override
        public void onHostDisconnected() {

            logger.d("AirohaMmiMgr1568", "onHostDisconnected reopen flag: " + hostChannel.isEnabled());
            // Stops the timer so no timeout fires for a reply that can no longer arrive, then
            // reopens only if the connection is still enabled.
            stopRspTimer();
            if (hostChannel.isEnabled()) {
                hostChannel.reopen();
            }
        }

        @Override
        public void onHostError(int errorCode) {

        }

        @Override
        public void onHostWaitingConnectable() {

        }
    };

    public HostConnection getHost() {
        return hostChannel;
    }

    public void queueGetShareMode() {
        stageQueue.offer(new GetShareModeStage(this));
        startPolling();
    }

    public void queueGetTouchSwitch() {
        stageQueue.offer(new GetTouchSwitchStage(this));
        startPolling();
    }

    /**
     * Leaves currentStage alone, so a stage already running continues.
     */
    public synchronized void clearStages() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    public void setStopOnFail(boolean stopOnFail) {
        this.stopOnFail = stopOnFail;
    }

    public void queueSetAutoPlayPause(boolean enabled) {
        stageQueue.offer(new MmiStageIrSetOnOff(this, enabled));
        startPolling();
    }

    public void queueSetAutoPowerOff(boolean enable, int seconds) {
        stageQueue.offer(new AutoPowerOffStage(this, enable, seconds));
        startPolling();
    }



    public void setRspTimeout(int rspTimeoutMs) {
        this.rspTimeoutMs = rspTimeoutMs;
    }

    public void queueSetShareMode(byte mode) {
        stageQueue.offer(new SetShareModeStage(this, mode));
        startPolling();
    }

    public void queueSetTouchSwitch(boolean enable) {
        stageQueue.offer(new SetTouchSwitchStage(this, enable));
        startPolling();
    }

    /**
     * Both the synchronized monitor and stageLock are held, so two queue calls cannot both see an
     * idle manager and start two stages. If stageLock stays busy for 5 s, the new stage simply
     * remains queued.
     */
    public synchronized void startPolling() {
        logger.d("AirohaMmiMgr1568","startPollStageQueue");
        try {
            if (!stageLock.tryLock()) {
                if (!stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            if (currentStage == null) {
                currentStage = stageQueue.poll();
                currentStage.start();
            } else {
                logger.d("AirohaMmiMgr1568","mCurrentStage is " + currentStage.getSimpleName() );
            }
        } catch (Exception exception) {
            logger.e(exception);
        } finally {
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }
    }

    /**
     * Replaces any earlier timer, so at most one timeout is pending. A new Timer is built each
     * time because a cancelled java.util.Timer cannot schedule again.
     */
    public void startRspTimer() {
        logger.d("AirohaMmiMgr1568","startRspTimer()");
        try {
            if (!rspLock.tryLock()) {
                if (!rspLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            stopRspTimer();
            rspTimer = new Timer();
            rspTimerTask = new RspTimeoutTask();
            rspTimer.schedule(rspTimerTask, rspTimeoutMs);
            logger.d("AirohaMmiMgr1568", "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
        } catch (Exception exception) {
            logger.e(exception);
        } finally {
            if (rspLock.isHeldByCurrentThread()) rspLock.unlock();
        }
    }



    class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            logger.d("AirohaMmiMgr1568","RspTimeoutTask()");
            // Runs on the timer's thread. The default timeout is restored first, even when the
            // lock is not obtained.
            setRspTimeout(DEFAULT_RSP_TIMEOUT_MS);

            try {

                if (!stageLock.tryLock()) {
                    if (!stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                }



                // Only the Timer reference is cleared; rspTimerTask still points at this task
                // until the next stopRspTimer.
                rspTimer = null;

                if (currentStage == null) {
                    currentStage = null;
                    hostChannel.unlockScheduler("LorvevelMMI");
                    return;
                }

                String type = currentStage.getSimpleName();
                logger.d("AirohaMmiMgr1568", type + ": RspTimeoutTask");

                // A true doRetry leaves the stage current and reports nothing. Otherwise the queue
                // is dropped and the scheduler unlocked in every case. Listeners then get
                // onStopped when either stop flag applies, and onResponseTimeout when neither
                // does.
                if (!currentStage.doRetry()) {
                    clearStages();

                    boolean stopWhenFail = currentStage.isStopWhenFail();
                    currentStage.release();
                    currentStage = null;
                    hostChannel.unlockScheduler("LorvevelMMI");

                    if (stopWhenFail || stopOnFail) {
                        logger.d("AirohaMmiMgr1568", "doRetry() return false, stop");
                        // callback
                        logger.d("AirohaMmiMgr1568", "gLorvevelMmiListenerMgr.onStopped()");
                        listenerMgr.notifyStopped(type);
                        return;
                    }
                    // call back
                    logger.d("AirohaMmiMgr1568", "gLorvevelMmiListenerMgr.onResponseTimeout()");
                    listenerMgr.notifyResponseTimeout();

                }

            } catch (Exception exception) {
                logger.e(exception);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }
    }


}
