/*
 * Pairs a full command frame with the response type that should answer it. Both are fixed in the
 * constructor with no setters, and the array is kept by reference, so later changes to it show
 * through getCommand.
 */
package com.lorvevel.sdk.api.message;

/**
 * A custom command: the full frame to send and the response type that answers it.
 */
public class LorvevelCmdSettings {

    private byte[] command;
    private byte respType;

    public LorvevelCmdSettings(byte[] command, byte respType) {
        this.command = command;
        this.respType = respType;
    }

    public byte[] getCommand() {
        return command;
    }

    public byte getRespType() {
        return respType;
    }
}
