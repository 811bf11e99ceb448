package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Payload base for requests that only need a target characteristic.
 */
class CharacteristicPayload extends RequestPayload {
    private BluetoothGattCharacteristic characteristic;

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

}
