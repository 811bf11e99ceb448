/*
 * Builds a 0x0A01 command whose payload is the two-byte key followed by the data.
 */
package app.sdk.base.packet.command.nvkey;

import app.core.link.host.packet.Command;

/**
 * Writes a whole NV key (0x0A01): the key id low byte first, then the data. The reply's byte 6 is
 * the status.
 */
public class NvKeyWriteFullKeyCommand extends Command {
    public NvKeyWriteFullKeyCommand(int keyId, byte[] data) {
        super((byte) 0x5A, 0x0A01);
        byte[] payload = new byte[data.length + 2];
        // The key is split low byte first, so 0xF27B becomes 7B F2; bits above 16 are dropped, and
        // data must not be null because its length is read.
        payload[0] = (byte) keyId;
        payload[1] = (byte) (keyId >> 8);
        System.arraycopy(data, 0, payload, 2, data.length);
        setPayload(payload);
    }
}
