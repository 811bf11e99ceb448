/*
 * Adds only the relay step to the inherited transaction start; the packet comes from
 * StartTransaction unchanged.
 */
package app.sdk.fota.task.partner;

import fota.command.StartTransaction;
import lorvevel.fota2.FotaManager;

/**
 * The partner's start of a transaction, which resets the FOTA state (0x1C0A), relayed through the agent (0x0D01).
 */
public class PartnerStartTransaction extends StartTransaction {

    public PartnerStartTransaction(FotaManager session) {
        super(session);
        setRelay();
    }
}
