/*
 * Roles are plain constants with no attached values; MASTER and SLAVE sit beside separate TWS
 * variants.
 */
package com.lorvevel.sdk.api.utils;

/**
 * 设备角色 (role of a device: single master, or master/slave of a TWS pair).
 */
public enum DeviceRole {
    MASTER,
    SLAVE,
    TWS_MASTER,
    TWS_SLAVE,
}
