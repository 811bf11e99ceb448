/*
 * Wraps a device reference for a connect request. getDevice hands back that same reference, with
 * no copy or null check.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Request payload that carries the BluetoothDevice given at construction.
 */
class ConnectPayload extends RequestPayload {
    private BluetoothDevice device;
    public ConnectPayload(BluetoothDevice device) {
        this.device = device;
    }
    public BluetoothDevice getDevice() {
        return device;
    }
}
