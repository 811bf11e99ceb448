/*
 * Queues a request with sequence 0x1c05 and no payload, then marks the task as sending. The packet
 * goes only into the queue and is not added to the command map under the task name.
 */
package fota.command;

import app.core.link.host.packet.Command;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

public class DetachReset extends FotaTask {

    public DetachReset(FotaManager session) {
        super(session);
        this.taskName = "05_DetachReset";
        this.expectedSeq = 0x1c05;
    }

    @Override
    public void prepare() {
        Command packet = new Command((byte) 0x5a, 0x1c05);
        this.enqueue(packet);
        sending = true;
    }

    /**
     * put into packet queue
     *
     * @param packet
     */
    protected void enqueue(Command packet) {
        this.cmdQueue.offer(packet);
    }

}
