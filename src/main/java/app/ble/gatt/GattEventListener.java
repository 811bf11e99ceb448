package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events delivered through GattCallbackDispatcher. GattConnection clears all listeners in
 * destroy() before queueing the disconnect, so none of them receive it.
 */
public interface GattEventListener {
    void onDisconnected(BluetoothGatt gatt);
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    void onConnected(BluetoothGatt gatt);
    void onServicesDiscovered(BluetoothGatt gatt, int status);
    void onScanStarted();
    void onError(BluetoothGatt gatt, String requestType, int status);
    void onRequestTimeout(BluetoothGatt gatt, String requestType, int reason);
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onNotificationSet(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled, int status);
    void onConnectable(String address);
}
