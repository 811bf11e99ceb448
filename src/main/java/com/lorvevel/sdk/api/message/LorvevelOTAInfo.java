/*
 * Holds one FotaStatus, which stays null until setFotaStatus is called. It is carried as the
 * content of LorvevelOTAInfoMsg.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * State of the firmware update running on the device.
 */
public class LorvevelOTAInfo {

    private FotaStatus fotaStatus;

    public void setFotaStatus(FotaStatus fotaStatus) {
        this.fotaStatus = fotaStatus;
    }
}
