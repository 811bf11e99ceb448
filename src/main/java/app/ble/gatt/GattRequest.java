/*
 * Describes one queued GATT operation: its type, the BluetoothGatt it targets, a payload, a
 * timeout and a retry budget. The static factories build typed requests and return null when a
 * required device or characteristic is missing, so callers must test the result. The payload is
 * read back through the getter that matches the request type. Each getter only casts, so the wrong
 * getter throws ClassCastException. On a disconnect request the payload is null, so every getter
 * returns null.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class GattRequest<T> {

    enum RequestType {
        CONNECT,
        INITIALIZE,
        DISCONNECT,
        DISCOVER_SERVICES,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        SET_NOTIFICATION,
        SET_MTU,
        SET_CONNECTION_PRIORITY
    }

    private RequestType type;
    private BluetoothGatt gatt;
    private int timeout;
    private T payload;
    /**
     * No range is enforced; setMaxTries stores any value.
     */
    private int maxTries;
    private int tryCount;

    public GattRequest(RequestType type, BluetoothGatt gatt, T payload) {
        this.type = type;
        this.gatt = gatt;
        this.payload = payload;
        // Defaults are one retry, none made yet, and a timeout of 3000.
        timeout = 3000;
        maxTries = 1;
        tryCount = 0;
    }

    /**
     * A connect request has no BluetoothGatt yet, so getGatt returns null and the device travels
     * in the ConnectPayload.
     */
    public static GattRequest connectRequest(BluetoothDevice device) {
        return device == null ? null : new GattRequest(RequestType.CONNECT, null, new ConnectPayload(device));
    }

    public static GattRequest disconnectRequest(BluetoothGatt gatt) {
        return new GattRequest(RequestType.DISCONNECT, gatt, null);
    }

    public static GattRequest connectionPriorityRequest(BluetoothGatt gatt, int connectionPriority) {
        return new GattRequest(RequestType.SET_CONNECTION_PRIORITY, gatt, new ConnectionPriorityPayload(gatt, connectionPriority));
    }

    /**
     * The MTU is clamped to 23..517 before it is stored: 10 becomes 23, 600 becomes 517, and 185
     * passes unchanged.
     */
    public static GattRequest mtuRequest(BluetoothGatt gatt, int mtu) {
        if (mtu < 23) {
            mtu = 23;
        } else if (mtu > 517) {
            mtu = 517;
        }
        return new GattRequest(RequestType.SET_MTU, gatt, new MtuPayload(gatt, mtu));
    }

    public static GattRequest notificationRequest(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        return characteristic == null ? null : new GattRequest(RequestType.SET_NOTIFICATION, gatt, new NotificationPayload(gatt, characteristic, enabled));
    }

    public static GattRequest writeRequest(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return characteristic == null ? null : new GattRequest(RequestType.WRITE_CHARACTERISTIC, gatt, new WritePayload(gatt, characteristic, value));
    }

    public ConnectPayload getConnectPayload() {
        return (ConnectPayload) payload;
    }

    public ConnectionPriorityPayload getConnectionPriorityPayload() {
        return (ConnectionPriorityPayload) payload;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getMaxTries() {
        return maxTries;
    }

    public MtuPayload getMtuPayload() {
        return (MtuPayload) payload;
    }

    public NotificationPayload getNotificationPayload() {return (NotificationPayload) payload;}

    /**
     * WritePayload and NotificationPayload extend RequestPayload, not CharacteristicPayload, so
     * this cast fails on a write or notification request.
     */
    public CharacteristicPayload getCharacteristicPayload() {return (CharacteristicPayload) payload;}

    public int getTryCount() {
        return tryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public RequestType getType() {
        return type;
    }

    public WritePayload getWritePayload() {return (WritePayload) payload;}

    public DescriptorParam getDescriptorPayload() {return (DescriptorParam) payload;}

    public void setMaxTries(int maxTries) {
        this.maxTries = maxTries;
    }

    /**
     * Only increments; nothing in this class compares tryCount with maxTries.
     */
    public void countTry() {
        tryCount++;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
