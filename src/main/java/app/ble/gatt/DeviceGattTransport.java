package app.ble.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Request payload that carries the BluetoothDevice given at construction.
 */
class DeviceGattTransport extends RequestPayload {
    private BluetoothDevice device;
    public DeviceGattTransport(BluetoothDevice device) {
        this.device = device;
    }
    public BluetoothDevice getDevice() {
        return device;
    }
}
