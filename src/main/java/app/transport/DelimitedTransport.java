/*
 * Cuts buffered input into frames that end at a two-byte delimiter, either CR LF or 0xAA 0x44. Any
 * unterminated tail stays in pendingBytes for later calls, and chunked output works as in
 * ChunkedTransport.
 */
package app.transport;

import java.util.Arrays;

public class DelimitedTransport extends AbstractTransport {
    /**
     * Extracts at most one frame per call and returns true only in that case; the search restarts
     * at index 0 each time, so any further complete frames wait for the next call.
     */
    @Override
    public boolean parseInput(byte[] data) {
        for (byte b : data) {
            pendingBytes.add(b);
        }
        int delimPos = 0;
        boolean foundDelim = false;
        int length = 0;
        while (pendingBytes.size() >= 2) {

            // Once the scan passes index 2000 without finding a delimiter, every pending byte is
            // discarded.
            if (delimPos > 2000) {
                logger.d(tag, "pattern not found, length=" + pendingBytes.size() + " > 2000");
                pendingBytes.clear();
                return false;
            }
            // Stopping at the last byte keeps the data, because its partner delimiter byte may
            // arrive in the next input.
            if (delimPos >= pendingBytes.size() - 1) {
                return false;
            }

            // frame ends after CR LF or after 0xAA 0x44
            if (pendingBytes.get(delimPos) == 0x0D && pendingBytes.get(delimPos + 1) == 0x0A || pendingBytes.get(delimPos) == (byte) 0xAA && pendingBytes.get(delimPos + 1) == 0x44) {
                foundDelim = true;
                length = delimPos + 2;
                break;

            }
            delimPos++;

        }
        if (!foundDelim) {
            return false;
        }
        byte[] frame = new byte[length];
        // For pending bytes 41 0D 0A 42, the delimiter is found at 1 and length is 3, so the frame
        // is 41 0D 0A and 42 stays pending.
        for (int i = 0; i < length; i++) {
            frame[i] = pendingBytes.get(0);
            pendingBytes.remove(0);
        }
        enqueueFrame(frame);
        return true;
    }

    @Override
    public boolean parseWithChunkSize(byte[] input, int chunkSize) {
        int count = input.length / chunkSize;
        int remins = input.length % chunkSize;

        int index = 0;
        for (int i = 0; i < count; i++) {
            byte[] tmp = Arrays.copyOfRange(input, index, index + chunkSize);
            enqueueOutput(tmp);
            index += chunkSize;
        }
        if (remins != 0) {
            byte[] tmp = Arrays.copyOfRange(input, index, index + remins);
            enqueueOutput(tmp);


        }
        return true;
    }
}
