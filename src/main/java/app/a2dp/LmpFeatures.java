/*
 * Collects Bluetooth link and A2DP capability flags from three separate replies into one shared
 * instance created at class load, and describe renders them as a sectioned text report. Each parse
 * method reads fixed indexes of its own array and reports success through its return value. An
 * exception, such as one from a too-short array, is logged and makes the result false, but fields
 * assigned before the failing read keep their new values.
 */
package app.a2dp;

import app.bytes.HexUtils;

import com.lorvevel.liblogger.LorvevelLogger;

public class LmpFeatures {

    private static LmpFeatures instance = new LmpFeatures();

    private LmpFeatures() {

    }

    public static LmpFeatures getInstance() {
        return instance;
    }


    boolean aacSupported;
    boolean sbcSupported;
    long aacBitRate;
    short sbcMinBitPool;
    short sbcMaxBitPool;

    boolean twoMbpsSupported;
    boolean threeMbpsSupported;

    boolean customLatency;
    int normalModeMin;
    int normalModeMax;
    int gamingModeMin;
    int gamingModeMax;

    LorvevelLogger logger = LorvevelLogger.getInstance();

    private long readUint32(byte b1, byte b2, byte b3, byte b4) {
        return 0L + (0xFFL & b1) + ((0xFFL & b2) << 8) + ((0xFFL & b3) << 16)
                + ((0xFFL & b4) << 24);
    }

    private short readUint8(byte b) {
        return (short) (0 + ((0xFF) & b));
    }


    public String describe() {
        String info = "";
        info += "[LMP_FEATURES_PAGE0]\n";
        info += "-2M Support= " + ((twoMbpsSupported) ? "Enabled" : "Disabled") + "\n";
        info += "-3M Support= " + ((threeMbpsSupported) ? "Enabled" : "Disabled") + "\n\n";
        info += "[A2DP_Profile_Feature]\n";
        info += "-AAC Support= " + ((aacSupported) ? "Enabled" : "Disabled") + "\n";
        info += "-SBC Support= " + ((sbcSupported) ? "Enabled" : "Disabled") + "\n";
        info += "-AAC Bit Rate= " + aacBitRate / 1024 + " kbps\n";
        info += "-SBC Min bitpool= " + sbcMinBitPool + "\n";
        info += "-SBC Max bitpool= " + sbcMaxBitPool + "\n\n";
        info += "[A2DP_Latency]\n";
        info += "-Customized Latency= " + ((customLatency) ? "Enabled" : "Disabled") + "\n";
        info += "-Normal Mode(ms)= " + normalModeMin + " ~ " + normalModeMax + "\n";
        info += "-Gaming Mode(ms)= " + gamingModeMin + " ~ " + gamingModeMax + "\n";
        return info;
    }

    /**
     * Byte 10 bit 0 flags AAC and bit 1 flags SBC; bytes 27 and 28 are the SBC bit pools.
     */
    public boolean parseCodecCapabilities(byte[] data) {
        boolean rt = true;
        try {
            byte temp = data[10];
            aacSupported = (temp & 0x01) != 0;
            sbcSupported = (temp & 0x02) != 0;

            sbcMinBitPool = readUint8(data[27]);
            sbcMaxBitPool = readUint8(data[28]);
            // Bytes 42-44 form a big-endian value with the top bit of byte 42 cleared. For
            // example, 0x81 0xF4 0x00 gives 0x01F400 = 128000, which describe shows as 128000 /
            // 1024 = 125 kbps.
            aacBitRate = readUint32(data[44], data[43], (byte) (data[42] & 0x7F), (byte) 0x00);
        } catch (Exception e) {
            logger.e(e);
            rt = false;
        }
        return rt;
    }

    public boolean parseLatency(byte[] data) {
        // Unlike the other parsers, this one starts false and turns true only after all four
        // ranges are read.
        boolean rt = false;
        try {
            customLatency = data[8] == 0x01;
            // Each range pairs two adjacent bytes, with the higher index passed first.
            normalModeMin = HexUtils.bytesToIntBE(data[10], data[9]);
            normalModeMax = HexUtils.bytesToIntBE(data[12], data[11]);
            gamingModeMin = HexUtils.bytesToIntBE(data[14], data[13]);
            gamingModeMax = HexUtils.bytesToIntBE(data[16], data[15]);
            rt = true;
        } catch (Exception e) {
            logger.e(e);
        }
        return rt;
    }

    public boolean parseFeatures(byte[] data) {
        boolean rt = true;
        try {
           byte temp =data[13];
           // Bit 5 (0x20) marks 2 Mbps and bit 6 (0x40) marks 3 Mbps; 0x60 sets both.
           twoMbpsSupported= (temp & 0x20) !=0;
           threeMbpsSupported= (temp & 0x40) !=0;
        } catch (Exception e) {
            logger.e(e);
            rt=false;
        }
        return rt;
    }

}
