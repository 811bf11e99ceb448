/*
 * Enumerates result status codes from -1 to 3, each with a description. There is no lookup from a
 * raw code, so callers compare against getValue themselves.
 */
package com.lorvevel.sdk.api.utils;

/**
 * 结果状态码
 */
public enum LorvevelStatusCode {
    状态未知(-1, "状态未知"),
    状态获取成功(0, " 获取成功"),
    链接超时(1, " 设置成功！"),
    操作已被取消(2, "操作已被取消"),
    获取状态失败(3, "获取超时"),
    ;
    private int  mValue;
    private String mDescription;

    LorvevelStatusCode(int value, String description){
        this.mValue = value;
        this.mDescription = description;
    }

    public String getDescription(){
        return mDescription;
    }

    public int getValue(){
        return mValue;
    }

}
