/*
 * Each constant carries a string that equals its own constant name, returned by getCmdName. The
 * message classes set these ids in their constructors, for example 设备信息 in LorvevelDeviceInfoMsg
 * and 升级状态 in LorvevelOTAInfoMsg.
 */
package com.lorvevel.sdk.api.utils;

/**
 * 消息ID (what a LorvevelBaseMsg answers or reports).
 */
public enum LorvevelMessageID {
    ANC_STATUS("ANC_STATUS"),
    AUTO_PAUSE("AUTO_PAUSE"),
    AUTO_POWER_OFF("AUTO_POWER_OFF"),
    DEVICE_NAME("DEVICE_NAME"),
    FIND_ME_STATUS("FIND_ME_STATUS"),
    MULTI_AI_STATUS("MULTI_AI_STATUS"),
    SEALING_STATUS("SEALING_STATUS"),
    TWS_STATUS("TWS_STATUS"),

    设备信息("设备信息"),
    设备类型("设备类型"),
    获取芯片配置("获取芯片配置"),
    可用的夏令时ID("可用的夏令时ID"),
    工具包信息("工具包信息"),
    电池状态("电池状态"),
    手势状态("手势状态"),
    智能开关("智能开关"),
    触摸状态("触摸状态"),
    共享模式状态("共享模式状态"),
    升级状态("升级状态"),
    发送自定义命令("发送自定义命令"),

    均衡器信息("均衡器信息"),
    均衡器运行状态("均衡器运行状态"),
    重启均衡器状态("重启均衡器状态"),
    更改均衡配置状态("更改均衡配置状态"),
    ;
    private String mCmdName;

    /**
     * If a constant is renamed without changing its string, getCmdName and name() will differ.
     */
    LorvevelMessageID(String cmdName) {
        this.mCmdName = cmdName;
    }

    public String getCmdName() {
        return mCmdName;
    }
}
