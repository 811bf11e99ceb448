/*
 * Keeps the inherited stop task and adds two things: the relay flag, and a getPacket that hands
 * back the parent's packet wrapped for the agent.
 */
package app.sdk.fota.task.partner;

import app.core.link.host.packet.Command;
import fota.command.Stop;
import lorvevel.fota2.FotaManager;

/**
 * The partner's stop (0x1C03); getPacket gives the wrapped packet, relayed through the agent (0x0D01).
 */
public class PartnerStop extends Stop {

    public PartnerStop(FotaManager session, byte[] payload, byte value) {
        super(session, payload, value);
        setRelay();
    }

    @Override
    public Command getPacket() {
        // Wraps on every call, so each fetch wraps whatever packet the parent builds with its
        // payload and value.
        return wrapCommand(super.getPacket());
    }
}
