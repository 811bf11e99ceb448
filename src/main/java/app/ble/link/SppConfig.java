package app.ble.link;

import bt.types.ConnectionType;
import bt.types.GattUuids;

import java.util.UUID;

/**
 * Uses an mtu of 1100. Without an explicit uuid, GattUuids.SERIAL_PORT_UUID is used.
 */
public class SppConfig extends ConnectionConfig{
    UUID uuid;

    public SppConfig(String name) {
        super(name, ConnectionType.SPP, 1100);
        uuid = GattUuids.SERIAL_PORT_UUID;
    }
    public SppConfig(String name, UUID uuid) {
        super(name, ConnectionType.SPP, 1100);
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return this.uuid;
    }
}
