/*
 * Every method takes the listener that receives its result; queries such as get* fit its onRead,
 * and setters fit onChanged. The interface fixes only the parameters; framing and ordering belong
 * to the implementation.
 */
package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;

import java.util.List;

/**
 * Device settings of a connected earbud or headset. Each call queues one request and answers the
 * given listener later.
 */
public interface LorvevelDeviceControl {

    void getAncSetting(LorvevelDeviceListener listener);

    void getAutoPlayPauseStatus(LorvevelDeviceListener listener);

    void getAutoPowerOffStatus(LorvevelDeviceListener listener);

    void getBatteryInfo(LorvevelDeviceListener listener);

    void getDeviceInfo(LorvevelDeviceListener listener);

    void getFindMyBuds(LorvevelDeviceListener listener);

    /**
     * gestureId 255 asks for all gestures, 254 for even ids, 253 for odd ids, any other value for
     * that one gesture.
     */
    void getGestureStatus(int gestureId, LorvevelDeviceListener listener);

    void getMultiAIStatus(LorvevelDeviceListener listener);

    void getRunningOTAInfo(LorvevelDeviceListener listener);

    void getSealingStatus(LorvevelDeviceListener listener);

    void getShareModeState(LorvevelDeviceListener listener);

    void getSmartSwitchStatus(LorvevelDeviceListener listener);

    void getTouchStatus(LorvevelDeviceListener listener);

    void getTwsConnectStatus(LorvevelDeviceListener listener);

    /**
     * Takes a gestureId like getGestureStatus, but names only the gesture to reset.
     */
    void resetGestureStatus(int gestureId, LorvevelDeviceListener listener);

    /**
     * Sends caller-built command settings as they are, for requests without a dedicated method.
     */
    void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener);

    /**
     * saveOrNot chooses whether the ANC setting is also saved, not just applied.
     */
    void setAncSetting(LorvevelAncSettings ancSettings, boolean saveOrNot, LorvevelDeviceListener listener);

    void setAutoPlayPauseStatus(boolean enable, LorvevelDeviceListener listener);

    /**
     * minutes is the idle time before power-off; 0 or less turns auto power-off off.
     */
    void setAutoPowerOffStatus(int minutes, LorvevelDeviceListener listener);

    void setDeviceName(String name, LorvevelDeviceListener listener);

    /**
     * targetDeviceChannel picks which device to act on, and behavior is the action to take.
     */
    void setFindMyBuds(int targetDeviceChannel, int behavior, LorvevelDeviceListener listener);

    void setGestureStatus(List<LorvevelGestureSettings> gestureSettings, LorvevelDeviceListener listener);

    /**
     * aiIndex selects one entry among the multiple assistants.
     */
    void setMultiAIStatus(int aiIndex, LorvevelDeviceListener listener);

    /**
     * The share mode is passed as a raw byte.
     */
    void setShareMode(byte shareMode, LorvevelDeviceListener listener);

    /**
     * The status is a plain int; the accepted values are up to the implementation.
     */
    void setSmartSwitchStatus(int status, LorvevelDeviceListener listener);

    void setTouchStatus(int status, LorvevelDeviceListener listener);

    /**
     * The chip family's MMI manager; each implementation returns its own manager type.
     */
    Object getLorvevelMmiMgr();
}
