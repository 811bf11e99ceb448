/*
 * Each protocol carries an int exposed by getValue: 0 for BLE and 1 for SPP.
 */
package com.lorvevel.sdk.api.utils;

/**
 * 连接协议 (link protocol: BLE GATT or classic SPP).
 */
public enum ConnectionProtocol {
    PROTOCOL_BLE(0),
    PROTOCOL_SPP(1),
    ;
    private int mValue;

    ConnectionProtocol(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
