/*
 * Sends a state query built from a caller-supplied payload. On a successful reply, it passes the
 * data of selected state entries to the device connection. Statuses 0, -48 and -47 count as
 * success; any other status marks the request as an error without parsing the reply. Only entries
 * whose status byte is 0xFF are passed on, in reply order.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;
import com.app.fota.task.data.StateEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QueryState extends FotaTask {

    private byte[] payload;

    public QueryState(FotaManager session, byte[] payload) {
        super(session);
        this.taskName = "00_QueryState";
        this.expectedSeq = 0x1c04;
        this.cmdRespType = 0x5d;
        this.payload = payload;
    }

    @Override
    public void prepare() {
        Command packet = null;
        try {
            packet = this.buildPacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        this.enqueue(packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(taskName, "resp status: " + respStatus);
        PacketStatus status = null;
        // The request is looked up by task name, so parseStatus needs prepare to have queued it.
        Command packet = cmdMap.get(taskName);

        if (respStatus == 0 || respStatus == -48 || respStatus == -47) { // success
            this.applyStates(StateEntry.parseAll(payload));
            status = PacketStatus.Success;
            logger.debug(taskName, "setPacketStatusEnum Success");
        } else {
            status = PacketStatus.Error;
            logger.debug(taskName, "setPacketStatusEnum Error");
        }

        packet.setStatus(status);

        return packet.getStatus();
    }

    /**
     * build PacketSender query state
     *
     * @return
     * @throws IOException
     */
    protected Command buildPacket() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The payload follows a one-byte length that keeps only the low eight bits of its length.
        baos.write(payload.length);
        baos.write(payload);
        byte[] finalPayload = baos.toByteArray();

        // generate query state request
        Command packet = new Command((byte) 0x5a, 0x1c04, null);
        packet.setPayload(finalPayload);
        return packet;
    }

    /**
     * apply states
     *
     * @param stateEntries
     */
    protected void applyStates(StateEntry[] stateEntries) {
        for (StateEntry stateEntry : stateEntries) {
            // Entries with any other status byte are skipped, and each 0xFF entry triggers its own
            // callback.
            if (stateEntry.status == (byte) 0xFF) {
                this.deviceConn.onAgentStateReceived(stateEntry.data);
            }
        }
    }

    /**
     * put into packet queue
     *
     * @param packet
     */
    protected void enqueue(Command packet) {
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }
}
