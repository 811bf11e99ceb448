/*
 * Models one 8-byte codec record made of a codec type byte, a mode byte, a 16-bit value and a
 * 32-bit mode mask. An entry is built from raw fields, where the mask is either given or derived
 * by computeMask, or it is built from 16 hex characters. toHexString writes the same layout back,
 * and parseList cuts a longer hex string into records.
 */
package app.a2dp;

import app.bytes.HexUtils;

import app.bytes.gesture.GestureInfo;

import java.util.ArrayList;
import java.util.List;

public class CodecEntry {
    public short value;
    public int mask;
    public byte codecType;
    /**
     * Static, so each entry parsed from hex overwrites it for every entry, and toHexString writes
     * whichever value was set last.
     */
    public static byte defaultMode = 0x00;


    public static byte modeNone = 0x00;
    public static byte modeTwo = 0x03;
    public static byte modeFive = 0x05;
    public static byte modeSix = 0x06;
    public static  byte modeSmallA = 0x02;
    public static  byte modeSmallB = 0x03;
    public static  byte modeSmallC = 0x06;

    public static List<GestureInfo> codecs = new ArrayList<>();
    public static List<GestureInfo> codecsAlt = new ArrayList<>();
    public static byte modeAlt = 0x00;


    public CodecEntry(byte codecType, short value) {
        this.codecType = codecType;
        this.value = value;
        this.mask = computeMask(value);
    }

    public CodecEntry(byte codecType, short value, int mask) {
        this.codecType = codecType;
        this.value = value;
        this.mask = mask;
    }

    /**
     * Each mode number listed for a value becomes bit (1 << mode), and the bits are ORed together;
     * value 0 yields every bit set. For 0x8B the modes 2, 3 and 6 give 0x04 | 0x08 | 0x40 = 0x4C,
     * and 0x33 gives 0x08.
     */
    public static int computeMask(short value) {
        if (value == 0x0000) return 0xFFFFFFFF;

        byte[] bits = null;
        switch (value) {
            case 0x0A:
            case 0x0B:
                bits = new byte[]{modeSmallB, modeSmallC};
                break;
            case 0x33:
            case 0x53:
            case 0x61:
                bits = new byte[]{modeSmallB};
                break;
            case 0x8B:
            case 0x94:
                bits = new byte[]{modeSmallA, modeSmallB, modeSmallC};
                break;
            case 0x5A:
            case 0x5B:
                bits = new byte[]{modeSmallB};
                break;
            default:
                // no mode for a value not listed: no bit is set
                bits = new byte[0];
                break;
        }

        int mask = 0;
        for (byte b : bits) {
            mask |= (1 << b);
        }
        return mask;
    }

    // Single entry from 16-char hex string
    public CodecEntry(String hex) {
        byte[] bytes = HexUtils.hexToBytes(hex);
        this.codecType = bytes[0];
        this.defaultMode = bytes[1];
        // Index 3 is passed first, matching toHexString, which writes the low byte at index 2.
        this.value = HexUtils.bytesToShortBE(bytes[3], bytes[2]);

        byte[] maskBytes = {bytes[4], bytes[5], bytes[6], bytes[7]};
        // Bytes 4 to 7 hold the mask low byte first, so 48 00 00 00 reads as 0x48.
        this.mask = HexUtils.bytesToIntLE(maskBytes);
    }


    // Convert single entry to hex string (8 bytes -> 16 hex chars)
    public String toHexString() {
        byte[] bytes = new byte[8];
        bytes[0] = codecType;
        bytes[1] = defaultMode;
        bytes[2] = (byte) (value & 0xFF);         // LSB
        bytes[3] = (byte) ((value >> 8) & 0xFF);  // MSB
        bytes[4] = (byte) (mask & 0xFF);          // LSB first
        bytes[5] = (byte) ((mask >> 8) & 0xFF);
        bytes[6] = (byte) ((mask >> 16) & 0xFF);
        bytes[7] = (byte) ((mask >> 24) & 0xFF);  // MSB last
        return HexUtils.toHexCompact(bytes);
    }

    // Parse full hex string into list of CodecEntry; a trailing partial entry is ignored
    public static List<CodecEntry> parseList(String hex) {
        List<CodecEntry> result = new ArrayList<>();
        int entrySize = 16; // 8 bytes = 16 hex chars
        // With 40 characters the loop reads offsets 0 and 16, then stops because 32 + 16 exceeds
        // 40; an empty string gives an empty list.
        for (int i = 0; i + entrySize <= hex.length(); i += entrySize) {
            String sub = hex.substring(i, i + entrySize);
            result.add(new CodecEntry(sub));
        }
        return result;
    }
}
