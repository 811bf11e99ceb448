/*
 * Builds a 设备信息 message around a LinkedList of LorvevelDevice. The id and content are set once in
 * the constructor, and the list is stored by reference, so any later change to it is seen by
 * whoever reads the message.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/**
 * 设备信息 (device info) message whose content is the agent, then the partner if there is one.
 */
public class LorvevelDeviceInfoMsg extends LorvevelBaseMsg {

    public LorvevelDeviceInfoMsg(LinkedList<LorvevelDevice> deviceList) {
        setMessageId(LorvevelMessageID.设备信息);
        setMsgContent(deviceList);
    }
}
