/*
 * Keeps packet listeners keyed by string in a ConcurrentHashMap. Add, remove, clear and timeout
 * dispatch lock on this manager, while dispatchPacket iterates without it and relies on the map's
 * weakly consistent iteration. A packet stops at the first listener that returns true; a timeout
 * goes to every listener. Order follows the map's hash order, not insertion order.
 */
package app.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostDataListenerManager {
    private LorvevelLogger logger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, HostPacketListener> listeners;

    public HostDataListenerManager() {
        listeners = new ConcurrentHashMap<String, HostPacketListener>();
    }

    /**
     * Fails on a null key or listener and on a key already present, leaving the existing listener
     * in place. The check and put share the lock, so two concurrent adds of one key cannot both
     * succeed.
     */
    public boolean addListener(String key, HostPacketListener listener) {
        logger.d("HostDataListenerMgr", "addListener:" + key);
        synchronized (this) {
            if (key == null || listener == null) {
                return false;
            } else if (listeners.containsKey(key)) {
                return false;
            }

            listeners.put(key, listener);
            logger.d("HostDataListenerMgr", "Listener added: " + key);
            return true;
        }
    }

    public boolean clearListeners() {
        logger.d("HostDataListenerMgr", "clearAllListener");
        synchronized (this) {
            listeners.clear();
            return true;
        }
    }

    /**
     * An exception from any listener is logged and ends dispatch, so later listeners miss that
     * packet.
     */
    public void dispatchPacket(byte[] data) {
        logger.d("HostDataListenerMgr", "onHostPacketReceived");
        logger.d("HostDataListenerMgr", data);
        HostPacketListener listener;
        boolean consumed;
        try {
            for (Map.Entry<String, HostPacketListener> listenerEntry : listeners.entrySet()) {
                listener = listenerEntry.getValue();
                consumed = listener.onHostPacketReceived(data);
                if (consumed)
                    break;
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * A listener exception is not caught here and reaches the scheduler's timeout callback.
     */
    public void dispatchScheduleTimeout(TxScheduler.TxData item) {
        logger.d("HostDataListenerMgr", "onHostScheduleTimeout");
        synchronized (this) {
            for (Map.Entry<String, HostPacketListener> listenerEntry : listeners.entrySet()) {
                 listenerEntry.getValue().onHostScheduleTimeout(item);
            }
        }
    }

    /**
     * False for a null or unknown key; otherwise the entry is removed and true returned.
     */
    public boolean removeListener(String key) {
        logger.d("HostDataListenerMgr", "removeListener:" + key);
        synchronized (this) {
            if (key == null)
                return false;
            else if (!listeners.containsKey(key))
                return false;

            listeners.remove(key);
            logger.d("HostDataListenerMgr", "Listener removed: " + key);
            return true;
        }
    }
}
