/*
 * Reuses the inherited program stage and changes which role its bookkeeping is keyed by, and adds
 * the relay step.
 */
package app.sdk.fota.task.partner;

import app.device.DeviceRole2;
import fota.command.AgentProgramStage;
import lorvevel.fota2.FotaManager;

/**
 * The partner's program (0x0402), counted in the partner's retryCounts, relayed through the agent (0x0D01).
 */
public class PartnerProgramStage extends AgentProgramStage {

    public PartnerProgramStage(FotaManager session) {
        super(session);
        setRelay();
        // Set after super(), so it replaces any id the base constructor assigned, and the base
        // uses the partner's id from then on.
        this.agentId = DeviceRole2.PARTNER.getId();
    }
}
