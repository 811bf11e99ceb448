/*
 * Fans GATT events out to every registered GattEventListener, keyed by a string id so that one id
 * holds at most one listener. Each dispatch method walks the ConcurrentHashMap and calls the same
 * callback on every listener, on the caller's thread. The order is the map's iteration order, not
 * the order of registration. Apart from dispatchCharacteristicChanged, registration, clearing and
 * dispatch all synchronize on the dispatcher. A callback therefore runs while that monitor is
 * held, and other threads wait for it.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class GattCallbackDispatcher {

    /**
     * Keyed by a caller-chosen id; there is no removal by id, and only clearListeners empties the
     * map.
     */
    private ConcurrentHashMap<String, GattEventListener> listeners = new ConcurrentHashMap<>();

    public void addListener(String id, GattEventListener listener) {
        synchronized (this) {
            // A null id or listener is dropped silently, and a second listener under an existing
            // id is ignored, so the first one stays; the monitor makes the check and the put one
            // step against the other synchronized calls.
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

    /**
     * Unlike the other dispatchers, this one takes no monitor, so it can run alongside addListener
     * or clearListeners; the map's weakly consistent iterator may or may not include listeners
     * changed mid-loop.
     */
    public void dispatchCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
            entry.getValue().onCharacteristicChanged(gatt, characteristic);
        }
    }

    public void dispatchConnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onConnected(gatt);
            }
        }
    }

    public void dispatchDisconnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onDisconnected(gatt);
            }
        }
    }

    public void dispatchError(BluetoothGatt gatt, String value, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onError(gatt, value, status);
            }
        }
    }

    public void dispatchMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onMtuChanged(gatt, mtu, status);
            }
        }
    }

    public void dispatchNotificationState(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean state, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onNotificationSet(gatt, characteristic, state, status);
            }
        }

    }

    public void dispatchConnectable(String address) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onConnectable(address);
            }
        }
    }

    public void dispatchServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onServicesDiscovered(gatt, status);
            }
        }
    }

    public void dispatchRequestTimeout(BluetoothGatt gatt, String value, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onRequestTimeout(gatt, value, status);
            }
        }
    }

    public void dispatchScanStarted() {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onScanStarted();
            }
        }
    }
}
