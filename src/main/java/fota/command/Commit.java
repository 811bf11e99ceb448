/*
 * Sends the commit request, which lists the partition id of each shared descriptor, marks the task
 * as sending, and reads the reply. Before the base error check runs, a task with no error yet arms
 * a 15 second response timer on the device connection; the log says this is the wait for a
 * disconnect. Replies with status 0, -48 or -47 count as success. Any other status is an error and
 * clears the sending flag, and status 0x15 also records a low-battery failure.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import lorvevel.fota2.FotaManager;
import app.fota.model.FotaStatus2;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;

public class Commit extends FotaTask {

    public Commit(FotaManager session) {
        super(session);
        this.taskName = "05_Commit";
        this.expectedSeq = 0x1c02;
        this.cmdRespType = 0x5b;
    }

    @Override
    public void prepare() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(sharedDescriptors.length); // Number of involved descriptors
        for (int descIndex = 0; descIndex < sharedDescriptors.length; descIndex++) {
            baos.write(sharedDescriptors[descIndex].partitionId);
        }
        byte[] finalPayload = baos.toByteArray();

        Command packet = new Command((byte) 0x5a, 0x1c02, finalPayload);
        this.enqueue(packet);
        // Set after queuing, and cleared again by parseStatus on an error reply.
        sending = true;
    }

    @Override
    public boolean isErrorOccurred() {
        if (this.errorOccurred == false) {
            logger.debug(this.taskName, "wait for disconnected event with timeout 15 sec");
            this.deviceConn.startRspTimer(15000);
        }
        return super.isErrorOccurred();
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);
        // enqueue stored the single packet under the task name, so this lookup needs prepare to
        // have run first.
        Command packet = cmdMap.get(this.taskName);

        if (respStatus == 0 || respStatus == -48 || respStatus == -47) {
            packet.setStatus(PacketStatus.Success);
        } else {
            packet.setStatus(PacketStatus.Error);
            sending = false;

            // RspStatus.BATTERY_LOW
            if (respStatus == (byte) 0x15) {
                this.errorOccurred = true;
                this.respStatus = FotaStatus2.BATTERY_LOW;
            }
        }

        return packet.getStatus();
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
