/*
 * Builds the commit with relay turned on, sending it to the partner through the agent.
 */
package app.sdk.fota.task.partner;

import fota.command.Commit;
import lorvevel.fota2.FotaManager;

/**
 * The partner's commit (0x1C02), relayed through the agent (0x0D01).
 */
public class PartnerCommit extends Commit {

    public PartnerCommit(FotaManager session) {
        super(session);
        setRelay();
    }
}
