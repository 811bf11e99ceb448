/*
 * Holds a SET_MTU request's MTU, clamped by GattRequest.mtuRequest; the gatt argument is not kept.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

class MtuPayload extends RequestPayload {
    private int mtu;

    public MtuPayload(BluetoothGatt gatt, int mtu) {
        super();
        this.mtu = mtu;
    }

    public int getMtu() {
        return mtu;
    }
}
