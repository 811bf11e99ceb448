/*
 * Maps each notification module to its numeric id. The values skip 6 and 7, so they are not the
 * ordinals; lookups must compare getValue, not ordinal().
 */
package com.lorvevel.sdk.api.utils;

/**
 * 状态通知模块 (module ids of the device's status notifications).
 */
public enum LorvevelNotifyModuleId {
    NOTIFY_AGENT_BATTERY(1),
    NOTIFY_PARTNER_BATTERY(2),
    NOTIFY_BOX_BATTERY(3),
    NOTIFY_AWS_STATE(4),
    NOTIFY_ANC_STATUS(5),
    NOTIFY_TOUCH_STATE(8),
    ;
    private int mValue;

    LorvevelNotifyModuleId(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
