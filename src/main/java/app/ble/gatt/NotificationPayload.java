/*
 * Carries the characteristic and enable flag of a SET_NOTIFICATION request built by
 * GattRequest.notificationRequest, which rejects a null characteristic; the gatt argument is not
 * kept.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class NotificationPayload extends RequestPayload {

    private BluetoothGattCharacteristic characteristic;
    private boolean enabled;

    public NotificationPayload(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        super();
        this.characteristic = characteristic;
        this.enabled = enabled;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
