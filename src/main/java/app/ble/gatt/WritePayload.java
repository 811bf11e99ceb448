/*
 * Carries the target characteristic and bytes of a WRITE_CHARACTERISTIC request; the gatt argument
 * is dropped and the array is stored as passed, so later changes to it show in getData.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class WritePayload extends RequestPayload {
    private BluetoothGattCharacteristic characteristic;
    private byte[] data;

    public WritePayload(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        this.characteristic = characteristic;
        this.data = data;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public byte[] getData() {
        return data;
    }
}
