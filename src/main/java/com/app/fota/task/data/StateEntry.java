/*
 * Parses a state-query answer into entries, clamping the declared count to the whole three-byte
 * entries that the packet holds.
 */
package com.app.fota.task.data;

import java.util.Arrays;

/**
 * One FOTA state of a 0x1C04 answer: [status][count] then, per entry, [recipient][state LE16];
 * the recipient byte is 0xFF for the bud itself.
 */
public class StateEntry {
    public byte status;
    public byte[] data;

    public static StateEntry[] parseAll(byte[] packet) {
        int count = packet.length > 7 ? packet[7] & 0xFF : 0;
        // With count 4 in a 14-byte packet, (14 - 8) / 3 = 2, so only two entries are read.
        count = Math.max(Math.min(count, (packet.length - 8) / 3), 0);
        StateEntry[] entries = new StateEntry[count];
        for (int i = 0; i < count; i++) {
            StateEntry entry = new StateEntry();
            // The status field holds the entry's recipient byte, not a result code.
            entry.status = packet[8 + 3 * i];
            // Copies the two state bytes at 9 + 3·i and 10 + 3·i, left little-endian.
            entry.data = Arrays.copyOfRange(packet, 9 + 3 * i, 11 + 3 * i);
            entries[i] = entry;
        }
        return entries;
    }
}
