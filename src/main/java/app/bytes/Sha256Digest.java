/*
 * A static helper that hashes a whole array in one call, with a new MessageDigest each time, and
 * returns the 32-byte digest.
 */
package app.bytes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a byte array.
 */
public class Sha256Digest {
    private Sha256Digest() {
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked instead of
            // being declared.
            throw new IllegalStateException(e);
        }
    }
}
