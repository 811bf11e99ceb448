/*
 * Builds an ANC_STATUS message whose content is the given list of LorvevelAncSettings, stored by
 * reference; AncFragment.onResult recognises it by its List content and shows the first entry.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/**
 * ANC_STATUS message whose content is the list of ANC settings.
 */
public class LorvevelAncStatusMsg extends LorvevelBaseMsg {

    public LorvevelAncStatusMsg(LinkedList<LorvevelAncSettings> ancSettingsList) {
        setMessageId(LorvevelMessageID.ANC_STATUS);
        setMsgContent(ancSettingsList);
    }
}
