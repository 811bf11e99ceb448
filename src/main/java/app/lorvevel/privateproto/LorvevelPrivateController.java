/*
 * Runs a chip check over a host connection as a queue of read stages, with one stage active at a
 * time. queueReadStages fills stageQueue, and startPolling starts the first stage. Each packet
 * arriving in packetListener is matched against currentStage, which then sends its next command,
 * retries, stops the run, or gives way to the next queued stage. listenerImpl is registered with
 * the shared PrivateListenerMgr and stores each reply delivered through it. The second SHA-256
 * reply starts a native check, whose text becomes chipResult. stageLock guards currentStage and
 * the queue across the packet, timer and caller threads, and timerLock guards the response timer.
 */
package app.lorvevel.privateproto;

import app.device.control.DeviceControlManager;
import app.lorvevel.privateproto.stage.PrivateStage;
import app.lorvevel.privateproto.stage.ReadAncFilterCoef1Stage;
import app.lorvevel.privateproto.stage.ReadAncFilterCoef2Stage;
import app.lorvevel.privateproto.stage.ReadAncSettingStage;
import app.lorvevel.privateproto.stage.ReadFlashStage;
import app.lorvevel.privateproto.stage.ReadOtpStage;
import app.lorvevel.privateproto.stage.ReadRegisterStage;
import app.lorvevel.privateproto.stage.Sha256ResultAltStage;
import app.lorvevel.privateproto.stage.Sha256ResultStage;
import app.ble.link.ConnectionConfig;
import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.transport.AbstractTransport;

import com.lorvevel.libNativeAnc.NativeAnc;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelPrivateController {
    LorvevelLogger logger = LorvevelLogger.getInstance();
    PrivateListenerMgr listenerMgr = PrivateListenerMgr.getInstance();
    /**
     * Kept only so getDeviceInfo can hand it out.
     */
    private ConnectionConfig deviceInfo;
    HostConnection hostConnection;

    /**
     * Stages waiting to run, in FIFO order. queueReadStages offers to it without a lock, while
     * every poll happens under stageLock.
     */
    protected Queue<PrivateStage> stageQueue = new ConcurrentLinkedQueue<>();
    /**
     * The one stage whose responses are awaited. While it is null, incoming packets are reported
     * as not handled.
     */
    private PrivateStage currentStage;
    private Timer rspTimer;
    private TimerTask rspTimeoutTask;
    /**
     * Delay in ms before RspTimeoutTask fires. It is read only when startRspTimer schedules, so a
     * change through setRspTimeout affects the next timer.
     */
    private int rspTimeoutMs = 6000;
    /**
     * Controller-wide stop flag, set to true by the constructor. Either this flag or the stage's
     * own isStopWhenFail ends the run after a failed response or a final timeout.
     */
    private boolean stopOnFail = false;
    /**
     * Every taker tries at once, then waits up to 5 s, and skips its work if it still does not
     * hold the lock.
     */
    ReentrantLock stageLock = new ReentrantLock();
    /**
     * Guards rspTimer and rspTimeoutTask with a 3 s wait. Because the lock is reentrant,
     * startRspTimer can call cancelRspTimer while holding it.
     */
    ReentrantLock timerLock = new ReentrantLock();
    /**
     * Parameters of the current run, kept so replies can be sorted into A or B and handed to the
     * native check.
     */
    private int chipId = 0, startAddr = 0, pageNum = 0;
    private int sha256Addr = 0, sha256Len = 0;
    /**
     * Reply data filed by listenerImpl: A is the first part, B the part 65536 bytes higher.
     * startCheck resets all of these to null.
     */
    private byte[] registerData, flashDataA, flashDataB;
    private byte[] digestA, digestB;
    private byte[] ancSettingData, filterCoefA, filterCoefB;
    /**
     * Default text returned by getChipResult until a native check writes its own result.
     * startCheck restores it for each run.
     */
    private String chipResult = "未识别到芯片型号！参考信息：1.可能是暂未支持的新款洛达芯片；2.受保护的设备或固件；3.此设备不是采用的洛达芯片。";

    private HostPacketListener packetListener = new HostPacketListener() {
        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {}

        /*
            Handle the packet we received.
            @param packet the received packet
            @return true: a packet we need or we can not handle, false: other packet
         */
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            logger.d("LorvevelPrivateMgr", "onHostPacketReceived");
            boolean bPacketHandled = true;
            boolean waitLockResult;

            try {
                // If stageLock stays busy for 5 s, the packet is reported as handled without being
                // examined.
                waitLockResult = stageLock.tryLock();
                if (!waitLockResult) {
                    waitLockResult = stageLock.tryLock(5000, TimeUnit.MILLISECONDS);
                }
                if (!waitLockResult) {
                    return bPacketHandled;
                }

                // The response ID comes from bytes 4 and 5 and the type from byte 1, so the packet
                // needs at least 6 bytes. A shorter packet throws, is logged, and still counts as
                // handled.
                int race_id = HexUtils.bytesToIntBE(packet[5], packet[4]);
                byte type = packet[1];
                if (currentStage == null) {
                    logger.d("LorvevelPrivateMgr", "mCurrentStage == null");
                    bPacketHandled = false;
                } else if (!currentStage.isWaitingResp()) {
                    logger.d("LorvevelPrivateMgr", "mIsWaitingResp == false");
                    bPacketHandled = false;
                } else {
                    logger.d("LorvevelPrivateMgr", "packet: " + HexUtils.toHexString(packet));
                    if (currentStage.isExpectedResp(race_id, type, packet)) {
                        // The expected reply has arrived, so the pending timeout is cancelled
                        // before the stage parses it.
                        cancelRspTimer();
                        currentStage.handleResp(race_id, packet, type);

                        // On success, listeners get the stage name. A failure that neither retries
                        // nor stops falls through to the completion check below, so the run
                        // carries on.
                        if (currentStage.isRespStatusSuccess()) {
                            listenerMgr.notifySuccess(currentStage.getSimpleName());
                        }
                        else if (currentStage.doRetry()) {
                            // When doRetry returns true, currentStage stays as it is and nothing
                            // else is done for this packet.
                            return true;
                        }
                        else if (stopOnFail || currentStage.isStopWhenFail()) {
                            // Stopping drops this stage and every queued one, reports the stage
                            // name through notifyStopped, and calls unlockScheduler, which ends
                            // the run.
                            logger.d("LorvevelPrivateMgr", "stop when fail");
                            String stageName = currentStage.getSimpleName();
                            currentStage = null;
                            clearStageQueue();
                            listenerMgr.notifyStopped(stageName);
                            hostConnection.unlockScheduler("LorvevelPrivate");
                            return true;
                        }

                        // handle next cmd of this stage
                        if (currentStage.isCompleted()) {
                            logger.d("LorvevelPrivateMgr", "Completed: " + currentStage.getClass().getSimpleName());
                            // The finished stage is replaced by the next queued one, which starts
                            // at once. An empty queue ends the run and calls unlockScheduler.
                            currentStage = stageQueue.poll();
                            if (currentStage != null) {
                                logger.d("LorvevelPrivateMgr", "mCurrentStage = " + currentStage.getSimpleName());
                                currentStage.start();
                                return true;
                            } else {
                                logger.d("LorvevelPrivateMgr", "mCurrentStage == null");
                                hostConnection.unlockScheduler("LorvevelPrivate");
                                return true;
                            }
                        } else {
                            logger.d("LorvevelPrivateMgr", currentStage.getClass().getSimpleName() + ": send next cmd");
                            // The stage still has commands left, so its next one is sent and
                            // currentStage is kept.
                            currentStage.pollCmdQueue();
                        }
                    } else {
                        logger.d("LorvevelPrivateMgr", "not the expected race ID or Type");
                        bPacketHandled = false;
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                // Unlocks only if this thread took the lock, because the early return after a
                // failed tryLock also passes through here.
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }

            return bPacketHandled;
        }
    };


    private HostStateListener stateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            // Each initialisation sets the H4 frame parser and discards pending stages. A run in
            // progress is therefore dropped without any stop notification.
            hostConnection.setParserType(AbstractTransport.FrameFormat.H4);
            try {
                if (stageLock.tryLock()
                        || stageLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception ex) {
                logger.e(ex);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }

        @Override
        public void onHostError(int errCode) {
        }

        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            logger.d("LorvevelPrivateMgr", "onHostDisconnected reopen flag: " + hostConnection.isEnabled());
            // A disconnect cancels the response timer but keeps currentStage and the queue. The
            // connection is reopened only when isEnabled is true.
            cancelRspTimer();
            if (hostConnection.isEnabled()) {
                hostConnection.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };

    /**
     * All three registrations use the key "LorvevelPrivateMgr", and destroy removes the host
     * listeners by that same key.
     */
    public LorvevelPrivateController(String tag, HostConnection hc, ConnectionConfig deviceInfo) {
        hostConnection = hc;
        //1. 监听断开连接
        hostConnection.addEventListener("LorvevelPrivateMgr", stateListener);
        //2. 添加接收数据的监听
        hostConnection.addDataListener("LorvevelPrivateMgr", packetListener);
        //3. 初始化listener
        listenerMgr.addListener("LorvevelPrivateMgr", listenerImpl);
        // Stops on any failed response or final timeout, unless setStopOnFail(false) is called
        // later.
        setStopOnFail(true);
        this.deviceInfo = deviceInfo;
    }

    /**
     * Cancels the timer, calls unlockScheduler, removes both host listeners, and empties the
     * shared listener manager. That last step drops every listener in it, not only listenerImpl.
     */
    public void destroy() {
        logger.e("LorvevelPrivateMgr", "destroy()");

        cancelRspTimer();
        //1. 释放连接(断开上层)
        if (hostConnection != null) {
            hostConnection.unlockScheduler("LorvevelPrivate");
            hostConnection.removeEventListener("LorvevelPrivateMgr");
            hostConnection.removeDataListener("LorvevelPrivateMgr");
        }

        listenerMgr.clearListeners();
    }

    /**
     * Stage order matters. The native check runs when the second SHA-256 response arrives, so that
     * stage must stay last. The first flash read must be at startAddr, because onFlashPageResp
     * files that address as A and any other address as B. Every second-part read is 65536 bytes
     * above the first. The run's values are kept for the replies and the native check.
     */
    public void queueReadStages(int chipId, int startAddr, int pageNum, int sha256Addr, int sha256Len) {
        this.chipId = chipId; this.startAddr = startAddr; this.pageNum = pageNum;
        this.sha256Addr = sha256Addr; this.sha256Len = sha256Len;
        logger.d("LorvevelPrivateMgr", "readRegister()");
        stageQueue.offer(new ReadRegisterStage(this));
        logger.d("LorvevelPrivateMgr", "readAncSetting()");
        stageQueue.offer(new ReadAncSettingStage(this));
        logger.d("LorvevelPrivateMgr", "readFlash() part1");
        logger.d("LorvevelPrivateMgr", "start address: " + startAddr);
        logger.d("LorvevelPrivateMgr", "page_num: " + pageNum);
        stageQueue.offer(new ReadFlashStage(this, startAddr, pageNum));
        logger.d("LorvevelPrivateMgr", "readAncFilterCoef1()");
        stageQueue.offer(new ReadAncFilterCoef1Stage(this));
        // chipId 1 adds an OTP read and uses Sha256ResultStage. Any other chip skips the OTP read
        // and uses Sha256ResultAltStage.
        if (chipId == 1) {
            logger.d("LorvevelPrivateMgr", "readOtp()");
            stageQueue.offer(new ReadOtpStage(this));
        }
        logger.d("LorvevelPrivateMgr", "readFlash() part2");
        logger.d("LorvevelPrivateMgr", "start address: " + (65536 + startAddr));
        logger.d("LorvevelPrivateMgr", "page_num: " + pageNum);
        stageQueue.offer(new ReadFlashStage(this, startAddr + 65536, pageNum));

        logger.d("LorvevelPrivateMgr", "readAncFilterCoef2()");
        stageQueue.offer(new ReadAncFilterCoef2Stage(this));
        logger.d("LorvevelPrivateMgr", "getSha256Result() part1");
        logger.d("LorvevelPrivateMgr", "start address: " + sha256Addr);
        logger.d("LorvevelPrivateMgr", "length: " + sha256Len);
        stageQueue.offer(chipId == 1 ? new Sha256ResultStage(this, sha256Addr, sha256Len) : new Sha256ResultAltStage(this, sha256Addr, sha256Len));
        logger.d("LorvevelPrivateMgr", "getSha256Result() part2");
        logger.d("LorvevelPrivateMgr", "start address: " + (65536 + sha256Addr));
        logger.d("LorvevelPrivateMgr", "length: " + sha256Len);
        stageQueue.offer(chipId == 1 ? new Sha256ResultStage(this, sha256Addr + 65536, sha256Len) : new Sha256ResultAltStage(this, sha256Addr + 65536, sha256Len));

        // Starts the first stage only if none is current. Otherwise these stages wait behind the
        // running one.
        startPolling();
    }

    /**
     * startAddr is not set here, so it keeps the value from the previous queueReadStages call, or
     * 0 on the first run.
     */
    public void startCheck() {
        //重置数据
        registerData = flashDataA = flashDataB = digestA = digestB = ancSettingData = filterCoefA = filterCoefB = null;
        chipResult = "未识别到芯片型号！参考信息：1.可能是暂未支持的新款洛达芯片；2.受保护的设备或固件；3.此设备不是采用的洛达芯片。";
        // The random value runs from 0 to 9999, so mod 15 gives 0 to 14, and pageNum is therefore
        // 17 to 31.
        pageNum = ((int)(Math.random() * 10000)) % 15 + 17;
        //读取从页addr_page开始的len_page页字节
        int addr_page = ((int)(Math.random() * 10000)) % (pageNum - 3);
        int len_page = ((int)(Math.random() * 10000)) % (pageNum - addr_page);
        if (len_page == 0) {
            len_page = 1; //避免0长度
        }
        // Pages become bytes at 256 per page. Example: pageNum 20, addr_page 5 and len_page 3 give
        // sha256Addr 1280 and sha256Len 768. addr_page + len_page never goes past pageNum - 1.
        sha256Addr = addr_page * 256;
        sha256Len = len_page * 256;
        // The chip type from DeviceControlManager picks the OTP and SHA-256 stages in
        // queueReadStages.
        queueReadStages(DeviceControlManager.getInstance().getChipType().getValue(), startAddr, pageNum, sha256Addr, sha256Len);
    }

    public String getChipResult() {
        return this.chipResult;
    }

    public HostConnection getHostConnection() {
        return this.hostConnection;
    }

    public ConnectionConfig getDeviceInfo() {
        return deviceInfo;
    }

    public synchronized void clearStageQueue() {
        if (stageQueue != null)
            stageQueue.clear();
    }

    public void setStopOnFail(boolean stopOnFail) {
        this.stopOnFail = stopOnFail;
    }

    public void setRspTimeout(int timeout) {
        rspTimeoutMs = timeout;
    }

    // 开始轮询命令队列
    public synchronized void startPolling() {
        logger.d("LorvevelPrivateMgr", "startPollStageQueue");
        boolean bLockResult = false;
        try {
            bLockResult = stageLock.tryLock();
            if (!bLockResult) {
                bLockResult = stageLock.tryLock(5000, TimeUnit.MILLISECONDS);
            }
            if (bLockResult) { // 已经获得锁
                if (currentStage == null) { // 无任务执行，取下一个任务执行
                    currentStage = stageQueue.poll();
                    currentStage.start();
                    startRspTimer(); // 启动rspTimer
                } else {
                    logger.d("LorvevelPrivateMgr", "mCurrentStage is " + currentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
        }
    }

    // 启动响应超时定时器，超时后由RspTimeoutTask处理
    public void startRspTimer() {
        // Cancels any earlier timer first, so at most one RspTimeoutTask is pending. A new Timer
        // is made each time because a cancelled java.util.Timer cannot schedule again.
        try {
            if (timerLock.tryLock()
                    || timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                cancelRspTimer();
                rspTimer = new Timer();
                rspTimeoutTask = new RspTimeoutTask();
                rspTimer.schedule(rspTimeoutTask, rspTimeoutMs);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    public void cancelRspTimer() {
        // Cancels and clears both the Timer and its task. Fields that are already null are left
        // alone.
        try {
            if (timerLock.tryLock()
                    || timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (rspTimer != null) {
                    rspTimer.cancel();
                    rspTimer = null;
                }
                if (rspTimeoutTask != null) {
                    rspTimeoutTask.cancel();
                    rspTimeoutTask = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    /**
     * Stores a private copy of each reply delivered by PrivateListenerMgr, sorted into A or B by
     * address or index, for the native check.
     */
    PrivateListener listenerImpl = new PrivateListener() {
        @Override
        public void OnRespSuccess(String stageName) {
        }

        @Override
        public void onFlashPageResp(int startAddr1, byte[] flashData) {
            // A reply at the run's startAddr is the first flash part. Any other address, such as
            // startAddr + 65536, is filed as B.
            if (startAddr1 == startAddr)
                flashDataA = flashData.clone();
            else
                flashDataB = flashData.clone();
        }

        @Override
        public void onCheckResult(String chipResult) {

        }

        @Override
        public void onCodeDataResp(int index, byte[] codeData) {
            // Index 1 and index 2 are the two filter coefficient reads. Any other index is
            // ignored.
            if (index == 1) filterCoefA = codeData.clone();
            else if (index == 2) filterCoefB = codeData.clone();
        }

        @Override
        public void onSha256Resp(int address, byte[] sha256Data) {
            // The reply at sha256Addr is the first digest. Any other address counts as the second,
            // which starts the check using whatever replies are stored at that moment.
            if (address == sha256Addr) {
                digestA = sha256Data.clone();
            } else {
                digestB = sha256Data.clone();
                // Runs on a new thread, so onSha256Resp returns at once. For each flash part, the
                // code data is fetched from NativeAnc and hashed with SHA-256. These hashes are
                // passed along with the received digests and all stored replies. The returned text
                // goes into chipResult and out through notifyCheckResult.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = NativeAnc.a().checkLorvevelChip(NativeAnc.a(), chipId, flashDataA, flashDataB, registerData,
                                sha256Addr, sha256Len, digestA, Sha256Digest.sha256(NativeAnc.a().getLorvevelCodeData(NativeAnc.a(), chipId, flashDataA, sha256Addr, sha256Len, digestA)), digestB,
                                Sha256Digest.sha256(NativeAnc.a().getLorvevelCodeData(NativeAnc.a(), chipId, flashDataB, sha256Addr, sha256Len, digestB)), ancSettingData, filterCoefA, filterCoefB);
                        logger.d("LorvevelPrivateMgr", result);
                        chipResult = result;
                        listenerMgr.notifyCheckResult(result);
                    }
                }).start();
            }
        }

        @Override
        public void onAncSettingResp(byte[] data) {
            ancSettingData = data.clone();
        }

        @Override
        public void onRegisterResp(byte[] data) {
            registerData = data.clone();
        }

        @Override
        public void onResponseTimeout() {
            logger.d("LorvevelPrivateMgr", "onResponseTimeout()");
        }

        @Override
        public void onStopped(String stageName) {
            logger.d("LorvevelPrivateMgr", "onStopped: " + stageName);
        }
    };
    /**
     * Registers an extra listener in the shared manager. A name that is already present is
     * ignored, and destroy removes this listener too.
     */
    public void addListener(String s, PrivateListener privateListener) {
        listenerMgr.addListener(s, privateListener);
    }

    class RspTimeoutTask extends TimerTask { // Runs when the expected resp of the current stage does not arrive in time.
        @Override
        public void run() {
            logger.d("LorvevelPrivateMgr", "RspTimeoutTask()");
            setRspTimeout(rspTimeoutMs);
            boolean bLockResult;
            try {
                bLockResult = stageLock.tryLock();
                if (!bLockResult) {
                    bLockResult = stageLock.tryLock(5000, TimeUnit.MILLISECONDS);
                }
                if (bLockResult) {
                    // The timer has fired, so its reference is dropped. The stage is then retried,
                    // or the run ends with the queue cleared.
                    rspTimer = null;
                    if (currentStage == null) {
                        hostConnection.unlockScheduler("LorvevelPrivate"); // 释放连接
                        return;
                    }
                    String stageName = currentStage.getSimpleName();
                    logger.d("LorvevelPrivateMgr", stageName + ": RspTimeoutTask");
                    // When doRetry returns true, the stage stays current and this task returns.
                    if (currentStage.doRetry()) {
                        return;
                    } else {
                        clearStageQueue();
                        boolean stopWhenFail = currentStage.isStopWhenFail();
                        currentStage = null;
                        hostConnection.unlockScheduler("LorvevelPrivate"); // 释放连接

                        // Because the constructor sets stopOnFail to true, this branch needs a
                        // later setStopOnFail(false) and a stage whose isStopWhenFail is false.
                        // Otherwise listeners get notifyStopped with the stage name.
                        if (!stopWhenFail && !stopOnFail) { //not stop when fail
                            logger.d("LorvevelPrivateMgr", "gLorvevelPrivateListenerMgr.onResponseTimeout()");
                            listenerMgr.notifyResponseTimeout();
                        } else {
                            logger.d("LorvevelPrivateMgr", "doRetry() return false, stop");
                            logger.d("LorvevelPrivateMgr", "gLorvevelPrivateListenerMgr.onStopped()");
                            listenerMgr.notifyStopped(stageName);
                        }
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (stageLock.isHeldByCurrentThread()) stageLock.unlock();
            }
        }
    }
}
