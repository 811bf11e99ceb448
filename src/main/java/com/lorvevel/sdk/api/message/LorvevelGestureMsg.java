/*
 * Builds a 手势状态 message around a gesture settings list. The list is kept by reference, and any
 * List implementation is accepted.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

/**
 * 手势状态 (gesture) message whose content is the list of gesture settings.
 */
public class LorvevelGestureMsg extends LorvevelBaseMsg {

    public LorvevelGestureMsg(List<LorvevelGestureSettings> gestureSettingsList) {
        setMessageId(LorvevelMessageID.手势状态);
        setMsgContent(gestureSettingsList);
    }
}
