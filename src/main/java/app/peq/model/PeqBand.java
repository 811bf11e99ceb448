/*
 * An immutable value that PeqBandSet reads from and writes to the UI blob.
 */
package app.peq.model;

/**
 * One EQ band: a peaking filter at a centre frequency (Hz) with a bandwidth (Hz) and a gain (dB).
 */
public class PeqBand {
    private final float frequency;
    private final float bandwidth;
    private final float gain;
    private final byte enable;

    public PeqBand(float frequency, float bandwidth, float gain, byte enable) {
        this.frequency = frequency;
        this.bandwidth = bandwidth;
        this.gain = gain;
        this.enable = enable;
    }

    public boolean isEnabled() {
        // Any non-zero enable byte counts as enabled, so a stored 2 reads back as enabled and is
        // written out again as 1.
        return enable != 0;
    }

    public float getFrequency() {
        return frequency;
    }

    public float getBandwidth() {
        return bandwidth;
    }

    public float getGainValue() {
        return gain;
    }

    /**
     * Q is frequency / bandwidth; 0 for a band without bandwidth.
     */
    public float getQValue() {
        // E.g. 1000 Hz with a 500 Hz bandwidth gives Q 2; the zero check avoids an infinite or NaN
        // result.
        return bandwidth == 0 ? 0 : frequency / bandwidth;
    }

    /**
     * Every band is a peaking filter, type 0.
     */
    public int getBandType() {
        return 0;
    }
}
