/*
 * Labels a codec type byte as SBC, AAC or vendor.
 */
package app.bluetooth.codec.types;

public enum CodecType {
    SBC(0x00, "SBC"),
    AAC(0x02, "AAC"),
    VENDOR(0xFF, "Vendor");

    private int mValue;
    private String mName;

    CodecType(int value, String name){
        this.mValue = value;
        this.mName = name;
    }

    /**
     * Only 0 and 2 are matched. Every other byte, such as 0x01 or 0xFF, is reported as VENDOR.
     */
    public static CodecType getCodecType(byte value){
        if (value == SBC.getValue())
            return SBC;
        if (value == AAC.getValue())
            return AAC;
        return VENDOR;
    }

    public int getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

}
