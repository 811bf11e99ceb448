/*
 * Hands ApiStrategy fixed connection settings: connectTimeout and maxRetries come from
 * package-visible fields, while the offline timeout, scan interval and scan window always return
 * zero.
 */
package com.lorvevel.utapp.sdk.connect;

import com.lorvevel.sdk.api.device.ApiStrategy;

public class DeviceConnectStrategy extends ApiStrategy {
    int connectTimeout = 90000;
    int maxRetries = 3;

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getOfflineTimeout() {
        return 0;
    }

    @Override
    public int getNextScanInterval() {
        return 0;
    }

    @Override
    public int getNextScanWindow() {
        return 0;
    }

    @Override
    public int getMaxRetryOnFail() {
        return maxRetries;
    }

    /**
     * Empty, so both fields keep whatever values they currently hold.
     */
    @Override
    public void reset() {

    }
}
