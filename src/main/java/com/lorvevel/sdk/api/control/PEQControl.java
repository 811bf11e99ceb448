/*
 * Each method takes the listener that receives its result, and every method but getAllEQSettings
 * and getRunningEQSetting addresses a category by id.
 */
package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelEQPayload;

/**
 * Equalizer (PEQ) settings of a connected device. Each call queues one request and answers the
 * given listener later.
 */
public interface PEQControl {

    /**
     * The PEQ manager behind this control; the implementation returns its own manager type.
     */
    Object getLorvevelPeqMgr();

    void getAllEQSettings(LorvevelDeviceListener listener);

    void getRunningEQSetting(LorvevelDeviceListener listener);

    /**
     * saveOrNot chooses whether the new curve is also saved, not just applied.
     */
    void setEQSetting(int categoryId, LorvevelEQPayload payload, boolean saveOrNot, LorvevelDeviceListener listener);

    void resetEQSetting(int categoryId, LorvevelDeviceListener listener);

    /**
     * Takes two category ids: categoryId as the source and categoryIdTo as the category to
     * replace.
     */
    void replaceEQSetting(int categoryId, int categoryIdTo, LorvevelDeviceListener listener);
}
