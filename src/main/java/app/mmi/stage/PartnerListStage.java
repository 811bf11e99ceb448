/*
 * Requests the partner list with a PartnerListRequest and scans the reply for an entry of type
 * 0x05. Both constructors call init to set command id 0x0D00 and packet type 0x5B. The second
 * constructor then overrides the priority inherited from MmiStage.
 */
package app.mmi.stage;

import app.core.link.host.packet.PacketStatus;
import app.core.link.partner.PartnerListRequest;
import app.sdk.core.callback.MmiHostCallback;
import app.sdk.core.model.DevicePartner;

import java.util.ArrayList;
import java.util.List;

public class PartnerListStage extends MmiStage {

    public PartnerListStage(MmiHostCallback mmiManager) {
        super(mmiManager);

        init();
    }

    public PartnerListStage(MmiHostCallback mmiManager, int priority) {
        super(mmiManager);
        init();
        this.priority = priority;
    }

    @Override
    public void buildRequest() {
        PartnerListRequest request = new PartnerListRequest();

        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        List<DevicePartner> list = new ArrayList<>();
        // From byte 6, each pair of bytes forms one type/value entry, and the bound length - 1
        // drops a trailing odd byte. For example, an 11-byte reply yields pairs at bytes 6-7 and
        // 8-9, and byte 10 is ignored.
        for (int i = 6; i < packetBytes.length - 1; i += 2) {
            DevicePartner partner = new DevicePartner();
            partner.type = packetBytes[i];
            partner.value = packetBytes[i + 1];
            list.add(partner);
        }

        DevicePartner partner = null;
        for (DevicePartner p : list) {
            // The first entry of type 0x05 wins; it is used only to log whether a partner is
            // absent.
            if (p.type == 0x05) {
                partner = p;
                break;
            }
        }

        if (partner == null) {
            logger.d(stageName, "partner not existing");
        }
        // The stage completes whether or not a partner was found.
        commandMap.get(stageName).setStatus(PacketStatus.Success);
        completed = true;
        retryCount = 0;
    }

    void init() {
        commandId = 0x0D00;
        packetType = 0x5B;
    }
}
