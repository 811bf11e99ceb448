package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.PacketStatus;
import app.core.link.partner.PartnerListRequest;
import app.sdk.core.model.DevicePartner;

/**
 * Reads the partner list (0x0D00) and hands the partner to the manager itself, since the manager
 * parses 0x0D00 replies only while no stage is current. The (type, value) pairs start at byte 6;
 * type 5 is the partner. No partner is a result too (null), not a failure.
 */
public class ResetStage extends BaseStage {
    private final MmiManager manager;

    public ResetStage(MmiManager mgr) {
        super(mgr);
        manager = mgr;
        commandId = 0x0d00;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        sendPacket(new PartnerListRequest());
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        DevicePartner partner = null;
        for (int i = 6; i < packet.length - 1; i += 2) {
            if (packet[i] == 5) {
                partner = new DevicePartner();
                partner.type = packet[i];
                partner.value = packet[i + 1];
                break;
            }
        }
        if (partner == null) {
            logger.d(stageName, "partner not existing");
        }
        manager.setPartnerInfo(partner);
        commandMap.get(stageName).setStatus(PacketStatus.Success);
    }
}
