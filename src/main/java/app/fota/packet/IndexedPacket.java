package app.fota.packet;

import app.core.link.host.packet.Command;

/**
 * packet carrying a 16-bit little-endian index followed by data
 */
public class IndexedPacket extends Command {

    public IndexedPacket(int partitionIndex, byte[] data) {
        super((byte) 90, 0x0A01, null);

        // build payload data
        byte[] payload = new byte[data.length + 2];
        // Little-endian: index 0x0123 becomes 0x23, 0x01. Only the low 16 bits are kept.
        payload[0] = (byte) (partitionIndex & 0x0FF);
        payload[1] = (byte) (partitionIndex >> 8 & 0x0FF);
        System.arraycopy(data, 0, payload, 2, data.length);

        super.setPayload(payload);
    }
}
