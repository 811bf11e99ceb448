/*
 * Abstract connection policy that a LorvevelDevice holds through setApiStrategy: subclasses return
 * the timeouts, scan timing and retry limit, and define what reset restores.
 */
package com.lorvevel.sdk.api.device;

/**
 * Connection policy of a device: timeouts in milliseconds, scan timing and retries.
 */
public abstract class ApiStrategy {

    public abstract int getConnectTimeout();

    public abstract int getOfflineTimeout();

    public abstract int getNextScanInterval();

    public abstract int getNextScanWindow();

    public abstract int getMaxRetryOnFail();

    public abstract void reset();
}
