/*
 * Runs first in the partner flow: prepare queues a single partner-list request, and parseStatus
 * scans the answer for the partner's entry. A found entry is stored on the connection through
 * setPartner, where later relayed tasks can use it. A missing one sets errorOccurred and the
 * PARTNER_NOT_FOUND status, which stops the flow.
 */
package app.sdk.fota.task.partner;

import app.core.link.host.packet.PacketStatus;
import app.core.link.partner.PartnerListRequest;
import app.fota.model.ChipCommand;
import app.fota.model.FotaStatus2;
import app.fota.task.FotaTask;
import app.sdk.core.model.DevicePartner;
import lorvevel.fota2.FotaManager;

/**
 * Reads the agent's partner list (0x0D00 -> 0x5B with (type, value) pairs from byte 6) and keeps
 * the partner entry (type 5) as the destination of the relayed stages; without one the flow
 * fails with PARTNER_NOT_FOUND.
 */
public class PartnerQueryCmd extends FotaTask {

    public PartnerQueryCmd(FotaManager session) {
        super(session);
        this.taskName = "00_PartnerQuery";
        // Replies are matched against this id, the same one the request uses.
        this.expectedSeq = 0x0d00;
        this.command = ChipCommand.GetAvaDst;
    }

    @Override
    public void prepare() {
        PartnerListRequest packet = new PartnerListRequest();
        this.cmdQueue.offer(packet);
        // Stored under taskName as well as queued, so the base task can find this packet again by
        // name when the answer arrives.
        this.cmdMap.put(this.taskName, packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        // The bound length - 1 keeps payload[i + 1] in range. For a 10-byte payload only i = 6 and
        // i = 8 are checked, and the last value read is payload[9]. A payload of 7 bytes or fewer
        // runs no iteration at all.
        for (int i = 6; i < payload.length - 1; i += 2) {
            // The first pair of type 5 wins; any later type-5 pairs are ignored.
            if (payload[i] == 0x05) {
                DevicePartner partner = new DevicePartner();
                partner.type = payload[i];
                partner.value = payload[i + 1];
                this.deviceConn.setPartner(partner);
                return this.statusFromResp((byte) 0);
            }
        }
        // Reached when no pair has type 5, including when the payload is too short to hold a pair.
        this.errorOccurred = true;
        this.respStatus = FotaStatus2.PARTNER_NOT_FOUND;
        // The status byte passed on is the enum's ordinal, so the base sees a nonzero, failing
        // status.
        return this.statusFromResp((byte) FotaStatus2.PARTNER_NOT_FOUND.ordinal());
    }
}
