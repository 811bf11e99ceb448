/*
 * Passes each input array through unchanged as one frame, and separately splits input into
 * fixed-size chunks for the output buffer.
 */
package app.transport;

import java.util.Arrays;

public class ChunkedTransport extends AbstractTransport {

    @Override
    public boolean parseInput(byte[] input) {
        enqueueFrame(input);
        return true;
    }

    /**
     * For 10 bytes with chunkSize 4, count is 2 and remins is 2, giving chunks of 4, 4 and 2
     * bytes; chunkSize must be positive.
     */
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
