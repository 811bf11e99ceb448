/*
 * Drives a firmware-over-the-air update for a single device or for a pair, which has an agent and
 * a partner, on top of RaceFotaManager. It turns device state queries into actions and relays
 * progress and errors to a FotaController. startWithConfig resets the run flags and sets packet
 * and retry settings. It then either queries the device at once or first opens a GATT or SPP link.
 * The queried states pass through onDualStateReceived or onHistoryStateReceived to
 * notifyDualAction or notifySingleAction, which after a one-second delay on the main looper start
 * the transfer, a role switch or completion. Stage progress is mapped by calcProgressRange onto
 * one 0 to 100 scale, and the registered channel listener feeds errors, agent side and progress to
 * the same controller.
 */
package lorvevel.fota;

import android.os.Handler;

import app.device.DeviceRole2;
import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;
import app.fota.tws.program.TwsProgramDiffStage;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.stage.FotaStage;
import lorvevel.fota.stage.StageCounts;
import lorvevel.fota.stage.common.PowerCheckStage;
import lorvevel.fota.stage.dual.EraseGroup;
import lorvevel.fota2.FotaCallback;
import lorvevel.fota2.FotaUtils;
import bt.core.linker.BluetoothLinker;
import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.host.HostConnection;
import app.host.HostStateListener;
import app.bytes.HexUtils;

import java.util.HashMap;

public class FotaManager extends RaceFotaManager {
    private static final String TAG = "LorvevelFotaMgrEx";

    /**
     * Collects progress, errors, completion and commit state for the callbacks added through
     * addCallback; it is reset when a commit ends and released in destroy.
     */
    private FotaController controller = FotaController.create();
    /**
     * The dual and single actions currently under way; both are set to UNKNOWN at each start, and
     * notifyProgress only reports while one of them is a start or a TWS commit.
     */
    private FotaAction actingDualAction = FotaAction.UNKNOWN;
    private FotaCommand actingSingleAction = FotaCommand.UNKNOWN;

    /**
     * Image paths from setFilePaths; when both are set they take precedence over the byte arrays
     * in the delayed start, and they are cleared once a commit ends.
     */
    private String leftFilePath;
    private String rightFilePath;

    private byte[] binaryFile1;
    private byte[] binaryFile2;
    /**
     * Last side reported by the agent channel; it decides which image goes first in a dual start.
     */
    private boolean agentRightSide;

    FotaEventListener channelListener;

    /**
     * A slice of the 0 to 100 overall scale: start is its first percent and span its width; a
     * start below zero means the stage is not reported.
     */
    class ProgressRange {
        int start, span;

        public ProgressRange(int start, int span) {
            this.start = start;
            this.span = span;
        }
    }

    public FotaManager(String deviceName, BluetoothLinker manager, ConnectionConfig config) {
        super(deviceName, manager);
        FotaUtils.setLinker(manager);

        // Registered under TAG at the end of the constructor and removed under the same key in
        // destroy.
        channelListener = new FotaEventListener() {
            @Override
            public void onMessage(String msg) {
            }

            @Override
            public void onWarning(String msg) {

            }

            @Override
            public void onByteEvent(byte source, int code) {
                // The code is used as an ordinal of FotaErrorCode, so it must lie within the
                // enum's range or the array access throws; the source byte is not used.
                controller.reportError(FotaErrorCode.values()[code]);
            }

            @Override
            public void onResponse(byte role, String version) {

            }

            @Override
            public void onStatus(String newState) {

            }

            @Override
            public void onInterrupted(String message) {
                // Of all channel events, only errors, interruption, agent side, progress and low
                // battery reach the controller; the rest are ignored.
                controller.reportError(FotaErrorCode.INTERRUPTED);
            }

            @Override
            public void onAgentChannelReceived(boolean isAgentRightSide) {
                // Kept here for the delayed start and also passed to the controller.
                agentRightSide = isAgentRightSide;
                logger.d(TAG,
                        "onAgentChannelReceived: mIsAgentRightSide = " + agentRightSide);
                controller.setAgentRightSide(agentRightSide);
            }

            @Override
            public void onGesture(FotaAction action) {

            }

            @Override
            public void onCommandEvent(byte role, String state, int value) {

            }

            @Override
            public void onNotification(FotaCommand notifyId) {

            }

            @Override
            public void onReset() {

            }

            @Override
            public void onProgress(int progress, int total, String stage) {
                // The stage name is dropped; only the raw counts reach the controller.
                controller.updateProgress(progress, total);
            }

            @Override
            public void onBatteryLow() {
                controller.reportError(FotaErrorCode.BATTERY_LOW);
            }
        };
        addListener(TAG, channelListener);
    }

    @Override
    protected void onHistoryStateReceived() {
        logger.d(TAG, "handleQueriedStates()");
        logger.d(TAG, "mHistoryState= " + historyState);
        // Only the listed states act: the first group starts or restarts a single update, 0x211
        // starts the ping timer and marks the run complete, and any other state is ignored.
        switch (historyState) {
            case 0x101:
            case 0x102:
            case 0x200:
            case 0x210:
            case 0xFFFF: {
                notifySingleAction();
                break;
            }
            case 0x211: {
                startPingTimerTask();

                controller.complete();
                break;
            }
        }
    }

    @Override
    protected void onDualStateReceived() {
        logger.d(TAG, "handleTwsQueriedStates()");
        logger.d(TAG, "mAgentFotaState= " + agentState);
        logger.d(TAG, "mPartnerFotaState= " + partnerState);
        // Any state pair that matches no branch below falls back to StartFota.
        FotaAction actionEnum = FotaAction.StartFota;

        if (agentState == 0xFFFF && (partnerState == 0xFFFF || partnerState == 0x311) ||
                agentState == 0x101 && (partnerState == 0x101 || partnerState == 0x311)) {
            // from the begining
            actionEnum = FotaAction.StartFota;
        } else if (agentState == 0x311) {
            // With both sides at 0x311 the result depends on what was already running: a started
            // update moves on to the TWS commit, and anything else starts over; the early return
            // skips the shared call at the end.
            if (partnerState == 0x311) {
                // all rho finished
                if (actingDualAction == FotaAction.StartFota) {
                    // from TWS Commit to new process
                    startPingTimerTask();

                    actionEnum = FotaAction.TwsCommit;
                } else {
                    actionEnum = FotaAction.StartFota;
                }

                notifyDualAction(actionEnum);
                return;
            }

            // Only the agent is at 0x311 here, so a role switch is requested and flagged as in
            // progress.
            rhoInProgress = true;
            actionEnum = FotaAction.RoleSwitch;
        } else if (agentState == 0x311 || partnerState != 0x311) {
            // pre-scenario 1: from online to reset & commit
            if (agentState == 0x201 && (partnerState == 0x201 || partnerState == 0x311)) {
                // post-scenario 1: reset & commit
                actionEnum = FotaAction.StartFota;
            }
            // pre-scenario 2: from rho to reset & commit
            else if (agentState == 0x310) {
                // post-scenario 2: from TWS commit to new process
                actionEnum = FotaAction.StartFota;
            }
        }

        notifyDualAction(actionEnum);
    }

    public void addCallback(String tag, FotaCallback callback) {
        // Callbacks are held by the controller under their tag, not by this class.
        controller.addCallback(tag, callback);
    }

    @Override
    protected void notifyProgress(DeviceRole2 ofAgentOrPartner, FotaStage stage, int currentStep, int passed) {
        // Stages without a range (start -1) produce no report.
        ProgressRange pr = calcProgressRange(stage);
        if (pr.start < 0)
            return;

        float actPassed;
        float total;
        // Erase and program stages count against fixed step totals, with the gap between the total
        // and passed added to currentStep. Example: DUAL_STEPS 4, passed 3 and currentStep 1 give
        // 2 of 4, which in the 0..50 range is 25.
        if (stage instanceof EraseGroup) {
            actPassed = currentStep + (StageCounts.DUAL_STEPS - passed);
            total = StageCounts.DUAL_STEPS;
        } else if (stage instanceof TwsProgramDiffStage) {
            actPassed = currentStep + (StageCounts.SINGLE_STEPS - passed);
            total = StageCounts.SINGLE_STEPS;
        } else {
            // PowerCheckStage uses passed as its own total: currentStep 1 of 1 in range 99..100
            // gives 100.
            actPassed = currentStep;
            total = passed;
        }

        // The cast truncates, so a value of 12.5 becomes 12.
        int progress = (int) (pr.start + actPassed / total * pr.span);
        logger.d(TAG, "over-all progress: " + progress + ", " + stage.getClass().getSimpleName());

        // Progress is dropped during a role switch or a single commit, since neither of them sets
        // these actions.
        if (actingDualAction == FotaAction.StartFota ||
                actingDualAction == FotaAction.TwsCommit ||
                actingSingleAction == FotaCommand.StartFota)
            controller.reportProgress(ofAgentOrPartner, progress);
    }

    ProgressRange calcProgressRange(FotaStage stage) {
        int i = 0;
        // The float division keeps the ratio from truncating to zero. Example: DUAL_STEPS 4 and
        // SINGLE_STEPS 4 give i = 50, so the erase stages cover 0..50, the program stages 50..99,
        // and the integrity check 99..100.
        if (StageCounts.DUAL_STEPS > 1) {
            float dualSteps = StageCounts.DUAL_STEPS;
            i = (int) (dualSteps / (StageCounts.SINGLE_STEPS + dualSteps) * 100.0f);
        }
        if (stage instanceof EraseGroup && StageCounts.DUAL_STEPS > 1)
            return new ProgressRange(0, i);
        if (stage instanceof TwsProgramDiffStage)
            return new ProgressRange(i, 99 - i);
        if (stage instanceof PowerCheckStage)
            return new ProgressRange(99, 1);

        // A start of -1 tells notifyProgress to skip the stage; this includes the erase stages
        // when DUAL_STEPS is 1 or less.
        return new ProgressRange(-1, 0);
    }

    @Override
    protected void resumeFota() {
        logger.d(TAG, "queryAfterConnected()");
        // isDual is set in startWithConfig, which also calls this directly when the device is
        // already connected.
        if (isDual)
            queryDualFotaInfo();
        else
            querySingleFotaInfo();
    }

    void notifyDualAction(FotaAction action) {
        logger.d(TAG, "notifyDualAction");
        logger.d(TAG, "actionEnum= " + action);
        logger.d(TAG, "mActingDualAction= " + actingDualAction);
        logger.d(TAG, "mIsDoingCommit= " + committing);

        // A repeated StartFota while one is already acting is ignored, so a second state report
        // cannot start a second transfer.
        if (FotaAction.StartFota == actingDualAction &&
                FotaAction.StartFota == action)
            return;

        // A StartFota that arrives during a commit ends the run instead. The role-switch and
        // commit flags, image sources and acting action are cleared, and the controller is reset
        // for a new start.
        if (committing &&
                FotaAction.StartFota == action) {
            rhoInProgress = false;
            committing = false;
            leftFilePath = null;
            rightFilePath = null;
            binaryFile1 = null;
            binaryFile2 = null;
            actingDualAction = FotaAction.UNKNOWN;
            controller.reset();
            logger.d(TAG, "mActingDualAction= " + actingDualAction);
        } else {
            // The action is recorded even when flash operations are not allowed, so both the
            // StartFota guard and notifyProgress see it.
            actingDualAction = action;
            logger.d(TAG, "mIsFlashOperationAllowed= " + enabled);
            if (!enabled)
                return;

            // The work runs one second later on the main looper, and it reads the image fields and
            // the agent side as they are at that time, not as they were at the call.
            new Handler(FotaUtils.getContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FotaAction.StartFota == action) {
                        logger.d(TAG, "mIsAgentRightSide = " + agentRightSide);
                        if (leftFilePath != null && rightFilePath != null) {
                            // The agent's own side's image goes first: with the agent on the right the
                            // right image, otherwise the left.
                            if (agentRightSide) {
                                startDualFota(rightFilePath, leftFilePath, dualFotaParams);
                            } else {
                                startDualFota(leftFilePath, rightFilePath, dualFotaParams);
                            }
                        } else if (binaryFile1 != null && binaryFile2 != null) {
                            if (agentRightSide) {
                                // Byte images follow the same order rule as paths, with
                                // binaryFile2 first when the agent is on the right.
                                startDualFotaBytes(binaryFile2, binaryFile1, dualFotaParams);
                            } else {
                                startDualFotaBytes(binaryFile1, binaryFile2, dualFotaParams);
                            }
                        } else {
                            logger.d(TAG, "Error: both FilePath and BinayFile are null");
                        }
                    } else if (FotaAction.TwsCommit == action) {
                        // A TWS commit has no transfer of its own, so the partner is set to 100
                        // and the run is completed.
                        controller.reportProgress(DeviceRole2.PARTNER, 100);
                        controller.complete();
                    } else if (FotaAction.RoleSwitch == action) {
                        startRho();
                    }
                }
            }, 1000);
        }
    }

    void notifySingleAction() {
        logger.d(TAG, "mActingSingleAciton= " + actingSingleAction);
        logger.d(TAG, "mIsDoingCommit= " + committing);

        // Any call while a single start is acting returns here, whatever state led to it.
        if (FotaCommand.StartFota == actingSingleAction)
            return;

        if (committing) {
            rhoInProgress = false;
            committing = false;
            leftFilePath = null;
            rightFilePath = null;
            binaryFile1 = null;
            binaryFile2 = null;
            actingSingleAction = FotaCommand.UNKNOWN;
            controller.reset();
            logger.d(TAG, "mActingSingleAciton= " + actingSingleAction);
        } else {
            // Set before the permission check, so later calls return at the guard above even if
            // the start never ran.
            actingSingleAction = FotaCommand.StartFota;
            logger.d(TAG, "mIsFlashOperationAllowed= " + enabled);
            if (!enabled)
                return;

            new Handler(FotaUtils.getContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The path wins over the byte array; if neither is set, nothing starts and
                    // nothing is logged.
                    if (leftFilePath != null) {
                        startSingleFota(leftFilePath, singleFotaParams);
                    } else if (binaryFile1 != null) {
                        startSingleFotaBytes(binaryFile1, singleFotaParams);
                    }
                }
            }, 1000);
        }
    }

    ///////////////////////////////////////////////
    ///// expose interfaces
    ///////////////////////////////////////////////
    public void setFilePaths(String file1, String file2) {
        // file1 is treated as the left image and file2 as the right one; the agent side picks
        // their order at start.
        leftFilePath = file1;
        rightFilePath = file2;
    }

    public void start(ConnectionConfig config,
                       int batteryThrd, boolean syncMode, boolean isDual, boolean skipQuery) {
        startWithConfig(config, batteryThrd, syncMode, isDual, skipQuery, 2048);
    }

    void startWithConfig(ConnectionConfig config,
                         int batteryThrd, boolean syncMode, boolean isDual, boolean skipQuery,
                         int packetSize) {
        logger.d(TAG, "start()");
        // deviceId keys the connection check below.
        deviceId = config.getName();
        this.isDual = isDual;
        dualFotaParams.batteryThreshold = batteryThrd;
        singleFotaParams.batteryThreshold = batteryThrd;
        batteryThreshold = batteryThrd;
        actingDualAction = FotaAction.UNKNOWN;
        actingSingleAction = FotaCommand.UNKNOWN;
        rhoCount = 0;
        resetPending = false;
        skipBatteryQuery = false;
        committing = false;
        cancelPending = false;
        // Sync mode uses 200-byte packets with connection and status events off; otherwise the
        // packet size is 0 and both events stay on.
        if (syncMode) {
            setSyncMode(true);
            setMaxCmdRetry(3);
            setPacketSize(200);
            onConnectionEvent(false);
            onStatusEvent(false);

            singleFotaParams.packetSize = 200;
            dualFotaParams.packetSize = 200;
        } else {
            setSyncMode(false);
            setMaxCmdRetry(3);
            setPacketSize(0);
            onConnectionEvent(true);
            onStatusEvent(true);

            singleFotaParams.packetSize = 0;
            dualFotaParams.packetSize = 0;
        }
        resetStageQueue();

        // The run is marked before connecting, so that onHostInitialized resumes it once the new
        // link is up.
        fotaRunning = true;

        // An existing link is reused at once. Otherwise a new GATT or SPP link is made with
        // hostStateListener under TAG, and any other connection type returns without a link.
        if (FotaUtils.isConnected(deviceId)) {
            resumeFota();
        } else {
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put(TAG, hostStateListener);
            HostConnection factory = null;
            switch (config.getType()) {
                case GATT:
                    factory = FotaUtils.createGattLink((GattConfig) config, listeners);
                    break;
                case SPP:
                    factory = FotaUtils.createSppLink((SppConfig) config, listeners);
                    break;
                default:
                    return;
            }

            hostConnection = factory;
            // Responses on the new link reach hostDataListener, which is registered under a fixed
            // key.
            hostConnection.addDataListener("LorvevelRaceFotaMgr", hostDataListener);
        }
    }

    public void startCommitProcess(int thrd) {

        logger.d(TAG, "startCommitProcess: batteryThrd= " + thrd);
        // The single path records Commit as its acting action, which stops single progress
        // reports; the dual path leaves actingDualAction as it was.
        if (isDual) {
            startTwsCommitWithBattery(thrd);
        } else {
            actingSingleAction = FotaCommand.Commit;
            startSingleCommitWithBattery(thrd);
        }
        controller.beginCommit();
        // Once the commit has been sent, the agent is treated as the current role.
        currentRole = DeviceRole2.AGENT;
    }

    @Override
    public void cancelFota() {
        logger.d(TAG, "Cancel()");
        super.cancelFota();
    }

    @Override
    protected void handleResponse(byte[] data, int command, int stage, int op) {
        // role handover response
        if (command == 0x5B && stage == 0xCD7) {
            logger.d(TAG, "RHO resp: " + HexUtils.toHexString(data));
            // op is the offset of the status byte in data; only a zero status continues the flow
            // below, and any other value only reaches the controller.
            byte status = data[op];
            controller.handleRhoResponse(status);
            // The link to the pair stays up through the handover, so the flow goes on with the
            // new agent as after a reconnect.
            if (status == 0)
                hostStateListener.onHostInitialized();
        }
    }

    @Override
    public void destroy() {
        logger.e(TAG, "destroy()");
        // Base teardown runs first, then the channel listener is unregistered and the controller
        // is released.
        super.destroy();
        removeListener(TAG);
        controller.release();
    }
}
