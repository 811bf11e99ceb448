/*
 * One NV write per stage: prepare wraps the key and data in an IndexedPacket and files it under
 * the task name, so the stage holds a single command.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.fota.packet.IndexedPacket;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

/**
 * Writes one NV key: 0x0A01 [key LE16][data] -> 0x5B [status].
 */
public class AgentNvrDataCmd extends FotaTask {
    private final int key;
    private final byte[] data;

    public AgentNvrDataCmd(FotaManager session, int key, byte[] data) {
        super(session);
        this.taskName = "21_NvWrite";
        this.expectedSeq = 0x0a01;
        this.key = key;
        // The array reference is stored and read only when prepare builds the packet.
        this.data = data;
    }

    @Override
    public void prepare() {
        Command packet = new IndexedPacket(key, data);
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }
}
