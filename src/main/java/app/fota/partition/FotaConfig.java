/*
 * Mutable settings for one FotaAction; retryLimit starts at 4, pollIntervalMs at 20 and maxWaitMs
 * at 200.
 */
package app.fota.partition;

import app.fota.model.FotaAction;

public class FotaConfig {
    public FotaAction action;
    public boolean enabled;
    public int retryLimit = 4;
    public int pollIntervalMs = 20;
    public int maxWaitMs = 200;
    public int batteryThreshold;
}
