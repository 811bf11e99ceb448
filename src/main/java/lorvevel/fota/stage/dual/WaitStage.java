/*
 * Requests the agent's partner list and keeps the type-5 pair as the partner for relayed commands.
 */
package lorvevel.fota.stage.dual;

import app.core.link.host.packet.Command;
import app.core.link.partner.PartnerListRequest;
import app.device.DeviceRole2;
import app.sdk.core.model.DevicePartner;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.stage.StageGroup;

/**
 * Finds the partner, as app.sdk.fota.task.partner.PartnerQueryCmd: the agent's partner list (0x0D00 -> 0x5B
 * with (type, value) pairs from byte 6) and its partner entry (type 5), where the relayed
 * commands go; without one the flow fails with PARTNER_NOT_FOUND.
 */
public class WaitStage extends StageGroup {

    public WaitStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x0D00;
        respType = 0x5B;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.AGENT, new PartnerListRequest());
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        status = 0;
        // The answer is assumed to have no partner until a type-5 pair is found.
        errorOccurred = true;
        errorCode = FotaErrorCode.PARTNER_NOT_FOUND;
        // Pairs start at byte 6, and the bound keeps i + 1 inside the frame. A 10-byte frame reads
        // pairs at 6 and 8, and an odd trailing byte is ignored.
        for (int i = 6; i < frame.length - 1; i += 2) {
            // If several type-5 pairs appear, the last one wins.
            if (frame[i] == 5) {
                partner = new DevicePartner();
                partner.type = frame[i];
                partner.value = frame[i + 1];
                errorOccurred = false;
            }
        }
        return super.answered(frame, via);
    }
}
