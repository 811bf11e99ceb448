/*
 * Holds fixed UUIDs as public constants for the GATT and serial-port code.
 */
package bt.types;

import java.util.UUID;

public class GattUuids {
    /**
     * Standard Client Characteristic Configuration descriptor (short UUID 0x2902 on the Bluetooth
     * base UUID), the descriptor a GATT client writes to turn notifications on.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Serial Port Profile UUID (0x1101), the service UUID used for RFCOMM serial sockets.
     */
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID SERVICE_UUID = UUID.fromString("5052494D-2DAB-0341-6972-6F6861424C45");
    public static final UUID RX_CHAR_UUID = UUID.fromString("43484152-2DAB-3141-6972-6F6861424C45");
    public static final UUID TX_CHAR_UUID = UUID.fromString("43484152-2DAB-3241-6972-6F6861424C45");
    public static final UUID PATTERN_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF");

    static {
        UUID SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
        UUID SERVICE_UUID1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
        UUID SERVICE_UUID2 = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    }
}
