/*
 * Static readers over one raw RACE frame; they do not check its length, so a frame must reach the
 * byte each one reads.
 */
package app.link.relay;

import java.util.Arrays;

import app.bytes.HexUtils;

/**
 * Reads RACE frames [0x05][type][len LE16][id LE16][status][data], and unwraps the partner's
 * answers to the relay 0x0D01, which come as 0x5D [partner type][partner value][inner answer
 * frame].
 */
public class PacketParser {
    private PacketParser() {
    }

    /**
     * The inner answer frame of a relay answer.
     */
    public static byte[] unwrapRelay(byte[] frame) {
        // Skips the 6-byte header and the partner type and value, so the result starts at the
        // inner frame's 0x05.
        return Arrays.copyOfRange(frame, 8, frame.length);
    }

    /**
     * The frame type (0x5B response, 0x5D indication).
     */
    public static byte getSeq(byte[] frame) {
        return frame[1];
    }

    /**
     * The frame id.
     */
    public static int getMagic(byte[] frame) {
        // frame[5] goes first as the high byte, e.g. bytes 01 0D give id 0x0D01.
        return HexUtils.bytesToIntBE(frame[5], frame[4]);
    }

    /**
     * The status: byte 6, or byte 8 after the module id of 0x0900 and 0x0901.
     */
    public static byte getStatus(byte[] frame) {
        int id = getMagic(frame);
        return frame[id == 0x0900 || id == 0x0901 ? 8 : 6];
    }
}
