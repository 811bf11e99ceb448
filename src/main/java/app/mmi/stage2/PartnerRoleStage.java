package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.device.DeviceRole2;

/**
 * The same battery request for the partner's level; the agent answers it.
 */
public class PartnerRoleStage extends AgentRoleStage {
    public PartnerRoleStage(MmiManager mgr) {
        super(mgr);
        roleId = DeviceRole2.PARTNER.getId();
    }
}
