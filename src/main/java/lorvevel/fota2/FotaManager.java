/*
 * Runs firmware, file-system and NVR updates, plus info, commit and reset sequences, on an agent
 * device and its partner over one host connection. The start, query, commit, reset and cancel
 * methods empty mStagesQueue, fill it with FotaStage objects in the order they must run, and start
 * the first one through startQueue or by polling it directly. Replies arrive in hostDataListener,
 * which feeds the current stage under packetLock; when that stage completes, it drops any stages
 * the stage asks to skip and starts the next. A response timer retries or cancels a stage that
 * goes silent, and a delayed-command timer paces batches of commands; both timers are replaced
 * rather than reused. Device replies passed to the on...Received methods are stored and published
 * through FotaNotifier.
 */
package lorvevel.fota2;

import app.bytes.HexUtils;
import app.sdk.core.model.DevicePartner;
import app.device.DeviceRole2;
import app.fota.config.ScriptEntry;
import app.fota.config.ScriptFileReader;
import app.fota.model.ChipCommand;
import app.fota.model.DualFotaInfo;
import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;
import app.fota.model.FotaInfo2;
import app.fota.model.FotaStatus2;
import app.fota.partition.FotaConfig;
import app.fota.partition.FotaSettings2;
import app.fota.task.FotaStage;
import app.fota.task.FotaStage.StageType;
import app.fota.task.FotaTask;
import fota.command.AgentCompareFileStage;
import fota.command.AgentFileSystemStage;
import fota.command.AgentNvrCancelCmd;
import fota.command.AgentNvrDataCmd;
import fota.command.AgentNvrSizeCmd;
import fota.command.AgentNvrStartCmd;
import fota.command.AgentProgramStage;
import fota.command.AgentSizeCmd;
import fota.command.AgentSizeSetCmd;
import fota.command.CheckIntegrityStorage;
import fota.command.Commit;
import fota.command.DetachReset;
import fota.command.EraseFlashPartition;
import fota.command.FotaStart;
import fota.command.GetAudioChannel;
import fota.command.GetBattery;
import fota.command.GetFwInfo;
import fota.command.GetRofsVersion;
import fota.command.GetVersion;
import fota.command.LockUnlock;
import fota.command.QueryPartitionInfo;
import fota.command.QueryState;
import fota.command.StartTransaction;
import fota.command.Stop;
import com.app.fota.task.data.CommandTarget;
import app.sdk.fota.task.partner.FinishTask;
import app.sdk.fota.task.partner.PartnerDetachReset;
import app.sdk.fota.task.partner.PartnerCheckIntegrityStorage;
import app.sdk.fota.task.partner.PartnerLockUnlock;
import app.sdk.fota.task.partner.PartnerFileSystemStage;
import app.sdk.fota.task.partner.PartnerCompareStage;
import app.sdk.fota.task.partner.PartnerCommit;
import app.sdk.fota.task.partner.PartnerEraseCmd;
import app.sdk.fota.task.partner.PartnerGetVersion;
import app.sdk.fota.task.partner.PartnerFotaStart;
import app.sdk.fota.task.partner.PartnerGetAudioChannel;
import app.sdk.fota.task.partner.PartnerGetBattery;
import app.sdk.fota.task.partner.PartnerInitCmd;
import app.sdk.fota.task.partner.PartnerNvrCancelCmd;
import app.sdk.fota.task.partner.PartnerNvrDataCmd;
import app.sdk.fota.task.partner.PartnerNvrSizeCmd;
import app.sdk.fota.task.partner.PartnerProgramStage;
import app.sdk.fota.task.partner.PartnerQueryCmd;
import app.sdk.fota.task.partner.PartnerStartTransaction;
import app.sdk.fota.task.partner.PartnerRofsCmd;
import app.sdk.fota.task.partner.PartnerQueryState;
import app.sdk.fota.task.partner.PartnerGetFwInfo;
import app.sdk.fota.task.partner.PartnerStop;
import app.sdk.fota.task.partner.PartnerQueryPartitionInfo;
import app.sdk.fota.task.partner.PartnerNvrStartCmd;
import bt.core.linker.BluetoothLinker;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler.TxData;
import app.transport.AbstractTransport;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * fotaRunning, busy and the FotaTask counters are static, so two instances in one process share
 * them; a run started on one is seen as running by the other.
 */
public class FotaManager {

    protected LorvevelLogger logger = LorvevelLogger.getInstance();

    public String address;
    protected HostConnection hostLink;
    protected BluetoothLinker host;
    protected FotaNotifier notifier = FotaNotifier.getInstance();

    /**
     * Set by startQueue. Cleared when the queue runs dry, on host error, on a disconnect, on an
     * unanswered stop and when retries run out. The host listener reads it to decide whether a
     * reconnect should re-query and whether a disconnect is unexpected.
     */
    static boolean fotaRunning = false;
    static boolean busy = false;
    /**
     * Hold the last two-byte state reply from each side, low byte first; 0xFFFF until one arrives.
     */
    protected int agentStateCode = 0xFFFF;
    protected int partnerStateCode = 0xFFFF;
    /**
     * Chooses the dual or single path in three places: which info query runs after a reconnect,
     * whether a state reply publishes dual or single info, and whether an error cancel also stops
     * the partner.
     */
    protected boolean dualMode = false;

    protected FotaSettings2 singleFotaConfig = new FotaSettings2();
    /**
     * pollIntervalMs here is written by startDualFota, startSingleFota and startSingleNvrUpdate
     * alike, so it holds the value from whichever of them ran last; the enabled flags of both
     * configs come from setTwsEnabled.
     */
    protected FotaConfig dualFotaConfig = new FotaConfig();
    protected boolean forceReset = false;

    /**
     * Filled field by field as replies arrive: the file-info callbacks write checksums, versions
     * and build date strings, and notifyDualFotaInfo copies the rest in before publishing.
     */
    protected DualFotaInfo dualFotaInfo = new DualFotaInfo();
    protected FotaInfo2 singleFotaInfo = new FotaInfo2();
    private boolean partitionLengthMismatch = false;

    /**
     * -1 until setAgentMode runs; copied into the published info as the type or role.
     */
    private byte agentMode = -1;
    private byte partnerMode = -1;
    /**
     * Public switch read on a disconnect during sending: true reopens the link, false ends the
     * run.
     */
    public boolean autoReconnect = true;


    /**
     * Read through isTwsEnabled while stages are queued, so a change affects only queues built
     * afterwards.
     */
    private boolean twsEnabled = false;

    /**
     * Role reported with progress for any stage that is not relayed; relayed stages report
     * PARTNER.
     */
    public DeviceRole2 defaultTarget = DeviceRole2.AGENT;

    /**
     * packetLock serialises reply handling, DelayedCmdTask and cleanForStop around mCurrentStage
     * and the queue; the other two guard the fields of their own timers. All three are static, so
     * every instance shares them.
     */
    final static Object packetLock = new Object();
    final static Object rspTimerLock = new Object();
    final static Object delayedCmdLock = new Object();

    /**
     * Derived in setAgentMode: true only when the mode byte is 2.
     */
    protected boolean agentRightSide = false;

    /**
     * Reacts to the link lifecycle. A connect leads to init, and init either resumes a queued
     * stage or re-queries the device. A disconnect stops both timers and empties the queue before
     * deciding whether to reconnect.
     */
    protected HostStateListener hostStateListener = new HostStateListener() {

        @Override
        public void onHostInitialized() {
            logger.d("Airoha1562FotaMgr", "onHostInitialized");

            // If stages are still queued after init, the current stage gets 2000 ms for a reply.
            // After that, RetryTimerTask resends its commands, or cancels once retries are used
            // up. If nothing is queued but a transfer or run is still flagged, the device is
            // queried afresh instead.
            if (mStagesQueue != null && !mStagesQueue.isEmpty()) {
                logger.d("Airoha1562FotaMgr", "mStagesQueue is not empty");

                startRspTimer(2000);
            } else {
                if (FotaTask.sending || fotaRunning) {
                    queryAfterConnected();
                }
            }
        }

        @Override
        public void onHostDisconnected() {
            logger.d("Airoha1562FotaMgr", "onHostDisconnected");

            // cleanForStop runs first, so both timers are stopped and the queue is empty whichever
            // branch follows; mCurrentStage is left in place.
            cleanForStop();
            // A disconnect while FotaTask.sending is set is treated as recoverable: onDisconnected
            // runs, and the link is reopened unless autoReconnect is off. Any other disconnect
            // during a run is reported as unexpected.
            if (FotaTask.sending) {
                onDisconnected();
                if (autoReconnect) {
                    hostLink.reopen();
                } else {
                    fotaRunning = false;
                }
            } else if (fotaRunning) {
                fotaRunning = false;
                logger.d("Airoha1562FotaMgr", "notifyAppListenerUnexptedDisconencted");
                notifier.onUnexpectedDisconnected();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostConnected() {
            logger.d("Airoha1562FotaMgr", "onHostConnected");
            // The parser type is set before init so it is in place for the replies that follow.
            hostLink.setParserType(AbstractTransport.FrameFormat.H4);
            hostLink.init();
        }

        @Override
        public void onHostError(int errorCode) {
            // Any host error ends the run and is reported as CONNECTION_ERROR with no command
            // attached.
            logger.d("Airoha1562FotaMgr", "onHostError: " + errorCode);
            fotaRunning = false;
            notifier.onCommandError(ChipCommand.None, FotaStatus2.CONNECTION_ERROR);
        }

    };

    /**
     * Accepts a reply only if a current stage exists, is waiting, and recognises the packet;
     * otherwise it returns false and the packet stays unclaimed. An accepted reply either fails
     * the run, advances to the next stage, or asks the same stage for more commands.
     */
    protected HostPacketListener hostDataListener = new HostPacketListener() {

        @Override
        public void onHostScheduleTimeout(TxData txData) {
        }

        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            logger.d("Airoha1562FotaMgr", "onHostPacketReceived");
            // Holding packetLock keeps cleanForStop and DelayedCmdTask from changing the stage or
            // the queue while a reply is handled.
            synchronized (packetLock) {
                if (mCurrentStage == null) {
                    logger.d("Airoha1562FotaMgr", "mCurrentStage == null");
                    return false;
                }

                if (!mCurrentStage.isWaitingResp()) {
                    logger.d("Airoha1562FotaMgr", "mIsWaitingResp == false");

                    return false;
                }

                // Bytes 1, 4 and 5 are read below, so anything shorter than 6 bytes is rejected.
                if (packet == null || packet.length < 6) {
                    logger.d("Airoha1562FotaMgr", "packet too short");
                    return false;
                }

                // Byte 5 is passed before byte 4, the same order onPartnerStateReceived uses for
                // its two state bytes; the type comes from byte 1.
                byte raceId_MSB = packet[5];
                byte raceId_LSB = packet[4];
                // convert the two id bytes to int
                int receivedRaceId = HexUtils.bytesToIntBE(raceId_MSB, raceId_LSB);
                byte receivedRaceType = packet[1];

                logger.d("Airoha1562FotaMgr", "received raceId: " +
                        String.format("%04X", receivedRaceId) + ", raceType: " +
                        String.format("%02X", (int) receivedRaceType));

                if (!mCurrentStage.isExpectedResp(receivedRaceType, receivedRaceId, packet)) {
                    logger.d("Airoha1562FotaMgr", "not the expected race ID or Type");

                    return false;
                }

                // A stopped stage still claims its reply by returning true, but nothing else
                // happens. Late replies after a cancel therefore neither advance the queue nor
                // restart timers.
                if (mCurrentStage.isStopped()) {
                    logger.d("Airoha1562FotaMgr", "mCurrentStage.isStopped()");

                    return true;
                }

                byte status = mCurrentStage.handleResp(receivedRaceId, packet, receivedRaceType);

                logger.d("Airoha1562FotaMgr", "status = " + HexUtils.toHexByte(status));

                // A status of -4 returns before the timers are touched, so the response timer
                // keeps running and the packet is reported unclaimed.
                if (status == -4) {
                    return false;

                }

                // From here on the reply counts: the response timer is cancelled, and in this
                // method only handleStageNotCompleted starts it again.
                stopRspRelatedTimer();

                // A stage error stops the stage and reports the failure with the stage's status
                // and message. It then sends stop commands straight to the device with reason 1.
                // sendCancelCmdByReason clears the queue, so no later stage starts.
                if (mCurrentStage.isErrorOccurred()) {
                    logger.d("Airoha1562FotaMgr", "mCurrentStage.isErrorOccurred()");
                    mCurrentStage.stop();
                    notifier.onCommandFailed(mCurrentStage.getCommand(),
                            mCurrentStage.getRespStatus(), mCurrentStage.getErrorMessage());
                    sendCancelCmdByReason((byte) 1);
                    return true;
                }

                // One sent command is counted off per accepted reply; the count is reset to 0 when
                // the next stage starts or a retry resends.
                FotaTask.sentCmdCount--;
                logger.d("Airoha1562FotaMgr", "got Rsp gSentCmdCount = " + FotaTask.sentCmdCount);

                int completedTaskCount = mCurrentStage.getCompletedTaskCount();
                int taskSize = mCurrentStage.getTotalTaskCount();
                // a relayed stage's progress is the partner's
                DeviceRole2 target = mCurrentStage.isRelay() ? DeviceRole2.PARTNER : defaultTarget;

                // The stage is done: the delayed-command timer is stopped, progress is reported,
                // and any stages marked for skipping are removed before the next stage is taken.
                if (mCurrentStage.isCompleted()) {
                    logger.d("Airoha1562FotaMgr", "Completed: " + mCurrentStage.getClass()
                            .getSimpleName());
                    // Skipped stages count as completed too. Example: a compare stage that
                    // finishes with All_stages, whose list holds the erase and program stages,
                    // raises the count by 1 + 2 = 3.
                    mCompletedStages++;
                    stopDelayedCmdTimer();
                    onStageCompleted(target, mCurrentStage, completedTaskCount, taskSize);

                    if (partitionLengthMismatch) {
                        notifier.onWarning("Partition length not matched");
                        return true;
                    }

                    // Taken now because mCurrentStage is replaced below, and the completion
                    // message names the last stage that finished.
                    String completedProgram = mCurrentStage.getClass().getSimpleName();
                    StageType skipStageType = StageType.None;
                    LinkedList<FotaTask> skipQueue = null;
                    // The skip list is whatever addSkipStage registered for that type on this
                    // stage; the queue builders below register them.
                    skipStageType = mCurrentStage.getSkipType();
                    if (skipStageType != StageType.None) {
                        skipQueue = mCurrentStage.getQueueByType(mCurrentStage.getSkipType());
                        if (skipQueue != null) {
                            mCompletedStages = mCompletedStages + skipQueue.size();
                        }
                    }

                    switch (skipStageType) {
                        // With no registered list, All_stages only produces the warning and the
                        // queue runs on unchanged.
                        case All_stages:
                            if (skipQueue == null) {
                                notifier.onWarning(
                                        "Interrupted: all partitions are the same, skip the other " +
                                                "stages.");
                            } else {
                                mStagesQueue = filterStageQueue(skipStageType);
                            }
                            break;
                        // These types filter without checking the list first; filterStageQueue
                        // fetches it from the stage again.
                        case Erase_stages:
                        case Compare_stages:
                        case Program_stages:
                        case CompareErase_stages:
                        case Client_Erase_stages:
                            mStagesQueue = filterStageQueue(skipStageType);
                            break;
                        // This type filters only when a list was registered.
                        case Sinlge_StateUpdate_stages:
                            if (skipQueue != null) {
                                mStagesQueue = filterStageQueue(skipStageType);
                            }
                            break;
                        default:
                            break;

                    }

                    // A null poll means the run is over: fotaRunning and FotaTask.finished are
                    // cleared, and onCompleted names the last stage. Otherwise the send count is
                    // reset and the next stage starts.
                    mCurrentStage = mStagesQueue.poll();
                    if (mCurrentStage == null) {
                        logger.d("Airoha1562FotaMgr", "notifyAppListenerCompleted");
                        fotaRunning = false;
                        FotaTask.finished = false;
                        notifier.onCompleted("Completed:" + completedProgram);
                    } else {
                        FotaTask.sentCmdCount = 0;
                        notifier.onInfo("Started: " + mCurrentStage.getClass().getSimpleName());
                        mCurrentStage.start();
                    }
                    // The scheduler is unlocked after every completed stage, whether or not
                    // another stage started.
                    hostLink.unlockScheduler("LorvevelFOTA");
                } else {
                    // A partial reply still reports progress, using the same counts as a completed
                    // one.
                    onStageCompleted(target, mCurrentStage, completedTaskCount,
                            taskSize);

                    // Status -48 or -47 sets FotaTask.finished. handleStageNotCompleted then waits
                    // on the delayed-command timer instead of sending the next batch at once.
                    if (status == -48 || status == -47) {
                        FotaTask.finished = true;
                    } else {
                        FotaTask.finished = false;
                    }

                    handleStageNotCompleted(receivedRaceType);
                }

            }

            return true;
        }

    };


    /**
     * Looks up the connection for the address, opens its bus, and registers both listeners under
     * the same tag that destroy later removes. When getHost returns null, no listener is
     * registered, so no replies reach this manager.
     */
    public FotaManager(String address, BluetoothLinker manager) {
        this.address = address;
        this.host = manager;
        hostLink = host.getHost(address);
        FotaUtils.setLinker(host);
        if (hostLink != null) {
            hostLink.openBus();
            if (!hostLink.addEventListener("Airoha1562FotaMgr", hostStateListener)) {
                logger.e("Airoha1562FotaMgr", "failed to addHostStateListener");
            }
            if (!hostLink.addDataListener("Airoha1562FotaMgr", hostDataListener)) {
                logger.e("Airoha1562FotaMgr", "failed to addHostDataListener");
            }
        }
    }

    /**
     * Cancels the timer and its task and nulls both fields; handleStageNotCompleted reads a null
     * timer field as "no delayed send pending". With nothing scheduled, it only logs.
     */
    void stopDelayedCmdTimer() {
        logger.d("Airoha1562FotaMgr", "stopDelayedCmdTimer");
        synchronized (delayedCmdLock) {
            if (mTimerForDelayedCmd != null) {
                mTimerForDelayedCmd.cancel();
                mTimerForDelayedCmd = null;
                logger.d("Airoha1562FotaMgr", "canceled mTimerForDelayedCmd");
            }
            if (mTimerTaskForDelayedCmd != null) {
                mTimerTaskForDelayedCmd.cancel();
                mTimerTaskForDelayedCmd = null;
                logger.d("Airoha1562FotaMgr", "canceled mTimerTaskForDelayedCmd");
            }
        }
    }

    /**
     * AGENT queues only the agent query and PARTNER only the partner query. Any other role, null
     * included, queues both, agent first.
     */
    public void queryRofsVersion(DeviceRole2 role) {
        logger.d("Airoha1562FotaMgr", "getRofsVersion: " + role);
        clearStageQueue();
        if (role != DeviceRole2.PARTNER) {
            mStagesQueue.offer(new GetRofsVersion(this));
        }

        if (role != DeviceRole2.AGENT) {
            mStagesQueue.offer(new PartnerRofsCmd(this));
        }

        startQueue();
    }

    /**
     * Same pattern as stopDelayedCmdTimer, for the response timer; it runs whenever a reply is
     * accepted and before every new response timer is created.
     */
    void stopRspRelatedTimer() {
        logger.d("Airoha1562FotaMgr", "stopRspRelatedTimer");
        synchronized (rspTimerLock) {
            if (mTimerForRspTimeout != null) {
                mTimerForRspTimeout.cancel();
                mTimerForRspTimeout = null;
                logger.d("Airoha1562FotaMgr", "mTimerForRspTimeout.cancel()");
            }
            if (mTimerTaskForRspTimeout != null) {
                mTimerTaskForRspTimeout.cancel();
                mTimerTaskForRspTimeout = null;
                logger.d("Airoha1562FotaMgr", "mTimerTaskForRspTimeout.cancel()");
            }
        }
    }

    /**
     * An empty queue starts nothing and leaves no run going. Only the first stage starts here;
     * onHostPacketReceived starts each later one.
     */
    protected void startQueue() {
        // fotaRunning is raised before polling, so it is already set when the first stage starts.
        fotaRunning = true;
        mCompletedStages = 0;

        mCurrentStage = mStagesQueue.poll();
        if (mCurrentStage == null) {
            fotaRunning = false;
            return;
        }
        mCurrentStage.start();
    }

    public void querySingleAgentInfo() {
        querySingleFotaInfo(DeviceRole2.AGENT.getId());
    }

    /**
     * Stops both timers and empties the queue under packetLock, so any reply being handled
     * finishes first. It neither stops nor clears mCurrentStage; callers that need that call
     * stop() themselves.
     */
    protected void cleanForStop() {
        logger.d("Airoha1562FotaMgr", "cleanForStop()");
        synchronized (packetLock) {
            stopDelayedCmdTimer();
            stopRspRelatedTimer();
            if (mStagesQueue != null) {
                mStagesQueue.clear();
            }
        }
    }

    /**
     * Unlike sendCancelCmdByReason, this queues the stops as stages, so each one waits for its
     * response under the response timer, partner first. cleanForStop must run before the offers
     * because it empties mStagesQueue. startQueue then sets fotaRunning to true until the stops
     * finish.
     */
    public void cancelDualFotaWithReason(byte stopReason) {

        logger.d("Airoha1562FotaMgr", "cancelDualFota(): stopReason" + stopReason);
        cleanForStop();
        // Stopping the running stage makes the packet handler claim and ignore any late reply to
        // it.
        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }

        byte[] data = {-1};
        // Partner stop goes first, then agent stop. Each waits for its reply under the response
        // timer, and an unanswered one ends the run through RetryTimerTask without another cancel.
        mStagesQueue.offer(new PartnerStop(this, data, stopReason));
        mStagesQueue.offer(new Stop(this, data, stopReason));
        if (!isTwsEnabled()) {
            mStagesQueue.offer(new PartnerNvrCancelCmd(this));
            mStagesQueue.offer(new AgentNvrCancelCmd(this));
        }

        // The scheduler is unlocked before startQueue sends the first stop.
        hostLink.unlockScheduler("LorvevelFOTA");

        startQueue();
    }

    public void cancelDualFota() {
        cancelDualFotaWithReason((byte) 0);
    }

    /**
     * Agent-only counterpart of cancelDualFotaWithReason: a Stop and, without TWS, the agent NVR
     * cancel, run as queued stages.
     */
    public void cancelSingleFotaWithReason(byte stopReason) {
        logger.d("Airoha1562FotaMgr", "cancelSingleFota(): stopReason" + stopReason);
        cleanForStop();
        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }

        byte[] data = {-1};
        mStagesQueue.offer(new Stop(this, data, stopReason));
        if (!isTwsEnabled()) {
            mStagesQueue.offer(new AgentNvrCancelCmd(this));
        }

        hostLink.unlockScheduler("LorvevelFOTA");
        startQueue();
    }

    public void cancelSingleFota() {
        cancelSingleFotaWithReason((byte) 0);
    }

    /**
     * Applies the transfer settings from config, marks dual mode, then picks the flow by
     * config.action. Any other action applies the settings and starts nothing.
     * RestoreNewFileSystem uses only agentFilePath, for both devices.
     */
    public void startDualFota(String agentFilePath, String partnerFilePath, FotaConfig config) {
        logger.d("Airoha1562FotaMgr", "startDualFota()");
        busy = false;

        // maxWaitMs becomes the delay handleStageNotCompleted waits between batches when a stage
        // sets FotaTask.finished.
        FotaTask.setCmdSentLimit(config.maxWaitMs);
        FotaTask.setPrePollSize(config.retryLimit);
        FotaTask.finished = false;
        dualFotaConfig.pollIntervalMs = config.pollIntervalMs;
        dualMode = true;
        FotaTask.sentCmdCount = 0;

        FotaAction action = config.action;

        if (action == FotaAction.StartFota) {
            startDualFotaStages(agentFilePath, partnerFilePath);
        } else if (action == FotaAction.RestoreNewFileSystem) {
            startRestoreDualFileSystem(agentFilePath, true);
        } else if (action == FotaAction.UpdateNvr) {
            startDualNvrUpdate(agentFilePath, partnerFilePath);
        }
    }

    /**
     * One file-system image goes to both sides. Headers come first, then the agent and partner
     * file-system stages, then the size or init command for each side, and finally both state
     * queries.
     */
    private void startRestoreDualFileSystem(String fileSystemFilePath, boolean isNeedToUpdate) {
        logger.d("Airoha1562FotaMgr", "startUpdateDualFileSystemPartition");
        logger.d("Airoha1562FotaMgr", "filePath: " + fileSystemFilePath);
        setInputFile(fileSystemFilePath, 2);

        // setInputFile has already run here, so the new file is in place when the stage builders
        // open their streams.
        clearStageQueue();
        queueAgentHeader();
        queuePartnerHeader();
        queueAgentSystemFileStages();
        queuePartnerFileSystemStages();
        mStagesQueue.offer(new PartnerInitCmd(this, 802));
        mStagesQueue.offer(new AgentSizeSetCmd(this, 802));
        byte[] data = {-1};
        mStagesQueue.offer(new QueryState(this, data));
        mStagesQueue.offer(new PartnerQueryState(this, data));
        startQueue();
    }

    /**
     * Headers need no file, but each setInputFile call must come before its queue call, because
     * building the stages opens the image stream. The partner header goes ahead of the agent's
     * here, the reverse of the file-system restore.
     */
    private void startDualFotaStages(String agentFilePath, String partnerFilePath) {
        logger.d("Airoha1562FotaMgr", "startUpdateDualFotaPartition");
        logger.d("Airoha1562FotaMgr", "agentFilePath: " + agentFilePath);
        logger.d("Airoha1562FotaMgr", "partnerFilePath: " + partnerFilePath);

        clearStageQueue();

        queuePartnerHeader();
        queueAgentHeader();
        setInputFile(agentFilePath, 0);
        queueAgentFotaStages(true);

        setInputFile(partnerFilePath, 1);
        queuePartnerFotaStages();

        // State queries close the run; in dual mode the partner's reply is the one that publishes
        // the combined info.
        byte[] data = {-1};
        mStagesQueue.offer(new QueryState(this, data));
        mStagesQueue.offer(new PartnerQueryState(this, data));
        startQueue();
    }

    /**
     * Queues the partner's firmware sequence in order: query, partition info, start, transaction,
     * file-system read, compare, lock/unlock, erase, program, integrity check and the init
     * command. The compare and erase stages can be dropped at run time through the skip lists
     * wired below.
     */
    protected void queuePartnerFotaStages() {
        mStagesQueue.offer(new PartnerQueryCmd(this));

        CommandTarget[] targets = createFotaTargets();
        mStagesQueue.offer(new PartnerQueryPartitionInfo(this, targets));

        // openPartnerStream reads partnerFile, so setInputFile(path, 1) must run before this; a
        // missing file yields a null stream after EXCEPTION is reported.
        FotaTask partnerFileSystemStage = new PartnerFileSystemStage(this, openPartnerStream());
        FotaTask partnerCompareFileStage = new PartnerCompareStage(this);
        PartnerLockUnlock partnerCompareCmd = new PartnerLockUnlock(this, false);
        PartnerStartTransaction partnerResetCmd = new PartnerStartTransaction(this);
        PartnerEraseCmd partnerEraseStage = new PartnerEraseCmd(this);
        PartnerProgramStage partnerProgramStage = new PartnerProgramStage(this);
        PartnerCheckIntegrityStorage partnerCommitStage = new PartnerCheckIntegrityStorage(this);
        PartnerInitCmd setPartnerSize = new PartnerInitCmd(this, 785);

        // stages to drop from the queue when a completed stage reports this skip type
        partnerFileSystemStage.addSkipStage(StageType.Compare_stages, partnerCompareFileStage);
        partnerFileSystemStage.addSkipStage(StageType.CompareErase_stages, partnerCompareFileStage);
        partnerFileSystemStage.addSkipStage(StageType.CompareErase_stages, partnerEraseStage);

        // Example: the compare stage completing with All_stages removes erase and program, while
        // the lock/unlock, integrity check and init command still run.
        partnerCompareFileStage.addSkipStage(StageType.Erase_stages, partnerEraseStage);
        partnerCompareFileStage.addSkipStage(StageType.All_stages, partnerEraseStage);
        partnerCompareFileStage.addSkipStage(StageType.All_stages, partnerProgramStage);


        byte[] data = {-1};
        mStagesQueue.offer(new PartnerFotaStart(this, data));
        mStagesQueue.offer(partnerResetCmd);
        mStagesQueue.offer(partnerFileSystemStage);
        mStagesQueue.offer(partnerCompareFileStage);
        mStagesQueue.offer(partnerCompareCmd);
        mStagesQueue.offer(partnerEraseStage);
        mStagesQueue.offer(partnerProgramStage);

        mStagesQueue.offer(partnerCommitStage);
        mStagesQueue.offer(setPartnerSize);
    }

    /**
     * Agent counterpart of queuePartnerFotaStages with the same skip wiring; its stream comes from
     * openAgentStream and therefore from agentFile.
     */
    private void queueAgentFotaStages(boolean dual) {
        CommandTarget[] targets = createFotaTargets();
        mStagesQueue.offer(new QueryPartitionInfo(this, targets));

        FotaTask agentFileSystemStage = new AgentFileSystemStage(this, openAgentStream());
        FotaTask agentCompareFileStage = new AgentCompareFileStage(this);
        LockUnlock agentCompareCmd = new LockUnlock(this, false);
        StartTransaction agentStartCmd = new StartTransaction(this);
        EraseFlashPartition agentEraseCmd = new EraseFlashPartition(this);
        AgentProgramStage agentProgramStage = new AgentProgramStage(this);
        CheckIntegrityStorage agentChecksumCmd = new CheckIntegrityStorage(this);
        // The flag selects the state written: 785 in the dual flow, 529 when called from the
        // single-device flow.
        AgentSizeSetCmd agentSizeCmd = dual ? new AgentSizeSetCmd(this, 785) : new AgentSizeSetCmd(this,
                529);

        // stages to drop from the queue when a completed stage reports this skip type
        agentFileSystemStage.addSkipStage(StageType.Compare_stages, agentCompareFileStage);
        agentFileSystemStage.addSkipStage(StageType.CompareErase_stages, agentCompareFileStage);
        agentFileSystemStage.addSkipStage(StageType.CompareErase_stages, agentEraseCmd);

        agentCompareFileStage.addSkipStage(StageType.Erase_stages, agentEraseCmd);
        agentCompareFileStage.addSkipStage(StageType.All_stages, agentEraseCmd);
        agentCompareFileStage.addSkipStage(StageType.All_stages, agentProgramStage);

        byte[] data = {-1};
        mStagesQueue.offer(new FotaStart(this, data));
        mStagesQueue.offer(agentStartCmd);

        mStagesQueue.offer(agentFileSystemStage);
        mStagesQueue.offer(agentCompareFileStage);
        mStagesQueue.offer(agentCompareCmd);
        mStagesQueue.offer(agentEraseCmd);
        mStagesQueue.offer(agentProgramStage);
        mStagesQueue.offer(agentChecksumCmd);

        mStagesQueue.offer(agentSizeCmd);
    }

    /**
     * Battery first, then the NVR start unless TWS is enabled.
     */
    private void queueAgentHeader() {
        mStagesQueue.offer(new GetBattery(this));
        if (!isTwsEnabled()) {
            mStagesQueue.offer(new AgentNvrStartCmd(this));
        }
    }

    /**
     * The partner header starts with PartnerQueryCmd, before battery and NVR start.
     */
    private void queuePartnerHeader() {
        mStagesQueue.offer(new PartnerQueryCmd(this));
        mStagesQueue.offer(new PartnerGetBattery(this));
        if (!isTwsEnabled()) {
            mStagesQueue.offer(new PartnerNvrStartCmd(this));
        }
    }

    /**
     * FOTA flows use createFotaTargets, file-system flows use createFileSystemTargets, and info
     * queries use createAllTargets, which covers both.
     */
    private CommandTarget[] createFileSystemTargets() {
        return new CommandTarget[]{new CommandTarget((byte) -1, (byte) 1)};
    }

    private CommandTarget[] createFotaTargets() {
        return new CommandTarget[]{new CommandTarget((byte) -1, (byte) 0)};
    }

    private CommandTarget[] createAllTargets() {
        return new CommandTarget[]{new CommandTarget((byte) -1, (byte) 0),
                new CommandTarget((byte) -1, (byte) 1)};
    }


    /**
     * Agent file-system sequence. Unlike the firmware sequence, it has no transaction or integrity
     * stage and ends with AgentSizeCmd on fileSystemFile, so setInputFile(path, 2) must run first.
     */
    private void queueAgentSystemFileStages() {
        CommandTarget[] targets = createFileSystemTargets();
        mStagesQueue.offer(new QueryPartitionInfo(this, targets));
        // getFileSystemStream keeps one stream field. When both sides are queued, the partner's
        // call replaces it with a new stream, as traced at getFileSystemStream.
        FotaTask agentFileSystemStage = new AgentFileSystemStage(this, getFileSystemStream());
        FotaTask agentCompareFileStage = new AgentCompareFileStage(this);
        LockUnlock agentCompareCmd = new LockUnlock(this, false);
        EraseFlashPartition agentEraseStage = new EraseFlashPartition(this);
        AgentProgramStage agentProgramStage = new AgentProgramStage(this);

        // stages to drop from the queue when a completed stage reports this skip type
        agentFileSystemStage.addSkipStage(StageType.Compare_stages, agentCompareFileStage);
        agentFileSystemStage.addSkipStage(StageType.CompareErase_stages, agentCompareFileStage);
        agentFileSystemStage.addSkipStage(StageType.CompareErase_stages, agentEraseStage);

        agentCompareFileStage.addSkipStage(StageType.Erase_stages, agentEraseStage);
        agentCompareFileStage.addSkipStage(StageType.All_stages, agentEraseStage);
        agentCompareFileStage.addSkipStage(StageType.All_stages, agentProgramStage);


        byte[] data = {-1};
        mStagesQueue.offer(new FotaStart(this, data));

        mStagesQueue.offer(agentFileSystemStage);
        mStagesQueue.offer(agentCompareFileStage);
        mStagesQueue.offer(agentCompareCmd);
        mStagesQueue.offer(agentEraseStage);
        mStagesQueue.offer(agentProgramStage);

        AgentSizeCmd agentSizeCmd = new AgentSizeCmd(this, fileSystemFile);
        mStagesQueue.offer(agentSizeCmd);
    }

    /**
     * Partner file-system sequence; it ends with FinishTask on fileSystemFile rather than a size
     * command.
     */
    protected void queuePartnerFileSystemStages() {
        mStagesQueue.offer(new PartnerQueryCmd(this));

        CommandTarget[] targets = createFileSystemTargets();
        mStagesQueue.offer(new PartnerQueryPartitionInfo(this, targets));

        FotaTask partnerFileSystemStage = new PartnerFileSystemStage(this, getFileSystemStream());
        FotaTask partnerCompareFileStage = new PartnerCompareStage(this);
        PartnerLockUnlock partnerCompareCmd = new PartnerLockUnlock(this, false);
        PartnerEraseCmd partnerEraseStage = new PartnerEraseCmd(this);
        PartnerProgramStage partnerProgramStage = new PartnerProgramStage(this);

        // stages to drop from the queue when a completed stage reports this skip type
        partnerFileSystemStage.addSkipStage(StageType.Compare_stages, partnerCompareFileStage);
        partnerFileSystemStage.addSkipStage(StageType.CompareErase_stages, partnerCompareFileStage);
        partnerFileSystemStage.addSkipStage(StageType.CompareErase_stages, partnerEraseStage);

        partnerCompareFileStage.addSkipStage(StageType.Erase_stages, partnerEraseStage);
        partnerCompareFileStage.addSkipStage(StageType.All_stages, partnerEraseStage);
        partnerCompareFileStage.addSkipStage(StageType.All_stages, partnerProgramStage);


        byte[] data = {-1};
        mStagesQueue.offer(new PartnerFotaStart(this, data));

        mStagesQueue.offer(partnerFileSystemStage);
        mStagesQueue.offer(partnerCompareFileStage);
        mStagesQueue.offer(partnerCompareCmd);
        mStagesQueue.offer(partnerEraseStage);
        mStagesQueue.offer(partnerProgramStage);
        mStagesQueue.offer(new FinishTask(this, fileSystemFile));
    }

    /**
     * Returns the number of entries queued from both files. It returns 0 without queueing or
     * starting anything if either path is null or empty. Each entry becomes a size command
     * followed by its data command. The trailing PartnerDetachReset and DetachReset are added only
     * for a side whose file produced an entry list.
     */
    public int startDualNvrUpdate(String agentNvrBinFilePath, String partnerNvrBinFilePath) {
        int count = 0;
        if (agentNvrBinFilePath == null || agentNvrBinFilePath.isEmpty() ||
                partnerNvrBinFilePath == null || partnerNvrBinFilePath.isEmpty()) {
            return count;
        }

        clearStageQueue();

        mStagesQueue.offer(new PartnerQueryCmd(this));

        // If load leaves getEntries null, that side adds no NVR stages and no reset.
        ScriptFileReader agentNvrFile = new ScriptFileReader(agentNvrBinFilePath);
        agentNvrFile.load();
        List<ScriptEntry> entries = agentNvrFile.getEntries();
        if (entries != null) {
            if (!isTwsEnabled()) {
                mStagesQueue.offer(new AgentNvrStartCmd(this));
            }
            for (ScriptEntry entry : entries) {
                // Each entry adds two stages, so files of 3 and 2 entries queue 10 NVR stages and
                // return 5.
                mStagesQueue.offer(new AgentNvrSizeCmd(this, (short) entry.getDataBytes().length));
                mStagesQueue.offer(
                        new AgentNvrDataCmd(this, entry.getAddressValue(), entry.getDataBytes()));
                count++;
            }
        }

        ScriptFileReader partnerNvrFile = new ScriptFileReader(partnerNvrBinFilePath);
        partnerNvrFile.load();
        List<ScriptEntry> partnerEntries = partnerNvrFile.getEntries();
        if (partnerEntries != null) {
            if (!isTwsEnabled()) {
                mStagesQueue.offer(new PartnerNvrStartCmd(this));
            }
            for (ScriptEntry entry : partnerEntries) {
                mStagesQueue.offer(
                        new PartnerNvrSizeCmd(this, (short) entry.getDataBytes().length));
                mStagesQueue.offer(
                        new PartnerNvrDataCmd(this, entry.getAddressValue(), entry.getDataBytes()));
                count++;
            }
        }

        // The partner reset comes before the agent reset.
        if (partnerEntries != null) {
            mStagesQueue.offer(new PartnerDetachReset(this));
        }
        if (entries != null) {
            mStagesQueue.offer(new DetachReset(this));
        }

        // With both lists null, the queue still holds PartnerQueryCmd, so it runs and 0 is
        // returned.
        startQueue();
        return count;
    }

    /**
     * Transfer settings are fixed here instead of coming from a config, and they are applied even
     * when the path is rejected. The count includes entries for a type that matches neither role,
     * for which no size or data stage is queued. startSingleFota treats a count of 0 as failure.
     */
    public int startSingleNvrUpdate(String nvrBinFilePath, byte type) {
        logger.d("Airoha1562FotaMgr", "startUpdateSingleNvr");
        int count = 0;
        FotaTask.setCmdSentLimit(0);
        FotaTask.setPrePollSize(1);
        FotaTask.sentCmdCount = 0;
        FotaTask.finished = false;
        dualFotaConfig.pollIntervalMs = 20;
        dualMode = false;

        if (nvrBinFilePath == null || nvrBinFilePath.isEmpty()) {
            logger.e("Airoha1562FotaMgr", "nvrBinFilePath is invalid");
            return 0;
        }

        clearStageQueue();
        ScriptFileReader nvrFile = new ScriptFileReader(nvrBinFilePath);
        nvrFile.load();
        List<ScriptEntry> entries = nvrFile.getEntries();
        // AgentNvrStartCmd and the closing DetachReset are queued for either type. If entries is
        // null, the queue stays empty, startQueue leaves no run going and 0 is returned.
        if (entries != null) {
            if (!isTwsEnabled()) {
                mStagesQueue.offer(new AgentNvrStartCmd(this));
            }
            for (ScriptEntry entry : entries) {
                // Example: 4 entries with the agent id queue 1 + 8 + 1 = 10 stages without TWS.
                if (type == DeviceRole2.AGENT.getId()) {
                    mStagesQueue.offer(
                            new AgentNvrSizeCmd(this, (short) entry.getDataBytes().length));
                    mStagesQueue.offer(
                            new AgentNvrDataCmd(this, entry.getAddressValue(), entry.getDataBytes
                                    ()));
                }
                if (type == DeviceRole2.PARTNER.getId()) {
                    mStagesQueue.offer(
                            new PartnerNvrSizeCmd(this, (short) entry.getDataBytes().length));
                    mStagesQueue.offer(
                            new PartnerNvrDataCmd(this, entry.getAddressValue(), entry
                                    .getDataBytes
                                            ()));
                }
                count++;
            }
            mStagesQueue.offer(new DetachReset(this));
        }

        startQueue();
        return count;
    }

    /**
     * Returns false only when setInputFile rejects the path, before the queue is touched. A target
     * matching neither role leaves the queue empty, so nothing runs, yet true is returned.
     */
    private boolean startSingleFileSystemUpdate(String filePath, boolean isNeedToUpdate, byte target) {
        logger.d("Airoha1562FotaMgr", "startUpdateSingleFileSystemPartition()");

        if (!setInputFile(filePath, 2)) {
            return false;
        }

        clearStageQueue();

        // The chosen role is kept in mCurrentTarget for later commit and reset calls.
        if (target == DeviceRole2.AGENT.getId()) {
            mCurrentTarget = DeviceRole2.AGENT;
            queueAgentHeader();
            queueAgentSystemFileStages();
            mStagesQueue.offer(new AgentSizeSetCmd(this, 546));

            byte[] data = {-1};
            mStagesQueue.offer(new QueryState(this, data));
        }

        if (target == DeviceRole2.PARTNER.getId()) {
            mCurrentTarget = DeviceRole2.PARTNER;
            queuePartnerHeader();
            queuePartnerFileSystemStages();
            mStagesQueue.offer(new PartnerInitCmd(this, 546));

            byte[] data = {-1};
            mStagesQueue.offer(new PartnerQueryState(this, data));
        }

        startQueue();
        return true;
    }

    private boolean startSingleFotaUpdate(String filePath, byte target) {
        logger.d("Airoha1562FotaMgr", "startUpdateSingleFotaPartition()");

        // target also serves as setInputFile's type, so any id other than 0, 1 or 2 fails before
        // the queue is touched.
        if (!setInputFile(filePath, target)) {
            return false;
        }

        clearStageQueue();

        // Same structure as the file-system flow; queueAgentFotaStages(false) selects the
        // single-device state value.
        if (target == DeviceRole2.AGENT.getId()) {
            mCurrentTarget = DeviceRole2.AGENT;
            queueAgentHeader();
            queueAgentFotaStages(false);

            byte[] data = {-1};
            mStagesQueue.offer(new QueryState(this, data));
        }

        if (target == DeviceRole2.PARTNER.getId()) {
            mCurrentTarget = DeviceRole2.PARTNER;
            queuePartnerHeader();
            queuePartnerFotaStages();

            byte[] data = {-1};
            mStagesQueue.offer(new PartnerQueryState(this, data));
        }

        startQueue();
        return true;
    }

    /**
     * Applies the same transfer settings as startDualFota, clears dual mode, and returns the
     * chosen flow's result. An unknown command returns false after the settings are applied.
     * chipType serves as the target role and, for firmware, as setInputFile's type.
     */
    public boolean startSingleFota(String filePath, FotaSettings2 config, byte chipType) {
        logger.d("Airoha1562FotaMgr", "startSingleFota()");
        busy = false;

        FotaTask.setCmdSentLimit(config.maxWaitMs);
        FotaTask.setPrePollSize(config.retryLimit);

        FotaTask.finished = false;
        dualFotaConfig.pollIntervalMs = config.pollIntervalMs;
        dualMode = false;
        FotaTask.sentCmdCount = 0;

        FotaCommand command = config.command;

        if (command == FotaCommand.StartFota) {
            return startSingleFotaUpdate(filePath, chipType);
        } else if (command == FotaCommand.RestoreNewFileSystem) {
            return startSingleFileSystemUpdate(filePath, true, chipType);
        } else if (command == FotaCommand.UpdateNvr) {
            return startSingleNvrUpdate(filePath, chipType) != 0;

        }
        return false;
    }

    /**
     * Each role's list starts with a one-byte NVR write of 0 at 0x3A00, then partition info for
     * both targets, audio channel, version, firmware info and battery, and ends with the state
     * query. onAgentStateReceived then publishes the state with whatever firmware version has been
     * stored by then. An id matching neither role queues nothing.
     */
    public void querySingleFotaInfo(byte type) {
        logger.d("Airoha1562FotaMgr", "querySingleFotaInfo()");
        clearStageQueue();
        dualMode = false;
        logger.d("Airoha1562FotaMgr", "reset mIsNeedToUpdateFileSystem = false");
        // needUpdateFileSystem is reset here without notifying the listeners.
        needUpdateFileSystem = false;
        byte[] data = {-1};
        if (type == DeviceRole2.AGENT.getId()) {

            mStagesQueue.offer(new AgentNvrSizeCmd(this, (short) 1));
            mStagesQueue.offer(new AgentNvrDataCmd(this, 0x3A00, new byte[]{0}));

            CommandTarget[] targets = createAllTargets();
            mStagesQueue.offer(new QueryPartitionInfo(this, targets));
            mStagesQueue.offer(new GetAudioChannel(this));
            mStagesQueue.offer(new GetVersion(this, data));
            mStagesQueue.offer(new GetFwInfo(this, data));
            mStagesQueue.offer(new GetBattery(this));

            mStagesQueue.offer(new QueryState(this, data));

        }
        if (type == DeviceRole2.PARTNER.getId()) {
            mStagesQueue.offer(new PartnerQueryCmd(this));
            mStagesQueue.offer(new PartnerNvrSizeCmd(this, (short) 1));
            mStagesQueue.offer(new PartnerNvrDataCmd(this, 0x3A00, new byte[]{0}));

            CommandTarget[] targets = createAllTargets();
            mStagesQueue.offer(new PartnerQueryPartitionInfo(this, targets));

            mStagesQueue.offer(new PartnerGetAudioChannel(this));
            mStagesQueue.offer(new PartnerGetVersion(this, data));
            mStagesQueue.offer(new PartnerGetFwInfo(this, data));
            mStagesQueue.offer(new PartnerGetBattery(this));
            mStagesQueue.offer(new PartnerQueryState(this, data));
        }

        startQueue();
    }

    /**
     * Interleaves agent and partner queries and ends with both state queries. In dual mode only
     * the partner's state reply publishes the collected dual info, so it comes last.
     */
    public void queryDualFotaInfo() {
        logger.d("Airoha1562FotaMgr", "queryDualFotaInfo()");
        clearStageQueue();
        dualMode = true;
        logger.d("Airoha1562FotaMgr", "reset mIsNeedToUpdateFileSystem = false");
        needUpdateFileSystem = false;
        mStagesQueue.offer(new PartnerQueryCmd(this));

        mStagesQueue.offer(new AgentNvrSizeCmd(this, (short) 1));
        mStagesQueue.offer(new AgentNvrDataCmd(this, 0x3A00, new byte[]{0}));
        mStagesQueue.offer(new PartnerNvrSizeCmd(this, (short) 1));
        mStagesQueue.offer(new PartnerNvrDataCmd(this, 0x3A00, new byte[]{0}));

        CommandTarget[] target = createAllTargets();
        mStagesQueue.offer(new QueryPartitionInfo(this, target));
        mStagesQueue.offer(new PartnerQueryPartitionInfo(this, target));
        byte[] data = {-1};
        mStagesQueue.offer(new GetVersion(this, data));
        mStagesQueue.offer(new PartnerGetVersion(this, data));
        mStagesQueue.offer(new GetFwInfo(this, data));
        mStagesQueue.offer(new PartnerGetFwInfo(this, data));
        mStagesQueue.offer(new GetAudioChannel(this));
        mStagesQueue.offer(new PartnerGetAudioChannel(this));

        mStagesQueue.offer(new GetBattery(this));
        mStagesQueue.offer(new PartnerGetBattery(this));

        mStagesQueue.offer(new QueryState(this, data));
        mStagesQueue.offer(new PartnerQueryState(this, data));

        startQueue();
    }

    /**
     * Removes both listeners and releases the notifier; the timers, queue, current stage and bus
     * are left as they are.
     */
    public void destroy() {
        logger.e("Airoha1562FotaMgr", "destroy()");

        if (hostLink != null) {
            hostLink.removeEventListener("Airoha1562FotaMgr");
            hostLink.removeDataListener("Airoha1562FotaMgr");
        }
        notifier.release();
    }

    public void addListener(String tag, FotaListener listener) {
        notifier.addListener(tag, listener);
    }

    public void setAgentMode(byte mode) {
        agentMode = mode;
        agentRightSide = mode == 2;
    }

    /**
     * Reset to false by both info queries; set, with notification, by setNeedUpdateFileSystem.
     */
    protected boolean needUpdateFileSystem;
    private String agentState;
    private String partnerState;
    private String agentFwVersion;
    private String partnerFwVersion;
    private String agentFsVersion;
    private String partnerFsVersion;
    private DevicePartner partner;

    /**
     * Null until the first clearStageQueue call. clearStageQueue and filterStageQueue replace it
     * with a new ConcurrentLinkedQueue rather than reusing it.
     */
    protected Queue<FotaStage> mStagesQueue;
    /**
     * Stages finished in this run, skipped ones included; reset by startQueue and clearStageQueue.
     */
    protected int mCompletedStages;
    protected File agentFile;
    protected File partnerFile;
    protected File fileSystemFile;
    /**
     * fileInputStream and partnerInputStream are replaced by every open call; getFileSystemStream
     * keeps fotaFileSystemInputStream and resets or reopens it.
     */
    protected InputStream fileInputStream;
    protected InputStream partnerInputStream;
    protected InputStream fotaFileSystemInputStream;
    /**
     * Byte lengths taken by setInputFile. They are 0 when the path names no file, since
     * File.length returns 0 then.
     */
    protected long mAgentFileSize;
    protected long mPartnerFileSize;
    public long mFileSystemSize;
    /**
     * The one stage whose replies are accepted. startQueue, the packet handler and the single
     * commit and reset methods replace it; the cancels only stop it.
     */
    private FotaStage mCurrentStage;
    private ConcurrentHashMap<String, byte[]> mAgentFileCache;
    private ConcurrentHashMap<String, byte[]> mPartnerFileCache;
    /**
     * Set by the single firmware and file-system flows. startSingleCommit and startSingleReset use
     * the partner sequence only when it is PARTNER, so null means agent.
     */
    private DeviceRole2 mCurrentTarget;

    /**
     * Each start creates a new Timer with one task. A java.util.Timer runs its task on its own
     * thread, which ends once the timer is cancelled.
     */
    private Timer mTimerForRspTimeout;
    private TimerTask mTimerTaskForRspTimeout;
    private Timer mTimerForDelayedCmd;
    private TimerTask mTimerTaskForDelayedCmd;

    /**
     * In single mode the re-query is always the agent's, even when the last run targeted the
     * partner.
     */
    protected void queryAfterConnected() {
        logger.d("Airoha1562FotaMgr", "queryAfterConnected()");
        if (dualMode) {
            queryDualFotaInfo();
        } else {
            querySingleAgentInfo();
        }
    }

    /**
     * Battery, integrity check and commit for the role in mCurrentTarget. It polls and starts the
     * first stage directly instead of through startQueue, so fotaRunning and the completed count
     * keep their earlier values. The poll cannot return null because three stages were just
     * queued.
     */
    public void startSingleCommit() {
        logger.d("Airoha1562FotaMgr", "startSingleCommit");
        clearStageQueue();
        FotaTask.sentCmdCount = 0;

        if (mCurrentTarget == DeviceRole2.PARTNER) {
            mStagesQueue.offer(new PartnerGetBattery(this));
            mStagesQueue.offer(new PartnerCheckIntegrityStorage(this));
            mStagesQueue.offer(new PartnerCommit(this));
        } else {
            mStagesQueue.offer(new GetBattery(this));
            mStagesQueue.offer(new CheckIntegrityStorage(this));
            mStagesQueue.offer(new Commit(this));
        }

        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    public void restartSingleCommit(int batteryThreshold) {
        startSingleCommit();
    }

    protected void restartTwsCommit(int batteryThreshold) {
        startTwsCommit();
    }

    /**
     * Both sides per step, partner first: battery, integrity check, then commit. Unlike
     * startSingleCommit, it runs through startQueue.
     */
    protected void startTwsCommit() {
        logger.d("Airoha1562FotaMgr", "startTwsCommit");
        clearStageQueue();
        FotaTask.sentCmdCount = 0;
        mStagesQueue.offer(new PartnerGetBattery(this));
        mStagesQueue.offer(new GetBattery(this));

        mStagesQueue.offer(new PartnerCheckIntegrityStorage(this));
        mStagesQueue.offer(new CheckIntegrityStorage(this));

        mStagesQueue.offer(new PartnerCommit(this));
        mStagesQueue.offer(new Commit(this));
        startQueue();
    }

    public void restartSingleReset(int batteryThreshold) {
        startSingleReset();
    }

    /**
     * Battery, transaction start and detach reset for the role in mCurrentTarget, started directly
     * as in startSingleCommit.
     */
    public void startSingleReset() {
        logger.d("Airoha1562FotaMgr", "startSingleReset");

        clearStageQueue();
        FotaTask.sentCmdCount = 0;

        if (mCurrentTarget == DeviceRole2.PARTNER) {
            mStagesQueue.offer(new PartnerGetBattery(this));
            mStagesQueue.offer(new PartnerStartTransaction(this));
            mStagesQueue.offer(new PartnerDetachReset(this));
        } else {
            mStagesQueue.offer(new GetBattery(this));
            mStagesQueue.offer(new StartTransaction(this));
            mStagesQueue.offer(new DetachReset(this));
        }
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    protected void restartTwsReset(int batteryThreshold) {
        startTwsReset();
    }

    /**
     * Two-sided counterpart of startSingleReset, partner before agent at each step, run through
     * startQueue.
     */
    protected void startTwsReset() {
        logger.d("Airoha1562FotaMgr", "startTwsReset");
        clearStageQueue();
        FotaTask.sentCmdCount = 0;
        mStagesQueue.offer(new PartnerGetBattery(this));
        mStagesQueue.offer(new GetBattery(this));

        mStagesQueue.offer(new PartnerStartTransaction(this));
        mStagesQueue.offer(new StartTransaction(this));

        mStagesQueue.offer(new PartnerDetachReset(this));
        mStagesQueue.offer(new DetachReset(this));

        startQueue();
    }


    public void notifyText(String message) {
        notifier.onText(message);
    }

    // type: 0 = agent image, 1 = partner image, 2 = file system image
    protected boolean setInputFile(String imagePath, int type) {
        logger.d("Airoha1562FotaMgr", "setInputFile()");
        logger.d("Airoha1562FotaMgr", "filePath= " + imagePath);
        logger.d("Airoha1562FotaMgr", "type= " + type);

        // Only null is rejected. An empty or missing path still returns true with a size of 0, and
        // the failure surfaces later when a stream is opened on it.
        if (imagePath == null) {
            logger.e("Airoha1562FotaMgr", "filePath is null");
            return false;
        }

        // An unknown type returns false with no field changed.
        switch (type) {
            case 0:
                logger.d("Airoha1562FotaMgr", "fota Agent bin: " + imagePath);
                agentFile = new File(imagePath);
                mAgentFileSize = agentFile.length();
                logger.d("Airoha1562FotaMgr", "fota Agent bin size: " + mAgentFileSize);
                break;
            case 1:
                logger.d("Airoha1562FotaMgr", "fota Partner bin: " + imagePath);
                partnerFile = new File(imagePath);
                mPartnerFileSize = partnerFile.length();
                logger.d("Airoha1562FotaMgr", "fota Partner bin size: " + mPartnerFileSize);
                break;
            case 2:
                logger.d("Airoha1562FotaMgr", "fota file system bin: " + imagePath);
                fileSystemFile = new File(imagePath);
                mFileSystemSize = fileSystemFile.length();
                logger.d("Airoha1562FotaMgr", "fota file system bin size: " + mFileSystemSize);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Always leaves a fresh, empty queue, so the caller's stages start from nothing; the completed
     * count is reset only when an old queue existed.
     */
    protected void clearStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
            mCompletedStages = 0;
        }
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Drains mStagesQueue into a new queue, leaving out every stage in the current stage's list
     * for skipType, so it must run while mCurrentStage is still the stage that just completed.
     * Example: with [lock/unlock, erase, program, integrity, size] left and an All_stages list of
     * [erase, program], the result is [lock/unlock, integrity, size].
     */
    Queue<FotaStage> filterStageQueue(StageType skipType) {
        Queue<FotaStage> filteredQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaTask> skipQueue = mCurrentStage.getQueueByType(skipType);
        while (mStagesQueue.size() > 0) {
            FotaStage stage = mStagesQueue.poll();
            // contains compares with equals; the lists hold the same instances that were queued.
            if (skipQueue.contains(stage)) {
                continue;
            }
            filteredQueue.add(stage);
        }
        return filteredQueue;
    }

    protected void onStageCompleted(DeviceRole2 target, FotaStage stage,
                                    int finishedTaskCount,
                                    int totalTaskCount) {
        throw null;
    }


    protected void onStateChanged(int mode) {
        throw null;
    }

    protected void onDisconnected() {
        throw null;
    }

    public void setPartnerMode(byte modeParam) {
        partnerMode = modeParam;
    }

    protected boolean isTwsEnabled() {
        return twsEnabled;
    }

    protected void onDualInfoReady() {
        throw null;
    }

    /**
     * Also tells the listeners, whereas the info queries reset the flag silently.
     */
    public void setNeedUpdateFileSystem(boolean needToUpdate) {
        this.needUpdateFileSystem = needToUpdate;
        logger.d("Airoha1562FotaMgr", "mIsNeedToUpdateFileSystem = " + needUpdateFileSystem);
        notifier.onNeedUpdateFileSystem(needUpdateFileSystem);
    }

    /**
     * Opens a new stream on agentFile on every call, so setInputFile(path, 0) must run first. A
     * missing file is reported as EXCEPTION and null is returned.
     */
    public InputStream openAgentStream() {
        try {
            fileInputStream = new FileInputStream(agentFile);
        } catch (FileNotFoundException e) {
            notifier.onCommandFailed(
                    ChipCommand.None,
                    FotaStatus2.EXCEPTION,
                    e.getMessage());
            return null;
        }

        return fileInputStream;
    }

    public void setPartner(DevicePartner partner) {
        this.partner = partner;
    }

    public DevicePartner getPartner() {
        return partner;
    }

    public HostConnection getHostLink() {
        return hostLink;
    }

    /**
     * The long set by setInputFile(path, 2), narrowed to int.
     */
    public int getFileSystemSize() {
        return (int) mFileSystemSize;
    }

    /**
     * Opens the file-system image once, and on later calls tries reset on the same stream.
     * FileInputStream does not support mark, so reset throws and a new stream replaces the field;
     * a stream handed out earlier stays with its holder. Any exception, including one from a null
     * fileSystemFile, is reported as EXCEPTION and null is returned.
     */
    public InputStream getFileSystemStream() {
        logger.d("Airoha1562FotaMgr", "getFotaFileSystemInputStream()");

        try {
            if (fotaFileSystemInputStream == null) {
                fotaFileSystemInputStream = new FileInputStream(fileSystemFile);
            } else {
                try {
                    fotaFileSystemInputStream.reset();
                } catch (Exception ex) {
                    fotaFileSystemInputStream = new FileInputStream(fileSystemFile);
                }
            }

        } catch (Exception e) {
            notifier.onCommandFailed(
                    ChipCommand.None,
                    FotaStatus2.EXCEPTION,
                    e.getMessage());
            return null;
        }

        return fotaFileSystemInputStream;
    }

    /**
     * Opens a new stream on partnerFile on every call, so setInputFile(path, 1) must run first. A
     * missing file is reported as EXCEPTION and null is returned.
     */
    public InputStream openPartnerStream() {

        try {
            partnerInputStream = new FileInputStream(partnerFile);
        } catch (FileNotFoundException e) {
            notifier.onCommandFailed(
                    ChipCommand.None,
                    FotaStatus2.EXCEPTION,
                    e.getMessage());
            return null;
        }

        return partnerInputStream;
    }

    /**
     * Replaces any pending delayed send with one DelayedCmdTask that runs once after delayMs.
     */
    public void startDelayedCmdTimer(int delayMs) {
        logger.d("Airoha1562FotaMgr", "startDelayedCmdTimer");
        synchronized (delayedCmdLock) {
            stopDelayedCmdTimer();

            logger.d("Airoha1562FotaMgr", "new mTimerForDelayedCmd");
            mTimerForDelayedCmd = new Timer();

            mTimerTaskForDelayedCmd = new DelayedCmdTask();
            mTimerForDelayedCmd.schedule(mTimerTaskForDelayedCmd, delayMs);

        }
    }

    /**
     * 6000 ms is the wait used by handleStageNotCompleted whenever a stage is left waiting for a
     * reply.
     */
    public void startRspTimerDefault() {
        startRspTimer(6000);
    }


    public FotaConfig getDualFotaConfig() {
        return dualFotaConfig;
    }

    /**
     * Replaces any pending timeout; RetryTimerTask fires once after timeoutMs unless an accepted
     * reply cancels it first.
     */
    public void startRspTimer(int timeoutMs) {
        logger.d("Airoha1562FotaMgr", "startRspTimer");
        synchronized (rspTimerLock) {
            stopRspRelatedTimer();

            logger.d("Airoha1562FotaMgr", "new mTimerForRspTimeout");
            mTimerForRspTimeout = new Timer();
            mTimerTaskForRspTimeout = new RetryTimerTask();
            mTimerForRspTimeout.schedule(mTimerTaskForRspTimeout, timeoutMs);
        }
    }

    public void setForceReset(boolean force) {
        this.forceReset = force;
    }

    /**
     * Fewer than two bytes are ignored. Byte 1 is the high byte and byte 0 the low, so {0x11,
     * 0x02} gives 0x0211. In single mode the state is published at once with the stored firmware
     * version; in dual mode it is only stored until the partner state arrives.
     */
    public void onAgentStateReceived(byte[] stateData) {
        if (stateData == null || stateData.length < 2) {
            logger.e("Airoha1562FotaMgr", "Agent state data too short");
            return;
        }
        agentState = HexUtils.toHexStringReversed(stateData);
        logger.d("Airoha1562FotaMgr", "RACE_FOTA_QUERY_STATE Agent state: " + agentState);

        int firstStateValue = stateData[0] & 0xFF;
        int secondStateValue = stateData[1] & 0xFF;
        //  order = byte1, byte0
        int byteArrayToInt = (secondStateValue << 8) | firstStateValue;
        agentStateCode = byteArrayToInt;

        if (!dualMode) {
            notifySingleFotaInfo(agentState, agentFwVersion);
            onStateChanged(agentStateCode);
        }
    }

    /**
     * Writes into singleFotaInfo whichever side's state and version it is given, always with
     * agentMode as the type.
     */
    private void notifySingleFotaInfo(String state, String fwVersion) {
        logger.d("Airoha1562FotaMgr", "notifySingleFotaInfo");
        singleFotaInfo.agentFotaState = state;
        singleFotaInfo.name = fwVersion;
        singleFotaInfo.type = agentMode;
        notifier.onSingleFotaInfo(singleFotaInfo);
    }

    /**
     * Same length rule as the agent. In dual mode this reply publishes the dual info and then
     * calls onDualInfoReady; in single mode the partner's state and version go out through
     * singleFotaInfo.
     */
    public void onPartnerStateReceived(byte[] stateData) {
        if (stateData == null || stateData.length < 2) {
            logger.e("Airoha1562FotaMgr", "Partner state data too short");
            return;
        }
        partnerStateCode = HexUtils.bytesToIntBE(stateData[1], stateData[0]);
        partnerState = HexUtils.toHexStringReversed(stateData);
        logger.d("Airoha1562FotaMgr", "RACE_FOTA_QUERY_STATE Partner state: " + partnerState);

        if (dualMode) {
            notifyDualFotaInfo();
            onDualInfoReady();
        } else {
            notifySingleFotaInfo(partnerState, partnerFwVersion);
            onStateChanged(partnerStateCode);
        }
    }

    /**
     * Turns the bytes into a string through their hex text with spaces removed. The result is only
     * stored; it is published with the next state reply.
     */
    public void onAgentFwVersionReceived(byte[] versionBytes) {
        agentFwVersion = HexUtils.hexStringToText(HexUtils.toHexString(versionBytes).
                replace(" ", ""));

    }

    /**
     * An empty reply is stored as "Empty"; otherwise it is decoded like the firmware version.
     * Either way it is published at once for the agent.
     */
    public void onAgentFsVersionReceived(byte[] versionBytes) {
        String versionText = versionBytes.length == 0 ? "Empty" : HexUtils.hexStringToText(
                HexUtils.toHexString(versionBytes).replace(" ", ""));
        agentFsVersion = versionText;

        logger.d("Airoha1562FotaMgr", "mAgentFsVersion= " + agentFsVersion);
        notifier.onFsVersion(DeviceRole2.AGENT, agentFsVersion);

    }

    /**
     * Partner firmware version, decoded and stored the same way as the agent's.
     */
    public void onPartnerFwVersionReceived(byte[] versionBytes) {
        partnerFwVersion = HexUtils.hexStringToText(HexUtils.toHexString(versionBytes).replace(" ",
                ""));

    }

    /**
     * Partner counterpart of onAgentFsVersionReceived, with the same rule for an empty reply.
     */
    public void onPartnerFsVersionReceived(byte[] versionBytes) {
        String versionText = versionBytes.length == 0 ? "Empty" : HexUtils.hexStringToText(
                HexUtils.toHexString(versionBytes).replace(" ", ""));
        partnerFsVersion = versionText;
        notifier.onFsVersion(DeviceRole2.PARTNER, partnerFsVersion);
    }

    /**
     * Keeps one array per file name and side, with the maps created on first use; a second call
     * with the same name replaces the entry. ConcurrentHashMap rejects null keys and values, so a
     * null name or array throws.
     */
    public void cacheFile(String fileName, byte[] byteArray, boolean isFromAgent) {
        if (isFromAgent) {
            if (mAgentFileCache == null) {
                mAgentFileCache = new ConcurrentHashMap<String, byte[]>();
            }
            if (mAgentFileCache.containsKey(fileName)) {
                mAgentFileCache.remove(fileName);
            }
            mAgentFileCache.put(fileName, byteArray);
        } else {
            if (mPartnerFileCache == null) {
                mPartnerFileCache = new ConcurrentHashMap<String, byte[]>();
            }
            if (mPartnerFileCache.containsKey(fileName)) {
                mPartnerFileCache.remove(fileName);
            }
            mPartnerFileCache.put(fileName, byteArray);
        }

    }


    /**
     * Replies of up to 20 bytes are just the version text. Longer ones need at least 49 bytes,
     * because the last field ends there; replies of 21 to 48 bytes are logged and dropped. Results
     * go into singleFotaInfo, from which notifyDualFotaInfo also copies the agent fields.
     */
    public void onAgentFileInfoReceived(byte[] infoBytes) {
        if (infoBytes.length > 20) {
            if (infoBytes.length < 49) {
                logger.e("Airoha1562FotaMgr", "Agent file info too short: " + infoBytes.length);
                return;
            }
            // Layout: bytes 0-5 header, 6-8 date, 9-28 checksum, 29-48 version.
            byte[] header = new byte[6];
            System.arraycopy(infoBytes, 0, header, 0, 6);
            byte[] date = new byte[3];
            System.arraycopy(infoBytes, 6, date, 0, 3);
            byte[] checksumArray = new byte[20];
            System.arraycopy(infoBytes, 9, checksumArray, 0, 20);
            byte[] versionArray = new byte[20];

            System.arraycopy(infoBytes, 29, versionArray, 0, 20);

            String checkSumString = HexUtils.toHexString(checksumArray).replace(" ", "");
            singleFotaInfo.checksum = HexUtils.hexStringToText(checkSumString);

            String versionString = HexUtils.toHexString(versionArray).replace(" ", "");
            singleFotaInfo.version = HexUtils.hexStringToText(versionString);

            // The first date byte plus 2000 gives the year; month and day are printed as plain
            // numbers without zero padding.
            int year = date[0] + 2000;
            byte month = date[1];
            byte day = date[2];
            singleFotaInfo.url = year + "/" + month + "/" + day;

            int flag = HexUtils.bytesToIntBE(header[3], header[2]);
            int upgrade = HexUtils.bytesToIntBE(header[5], header[4]);
        } else {
            String versionString = HexUtils.toHexString(infoBytes).replace(" ", "");
            singleFotaInfo.version = HexUtils.hexStringToText(versionString);
        }
    }

    /**
     * Same layout and length rules as the agent, but the results go straight into the partner
     * fields of dualFotaInfo.
     */
    public void onPartnerFileInfoReceived(byte[] infoBytes) {
        if (infoBytes.length > 20) {
            if (infoBytes.length < 49) {
                logger.e("Airoha1562FotaMgr", "Partner file info too short: " + infoBytes.length);
                return;
            }

            byte[] header = new byte[6];
            System.arraycopy(infoBytes, 0, header, 0, 6);
            byte[] date = new byte[3];
            System.arraycopy(infoBytes, 6, date, 0, 3);
            byte[] checksumArray = new byte[20];
            System.arraycopy(infoBytes, 9, checksumArray, 0, 20);
            byte[] versionArray = new byte[20];

            System.arraycopy(infoBytes, 29, versionArray, 0, 20);

            String checkSumString = HexUtils.toHexString(checksumArray).replace(" ", "");
            dualFotaInfo.partnerChecksum = HexUtils.hexStringToText(checkSumString);

            String versionString = HexUtils.toHexString(versionArray).replace(" ", "");
            dualFotaInfo.partnerVersion = HexUtils.hexStringToText(versionString);

            int year = date[0] + 2000;
            byte month = date[1];
            byte day = date[2];
            dualFotaInfo.partnerUrl = year + "/" + month + "/" + day;

            int flag = HexUtils.bytesToIntBE(header[3], header[2]);
            int upgrade = HexUtils.bytesToIntBE(header[5], header[4]);
        } else {
            String versionString = HexUtils.toHexString(infoBytes).replace(" ", "");
            dualFotaInfo.partnerVersion = HexUtils.hexStringToText(versionString);
        }
    }

    /**
     * The config enabled flags are the inverse of TWS mode. With TWS enabled, every flow leaves
     * out the NVR start and cancel commands and PartnerNvrStartCmd.
     */
    public void setTwsEnabled(boolean isTwsEnabled) {
        this.twsEnabled = isTwsEnabled;
        singleFotaConfig.enabled = !isTwsEnabled;
        dualFotaConfig.enabled = !isTwsEnabled;
    }

    /**
     * Gathers the stored states, firmware versions and modes. The agent's checksum, version and
     * date string come from singleFotaInfo, where onAgentFileInfoReceived put them.
     */
    private void notifyDualFotaInfo() {
        logger.d("Airoha1562FotaMgr", "notifyDualFotaInfo");
        dualFotaInfo.agentFotaState = agentState;
        dualFotaInfo.partnerFotaState = partnerState;

        dualFotaInfo.firstVersion = agentFwVersion;
        dualFotaInfo.secondVersion = partnerFwVersion;

        dualFotaInfo.role = agentMode;
        dualFotaInfo.partnerMode = partnerMode;

        dualFotaInfo.agentChecksum = singleFotaInfo.checksum;
        dualFotaInfo.agentVersion = singleFotaInfo.version;
        dualFotaInfo.agentUrl = singleFotaInfo.url;

        notifier.onDualFotaInfo(dualFotaInfo);
    }


    /**
     * Decides how a stage that replied but is not done goes on. With no commands left queued, it
     * waits for the default response timeout. Otherwise only a reply of the stage's response type
     * moves it on: with FotaTask.finished set, it waits the delay set through setCmdSentLimit
     * before the next batch; otherwise it sends the next batch at once. Other reply types restart
     * no timer here.
     */
    private void handleStageNotCompleted(int raceType) {
        logger.d("Airoha1562FotaMgr", "actionAfterStageNotCompleted");

        if (mCurrentStage.isCmdQueueEmpty()) {
            logger.d("Airoha1562FotaMgr", "mCurrentStage.isCmdQueueEmpty()");
            startRspTimerDefault();
        } else {

            if (raceType == mCurrentStage.getRespType()) {

                if (FotaTask.finished) {
                    // A delayed send already pending is left alone, so repeated replies do not
                    // push it back.
                    if (mTimerForDelayedCmd == null) {
                        logger.d("Airoha1562FotaMgr", "start mTimerForDelayedCmd");
                        startRspTimerDefault();
                        // The delay is config.maxWaitMs from the start methods, or 0 after
                        // startSingleNvrUpdate.
                        int delayMs = FotaTask.getCmdSentLimit();
                        startDelayedCmdTimer(delayMs);
                    }

                } else {
                    stopDelayedCmdTimer();
                    mCurrentStage.prePoolCmdQueue();
                }
            }
        }
    }

    /**
     * Sends the next batch under packetLock, or reports INTERRUPTED if no stage is current. It
     * then clears its own timer so handleStageNotCompleted can schedule another.
     */
    class DelayedCmdTask extends TimerTask {

        @Override
        public void run() {
            logger.d("Airoha1562FotaMgr", "DelayedCmdTask()");
            synchronized (packetLock) {
                if (mCurrentStage != null) {
                    logger.d("Airoha1562FotaMgr",
                            mCurrentStage.getClass().getSimpleName() + ": send next cmd");
                    mCurrentStage.prePoolCmdQueue();

                } else {

                    notifier.onCommandError(ChipCommand.None, FotaStatus2.INTERRUPTED);
                }
                stopDelayedCmdTimer();
            }
        }

    }

    /**
     * Runs when no reply was accepted within the timeout. A closed bus ends it early, with no
     * retry or cancel.
     */
    class RetryTimerTask extends TimerTask {

        @Override
        public void run() {
            hostLink.unlockScheduler("LorvevelFOTA");
            if (!hostLink.isBusOpen()) {
                logger.d("Airoha1562FotaMgr", "disconnected");
                return;
            }

            logger.d("Airoha1562FotaMgr", "start to check cmds need retry");
            if (mCurrentStage == null) {
                return;
            }

            // An unanswered stop ends the run with an error and sends no further cancel.
            if (mCurrentStage instanceof Stop || mCurrentStage instanceof PartnerStop) {
                notifier.onCommandError(
                        mCurrentStage.getCommand(),
                        mCurrentStage.getRespStatus());
                hostLink.unlockScheduler("LorvevelFOTA");
                fotaRunning = false;
                return;
            }

            // When retries are used up, sending is cleared, the error is reported and stop
            // commands are sent with reason 2. Otherwise the send count is reset and the stage's
            // commands go out again.
            if (mCurrentStage.isRetryUpToLimit()) {
                FotaTask.sending = false;
                notifier.onCommandError(
                        mCurrentStage.getCommand(),
                        mCurrentStage.getRespStatus());
                sendCancelCmdByReason((byte) 2);
                fotaRunning = false;
            } else {
                FotaTask.sentCmdCount = 0;
                mCurrentStage.prePoolCmdQueue();
            }
        }
    }

    /**
     * Unlike the cancel methods, this sends the stop packets directly, without queuing stages or
     * waiting for replies. Order: partner stop and partner NVR cancel in dual mode, then the agent
     * stop and NVR cancel, with the NVR cancels left out under TWS. Reasons 1 and 2 come from the
     * stage-error and retry-limit paths.
     */
    private void sendCancelCmdByReason(byte stopReason) {
        logger.d("Airoha1562FotaMgr", "sendCancelCmdByReason(): stopReason" + stopReason);

        // The stage is stopped, not cleared, so late replies to it are still claimed and ignored.
        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }

        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
        cleanForStop();
        byte[] data = {-1};
        if (dualMode) {
            Stop cmd = new PartnerStop(this, data, stopReason);
            hostLink.send(cmd.getPacket().getRaw());
            if (!isTwsEnabled()) {
                AgentNvrCancelCmd cmd2 = new PartnerNvrCancelCmd(this);
                hostLink.send(cmd2.getPacket().getRaw());
            }
        }
        Stop stopCmd = new Stop(this, data, stopReason);
        hostLink.send(stopCmd.getPacket().getRaw());

        if (!isTwsEnabled()) {
            AgentNvrCancelCmd cmd = new AgentNvrCancelCmd(this);
            hostLink.send(cmd.getPacket().getRaw());
        }
        hostLink.unlockScheduler("LorvevelFOTA");
    }

}
