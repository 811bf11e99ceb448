/*
 * Reuses the inherited firmware-info task as it stands and changes only two things: it is relayed,
 * and the parsed bytes go to the partner callback.
 */
package app.sdk.fota.task.partner;

import fota.command.GetFwInfo;
import lorvevel.fota2.FotaManager;

/**
 * The partner's firmware info (0x1C09), relayed through the agent (0x0D01).
 */
public class PartnerGetFwInfo extends GetFwInfo {

    public PartnerGetFwInfo(FotaManager session, byte[] payload) {
        super(session, payload);
        setRelay();
    }

    @Override
    protected void applyFwInfo(byte[] fwInfo) {
        // The bytes go to the partner-specific callback, so the caller can tell this answer from
        // the agent's own.
        this.deviceConn.onPartnerFileInfoReceived(fwInfo);
    }
}
