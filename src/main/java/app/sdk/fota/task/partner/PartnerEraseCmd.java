/*
 * Builds the erase with relay turned on, and sets agentId to the partner's id so its
 * acknowledgements count toward the partner.
 */
package app.sdk.fota.task.partner;

import app.device.DeviceRole2;
import fota.command.EraseFlashPartition;
import lorvevel.fota2.FotaManager;

/**
 * The partner's erase (0x0404), counted in the partner's ackCounts, relayed through the agent (0x0D01).
 */
public class PartnerEraseCmd extends EraseFlashPartition {

    public PartnerEraseCmd(FotaManager session) {
        super(session);
        setRelay();
        this.agentId = DeviceRole2.PARTNER.getId();
    }
}
