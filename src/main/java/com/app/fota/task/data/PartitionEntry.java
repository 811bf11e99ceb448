/*
 * Parses a partition-query answer into entries, clamping the declared count to what the packet
 * actually holds, so a short packet never causes an out-of-range read.
 */
package com.app.fota.task.data;

import java.util.Arrays;

/**
 * One partition of a 0x1C00 answer: [status][count] then, per partition, [id][role][type]
 * [address LE4][size LE4].
 */
public class PartitionEntry {
    /**
     * 1 + 1 + 1 + 4 + 4 bytes: id, role, type, address and size.
     */
    static final int SIZE = 11;

    public byte partitionId;
    public byte role;
    public byte partitionType;
    public byte[] address;
    public byte[] size;

    public static PartitionEntry[] parseAll(byte[] packet) {
        // Read as unsigned, so a count byte of 0x80 means 128, not -128; a packet with no byte 7
        // gives 0.
        int count = packet.length > 7 ? packet[7] & 0xFF : 0;
        // Caps the count at the whole entries present. With count 5 in a 30-byte packet, (30 - 8)
        // / 11 = 2, so two entries are parsed.
        count = Math.min(count, (packet.length - 8) / SIZE);
        PartitionEntry[] entries = new PartitionEntry[Math.max(count, 0)];
        for (int i = 0; i < entries.length; i++) {
            // Entry i starts at 8 + 11·i: 8, 19, 30 and so on.
            int at = 8 + i * SIZE;
            PartitionEntry entry = new PartitionEntry();
            entry.partitionId = packet[at];
            entry.role = packet[at + 1];
            entry.partitionType = packet[at + 2];
            // Address and size are copied as raw little-endian bytes; callers convert them.
            entry.address = Arrays.copyOfRange(packet, at + 3, at + 7);
            entry.size = Arrays.copyOfRange(packet, at + 7, at + 11);
            entries[i] = entry;
        }
        return entries;
    }
}
