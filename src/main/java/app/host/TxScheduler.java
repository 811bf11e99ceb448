/*
 * Sends queued commands one at a time through a TxSender, picking among high, middle and low
 * priority queues with a credit scheme so that waiting queues gain ground. High and middle items
 * stay in flight until unlock is called with their locker key, or until a 20 second timeout
 * reports them through onTxTimeout. Low items are released right after they are sent. All
 * scheduling state is guarded by lock. When the in-flight slot is free but items remain, a
 * short-lived thread runs process again after 1 ms.
 */
package app.host;

import android.content.Context;
import android.os.SystemClock;

import bt.types.CommandPriority;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TxScheduler {
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    TxSender txSender;
    TxScheduler.TxData currentTxData;
    private ConcurrentLinkedQueue<TxData> highQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TxData> middleQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TxData> lowQueue = new ConcurrentLinkedQueue<>();
    /**
     * A queue's credit resets to its starting value when that queue is served. Each non-empty
     * queue that is passed over gains credit (high +5, middle +1, low +1), and process compares
     * the credits to pick the next queue.
     */
    private int highPriorityCredit = 10;
    private int middlePriorityCredit = 5;
    private int lowPriorityCredit = 1;
    Timer timeoutTimer;
    Object lock = new Object();

    private void process() {
        logger.d("LorvevelTxScheduler", "process()");
        synchronized(this.lock) {
            if (this.currentTxData != null) {
                logger.d("LorvevelTxScheduler", "mCurrentTxData != null");
                return;
            }

            // High is served when its credit is at least both others. Example with all queues kept
            // busy: six high sends raise middle from 5 to 11 and low from 1 to 7, so the seventh
            // pick goes to middle. After that high is 15, middle is back to 5 and low is 8.
            if (!this.highQueue.isEmpty() && this.highPriorityCredit >= this.middlePriorityCredit && this.highPriorityCredit >= this.lowPriorityCredit) {
                logger.d("LorvevelTxScheduler", "mTxQueueHigh");
                this.currentTxData = this.highQueue.poll();
                this.highPriorityCredit = 10;
                this.increaseMiddleCredit();
                this.increaseLowCredit();
            } else if (!this.middleQueue.isEmpty() && (this.lowQueue.isEmpty() || this.middlePriorityCredit >= this.highPriorityCredit && this.middlePriorityCredit >= this.lowPriorityCredit)) {
                logger.d("LorvevelTxScheduler", "mTxQueueMiddle");
                this.currentTxData = this.middleQueue.poll();
                this.increaseHighCredit();
                this.middlePriorityCredit = 5;
                this.increaseLowCredit();
            } else if (!this.lowQueue.isEmpty()) {
                logger.d("LorvevelTxScheduler", "mTxQueueLow");
                this.currentTxData = this.lowQueue.poll();
                this.increaseHighCredit();
                this.increaseMiddleCredit();
                this.lowPriorityCredit = 1;
            }

            if (this.currentTxData != null) {
                logger.d("LorvevelTxScheduler", "mCurrentTxData lockerKey = " + this.currentTxData.getLockerKey());
                byte[] data = this.currentTxData.getData();
                if (data != null) {
                    this.txSender.sendData(data);
                    // Low items are fire-and-forget: the slot is freed right after sendData, so
                    // they need no unlock and arm no timeout.
                    if (this.currentTxData.getPriority() != CommandPriority.Low) {
                        this.startTimeout(20000);
                    } else {
                        this.currentTxData = null;
                    }
                } else {
                    logger.d("LorvevelTxScheduler", "txData is null");
                    this.currentTxData = null;
                }
            } else {
                logger.d("LorvevelTxScheduler", "TxQueue is empty");
            }

            // A Low send or a skipped null-data item leaves the slot free, and nothing else would
            // start the next send. A new thread reruns process so that this call returns and
            // releases lock first.
            if (this.currentTxData == null && (!this.highQueue.isEmpty() || !this.middleQueue.isEmpty() || !this.lowQueue.isEmpty())) {
                new TxScheduler.DelayedProcessThread().start();
            }
        }

        logger.d("LorvevelTxScheduler", "process done");
    }

    /**
     * Cancels any earlier timer before arming a new one. TimeoutTask captures currentTxData when
     * it is constructed, so this must run after the in-flight item is set.
     */
    private void startTimeout(int timeout) {
        this.cancelTimeout();
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new TxScheduler.TimeoutTask(), timeout);
    }

    private void cancelTimeout() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }

    }

    void increaseHighCredit() {
        if (!this.highQueue.isEmpty()) {
            this.highPriorityCredit += 5;
        }

    }

    void increaseLowCredit() {
        if (!this.lowQueue.isEmpty()) {
            ++this.lowPriorityCredit;
        }

    }

    void increaseMiddleCredit() {
        if (!this.middleQueue.isEmpty()) {
            ++this.middlePriorityCredit;
        }

    }

    public void clear() {
        logger.d("LorvevelTxScheduler", "clear()");
        synchronized(this.lock) {
            try {
                this.cancelTimeout();
                this.currentTxData = null;
                this.highQueue.clear();
                this.middleQueue.clear();
                this.lowQueue.clear();
            } catch (Exception e) {
                logger.e(e);
            }

        }
    }

    /**
     * A key that does not match the in-flight item is ignored, so a stale unlock cannot release a
     * different command. On a match the slot is freed and process runs while lock is still held,
     * which works because the monitor is reentrant.
     */
    public void unlock(String lockerKey) {
        logger.d("LorvevelTxScheduler", "unlockScheduler()");
        synchronized(this.lock) {
            if (this.currentTxData == null) {
                logger.d("LorvevelTxScheduler", "mCurrentTxData == null");
                return;
            }

            if (this.currentTxData.getLockerKey().equals(lockerKey)) {
                logger.d("LorvevelTxScheduler", "mCurrentTxData.priority: " + this.currentTxData.getPriority());
                logger.d("LorvevelTxScheduler", "next");
                this.cancelTimeout();
                this.currentTxData = null;
                this.process();
            }

        }
    }

    /**
     * A High item whose locker key matches the in-flight item drops that item, with no timeout
     * report, so the new one can be sent. Queue additions run outside lock because the queues are
     * concurrent.
     */
    public void schedule(TxData data) {
        logger.d("LorvevelTxScheduler", "scheduleData()");
        switch (data.getPriority()) {
            case High:
                this.highQueue.add(data);
                synchronized(this.lock) {
                    if (this.currentTxData != null && this.currentTxData.getLockerKey().equals(data.getLockerKey())) {
                        this.cancelTimeout();
                        this.currentTxData = null;
                    }
                    break;
                }
            case Middle:
                this.middleQueue.add(data);
                break;
            case Low:
                this.lowQueue.add(data);
                break;
            default:
                break;

        }

        this.process();
    }

    public TxScheduler(Context ctx, TxSender txSender) {
        this.txSender = txSender;
    }

    class DelayedProcessThread extends Thread {
        DelayedProcessThread() {
        }

        @Override
        public void run() {
            TxScheduler.this.logger.d("LorvevelTxScheduler", "delay 1 ms for next process()");
            SystemClock.sleep(1L);
            TxScheduler.this.process();
        }
    }

    private class TimeoutTask extends TimerTask {
        /**
         * The item in flight when process() armed this timeout; an item unlocked or replaced since
         * is neither reported nor freed.
         */
        private final TxData item = TxScheduler.this.currentTxData;

        @Override
        public void run() {
            TxScheduler.this.logger.d("LorvevelTxScheduler", "TimeoutTask()");
            // Skips the report if the item was unlocked or replaced. onTxTimeout runs outside
            // lock, and the slot is then cleared only if this item still holds it, since unlock or
            // schedule may have changed it in between.
            synchronized(TxScheduler.this.lock) {
                if (TxScheduler.this.currentTxData != this.item) {
                    return;
                }
            }
            TxScheduler.this.txSender.onTxTimeout(this.item);
            synchronized(TxScheduler.this.lock) {
                if (TxScheduler.this.currentTxData == this.item) {
                    TxScheduler.this.currentTxData = null;
                }
            }
            TxScheduler.this.process();
        }
    }

    public interface TxSender {
        void sendData(byte[] data);

        void onTxTimeout(TxData txData);
    }

    public interface TxData {
        CommandPriority getPriority();

        String getLockerKey();

        byte[] getData();
    }
}
