/*
 * Pairs a hex id with a hex payload. parseId reads the id in base 16, so 1A gives 26, and non-hex
 * text throws NumberFormatException.
 */
package app.bluetooth.codec.info;

import app.bytes.HexUtils;

public class HexValue {
    private String hexId, hexData;

    public HexValue(String hexId, String hexData){
        this.hexId = hexId;
        this.hexData = hexData;
    }

    public int parseId(){
        return Integer.valueOf(hexId, 16);
    }

    public byte[] getHexData(){
        return HexUtils.hexToBytes(hexData);
    }
}
