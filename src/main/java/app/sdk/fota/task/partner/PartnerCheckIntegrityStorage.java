/*
 * Builds the integrity check with relay turned on, so the command reaches the partner through the
 * agent.
 */
package app.sdk.fota.task.partner;

import fota.command.CheckIntegrityStorage;
import lorvevel.fota2.FotaManager;

/**
 * The partner's integrity check (0x1C01), relayed through the agent (0x0D01).
 */
public class PartnerCheckIntegrityStorage extends CheckIntegrityStorage {

    public PartnerCheckIntegrityStorage(FotaManager session) {
        super(session);
        setRelay();
    }
}
