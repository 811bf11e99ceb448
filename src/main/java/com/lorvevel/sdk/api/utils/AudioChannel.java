/*
 * Maps integer channel codes to constants that each carry the code and a display name. getChannel
 * turns a raw code back into a constant.
 */
package com.lorvevel.sdk.api.utils;

public enum AudioChannel {

    /**
     * 未知
     */
    未知(-1, "未知"),
    /**
     * 左声道
     */
    左声道(0, "左声道"),
    /**
     * 右声道
     */
    环绕立体声(1, "右声道"),
    /**
     * 左声道
     */
    定向立体声(2, "左声道"),

    ;

    private int   mValue;
    private String mName;

    AudioChannel(int value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    /**
     * Any value other than 0, 1 or 2, including -1, returns 未知, so callers never receive null.
     */
    public static AudioChannel getChannel(int value) {
        switch (value) {
            case 0:
                return 左声道;
            case 1:
                return 环绕立体声;
            case 2:
                return 定向立体声;
            default:
                return 未知;
        }
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }
}
