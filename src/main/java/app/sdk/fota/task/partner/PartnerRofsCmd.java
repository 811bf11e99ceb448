/*
 * Reuses the inherited file-system version read as it stands and changes only two things: it is
 * relayed, and the version bytes go to the partner callback.
 */
package app.sdk.fota.task.partner;

import fota.command.GetRofsVersion;
import lorvevel.fota2.FotaManager;

/**
 * The partner's file-system version read (0x1D02), relayed through the agent (0x0D01).
 */
public class PartnerRofsCmd extends GetRofsVersion {

    public PartnerRofsCmd(FotaManager session) {
        super(session);
        setRelay();
    }

    @Override
    protected void applyRofsVersion(byte[] version) {
        // Sends the result to the partner callback, so it never overwrites the agent's file-system
        // version.
        this.deviceConn.onPartnerFsVersionReceived(version);
    }
}
