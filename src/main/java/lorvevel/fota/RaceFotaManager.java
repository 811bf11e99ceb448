/*
 * Runs a firmware update of one device, or of an agent and partner pair, as a queue of stages that
 * talk to the device over a HostConnection. A start method fills stageQueue and startStageQueue
 * polls and starts the first stage. From then on hostDataListener hands each matching response to
 * currentStage and either sends that stage's next command or, once it completes, drops the stages
 * it marks as skipped and starts the next one. A one-shot response timer, a ping timer and a
 * long-packet polling thread run alongside; they call retryAction or sendPing, or poll the stage's
 * command queue. packetLock keeps packet handling, ping stopping and the posted cancel commit from
 * overlapping, while timerLock and longPacketLock guard the timer fields.
 */
package lorvevel.fota;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.params.DualFotaParams;
import lorvevel.fota.params.SingleFotaParams;
import lorvevel.fota.stage.FotaStage;
import lorvevel.fota.stage.FotaStage.StageType;
import lorvevel.fota.stage.StageGroup;
import lorvevel.fota.stage.common.BatteryStage;
import lorvevel.fota.stage.common.CommitStage;
import lorvevel.fota.stage.common.GetVersionStage;
import lorvevel.fota.stage.common.ModeStage;
import lorvevel.fota.stage.common.PingStage;
import lorvevel.fota.stage.common.PowerCheckStage;
import lorvevel.fota.stage.common.QueryStatusStage;
import lorvevel.fota.stage.common.RaceCommandStage;
import lorvevel.fota.stage.dual.CompareGroup;
import lorvevel.fota.stage.dual.DataStage;
import lorvevel.fota.stage.dual.EraseGroup;
import lorvevel.fota.stage.dual.ProgramStage;
import lorvevel.fota.stage.dual.ReadStateStage;
import lorvevel.fota.stage.dual.RhoStage;
import lorvevel.fota.stage.dual.StateSyncStage;
import lorvevel.fota.stage.dual.TwsCommitStage;
import lorvevel.fota.stage.dual.VerifyStage;
import lorvevel.fota.stage.dual.WaitStage;
import lorvevel.fota.stage.single.InitStage;
import lorvevel.fota.stage.single.ProgramGroup;
import lorvevel.fota.stage.single.ReadStatusStage;
import lorvevel.fota.stage.single.ResumeEraseGroup;
import lorvevel.fota.stage.single.SingleCommitStage;
import lorvevel.fota.stage.single.SingleInfoStage;
import app.fota.core.stage.StageHost;
import app.fota.tws.program.TwsProgramDiffStage;
import bt.core.linker.BluetoothLinker;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler.TxData;
import app.transport.AbstractTransport;
import app.bytes.HexUtils;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every stage is built with this manager as its StageHost; the manager holds one current stage (or
 * null) plus a queue of the stages still to run.
 */
@SuppressWarnings({"WeakerAccess"}) public class RaceFotaManager implements StageHost {
	protected LorvevelLogger logger = LorvevelLogger.getInstance();
	protected HostConnection hostConnection;
	protected Context context;
	protected BluetoothLinker lorvevelManager;
	private FotaCallback2 callback = FotaCallback2.getInstance();
	protected Queue<FotaStage> stageQueue;
	private Timer rspTimer;
	private TimerTask rspTimerTask;
	private Timer pingTimer;
	private TimerTask pingTask;
	private LongPacketTimer longPacketTimer;
	protected FotaStage currentStage;
	// Each starts at 0xFFFF until setHistoryState or handleDualDevicesState stores a two-byte
	// state taken from a response; volatile, so a read on another thread sees the latest write.
	protected volatile int historyState = 0xFFFF;
	protected volatile int agentState = 0xFFFF;
	protected volatile int partnerState = 0xFFFF;
	// Picks the quantity byte sendStatusCommand sends and is passed to every CommitStage; the dual
	// start methods set it to true, the single ones to false.
	protected boolean isDual = false;
	private boolean dualReady;
	private String agentVersion;
	private String partnerVersion;
	// After a start method, either fotaStream holds one combined image or agentStream and
	// partnerStream hold one image each; useRegionBlocks tells the cases apart by agentStream.
	private InputStream fotaStream;
	private InputStream agentStream;
	private InputStream partnerStream;
	protected SingleFotaParams singleFotaParams = new SingleFotaParams();
	protected DualFotaParams dualFotaParams = new DualFotaParams();
	// Set from the start parameters or from the WithBattery commit overloads, and returned by
	// getBatteryThreshold.
	protected int batteryThreshold;
	protected boolean enabled = true;
	private int addressFilter = 0xFF;
	private int errorCount = 0;
	private int stateCode = 0;
	private byte respType = -1;
	// Reset to 0 by startStageQueue, and by resetStageQueue when a queue already existed; raised
	// by one for each completed stage, plus the number of stages that stage skipped.
	protected int completedStageCount;
	// In milliseconds: restartRspTimer uses responseTimeout as the one-shot response wait and
	// LongPacketTimer as its total budget; packetTimeout is the length of one LongPacketTimer
	// polling window.
	private int responseTimeout = 9000;
	private int packetTimeout = 350;
	private boolean syncMode = false;
	// LongPacketTimer polls another command only while the current stage has fewer than this many
	// responses outstanding.
	private int maxCmdRetry = 1;
	// Set when a cancel arrives during a role handover; the cancel commit is then held back and
	// run by onHostInitialized after the link comes back.
	protected boolean cancelPending = false;
	// While rhoInProgress or committing is true, a disconnect reopens the link instead of ending
	// the update, and cancelFotaInternal returns at once while committing.
	protected boolean rhoInProgress = false;
	protected boolean committing = false;
	// Set when the device sends its cancel request; each packet after that is refused until a
	// start or query method clears it.
	protected boolean resetPending = false;
	// Read by queryDualFotaInfo to leave out both battery stages; set after a reconnection that
	// followed a role handover.
	protected boolean skipBatteryQuery = false;
	// packetLock serialises packet handling with stopPingTimerTask and the posted cancel commit;
	// timerLock guards the response and ping timers; longPacketLock guards longPacketTimer.
	ReentrantLock packetLock = new ReentrantLock();
	ReentrantLock timerLock = new ReentrantLock();
	ReentrantLock longPacketLock = new ReentrantLock();
	// Counts startRho calls; the fourth call fails with RHO_FAIL instead of queuing another
	// RhoStage.
	protected int rhoCount = 0;
	// Flipped by startRho, reset to AGENT by a cancel, and passed to notifyProgress.
	public DeviceRole2 currentRole = DeviceRole2.AGENT;
	protected volatile boolean fotaRunning = false;
	String deviceId;

	RaceFotaManager(String addr, BluetoothLinker mgr) {
		this.deviceId = addr;
		this.lorvevelManager = mgr;
		// The HostConnection for this address comes from the linker; all sending and both
		// listeners go through it.
		this.hostConnection = lorvevelManager.getHost(addr);
		this.context = lorvevelManager.getContext();

		// The listener fields are instance initializers, so they are already set when this
		// constructor registers them, even though they are declared later in the file. destroy
		// removes them under the same key.
		if(!hostConnection.addEventListener("LorvevelRaceFotaMgr", hostStateListener))
			logger.e("LorvevelRaceFotaMgr", "failed to addHostStateListener");

		if(!hostConnection.addDataListener("LorvevelRaceFotaMgr", hostDataListener))
			logger.e("LorvevelRaceFotaMgr", "failed to addHostDataListener");
	}

	protected HostPacketListener hostDataListener = new HostPacketListener() {
		@Override public void onHostScheduleTimeout(TxData txData) {}

		// Returns false when the packet is refused (reset pending, device cancel request, or no
		// stage waiting for it) and true when a stage consumed it, the lock wait timed out or an
		// exception was logged.
		@Override public boolean onHostPacketReceived(byte[] data) {
			logger.d("LorvevelRaceFotaMgr", "onHostPacketReceived");

			try {
				// A free lock is taken at once; otherwise the packet waits up to 5 s, and if the
				// lock is still busy it is dropped and reported as handled.
				if(!packetLock.tryLock()) {
					if(!packetLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
						return true;
					}
				}

				// Once the device has cancelled, the handover and commit flags are cleared again
				// so a later disconnect reports the end instead of reopening.
				if(resetPending) {
					committing = false;
					rhoInProgress = false;
					skipBatteryQuery = false;
					return false;
				}
				// The id comes from data[4] and data[5], the type from data[1]; a packet shorter
				// than six bytes throws here and ends in the catch, which returns true.
				int receivedRaceId = HexUtils.bytesToIntBE(data[5], data[4]);
				int raceType = data[1];

				// The device's own cancel stops both timers and sets resetPending, so no stage
				// sees this or any later packet.
				if(isDeviceCancelRequest(receivedRaceId, data, raceType)) {
					resetPending = true;
					committing = false;
					rhoInProgress = false;
					skipBatteryQuery = false;
					stopLongPacketTimer();
					stopRspRelatedTimer();
					return false;
				}

				// handleResponse gets every packet that passed the checks above, before any stage
				// matching, whether or not a stage is waiting.
				int RaceEventType = 6;
				handleResponse(data, raceType, receivedRaceId, RaceEventType);

				if(currentStage == null) {
					logger.d("LorvevelRaceFotaMgr", "mCurrentStage == null");
				} else if(!currentStage.isWaitingResp()) {
					logger.d("LorvevelRaceFotaMgr", "mIsWaitingResp == false");
				} else {
					logger.d("LorvevelRaceFotaMgr", "[received] raceId: " + String.format("%04X", receivedRaceId) + ", raceType: " + String.format("%02X", raceType));
					logger.d("LorvevelRaceFotaMgr", "mCurrentStage is " + currentStage.getErrorSource());

					// A stopped stage does not handle its response; the match only starts a cancel
					// commit, unless a cancel is pending, in which case onHostInitialized runs
					// that commit.
					if(currentStage.isExpectedResp(receivedRaceId, raceType, data)) {
						if(currentStage.isStopped()) {
							if(!cancelPending) {
								startCommit((byte)0);
							}
							return true;
						}

						currentStage.handleResp(receivedRaceId, data, raceType);

						// A response whose status is not success returns here without touching the
						// response timer, so the timer keeps running.
						if(!currentStage.isRespStatusSuccess()) return true;

						// During a role handover the response timer is left running.
						if(!rhoInProgress) {
							stopRspRelatedTimer();
						}
						int completedTaskCount;
						int totalTaskCount;

						// On a stage error the stage is stopped, listeners are told, status byte 1
						// is sent and the queue does not advance.
						if(currentStage.isErrorOccurred()) {
							currentStage.stop();
							callback.notifyStageError(currentStage.getErrorSource(), currentStage.getErrorCode(), currentStage.getErrorDetail());
							sendStatusCommand((byte)1);
							return true;
						} else {
							completedTaskCount = currentStage.getCompletedTaskCount();
							totalTaskCount = currentStage.getTotalTaskCount();
						}
						if(currentStage.isCompleted()) {
							logger.d("LorvevelRaceFotaMgr", "Completed: " + currentStage.getClass().getSimpleName());
							++completedStageCount;
							notifyProgress(currentRole, currentStage, completedTaskCount, totalTaskCount);
							String preStage = currentStage.getClass().getSimpleName();

							// With the dual flow, if the erase group reports All_stages with its 8
							// skip targets, completedStageCount rises by 1 + 8 = 9 here.
							LinkedList<StageGroup> li = null;
							StageType st = currentStage.getSkipType();
							if(st != StageType.None) {
								li = currentStage.getSkippedStages(currentStage.getSkipType());
								if(li != null) {
									completedStageCount += li.size();
								}
								if(currentStage.getSkipType() == StageType.All_stages) {
									callback.notifySkipAllStages();
								}
							}
							// Drop the skipped stages from the remaining queue
							switch(st) {
								case None:
									break;
								case Compare_stages:
								case Erase_stages:
								case Program_stages:
								case CompareErase_stages:
								case Partner_Erase_stages: {
									stageQueue = buildStageQueue(st);
									break;
								}
								// For this type the queue is rebuilt only when the stage has a
								// skip list for it; otherwise the remaining queue runs unchanged.
								case Single_StateUpdate_stages:
									if(li != null) {
										stageQueue = buildStageQueue(st);
									}
									break;
								case All_stages: {
									// Without a skip list the listeners only hear that the flow
									// was interrupted, and the remaining queue is still polled
									// below.
									if(li == null) {
										callback.notifyInterrupted("Interrupted: all partitions are the same, skip the other stages.");
									} else {
										stageQueue = buildStageQueue(st);
									}
									break;
								}
							}
							// Start the next stage
							currentStage = stageQueue.poll();
							if(currentStage != null) {
								callback.notifyStatus("Started: " + currentStage.getClass().getSimpleName());
								currentStage.start();
							} else {
								callback.notifyCompleted("Completed:" + preStage);
							}
							// The scheduler is unlocked after the next stage has started, whether
							// or not one was left.
							hostConnection.unlockScheduler("LorvevelFOTA");
						} else {
							// An incomplete stage reports progress and sendNextCmd decides whether
							// to send its next command now.
							notifyProgress(currentRole, currentStage, completedTaskCount, totalTaskCount);
							sendNextCmd(raceType);
						}

						return true;
					} else {
						logger.d("LorvevelRaceFotaMgr", "not the expected race ID or Type");
					}
				}
				return false;
			} catch(Exception e) {
				logger.e(e);
			} finally {
				// The guard matters because the early return above can leave this thread without
				// the lock, and unlocking a lock not held throws IllegalMonitorStateException.
				if(packetLock.isHeldByCurrentThread()) packetLock.unlock();
			}
			return true;
		}
	};

	protected HostStateListener hostStateListener = new HostStateListener() {
		@Override public void onHostConnected() {
			// The frame format is set before init, so init runs with H4 framing.
			hostConnection.setParserType(AbstractTransport.FrameFormat.H4);
			hostConnection.init();
		}

		@Override public void onHostWaitingConnectable() {}

		// Stops all three timers (stopPingTimerTask also stops the current stage), turns
		// long-packet mode off and drops the queue. A drop during a handover or commit reopens the
		// link; any other drop ends the update.
		@Override public void onHostDisconnected() {
			logger.d("LorvevelRaceFotaMgr", "onHostDisconnected");
			stopPingTimerTask();
			stopLongPacketTimer();
			stopRspRelatedTimer();
			Command.setLongPacketMode(false);
			if(stageQueue != null) {
				logger.d("LorvevelRaceFotaMgr", "clear mStagesQueue");
				stageQueue.clear();
				currentStage = null;
			}
			if(rhoInProgress || committing) {
				hostConnection.reopen();
			} else {
				fotaRunning = false;
				callback.notifyDisconnected();
			}
		}

		@Override public void onHostError(int errorCode) {
			logger.d("LorvevelRaceFotaMgr", "onHostError: " + errorCode);
			fotaRunning = false;
			callback.notifyError(ErrorSource.None, FotaErrorCode.CONNECTION_ERROR);
		}

		// The queue is cleared first. A pending cancel then runs its commit and clears the
		// handover state; otherwise, if a handover, commit or update was under way, resumeFota
		// picks the update up again, with battery queries skipped after a handover.
		@Override public void onHostInitialized() {
			if(stageQueue != null) stageQueue.clear();
			if(cancelPending) {
				startCommit((byte)0);
				cancelPending = false;
				rhoInProgress = false;
				skipBatteryQuery = false;
			} else if(stageQueue != null && !stageQueue.isEmpty()) {
				logger.d("LorvevelRaceFotaMgr", "mStagesQueue is not empty");
				startRspTimer(2000);
			} else if(rhoInProgress || committing || fotaRunning) {
				if(rhoInProgress) skipBatteryQuery = true;
				resumeFota();
				rhoInProgress = false;
			}

		}
	};

	// Stops the current stage as well as the ping timer, and does it under packetLock so no packet
	// is handled halfway; if the lock stays busy for 5 s, nothing is stopped.
	protected void stopPingTimerTask() {
		logger.d("LorvevelRaceFotaMgr", "stopPingTimerTask");
		try {
			if(packetLock.tryLock() || packetLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				if(currentStage != null) {
					currentStage.stop();
				}
				if(pingTimer != null) {
					pingTimer.cancel();
					pingTimer = null;
				}
				if(pingTask != null) {
					pingTask.cancel();
					pingTask = null;
				}
			}
		} catch(Exception e) {
			logger.e(e);
		} finally {
			if(packetLock.isHeldByCurrentThread()) packetLock.unlock();
		}
	}

	// Implemented by subclasses
	protected void resumeFota() {
		throw null;
	}

	// The parameters and the static StageGroup config and option are applied before the path
	// check, so a null agent path throws only after they changed. A null partner path means one
	// combined image; a missing file is reported as FOTA_BIN_FILE_NOT_FOUND and no stage starts.
	public void startDualFota(String agentFilePath, String partnerFilePath, DualFotaParams params) {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startDualFota Ver:0.0.0.2021071926");
		logger.d("LorvevelRaceFotaMgr", "agentFilePath:" + agentFilePath);
		stopPingTimerTask();
		isDual = true;
		dualFotaParams = params;
		batteryThreshold = dualFotaParams.batteryThreshold;
		StageGroup.setStageConfig(dualFotaParams.stageConfig);
		StageGroup.setStageOption(dualFotaParams.stageOption);
		if(agentFilePath == null) {
			throw new IllegalArgumentException("file path null");
		}
		logger.d("LorvevelRaceFotaMgr", "fota bin: " + agentFilePath);
		try {
			// All three streams are cleared first, so useRegionBlocks reflects this run only.
			fotaStream = null;
			agentStream = null;
			partnerStream = null;
			if(partnerFilePath == null) {
				fotaStream = new FileInputStream(new File(agentFilePath));
			} else {
				logger.d("LorvevelRaceFotaMgr", "partnerFilePath:" + partnerFilePath);
				agentStream = new FileInputStream(new File(agentFilePath));
				partnerStream = new FileInputStream(new File(partnerFilePath));
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			callback.notifyError(ErrorSource.None, FotaErrorCode.FOTA_BIN_FILE_NOT_FOUND);
			return;
		}
		startTwsResumableFota();
	}

	// Same flow as startDualFota with in-memory images; a null agent array throws
	// IllegalArgumentException after the parameters were applied.
	public void startDualFotaBytes(byte[] agent, byte[] partner, DualFotaParams p) {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startDualFota Ver:0.0.0.2021071926");
		stopPingTimerTask();
		isDual = true;
		dualFotaParams = p;
		batteryThreshold = dualFotaParams.batteryThreshold;
		StageGroup.setStageConfig(dualFotaParams.stageConfig);
		StageGroup.setStageOption(dualFotaParams.stageOption);
		if(agent == null) {
			throw new IllegalArgumentException("file null");
		}
		// As startDualFota: no stream is left from a previous run, and a null partner image means
		// one combined image in fotaStream.
		fotaStream = null;
		agentStream = null;
		partnerStream = null;
		if(partner == null) {
			fotaStream = new ByteArrayInputStream(agent);
		} else {
			agentStream = new ByteArrayInputStream(agent);
			partnerStream = new ByteArrayInputStream(partner);
		}
		startTwsResumableFota();
	}

	public void addListener(String key, FotaEventListener l) {
		callback.addListener(key, l);
	}

	public void removeListener(String key) {
		callback.removeListener(key);
	}

	public boolean isDualReady() {
		return dualReady;
	}

	public void cancelFota() {
		cancelFotaInternal(isDual);
	}

	// Ignored while committing. During a handover it only marks cancelPending, so the posted
	// runnable does not commit and onHostInitialized does instead. Otherwise it stops the timers
	// and the current stage, empties the queue, and posts the cancel commit to the main thread.
	private void cancelFotaInternal(boolean dual) {
		if(committing) {
			logger.d("LorvevelRaceFotaMgr", "cancelFota: mIsDoingCommit = " + committing);
			return;
		}
		if(rhoInProgress) {
			cancelPending = true;
		}
		stopPingTimerTask();
		stopLongPacketTimer();
		stopRspRelatedTimer();
		if(currentStage != null) {
			logger.d("LorvevelRaceFotaMgr", "stopping: " + currentStage.getClass().getSimpleName());
			currentStage.stop();
		}
		if(stageQueue != null) {
			stageQueue.clear();
		}
		// isDual is set before the posted commit runs because CommitStage is built with it.
		isDual = dual;
		logger.d("LorvevelRaceFotaMgr", "SendCancelCmd");
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				// Under packetLock, so this commit never runs beside the one hostDataListener starts.
				packetLock.lock();
				try {
					currentRole = DeviceRole2.AGENT;
					if(!cancelPending) {
						hostConnection.unlockScheduler("LorvevelFOTA");
						startCommit((byte)0);
					}
				} finally {
					packetLock.unlock();
				}
			}
		});
	}

	// The queue is replaced by a single RhoStage, and the role is flipped only after that stage
	// has started, so it starts under the role held before the handover. On the fourth call
	// rhoCount is 4 and the update fails instead.
	public void startRho() {
		resetPending = false;
		skipBatteryQuery = false;
		rhoInProgress = true;
		stopPingTimerTask();
		resetStageQueue();
		if(++rhoCount > 3) {
			logger.e("LorvevelRaceFotaMgr", "RHO more than 3 times");
			rhoInProgress = false;
			fotaRunning = false;
			callback.notifyError(ErrorSource.None, FotaErrorCode.RHO_FAIL);
		} else {
			stageQueue.offer(new RhoStage(this));
			startStageQueue();

			if(currentRole == DeviceRole2.AGENT) {
				currentRole = DeviceRole2.PARTNER;
			} else {
				currentRole = DeviceRole2.AGENT;
			}
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setAddressFilter(int addressFilter) {
		this.addressFilter = addressFilter;
	}

	public int getAddressFilter() {
		return addressFilter;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setPacketSize(int value) {}

	public void setRespType(byte respType) {
		this.respType = respType;
	}

	@Override public byte getRespType() {
		return respType;
	}

	public void setReservedByte(byte value) {}

	public void onConnectionEvent(boolean flag) {}

	public void onStatusEvent(boolean flag) {}

	// Goes through a static setter on StageGroup, not through this manager's fields.
	public void setStageConfig(int config) {
		StageGroup.setStageConfig(config);
	}

	/**
	 * true when each bud has an image of its own (agent and partner streams), false for one image
	 * both buds take.
	 */
	@Override public boolean useRegionBlocks() {
		return agentStream != null;
	}

	public HostConnection getHostConnection() {
		return hostConnection;
	}

	@Override public void notifyStatus(String message) {
		callback.notifyStatus(message);
	}

	// Implemented by subclasses
	protected void notifyProgress(DeviceRole2 role, FotaStage stage, int completedTaskCount, int totalTaskCount) {
		throw null;
	}

	// Unlike the byte-array variant there is no null check; a null path makes new File throw
	// NullPointerException, which the catch for FileNotFoundException does not take.
	public void startSingleFota(String path, SingleFotaParams params) {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startSingleFota Ver:0.0.0.2021071926");
		logger.d("LorvevelRaceFotaMgr", "filePath:" + path);
		stopPingTimerTask();
		isDual = false;
		singleFotaParams = params;
		batteryThreshold = singleFotaParams.batteryThreshold;
		StageGroup.setStageConfig(singleFotaParams.stageConfig);
		StageGroup.setStageOption(params.stageOption);
		try {
			// No agent or partner stream is left from a previous dual run to be taken for this image.
			agentStream = null;
			partnerStream = null;
			fotaStream = new FileInputStream(new File(path));
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			callback.notifyError(ErrorSource.None, FotaErrorCode.FOTA_BIN_FILE_NOT_FOUND);
			return;
		}
		startResumableEraseProgramFota();
	}

	// Same as startSingleFota with an in-memory image; a null array throws
	// IllegalArgumentException after the parameters were applied.
	public void startSingleFotaBytes(byte[] fw, SingleFotaParams params) {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startSingleFota Ver:0.0.0.2021071926");

		stopPingTimerTask();
		isDual = false;

		singleFotaParams = params;
		batteryThreshold = singleFotaParams.batteryThreshold;
		StageGroup.setStageConfig(singleFotaParams.stageConfig);
		StageGroup.setStageOption(params.stageOption);
		if(fw == null) {
			throw new IllegalArgumentException("file null");
		}
		agentStream = null;
		partnerStream = null;
		fotaStream = new ByteArrayInputStream(fw);
		startResumableEraseProgramFota();
	}

	// The threshold is stored before the commit queue is built, so the BatteryStage at its head
	// can read it through getBatteryThreshold.
	public void startSingleCommitWithBattery(int threshold) {
		batteryThreshold = threshold;
		startSingleCommit();
	}

	// Sets committing, so cancels are ignored and a disconnect reopens the link. It starts the
	// first stage itself instead of calling startStageQueue, so fotaRunning and
	// completedStageCount are left as they were.
	public void startSingleCommit() {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startSingleCommit");
		stopPingTimerTask();
		committing = true;
		resetStageQueue();
		stageQueue.offer(new BatteryStage(this, DeviceRole2.AGENT.getId()));
		stageQueue.offer(new SingleCommitStage(this));
		stageQueue.size();

		currentStage = stageQueue.poll();
		currentStage.start();
	}

	// Long-packet mode is turned off before the version stage is queued; getFwVersion does the
	// same and asks the partner as well.
	public void getSingleFwVersion() {
		logger.d("LorvevelRaceFotaMgr", "getSingleFwVersion");
		resetPending = false;
		resetStageQueue();
		Command.setLongPacketMode(false);
		stageQueue.offer(new GetVersionStage(this, DeviceRole2.AGENT.getId()));
		startStageQueue();
	}

	public void getFwVersion() {
		logger.d("LorvevelRaceFotaMgr", "getFwVersion");
		resetPending = false;
		resetStageQueue();
		Command.setLongPacketMode(false);
		stageQueue.offer(new GetVersionStage(this, DeviceRole2.AGENT.getId()));
		stageQueue.offer(new GetVersionStage(this, DeviceRole2.PARTNER.getId()));
		startStageQueue();
	}

	// Builds the dual update flow. The same ProgramStage object is queued second and again last,
	// so it starts twice. Skip targets are registered only on the compare group and the erase
	// group, so only those two can drop stages.
	public void startTwsResumableFota() {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startTwsResumableEraseFotaV2Storage Ver:0.0.0.2021071926");
		resetStageQueue();
		stageQueue.offer(new ModeStage(this, true));
		ProgramStage programStage = new ProgramStage(this);
		stageQueue.offer(programStage);

		StageGroup compareGroup = new CompareGroup(this);
		StageGroup eraseGroup = new EraseGroup(this);
		StageGroup initStage = new InitStage(this);
		StageGroup verifyStage = new VerifyStage(this);
		StageGroup raceCommandStage2 = new RaceCommandStage(this, 0x300);
		StageGroup dataStage2 = new DataStage(this, 0x300);
		StageGroup chunkStage = new TwsProgramDiffStage(this);
		StageGroup raceCommandStage3 = new RaceCommandStage(this, 0x301);
		StageGroup dataStage3 = new DataStage(this, 0x301);
		StageGroup commitCommandStage = new RaceCommandStage(this, 0x310);
		StageGroup statusSyncStage = new StateSyncStage(this);
		StageGroup checkPowerStage = new PowerCheckStage(this);
		RaceCommandStage resetCommandStage = new RaceCommandStage(this, 0x311);

		// Stages to skip for each skip type reported by a group
		compareGroup.addSkipStage(StageType.Compare_stages, eraseGroup);
		compareGroup.addSkipStage(StageType.Compare_stages, initStage);
		compareGroup.addSkipStage(StageType.Compare_stages, raceCommandStage2);
		compareGroup.addSkipStage(StageType.Compare_stages, raceCommandStage3);

		compareGroup.addSkipStage(StageType.CompareErase_stages, eraseGroup);
		compareGroup.addSkipStage(StageType.CompareErase_stages, verifyStage);
		compareGroup.addSkipStage(StageType.CompareErase_stages, raceCommandStage2);
		compareGroup.addSkipStage(StageType.CompareErase_stages, dataStage2);
		compareGroup.addSkipStage(StageType.CompareErase_stages, chunkStage);
		compareGroup.addSkipStage(StageType.CompareErase_stages, raceCommandStage3);
		compareGroup.addSkipStage(StageType.CompareErase_stages, dataStage3);

		eraseGroup.addSkipStage(StageType.Erase_stages, verifyStage);
		eraseGroup.addSkipStage(StageType.Erase_stages, raceCommandStage2);
		eraseGroup.addSkipStage(StageType.Erase_stages, dataStage2);
		eraseGroup.addSkipStage(StageType.Erase_stages, chunkStage);
		eraseGroup.addSkipStage(StageType.Erase_stages, raceCommandStage3);
		eraseGroup.addSkipStage(StageType.Erase_stages, dataStage3);

		// Unlike Erase_stages, this keeps both race command stages and the diff stage, and drops
		// only verify and the two data stages.
		eraseGroup.addSkipStage(StageType.Partner_Erase_stages, verifyStage);
		eraseGroup.addSkipStage(StageType.Partner_Erase_stages, dataStage2);
		eraseGroup.addSkipStage(StageType.Partner_Erase_stages, dataStage3);

		// Example: when the erase group reports this, 12 stages remain; removing these 8 leaves
		// InitStage, the power check, the reset command and ProgramStage.
		eraseGroup.addSkipStage(StageType.All_stages, verifyStage);
		eraseGroup.addSkipStage(StageType.All_stages, raceCommandStage2);
		eraseGroup.addSkipStage(StageType.All_stages, dataStage2);
		eraseGroup.addSkipStage(StageType.All_stages, chunkStage);
		eraseGroup.addSkipStage(StageType.All_stages, raceCommandStage3);
		eraseGroup.addSkipStage(StageType.All_stages, dataStage3);
		eraseGroup.addSkipStage(StageType.All_stages, commitCommandStage);
		eraseGroup.addSkipStage(StageType.All_stages, statusSyncStage);

		eraseGroup.addSkipStage(StageType.Single_StateUpdate_stages, initStage);
		eraseGroup.addSkipStage(StageType.Single_StateUpdate_stages, raceCommandStage2);
		eraseGroup.addSkipStage(StageType.Single_StateUpdate_stages, raceCommandStage3);

		// Begin flow
		stageQueue.offer(compareGroup);
		stageQueue.offer(eraseGroup);
		stageQueue.offer(initStage);
		stageQueue.offer(verifyStage);
		stageQueue.offer(raceCommandStage2);
		stageQueue.offer(dataStage2);
		stageQueue.offer(chunkStage);
		stageQueue.offer(raceCommandStage3);
		stageQueue.offer(dataStage3);
		stageQueue.offer(commitCommandStage);
		stageQueue.offer(statusSyncStage);
		stageQueue.offer(checkPowerStage);
		stageQueue.offer(resetCommandStage);
		stageQueue.offer(programStage);
		startStageQueue();
	}

	// Stores the threshold first so both BatteryStages at the head of the queue see it.
	public void startTwsCommitWithBattery(int threshold) {
		batteryThreshold = threshold;
		startTwsCommit();
	}

	// Checks both batteries before the commit stage; like startSingleCommit it starts the first
	// stage directly and sets committing.
	public void startTwsCommit() {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startTwsCommit");
		stopPingTimerTask();
		committing = true;
		resetStageQueue();

		stageQueue.offer(new BatteryStage(this, DeviceRole2.AGENT.getId()));
		stageQueue.offer(new BatteryStage(this, DeviceRole2.PARTNER.getId()));
		stageQueue.offer(new TwsCommitStage(this));
		stageQueue.size();

		currentStage = stageQueue.poll();
		currentStage.start();
	}

	// A WaitStage runs first; the two battery stages are left out after a reconnection that
	// followed a handover.
	public void queryDualFotaInfo() {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "queryDualFotaInfo");

		stopPingTimerTask();
		resetStageQueue();
		Command.setLongPacketMode(false);

		stageQueue.offer(new WaitStage(this));
		stageQueue.offer(new ReadStateStage(this));
		stageQueue.offer(new GetVersionStage(this, DeviceRole2.AGENT.getId()));
		stageQueue.offer(new GetVersionStage(this, DeviceRole2.PARTNER.getId()));
		if(!skipBatteryQuery) {
			stageQueue.offer(new BatteryStage(this, DeviceRole2.AGENT.getId()));
			stageQueue.offer(new BatteryStage(this, DeviceRole2.PARTNER.getId()));
		} else {
			logger.d("LorvevelRaceFotaMgr", "skip TwsGetBatery!");
		}
		stageQueue.offer(new QueryStatusStage(this));
		stageQueue.offer(new ProgramStage(this));
		startStageQueue();
	}

	public void querySingleFotaInfo() {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "querySingleFotaInfo");

		stopPingTimerTask();
		resetStageQueue();
		Command.setLongPacketMode(false);

		stageQueue.offer(new SingleInfoStage(this));
		stageQueue.offer(new BatteryStage(this, DeviceRole2.AGENT.getId()));
		stageQueue.offer(new GetVersionStage(this, DeviceRole2.AGENT.getId()));
		stageQueue.offer(new QueryStatusStage(this));
		stageQueue.offer(new ReadStatusStage(this));
		startStageQueue();
	}

	// Builds the single-device update flow; the same ReadStatusStage object is queued second and
	// again last. Skip targets are registered only on the resume-erase group and the program
	// group.
	public void startResumableEraseProgramFota() {
		resetPending = false;
		logger.d("LorvevelRaceFotaMgr", "startResumableEraseProgramFotaV2Storage Ver:0.0.0.2021071926");
		resetStageQueue();

		stageQueue.offer(new ModeStage(this, false));
		ReadStatusStage readStatusStage = new ReadStatusStage(this);
		stageQueue.offer(readStatusStage);
		FotaStage initStage = new InitStage(this);
		stageQueue.offer(initStage);

		StageGroup eraseProgramGroup = new ResumeEraseGroup(this);
		StageGroup programGroup = new ProgramGroup(this);
		StageGroup raceCommandStage = new RaceCommandStage(this, 0x200);
		StageGroup resume = new EraseGroup(this);
		StageGroup raceCommandStage2 = new RaceCommandStage(this, 0x201);
		StageGroup raceCommandStage3 = new RaceCommandStage(this, 0x210);
		StageGroup finalGroup = new TwsProgramDiffStage(this);
		StageGroup powerCheckStage = new PowerCheckStage(this);
		StageGroup raceCommandStage4 = new RaceCommandStage(this, 0x211);

		// Stages to skip for each skip type reported by a group
		eraseProgramGroup.addSkipStage(StageType.Compare_stages, programGroup);

		eraseProgramGroup.addSkipStage(StageType.CompareErase_stages, programGroup);
		eraseProgramGroup.addSkipStage(StageType.CompareErase_stages, raceCommandStage);
		eraseProgramGroup.addSkipStage(StageType.CompareErase_stages, resume);

		programGroup.addSkipStage(StageType.Erase_stages, raceCommandStage);
		programGroup.addSkipStage(StageType.Erase_stages, resume);

		// Example: after the program group reports All_stages, 8 stages remain; removing these 5
		// leaves the power check, the last race command stage and ReadStatusStage.
		programGroup.addSkipStage(StageType.All_stages, raceCommandStage);
		programGroup.addSkipStage(StageType.All_stages, resume);
		programGroup.addSkipStage(StageType.All_stages, raceCommandStage2);
		programGroup.addSkipStage(StageType.All_stages, raceCommandStage3);
		programGroup.addSkipStage(StageType.All_stages, finalGroup);

		// Begin flow
		stageQueue.offer(eraseProgramGroup);
		stageQueue.offer(programGroup);
		stageQueue.offer(raceCommandStage);
		stageQueue.offer(resume);
		stageQueue.offer(raceCommandStage2);
		stageQueue.offer(raceCommandStage3);
		stageQueue.offer(finalGroup);
		stageQueue.offer(powerCheckStage);
		stageQueue.offer(raceCommandStage4);
		stageQueue.offer(readStatusStage);
		startStageQueue();
	}

	// Rebuilds the queue without the stages the current stage marks as skipped for the given type
	Queue<FotaStage> buildStageQueue(StageType type) {
		Queue<FotaStage> queue = new ConcurrentLinkedQueue<>();
		LinkedList<StageGroup> skipped = currentStage.getSkippedStages(type);
		while(stageQueue.size() > 0) {
			FotaStage stage = stageQueue.poll();
			if(skipped.contains(stage)) {
				continue;
			}
			queue.add(stage);
		}
		return queue;
	}

	// The old queue is cleared rather than only replaced, so any holder of it sees it empty; the
	// new queue is concurrent because timer threads also replace and poll it.
	protected void resetStageQueue() {
		if(stageQueue != null) {
			stageQueue.clear();
			completedStageCount = 0;
		}
		stageQueue = new ConcurrentLinkedQueue<>();
	}

	// The queue must not be empty: poll then returns null and start() throws NullPointerException.
	protected void startStageQueue() {
		fotaRunning = true;
		stageQueue.size();
		completedStageCount = 0;
		// Begin flow
		currentStage = stageQueue.poll();
		currentStage.start();
	}

	// Replaces whatever was queued with one CommitStage for the current mode; every call in this
	// class passes 0.
	public void startCommit(byte partnerJoin) {
		resetPending = false;
		resetStageQueue();

		stageQueue.offer(new CommitStage(this, isDual, partnerJoin));
		startStageQueue();
	}

	// Each call returns the same stream object, so every reader of it shares one read position.
	public InputStream getFotaStream() {
		return fotaStream;
	}

	public InputStream getAgentStream() {
		return agentStream;
	}

	public InputStream getPartnerStream() {
		return partnerStream;
	}

	// Implemented by subclasses
	protected void onDualStateReceived() {
		throw null;
	}

	// Implemented by subclasses
	protected void onHistoryStateReceived() {
		throw null;
	}

	// data needs at least two bytes; data[0] is the low byte, so {0x11, 0x02} stores 0x0211. The
	// hook runs after the state is stored.
	public void setHistoryState(byte[] data) {
		logger.d("LorvevelRaceFotaMgr", "setHistoryState");
		String stateStr = HexUtils.toHexString(data);
		logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_QUERY_STATE resp state: " + stateStr);
		callback.notifyState(DeviceRole2.AGENT.getId(), stateStr, HexUtils.bytesToIntBE(data[1], data[0]));
		historyState = ((data[0] & 0xFF) | ((0xFF & data[1]) << 8));
		onHistoryStateReceived();
	}

	public void setAgentVersion(byte[] data) {
		agentVersion = HexUtils.toPrintableString(data);
		callback.notifyVersion(DeviceRole2.AGENT.getId(), agentVersion);
	}

	public void setPartnerVersion(byte[] data) {
		partnerVersion = HexUtils.toPrintableString(data);
		callback.notifyVersion(DeviceRole2.PARTNER.getId(), partnerVersion);
	}

	public void setDualReady(boolean b) {
		dualReady = b;
		callback.notifyDualReady(b);
	}

	// Both arrays need at least two bytes and are combined like setHistoryState; the hook runs
	// only after both states are stored.
	public void handleDualDevicesState(byte[] agentData, byte[] partnerData) {
		String stateStr = HexUtils.toHexString(agentData);
		logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + stateStr);
		callback.notifyState(DeviceRole2.AGENT.getId(), stateStr, HexUtils.bytesToIntBE(agentData[1], agentData[0]));

		String stateStr2 = HexUtils.toHexString(partnerData);
		logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + stateStr2);
		callback.notifyState(DeviceRole2.PARTNER.getId(), stateStr2, HexUtils.bytesToIntBE(partnerData[1], partnerData[0]));

		agentState = (agentData[0] & 0xFF) | ((0xFF & agentData[1]) << 8);
		partnerState = (partnerData[0] & 0xFF) | ((0xFF & partnerData[1]) << 8);
		onDualStateReceived();
	}

	public boolean isSyncMode() {
		return syncMode;
	}

	public void setSyncMode(boolean syncMode) {
		this.syncMode = syncMode;
	}

	public int getMaxCmdRetry() {
		return maxCmdRetry;
	}

	public void setMaxCmdRetry(int maxCmdRetry) {
		this.maxCmdRetry = maxCmdRetry;
	}

	public int getBatteryThreshold() {
		logger.d("LorvevelRaceFotaMgr", "battery thrd: " + batteryThreshold);
		return batteryThreshold;
	}

	// Implemented by subclasses
	protected void handleResponse(byte[] data, int raceType, int receivedRaceId, int raceEventType) {
		throw null;
	}

	// An empty command queue restarts the response timer for the reply still due. In sync mode the
	// next command goes out only when no response is outstanding, and the long-packet timer is
	// stopped first; otherwise only when this packet's type equals the stage's response type.
	private void sendNextCmd(int raceType) {
		if(currentStage.isCmdQueueEmpty()) {
			logger.d("LorvevelRaceFotaMgr", "mCurrentStage.isCmdQueueEmpty()");
			restartRspTimer();
		} else {
			if(syncMode) {
				// wait until no response is outstanding
				if(currentStage.getWaitingRespCount() != 0) {
					return;
				}
				stopLongPacketTimer();
			} else {
				if(raceType != currentStage.getRespType()) {
					return;
				}
			}
			logger.d("LorvevelRaceFotaMgr", currentStage.getClass().getSimpleName() + ": send next cmd");
			currentStage.pollCmdQueue();
		}
	}

	// Uses the full responseTimeout, 9000 ms by default.
	public void restartRspTimer() {
		startRspTimer(responseTimeout);
	}

	// Replaces any running response timer with a new Timer whose RetryTask fires once after m
	// milliseconds; if timerLock stays busy for 3 s, no timer starts. stopRspRelatedTimer can take
	// timerLock again because the lock is reentrant.
	public void startRspTimer(int m) {
		logger.d("LorvevelRaceFotaMgr", "startRspTimer");
		try {
			if(timerLock.tryLock() || timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
				stopRspRelatedTimer();
				rspTimer = new Timer();
				rspTimerTask = new RetryTask();
				rspTimer.schedule(rspTimerTask, m);
			}
		} catch(Exception e) {
			logger.e(e);
		} finally {
			if(timerLock.isHeldByCurrentThread()) timerLock.unlock();
		}
	}

	// Stops all timers and removes both listeners under the key the constructor used; any
	// exception is logged, not thrown.
	public void destroy() {
		logger.e("LorvevelRaceFotaMgr", "destroy()");
		try {
			fotaRunning = false;
			stopRspRelatedTimer();
			stopLongPacketTimer();
			stopPingTimerTask();
			if(hostConnection != null) {
				hostConnection.removeEventListener("LorvevelRaceFotaMgr");
				hostConnection.removeDataListener("LorvevelRaceFotaMgr");
			}
		} catch(Exception e) {
			logger.e(e);
		}
	}

	// Each call replaces the running polling thread with a new one.
	public void startLongPacketTimer() {
		logger.d("LorvevelRaceFotaMgr", "startLongPacketTimer()");
		try {
			if(longPacketLock.tryLock() || longPacketLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
				stopLongPacketTimer();
				longPacketTimer = new LongPacketTimer();
				longPacketTimer.start();
			}
		} catch(Exception e) {
			logger.e(e);
		} finally {
			if(longPacketLock.isHeldByCurrentThread()) longPacketLock.unlock();
		}
	}

	// Only a live thread is interrupted and dropped; a thread that already ended stays referenced
	// until the next start replaces it.
	public void stopLongPacketTimer() {
		logger.d("LorvevelRaceFotaMgr", "stopLongPacketTimer()");
		try {
			if(longPacketLock.tryLock() || longPacketLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
				if(longPacketTimer != null && longPacketTimer.isAlive()) {
					longPacketTimer.interrupt();
					longPacketTimer = null;
				}
			}
		} catch(Exception e) {
			logger.e(e);
		} finally {
			if(longPacketLock.isHeldByCurrentThread()) longPacketLock.unlock();
		}
	}

	// Cancelling the Timer ends its thread, and cancelling the task keeps it from running if it
	// was already due.
	void stopRspRelatedTimer() {
		logger.d("LorvevelRaceFotaMgr", "stopRspRelatedTimer");
		try {
			if(timerLock.tryLock() || timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
				if(rspTimer != null) {
					rspTimer.cancel();
					rspTimer = null;
				}
				if(rspTimerTask != null) {
					rspTimerTask.cancel();
					rspTimerTask = null;
				}
			}
		} catch(Exception e) {
			logger.e(e);
		} finally {
			if(timerLock.isHeldByCurrentThread()) timerLock.unlock();
		}
	}

	// The first ping goes out 9 s after this call and then every 9 s. stopPingTimerTask is called
	// while timerLock is held, so that path takes timerLock before packetLock.
	protected void startPingTimerTask() {
		logger.d("LorvevelRaceFotaMgr", "startPingTimerTask");
		try {
			if(timerLock.tryLock() || timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
				stopPingTimerTask();
				fotaRunning = true;
				PingStage.resetNoRespCount();
				pingTimer = new Timer();
				pingTask = new PingTask();
				pingTimer.scheduleAtFixedRate(pingTask, 9000, 9000);
			}
		} catch(Exception e) {
			logger.e(e);
		} finally {
			if(timerLock.isHeldByCurrentThread()) timerLock.unlock();
		}
	}

	// Returns what HostConnection.send returns for the command's raw bytes.
	public boolean sendPacket(Command command) {
		return hostConnection.send(command.getRaw());
	}

	// A closed bus or a missing stage is only logged. A CommitStage that timed out ends the run as
	// USER_CANCELLED; a stage at its retry limit ends it with its own error and status byte 2; any
	// other stage gets its command queue prepared again via prePoolCmdQueue.
	private void retryAction() {
		logger.d("LorvevelRaceFotaMgr", "retryAction()");
		String tmp = "";
		if(!hostConnection.isBusOpen()) {
			tmp += "disconnected";
		} else if(currentStage != null) {
			try {
				if(currentStage instanceof CommitStage) {
					callback.notifyError(ErrorSource.None, FotaErrorCode.USER_CANCELLED);
					hostConnection.unlockScheduler("LorvevelFOTA");
					fotaRunning = false;
					return;
				} else if(currentStage.isRetryUpToLimit()) {
					callback.notifyError(currentStage.getErrorSource(), currentStage.getErrorCode());
					sendStatusCommand((byte)2);
					hostConnection.unlockScheduler("LorvevelFOTA");
					fotaRunning = false;
				} else {
					hostConnection.unlockScheduler("LorvevelFOTA");
					currentStage.prePoolCmdQueue();
				}
				return;
			} catch(Exception e) {
				logger.e(e);
			}
			return;
		} else {
			tmp += "mCurrentStage is null";
		}
		logger.d("LorvevelRaceFotaMgr", tmp);
	}

	// Example: a dual run that hit the retry limit sends the payload {0x07, 0x03, 0x02}.
	private void sendStatusCommand(byte status) {
		int qty = 0;
		if(isDual) {
			qty = 3;
		} else {
			qty = 1;
		}
		Command statusCommand = new Command((byte)0x5A, 0x1C03, new byte[]{0x07, (byte)qty, status});
		sendPacket(statusCommand);
	}

	// The packet needs at least nine bytes, as bytes 6 to 8 are read. The device gets an answer
	// first, local work is then stopped, the three bytes are echoed back, and listeners get the
	// error code for secondaryId.
	private boolean isDeviceCancelRequest(int raceId, byte[] data, int raceType) {
		// Cancel request sent by the device
		if(raceType == 0x5A && raceId == 0x1C03) {
			logger.d("LorvevelRaceFotaMgr", "is Device Cancel Request");
			byte version = data[6];
			byte primaryId = data[7];
			byte secondaryId = data[8];
			String msg = String.format("isDeviceCancelRequest: %02X, %02X, %02X", version, primaryId, secondaryId);
			logger.d("LorvevelRaceFotaMgr", msg);
			Command rspCommand = new Command((byte)0x5B, 0x1C03, new byte[]{0x00});
			sendPacket(rspCommand);
			if(currentStage != null) {
				currentStage.stop();
			}
			stageQueue.clear();

			Command bCommand = new Command((byte)0x5D, 0x1C03, new byte[]{version, primaryId, secondaryId});
			sendPacket(bCommand);

			if(secondaryId == 0) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED);
			} else if(secondaryId == 1) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_FAIL);
			} else if(secondaryId == 2) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_TIMEOUT);
			} else if(secondaryId == 3) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_PARTNER_LOSS);
			} else if(secondaryId == 4) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_NOT_ALLOWED);
			} else if(secondaryId == (byte)0xF0) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_SP_LOST);
			} else if(secondaryId == (byte)0xF1) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_AGENT_LOST);
			} else if(secondaryId == (byte)0xF2) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_BT_OFF);
			} else if(secondaryId == (byte)0xF3) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING);
			} else if(secondaryId == (byte)0xF4) {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE);
			} else {
				callback.notifyError(ErrorSource.None, FotaErrorCode.DEVICE_CANCELLED_FOTA_UNKNOWN_REASON);
			}
			return true;
		}
		return false;
	}

	// Each tick that finds the link open and fewer than four missed pings stops the current stage
	// and replaces the whole queue with one PingStage. A count of 4 fails with PING_FAIL and is
	// logged as 3.
	private void sendPing() {
		if(!hostConnection.isBusOpen()) {
			logger.d("LorvevelRaceFotaMgr", "Device is disconnected, so stop the ping task");
			stopPingTimerTask();
		} else {
			int count = PingStage.getNoRespCount();
			if(count > 3L) {
				logger.d("LorvevelRaceFotaMgr", "Error, the No Resp Count of Ping = " + (count - 1) + " is out of expectation");
				stopPingTimerTask();
				callback.notifyError(ErrorSource.Ping, FotaErrorCode.PING_FAIL);
			} else {
				if(currentStage != null) currentStage.stop();
				resetStageQueue();
				stageQueue.offer(new PingStage(this, DeviceRole2.AGENT.getId()));
				startStageQueue();
			}
		}
	}

	// Runs retryAction on the Timer's own thread, not on the main thread.
	class RetryTask extends TimerTask {
		@Override public void run() {
			logger.d("LorvevelRaceFotaMgr", "RetryTask()");
			retryAction();
		}
	}

	class PingTask extends TimerTask {
		@Override public void run() {
			sendPing();
		}
	}

	// SystemClock.sleep does not throw when the thread is interrupted, so the loop stops through
	// interruptRequested instead.
	class LongPacketTimer extends Thread {
		boolean interruptRequested = false;

		@Override public void interrupt() {
			logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: interrupt");
			interruptRequested = true;
			super.interrupt();
		}

		/**
		 * Polls every 5 ms in windows of packetTimeout. With the defaults of 350 and 9000, each
		 * window adds 350 to passed, so the give-up branch is reached after 26 windows (26 × 350 =
		 * 9100 ≥ 9000). It then sleeps 1 s more and posts retryAction to the main thread.
		 */
		@Override public void run() {
			super.run();
			logger.d("LorvevelRaceFotaMgr", "LongPacketTimer run()");

			int passed = 0;
			outer:
			while(true) {
				int tmo = 0;
				try {
					while(!interruptRequested && passed < responseTimeout) {
						SystemClock.sleep(5);

						if(interruptRequested) {
							logger.d("LorvevelRaceFotaMgr", "LongPacketTimer return");
							return;
						}

						if(!hostConnection.isBusOpen()) {
							logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: disconnected");
							return;
						}

						// tmo grows by 5 per sleep until it reaches packetTimeout, which with 350
						// takes 70 sleeps, then one window is added to passed.
						if(tmo < packetTimeout) {
							tmo += 5;
							continue;
						}
						passed += tmo;

						if(currentStage == null) {
							logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: mCurrentStage is null ");
							return;
						}
						// With maxCmdRetry 1, one outstanding response gives cnt 0 and nothing is
						// sent; with none outstanding and commands queued, one command is sent and
						// the thread ends.
						int cnt = maxCmdRetry - currentStage.getWaitingRespCount();
						if(!currentStage.isCmdQueueEmpty() && cnt > 0) {
							currentStage.pollCmdQueue();
							logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: return");
							return;
						}
						// start a new packet interval
						continue outer;
					}

					if(!interruptRequested && passed >= responseTimeout) {
						SystemClock.sleep(1000);
						logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: retryAction");
						new Handler(context.getMainLooper()).post(new Runnable() {
							@Override public void run() {
								retryAction();
							}
						});
					}
				} catch(Exception e) {
					logger.e(e);
				}
				// Every path out of the try ends the thread; polling only resumes through another
				// startLongPacketTimer call.
				logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: return");
				return;
			}
		}
	}
}
