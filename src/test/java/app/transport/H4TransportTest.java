/*
 * Feeds byte arrays straight to the transport parsers and checks how they split the stream into
 * frames. H4Transport must skip bytes that do not start a valid packet and keep an incomplete tail
 * between calls. DelimitedTransport must end a frame after its delimiter and split a send into
 * chunks of the given size.
 */
package app.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H4TransportTest {
    @Test
    public void frameSplitAcrossReadsBehindNoiseParsesWhole() {
        H4Transport parser = new H4Transport();
        byte[] frame = {0x05, 0x5B, 0x03, 0x00, (byte) 0xD6, 0x0C, 0x00};
        // 0x77 is no packet type; 0x04 0x33 looks like an HCI event header but is not one
        assertTrue(parser.parseInput(new byte[]{0x77, 0x04, 0x33, 0x05, 0x5B, 0x03, 0x00, (byte) 0xD6, 0x0C, 0x00, 0x05, 0x5B}));
        // Only the seven-byte frame is complete; the trailing 05 5B is kept as the start of the
        // next frame and not counted.
        assertEquals(1, parser.frameCount());
        assertArrayEquals(frame, parser.peekFrame());
        parser.dropFrame();
        // With the two kept bytes this makes four of seven, so there is still no frame.
        assertFalse(parser.parseInput(new byte[]{0x03, 0x00}));
        // The last three bytes complete the same frame, which shows the tail from the first call
        // was kept.
        assertTrue(parser.parseInput(new byte[]{(byte) 0xD6, 0x0C, 0x00}));
        assertArrayEquals(frame, parser.peekFrame());
    }

    /**
     * A delimited frame ends after 0xAA 0x44 as after CR LF, and a send is cut into chunks.
     */
    @Test
    public void delimitedFrameEndsAfterItsDelimiter() {
        DelimitedTransport parser = new DelimitedTransport();
        assertTrue(parser.parseInput(new byte[]{0x01, 0x02, (byte) 0xAA, 0x44, 0x03}));
        assertArrayEquals(new byte[]{0x01, 0x02, (byte) 0xAA, 0x44}, parser.peekFrame());
        // Three bytes sent in chunks of 2 produce ceil(3/2) = 2 outputs, one of 2 bytes and one of
        // 1.
        assertTrue(parser.parseWithChunkSize(new byte[]{1, 2, 3}, 2));
        assertEquals(2, parser.outputCount());
    }
}
