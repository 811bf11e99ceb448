package earbud;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the stand-in earbud: Robolectric's BluetoothGatt shadow, which passes what the phone
 * writes to a characteristic on to the earbud.
 */
@Implements(BluetoothGatt.class)
public class ShadowEarbudGatt extends ShadowBluetoothGatt {
    StandInEarbud.GattLink link;

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written && link != null) {
            link.written(characteristic.getValue());
        }
        return written;
    }
}
