/*
 * Wraps one GATT characteristic as a request payload; GattRequest.getCharacteristicPayload returns
 * it by cast, and it holds nothing else.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicPayload extends RequestPayload {
    private BluetoothGattCharacteristic characteristic;

    public CharacteristicPayload(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

}
