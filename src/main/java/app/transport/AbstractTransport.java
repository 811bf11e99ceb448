/*
 * Base for byte-stream framers with two independent pipelines. parseInput implementations append
 * raw input to pendingBytes and move complete frames into frameBuffer, which callers read with
 * peekFrame and remove with dropFrame. parseWithChunkSize implementations fill parsedBuffer, which
 * callers read through peekOutput and dropOutput. Each buffer is guarded by synchronizing on the
 * buffer itself, and the enqueue and clear methods return false only when the underlying call
 * throws.
 */
package app.transport;

import circular.list.BoundedList;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;

public abstract class AbstractTransport {
    static String tag = "AbstractTransport";
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Both buffers hold byte arrays in arrival order, with index 0 as the oldest entry, which peek
     * reads and drop removes.
     */
    protected BoundedList<byte[]> parsedBuffer = new BoundedList<>(500);
    protected BoundedList<byte[]> frameBuffer = new BoundedList<>(500);
    /**
     * Bytes carried between parseInput calls until they form a complete frame; clearPending
     * discards a partial frame.
     */
    protected ArrayList<Byte> pendingBytes = new ArrayList<>();

    public enum FrameFormat {Bypass, H4, H5, Ascii, Nmea}

    public abstract boolean parseInput(byte[] input);

    protected boolean enqueueFrame(byte[] frame) {
        synchronized (frameBuffer) {
            try {
                frameBuffer.add(frame);
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
            return true;

        }
    }

    public boolean clearPending() {
        synchronized (pendingBytes) {
            try {
                pendingBytes.clear();
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
            return true;

        }
    }

    public boolean clearFrames() {
        synchronized (frameBuffer) {
            try {
                frameBuffer.clear();
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
            return true;
        }
    }

    public abstract boolean parseWithChunkSize(byte[] input, int chunkSize);

    /**
     * An exception from remove is only logged, so the caller gets no signal that nothing was
     * dropped.
     */
    public void dropFrame() {
        synchronized (frameBuffer) {
            try {
                frameBuffer.remove(0);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * Reads the oldest frame without removing it; an exception from get is logged and yields null.
     */
    public byte[] peekFrame() {
        synchronized (frameBuffer) {
            try {
                return frameBuffer.get(0);
            } catch (Exception e) {
                logger.e(e);
            }
            return null;
        }
    }

    public int frameCount() {
        synchronized (frameBuffer) {
            return frameBuffer.size();
        }
    }

    protected boolean enqueueOutput(byte[] payload) {
        synchronized (parsedBuffer) {
            try {
                parsedBuffer.add(payload);
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
            return true;
        }
    }

    public void dropOutput() {
        synchronized (parsedBuffer) {
            try {
                parsedBuffer.remove(0);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public byte[] peekOutput() {
        synchronized (parsedBuffer) {
            try {
                return parsedBuffer.get(0);
            } catch (Exception e) {
                logger.e(e);
            }
            return null;
        }
    }

    public int outputCount() {
        synchronized (parsedBuffer) {
            return parsedBuffer.size();
        }
    }
}
