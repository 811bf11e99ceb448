/*
 * The constructor always sets 均衡器信息. Another id can be set afterwards through the public
 * setMessageId of LorvevelBaseMsg. The content list is kept by reference, not copied.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/**
 * EQ message whose content is the list of EQ settings. The id starts as 均衡器信息; callers set
 * another one where needed.
 */
public class LorvevelEQStatusMsg extends LorvevelBaseMsg {

    public LorvevelEQStatusMsg(LinkedList<LorvevelEQSettings> eqSettingsList) {
        setMessageId(LorvevelMessageID.均衡器信息);
        setMsgContent(eqSettingsList);
    }
}
