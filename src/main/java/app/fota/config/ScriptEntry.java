/*
 * Holds one script line's address and data as hex text and parses them only when a getter runs, so
 * bad hex fails at the getter rather than at construction.
 */
package app.fota.config;

import app.bytes.HexUtils;

public class ScriptEntry {
    private String addressHex;
    private String dataHex;

    public ScriptEntry(String addressHex, String dataHex) {
        this.addressHex = addressHex;
        this.dataHex = dataHex;
    }

    public int getAddressValue() {
        return Integer.valueOf(addressHex, 16);
    }

    public byte[] getDataBytes() {
        return HexUtils.hexToBytes(dataHex);
    }
}
