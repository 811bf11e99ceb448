package app.fota.partition;

public class PartitionBlock {
    public byte crc;
    public byte[] address;
    public byte[] data;

    public PartitionBlock(byte crc, byte[] address, byte[] data) {
        this.crc = crc;
        this.address = address;
        this.data = data;
    }

    public byte[] toBytes() {
        // fixed 261-byte block: crc, address from offset 1, data from offset 5
        byte[] packet = new byte[261];
        packet[0] = crc;
        // data is copied after address, so it wins where they overlap. data over 256 bytes throws.
        // Unfilled bytes stay zero.
        System.arraycopy(address, 0, packet, 1, address.length);
        System.arraycopy(data, 0, packet, 5, data.length);
        return packet;
    }
}
