/*
 * Same fields and defaults as FotaConfig, keyed by a FotaCommand instead of a FotaAction.
 */
package app.fota.partition;

import app.fota.model.FotaCommand;

public class FotaSettings2 {
    public FotaCommand command;
    public boolean enabled;
    public int retryLimit = 4;
    public int pollIntervalMs = 20;
    public int maxWaitMs = 200;
    public int batteryThreshold;
}
