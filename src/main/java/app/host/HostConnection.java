/*
 * Base class for one link to a remote device, leaving bus control, sending and scheduling to
 * subclasses. Outgoing data goes through a TxScheduler, whose sender callback calls back into the
 * subclass's send, and send timeouts are forwarded to the data listeners. Incoming packets are
 * framed by a swappable parser and queued in a bounded receive queue. Every access to that queue
 * locks on the queue itself. Consumers read the oldest packet with peekRxPacket and then drop it
 * with removeRxPacket. The enabled flag starts true and is only stored here.
 */
package app.host;

import android.content.Context;

import app.ble.link.ConnectionConfig;
import app.ble.core.Transport;
import app.transport.AbstractTransport;
import app.transport.ChunkedTransport;
import app.transport.DelimitedTransport;
import app.transport.H4Transport;
import circular.list.BoundedList;

import com.lorvevel.liblogger.LorvevelLogger;

public abstract class HostConnection {
    protected AbstractTransport parser;
    /**
     * Set through setLinkTarget; BluetoothLinker stores the config here before each openBus call.
     */
    protected ConnectionConfig linkTarget;
    protected TxScheduler scheduler;
    protected int maxPayloadSize;

    protected Context context;
    protected LorvevelLogger logger;
    protected HostStateListenerManager eventListeners;
    protected HostDataListenerManager dataListeners;
    protected Transport transport;
    protected TxScheduler.TxSender scheduleListener = new TxScheduler.TxSender() {
        @Override
        public void sendData(byte[] data) {
            logger.d("AbstractHost", "onScheduleUpdated");
            // ask conn for sending
            send(data);
        }

        @Override
        public void onTxTimeout(TxScheduler.TxData item) {
            logger.d("AbstractHost", "onScheduleTimeout");
            dataListeners.dispatchScheduleTimeout(item);
        }
    };
    private BoundedList<byte[]> txQueue;
    private BoundedList<byte[]> rxQueue;
    private boolean enabled;

    //constructor
    public HostConnection(Context context) {
        this.enabled = true;
        this.context = context;
        this.logger = LorvevelLogger.getInstance();

        // BoundedList keeps one spare slot internally, so each queue holds at most 5000 items.
        // Adding the 5001st throws IllegalStateException.
        txQueue = new BoundedList<byte[]>(5000);
        rxQueue = new BoundedList<byte[]>(5000);

        this.scheduler = new TxScheduler(this.context, scheduleListener);
        // Same class that setParserType picks for Bypass, so a new host starts in Bypass framing.
        this.parser = new ChunkedTransport();
        this.eventListeners = new HostStateListenerManager();
        this.dataListeners = new HostDataListenerManager();
    }

    public boolean addDataListener(String key, HostPacketListener listener) {
        return dataListeners.addListener(key, listener);
    }

    public boolean addEventListener(String key, HostStateListener listener) {
        return eventListeners.addListener(key, listener);
    }

    /**
     * Appends at the tail, under the same lock as peek, remove, size and clear. When the queue
     * already holds 5000 packets, add throws IllegalStateException. That is logged, false is
     * returned and the packet is dropped.
     */
    protected boolean enqueueRxPacket(byte[] data) {
        synchronized (rxQueue) {
            try {
                rxQueue.add(data);
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the parser with a new instance, so buffered state in the old parser is not carried
     * over. A format not implemented yet (H5, Ascii) keeps the parser there is.
     */
    public void setParserType(AbstractTransport.FrameFormat type) {
        // Switching on a null type throws NullPointerException before any case runs.
        switch (type) {
            case Bypass:
                parser = new ChunkedTransport();
                break;
            case Nmea:
                parser = new DelimitedTransport();
                break;
            case H4:
                parser = new H4Transport();
                break;
            case H5:
            case Ascii:
                logger.e("AbstractHost", "not implement yet!!!!!!!!!");
                return;
            // Any other value also leaves the current parser in place, but without logging.
            default:
                return;
        }
    }

    public void clearDataListeners() {
        dataListeners.clearListeners();
    }

    public void clearEventListeners() {
        eventListeners.clearListeners();
    }

    /**
     * Returns false only if clear throws; clearing an empty queue returns true.
     */
    protected boolean clearRxQueue() {
        synchronized (rxQueue) {
            try {
                rxQueue.clear();
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
        return true;
    }

    protected boolean clearTxQueue() {
        synchronized (txQueue) {
            try {
                txQueue.clear();
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
        return true;
    }

    public abstract boolean closeBus();

    public ConnectionConfig getLinkTarget() {
        return linkTarget;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only stores the flag; BluetoothLinker sets it true on connect and false on disconnect or
     * release.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public abstract boolean init();

    public abstract boolean isBusOpen();

    /**
     * Returns the oldest packet without removing it. On an empty queue get(0) throws
     * IndexOutOfBoundsException, which is logged, and null is returned. Peek and remove take the
     * lock separately, so with more than one consumer the packet removed may not be the one
     * peeked.
     */
    public byte[] peekRxPacket() {
        byte[] result;
        synchronized (rxQueue) {
            try {
                result = rxQueue.get(0);
            } catch (Exception e) {
                logger.e(e);
                return null;
            }
        }
        return result;
    }

    public int rxQueueSize() {
        synchronized (rxQueue) {
            return rxQueue.size();
        }
    }

    public abstract boolean openBus();

    /**
     * Drops the oldest packet by advancing the ring's head. On an empty queue the exception is
     * only logged.
     */
    public void removeRxPacket() {
        synchronized (rxQueue) {
            try {
                rxQueue.remove(0);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public abstract void releaseResource();

    public boolean removeDataListener(String key) {
        return dataListeners.removeListener(key);
    }

    public boolean removeEventListener(String key) {
        return eventListeners.removeListener(key);
    }

    public abstract boolean reopen();

    /**
     * Called by the scheduler's sendData callback for every item it releases.
     */
    public abstract boolean send(byte[] data);

    public abstract void scheduleItem(TxScheduler.TxData item);

    public abstract void unlockScheduler(String key);

    public void setLinkTarget(ConnectionConfig config) {
        this.linkTarget = config;
    }
}
