/*
 * Holds two sealing values, each 0 until set. The class has setters only and checks no range.
 */
package com.lorvevel.sdk.api.message;

/**
 * Sealing (fit) values of the left and right earbud, as the device reports them.
 */
public class LorvevelSealingInfo {

    private int leftSealing;
    private int rightSealing;

    public void setLeftSealing(int leftSealing) {
        this.leftSealing = leftSealing;
    }

    public void setRightSealing(int rightSealing) {
        this.rightSealing = rightSealing;
    }
}
