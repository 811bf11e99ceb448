/*
 * Keeps a running CRC across update calls, so data can be fed in pieces. getValue reads the
 * current value at any time.
 */
package app.bytes;

/**
 * CRC-8 with polynomial 0x07 (x^8 + x^2 + x + 1), MSB first, from the given initial value.
 */
public class Crc8Calculator {
    private int crc;

    public Crc8Calculator(byte init) {
        crc = init & 0xFF;
    }

    public void update(byte[] data) {
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // The mask keeps the register to eight bits after each left shift.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
    }

    public int getValue() {
        return crc;
    }
}
