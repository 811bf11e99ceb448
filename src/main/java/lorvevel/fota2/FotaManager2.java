/*
 * Runs firmware-over-the-air updates for one device or a pair of devices on top of FotaManager. It
 * turns the state codes queried from the device into the next action and passes progress, status,
 * errors and completion to FotaHelper. start or startInternal clears the acting actions, marks the
 * run busy, and either queries at once or opens an SPP or GATT link. onStateChanged (single) and
 * onDualInfoReady (pair) then route through notifySingleAction or notifyDualAction, which post a
 * delayed start that picks the paths set by setFilePath or setFilePaths. singleAction and
 * dualAction carry the flow between calls and are cleared on completion, on cancel, or on
 * disconnect without auto reconnect.
 */
package lorvevel.fota2;

import android.os.Handler;

import app.device.DeviceRole2;
import app.fota.model.DualFotaInfo;
import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;
import app.fota.model.FotaInfo2;
import app.fota.model.FotaStatus2;
import app.fota.task.FotaStage;
import app.fota.task.FotaTask;
import fota.command.AgentProgramStage;
import fota.command.AgentSizeCmd;
import fota.command.CheckIntegrityStorage;
import fota.command.EraseFlashPartition;
import fota.command.StartTransaction;
import app.sdk.fota.task.partner.FinishTask;
import app.sdk.fota.task.partner.PartnerCheckIntegrityStorage;
import app.sdk.fota.task.partner.PartnerEraseCmd;
import app.sdk.fota.task.partner.PartnerProgramStage;
import app.sdk.fota.task.partner.PartnerStartTransaction;
import bt.core.linker.BluetoothLinker;
import app.host.HostStateListener;
import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;

import java.util.HashMap;

public class FotaManager2 extends FotaManager {

    private static final String TAG = "AirohaFotaMgrEx1562";

    FotaListener listener;

    private String leftFilePath;

    /**
     * Receives every progress, status, error and completion report this class produces; callbacks
     * added through addCallback are registered on it.
     */
    private FotaHelper fotaHelper =  FotaHelper.getInstance();
    /**
     * Action being carried out in pair mode, with UNKNOWN meaning none; notifyDualAction, cancel
     * and startCommitProcess set it, and the listener and state handlers read it to decide the
     * next step.
     */
    private FotaAction dualAction = FotaAction.UNKNOWN;
    /**
     * Single-device counterpart of dualAction, with the same meaning for UNKNOWN.
     */
    private FotaCommand singleAction = FotaCommand.UNKNOWN;

    private String fileSystemPath;
    /**
     * In single mode rightFilePath holds the image from setFilePath and leftFilePath stays null;
     * in pair mode rightFilePath and leftFilePath are the two image files, and a null
     * rightFilePath with fileSystemPath set makes a restore send only the file system file.
     */
    private String rightFilePath;
    public FotaManager2(String address, BluetoothLinker manager, ConnectionConfig connectionConfig) {
        super(address, manager);
        // destroy releases the notifier's listeners.
        addListener(TAG, listener = new FotaListener() {
            @Override
            public void onAvailableSingleActionUpdated(FotaCommand action) {
            }

            @Override
            public void onAvailableDualActionUpdated(FotaAction action) {
            }

            @Override
            public void onMessageReceived(String message) {

                logger.d(TAG, "mActingSingleAction= " + singleAction);
                logger.d(TAG, "mActingDualAction= " + dualAction);
                // A message ends the run only when a completion or cancel is pending, and the pair
                // completion is checked before the single one. Both completion branches clear
                // fotaRunning, the paths and FotaTask.sending before reporting completion.
                // Messages arriving while no such action is pending are ignored.
                if (FotaAction.FotaComplete == dualAction) {
                    fotaRunning = false;
                    rightFilePath = null;
                    leftFilePath = null;
                    fileSystemPath = null;
                    FotaTask.sending = false;
                    dualAction = FotaAction.UNKNOWN;
                    fotaHelper.notifyCompleted();
                    logger.d(TAG, "mActingDualAction= " + dualAction);
                } else if (FotaCommand.FotaComplete == singleAction) {
                    fotaRunning = false;
                    rightFilePath = null;
                    leftFilePath = null;
                    fileSystemPath = null;
                    FotaTask.sending = false;
                    singleAction = FotaCommand.UNKNOWN;
                    fotaHelper.notifyCompleted();
                    logger.d(TAG, "mActingSingleAction= " + singleAction);
                } else if (FotaCommand.Cancel == singleAction || FotaAction.Cancel == dualAction) {
                    fotaRunning = false;
                    rightFilePath = null;
                    leftFilePath = null;
                    fileSystemPath = null;
                    singleAction = FotaCommand.UNKNOWN;
                    dualAction = FotaAction.UNKNOWN;
                    fotaHelper.notifyStatus(FotaStatus2.USER_CANCELLED);
                }
            }

            @Override
            public void onFileSystemVersionReceived(DeviceRole2 role, String version) {
            }

            @Override
            public void onSingleFotaInfoReceived(FotaInfo2 fotaInfo) {
                // The code treats info type 2 as the agent being on the right side and passes that
                // flag to FotaHelper; the pair handler below does the same with role 2.
                boolean rightSide = fotaInfo.type == 2;
                fotaHelper.notifyAgentChannel(rightSide);
            }

            @Override
            public void onDualFotaInfoReceived(DualFotaInfo dualFotaInfo) {
                boolean rightSide = dualFotaInfo.role == 2;
                fotaHelper.notifyAgentChannel(rightSide);
            }

            @Override
            public void onFileSystemTypeReceived(boolean isReady) {
            }

            @Override
            public void onResponseReceived(byte id, int progress) {
            }

            @Override
            public void onStateReceived(String reason) {
                // Any state report is surfaced as INTERRUPTED, and the reason text is not
                // forwarded.
                fotaHelper.notifyStatus(FotaStatus2.INTERRUPTED);
            }

            @Override
            public void onEventReceived(int type, int code, String detail) {
                // Only the type and code reach FotaHelper; the detail text is dropped.
                fotaHelper.notifyError(type, code);
            }

            @Override
            public void onInfoReceived(String info) {
            }
        });
    }

    @Override
    protected void onStateChanged(int state) {
        logger.d(TAG, "handleQueriedStates()");
        logger.d(TAG, "queryState= " + state);

        // Pair mode is handled by onDualInfoReady, so single-device state codes are ignored there.
        if (dualMode) {
            return;
        }

        // dispatch on the FOTA state code queried from the agent
        switch (state) {
            // For code 257, a pending file system update comes first. Otherwise an auto reconnect
            // queues a StartTransaction and marks completion as pending, and in all other cases a
            // fresh StartFota is requested.
            case 257:
                if (needUpdateFileSystem) {
                    notifier.notifySingleActionChanged(FotaCommand.RestoreNewFileSystem);
                    notifySingleAction(FotaCommand.RestoreNewFileSystem);
                }
                else if (autoReconnect) {
                    mStagesQueue.offer(new StartTransaction(this));
                    notifySingleAction(FotaCommand.FotaComplete);
                }
                else {
                    notifySingleAction(FotaCommand.StartFota);
                }
                break;
            case 258:
                fotaHelper.notifyStatus(FotaStatus2.DEVICE_CANCELLED_FOTA_FAIL);
                break;
            // Code 65535 acts only while a run is in progress or an action is pending. After a
            // Reset it means completion; otherwise the update is restarted.
            case 65535:
                if (fotaRunning || FotaCommand.UNKNOWN != singleAction) {
                    if (FotaCommand.Reset == singleAction) {
                        notifySingleAction(FotaCommand.FotaComplete);
                    } else {
                        notifySingleAction(FotaCommand.StartFota);
                    }
                }
                break;
            // Right after start busy is true, so the first query resumes the file system restore.
            // A later query, with busy false, announces Reset as the next action and reports that
            // the device is ready to commit.
            case 546:
                if (busy) {
                    busy = false;
                    notifySingleAction(FotaCommand.RestoreNewFileSystem);
                } else {
                    notifier.notifySingleActionChanged(FotaCommand.Reset);
                    fotaHelper.notifyReadyToCommit();
                }
                break;
            // Same busy rule as the case above, but here the first query resumes the image update
            // and a later one announces Commit.
            case 529:
                if (busy) {
                    busy = false;
                    notifySingleAction(FotaCommand.StartFota);
                } else {
                    notifier.notifySingleActionChanged(FotaCommand.Commit);
                    fotaHelper.notifyReadyToCommit();
                }
                break;
            // Any code not listed above starts a fresh update.
            default:
                notifySingleAction(FotaCommand.StartFota);
                break;
        }

    }

    @Override
    protected void onDualInfoReady() {
        logger.d(TAG, "handleTwsQueriedStates()");
        logger.d(TAG, "mAgentFotaState= " + agentStateCode);
        logger.d(TAG, "mPartnerFotaState= " + partnerStateCode);
        logger.d(TAG, "mActingDualAction= " + dualAction);

        // Both devices must report the same code; any mismatch falls to the final branch and
        // starts a fresh update.
        if (agentStateCode == 257 && partnerStateCode == 257) {
            if (!needUpdateFileSystem) {
                if (autoReconnect) {
                    mStagesQueue.offer(new PartnerStartTransaction(this));
                    mStagesQueue.offer(new StartTransaction(this));
                    notifyDualAction(FotaAction.FotaComplete);
                } else {
                    notifyDualAction(FotaAction.StartFota);
                }
            } else if (fotaRunning || FotaAction.UNKNOWN != dualAction) {
                notifier.notifyDualActionChanged(FotaAction.RestoreNewFileSystem);
                notifyDualAction(FotaAction.RestoreNewFileSystem);
            } else {
                dualAction = FotaAction.StartFota;
            }
        } else if (agentStateCode == 65535 && partnerStateCode == 65535) {
            if (fotaRunning || FotaAction.UNKNOWN != dualAction) {
                if (FotaAction.Reset == dualAction) {
                    notifyDualAction(FotaAction.FotaComplete);
                } else {
                    notifyDualAction(FotaAction.StartFota);
                }
            }
        } else if (agentStateCode == 785 && partnerStateCode == 785) {
            // Code 785 follows the single-device commit case: busy resumes the update. Otherwise
            // the partner is shown at 50 when a file system update is still due, or at 100 when
            // not, and commit readiness is reported.
            if (busy) {
                busy = false;
                notifyDualAction(FotaAction.StartFota);
            } else {
                if (needUpdateFileSystem) {
                    fotaHelper.notifyProgress(DeviceRole2.PARTNER, 50);
                } else {
                    fotaHelper.notifyProgress(DeviceRole2.PARTNER, 100);
                }
                fotaHelper.notifyReadyToCommit();
            }
        } else if (agentStateCode == 802 && partnerStateCode == 802) {
            if (busy) {
                busy = false;
                notifyDualAction(FotaAction.RestoreNewFileSystem);
            } else {
                fotaHelper.notifyProgress(DeviceRole2.PARTNER, 100);
                fotaHelper.notifyReadyToCommit();
            }
        } else {
            notifyDualAction(FotaAction.StartFota);
        }
    }


    @Override
    protected void onStageCompleted(DeviceRole2 role, FotaStage task, int completedBlocks, int totalBlocks) {
        // Converts the stage's block counts into a 0-100 percentage per role inside the window
        // from calculateProgressRange; a window with base -1 means this stage reports nothing.
        byte id = role.getId();
        ProgressRange range = calculateProgressRange(id, task);
        if (range.base < 0) {
            return;
        }

        int currentProgress;
        if (task instanceof EraseFlashPartition || task instanceof PartnerEraseCmd) {
            // Example: with ackCounts 4, totalBlocks 10 and completedBlocks 8 in the window 0-25,
            // (8+4-10)/4*25 gives 12.5, which is cut to 12.
            currentProgress = (int) (range.base + (float) (completedBlocks + FotaTask.ackCounts[id] - totalBlocks) / FotaTask.ackCounts[id] * range.span);
        } else if (task instanceof AgentProgramStage || task instanceof PartnerProgramStage) {
            // Example: with retryCounts 12, totalBlocks 20 and completedBlocks 14 in the window
            // starting at 25 with span 74, 25 + 6/12*74 gives 62.
            currentProgress = (int) (range.base + (float) (completedBlocks + FotaTask.retryCounts[id] - totalBlocks) / FotaTask.retryCounts[id] * range.span);
        } else {
            currentProgress = (int) (range.base + (float) completedBlocks / totalBlocks * range.span);
        }

        // Progress is forwarded only while an update or restore is the acting action, so commit,
        // reset and cancel stages send nothing.
        if (dualAction == FotaAction.StartFota ||
                dualAction == FotaAction.RestoreNewFileSystem ||
                singleAction == FotaCommand.RestoreNewFileSystem ||
                singleAction == FotaCommand.StartFota) {
            // with a file system update the image takes the first half, the file system the second
            if (needUpdateFileSystem && (fileSystemPath != null || isTwsEnabled())) {
                // Example: 62 becomes 31 for the image. When rightFilePath is null and
                // fileSystemPath is set, the same stage reports 81 instead.
                currentProgress /= 2;
                if (rightFilePath == null && fileSystemPath != null) {
                    currentProgress += 50;
                }
            }


            logger.d(TAG, "role:" + role + ", convertedProgress: " + currentProgress);
            fotaHelper.notifyProgress(role, currentProgress);
        }
    }

    @Override
    protected void onDisconnected() {
        fotaHelper.notifyDisconnected();
        // With auto reconnect the actions are kept, so the state handlers after reconnection can
        // still see a pending Reset or FotaComplete.
        if(!autoReconnect) {
            singleAction = FotaCommand.UNKNOWN;
            dualAction = FotaAction.UNKNOWN;
        }
    }

    public void addCallback(String tag, FotaCallback callback) {
        fotaHelper.addCallback(tag, callback);
    }

    /**
     * Cancel is recorded before the parent cancel runs, so the listener's cancel branch can clear
     * state and report USER_CANCELLED when the next message arrives.
     */
    public void cancel() {
        logger.d(TAG, "Cancel()");
        if (dualMode) {
            dualAction = FotaAction.Cancel;
            cancelDualFota();
        } else {
            singleAction = FotaCommand.Cancel;
            cancelSingleFota();
        }
    }
    /**
     * Percent window for one stage: base is where the stage starts and span is how many points it
     * covers.
     */
    class ProgressRange {
        int base;
        int span;

        public ProgressRange(int base, int range) {
            this.base = base;
            this.span = range;
        }
    }

    /**
     * Splits 0-100 between erase and program using the per-role counts in FotaTask. Example: with
     * ackCounts 4 and retryCounts 12, base is 4/16*100 = 25, so erase covers 0-25 and program
     * 25-99 (span 74). The check, size and finish stages share the last point, starting at 99.
     */
    ProgressRange calculateProgressRange(int id, FotaStage stage) {
        int base = 0;

        // When ackCounts is 1 or less, base stays 0 and the erase stages get no window.
        if (FotaTask.ackCounts[id] > 1) {
            base = (int) ((float) (FotaTask.ackCounts[id]) / (FotaTask.retryCounts[id] + (float) FotaTask.ackCounts[id]) * 100);
        }

        if (stage instanceof EraseFlashPartition) {
            if (FotaTask.ackCounts[id] > 1) {
                return new ProgressRange(0, base);
            }
        } else if (stage instanceof AgentProgramStage) {
            return new ProgressRange(base, 99 - base);
        } else if (stage instanceof PartnerEraseCmd) {
            if (FotaTask.ackCounts[id] > 1) {
                return new ProgressRange(0, base);
            }
        } else if (stage instanceof PartnerProgramStage) {
            return new ProgressRange(base, 99 - base);
        } else if (stage instanceof CheckIntegrityStorage) {
            return new ProgressRange(99, 1);
        } else if (stage instanceof PartnerCheckIntegrityStorage) {
            return new ProgressRange(99, 1);
        } else if (stage instanceof AgentSizeCmd) {
            return new ProgressRange(99, 1);
        } else if (stage instanceof FinishTask) {
            return new ProgressRange(99, 1);
        }
        // Stages not listed above, and erase stages with at most one ack count, get base -1, which
        // makes onStageCompleted skip reporting.
        return new ProgressRange(-1, 0);
    }

    /**
     * Records the next pair action and, when forceReset allows it, starts the action one second
     * later on the main looper. FotaComplete is only stored so the listener can finish the run.
     * TwsCommit with TWS enabled is neither stored nor started.
     */
    void notifyDualAction(FotaAction actionEnum) {
        logger.d(TAG, "notifyDualAction");
        logger.d(TAG, "actionEnum= " + actionEnum);
        logger.d(TAG, "mActingDualAction= " + dualAction);
        logger.d(TAG, "gIsDoingCommit= " + FotaTask.sending);

        if (FotaAction.FotaComplete == actionEnum) {
            dualAction = actionEnum;
            logger.d(TAG, "wait for reset FOTA state");
            return;
        }
        if (FotaAction.TwsCommit == actionEnum && isTwsEnabled()) {
            logger.d(TAG, "wait for user trigger commit");
            return;
        }


        dualAction = actionEnum;
        logger.d(TAG, "mIsFlashOperationAllowed= " + forceReset);
        // Without forceReset the action stays recorded, nothing is flashed, and INTERRUPTED is
        // reported.
        if (!forceReset) {
            fotaHelper.notifyStatus(FotaStatus2.INTERRUPTED);
        }
        else {
            dualFotaConfig.action = dualAction;
            new Handler(FotaUtils.getContext().getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This check runs after the delay, so it reads dualAction as it is at
                            // that moment, while actionEnum is the value that was passed in.
                            if (FotaAction.StartFota == actionEnum ||
                                    FotaAction.RestoreNewFileSystem == dualAction) {
                                logger.d(TAG, "mIsAgentRightSide = " + agentRightSide);
                                logger.d(TAG, "mActingDualAction = " + dualAction);
                                String agentPath;
                                String partnerPath;
                                // A restore with no image path sends fileSystemPath to both
                                // devices; every other case becomes StartFota using the two image
                                // paths.
                                if (rightFilePath == null && FotaAction.RestoreNewFileSystem == dualAction) {
                                    leftFilePath = null;
                                    agentPath = fileSystemPath;
                                    partnerPath = fileSystemPath;
                                } else {
                                    dualAction = FotaAction.StartFota;
                                    dualFotaConfig.action = dualAction;
                                    agentPath = rightFilePath;
                                    partnerPath = leftFilePath;
                                }
                                logger.d(TAG, "filePath_R = " + agentPath);
                                logger.d(TAG, "filePath_L = " + partnerPath);
                                // Both paths must be set before the update starts, and
                                // FotaTask.sending is cleared first.
                                if (agentPath != null && partnerPath != null) {
                                    FotaTask.sending = false;
                                    // agentRightSide decides which path is passed first to
                                    // startDualFota.
                                    if (agentRightSide) {
                                        startDualFota(agentPath, partnerPath, dualFotaConfig);
                                    } else {
                                        startDualFota(partnerPath, agentPath, dualFotaConfig);
                                    }
                                } else {
                                    logger.d(TAG, "Error: FilePath is null");
                                    // A restore with no path while FotaTask.sending is true counts
                                    // as finished and is reported completed; other null cases only
                                    // write to the log.
                                    if (FotaAction.RestoreNewFileSystem == dualAction && FotaTask.sending) {
                                        dualAction = FotaAction.UNKNOWN;
                                        FotaTask.sending = false;
                                        fotaHelper.notifyCompleted();
                                        logger.d(TAG, "mActingDualAction= " + dualAction);
                                    }
                                }
                            }
                        }
                    }, 1000L);

        }
    }



    /**
     * Single-device counterpart of notifyDualAction, with the same FotaComplete wait, the same
     * hold on Commit when TWS is enabled, the same forceReset check and the same one-second
     * delayed start.
     */
    void notifySingleAction(FotaCommand actionEnum) {
        logger.d(TAG, "actionEnum= " + actionEnum);
        logger.d(TAG, "mActingSingleAction= " + singleAction);

        if (FotaCommand.FotaComplete == actionEnum) {
            singleAction = actionEnum;
            logger.d(TAG, "wait for reset FOTA state");
            return;
        }
        if (FotaCommand.Commit == actionEnum && isTwsEnabled()) {
            logger.d(TAG, "wait for user trigger commit");
            return;
        }

        singleAction = actionEnum;

        logger.d(TAG, "mIsFlashOperationAllowed= " + forceReset);
        if (!forceReset) {
            fotaHelper.notifyStatus(FotaStatus2.INTERRUPTED);
        }
        else {
            singleFotaConfig.command = singleAction;
            new Handler(FotaUtils.getContext().getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String filePath;

                            // After the delay, a restore with no image uses fileSystemPath and
                            // anything else becomes StartFota using rightFilePath; the file is
                            // always sent to the agent role.
                            if (rightFilePath == null && FotaCommand.RestoreNewFileSystem == singleAction) {
                                leftFilePath = null;
                                filePath = fileSystemPath;
                            } else {
                                singleAction = FotaCommand.StartFota;
                                singleFotaConfig.command = singleAction;
                                filePath = rightFilePath;
                            }

                            if (filePath != null) {
                                startSingleFota(filePath, singleFotaConfig, DeviceRole2.AGENT.getId());
                            }
                            else {
                                logger.d(TAG, "FOTA file path is null!");
                            }
                        }
                    }, 1000L);
        }
    }

    /**
     * Single-device setup: the image goes into rightFilePath, which the single start reads, and
     * leftFilePath is cleared.
     */
    public void setFilePath(String binFilePath, String fileSystemFilePath) {
        logger.d(TAG, "setFilePath");
        logger.d(TAG, "binFilePath = " + binFilePath);
        logger.d(TAG, "fileSystemPath = " + fileSystemFilePath);
        rightFilePath = binFilePath;
        leftFilePath = null;
        fileSystemPath = fileSystemFilePath;
    }
    public void setFilePaths(String rightFilePath, String leftFilePath, String fileSystemPath) {
        logger.d(TAG, "setFilePath");
        logger.d(TAG, "rightFilePath = " + rightFilePath);
        logger.d(TAG, "leftFilePath = " + leftFilePath);
        logger.d(TAG, "fileSystemPath = " + fileSystemPath);
        this.rightFilePath = rightFilePath;
        this.leftFilePath = leftFilePath;
        this.fileSystemPath = fileSystemPath;
    }

    public void start(ConnectionConfig connectionConfig, int batteryThreshold, boolean backgroundFota, boolean isTwsMode, boolean isAgentOnly) {
        // Passes a fixed block size of 2048 to startInternal.
        startInternal(connectionConfig, batteryThreshold, backgroundFota, isTwsMode, isAgentOnly, 2048);
    }

    void startInternal(ConnectionConfig connectionConfig, int batteryThreshold, boolean backgroundFota, boolean isTwsMode, boolean isAgentOnly, int fixBlockSize) {
        logger.d(TAG, "start()");
        this.address = connectionConfig.getName();

        // isTwsMode chooses pair or single handling, while backgroundFota is the value
        // setTwsEnabled receives, and that flag is what holds Commit and TwsCommit in the notify
        // methods.
        dualMode = isTwsMode;
        setTwsEnabled(backgroundFota);

        dualFotaConfig.batteryThreshold = batteryThreshold;
        singleFotaConfig.batteryThreshold = batteryThreshold;

        // Clearing both actions and the stage queue keeps a previous run from steering the state
        // handlers.
        dualAction = FotaAction.UNKNOWN;

        singleAction = FotaCommand.UNKNOWN;

        clearStageQueue();

        // busy makes the first state query after start resume the update instead of reporting
        // commit readiness; the state handlers clear it.
        busy = true;
        fotaRunning = true;
        // An existing connection is queried at once; otherwise a new link is created with
        // hostStateListener registered under TAG.
        if (FotaUtils.isConnected(this.address)) {
            queryAfterConnected();
        } else {
            HashMap<String, HostStateListener> mClientListenerSet = new HashMap<>();
            mClientListenerSet.put(TAG, this.hostStateListener);
            switch (connectionConfig.getType()) {
            case SPP:
                this.hostLink = FotaUtils.createSppLink((SppConfig) connectionConfig, mClientListenerSet);
                break;
            case GATT:
                this.hostLink = FotaUtils.createGattLink((GattConfig) connectionConfig, mClientListenerSet);
                break;
            // Any other connection type creates no link and leaves hostLink as it was.
            default:
                break;
            }
            if (this.hostLink != null) {
                this.hostLink.addEventListener(TAG, this.hostStateListener);
                this.hostLink.addDataListener(TAG, this.hostDataListener);
            }
        }
    }

    public void startCommitProcess(int batteryThreshold) {
        logger.d(TAG, "startCommitProcess: batteryThrd= " + batteryThreshold);
        logger.d(TAG, "mAgentFotaState: " + agentStateCode);

        if (dualMode) {
            // The agent's last queried code chooses the path: 785 in pair mode or 529 in single
            // mode means commit, and any other code means reset. The image paths are cleared
            // before a commit, so a later restore picks fileSystemPath.
            if (agentStateCode == 785) {
                rightFilePath = null;
                leftFilePath = null;
                dualAction = FotaAction.TwsCommit;
                restartTwsCommit(batteryThreshold);
            } else {
                dualAction = FotaAction.Reset;
                restartTwsReset(batteryThreshold);
            }
        } else {
            if (agentStateCode == 529) {
                rightFilePath = null;
                leftFilePath = null;
                singleAction = FotaCommand.Commit;
                restartSingleCommit(batteryThreshold);
            } else {
                singleAction = FotaCommand.Reset;
                restartSingleReset(batteryThreshold);
            }
        }

        // The agent becomes the default target whichever path was taken.
        defaultTarget = DeviceRole2.AGENT;
    }

    @Override
    public void destroy() {
        logger.e(TAG, "destroy()");
        // The parent teardown removes the link listeners and releases the notifier's listeners,
        // this one included.
        super.destroy();
    }

}
