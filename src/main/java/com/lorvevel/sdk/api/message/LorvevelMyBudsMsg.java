/*
 * Builds a FIND_ME_STATUS message whose content is the given LorvevelMyBudsInfo, stored by
 * reference.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * FIND_ME_STATUS message whose content is the find-my-buds info.
 */
public class LorvevelMyBudsMsg extends LorvevelBaseMsg {

    public LorvevelMyBudsMsg(LorvevelMyBudsInfo myBudsInfo) {
        setMessageId(LorvevelMessageID.FIND_ME_STATUS);
        setMsgContent(myBudsInfo);
    }
}
