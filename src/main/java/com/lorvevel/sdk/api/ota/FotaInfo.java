/*
 * Value object returned by LorvevelFOTAControl.requestDFUInfo. Its fields are set once in the
 * constructors, and only the two firmware versions can be read back here.
 */
package com.lorvevel.sdk.api.ota;

/**
 * DFU info read before a firmware update: the firmware versions of the connected side and of the
 * other earbud, the flash size and whether the file system is ready.
 */
public class FotaInfo {

    /**
     * Flash size of the device.
     */
    public enum FlashSizeEnum {
        FLASH_2M,
        FLASH_4M,
    }

    private String fwVersion;
    private String partnerFwVersion;
    /**
     * null when built with the two-argument constructor.
     */
    private FlashSizeEnum flashSize;
    private boolean fileSystemReady;

    /**
     * partnerFwVersion is null for a single device. The flash size is left null.
     */
    public FotaInfo(String fwVersion, String partnerFwVersion) {
        // Delegates with a null flash size and fileSystemReady false, so this form always records
        // the file system as not ready.
        this(fwVersion, partnerFwVersion, null, false);
    }

    public FotaInfo(String fwVersion, String partnerFwVersion, FlashSizeEnum flashSize, boolean fileSystemReady) {
        this.fwVersion = fwVersion;
        this.partnerFwVersion = partnerFwVersion;
        this.flashSize = flashSize;
        this.fileSystemReady = fileSystemReady;
    }

    /**
     * The firmware version of the first side given to the constructor.
     */
    public String getFwVersion() {
        return fwVersion;
    }

    /**
     * The other earbud's firmware version; null for a single device.
     */
    public String getPartnerFwVersion() {
        return partnerFwVersion;
    }
}
