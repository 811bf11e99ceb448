/*
 * Each chip constant carries an int exposed by getValue; UNKNOWN is 0 and the known chips number
 * upward from 1.
 */
package com.lorvevel.sdk.api.utils;

/**
 * 芯片型号 (chip family of the connected device).
 */
public enum ChipType {
    UNKNOWN(0),
    AB155x(1),
    AB1562(2),
    AB1568(3),
    ;
    private int mValue;

    ChipType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
