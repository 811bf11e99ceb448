/*
 * Runs request stages one at a time over a host connection. Each queue method appends MmiStage
 * objects to a concurrent queue and calls startStagePoll, which starts the head stage only when no
 * stage is current. Incoming packets reach the packet listener. It first routes unsolicited
 * notifications (audio path, device status, RHO done, partner list) to the listener manager, then
 * passes a matching response to the current stage and starts the next queued one. startRspTimer
 * arms a one-shot timeout that each matched response cancels, and RspTimeoutTask retries or
 * abandons the stage when it fires. pollLock guards changes to currentStage across caller, packet
 * and timer threads, and the host scheduler is unlocked under "LorvevelMMI" whenever the queue
 * drains or stops.
 */
package app.listener;

import app.sdk.core.callback.MmiHostCallback;
import app.sdk.core.model.DevicePartner;
import app.device.DeviceRole2;
import app.fota.config.ScriptEntry;
import app.fota.config.ScriptFileReader;
import app.mmi.stage.A2dpInfoStage;
import app.mmi.stage.AncPassThruGainStage;
import app.mmi.stage.AncStatusStage;
import app.mmi.stage.AntennaInfoRelayStage;
import app.mmi.stage.AntennaInfoStage;
import app.mmi.stage.DefaultDeviceNameRelayStage;
import app.mmi.stage.DefaultDeviceNameStage;
import app.mmi.stage.DeviceInfoStage;
import app.sdk.mmi.stage.GetSdkVersionStage;
import app.mmi.stage2.DeviceQueryStage;
import app.mmi.stage.FwVersionStage;
import app.mmi.stage.GameModeStage;
import app.mmi.stage.GameModeStage2;
import app.mmi.stage.MmiStage;
import app.mmi.stage.MmiStageGetKeyMap;
import app.mmi.stage.MmiStageGetKeyMapRelay;
import app.mmi.stage.MmiStageGetNv3MEnabled;
import app.mmi.stage.MmiStageGetNvAacEnabled;
import app.mmi.stage.MmiStageGetNvAacSettings;
import app.mmi.stage.MmiStageIrGetOnOff;
import app.mmi.stage.MmiStageIrSetOnOff;
import app.mmi.stage.MmiStageReadConfig;
import app.mmi.stage.MmiStageReclaimNvKey;
import app.mmi.stage.MmiStageReportBattery;
import app.mmi.stage.MmiStageSetVaIndex;
import app.mmi.stage.MmiStageSetVaIndexRelay;
import app.sdk.mmi.stage.NvAacSettingsRelayStage;
import app.mmi.stage.PartnerKeyStage;
import app.mmi.stage.PartnerListStage;
import app.mmi.stage.ReloadNvRelayStage;
import app.mmi.stage.ReloadNvStage;
import app.mmi.stage.RoleSwitchStage;
import app.mmi.stage.SendKeyEventRelayStage;
import app.mmi.stage.SendKeyEventStage;
import app.mmi.stage.SetDeviceNameRelayStage;
import app.mmi.stage.SetDeviceNameStage;
import app.mmi.stage.SetKeyMapRelayStage;
import app.mmi.stage.SetKeyMapStage;
import app.mmi.stage.SetPeerKeyMapRelayStage;
import app.mmi.stage.SetPeerKeyMapStage;
import app.mmi.stage.UserDeviceNameRelayStage;
import app.mmi.stage.UserDeviceNameStage;
import app.mmi.stage2.AncOffStage;
import app.mmi.stage2.AncOnStage;
import app.mmi.stage2.CommonStage;
import app.mmi.stage2.FindMeStage;
import app.mmi.stage2.GetPassThruGainStage;
import app.mmi.stage2.GetVaIndexRelayStage;
import app.mmi.stage2.GetVaIndexStage;
import app.mmi.stage2.NvKeyReclaimRelayCommand;
import app.mmi.stage2.NvKeyWriteCommand;
import app.mmi.stage2.NvKeyWriteRelayCommand;
import app.mmi.stage2.ReadInfoStage;
import app.mmi.stage2.SetFlagStage;
import app.lorvevel.mmi.CustomizedApiListener;
import app.transport.AbstractTransport.FrameFormat;
import app.host.HostConnection;
import app.lorvevel.mmi.EventDispatcher;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler.TxData;
import app.ble.link.ConnectionConfig;
import app.bytes.HexUtils;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MmiManager implements MmiHostCallback
{
    /**
     * Shared by every instance; it is also the value restored after a timeout fires and after a
     * stage stops on failure.
     */
    public static int defaultRspTimeoutMs = 2000; // 2000 = 2sec, 4000=4sec, 6000=6sec
    LorvevelLogger logger = LorvevelLogger.getInstance();
    MmiListenerMgr listenerMgr = MmiListenerMgr.getInstance();
    /**
     * Caller threads offer to this queue while the packet listener, startStagePoll and the timeout
     * task poll or clear it, so it must be a concurrent queue.
     */
    protected Queue<MmiStage> stageQueue = new ConcurrentLinkedQueue<MmiStage>();
    HostConnection host;
    /**
     * The stage whose request is in flight. Null means idle, and startStagePoll pulls from the
     * queue only in that state.
     */
    private MmiStage currentStage;
    /**
     * Read only when startRspTimer arms the timer, so a change applies to the next wait.
     */
    private int rspTimeoutMs = defaultRspTimeoutMs;
    private Timer rspTimer;
    private TimerTask rspTimeoutTask;
    /**
     * Sticky until reset. While true, a failed response or an exhausted retry stops the whole
     * queue, even for a stage that would not stop on failure.
     */
    private boolean stopRequested = false;
    /**
     * Set from partner list packets and left null when no pair of type 5 is present.
     */
    private DevicePartner partnerInfo;

    /**
     * When non-null, stop and timeout notices for stages marked customized go here instead of to
     * listenerMgr.
     */
    CustomizedApiListener customizedListener = null;

    /**
     * pollLock serializes changes to currentStage between the packet listener, startStagePoll,
     * onHostInitialized and the timeout task. timerLock guards rspTimer and rspTimeoutTask, and
     * its reentrancy lets startRspTimer call stopRspTimer while holding it.
     */
    ReentrantLock pollLock = new ReentrantLock();
    ReentrantLock timerLock = new ReentrantLock();

    /**
     * Listeners are registered under "LorvevelMmiMgr", and destroy removes them by the same key.
     */
    public MmiManager(String name, HostConnection hostIn, ConnectionConfig cfg)// only constructor
    {
        // The two listener fields are declared below the constructor, but field initializers run
        // before the constructor body, so they are non-null when registered here.
        host = hostIn;
        host.addEventListener("LorvevelMmiMgr", hostStateListener);
        host.addDataListener("LorvevelMmiMgr", hostPacketListener);
    }
    private HostPacketListener hostPacketListener = new HostPacketListener() {

        @Override
        public boolean onHostPacketReceived(byte[] data) {
            logger.d("LorvevelMmiMgr", "onHostPacketReceived");
            try {
                // tryLock() takes the lock at once if it is free; otherwise the second call waits
                // up to 5 seconds. If both fail, the packet is dropped and reported with true,
                // like consumed packets.
                if (!pollLock.tryLock() && !pollLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                // The id spans bytes 4 and 5, and the type is byte 1. A packet shorter than 6
                // bytes throws here, and the catch below returns true.
                int raceId = HexUtils.bytesToIntBE(data[5], data[4]);
                byte type = data[1];

                // Case 1: Device AudioPath Notify
                if (handleDeviceAudioPath(raceId, data, type))
                    return true;

                // Case 2: Device Status Notify
                if (handleDeviceStatusNotify(raceId, data, type))
                    return true;

                // Case 3: Device RHO Done Notify
                if (handleRhoDone(raceId, data, type))
                {
                    logger.e("LorvevelMmiMgr", "RHO Done");
                    // An RHO done packet is handled, yet it is reported with false, unlike the
                    // other notifications.
                    return false;
                }

                // The result is ignored, so a partner list packet still falls through to response
                // matching, where a waiting PartnerListStage can complete on it.
                handlePartnerList(raceId, data, type);

                // Case 4: Regular MMI response
                if (currentStage == null) {
                    logger.d("LorvevelMmiMgr", "mCurrentStage == null");
                    return false;
                }
                // A packet that arrives while the current stage has not marked itself waiting is
                // returned unconsumed.
                if (!currentStage.isWaitingResp()) {
                    logger.d("LorvevelMmiMgr", "mIsWaitingResp == false");
                    return false;
                }

                logger.d("LorvevelMmiMgr", "packet: " + HexUtils.toHexString(data));
                if (currentStage.isExpectedResp(raceId, type, data))
                {
                    // The timer is stopped before the stage parses the response, so its wait ends
                    // once the response is matched.
                    stopRspTimer();
                    currentStage.handleResp(raceId, data, type);
                    if (currentStage.isRespStatusSuccess())
                    {
                        listenerMgr.notifyRespSuccess(currentStage.getSimpleName());
                    }
                    else // common handling for Resp Fail
                    {
                        // When the stage chooses to retry, it stays current and the queue does not
                        // advance.
                        if (currentStage.doRetry())
                        {
                            return true;
                        }

                        if (stopRequested || currentStage.isStopWhenFail()) {
                            logger.d("LorvevelMmiMgr", "stop when fail");
                            // A stop restores the default timeout, so a custom value set with
                            // setRspTimeout does not carry over to later requests.
                            setRspTimeout(defaultRspTimeoutMs);
                            String simpleName = currentStage.getSimpleName();
                            // The queue is cleared before currentStage is nulled, so no later
                            // stage starts. The name and the customized flag are read before the
                            // reference is dropped.
                            clearStageQueue();
                            boolean isCustomized = currentStage.isCustomized();
                            currentStage = null;

                            // Releases the scheduler before the listeners are told, matching the
                            // order used in the timeout task.
                            host.unlockScheduler("LorvevelMMI");

                            if (isCustomized && customizedListener != null) {
                                logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onStopped()");
                                customizedListener.onStopped(simpleName);
                                return true;
                            }
                            logger.d("LorvevelMmiMgr", "gLorvevelMmiListenerMgr.onStopped()");
                            listenerMgr.notifyStopped(simpleName);
                            return true;
                        }
                    }

                    // Move on to the next stage
                    currentStage = stageQueue.poll();
                    if (currentStage != null) {
                        logger.d("LorvevelMmiMgr", "mCurrentStage = " + currentStage.getSimpleName());
                        currentStage.start();
                    } else {
                        logger.d("LorvevelMmiMgr", "mCurrentStage == null");
                        // The queue has drained, so the scheduler is released.
                        host.unlockScheduler("LorvevelMMI");
                    }
                    return true;
                } else {
                    // The stage did not accept the packet. Control falls out of the try, and the
                    // method returns false after the finally block.
                    logger.d("LorvevelMmiMgr", "not the expected race ID or Type");
                }
            } catch (Exception e) {
                // Any exception, including a short packet, is logged and treated as consumed.
                logger.e(e);
                return true;
            } finally {
                // The check is needed because the early return above can be reached without
                // holding the lock, and unlocking a lock this thread does not hold throws
                // IllegalMonitorStateException.
                if (pollLock.isHeldByCurrentThread()) pollLock.unlock();
            }

            return false;
        }

        @Override
        public void onHostScheduleTimeout(TxData sendingTxData) {
        }

    };
    private HostStateListener hostStateListener = new HostStateListener() {

        @Override
        public void onHostInitialized() {
            // Sets the H4 frame parser on every initialization, before any stage state is reset.
            host.setParserType(FrameFormat.H4);

            try {
                // Drops all queued stages and the current one. If the lock is not won within 5
                // seconds, the reset is skipped and only the error path logs.
                if (pollLock.tryLock() || pollLock.tryLock(5000, TimeUnit.MILLISECONDS)) {

                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (pollLock.isHeldByCurrentThread()) pollLock.unlock();
            }
        }

        @Override
        public void onHostDisconnected() {
            logger.d("LorvevelMmiMgr", "onHostDisconnected reopen flag: " + host.isEnabled());
            // The timer is stopped so that no timeout fires for a stage on a closed link. The
            // connection is reopened only if the host is still enabled.
            stopRspTimer();
            if (host.isEnabled()) {
                host.reopen();
            }
        }

        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostError(int error) {

        }

        @Override
        public void onHostWaitingConnectable() {

        }
    };

    public HostConnection getHost() {
        return host;
    }

    /**
     * Matches type 0x5a, id 0x0900, at least 9 bytes and a module of 10 read from bytes 6 and 7.
     * The status in byte 8 is forwarded as is.
     */
    private boolean handleDeviceAudioPath(int raceId, byte[] data, int type) {
        if (type != 0x5a)
            return false;

        if (raceId != 0x0900)
            return false;

        if (data.length < 9)
            return false;

        int module = HexUtils.bytesToShortBE(data[7], data[6]);
        byte status = data[8];

        if (module != 10)
            return false;

        logger.d("LorvevelMmiMgr", "isDeviceAudioPathNotify");

        listenerMgr.notifyStatus(status);
        return true;
    }

    /**
     * Matches the same type and id with module 20. Result byte 8 equal to 0 means success, and
     * byte 9 is the agent channel. On success, notifyRhoDone also reports whether that channel
     * equals 1.
     */
    private boolean handleRhoDone(int raceId, byte[] data, int type)
    {
        if (type != 0x5a)
            return false;

        if (raceId != 0x0900)
            return false;

        logger.d("LorvevelMmiMgr", "isDeviceRhoDone()");
        int module = HexUtils.bytesToShortBE(data[7], data[6]);
        if (module != 20)
        {
            logger.d("LorvevelMmiMgr", "module != 20");
            return false;
        }

        byte result = data[8];
        byte agentChannel = data[9];
        logger.d("LorvevelMmiMgr", "result = " + HexUtils.toHexByte(result) + ", agentChannel = " + HexUtils.toHexByte(agentChannel));

        boolean resultSuccess = (result == 0);
        listenerMgr.notifyRhoDone(resultSuccess, agentChannel);
        if (resultSuccess)
        {
            notifyRhoDone(agentChannel == 1);
        }
        return true;
    }

    private boolean handleDeviceStatusNotify(int raceId, byte[] data, int type)
    {
        // Accepts only packets of exactly 10 bytes. It reads data[1] directly, which is the same
        // byte the caller passes as type.
        if (data.length != 10)
            return false;

        if(data[1] != 0x5c)
            return false;

        if(raceId != 0x0901)
            return false;

        if(data[8] != 0)
            return false;

        logger.d("LorvevelMmiMgr", "Get notify for status update from device.");
        logger.d("LorvevelMmiMgr", "notify packet = " + HexUtils.toHexString(data));
        // The module is byte 7 shifted left 8 plus byte 6. For example, bytes 6 and 7 of 0x03 and
        // 0x01 give 0x0103, which is 259.
        int module = (data[7]<<8) + data[6];
        byte code = data[9];
        logger.d("LorvevelMmiMgr", "notifyUpdateDeviceStatus: module id = " + module + ", status code = " + code);

        listenerMgr.notifyIntPair(module, code);
        return true;
    }

    private boolean handlePartnerList(int raceId, byte[] data, int type) {
        // Accepts type 0x5b or 0x5d with id 0x0D00. Any other combination leaves partnerInfo
        // unchanged.
        if ((type != 0x5b && type != 0x5d) || raceId != 0x0D00)
            return false;

        // The payload is a list of (type, id) byte pairs
        List<DevicePartner> partners = new ArrayList<>();
        // Reads pairs from byte 6 while a full pair remains. An 11-byte packet gives pairs at 6-7
        // and 8-9, and the loop stops at i = 10 because 10 < 10 is false, so a trailing odd byte
        // is ignored.
        for (int i = 6; i < data.length - 1; i += 2) {
            DevicePartner partner = new DevicePartner();
            partner.type = data[i];
            partner.value = data[i + 1];
            partners.add(partner);
        }

        DevicePartner info = null;
        // The first pair of type 5 wins, and later pairs of that type are ignored.
        for (DevicePartner p: partners) {
            if (p.type == 5) {
                info = p;
                break;
            }
        }

        logger.d("LorvevelMmiMgr", info == null? "partner not existing": "partner found");
        // Listeners receive true or false on every partner list packet, including when no partner
        // was found.
        setPartnerInfo(info);

        return true;
    }

    /**
     * Stops the timer, releases the scheduler, removes both host listeners under the key used in
     * the constructor and clears the listener manager. The stage queue and currentStage are left
     * as they are.
     */
    public void destroy() {
        logger.e("LorvevelMmiMgr", "destroy()");
        try {
            stopRspTimer();

            if (host != null) {
                host.unlockScheduler("LorvevelMMI");
                host.removeDataListener("LorvevelMmiMgr");
                host.removeEventListener("LorvevelMmiMgr");
            }
            listenerMgr.clearListeners();
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void queueGetDeviceInfo(DeviceRole2 role)
    {
        // PARTNER queues only PartnerKeyStage and AGENT only DeviceInfoStage. Any other role
        // queues both, device info first.
        if(role != DeviceRole2.PARTNER)
        {
            stageQueue.offer(new DeviceInfoStage(this));
        }

        if(role != DeviceRole2.AGENT)
        {
            stageQueue.offer(new PartnerKeyStage(this));
        }

        startStagePoll();
    }

    public void queueGetFwVersion(DeviceRole2 role)
    {
        stageQueue.offer(new FwVersionStage(this, role.getId()));

        startStagePoll();
    }

    public void queueGetSmartSwitchStatus()
    {
        stageQueue.offer(new GameModeStage2(this));

        startStagePoll();
    }

    public void queueGetKeyMap(boolean agent, boolean relay)
    {
        // With both flags false nothing new is queued, but startStagePoll still runs.
        if(agent)
        {
            stageQueue.offer(new MmiStageGetKeyMap(this));
        }

        if(relay)
        {
            stageQueue.offer(new MmiStageGetKeyMapRelay(this));
        }

        startStagePoll();
    }

    public void queueGetAncData()
    {
        stageQueue.offer(new ReadInfoStage(this));

        startStagePoll();
    }

    public void queueGetSdkVersion()
    {
        stageQueue.offer(new GetSdkVersionStage(this));

        startStagePoll();
    }

    public void queueGetVaIndex(boolean agent, boolean relay)
    {
        if(agent)
        {
            stageQueue.offer(new GetVaIndexStage(this));
        }

        if(relay)
        {
            stageQueue.offer(new GetVaIndexRelayStage(this));
        }

        startStagePoll();
    }

    public void removeListener(String tag)
    {
        listenerMgr.removeListener(tag);
    }

    /**
     * Synchronized on the same monitor as startStagePoll, so a clear cannot interleave with the
     * start of polling. It does not touch currentStage.
     */
    public synchronized void clearStageQueue()
    {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    public void queueWriteAncData(byte[] payload, boolean isHeadsetAgent) {
        // Nothing here calls startStagePoll, so these stages run only after a later call starts
        // polling or the current stage completes. For a headset agent, a partner list query and
        // the relay reclaim and write run first. The local reclaim and write follow in every case,
        // all on one NV key with the payload length cast to short.
        if (isHeadsetAgent) {
            stageQueue.offer(new PartnerListStage(this));

            int length = payload.length;
            int nvKey = 0xe18c;
            MmiStage stage = new NvKeyReclaimRelayCommand(this, (short) length);
            stageQueue.offer(stage);

            stage = new NvKeyWriteRelayCommand(this, nvKey, payload, 3);
            stageQueue.offer(stage);
        }

        int length = payload.length;
        MmiStage stage = new MmiStageReclaimNvKey(this, (short) length);
        stageQueue.offer(stage);

        int nvKey = 0xe18c;
        stage = new NvKeyWriteCommand(this, nvKey, payload, 3);
        stageQueue.offer(stage);
    }

    public void queueSendPacket(byte[] packet, byte expectedType) {
        // The stage is built from a prepared packet and the response type it should accept.
        CommonStage stage = new CommonStage(this, packet, expectedType);
        stageQueue.offer(stage);

        startStagePoll();
    }

    public void notifyRhoDone(boolean agent)
    {
        listenerMgr.notifyEnabled(agent);
    }

    public void queueSetPassThruGain(short gain)
    {
        AncPassThruGainStage stage = new AncPassThruGainStage(this,gain);
        stageQueue.offer(stage);

        startStagePoll();
    }

    public void queueSetAutoPlayPause(boolean enabled)
    {
        stageQueue.offer(new MmiStageIrSetOnOff(this,enabled));

        startStagePoll();
    }

    public void setPartnerInfo(DevicePartner info) {
        partnerInfo = info;
        listenerMgr.notifyBoolean(partnerInfo != null);
    }

    public void queueSetClassicName(String name, boolean relayOn)
    {
        try {
            stageQueue.offer(new SetDeviceNameStage(this, name));
            if (relayOn)
                stageQueue.offer(new SetDeviceNameRelayStage(this, name));
            startStagePoll();
        } catch (Exception e) {
            // If building or queuing the stages throws, listeners get a stop notice on a new
            // thread under a fixed stage name rather than on the calling thread.
            new Thread(new Runnable(){

                @Override
                public void run() {
                    listenerMgr.notifyStopped("MmiStageSetClassicDeviceName");
                }}).start();
        }
    }

    public void queueSetSmartSwitch(boolean enabled)
    {
        stageQueue.offer(new GameModeStage(this,enabled));
        startStagePoll();
    }

    public void queueSetKeyMap(boolean agent, boolean relayOn)
    {
        // Each side runs set, peer set, then reload of the same NV key. Agent stages are queued
        // before relay stages.
        if(agent) {
            stageQueue.offer(new SetKeyMapStage(this));
            stageQueue.offer(new SetPeerKeyMapStage(this));
            stageQueue.offer(new ReloadNvStage(this, (short) 0xF2E7));
        }

        if(relayOn) {
            stageQueue.offer(new SetKeyMapRelayStage(this));
            stageQueue.offer(new SetPeerKeyMapRelayStage(this));
            stageQueue.offer(new ReloadNvRelayStage(this, (short) 0xF2E7));
        }

        startStagePoll();
    }

    public void setStopRequested(boolean isStopRequested) {
        stopRequested = isStopRequested;
    }
    public void setRspTimeout(int timeoutMs) {
        rspTimeoutMs = timeoutMs;
    }

    public void queueSetVaIndex(byte parameter, boolean relayOn)
    {
        // With relay on, the order is relay set, local set, relay reload, then local reload.
        if(relayOn){
            MmiStageSetVaIndexRelay stage2 = new MmiStageSetVaIndexRelay(this, parameter);
            stageQueue.offer(stage2);
        }

        stageQueue.offer(new MmiStageSetVaIndex(this,parameter));
        if(relayOn) {
            stageQueue.offer(new ReloadNvRelayStage(this, (short) 0xF2EA));
        }
        stageQueue.offer(new ReloadNvStage(this, (short) 0xF2EA));

        startStagePoll();
    }

    public synchronized void startStagePoll()
    {
        logger.d("LorvevelMmiMgr", "startPollStageQueue");

        try {
            // Both synchronized and pollLock are taken. The monitor orders calls from callers, and
            // the lock excludes the packet listener and timeout task. A busy manager only logs,
            // and the newly queued stage waits until the listener advances the queue.
            if (pollLock.tryLock() || pollLock.tryLock(5000, TimeUnit.MILLISECONDS)) {

                if (currentStage == null) {
                    currentStage = stageQueue.poll();
                    currentStage.start();
                } else {
                    logger.d("LorvevelMmiMgr", "mCurrentStage is " + currentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (pollLock.isHeldByCurrentThread()) pollLock.unlock();
        }
    }

    public void startRspTimer()
    {
        logger.d("LorvevelMmiMgr", "startRspTimer()");

        try {
            if (timerLock.tryLock() || timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                // Any earlier timer is cancelled first, so at most one timeout is pending. A fresh
                // Timer is created because a cancelled java.util.Timer cannot schedule again.
                stopRspTimer();

                rspTimer = new Timer();
                rspTimeoutTask = new RspTimeoutTask();
                // This uses the timeout in effect at this call. A later setRspTimeout only
                // affects the next start.
                rspTimer.schedule(rspTimeoutTask, rspTimeoutMs);
                logger.d("LorvevelMmiMgr", "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    /**
     * This returns the number of NVR entries read, or 0 when a path is empty or a file is invalid.
     * The queue is cleared first, so any stages queued earlier are dropped, and a file that cannot
     * be read leaves it empty.
     */
    public int startDualNvrUpdate(String agentFilePath, String partnerFilePath) {
        if (agentFilePath == null || agentFilePath.isEmpty() || partnerFilePath == null || partnerFilePath.isEmpty())
            return 0;

        logger.d("LorvevelMmiMgr", "startUpdateDualNvr Ver:0.0.0.2021071926");

        logger.d("LorvevelMmiMgr", "agentFilePath = " + agentFilePath);
        logger.d("LorvevelMmiMgr", "partnerFilePath = " + partnerFilePath);

        int count = 0;

        // Stage order is a partner list query, then a relay reclaim and write per partner entry,
        // then a local reclaim and write per agent entry, then relay and local key events. For
        // example, 4 partner and 5 agent entries return 9 and queue 1 + 8 + 10 + 2 = 21 stages.
        clearStageQueue();

        stageQueue.offer(new PartnerListStage(this, 3));

        ScriptFileReader reader = new ScriptFileReader(partnerFilePath);
        // The reader is constructed before the readability check, but load runs only for a
        // readable file.
        if (!new File(partnerFilePath).canRead()) {
            clearStageQueue();
            return 0;
        }
        reader.load();

        List<ScriptEntry> partnerEntries = reader.getEntries();
        if (partnerEntries != null) {
            for (int i = 0; i < partnerEntries.size(); i++) {
                ScriptEntry entry = partnerEntries.get(i);
                count++;
                int nvKey = entry.getAddressValue();
                byte[] payload = entry.getDataBytes();
                MmiStage stage = new NvKeyReclaimRelayCommand(this, (short) payload.length, 3);
                stageQueue.offer(stage);

                stage = new NvKeyWriteRelayCommand(this, nvKey, payload, 3);
                stageQueue.offer(stage);
            }
        }

        reader = new ScriptFileReader(agentFilePath);
        if (!new File(agentFilePath).canRead()) {
            clearStageQueue();
            return 0;
        }
        reader.load();

        List<ScriptEntry> agentEntries = reader.getEntries();
        if (agentEntries != null) {
            for (int i = 0; i < agentEntries.size(); i++) {
                ScriptEntry entry = agentEntries.get(i);
                count++;
                int nvKey = entry.getAddressValue();
                byte[] payload = entry.getDataBytes();

                MmiStage stage = new MmiStageReclaimNvKey(this, (short) payload.length, 3);
                stageQueue.offer(stage);

                stage = new NvKeyWriteCommand(this, nvKey, payload, 3);
                stageQueue.offer(stage);
            }
        }

        // key event payload: {0x00, 0x19}
        int keyId = 0x0019;
        byte[] data = {(byte) (keyId & 0xff00), (byte) (keyId & 0x00ff)};

        MmiStage stage;
        // A key event is queued for a side only when its file yielded a non-null entry list, even
        // if that list is empty.
        if (partnerEntries != null) {
            stage = new SendKeyEventRelayStage(this, data, 3);
            stageQueue.offer(stage);
        }
        if (agentEntries != null) {
            stage = new SendKeyEventStage(this, data, 3);
            stageQueue.offer(stage);
        }

        startStagePoll();

        return count;
    }

    public int startSingleNvrUpdate(String nvrFilePath, DeviceRole2 role, boolean switchRole, boolean sendKeyEvent)
    {
        if (nvrFilePath == null || nvrFilePath.isEmpty())
            return 0;

        logger.d("LorvevelMmiMgr", "startUpdateSingleNvr Ver:0.0.0.2021071926");
        logger.d("LorvevelMmiMgr", "nvrFilePath = " + nvrFilePath);

        int count = 0;

        // The earlier queue is dropped before the file check, so an unreadable file leaves the
        // queue empty and returns 0.
        clearStageQueue();

        ScriptFileReader reader = new ScriptFileReader(nvrFilePath);
        if (!new File(nvrFilePath).canRead())
            return 0;
        reader.load();

        List<ScriptEntry> entries = reader.getEntries();
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ScriptEntry entry = entries.get(i);
                count++;
                int nvKey = entry.getAddressValue();
                byte[] payload = entry.getDataBytes();

                MmiStage stage;
                // A role other than AGENT or PARTNER counts the entries but queues no write
                // stages.
                if (role == DeviceRole2.AGENT) {
                    stage = new MmiStageReclaimNvKey(this, (short) payload.length, 3);
                    stageQueue.offer(stage);

                    stage = new NvKeyWriteCommand(this, nvKey, payload, 3);
                    stageQueue.offer(stage);
                }

                if (role == DeviceRole2.PARTNER) {
                    stage = new NvKeyReclaimRelayCommand(this, (short) payload.length, 3);
                    stageQueue.offer(stage);

                    stage = new NvKeyWriteRelayCommand(this, nvKey, payload, 3);
                    stageQueue.offer(stage);
                }
            }

            // key event payload: {0x00, 0x19}
            int keyId = 0x0019;
            byte[] data = {(byte) (keyId & 0xff00), (byte) (keyId & 0x00ff)};

            // Switching roles takes precedence, so sendKeyEvent is ignored when switchRole is
            // true. Neither runs when the entry list is null.
            if (switchRole) {
                RoleSwitchStage stage = new RoleSwitchStage(this);
                stageQueue.offer(stage);
            } else {
                if (sendKeyEvent) {
                    SendKeyEventStage stage = new SendKeyEventStage(this, data, 3);
                    stageQueue.offer(stage);
                }
            }
        }

        startStagePoll();

        return count;
    }

    public void stopRspTimer() {
        logger.d("LorvevelMmiMgr", "stopRspTimer()");
        try {
            // Cancels both the timer and its task and nulls them, and does nothing when no timer
            // is armed. After 3 seconds without timerLock it gives up silently.
            if (timerLock.tryLock() || timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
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

    public void queueAncOff()
    {
        stageQueue.offer(new AncOffStage(this));

        startStagePoll();
    }

    public void queueSetAncFilter(byte first, byte second)
    {
        stageQueue.offer(new AncOnStage(this, first, second));

        startStagePoll();
    }

    public void addListener(String key, MmiListener listener) {
        listenerMgr.addListener(key, listener);
    }

    public void queueGetAgentSide()
    {
        stageQueue.offer(new DeviceQueryStage(this));

        startStagePoll();
    }

    public void queueGetPartnerExisting()
    {
        stageQueue.offer(new PartnerListStage(this));
        startStagePoll();
    }

    public void queueGetSealingStatus(boolean enabled)
    {
        stageQueue.offer(new SetFlagStage(this, enabled));

        startStagePoll();
    }

    public void queueRoleSwitch()
    {
        stageQueue.offer(new RoleSwitchStage(this));

        startStagePoll();
    }

    public void queueFindMyBuds(byte condition, byte action, byte channel)
    {
        stageQueue.offer(new FindMeStage(this, condition, action, channel));
        startStagePoll();
    }

    public void queueA2dpInfo()
    {
        stageQueue.offer(new A2dpInfoStage(this));
        startStagePoll();
    }

    public void queueGetPassThruGain()
    {
        stageQueue.offer(new GetPassThruGainStage(this));
        startStagePoll();
    }

    public void queueGetAncStatus()
    {
        stageQueue.offer(new AncStatusStage(this));
        startStagePoll();
    }

    public void queueAntennaInfo(boolean agent, boolean relay)
    {
        if(agent) {
            stageQueue.offer(new AntennaInfoStage(this));
        }

        if(relay) {
            stageQueue.offer(new AntennaInfoRelayStage(this));
        }

        startStagePoll();
    }

    public void queueGetAutoPlayPauseStatus()
    {
        stageQueue.offer(new MmiStageIrGetOnOff(this));

        startStagePoll();
    }

    public DevicePartner getPartnerInfo() {
        return partnerInfo;
    }

    public MmiListenerMgr getListenerMgr() {
        return listenerMgr;
    }

    public EventDispatcher getEventDispatcher() {
        return listenerMgr;
    }

    public void queueGetBatteryInfo(byte role)
    {
        stageQueue.offer(new MmiStageReportBattery(this, role));

        startStagePoll();
    }

    public void queueGetDeviceNames(DeviceRole2 role)
    {

        // Each side queues the default name before the user name. Agent stages come first when a
        // role covers both sides.
        if(role != DeviceRole2.PARTNER)
        {
            stageQueue.offer(new DefaultDeviceNameStage(this));
            stageQueue.offer(new UserDeviceNameStage(this));
        }

        if(role != DeviceRole2.AGENT)
        {
            stageQueue.offer(new DefaultDeviceNameRelayStage(this));
            stageQueue.offer(new UserDeviceNameRelayStage(this));
        }

        startStagePoll();
    }

    public void queueNvConfigStages()
    {
        // Five reads run in this order: AAC enabled, local AAC settings, relay AAC settings, 3M
        // enabled, then config.
        stageQueue.offer(new MmiStageGetNvAacEnabled(this));
        stageQueue.offer(new MmiStageGetNvAacSettings(this));
        stageQueue.offer(new NvAacSettingsRelayStage(this));

        stageQueue.offer(new MmiStageGetNv3MEnabled(this));
        stageQueue.offer(new MmiStageReadConfig(this));

        startStagePoll();
    }

    /**
     * Runs on the Timer thread, and pollLock keeps it from changing currentStage while the packet
     * listener is matching a response.
     */
    class RspTimeoutTask extends TimerTask {
        @Override public void run() {
            logger.d("LorvevelMmiMgr", "RspTimeoutTask()");
            // The timeout is reset to the default as soon as a timeout fires. A value set with
            // setRspTimeout therefore lasts for one wait only.
            setRspTimeout(defaultRspTimeoutMs);
            try {
                if (pollLock.tryLock() || pollLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    rspTimer = null;

                    // With no stage in flight, only the scheduler is released.
                    if (currentStage == null) {
                        currentStage = null;
                        host.unlockScheduler("LorvevelMMI");
                        return;
                    }

                    String simpleStageName = currentStage.getSimpleName();
                    logger.d("LorvevelMmiMgr", simpleStageName + ": RspTimeoutTask");
                    // A stage that retries stays current, and the task ends without touching the
                    // queue.
                    if (!currentStage.doRetry())
                    {
                        // When retries are used up, the queue is cleared and the stage dropped,
                        // whatever its stop flag. The flags only choose between a stop notice and
                        // a timeout notice.
                        clearStageQueue();
                        boolean isStopWhenFail = currentStage.isStopWhenFail();
                        boolean isCustomized = currentStage.isCustomized();
                        currentStage = null;

                        host.unlockScheduler("LorvevelMMI");

                        if (isStopWhenFail || stopRequested) {
                            logger.d("LorvevelMmiMgr", "doRetry() return false, stop");
                            // For both notices, a customized stage with a listener set is reported
                            // to customizedListener alone. Otherwise listenerMgr gets the stage
                            // name on a stop, or a plain timeout notice without a name.
                            if (isCustomized && customizedListener != null) {
                                logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onStopped()");
                                customizedListener.onStopped(simpleStageName);
                                return;
                            }

                            logger.d("LorvevelMmiMgr", "gLorvevelMmiListenerMgr.onStopped()");
                            listenerMgr.notifyStopped(simpleStageName);
                        } else {
                            if (isCustomized && customizedListener != null) {
                                logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onRspTimeout()");
                                customizedListener.onRspTimeout(simpleStageName);
                                return;
                            }

                            logger.d("LorvevelMmiMgr", "gLorvevelMmiListenerMgr.onResponseTimeout()");
                            listenerMgr.notifyResponseTimeout();
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (pollLock.isHeldByCurrentThread()) pollLock.unlock();
            }
        }
    }
}
