/*
 * Plain constants; UNKNOWN comes first and so is ordinal 0.
 */
package com.lorvevel.sdk.api.utils;

/**
 * 设备类型 (headset, or a pair of earbuds).
 */
public enum DeviceType {
    UNKNOWN,
    HEADSET,
    EARBUDS,
}
