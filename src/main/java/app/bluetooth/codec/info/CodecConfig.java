/*
 * Holds one process-wide set of codec settings that is filled piece by piece from separate byte
 * responses and rendered as a multi-section text report. Each parse method decodes a different
 * group from its own array at fixed offsets. The two enable flags arrive only through their
 * setters. describe reads whatever each group last received, so fields that were never parsed
 * print as zero or false. A parse method logs and returns false when its array is null or too
 * short, and fields assigned before the failing index keep their new values.
 */
package app.bluetooth.codec.info;

import app.bluetooth.codec.types.AacBitRate;
import app.bluetooth.codec.types.AacCodecType;
import app.bytes.HexUtils;
import com.lorvevel.liblogger.LorvevelLogger;

public class CodecConfig {
    LorvevelLogger logger;
    /**
     * Created eagerly when the class loads. Because the constructor is private, getInstance is the
     * only way to reach it, so all callers share and overwrite the same fields.
     */
    private static CodecConfig instance = new CodecConfig();

    public static CodecConfig getInstance(){
        return instance;
    }

    private CodecConfig(){
        logger = LorvevelLogger.getInstance();
    }

    boolean aacEnabled;
    boolean mpeg3Enabled;
    short   aacType;                        // 08        (1 byte, BT_SNK_SRV_A2DP_MPEG_2_AND_4_LC=00, BT_SNK_SRV_A2DP_MPEG_2_LC=01)
    long    aacBitRate;                     // 09~12     (4 bytes, Little Endian) 0x60000=384K
    short   sbcMinBitPool;                  // 08        (1 byte)
    short   sbcMaxBitPool;                  // 09        (1 byte)
    int     normalModeMin;                  // 09~10     (2 bytes)
    int     normalModeMax;                  // 11~12     (2 bytes)
    int     gamingModeMin;                  // 13~14     (2 bytes)
    int     gamingModeMax;                  // 15~16     (2 bytes)
    int     vendorNormalMin;                // 17~18     (2 bytes)
    int     vendorNormalMax;                // 19~20     (2 bytes)
    int     vendorGamingMin;                // 21~22     (2 bytes)
    int     vendorGamingMax;                // 23~24     (2 bytes)
    int     speakerMin;                     // 25~26     (2 bytes)
    int     speakerMax;                     // 27~28     (2 bytes)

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

    /**
     * AAC type and bit rate are printed through their enum lookups, so a value outside the known
     * set shows as UNKNOWN rather than as a number.
     */
    public String describe(){
        String text =
                "[Basic]\n" +
                "-AAC= "        + ((aacEnabled) ? "Enabled" : "Disabled") + "\n" +
                "-3M= "         + ((mpeg3Enabled) ? "Enabled" : "Disabled") + "\n\n";
        text += "[AAC_SBC_Settings]\n" +
                "-AAC Type= "   + AacCodecType.getAACType(aacType).getName() + "\n" +
                "-AAC Bit Rate= " + AacBitRate.getAACBitRate(aacBitRate).getName() + "\n" +
                "-SBC Min bitpool= "  + sbcMinBitPool + "\n" +
                "-SBC Max bitpool= "  + sbcMaxBitPool + "\n\n";
        text += "[A2DP_Latency]\n" +
                "-Normal Mode(ms)= "  + normalModeMin + " ~ " + normalModeMax + "\n" +
                "-Gaming Mode(ms)= "  + gamingModeMin + " ~ " + gamingModeMax + "\n" +
                "-Vendor Normal Mode(ms)= "  + vendorNormalMin + " ~ " + vendorNormalMax + "\n" +
                "-Vendor Gaming Mode(ms)= "  + vendorGamingMin + " ~ " + vendorGamingMax + "\n" +
                "-Speaker Mode(ms)= "  + speakerMin + " ~ " + speakerMax;
        return text;
    }

    /**
     * Expects at least 29 bytes. For each 2-byte field the byte at the higher index is passed
     * first, so when bytes 9 and 10 hold 0x28 and 0x00, the helper is handed 0x00 and then 0x28.
     */
    public boolean parseLatency(byte[] value){
        try {
            normalModeMin = HexUtils.bytesToIntBE(value[10], value[9]);
            normalModeMax = HexUtils.bytesToIntBE(value[12], value[11]);
            gamingModeMin = HexUtils.bytesToIntBE(value[14], value[13]);
            gamingModeMax = HexUtils.bytesToIntBE(value[16], value[15]);
            vendorNormalMin = HexUtils.bytesToIntBE(value[18], value[17]);
            vendorNormalMax = HexUtils.bytesToIntBE(value[20], value[19]);
            vendorGamingMin = HexUtils.bytesToIntBE(value[22], value[21]);
            vendorGamingMax = HexUtils.bytesToIntBE(value[24], value[23]);
            speakerMin = HexUtils.bytesToIntBE(value[26], value[25]);
            speakerMax = HexUtils.bytesToIntBE(value[28], value[27]);
        }catch (Exception ex){
            logger.e(ex);
            return false;
        }
        return true;
    }

    public boolean parseAacInfo(byte[] value){
        try{
            aacType = readUInt8(value[8]);
            // Little-endian: bytes 00 00 06 00 at indices 9 to 12 give 0x60000, which describe
            // shows as 384 kpbs.
            aacBitRate = readUInt32(value[9], value[10], value[11], value[12]);
        }catch (Exception ex){
            logger.e(ex);
            return false;
        }
        return true;
    }

    /**
     * Expects at least 10 bytes. Both bitpool bytes are read as unsigned, so 0xFA is stored as
     * 250.
     */
    public boolean parseSbcBitPool(byte[] value){
        try {
            sbcMinBitPool = readUInt8(value[8]);
            sbcMaxBitPool = readUInt8(value[9]);
        }catch (Exception ex){
            logger.e(ex);
            return false;
        }
        return true;
    }

    public void setMpeg3Enabled(boolean mpeg3Enabled) {
        this.mpeg3Enabled = mpeg3Enabled;
    }

    public void setAacEnabled(boolean aacEnabled) {
        this.aacEnabled = aacEnabled;
    }
}
