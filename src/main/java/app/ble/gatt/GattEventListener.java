package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events delivered through GattCallbackDispatcher. GattConnection clears all listeners in
 * destroy() before queueing the disconnect, so none of them receive it.
 */
public interface GattEventListener {
    void onDeviceConnected(BluetoothGatt gatt);
    void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState);
    void onServicesDiscovered(BluetoothGatt gatt);
    void onMtuChanged(BluetoothGatt gatt, int mtu);
    void onScanStarted();
    void onRequestCompleted(BluetoothGatt gatt, String requestType, int status);
    void onRequestFailed(BluetoothGatt gatt, String requestType, int reason);
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onNotificationSet(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled, int status);
    void onMessage(String message);
}
