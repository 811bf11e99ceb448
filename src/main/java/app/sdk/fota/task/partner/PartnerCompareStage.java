/*
 * Builds the chunk compare with relay turned on, so it targets the partner through the agent.
 */
package app.sdk.fota.task.partner;

import fota.command.AgentCompareFileStage;
import lorvevel.fota2.FotaManager;

/**
 * The partner's chunk compare (0x0431), relayed through the agent (0x0D01).
 */
public class PartnerCompareStage extends AgentCompareFileStage {

    public PartnerCompareStage(FotaManager session) {
        super(session);
        setRelay();
    }
}
