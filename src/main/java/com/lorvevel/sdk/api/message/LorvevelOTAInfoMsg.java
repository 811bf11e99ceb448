/*
 * Builds a 升级状态 message carrying a LorvevelOTAInfo. The info is kept by reference, so later status
 * updates to it are visible.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * 升级状态 (running OTA) message whose content is the OTA info.
 */
public class LorvevelOTAInfoMsg extends LorvevelBaseMsg {

    public LorvevelOTAInfoMsg(LorvevelOTAInfo otaInfo) {
        setMessageId(LorvevelMessageID.升级状态);
        setMsgContent(otaInfo);
    }
}
