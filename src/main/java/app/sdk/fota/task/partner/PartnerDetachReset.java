/*
 * Builds the reset with relay turned on, so the partner resets through the agent.
 */
package app.sdk.fota.task.partner;

import fota.command.DetachReset;
import lorvevel.fota2.FotaManager;

/**
 * The partner's reset (0x1C05), relayed through the agent (0x0D01).
 */
public class PartnerDetachReset extends DetachReset {

    public PartnerDetachReset(FotaManager session) {
        super(session);
        setRelay();
    }
}
