package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans each GATT callback out to every registered listener, keyed by a caller-chosen id.
 */
class GattCallbackDispatcher {

    private ConcurrentHashMap<String, GattEventListener> listeners = new ConcurrentHashMap<>();

    public void addListener(String id, GattEventListener listener) {
        synchronized (this) {
            // The first registration for an id wins, and later ones are ignored, as are null ids
            // or listeners. The lock keeps the check and the put atomic.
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

    public void dispatchCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // This loop runs without the lock. The map's iterator tolerates a concurrent add or clear,
        // so a listener added mid-loop may or may not be called.
        for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
            entry.getValue().onCharacteristicChanged(gatt, characteristic);
        }
    }

    public void dispatchServicesDiscovered(BluetoothGatt gatt) {
        // Holding the lock during the loop makes addListener and clearListeners on other threads
        // wait until every listener has returned.
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onServicesDiscovered(gatt);
            }
        }
    }

    public void dispatchConnectionState(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onDeviceConnected(gatt);
            }
        }
    }

    public void dispatchWriteDone(BluetoothGatt gatt, String value, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onRequestCompleted(gatt, value, status);
            }
        }
    }

    public void dispatchMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onConnectionStateChanged(gatt, mtu, status);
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

    public void dispatchMessage(String message) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onMessage(message);
            }
        }
    }

    public void dispatchRssiRead(BluetoothGatt gatt, int rssi) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onMtuChanged(gatt, rssi);
            }
        }
    }

    public void dispatchDescriptorWrite(BluetoothGatt gatt, String value, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onRequestFailed(gatt, value, status);
            }
        }
    }

    public void dispatchReady() {
        synchronized (this) {
            for (Map.Entry<String, GattEventListener> entry : listeners.entrySet()) {
                entry.getValue().onScanStarted();
            }
        }
    }
}
