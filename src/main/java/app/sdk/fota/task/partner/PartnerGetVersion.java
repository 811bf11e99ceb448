/*
 * Reuses the inherited version task as it stands and changes only two things: it is relayed, and
 * the version bytes go to the partner callback.
 */
package app.sdk.fota.task.partner;

import fota.command.GetVersion;
import lorvevel.fota2.FotaManager;

/**
 * The partner's firmware version (0x1C07), relayed through the agent (0x0D01).
 */
public class PartnerGetVersion extends GetVersion {

    public PartnerGetVersion(FotaManager session, byte[] payload) {
        super(session, payload);
        setRelay();
    }

    @Override
    protected void applyVersion(byte[] versionArray) {
        // The version bytes go to the partner-specific callback, so they are never recorded as the
        // agent's version.
        this.deviceConn.onPartnerFwVersionReceived(versionArray);
    }
}
