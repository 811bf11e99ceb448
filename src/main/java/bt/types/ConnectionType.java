package bt.types;

/**
 * enum values for ConnectionType
 */
public enum ConnectionType {
    /**
     * GeneralHost creates a transport only for SPP and GATT.
     */
    SPP,
    GATT,
    UNKNOWN
}
