/*
 * Parses and writes the UI blob with a little-endian ByteBuffer, so fromUiBytes and getUiBytes
 * round-trip a curve, except that enable bytes are normalised to 0 or 1.
 */
package app.peq.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * One EQ curve: its bands and a gain (dB). Its UI blob, the form a custom slot keeps on the device,
 * is per band [frequency f32 LE][bandwidth f32 LE][gain f32 LE][enable u8], then [gain f32 LE].
 */
public class PeqBandSet {
    /**
     * Three 4-byte floats plus one enable byte.
     */
    private static final int BAND_BYTES = 13;
    private final PeqBand[] bands;
    private float leftGain;

    public PeqBandSet(PeqBand[] bands) {
        // Keeps the caller's array itself, not a copy, so later changes to that array show in this
        // set.
        this.bands = bands;
    }

    /**
     * The curve a UI blob holds, or null if the bytes are no UI blob.
     */
    public static PeqBandSet fromUiBytes(byte[] bytes) {
        // The length must be 4 plus a whole number of 13-byte bands: 30 bytes gives two bands, 4
        // bytes a set with none, and 31 bytes null.
        if (bytes == null || bytes.length < 4 || (bytes.length - 4) % BAND_BYTES != 0) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        PeqBand[] bands = new PeqBand[(bytes.length - 4) / BAND_BYTES];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = new PeqBand(buf.getFloat(), buf.getFloat(), buf.getFloat(), buf.get());
        }
        PeqBandSet set = new PeqBandSet(bands);
        set.setLeftGain(buf.getFloat());
        return set;
    }

    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public List<PeqBand> getBands() {
        // A fixed-size view backed by the array: set writes through, while add and remove throw.
        return Arrays.asList(bands);
    }

    /**
     * The gain as a linear factor applied to the coefficients, e.g. -6 dB gives about 0.5.
     */
    public double getRescaleValue() {
        // A set whose gain was never set has 0 dB, which gives 1.0.
        return Math.pow(10, leftGain / 20.0);
    }

    public byte[] getUiBytes() {
        ByteBuffer buf = ByteBuffer.allocate(bands.length * BAND_BYTES + 4).order(ByteOrder.LITTLE_ENDIAN);
        for (PeqBand band : bands) {
            buf.putFloat(band.getFrequency()).putFloat(band.getBandwidth()).putFloat(band.getGainValue())
                    .put((byte) (band.isEnabled() ? 1 : 0));
        }
        return buf.putFloat(leftGain).array();
    }
}
