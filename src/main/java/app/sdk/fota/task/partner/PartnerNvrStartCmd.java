/*
 * Adds only the relay step to the inherited preparation command; the packet and the reply handling
 * come from AgentNvrStartCmd.
 */
package app.sdk.fota.task.partner;

import fota.command.AgentNvrStartCmd;
import lorvevel.fota2.FotaManager;

/**
 * The partner's active-update preparation (0x1C0B), relayed through the agent (0x0D01).
 */
public class PartnerNvrStartCmd extends AgentNvrStartCmd {

    public PartnerNvrStartCmd(FotaManager session) {
        super(session);
        setRelay();
    }
}
