/*
 * Set-only holder for a find-my-buds request. Both values start at 0 and have setters but no
 * getters; it travels as the content of LorvevelMyBudsMsg.
 */
package com.lorvevel.sdk.api.message;

/**
 * Find-my-buds request: which earbud (target device channel) and what it does (behavior).
 */
public class LorvevelMyBudsInfo {

    private int targetDeviceChannel;
    private int behavior;

    public void setTargetDeviceChannel(int targetDeviceChannel) {
        this.targetDeviceChannel = targetDeviceChannel;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }
}
