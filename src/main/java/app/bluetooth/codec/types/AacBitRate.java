/*
 * Maps the raw AAC bit rate field to a labelled rate, and falls back to UNKNOWN for any other
 * value.
 */
package app.bluetooth.codec.types;

public enum AacBitRate {
    AACBitRate_384kpbs(0x60000, "384 kpbs"),
    AACBitRate_320kpbs(0x50000, "320 kpbs"),
    AACBitRate_256kpbs(0x40000, "256 kpbs"),
    AACBitRate_228kpbs(0x39000, "228 kpbs"),
    AACBitRate_192kpbs(0x30000, "192 kpbs"),
    UNKNOWN(0, "UNKNOWN")
    ;

    private int mValue;
    private String mName;

    AacBitRate(int value, String name){
        this.mValue = value;
        this.mName = name;
    }

    /**
     * Compares the long rate against each known value in turn. Anything else returns UNKNOWN,
     * including 0 and values beyond the int range, and 0x39000 (233472) maps to the 228 entry.
     */
    public static AacBitRate getAACBitRate(long rate){
        if (rate == AACBitRate_384kpbs.getValue())
            return AacBitRate.AACBitRate_384kpbs;
        if (rate == AACBitRate_320kpbs.getValue())
            return AacBitRate.AACBitRate_320kpbs;
        if (rate == AACBitRate_256kpbs.getValue())
            return AacBitRate.AACBitRate_256kpbs;
        if (rate == AACBitRate_228kpbs.getValue())
            return AacBitRate.AACBitRate_228kpbs;
        if (rate == AACBitRate_192kpbs.getValue())
            return AacBitRate.AACBitRate_192kpbs;
        return AacBitRate.UNKNOWN;
    }

    public int getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }
}
