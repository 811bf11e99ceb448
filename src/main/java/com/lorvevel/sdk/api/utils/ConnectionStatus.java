/*
 * Pairs each connection state with a numeric code and a text description: 1001 is waiting,
 * 1011–1012 are connect states, 1021–1022 are disconnect states, and 1031–1032 are errors. The
 * static getDescription maps a raw code straight to its text without returning a constant.
 */
package com.lorvevel.sdk.api.utils;

/**
 * 蓝牙连接状态码
 */
public enum ConnectionStatus {
    WAITING_CONNECTABLE(1001,"Waiting Connectable"),

    CONNECTING(1011,"正在联机，请稍后……"),
    CONNECTED(1012,"联机中……"),
    DISCONNECTING(1021,"正在联机，请稍后……"),
    DISCONNECTED(1022,"设备处于脱机状态"),

    CONNECTION_ERROR(1031,"连接过程中出现错误"),
    INITIALIZATION_FAILED(1032,"程序初始化失败")
    ;
    private int mValue;
    private String mDescription;

    ConnectionStatus(int value, String description){
        this.mValue = value;
        this.mDescription = description;
    }

    /**
     * Unmatched codes keep the default "Unknown". For example, 1012 returns CONNECTED's
     * description, while 1000 returns "Unknown". A new constant also needs a case here, or its
     * code will map to "Unknown".
     */
    public static String getDescription(int value){
        String description = "Unknown";
        switch (value){
            case 1001:
                description = WAITING_CONNECTABLE.getDescription();
                break;
            case 1011:
                description = CONNECTING.getDescription();
                break;
            case 1012:
                description = CONNECTED.getDescription();
                break;
            case 1021:
                description = DISCONNECTING.getDescription();
                break;
            case 1022:
                description = DISCONNECTED.getDescription();
                break;
            case 1031:
                description = CONNECTION_ERROR.getDescription();
                break;
            case 1032:
                description = INITIALIZATION_FAILED.getDescription();
                break;
            default:
                break;
        }
        return description;
    }

    public String getDescription(){
        return mDescription;
    }

    public int getValue(){
        return mValue;
    }

}
