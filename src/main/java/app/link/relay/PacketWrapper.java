/*
 * Wraps a complete inner command frame as the payload of a 0x5A command with id 0x0D01.
 */
package app.link.relay;

import app.core.link.host.packet.Command;
import app.sdk.core.model.DevicePartner;

/**
 * A command for the partner earbud: 0x0D01 [partner type][partner value][whole inner frame].
 * Without a known partner, the first partner slot (5, 0) is addressed.
 */
public class PacketWrapper extends Command {
    public PacketWrapper(DevicePartner partner, Command inner) {
        super((byte) 0x5A, 0x0D01);
        byte[] raw = inner.getRaw();
        // Two bytes longer than the inner frame, e.g. a 10-byte frame gives a 12-byte payload.
        byte[] payload = new byte[raw.length + 2];
        payload[0] = partner == null ? 5 : partner.type;
        payload[1] = partner == null ? 0 : partner.value;
        System.arraycopy(raw, 0, payload, 2, raw.length);
        setPayload(payload);
    }
}
