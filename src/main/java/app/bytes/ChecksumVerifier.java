/*
 * A static check with no instances. verify stops at the first byte that differs.
 */
package app.bytes;

/**
 * Accepts a flash page that needs no programming: every byte is 0xFF, as erased flash reads.
 */
public class ChecksumVerifier {
    private ChecksumVerifier() {
    }

    public static boolean verify(byte[] page) {
        for (byte b : page) {
            if (b != (byte) 0xFF) {
                return false;
            }
        }
        // An empty page has no byte to reject, so it passes.
        return true;
    }
}
