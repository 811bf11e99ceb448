/*
 * Sends one 0x1C0B command whose single byte is active. The byte and the packet are protected so
 * AgentNvrCancelCmd can send 0 and hand out the packet it built.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.fota.model.ChipCommand;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

/**
 * Active mode: the bud gets ready for a foreground update (0x1C0B [1]) before flash or NV is
 * written; AgentNvrCancelCmd undoes it (0x1C0B [0]). -> 0x5D [status].
 */
public class AgentNvrStartCmd extends FotaTask {
    /**
     * Read only in prepare, so a subclass must set it before the stage is prepared.
     */
    protected byte active = 1;
    protected Command packet;

    public AgentNvrStartCmd(FotaManager session) {
        super(session);
        this.taskName = "01_ActivePreparation";
        this.expectedSeq = 0x1c0b;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.TwsActiveFotaPreparation;
    }

    @Override
    public void prepare() {
        packet = new Command((byte) 0x5a, 0x1c0b, new byte[]{active});
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }
}
