/*
 * Each constructor fills just one of the two fields and leaves the other at its default: 0 for
 * shareMode, null for state. Which constructor built the object therefore tells whether it reports
 * a mode or the outcome of a set request.
 */
package com.lorvevel.sdk.api.message;

/**
 * Share mode result: either the share mode the device reports, or the state of a set request.
 */
public class LorvevelShareModeInfo {

    /**
     * State of a share mode set request.
     */
    public enum ShareModeState {
        STATE_SET_SUCCESS,
    }

    private byte shareMode;
    private ShareModeState state;

    /**
     * shareMode is the mode byte the device reports.
     */
    public LorvevelShareModeInfo(byte shareMode) {
        this.shareMode = shareMode;
    }

    /**
     * Leaves shareMode at 0, so a state result is not mistaken for a reported mode only if the
     * reader checks state first.
     */
    public LorvevelShareModeInfo(ShareModeState state) {
        this.state = state;
    }
}
