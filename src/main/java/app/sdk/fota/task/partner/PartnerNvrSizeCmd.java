/*
 * Adds only the relay step to the inherited NV reclaim; the size and the packet come from
 * AgentNvrSizeCmd unchanged.
 */
package app.sdk.fota.task.partner;

import fota.command.AgentNvrSizeCmd;
import lorvevel.fota2.FotaManager;

/**
 * The partner's NV reclaim (0x0A03), relayed through the agent (0x0D01).
 */
public class PartnerNvrSizeCmd extends AgentNvrSizeCmd {

    public PartnerNvrSizeCmd(FotaManager session, short size) {
        super(session, size);
        setRelay();
    }
}
