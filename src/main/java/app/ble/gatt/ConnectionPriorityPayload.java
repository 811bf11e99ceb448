/*
 * Carries a connection priority through the request payload type as an int, with no range check.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

class ConnectionPriorityPayload extends RequestPayload {
    private int priority;
    /**
     * Only the int priority is kept. getPriority returns it unchanged.
     */
    public ConnectionPriorityPayload(BluetoothGatt mBluetoothGatt, int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
