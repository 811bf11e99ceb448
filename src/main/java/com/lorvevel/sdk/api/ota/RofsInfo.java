/*
 * Holds the two ROFS version strings, set once in the constructor; it is returned by
 * LorvevelFOTAControl.requestROFSVersion and has no getters here.
 */
package com.lorvevel.sdk.api.ota;

/**
 * ROFS (read-only file system) versions of the connected side and of the other earbud.
 */
public class RofsInfo {

    private String rofsVersion;
    private String partnerRofsVersion;

    /**
     * partnerRofsVersion is null for a single device.
     */
    public RofsInfo(String rofsVersion, String partnerRofsVersion) {
        this.rofsVersion = rofsVersion;
        this.partnerRofsVersion = partnerRofsVersion;
    }
}
