/*
 * Holds a custom slot's UI-ext values and converts them to and from a fixed 12-byte little-endian
 * blob. fromBytes reads the fields through the setters in blob order, and getBytes writes them
 * back in that same order. The two stay symmetric only while both keep one field order.
 */
package app.peq.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What a custom slot keeps beside its curve: category, index, sample rate (a mask of SamplingRate
 * ordinals below 8000, else one rate in Hz), band count and gain (dB). Its blob is
 * [category u8][index u8][sample rate LE32][band count LE16][gain f32 LE].
 */
public class PeqUiExtData {
    private int categoryId;
    private int index;
    private int sampleRate;
    private short bandCount;
    private float gain;

    public PeqUiExtData() {
    }

    /**
     * The data an ext blob holds, or null if the bytes are too short.
     */
    public static PeqUiExtData fromBytes(byte[] bytes) {
        // 12 is 1 + 1 + 4 + 2 + 4, the sum of the field widths; longer input is accepted and bytes
        // past the twelfth are ignored.
        if (bytes == null || bytes.length < 12) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        PeqUiExtData data = new PeqUiExtData();
        // The mask keeps the byte unsigned, so a stored 0xC8 reads as 200 rather than -56.
        data.setCategoryId(buf.get() & 0xFF);
        data.setIndex(buf.get() & 0xFF);
        data.setSampleRates(buf.getInt());
        data.setBandCount(buf.getShort());
        data.setLeftGain(buf.getFloat());
        return data;
    }

    public byte[] getBytes() {
        // The casts keep only the low 8 bits of categoryId and index, so an index of 300 is
        // written as 44.
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put((byte) categoryId).put((byte) index)
                .putInt(sampleRate).putShort(bandCount).putFloat(gain).array();
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRates(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public short getBandCount() {
        return bandCount;
    }

    public void setBandCount(short bandCount) {
        this.bandCount = bandCount;
    }

    public float getGain() {
        return gain;
    }

    public void setLeftGain(float gain) {
        this.gain = gain;
    }
}
