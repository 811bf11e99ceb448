/*
 * Stages run strictly one at a time: queueStage appends, and startNextStage schedules a stage only
 * when none is current. A stage ends with a matching reply, the response timer, or destroy, and
 * each path clears currentStage and unlocks the scheduler. A reply moves on to the next queued
 * stage, while a timeout, or a failure with stop-on-fail set, drops the whole queue. The instance
 * monitor guards currentStage and the queue hand-off, and timerLock guards the timer.
 */
package com.lorvevel.libcommon;

import app.ble.link.ConnectionConfig;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.TxScheduler;
import bt.types.CommandPriority;

import com.lorvevel.liblogger.LorvevelLogger;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the device type and the chip name from the earbud over one link. Each read is a stage:
 * its command goes through the host's scheduler, which stays locked until the earbud answers
 * (type 0x5B, same id, status at byte 6, data from byte 7) or the response timer fires. 0x0301
 * reads the chip name (ASCII), 0x0302 the device type (one byte, 0x00 = headset).
 */
public class LorvevelCommonMgr {
    static final int RACE_READ_CHIP_NAME = 0x0301;
    static final int RACE_READ_DEVICE_TYPE = 0x0302;
    private static final String TAG = "LorvevelCommonMgr";
    /**
     * Shared by every stage and every unlock call, so unlocking with this key releases whichever
     * stage is in flight.
     */
    private static final String LOCKER_KEY = "LorvevelCommon";
    /**
     * Counted from the moment the scheduler pulls a stage's data, not from when the stage was
     * queued.
     */
    private static final int RSP_TIMEOUT_MS = 2000;

    private final LorvevelLogger logger = LorvevelLogger.getInstance();
    private final HostConnection host;
    /**
     * Keyed by the caller's string, so adding under an existing key replaces the earlier listener.
     */
    private final Map<String, LorvevelCommonListener> listeners = new ConcurrentHashMap<>();
    private final Queue<Stage> stageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null exactly while a stage is scheduled or awaiting its answer; changed only under the
     * instance monitor.
     */
    private Stage currentStage;
    private boolean stopWhenFail;
    private Timer rspTimer;
    /**
     * Guards rspTimer alone: the scheduler starts the timer from getData while it holds its own
     * lock, and this manager schedules its stages while holding its monitor.
     */
    private final Object timerLock = new Object();

    private final HostPacketListener packetListener = new HostPacketListener() {
        @Override
        public boolean onHostPacketReceived(byte[] data) {
            // Returns false so that packets too short for a status byte, or not of answer type
            // 0x5B, go on to other listeners.
            if (data.length < 7 || data[1] != (byte) 0x5B) {
                return false;
            }
            // The command id comes from bytes 4 and 5 of the frame.
            int raceId = HexUtils.bytesToIntBE(data[5], data[4]);
            Stage stage;
            // Claims the stage under the monitor, so a reply and the timeout cannot both finish
            // the same stage.
            synchronized (LorvevelCommonMgr.this) {
                stage = currentStage;
                if (stage == null || stage.raceId != raceId) {
                    return false;
                }
                // The timer is stopped before the stage is released, so it cannot fire for a stage
                // that has already been answered.
                stopRspTimer();
                currentStage = null;
            }
            // Frees the scheduler for the next item once this stage's answer is in.
            host.unlockScheduler(LOCKER_KEY);
            byte status = data[6];
            // The data after the status byte; empty for a 7-byte frame.
            byte[] payload = new byte[data.length - 7];
            System.arraycopy(data, 7, payload, 0, payload.length);
            logger.d(TAG, stage.name + " resp status: " + status);
            if (status == 0) {
                stage.onResponse(payload);
                for (LorvevelCommonListener l : listeners.values()) {
                    l.OnRespSuccess(stage.name);
                }
            } else {
                // Without stop-on-fail a failed stage is reported to its own handler only, and the
                // queue carries on.
                stage.onFailed();
                if (stopWhenFail) {
                    stageQueue.clear();
                    for (LorvevelCommonListener l : listeners.values()) {
                        l.onStopped(stage.name);
                    }
                }
            }
            // Runs on success and on failure alike; after a stop-on-fail clear it finds nothing to
            // schedule.
            startNextStage();
            // True consumes the packet so that no other listener handles it.
            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData item) {
        }
    };

    /**
     * address and config are accepted but not kept.
     */
    public LorvevelCommonMgr(String address, HostConnection host, ConnectionConfig config) {
        this.host = host;
        // Registered under TAG, the same key destroy removes.
        host.addDataListener(TAG, packetListener);
    }

    public void addListener(String key, LorvevelCommonListener listener) {
        listeners.put(key, listener);
    }

    public void setMgrStopWhenFail(boolean stop) {
        stopWhenFail = stop;
    }

    public void readChipName() {
        queueStage(new Stage("ReadChipNameStage", RACE_READ_CHIP_NAME) {
            @Override
            void onResponse(byte[] payload) {
                // Trimmed, so padding spaces or control characters at either end of the name are
                // removed.
                String chipName = new String(payload, StandardCharsets.US_ASCII).trim();
                for (LorvevelCommonListener l : listeners.values()) {
                    l.onNotifyReadChipName(true, chipName);
                }
            }

            @Override
            void onFailed() {
                for (LorvevelCommonListener l : listeners.values()) {
                    l.onNotifyReadChipName(false, null);
                }
            }
        });
    }

    public void getDeviceType() {
        queueStage(new Stage("ReadDeviceTypeStage", RACE_READ_DEVICE_TYPE) {
            @Override
            void onResponse(byte[] payload) {
                for (LorvevelCommonListener l : listeners.values()) {
                    // Reports the first data byte as the device type.
                    l.onNotifyReadDeviceType(payload[0]);
                }
            }
        });
    }

    /**
     * Stops the timer first so it cannot fire mid-teardown, then drops all stages, detaches from
     * the host, and releases the scheduler lock a pending stage may hold.
     */
    public synchronized void destroy() {
        stopRspTimer();
        stageQueue.clear();
        currentStage = null;
        host.removeDataListener(TAG);
        host.unlockScheduler(LOCKER_KEY);
        listeners.clear();
    }

    private synchronized void queueStage(Stage stage) {
        stageQueue.offer(stage);
        // Starts at once only when idle; otherwise the stage waits for the current one's reply or
        // timeout.
        if (currentStage == null) {
            startNextStage();
        }
    }

    private synchronized void startNextStage() {
        // Guarantees that only one stage holds the scheduler lock at a time.
        if (currentStage != null) {
            return;
        }
        currentStage = stageQueue.poll();
        if (currentStage != null) {
            // The host calls getData later, which is when the stage's timer starts.
            host.scheduleItem(currentStage);
        }
    }

    private void startRspTimer() {
        synchronized (timerLock) {
            stopRspTimer();
            // A new Timer is made each time because a cancelled java.util.Timer cannot schedule
            // again.
            rspTimer = new Timer();
            rspTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clears the current stage and everything queued; the stop-on-fail setting
                    // does not apply here.
                    synchronized (LorvevelCommonMgr.this) {
                        logger.d(TAG, "response timeout");
                        currentStage = null;
                        stageQueue.clear();
                    }
                    host.unlockScheduler(LOCKER_KEY);
                    for (LorvevelCommonListener l : listeners.values()) {
                        l.onResponseTimeout();
                    }
                }
            }, RSP_TIMEOUT_MS);
        }
    }

    private void stopRspTimer() {
        synchronized (timerLock) {
            if (rspTimer != null) {
                rspTimer.cancel();
                rspTimer = null;
            }
        }
    }

    /**
     * One read: a 0x5A command with no payload, and what to report of the earbud's answer.
     */
    private abstract class Stage implements TxScheduler.TxData {
        final String name;
        final int raceId;

        Stage(String name, int raceId) {
            this.name = name;
            this.raceId = raceId;
        }

        abstract void onResponse(byte[] payload);

        /**
         * The default does nothing, so a failed device-type read reports nothing to listeners.
         */
        void onFailed() {
        }

        @Override
        public CommandPriority getPriority() {
            return CommandPriority.Middle;
        }

        @Override
        public String getLockerKey() {
            return LOCKER_KEY;
        }

        @Override
        public byte[] getData() {
            // Arms the timeout at transmit time; getData is called under the scheduler's lock,
            // which is why the timer has its own lock.
            startRspTimer();
            return new Command((byte) 0x5A, raceId).getRaw();
        }
    }
}
