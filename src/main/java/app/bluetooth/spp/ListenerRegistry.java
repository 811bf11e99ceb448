/*
 * Holds ConnectionListeners by string id and, for each dispatch method, calls one callback on all
 * of them on the caller's thread. The order is the map's iteration order, not registration order.
 * Every method synchronizes on the registry, so a dispatch never interleaves with addListener or
 * clearListeners. A slow listener delays the others and any thread waiting on the monitor.
 */
package app.bluetooth.spp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ListenerRegistry {

    private ConcurrentHashMap<String, ConnectionListener> listeners = new ConcurrentHashMap<String, ConnectionListener>();

    /**
     * A null id or listener is ignored, and a repeated id keeps the listener registered first.
     */
    public void addListener(String id, ConnectionListener listener) {
        synchronized (this) {
            if (id != null && listener != null && !listeners.containsKey(id)) {
                listeners.put(id, listener);
            }
        }
    }

    public void clearListeners() {
        synchronized (this) {
            listeners.clear();
        }
    }

    public void dispatchConnected() {
        synchronized (this) {
            for (Map.Entry<String, ConnectionListener> _listener : listeners.entrySet()) {
                _listener.getValue().onConnected();
            }
        }
    }

    /**
     * Every listener receives the same array instance, so a listener that changes it changes what
     * later listeners see.
     */
    public void dispatchData(byte[] data) {
        synchronized (this) {
            for (Map.Entry<String, ConnectionListener> _listener : listeners.entrySet()) {
                _listener.getValue().onDataReceived(data);
            }
        }
    }

    public void dispatchDisconnected() {
        synchronized (this) {
            for (Map.Entry<String, ConnectionListener> _listener : listeners.entrySet()) {
                _listener.getValue().onDisconnected();
            }
        }
    }

    /**
     * The code is passed through unchanged; RfcommSppConnection sends 2002 when its connectable
     * check gives up.
     */
    public void dispatchError(int reason) {
        synchronized (this) {
            for (Map.Entry<String, ConnectionListener> _listener : listeners.entrySet()) {
                _listener.getValue().onError(reason);
            }
        }
    }

    public void dispatchInitialized() {
        synchronized (this) {
            for (Map.Entry<String, ConnectionListener> _listener : listeners.entrySet()) {
                _listener.getValue().onInitialized();
            }
        }
    }

    public void dispatchConnectable() {
        synchronized (this) {
            for (Map.Entry<String, ConnectionListener> _listener : listeners.entrySet()) {
                _listener.getValue().onConnectable();
            }
        }
    }

    public void dispatchStartCheckConnectable() {
        synchronized (this) {
            for (Map.Entry<String, ConnectionListener> _listener : listeners.entrySet()) {
                _listener.getValue().onStartCheckConnectable();
            }
        }
    }
}
