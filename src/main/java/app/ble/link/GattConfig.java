/*
 * Adds GATT settings to the base connection config: a fixed MTU of 517, a service UUID, write and
 * notify characteristic UUIDs, bootstrap bytes and a retry count that starts at 2. The name-only
 * constructor takes its UUIDs from GattUuids, using the TX characteristic as the write UUID and
 * the RX characteristic as the notify UUID.
 */
package app.ble.link;

import bt.types.ConnectionType;
import bt.types.GattUuids;

import java.util.UUID;

public class GattConfig extends ConnectionConfig{
    UUID serviceUuid;
    UUID writeUuid;
    UUID notifyUuid;

    byte[] bootstrapData;

    int retryCount = 2;

    public GattConfig(String name, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        super(name, ConnectionType.GATT, 517);
        setUuids(serviceUuid, writeUuid, notifyUuid);
    }

    public GattConfig(String name) {
        super(name, ConnectionType.GATT, 517);
        setUuids(GattUuids.SERVICE_UUID, GattUuids.TX_CHAR_UUID, GattUuids.RX_CHAR_UUID);
    }

    public UUID getServiceUuid() {
        return this.serviceUuid;
    }
    public UUID getWriteUuid() {
        return this.writeUuid;
    }
    public UUID getNotifyUuid() {
        return this.notifyUuid;
    }

    public byte[] getBootstrapData() {
        return this.bootstrapData;
    }

    /**
     * Both constructors call this after super has set the name, type and MTU.
     */
    void setUuids(UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
