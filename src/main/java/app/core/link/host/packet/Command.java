/*
 * Builds the byte frame for one request and tracks its delivery. Status starts at NotSend and is
 * moved by callers. retryCount grows with each prepareRetry until it reaches MAX_RETRY. getRaw
 * serialises the type, id and payload whenever it is called. address is held for callers and is
 * not part of the frame.
 */
package app.core.link.host.packet;

/**
 * One RACE command, serialised as the H4 frame [0x05][type][len LE16][id LE16][payload], where
 * len counts the id and the payload. Type 0x5A asks for a response.
 */
public class Command {
    private static final byte CHANNEL = 0x05;
    private static final byte TYPE_CMD_NEED_RESP = 0x5A;
    private static final int MAX_RETRY = 3;
    /**
     * lorvevel.fota clears it before each transfer; nothing sets it.
     */
    private static boolean longPacketMode = false;

    private byte type;
    private int id;
    private byte[] payload;
    private byte[] data;
    private PacketStatus status = PacketStatus.NotSend;
    private int retryCount = 0;
    private String address;

    public Command(byte type, int id) {
        // A null payload makes getRaw emit only the 6-byte header.
        this(type, id, null);
    }

    public Command(byte type, int id, byte[] payload) {
        this.type = type;
        this.id = id;
        this.payload = payload;
    }

    public static void setLongPacketMode(boolean enabled) {
        longPacketMode = enabled;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * The block data a subclass carries beside its payload.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public PacketStatus getStatus() {
        return status;
    }

    public void setStatus(PacketStatus status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isNeedResp() {
        // Only the 0x5A type counts as needing a response.
        return type == TYPE_CMD_NEED_RESP;
    }

    public boolean isRetryLimitReached() {
        // With MAX_RETRY at 3, a command counts as exhausted after three prepareRetry calls.
        return retryCount >= MAX_RETRY;
    }

    public void prepareRetry() {
        retryCount++;
    }

    public String getDescription() {
        return String.format("id=0x%04X type=0x%02X status=%s retry=%d", id, type & 0xFF, status, retryCount);
    }

    /**
     * Only the type, id and payload go into the frame. data, status and address do not.
     */
    public byte[] getRaw() {
        int payloadLength = payload == null ? 0 : payload.length;
        // The length counts the two id bytes plus the payload. For example, a 3-byte payload gives
        // length 5, so bytes 2-3 are 05 00 and the frame is 9 bytes.
        int length = 2 + payloadLength;
        // The 6-byte header holds the channel, the type, a two-byte length and a two-byte id.
        byte[] raw = new byte[6 + payloadLength];
        raw[0] = CHANNEL;
        raw[1] = type;
        raw[2] = (byte) length;
        raw[3] = (byte) (length >> 8);
        raw[4] = (byte) id;
        raw[5] = (byte) (id >> 8);
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, raw, 6, payloadLength);
        }
        return raw;
    }
}
