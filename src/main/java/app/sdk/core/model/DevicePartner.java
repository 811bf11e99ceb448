/*
 * A plain mutable pair with public fields and no checks; both values are signed bytes.
 */
package app.sdk.core.model;

/**
 * One (type, value) pair of the earbud's partner list (0x0D00); type 5 is the partner earbud,
 * and the pair is the destination of relayed (0x0D01) commands.
 */
public class DevicePartner {
    public byte type;
    public byte value;
}
