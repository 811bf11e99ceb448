/*
 * Packs one rate's coefficients into a little-endian header followed by the coefficient bytes as
 * given.
 */
package app.peq.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The coefficients of one sampling rate, serialised as [rate Hz LE32][coefficient count LE16]
 * [coefficients, 16-bit LE each].
 */
public class PeqCoefBlock {
    private final int rate;
    private final short coefCount;
    private final byte[] coefBytes;

    public PeqCoefBlock(int rate, short coefCount, byte[] coefBytes) {
        this.rate = rate;
        this.coefCount = coefCount;
        this.coefBytes = coefBytes;
    }

    public byte[] getBytes() {
        // coefCount is written as passed, not counted from coefBytes; e.g. 48000 Hz with three
        // coefficients gives 6 + 6 = 12 bytes.
        return ByteBuffer.allocate(6 + coefBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(rate).putShort(coefCount).put(coefBytes).array();
    }
}
