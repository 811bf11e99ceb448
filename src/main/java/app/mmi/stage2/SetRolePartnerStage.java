package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.device.DeviceRole2;

/**
 * The same NV key 0xF500 read, relayed to the partner.
 */
public class SetRolePartnerStage extends SetRoleAgentStage {
    public SetRolePartnerStage(MmiManager mgr, DeviceRole2 role) {
        super(mgr, role);
        this.role = DeviceRole2.PARTNER;
        commandId = 0xd01;
        packetType = 0x5d;
        relayPacketId = 0x0a00;
        relayPacketType = 0x5b;
        relay = true;
    }
}
