/*
 * Keeps host state listeners keyed by a string identifier and passes each host event (connected,
 * disconnected, error, initialized, waiting connectable) to every registered listener.
 * Registration, removal, clearing and every broadcast hold the manager's monitor. Listeners
 * therefore run on the caller's thread while that monitor is held, and these methods cannot add or
 * remove a listener while a broadcast from another thread is running. Listeners are called in
 * ConcurrentHashMap iteration order, not in the order they were added.
 */
package app.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostStateListenerManager {

    private LorvevelLogger logger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, HostStateListener> listeners = new ConcurrentHashMap<>();

    public HostStateListenerManager() {

    }

    /**
     * Returns false and changes nothing when either argument is null or the identifier is already
     * taken. An existing listener is never replaced, so registering again under the same key needs
     * removeListener first.
     */
    public boolean addListener(String identifier, HostStateListener listener) {
        logger.d("HostStateListenerMgr", "addListener:" + identifier);
        synchronized (this) {
            // params error
            if (identifier == null || listener == null) {
                return false;
            }
            // duplicate
            if (listeners.containsKey(identifier)) {
                return false;
            }
            listeners.put(identifier, listener);
            return true;
        }
    }

    public boolean clearListeners() {
        logger.d("HostStateListenerMgr", "clearAllListener");
        synchronized (this) {
            listeners.clear();
        }
        return true;
    }

    public void notifyHostConnected() {
        logger.d("HostStateListenerMgr", "onHostConnected");
        synchronized (this) {
            // A listener that calls addListener or removeListener from its callback re-enters this
            // monitor, because Java monitors are reentrant. The weakly consistent iterator does
            // not throw in that case, but it may or may not see the change. An exception thrown by
            // a listener ends the loop.
            for (Map.Entry<String, HostStateListener> stringLorvevelCallbackEntry : listeners.entrySet()) {
                HostStateListener listener = stringLorvevelCallbackEntry.getValue();
                listener.onHostConnected();
            }
        }
    }

    public void notifyHostDisconnected() {
        logger.d("HostStateListenerMgr", "onHostDisconnected");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> stringLorvevelCallbackEntry : listeners.entrySet()) {
                HostStateListener listener = stringLorvevelCallbackEntry.getValue();
                listener.onHostDisconnected();
            }
        }
    }

    /**
     * The status code goes to every listener unchanged.
     */
    public void notifyHostError(int statusCode) {
        logger.d("HostStateListenerMgr", "onHostError: " + statusCode);
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> stringLorvevelCallbackEntry : listeners.entrySet()) {
                HostStateListener listener = stringLorvevelCallbackEntry.getValue();
                listener.onHostError(statusCode);
            }
        }
    }

    public void notifyHostInitialized() {
        logger.d("HostStateListenerMgr", "onHostInitialized");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> stringLorvevelCallbackEntry : listeners.entrySet()) {
                HostStateListener listener = stringLorvevelCallbackEntry.getValue();
                listener.onHostInitialized();
            }
        }
    }

    public void notifyHostWaitingConnectable() {
        logger.d("HostStateListenerMgr", "onHostWaitingConnectable");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> stringLorvevelCallbackEntry : listeners.entrySet()) {
                HostStateListener callback = stringLorvevelCallbackEntry.getValue();
                callback.onHostWaitingConnectable();
            }
        }
    }

    /**
     * Returns false for a null identifier or one that is not registered, and true once the
     * listener has been removed.
     */
    public boolean removeListener(String identifier) {
        logger.d("HostStateListenerMgr", "removeListener:" + identifier);
        synchronized (this) {
            // params error
            if (identifier == null) {
                return false;
            }
            // not found
            if (!listeners.containsKey(identifier)) {
                return false;
            }
            listeners.remove(identifier);
            return true;
        }
    }
}
