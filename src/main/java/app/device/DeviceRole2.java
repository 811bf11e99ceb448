/*
 * Three fixed roles with byte ids 0, 1 and 2. The FOTA controls compare progress and version
 * callbacks against these ids.
 */
package app.device;

/**
 * The earbud a command is for: the agent (connected to the phone), its partner, or both. The id
 * indexes per-role arrays.
 */
public enum DeviceRole2 {
    AGENT((byte) 0),
    PARTNER((byte) 1),
    BOTH((byte) 2);

    private final byte id;

    DeviceRole2(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }
}
