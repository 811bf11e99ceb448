/*
 * Names the two AAC object types carried in a one-byte field.
 */
package app.bluetooth.codec.types;

public enum AacCodecType {
    BT_SNK_SRV_A2DP_MPEG_2_AND_4_LC (0x00, "A2DP_MPEG_2_AND_4_LC"),
    BT_SNK_SRV_A2DP_MPEG_2_LC       (0x01, "A2DP_MPEG_2_LC"),
    UNKNOWN(0xFF, "UNKNOWN")
    ;

    private int mValue;
    private String mName;

    AacCodecType(int value, String name) {
        mValue = value;
        mName = name;
    }

    /**
     * Only 0 and 1 match. Every other value falls to the default, including 0xFF, which UNKNOWN
     * also carries, so 2 returns UNKNOWN.
     */
    public static AacCodecType getAACType(short type) {
        switch (type) {
            case 0:
                return BT_SNK_SRV_A2DP_MPEG_2_AND_4_LC;
            case 1:
                return BT_SNK_SRV_A2DP_MPEG_2_LC;
            default:
                return UNKNOWN;
        }
    }

    public int getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

}
