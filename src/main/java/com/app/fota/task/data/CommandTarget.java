/*
 * Holds one fixed two-byte target that a partition query serializes through toBytes.
 */
package com.app.fota.task.data;

/**
 * One target of a partition query: the recipient (0xFF = the bud itself) and the partition type
 * (0 = FOTA, 1 = file system).
 */
public class CommandTarget {
    private final byte recipient;
    private final byte type;

    public CommandTarget(byte recipient, byte type) {
        this.recipient = recipient;
        this.type = type;
    }

    public byte[] toBytes() {
        // The recipient comes first and the type second, the order the query payload uses.
        return new byte[]{recipient, type};
    }
}
