/*
 * Runs device requests as a queue of stages sent one at a time over the host connection, and
 * matches each incoming packet to the stage in flight. The queue methods offer stages to
 * stageQueue, and most then call startPollStageQueue, which also arms a response timer, or
 * startStageIfIdle. The packet listener built in the constructor first checks for status
 * notifications and partner lists, then hands an expected reply to currentStage and retries it,
 * stops the run or starts the next stage; RspTimeoutTask makes the same choice when no reply comes
 * in time. currentStage is shared by the start methods, the packet handler and the timeout task
 * under stageQueue's monitor, and results go out through the shared EventDispatcher.
 */
package app.lorvevel.mmi;

import app.ble.link.ConnectionConfig;
import app.bytes.HexUtils;
import app.sdk.core.callback.MmiHostCallback;
import app.sdk.core.model.DevicePartner;
import app.listener.MmiListenerMgr;
import app.device.DeviceRole2;
import app.transport.AbstractTransport.FrameFormat;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.mmi.stage.MmiStageReportBattery;
import app.mmi.stage2.AncOffStage;
import app.mmi.stage2.AncOnStage;
import app.mmi.stage2.CommonStage;
import app.mmi.stage2.DeviceQueryStage;
import app.mmi.stage.MmiStageIrGetOnOff;
import app.mmi.stage2.FindMeStage;
import app.mmi.stage2.FirmwareCheckCommand;
import app.mmi.stage2.FirmwareVerifyCommand;
import app.mmi.stage2.FwVersionCommand;
import app.mmi.stage2.GetA2dpInfoStage;
import app.mmi.stage2.GetAncStatusStage;
import app.mmi.stage2.GetGameModeCommand;
import app.mmi.stage2.GetPassThruGainStage;
import app.mmi.stage2.GetVaIndexRelayStage;
import app.mmi.stage2.GetVaIndexStage;
import app.mmi.stage2.KeyActionFromRamCommand;
import app.mmi.stage2.NvKeyReclaimCommand;
import app.mmi.stage2.NvKeyReclaimRelayCommand;
import app.mmi.stage2.NvKeyWriteCommand;
import app.mmi.stage2.NvKeyWriteRelayCommand;
import app.mmi.stage2.NvLmpFeaturesCommand;
import app.mmi.stage2.GetAntennaInfoStage;
import app.mmi.stage2.GetAntennaInfoRelayStage;
import app.mmi.stage.UserDeviceNameStage;
import app.mmi.stage.DefaultDeviceNameStage;
import app.mmi.stage.UserDeviceNameRelayStage;
import app.mmi.stage.DefaultDeviceNameRelayStage;
import app.mmi.stage2.ReadInfoStage;
import app.mmi.stage2.RelayKeyActionFromRamCommand;
import app.mmi.stage.ReloadNvRelayStage;
import app.mmi.stage.ReloadNvStage;
import app.mmi.stage.PartnerListStage;
import app.mmi.stage.SetDeviceNameRelayStage;
import app.mmi.stage.SetDeviceNameStage;
import app.mmi.stage.GameModeStage;
import app.mmi.stage2.SetFlagStage;
import app.mmi.stage.MmiStageSetVaIndexRelay;
import app.mmi.stage.MmiStageSetVaIndex;
import app.mmi.stage.MmiStageIrSetOnOff;
import app.mmi.stage2.SetPassThruGainStage;
import app.mmi.stage.DeviceInfoStage;
import app.mmi.stage.PartnerKeyStage;
import app.mmi.stage2.Stage;
import app.mmi.stage2.SetGesturesStage;
import app.mmi.stage2.SetGesturesRelayStage;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MmiManager implements MmiHostCallback {
  protected EventDispatcher dispatcher;
  /**
   * Created once per manager and returned as is by getListenerMgr.
   */
  private final MmiListenerMgr stageResults = new DispatcherListenerMgr();
  public HostConnection hostManager;
  /**
   * Last entry with the partner role from a partner-list packet, or null when none had it; set
   * only through setPartnerInfo.
   */
  private DevicePartner partnerInfo;
  public LorvevelLogger logger;
  /**
   * The started, unfinished stage; null means idle, which lets the start methods poll the next
   * one. The packet handler, both start methods and the timeout task change it while holding
   * stageQueue's monitor.
   */
  private Stage currentStage;
  /**
   * A concurrent queue, so the queue methods offer without a lock; every poll is made with
   * stageQueue's monitor held.
   */
  protected Queue<Stage> stageQueue;
  /**
   * Delay in milliseconds used by the next startRspTimer; a timeout already scheduled keeps its
   * old delay.
   */
  private int rspTimeoutMs;
  /**
   * When true, any failed or timed-out stage whose retry is refused ends the whole run, as if its
   * isStopWhenFail were true.
   */
  private boolean stopOnFail;
  /**
   * May be null; each use checks first.
   */
  CustomizedApiListener customizedListener;
  /**
   * Replaced on every startRspTimer and cancelled by cancelRspTimer, both under timerLock, so at
   * most one timeout is pending at a time.
   */
  private Timer rspTimer;
  /**
   * The task most recently armed; RspTimeoutTask.run acts only while it is still this value.
   */
  private TimerTask rspTimeoutTask;
  /**
   * Guards rspTimer and rspTimeoutTask. Code holding stageQueue's monitor may take it, but no code
   * holding it takes stageQueue's monitor, so the two are always taken in that order.
   */
  Object timerLock;

  private HostStateListener hostConnectionListener;
  private HostPacketListener hostPacketListener;

  /**
   * Starts with a 2000 ms response timeout and stopOnFail off. Registers both host listeners under
   * the tag "LorvevelMmiMgr", which destroy removes.
   */
  public MmiManager(String racePackageType, HostConnection hostConnection, ConnectionConfig bleConfig) {
    this.hostManager = hostConnection;
    this.dispatcher = EventDispatcher.getInstance();
    this.logger = LorvevelLogger.getInstance();
    this.stageQueue = new ConcurrentLinkedQueue<Stage>();
    this.rspTimeoutMs = 2000;
    this.stopOnFail = false;
    this.customizedListener = null;
    this.timerLock = new Object();
    // Runs each incoming host packet through status-notification, partner-list and then
    // current-stage matching.
    this.hostPacketListener = new HostPacketListener() {

      @Override
      public void onHostScheduleTimeout(TxScheduler.TxData txData) {

      }

      @Override
      public boolean onHostPacketReceived(byte[] packet) {
        logger.d("LorvevelMmiMgr", "onHostPacketReceived");

        // The whole handler holds stageQueue's monitor so the start methods and the timeout task
        // cannot swap currentStage between the match and the advance.
        synchronized (stageQueue) {
          // Bytes 1, 4 and 5 are read before any length check, so a packet shorter than 6 bytes
          // throws ArrayIndexOutOfBoundsException here.
          int eventId = HexUtils.bytesToIntBE(packet[5], packet[4]);
          byte packetType = packet[1];
          // status update notification from the device
          if (tryHandleStatusNotify(eventId, packet, packetType)) {
            return true;
          }

          // A partner list is taken whether or not a stage waits for it.
          handlePartnerInfo(eventId, packet, packetType);
          // With no current stage, or one not waiting for a reply, the packet goes unmatched and
          // the handler returns false.
          if (currentStage == null) {
            logger.d("LorvevelMmiMgr", "mCurrentStage == null");
            return false;
          }

          if (!currentStage.isWaitingResp()) {
            logger.d("LorvevelMmiMgr", "mIsWaitingResp == false");
            return false;
          }
          
          if (currentStage != null) {
            if (currentStage.isExpectedResp(eventId, packetType, packet)) {
              // The timer is cancelled before handleResp so a timeout cannot fire for a stage
              // already answered.
              cancelRspTimer();
              currentStage.handleResp(eventId, packet, packetType);
              // Success falls through to polling the next stage.
              if (currentStage.isRespStatusSuccess()) {
                dispatcher.broadcastRespSuccess(currentStage.getSimpleName());
              } else {
                // A retry returns with currentStage unchanged and the queue intact; no response
                // timer is armed here.
                if (currentStage.doRetry()) {
                  return true;
                }
                String stopMsg;
                // The name is read before currentStage is cleared; then waiting stages are
                // dropped, both listener kinds are told, and the scheduler lock tagged
                // "LorvevelMMI" is released since no stage follows.
                if (stopOnFail || currentStage.isStopWhenFail()) {
                  logger.d("LorvevelMmiMgr", "stop when fail");
                  stopMsg = currentStage.getSimpleName();
                  currentStage = null;
                  clearQueue();
                  dispatcher.broadcastStopped(stopMsg);
                  if (customizedListener != null) {
                    customizedListener.onStopped(stopMsg);
                  }
                  hostManager.unlockScheduler("LorvevelMMI");
                  return true;
                } 
              }

              // Reached after success or after a failure that does not stop the run; the next
              // stage starts without a response timer, unlike in startPollStageQueue, and an empty
              // queue releases the scheduler lock.
              currentStage = stageQueue.poll();
              if (currentStage != null) {
                logger.d("LorvevelMmiMgr", "mCurrentStage = " + currentStage.getSimpleName());
                currentStage.start();
              } else {
                logger.d("LorvevelMmiMgr", "mCurrentStage == null");
                hostManager.unlockScheduler("LorvevelMMI");
              }
            } else {
              // not the expected event id and type
              logger.d("LorvevelMmiMgr", "not the expected race ID or Type");
              return false;
            }
          }

          return true;
        }
      }

    };

    this.hostConnectionListener = new HostStateListener() {

      @Override
      public void onHostWaitingConnectable() {
      }

      @Override
      public void onHostInitialized() {
        // Queued and current stages from before initialization are dropped; any exception is only
        // logged.
        try {
          hostManager.setParserType(FrameFormat.H4);
          stageQueue.clear();
          currentStage = null;
        } catch (Exception ex) {
          logger.e(ex);

        }
      }

      @Override
      public void onHostError(int error) {

      }

      @Override
      public void onHostDisconnected() {
        logger.d("LorvevelMmiMgr", "onHostDisconnected reopen flag: " + hostManager.isEnabled());
        try {
          // The timer is cancelled first so a pending timeout cannot act on the stage being
          // dropped.
          cancelRspTimer();
          synchronized (stageQueue) {
            stageQueue.clear();
            currentStage = null;
          }
        } catch (Exception ex) {
          logger.e(ex);
        }
        // Reopens only while the host reports itself enabled.
        if (hostManager.isEnabled()) {
          hostManager.reopen();
        }
      }

      @Override
      public void onHostConnected() {
        logger.d("LorvevelMmiMgr", "onHostConnected");
        hostManager.setParserType(FrameFormat.H4);
        hostManager.init();
      }

    };

    // Both listeners use the same tag, which destroy removes.
    hostManager.addEventListener("LorvevelMmiMgr", hostConnectionListener);
    hostManager.addDataListener("LorvevelMmiMgr", hostPacketListener);
  }

  public HostConnection getHost() {
    return hostManager;
  }

  /**
   * null clears the partner and sends false; any DevicePartner sends true.
   */
  public void setPartnerInfo(DevicePartner info) {
    this.partnerInfo = info;
    dispatcher.broadcastEnabledFlag(info != null);
  }

  private boolean tryHandleStatusNotify(int eventId, byte[] packet, int packetType) {
    // Matches only a packet of exactly 10 bytes with byte 1 equal to 0x5C, eventId 0x0901 and byte
    // 8 zero; any other packet returns false so normal handling goes on.
    if (packet.length == 10 && packet[1] == 0x5C && eventId == 0x0901 && packet[8] == 0x00) {
      logger.d("LorvevelMmiMgr", "Get notify for status update from device.");
      logger.d("LorvevelMmiMgr", "notify packet = " + HexUtils.toHexString(packet));
      // Bytes are signed, so byte 7 of 0x01 with byte 6 of 0xFF gives 256 + (-1) = 255, and a
      // status byte of 0x80 reaches listeners as -128.
      int mid = (packet[7]<<8) + packet[6];
      logger.d("LorvevelMmiMgr", "notifyUpdateDeviceStatus: module id = " + mid + ", status code = " + packet[9]);
      dispatcher.broadcastModuleStatus(mid, packet[9]);
    } else {
      return false;
    }
    return true;
  }

  private void handlePartnerInfo(int eventId, byte[] packet, int packetType) {
    // (role, value) byte pairs start at offset 6; role 5 marks the partner
    switch (eventId) {
      case 0x0D00:
        List<DevicePartner> partners = new ArrayList<DevicePartner>();
        // The bound leaves out an odd trailing byte: length 11 reads pairs at 6 and 8 and ignores
        // byte 10, and length 7 or less yields no pairs.
        for (int i = 6; i < packet.length - 1; i += 2) {
          DevicePartner entry = new DevicePartner();
          entry.type = packet[i];
          entry.value = packet[i + 1];
          partners.add(entry);
        }
        
        DevicePartner partner = null;
        // The first entry with type 5 wins; later ones are ignored.
        for (DevicePartner entry : partners) {
          if (entry.type == 5) { 
            partner = entry;
            break;
          }
        }

        if (partner == null) {
          logger.d("LorvevelMmiMgr", "partner not existing");
        }
        
        // Runs even when no partner was found, replacing earlier info with null and broadcasting
        // false.
        setPartnerInfo(partner);
        break;
    }
  }

  /**
   * Agent stages go before relay ones; with both flags false nothing is added but the queue is
   * still polled.
   */
  public void queueGetGestures(boolean agent, boolean relay) {
    if (agent) {
      stageQueue.offer(new KeyActionFromRamCommand(this));
    }
    if (relay) {
      stageQueue.offer(new RelayKeyActionFromRamCommand(this));
    }
    
    startPollStageQueue();
  }

  /**
   * Started through startStageIfIdle, which arms no response timer.
   */
  public void queueGetPassthruGain() {
    stageQueue.offer(new GetPassThruGainStage(this));

    startStageIfIdle();
  }

  public void queueGetMultiAi(boolean agent, boolean relay) {
    if (agent) {
      stageQueue.offer(new GetVaIndexStage(this));
    }
    if (relay) {
      stageQueue.offer(new GetVaIndexRelayStage(this));
    }
    startPollStageQueue();
  }

  public void queueGetAgentChannel() {
    stageQueue.offer(new DeviceQueryStage(this));
    startPollStageQueue();
  }

  /**
   * Each side's set stage is followed by its own reload with the same key, the agent pair before
   * the relay pair.
   */
  public void queueSetGestures(boolean agent, boolean relay) {
    if (agent) {
      stageQueue.offer(new SetGesturesStage(this));
      stageQueue.offer(new ReloadNvStage(this, (short) 0xF2E7));
    }
    if (relay) {
      stageQueue.offer(new SetGesturesRelayStage(this));
      stageQueue.offer(new ReloadNvRelayStage(this, (short) 0xF2E7));
    }
    startPollStageQueue();
  }

  public void queueAntennaInfo(boolean agent, boolean relay) {
    if (agent) {
      stageQueue.offer(new GetAntennaInfoStage(this));
    }
    if (relay) {
      stageQueue.offer(new GetAntennaInfoRelayStage(this));
    }
    startStageIfIdle();
  }

  public void queueGetAutoPlayPause() {
    stageQueue.offer(new MmiStageIrGetOnOff(this));
    startPollStageQueue();
  }

  public void queueFirmwareStages() {
    stageQueue.offer(new FirmwareCheckCommand(this));
    stageQueue.offer(new NvLmpFeaturesCommand(this));
    stageQueue.offer(new FirmwareVerifyCommand(this));
    startPollStageQueue();
  }

  /**
   * With relayFlag the order is relay set, local set, relay reload, local reload; without it only
   * the two local stages are queued.
   */
  public void queueMultiAi(byte value, boolean relayFlag) {
    if (relayFlag) {
      stageQueue.offer(new MmiStageSetVaIndexRelay(this, value));
    }

    stageQueue.offer(new MmiStageSetVaIndex(this, value));

    if (relayFlag) {
      stageQueue.offer(new ReloadNvRelayStage(this, (short) 0xF2EA));
    }

    stageQueue.offer(new ReloadNvStage(this, (short) 0xF2EA));

    startPollStageQueue();
  }

  public void queueGetSealingStatus(boolean enabled) {
    stageQueue.offer(new SetFlagStage(this, enabled));
    startPollStageQueue();
  }

  /**
   * Only queues; nothing runs until a later start call. The length is narrowed to short, so 40000
   * becomes -25536. With relay, a PartnerListStage runs between the local write and the relay
   * reclaim.
   */
  public void queueWriteData(byte[] data, boolean relay) {
    stageQueue.offer(new NvKeyReclaimCommand(this, (short) data.length));
    stageQueue.offer(new NvKeyWriteCommand(this, 0xE18C, data, 3));

    if (relay) {
      stageQueue.offer(new PartnerListStage(this));
      stageQueue.offer(new NvKeyReclaimRelayCommand(this, (short) data.length));
      stageQueue.offer(new NvKeyWriteRelayCommand(this, 0xE18C, data, 3));
    }
  }

  public void queueSetPassThruGain(short gain) {
    stageQueue.offer(new SetPassThruGainStage(this, gain));
    startStageIfIdle();
  }

  public void queueAncOff() {
    stageQueue.offer(new AncOffStage(this));
    startStageIfIdle();
  }

  public void queueSetAncFilter(byte typeFlag, byte suppress) {
    stageQueue.offer(new AncOnStage(this, typeFlag, suppress));
    startStageIfIdle();
  }
  public void queueFindMyBuds(byte condition, byte action, byte channel) {
    stageQueue.offer(new FindMeStage(this, condition, action, channel));
    startPollStageQueue();
  }

  public void queueGetAncData() {
    stageQueue.offer(new ReadInfoStage(this));
    startPollStageQueue();
  }

  public void queueSetAutoPlayPause(boolean enabled) {
    stageQueue.offer(new MmiStageIrSetOnOff(this, enabled));
    startPollStageQueue();
  }

  public void queueSetSmartSwitch(boolean enabled) {
    stageQueue.offer(new GameModeStage(this, enabled));
    startStageIfIdle();
  }

  public void queueGetSmartSwitch() {
    stageQueue.offer(new GetGameModeCommand(this));
    startStageIfIdle();
  }

  public void queueGetPartnerExisting() {
    stageQueue.offer(new PartnerListStage(this));
    startStageIfIdle();
  }

  public void queueGetA2dpInfo() {
    stageQueue.offer(new GetA2dpInfoStage(this));
    startPollStageQueue();
  }

  public void queueGetAncStatus() {
    stageQueue.offer(new GetAncStatusStage(this));
    startStageIfIdle();
  }

  /**
   * AGENT queues the two local name stages, PARTNER the two relay ones, and any other value, null
   * included, all four.
   */
  public void queueRoleStages(DeviceRole2 role) {
    if (role != DeviceRole2.PARTNER) {
      stageQueue.offer(new DefaultDeviceNameStage(this));
      stageQueue.offer(new UserDeviceNameStage(this));
    }
    if (role != DeviceRole2.AGENT) {
      stageQueue.offer(new DefaultDeviceNameRelayStage(this));
      stageQueue.offer(new UserDeviceNameRelayStage(this));
    }
    startPollStageQueue();
  }

  public void queueGetRoleInfo(DeviceRole2 role) {
    stageQueue.offer(new FwVersionCommand(this, role));
    startPollStageQueue();
  }

  /**
   * Any id other than AGENT's selects PARTNER.
   */
  public void queueGetBatteryInfo(byte role) {
    if (role == DeviceRole2.AGENT.getId()) {
      stageQueue.offer(new MmiStageReportBattery(this, DeviceRole2.AGENT.getId()));
    } else {
      stageQueue.offer(new MmiStageReportBattery(this, DeviceRole2.PARTNER.getId()));
    }
    startPollStageQueue();
  }

  public void queueSendPacket(byte[] data, byte type) {
    stageQueue.offer(new CommonStage(this, data, type));
    startPollStageQueue();
  }

  /**
   * Same role split as queueRoleStages: AGENT gets only DeviceInfoStage, PARTNER only
   * PartnerKeyStage, any other value both.
   */
  public void queueGetRoleExtraInfo(DeviceRole2 role) {
    if (role != DeviceRole2.PARTNER) {
      stageQueue.offer(new DeviceInfoStage(this));
    }
    if (role != DeviceRole2.AGENT) {
      stageQueue.offer(new PartnerKeyStage(this));
    }
    
    startPollStageQueue();
  }

  /**
   * Only broadcasts; no stage is queued.
   */
  public void setEnabled(boolean enable) {
    dispatcher.broadcastReady(enable);
  }

  /**
   * If a stage is already current, new stages wait until the packet handler starts each next one.
   * The queue may be empty here: the packet handler may already have started the queued stage.
   */
  public synchronized void startPollStageQueue() {
    logger.d("LorvevelMmiMgr", "startPollStageQueue");
    synchronized (stageQueue) {
      // An idle manager polls one stage, starts it and only then arms the timer, so the delay
      // counts from after start returns.
      if (currentStage == null) {
        currentStage = stageQueue.poll();
        if (currentStage != null) {
          currentStage.start();
          startRspTimer();
        }
      } else {
        logger.d("LorvevelMmiMgr", "mCurrentStage != null");
      }
    }
  }

  /**
   * As startPollStageQueue, the queue may be empty here: the packet handler may already have
   * started, and finished, the queued stage.
   */
  public synchronized void startStageIfIdle() {
    // Like startPollStageQueue, but arms no response timer.
    synchronized (stageQueue) {
      if (currentStage == null) {
        currentStage = stageQueue.poll();
        if (currentStage != null) {
          currentStage.start();
        }
      }
    }
  }

  /**
   * Does nothing when nothing is armed; Timer.cancel also ends the timer's thread once any task
   * running on it finishes.
   */
  public void cancelRspTimer() {
    synchronized (timerLock) {
      if (rspTimer != null) {
        rspTimer.cancel();
        rspTimer = null;
      }
      if (rspTimeoutTask != null) {
        rspTimeoutTask.cancel();
        rspTimeoutTask = null;
      }
    }
  }

  /**
   * One-shot task per armed timeout, run on its own Timer's thread.
   */
  class RspTimeoutTask extends TimerTask {

    @Override
    public void run() {
      logger.d("LorvevelMmiMgr", "RspTimeoutTask()");
      synchronized (stageQueue) {
        // A task cancelled while it waited for the monitor (its stage was answered) does nothing.
        if (rspTimeoutTask != this) {
          return;
        }
        // Listeners hear of the timeout and the scheduler lock is released before the retry
        // decision, so both happen even when the stage retries.
        dispatcher.broadcastResponseTimeout();
        hostManager.unlockScheduler("LorvevelMMI");
        rspTimer = null;

        if (currentStage != null) {
          String simpleName = currentStage.getSimpleName();
          logger.d("LorvevelMmiMgr", simpleName + ": RspTimeoutTask");
          // A retry keeps currentStage and arms no new timer here.
          if (currentStage.doRetry()) {
            logger.d("LorvevelMmiMgr", "doRetry() return true");
            return;
          }
          
          // Same stop path as in the packet handler, except the scheduler lock was already
          // released above.
          if (currentStage.isStopWhenFail() || stopOnFail) {
            logger.d("LorvevelMmiMgr", "doRetry() return false, stop");
            clearQueue();
            currentStage = null;
            dispatcher.broadcastStopped(simpleName);
            if (customizedListener != null) {
              customizedListener.onStopped(simpleName);
            }
            return;
          } 
          // The timed-out stage is dropped and the queue advances, as after a failed reply that
          // does not stop the run.
          if (customizedListener != null) {
            logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onRspTimeout");
            customizedListener.onRspTimeout(simpleName);
          }
          // An empty queue leaves currentStage null, so the manager becomes idle.
          currentStage = stageQueue.poll();
          if (currentStage != null) {
            currentStage.start();
          }
        }
      }
    }

  }

  /**
   * Each call cancels the old Timer and builds a new one, with its own thread; cancelRspTimer
   * re-enters timerLock, which Java monitors allow.
   */
  public void startRspTimer() {
    logger.d("LorvevelMmiMgr", "startRspTimer()");

    synchronized (timerLock) {
      logger.d("LorvevelMmiMgr", "new mTimerForRspTimeout with delay: " + rspTimeoutMs);
      cancelRspTimer();
      rspTimer = new Timer();
      rspTimeoutTask = new RspTimeoutTask();
      rspTimer.schedule(rspTimeoutTask, rspTimeoutMs);
    }
  }

  public void registerListener(String tag, DeviceEventListener listener) {
    dispatcher.registerListener(tag, listener);
  }

  public void removeListener(String tag) {
    dispatcher.unregisterListener(tag);
  }

  public DevicePartner getPartnerInfo() {
    return partnerInfo;
  }

  public EventDispatcher getEventDispatcher() {
    return dispatcher;
  }

  public MmiListenerMgr getListenerMgr() {
    return stageResults;
  }

  /**
   * Drops only waiting stages; currentStage is left in place. Takes the stageQueue monitor, as
   * the packet handler and the timeout task that call it already hold it.
   */
  public void clearQueue() {
    if (stageQueue != null) {
      synchronized (stageQueue) {
        stageQueue.clear();
      }
    }
  }

  public void setStopOnFail(boolean stopOnFail) {
    this.stopOnFail = stopOnFail;
  }

  public void setRspTimeout(int timeout) {
    this.rspTimeoutMs = timeout;
  }

  /**
   * If building or starting a stage throws, listeners get a stopped event named
   * "MmiStageSetClassicDeviceName" on a new thread, so the caller returns first; stages already
   * offered stay queued.
   */
  public void queueDeviceName(String name, boolean relay) {
    try {
      stageQueue.offer(new SetDeviceNameStage(this, name));
      if (relay) {
        stageQueue.offer(new SetDeviceNameRelayStage(this, name));
      }
      startPollStageQueue();
    } catch (Exception ex) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          dispatcher.broadcastStopped("MmiStageSetClassicDeviceName");
        }
      }).start();

    }
  }

  /**
   * Releases the host and detaches both host listeners, then drops the "LorvevelMmiMgr" dispatcher
   * tag.
   */
  public void destroy() {
    logger.e("LorvevelMmiMgr", "destroy()");
    if (hostManager != null) {
      hostManager.unlockScheduler("LorvevelMMI");
      hostManager.removeEventListener("LorvevelMmiMgr");
      hostManager.removeDataListener("LorvevelMmiMgr");
    }
    dispatcher.unregisterListener("LorvevelMmiMgr");
  }

}
