package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

class GattStateTransport extends RequestPayload {
    private int state;
    /**
     * Only the int state is kept. getState returns it unchanged.
     */
    public GattStateTransport(BluetoothGatt mBluetoothGatt, int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
