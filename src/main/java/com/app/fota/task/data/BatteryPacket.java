/*
 * Builds the battery query as a 0x5A command carrying the caller's payload, which is expected to
 * be the single role byte.
 */
package com.app.fota.task.data;

import app.core.link.host.packet.Command;

/**
 * Battery query 0x0CD6 [role]; answered 0x5D [status][role][level].
 */
public class BatteryPacket extends Command {
    public BatteryPacket(byte[] payload) {
        super((byte) 0x5A, 0x0CD6, payload);
    }
}
