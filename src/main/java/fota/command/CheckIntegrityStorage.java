/*
 * Builds the integrity-check request for the partitions in the shared descriptor array and queues
 * it under the task name, so the base task can send it and match its reply. The payload is a
 * descriptor count byte followed by a partition id byte and a role byte for each descriptor.
 */
package fota.command;

import app.core.link.host.packet.Command;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;

public class CheckIntegrityStorage extends FotaTask {

    public CheckIntegrityStorage(FotaManager session) {
        super(session);
        this.taskName = "04_CheckIntegrityStorage";
        this.expectedSeq = 0x1c01;
        this.cmdRespType = 0x5d;
    }

    @Override
    public void prepare() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of each value it writes.
        baos.write(sharedDescriptors.length); // Number of involved descriptors
        for (int descIndex = 0; descIndex < sharedDescriptors.length; descIndex++) {
            baos.write(sharedDescriptors[descIndex].partitionId);
            baos.write(sharedDescriptors[descIndex].role);
        }
        byte[] finalPayload = baos.toByteArray();

        Command packet = new Command((byte) 0x5a, 0x1c01, finalPayload);
        this.enqueue(packet);
    }

    /**
     * add cmd into queue
     *
     * @param packet
     */
    protected void enqueue(Command packet) {
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }

}
