/*
 * Opens a transaction for the partitions in the shared descriptor array by sending a request with
 * sequence 0x1c0a: a count byte, then one partition id per descriptor. The request is queued and
 * stored under the task name so the base task can match its reply.
 */
package fota.command;

import app.core.link.host.packet.Command;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;

public class StartTransaction extends FotaTask {

    public StartTransaction(FotaManager session) {
        super(session);
        this.taskName = "01_StartTranscation";
        this.expectedSeq = 0x1c0a;
        this.cmdRespType = 0x5d;
    }

    @Override
    public void prepare() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(sharedDescriptors.length); // Number of involved descriptors
        for (int descIndex = 0; descIndex < sharedDescriptors.length; descIndex++) {
            baos.write(sharedDescriptors[descIndex].partitionId);
        }
        byte[] finalPayload = baos.toByteArray();

        Command packet = new Command((byte) 0x5a, 0x1c0a, finalPayload);
        this.enqueue(packet);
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
