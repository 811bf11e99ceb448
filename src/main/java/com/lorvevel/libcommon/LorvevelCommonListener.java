/*
 * Callbacks a LorvevelCommonMgr listener receives, all called from the manager's reply or timer
 * paths.
 */
package com.lorvevel.libcommon;

/**
 * Results of LorvevelCommonMgr's reads.
 */
public interface LorvevelCommonListener {
    void OnRespSuccess(String stageName);

    void onNotifyAvailableDstId(byte type, byte id);

    void onNotifyReadChipName(boolean success, String chipName);

    void onNotifyReadDeviceType(byte devType);

    /**
     * Called after the queue is already cleared, so no more stages follow.
     */
    void onResponseTimeout();

    /**
     * Called only when stop-on-fail is set and a stage fails; the rest of the queue has been
     * dropped.
     */
    void onStopped(String stageName);
}
