/*
 * Decodes a fixed 31-byte vendor status payload into a mode, four timestamps, and channel and
 * latency fields, then exposes them through getters. The constructor does all of the parsing and
 * the getters only return stored values, so getVersion must be checked for -1 before the rest is
 * used.
 */
package app.bluetooth.codec.info;

public class VendorInfo {
    short   version;            // 06        (1 byte)
    byte    mode;               // 07        (1 byte)
    byte    subMode;            // 08        (1 byte)
    long    timestampA;         // 09~12     (4 bytes, Little Endian)
    long    timestampB;         // 13~16     (4 bytes, Little Endian)
    long    timestampC;         // 17~20     (4 bytes, Little Endian)
    long    timestampD;         // 21~24     (4 bytes, Little Endian)
    byte    channelMode;        // 25        (1 byte)
    byte    channelCount;       // 26        (1 byte)
    short   normalLatency;      // 27        (1 byte)
    short   gamingLatency;      // 28        (1 byte)


    /**
     * A length other than 31 gives version -1 and leaves every other field at zero. On success
     * bytes 6 to 28 are read, while bytes 0 to 5, 29 and 30 are ignored.
     */
    public VendorInfo(byte[] value){
        if (value.length != 31){
            version = -1;
            return;
        }
        version = readUInt8(value[6]);
        mode = value[7];
        subMode = value[8];
        timestampA = readUInt32(value[9], value[10], value[11], value[12]);
        timestampB = readUInt32(value[13], value[14], value[15], value[16]);
        timestampC = readUInt32(value[17], value[18], value[19], value[20]);
        timestampD = readUInt32(value[21], value[22], value[23], value[24]);
        channelMode = value[25];
        channelCount = value[26];
        normalLatency = readUInt8(value[27]);
        gamingLatency = readUInt8(value[28]);
    }

    /**
     * Unsigned little-endian 32-bit read: bytes 10 27 00 00 give 0x2710, which is 10000.
     */
    private long readUInt32(byte value1, byte value2, byte value3, byte value4) {
        long iValue = 0;
        iValue += ((long) value1 & 0XFF);
        iValue += ((long) value2 & 0XFF) << 8;
        iValue += ((long) value3 & 0XFF) << 16;
        iValue += ((long) value4 & 0XFF) << 24;
        return iValue;
    }

    /**
     * Masking with 0xFF keeps the value between 0 and 255, so a latency byte of 0xC8 reads as 200
     * instead of -56.
     */
    private short readUInt8(byte value1) {
        short iValue = 0;
        iValue += ((short) value1 & 0XFF);
        return iValue;
    }


    public short getVersion() {
        return version;
    }

    public byte getMode() {
        return mode;
    }

    public byte getSubMode() {
        return subMode;
    }

    public long getTimestampA() {
        return timestampA;
    }

    public long getTimestampB() {
        return timestampB;
    }

    public long getTimestampC() {
        return timestampC;
    }

    public long getTimestampD() {
        return timestampD;
    }

    public byte getChannelCount() {
        return channelCount;
    }

    public short getGamingLatency() {
        return gamingLatency;
    }

    public short getNormalLatency() {
        return normalLatency;
    }

    public byte getChannelMode() {
        return channelMode;
    }
}
