/*
 * Decodes an extended codec report whose layout grows with its length. 29 bytes give the base
 * fields, 81 add seven 32-bit values, two 16-bit counts and two 10-entry tables, and 89 add two
 * more 32-bit values. version records which layout was read (0, 1 or 2), and fields beyond the
 * received layout keep their zero defaults. Every multi-byte value is read low byte first.
 */
package app.a2dp;

public class ExtendedInfo {

    /**
     * Stays -1 when the length is not one of the three accepted sizes, and every other field then
     * stays zero.
     */
    short status = -1;

    byte codecType;
    byte preferredRate;
    long rateA;
    long rateB;
    long rateC;
    long rateD;
    byte flagA;
    byte flagB;
    short valueA;
    short valueB;
    long extA;
    long extB;
    long extC;
    long extD;
    long extE;
    long extF;
    long extG;
    int countA;
    int countB;
    short[] firstTable = new short[10];
    short[] secondTable = new short[10];
    long extH;
    long extI;

    /**
     * Stays 0 for the 29-byte layout or for a rejected array.
     */
    int version = 0;

    private long readUint32(byte b1, byte b2, byte b3, byte b4) {
        return 0L + (0xFFL & b1) + ((0xFFL & b2) << 8) + ((0xFFL & b3) << 16)
                + ((0xFFL & b4) << 24);
    }

    /**
     * Low byte first, so 0x10 then 0x02 gives 0x0210 = 528.
     */
    private int readUint16(byte b1, byte b2) {
        return (0 + (0xFF & b1) + ((0xFF & b2) << 8));
    }

    private short readUint8(byte b) {
        return (short) (0 + ((0xFF) & b));
    }

    public ExtendedInfo(byte[] dataArray) {
        if (dataArray.length != 29 && dataArray.length != 81 && dataArray.length != 89) {
            status = -1;
        } else {
            status = readUint8(dataArray[6]);

            preferredRate = dataArray[7];
            codecType = dataArray[8];
            rateA = readUint32(dataArray[9], dataArray[10], dataArray[11], dataArray[12]);
            rateB = readUint32(dataArray[13], dataArray[14], dataArray[15], dataArray[16]);
            rateC = readUint32(dataArray[17], dataArray[18], dataArray[19], dataArray[20]);
            rateD = readUint32(dataArray[21], dataArray[22], dataArray[23], dataArray[24]);
            flagA=dataArray[25];
            flagB=dataArray[26];
            valueA = readUint8(dataArray[27]);
            valueB = readUint8(dataArray[28]);

            // Runs for both 81 and 89 bytes; for 89 the next block then raises version from 1 to
            // 2, so the order of these two blocks matters.
            if (dataArray.length > 29) {
                this.version = 1;
                extA = readUint32(dataArray[29], dataArray[30], dataArray[31], dataArray[32]);
                extB = readUint32(dataArray[33], dataArray[34], dataArray[35], dataArray[36]);
                extC = readUint32(dataArray[37], dataArray[38], dataArray[39], dataArray[40]);
                extD = readUint32(dataArray[41], dataArray[42], dataArray[43], dataArray[44]);
                extE = readUint32(dataArray[45], dataArray[46], dataArray[47], dataArray[48]);
                extF = readUint32(dataArray[49], dataArray[50], dataArray[51], dataArray[52]);
                extG = readUint32(dataArray[53], dataArray[54], dataArray[55], dataArray[56]);
                countA = readUint16(dataArray[57], dataArray[58]);
                countB = readUint16(dataArray[59], dataArray[60]);
                // Both tables fill in the same pass: entry i comes from index 61 + i for the first
                // table and from index 71 + i for the second, covering bytes 61 to 80.
                for (int i = 0; i < firstTable.length; i++) {
                    firstTable[i] = readUint8(dataArray[i + 61]);
                    secondTable[i] = readUint8(dataArray[i + 71]);

                }
            }
            if(dataArray.length>81){
                this.version = 2;
                extH= readUint32(dataArray[81], dataArray[82], dataArray[83], dataArray[84]);
                extI= readUint32(dataArray[85], dataArray[86], dataArray[87], dataArray[88]);
            }

        }

    }


    public short getStatus() {
        return status;
    }

    /**
     * Joins the ten entries with a comma and space and adds no trailing separator, as in 3, 0, 7;
     * before the 81-byte layout it prints ten zeros.
     */
    public String formatFirstTable() {
        String info = "";
        for (int i = 0; i < firstTable.length; i++) {
            info += (i == firstTable.length - 1) ? firstTable[i] : firstTable[i] + ", ";
        }
        return info;
    }

    public String formatSecondTable() {
        String info = "";
        for (int i = 0; i < secondTable.length; i++) {
            info += (i == secondTable.length - 1) ? secondTable[i] : secondTable[i] + ", ";

        }
        return info;
    }

    /**
     * Zero unless the 81- or 89-byte layout was read; getExtB to getExtG and both counts behave
     * the same way.
     */
    public long getExtA() {
        return extA;
    }

    public long getExtB() {
        return extB;
    }

    public long getExtC() {
        return extC;
    }

    public long getExtD() {
        return extD;
    }

    public long getExtE() {
        return extE;
    }

    public long getExtF() {
        return extF;
    }

    public long getExtG() {
        return extG;
    }

    public int getCountA() {
        return countA;
    }

    public int getCountB() {
        return countB;
    }

    public byte getCodecType() {
        return codecType;
    }

    public long getRateA() {
        return rateA;
    }

    public long getRateB() {
        return rateB;
    }

    public long getRateC() {
        return rateC;
    }

    public long getRateD() {
        return rateD;
    }

    public byte getFlagA() {
        return flagA;
    }

    public byte getFlagB() {
        return flagB;
    }

    public short getValueA() {
        return valueA;
    }

    public short getValueB() {
        return valueB;
    }

    public byte getPreferredRate() {
        return preferredRate;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Zero unless the 89-byte layout was read, and the same holds for getExtI.
     */
    public long getExtH() {
        return extH;
    }

    public long getExtI() {
        return extI;
    }
}
