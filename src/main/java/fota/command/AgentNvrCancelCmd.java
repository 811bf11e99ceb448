/*
 * Reuses AgentNvrStartCmd's packet building, with active set to 0 after the parent's constructor
 * has run, so prepare sends [0].
 */
package fota.command;

import lorvevel.fota2.FotaManager;
import app.core.link.host.packet.Command;

/**
 * Undoes AgentNvrStartCmd: 0x1C0B [0].
 */
public class AgentNvrCancelCmd extends AgentNvrStartCmd {

    public AgentNvrCancelCmd(FotaManager session) {
        super(session);
        this.taskName = "07_ActivePreparationCancel";
        this.active = 0;
    }

    /**
     * The packet, built when the stage has not prepared it yet.
     */
    public Command getPacket() {
        if (packet == null) {
            // prepare also queues the packet and files it under the task name.
            prepare();
        }
        return packet;
    }
}
