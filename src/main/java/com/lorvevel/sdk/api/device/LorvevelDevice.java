/*
 * Mutable holder for one device, filled field by field through setters. Only the target address,
 * preferred protocol and battery level can be read back here; the other fields are set but have no
 * getters. Nothing is checked or copied: each setter stores exactly what it is given, including
 * null.
 */
package com.lorvevel.sdk.api.device;

import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;

/**
 * One earbud or headset: its address, link protocol and the facts read from it.
 */
public class LorvevelDevice {

    /**
     * Address the connection is made to; null until setTargetAddr is called.
     */
    private String targetAddr;
    private ConnectionProtocol preferredProtocol;
    /**
     * Stored policy for this device; it has a setter but no getter here.
     */
    private ApiStrategy apiStrategy;
    private String deviceName;
    private String deviceMAC;
    private DeviceRole role;
    /**
     * false until setConnectable(true) is called.
     */
    private boolean connectable;
    private AudioChannel channel;
    private String firmwareVer;
    private String deviceVid;
    private String devicePid;
    private String deviceMid;
    /**
     * Battery level in percent; -1 when unknown.
     */
    private byte batteryInfo = -1;

    public String getTargetAddr() {
        return targetAddr;
    }

    public void setTargetAddr(String targetAddr) {
        this.targetAddr = targetAddr;
    }

    public ConnectionProtocol getPreferredProtocol() {
        return preferredProtocol;
    }

    public void setPreferredProtocol(ConnectionProtocol preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }

    public void setApiStrategy(ApiStrategy apiStrategy) {
        this.apiStrategy = apiStrategy;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public void setRole(DeviceRole role) {
        this.role = role;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public void setChannel(AudioChannel channel) {
        this.channel = channel;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setDeviceVid(String deviceVid) {
        this.deviceVid = deviceVid;
    }

    public void setDevicePid(String devicePid) {
        this.devicePid = devicePid;
    }

    public void setDeviceMid(String deviceMid) {
        this.deviceMid = deviceMid;
    }

    /**
     * Returns -1 until a level has been set, so callers must check for -1 before showing it as a
     * percent.
     */
    public byte getBatteryInfo() {
        return batteryInfo;
    }

    /**
     * A byte holds -128 to 127, so a 0 to 100 percent fits and -1 keeps meaning unknown; nothing
     * checks the range.
     */
    public void setBatteryInfo(byte batteryInfo) {
        this.batteryInfo = batteryInfo;
    }
}
