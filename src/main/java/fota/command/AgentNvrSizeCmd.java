/*
 * Sends one 0x0A03 command carrying the size as the two bytes HexUtils.shortToBytes gives, filed
 * under the task name.
 */
package fota.command;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

/**
 * Makes room in the bud's NV store for a value of this size: 0x0A03 [size LE16] -> 0x5B [status].
 */
public class AgentNvrSizeCmd extends FotaTask {
    /**
     * Held as a short, matching the two bytes the command carries.
     */
    private final short size;

    public AgentNvrSizeCmd(FotaManager session, short size) {
        super(session);
        this.taskName = "20_NvReclaim";
        this.expectedSeq = 0x0a03;
        this.size = size;
    }

    @Override
    public void prepare() {
        Command packet = new Command((byte) 0x5a, 0x0a03, HexUtils.shortToBytes(size));
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }
}
