/*
 * Maps a codec id byte to one of three named codec kinds.
 */
package app.codec;

public enum CodecType {

    SBC(0x00, "SBC"),
    AAC(0x02, "AAC"),
    VENDOR(0xFF, "Vendor");
    private int value;
    private String name;
    CodecType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Only 0x00 and 0x02 match; any other byte, including 0xFF, falls to VENDOR, so the lookup
     * never returns null.
     */
    public static CodecType getCodecType(byte b) {
        CodecType codecType;
        switch (b){
            case 0x00:
                codecType = SBC;
                break;
            case 0x02:
                codecType = AAC;break;
            default:  codecType = VENDOR;
        }
        return codecType;
    }

    public String getName() {
        return name;
    }
    public int getValue() {
        return value;
    }
}
