package app.fota.packet;

import app.core.link.host.packet.Command;

/**
 * NV write 0x0A01: the 16-bit little-endian NV key followed by the data
 */
public class IndexedPacket extends Command {

    public IndexedPacket(int key, byte[] data) {
        super((byte) 90, 0x0A01, null);

        // build payload data
        byte[] payload = new byte[data.length + 2];
        // Little-endian: key 0x0123 becomes 0x23, 0x01. Only the low 16 bits are kept.
        payload[0] = (byte) (key & 0x0FF);
        payload[1] = (byte) (key >> 8 & 0x0FF);
        System.arraycopy(data, 0, payload, 2, data.length);

        super.setPayload(payload);
    }
}
