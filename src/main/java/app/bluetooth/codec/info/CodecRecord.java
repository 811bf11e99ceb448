/*
 * Models a codec entry as an id, a 16-bit type and a 32-bit capability mask, and converts between
 * that model and an 8-byte record written as 16 hex characters. A record is built either from a
 * hex string, which parseAll slices out of a longer string, or from an id and a type. In the
 * second case computeMask derives the mask from a fixed table of types. encode writes the same
 * 8-byte layout back out, reading the public fields at call time, so changes made after
 * construction are included.
 */
package app.bluetooth.codec.info;

import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import java.util.ArrayList;
import java.util.List;

public class CodecRecord {

    public static List<GestureInfo> primaryList = new ArrayList<>();
    public static List<GestureInfo> secondaryList = new ArrayList<>();

    public byte codecId;
    /**
     * Starts at 0x18. Each string-parsed record overwrites it, so encode writes the most recently
     * parsed second byte for every record.
     */
    public static byte HEADER_SIZE = 0x18;
    public short codecType;
    public int supportedMask;

    public static byte TYPE_NONE = (byte) 0x00;
    public static byte TYPE_DEFAULT = (byte) 0x00;

    public static byte TYPE_1 = (byte) 0x01;
    public static byte TYPE_2 = (byte) 0x02;
    public static byte TYPE_3 = (byte) 0x03;
    public static byte TYPE_4 = (byte) 0x04;
    public static byte TYPE_5 = (byte) 0x05;
    public static byte TYPE_6 = (byte) 0x06;
    public static byte TYPE_9 = (byte) 0x09;
    public static byte TYPE_11 = (byte) 0x0B;
    public static byte TYPE_15 = (byte) 0x0F;
    public static byte TYPE_16 = (byte) 0x10;

    // Codec capability bit positions
    public static byte BIT_1 = (byte) 0x01;
    public static byte BIT_2 = (byte) 0x02;
    public static byte BIT_3 = (byte) 0x03;
    public static byte BIT_4 = (byte) 0x04;
    public static byte BIT_5 = (byte) 0x05;
    public static byte BIT_6 = (byte) 0x06;
    public static byte BIT_7 = (byte) 0x07;
    public static byte BIT_8 = (byte) 0x08;
    public static byte BIT_9 = (byte) 0x09;
    public static byte BIT_10 = (byte) 0x0A;
    public static byte BIT_24 = (byte) 0x18;
    public static byte BIT_25 = (byte) 0x19;
    public static byte BIT_26 = (byte) 0x1A;
    public static byte BIT_27 = (byte) 0x1B;

    public CodecRecord(byte codecId,short codecType){
        this.codecId = codecId;
        this.codecType = codecType;
        this.supportedMask = computeMask(codecType);
    }

    public CodecRecord(byte codecId, short codecType, int supportedMask){
        this.codecId = codecId;
        this.codecType = codecType;
        this.supportedMask = supportedMask;
    }

    /**
     * Reads only the first 8 bytes, so the string must hold at least 16 hex characters. Byte 1
     * goes into the shared HEADER_SIZE, and bytes 4 to 7 are handed to the mask helper in array
     * order.
     */
    public CodecRecord(String record){
        byte[] bs = HexUtils.hexToBytes(record);
        codecId = bs[0];
        HEADER_SIZE = bs[1];
        codecType = HexUtils.bytesToShortBE(bs[3],bs[2]);
        supportedMask = HexUtils.bytesToIntLE(new byte[]{bs[4],bs[5],bs[6],bs[7]});
    }

    /**
     * Each record takes 16 characters. A 40-character string yields two records and its last 8
     * characters are dropped, and a string shorter than 16 yields an empty list.
     */
    public static List<CodecRecord> parseAll(String cmd){
        List<CodecRecord> all = new ArrayList<>();
        for (int offset = 0;offset < cmd.length() / 16;offset++){
            String one = cmd.substring(offset * 16,(offset + 1) * 16);
            all.add(new CodecRecord(one));
        }
        return all;
    }

    /**
     * Writes the id, then HEADER_SIZE, then the low and high bytes of the type, then the mask from
     * its lowest byte to its highest. For example, codecType 0x0124 becomes bytes 24 01.
     */
    public String encode(){
        byte[] bs = new byte[8];
        bs[0] = codecId;
        bs[1] = HEADER_SIZE;
        bs[2] = (byte) (codecType & 0xFF);
        bs[3] = (byte) (codecType >> 8 & 0xFF);
        bs[4] = (byte) (supportedMask & 0xFF);
        bs[5] = (byte) (supportedMask >> 8 & 0xFF);
        bs[6] = (byte) (supportedMask >> 16 & 0xFF);
        bs[7] = (byte) (supportedMask >> 24 & 0xFF);
        return HexUtils.toHexCompact(bs);
    }

    // Builds the bit mask of capabilities supported by the given codec type
    public int computeMask(short codecType){
        byte[] maskArr;
        // Type 0 returns -1, which has every bit set. Each other listed type sets one bit per
        // position: 0x0053 gives 1 << 3 = 8, and 0x0055 gives 1 << 24 = 16777216.
        switch (codecType){
            case 0x00:
                return -1;
            case 0x0090:
            case 0x0091:
            case 0x0092:
                maskArr = new byte[]{BIT_1,BIT_2,BIT_3,BIT_6,BIT_10,BIT_24,BIT_25,BIT_4,BIT_5,BIT_7,BIT_8,BIT_9};
                break;
            case 0x000A:
            case 0x000B:
                maskArr = new byte[]{BIT_3,BIT_4,BIT_5,BIT_6,BIT_8,BIT_9,BIT_10,BIT_24,BIT_25};
                break;
            case 0x0053:
                maskArr = new byte[]{BIT_3};
                break;
            case 0x0116:
            case 0x0124:
                maskArr = new byte[]{BIT_27};
                break;
            case 0x0018:
                maskArr = new byte[]{BIT_1,BIT_2,BIT_3,BIT_4,BIT_5,BIT_6,BIT_7,BIT_8,BIT_9,BIT_10,BIT_24,BIT_25,BIT_26};
                break;
            case 0x0101:
                maskArr = new byte[]{BIT_3, BIT_24, BIT_1,BIT_2,BIT_6,BIT_7,BIT_4,BIT_5,BIT_8,BIT_9,BIT_10};
                break;
            case 0x0100:
            case 0x0102:
            case 0x0103:
            case 0x0104:
            case 0x0105:
            case 0x0106:
            case 0x011A:
            case 0x011B:
            case 0x0121:
            case 0x0123:
                maskArr = new byte[]{BIT_3, BIT_24, BIT_1,BIT_2};
                break;
            case 0x0020:
            case 0x0021:
            case 0x0022:
            case 0x010F:
            case 0x0110:
            case 0x0115:
            case 0x0120:
            case 0x0130:
            case 0x0131:
                maskArr = new byte[]{BIT_3, BIT_24};
                break;
            case 0x0055:
            case 0x005A:
            case 0x005B:
            case 0x0113:
                maskArr = new byte[]{BIT_24};
                break;
            default:
                // a type not listed supports nothing: no bit is set
                maskArr = new byte[0];
        }
        int masks = 0;
        // Because the bits are combined with OR, a repeated position would not change the result,
        // and the order of the positions has no effect.
        for (int i=0;i<maskArr.length;i++) {
            masks |= (1 << maskArr[i]);
        }
        return masks;
    }
}
