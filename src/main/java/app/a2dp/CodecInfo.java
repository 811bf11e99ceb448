/*
 * Decodes a 19-byte codec status reply into fields and renders them as one line of text. Any other
 * length leaves status at -1 and every other field at zero. Otherwise byte 6 is the status, byte 7
 * the preferred rate, bytes 8-11 the latency, byte 12 the codec type, bytes 13 and 14 the bit
 * pools and bytes 15-18 the bit rate.
 */
package app.a2dp;

import app.bluetooth.codec.types.CodecType;

public class CodecInfo {

    short status = -1;
    byte preferredRate;
    long latency;
    byte codecType;
    short minBitPool;
    short maxBitPool;
    long bitRate;

    /**
     * Little-endian, with b1 as the lowest byte, so 00 7D 00 00 gives 0x7D00 = 32000.
     */
    private long readUint32(byte b1, byte b2, byte b3, byte b4) {
        return 0L + (0xFFL & b1) + ((0xFFL & b2) << 8) + ((0xFFL & b3) << 16)
                + ((0xFFL & b4) << 24);
    }

    private short readUint8(byte b) {
        return (short) (0 + ((0xFF) & b));
    }


    public CodecInfo(byte[] dataArray) {
        if (dataArray.length != 19) {
            status = -1;
        }else{
            status = readUint8(dataArray[6]);
            preferredRate = dataArray[7];
            latency = readUint32(dataArray[8],dataArray[9],dataArray[10],dataArray[11]);
            codecType =dataArray[12];
            minBitPool = readUint8(dataArray[13]);
            maxBitPool =readUint8(dataArray[14]);
            bitRate = readUint32(dataArray[15],dataArray[16],dataArray[17],dataArray[18]);

        }

    }


    public short getStatus() {
        return status;
    }

    private long unknownValue32() {
        return 0xFFFFFFFFL;
    }

    private short unknownValue8() {
        return 0xFF;
    }

    public String describe() {
        String info = "";
        info += (preferredRate == 0) ? "Preferred_Rate: error" : "Preferred_Rate: "
                + preferredRate + "M";
        info += ", Latency: " + latency;
        info += ", Codec_Type: " + CodecType.getCodecType(codecType).getName();
        // readUint8 stores a bit pool byte of 0xFF as 255, which is printed as unknown.
        info += ", Min_Bit_Pool: " + ((minBitPool == unknownValue8()) ? "unknown" : (short)minBitPool);
        info += ", Max_Bit_Pool: " + ((maxBitPool == unknownValue8()) ? "unknown" : (short)maxBitPool);
        info += ", Bit_Rate: " + ((bitRate != unknownValue32()) ? bitRate : "unknown");
        return info;
    }


}
