/*
 * Keeps the inherited NV-cancel task and adds two things: the relay flag, and a getPacket that
 * hands back the parent's packet wrapped for the agent.
 */
package app.sdk.fota.task.partner;

import app.core.link.host.packet.Command;
import fota.command.AgentNvrCancelCmd;
import lorvevel.fota2.FotaManager;

/**
 * The partner's end of the active-update preparation (0x1C0B); getPacket gives the wrapped packet, relayed through the agent (0x0D01).
 */
public class PartnerNvrCancelCmd extends AgentNvrCancelCmd {

    public PartnerNvrCancelCmd(FotaManager session) {
        super(session);
        setRelay();
    }

    @Override
    public Command getPacket() {
        // Wraps on every call, so each fetch wraps whatever packet the parent builds at that
        // moment.
        return wrapCommand(super.getPacket());
    }
}
