/*
 * A fixed command with no payload. Constructing it is all that is needed, and getRaw then yields a
 * 6-byte frame.
 */
package app.core.link.partner;

import app.core.link.host.packet.Command;

/**
 * Asks the agent for its partner list (0x0D00, no payload); the reply holds (type, value) pairs
 * from byte 6, type 5 being the partner earbud.
 */
public class PartnerListRequest extends Command {
    public PartnerListRequest() {
        super((byte) 0x5A, 0x0D00);
    }
}
