/*
 * Maps each EQ sampling rate to its value in Hz and back from its mask bit.
 */
package app.peq.constant;

/**
 * The sampling rates an EQ curve can be made for. The ordinal is the rate's bit in a rate mask,
 * so R96 has the highest one.
 */
public enum SamplingRate {
    R8(8000),
    R16(16000),
    R32(32000),
    R441(44100),
    R48(48000),
    R882(88200),
    R96(96000);

    private final int hz;

    SamplingRate(int hz) {
        this.hz = hz;
    }

    /**
     * The rate in Hz.
     */
    public int getSampleRateValue() {
        return hz;
    }

    /**
     * The rate with the given ordinal (its bit in a rate mask).
     */
    public static SamplingRate valueOf(short ordinal) {
        // An ordinal outside 0..6 throws ArrayIndexOutOfBoundsException; e.g. 3 gives R441, which
        // is 44100 Hz.
        return values()[ordinal];
    }
}
