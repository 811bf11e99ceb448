/*
 * Adds only the relay step to the inherited NV write; the key, the data and the packet come from
 * AgentNvrDataCmd unchanged.
 */
package app.sdk.fota.task.partner;

import fota.command.AgentNvrDataCmd;
import lorvevel.fota2.FotaManager;

/**
 * The partner's NV write (0x0A01), relayed through the agent (0x0D01).
 */
public class PartnerNvrDataCmd extends AgentNvrDataCmd {

    public PartnerNvrDataCmd(FotaManager session, int key, byte[] data) {
        super(session, key, data);
        setRelay();
    }
}
