/*
 * Decodes a fixed 19-byte AAC status payload into fields and formats them as one comma-separated
 * line. The constructor does all of the parsing. describe and getVersion only read the stored
 * result, so a caller must check getVersion for -1 before trusting the other fields.
 */
package app.bluetooth.codec.info;

import app.bluetooth.codec.types.CodecType;

public class AacInfo {
    short   version;        // 06        (1 byte)
    byte    preferredRate;  // 07        (1 byte)
    long    latency;        // 08~11     (4 bytes, Little Endian)
    byte    codecType;      // 12        (1 byte)
    short   minBitPool;     // 13        (1 byte)
    short   maxBitPool;     // 14        (1 byte)
    long    bitRate;        // 15~18     (4 bytes, Little Endian)


    /**
     * A length other than 19 marks the object invalid with version -1 and leaves every other field
     * at zero. Bytes 0 to 5 are never read.
     */
    public AacInfo(byte[] value){
        if (value.length != 19){
            version = -1;
            return;
        }

        version = readUInt8(value[6]);
        preferredRate = value[7];
        latency = readUInt32(value[8], value[9], value[10], value[11]);
        codecType = value[12];
        minBitPool = readUInt8(value[13]);
        maxBitPool = readUInt8(value[14]);
        bitRate = readUInt32(value[15], value[16], value[17], value[18]);
    }

    /**
     * Assembles an unsigned little-endian 32-bit value. Bytes 01 00 00 80 give 0x80000001, which
     * is 2147483649 and stays positive because the sum is held in a long.
     */
    private long readUInt32(byte value1, byte value2, byte value3, byte value4) {
        long iValue = 0;
        iValue += ((long) value1 & 0XFF);
        iValue += ((long) value2 & 0XFF) << 8;
        iValue += ((long) value3 & 0XFF) << 16;
        iValue += ((long) value4 & 0XFF) << 24;
        return iValue;
    }

    private short readUInt8(byte value1) {
        short iValue = 0;
        iValue += ((short) value1 & 0XFF);
        return iValue;
    }

    private long unknownBitRate(){
        return 0xFFFFFFFFL;
    }

    private short unknownBitPool(){
        return 255;
    }

    public String describe(){
        String text = "";
        // A zero rate byte prints as an error instead of as 0M.
        if (preferredRate == 0)
            text += "Preferred_Rate: error";
        else
            text += "Preferred_Rate: " +preferredRate + "M";
        text += ", Latency: " + latency;
        text += ", Codec_Type: " + CodecType.getCodecType(codecType).getName();
        text += ", Min_Bit_Pool: " + ((minBitPool==unknownBitPool())?"unknown":minBitPool);
        text += ", Max_Bit_Pool: " + ((maxBitPool==unknownBitPool())?"unknown":maxBitPool);
        text += ", Bit_Rate: " + ((bitRate==unknownBitRate())?"unknown":bitRate);
        return text;
    }

    public short getVersion() {
        return version;
    }
}
