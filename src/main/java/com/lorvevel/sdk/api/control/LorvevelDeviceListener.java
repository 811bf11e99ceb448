/*
 * The two paths let one listener object serve query and setting calls alike, with the status code
 * telling success from failure.
 */
package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * Receives the result of a device request: onRead for queries, onChanged for settings and pushes.
 */
public interface LorvevelDeviceListener {

    /**
     * Used for both setting results and device pushes, so msg may arrive without a matching
     * request.
     */
    void onChanged(LorvevelStatusCode statusCode, LorvevelBaseMsg msg);

    /**
     * Carries a query's answer; msg holds the read data when statusCode reports success.
     */
    void onRead(LorvevelStatusCode statusCode, LorvevelBaseMsg msg);
}
