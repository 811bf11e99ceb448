package app.sdk.core.util;

import app.bytes.HexUtils;

/**
 * Reads RACE frames [0x05][type][len LE16][id LE16][status]..., and the inner frame of a relay
 * answer 0x5D/0x0D01 [partner type][partner value][inner frame].
 */
public class PacketParser {
    private PacketParser() {
    }

    public static byte[] unwrapRelay(byte[] frame) {
        byte[] inner = new byte[Math.max(frame.length - 8, 0)];
        System.arraycopy(frame, 8, inner, 0, inner.length);
        return inner;
    }

    /**
     * The frame's type byte.
     */
    public static byte getSeq(byte[] frame) {
        return frame[1];
    }

    /**
     * The frame's id.
     */
    public static int getMagic(byte[] frame) {
        return HexUtils.bytesToIntBE(frame[5], frame[4]);
    }

    public static byte getStatus(byte[] frame) {
        return frame[6];
    }
}
