/*
 * Static helpers that turn integers into bytes and back in either byte order, and render bytes as
 * hex or as text. The formatting helpers build on toHexByte, and hexToBytes is the parsing
 * counterpart of toHexCompact.
 */
package app.bytes;

import java.nio.charset.StandardCharsets;

/**
 * Byte and hex helpers. Multi-byte fields on the wire are little-endian: callers of the two-byte
 * readers pass the higher-index (high) byte first.
 */
public class HexUtils {
    private HexUtils() {
    }

    /**
     * Masking each byte stops sign extension. For example, high 0x12 and low 0x34 give 0x1234, and
     * 0xFF contributes 255 rather than -1.
     */
    public static int bytesToIntBE(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * The cast keeps the low 16 bits, so 0xFF, 0xFF gives -1.
     */
    public static short bytesToShortBE(byte high, byte low) {
        return (short) bytesToIntBE(high, low);
    }

    /**
     * Reads up to four bytes, least significant first.
     */
    public static int bytesToIntLE(byte[] bytes) {
        int value = 0;
        // Walks from the highest used index down, so byte 0 ends up in the low eight bits. For
        // example, {0x34, 0x12} gives 0x1234. Bytes past index 3 are ignored, and an empty array
        // gives 0.
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Least significant byte first. For example, 0x01020304 gives 04 03 02 01.
     */
    public static byte[] intToBytesLE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * Each short becomes two bytes, low byte first. For example, {0x1234} gives 34 12.
     */
    public static byte[] shortsToBytes(short[] values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    public static String shortsToString(short[] values) {
        StringBuilder sb = new StringBuilder();
        for (short value : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // The mask makes a negative short print as four hex digits. For example, -1 prints as
            // FFFF.
            sb.append(String.format("%04X", value & 0xFFFF));
        }
        return sb.toString();
    }

    /**
     * Accepts upper or lower case, with or without spaces between the bytes.
     */
    public static byte[] hexToBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        // Integer division drops a trailing odd digit. A non-hex pair makes parseInt throw
        // NumberFormatException.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hexStringToText(String hex) {
        // Bytes are decoded as US-ASCII, with no stop at a NUL byte.
        return new String(hexToBytes(hex), StandardCharsets.US_ASCII);
    }

    public static String toHexByte(byte b) {
        // The mask keeps the value unsigned, so -1 prints as FF.
        return String.format("%02X", b & 0xFF);
    }

    /**
     * Bytes separated by spaces, e.g. "05 5A 02 00".
     */
    public static String toHexString(byte[] bytes) {
        // A null array gives an empty string, and so does an empty array.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(toHexByte(b));
        }
        return sb.toString();
    }

    /**
     * Bytes with nothing between them, e.g. "055A0200".
     */
    public static String toHexCompact(byte[] bytes) {
        return toHexString(bytes).replace(" ", "");
    }

    /**
     * Prints the bytes last to first, so a little-endian field reads most significant first. For
     * example, {0x34, 0x12} prints "12 34".
     */
    public static String toHexStringReversed(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return toHexString(reversed);
    }

    /**
     * ASCII text up to the first NUL, with other control bytes shown as '.'.
     */
    public static String toPrintableString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (b == 0) {
                break;
            }
            // Java bytes at or above 0x80 are negative, so they fail the lower bound and show as
            // '.'.
            sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return sb.toString();
    }
}
