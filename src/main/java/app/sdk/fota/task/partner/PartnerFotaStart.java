/*
 * Builds the FOTA start with the given payload and relay turned on, so it reaches the partner.
 */
package app.sdk.fota.task.partner;

import fota.command.FotaStart;
import lorvevel.fota2.FotaManager;

/**
 * The partner's FOTA start (0x1C08), relayed through the agent (0x0D01).
 */
public class PartnerFotaStart extends FotaStart {

    public PartnerFotaStart(FotaManager session, byte[] payload) {
        super(session, payload);
        setRelay();
    }
}
