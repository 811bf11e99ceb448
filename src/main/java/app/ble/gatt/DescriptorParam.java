/*
 * Bundles the three inputs of a descriptor write so they travel together as one payload. All
 * fields are set once in the constructor and only read afterwards.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Carries the characteristic, the descriptor UUID and the value for WRITE_DESCRIPTOR.
 */
class DescriptorParam extends RequestPayload {
    private BluetoothGattCharacteristic characteristic;
    private UUID descriptorUuid;
    private byte[] value;

    public DescriptorParam(BluetoothGattCharacteristic characteristic, UUID descriptorUuid, byte[] value) {
        this.characteristic = characteristic;
        this.descriptorUuid = descriptorUuid;
        // The array is kept as the same reference, so later changes the caller makes to it show up
        // in getValue.
        this.value = value;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public UUID getDescriptorUuid() {
        return descriptorUuid;
    }

    public byte[] getValue() {
        return value;
    }
}
