/*
 * Queries the battery through the agent with relay turned on; agentId is set to the partner's id
 * so the result is checked as the partner's.
 */
package app.sdk.fota.task.partner;

import app.device.DeviceRole2;
import fota.command.GetBattery;
import lorvevel.fota2.FotaManager;

/**
 * The partner's battery query (0x0CD6), checked against the threshold as the partner's, relayed through the agent (0x0D01).
 */
public class PartnerGetBattery extends GetBattery {

    public PartnerGetBattery(FotaManager session) {
        super(session);
        setRelay();
        this.agentId = DeviceRole2.PARTNER.getId();
    }
}
