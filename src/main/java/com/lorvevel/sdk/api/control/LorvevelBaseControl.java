/*
 * Adds global listener registration on top of the per-call listeners that the device controls
 * take.
 */
package com.lorvevel.sdk.api.control;

/**
 * A control whose results and device pushes also go to globally registered listeners.
 */
public interface LorvevelBaseControl {

    void registerGlobalListener(LorvevelDeviceListener deviceListener);

    void unregisterGlobalListener(LorvevelDeviceListener deviceListener);
}
