/*
 * Only the SPP constructor exists, so the three BLE UUID fields are never assigned here and their
 * getters always return null. The SPP UUID is whatever the caller passed, null included.
 */
package com.lorvevel.sdk.api.utils;

import java.util.UUID;

/**
 * UUIDs used to connect: the SPP service UUID, or the BLE service, TX and RX characteristic UUIDs.
 * Those not given are null.
 */
public class ConnectionUUID {

    private UUID sppUUID;
    private UUID bleServiceUUID;
    private UUID bleTxUUID;
    private UUID bleRxUUID;

    /**
     * Sets only the SPP UUID; the BLE fields stay null.
     */
    public ConnectionUUID(UUID sppUUID) {
        this.sppUUID = sppUUID;
    }

    public UUID getSppUUID() {
        return sppUUID;
    }

    public UUID getBleServiceUUID() {
        return bleServiceUUID;
    }

    public UUID getBleTxUUID() {
        return bleTxUUID;
    }

    public UUID getBleRxUUID() {
        return bleRxUUID;
    }
}
