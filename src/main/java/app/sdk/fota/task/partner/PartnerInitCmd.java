/*
 * Adds only the relay step to the inherited state write; the state value and the packet come from
 * AgentSizeSetCmd unchanged.
 */
package app.sdk.fota.task.partner;

import fota.command.AgentSizeSetCmd;
import lorvevel.fota2.FotaManager;

/**
 * The partner's FOTA state write (0x1C06), relayed through the agent (0x0D01).
 */
public class PartnerInitCmd extends AgentSizeSetCmd {

    public PartnerInitCmd(FotaManager session, int state) {
        super(session, state);
        setRelay();
    }
}
