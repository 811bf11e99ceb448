/*
 * Base for every result or push handed to a listener: a message id, an untyped content object and
 * a push flag, all set through setters. Subclasses fix the id and content in their constructors.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * A result or push sent to a LorvevelDeviceListener: its message id, its content and whether the
 * device pushed it unasked.
 */
public class LorvevelBaseMsg {

    private LorvevelMessageID msgId;
    /**
     * Untyped, because subclasses store lists or info objects; readers must check the type with
     * instanceof before casting, as AncFragment.onResult does.
     */
    private Object msgContent;
    /**
     * false unless setPush(true) is called, so a message counts as an answer to a request by
     * default.
     */
    private boolean push = false;

    public LorvevelMessageID getMsgID() {
        return msgId;
    }

    public void setMessageId(LorvevelMessageID msgId) {
        this.msgId = msgId;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }
}
