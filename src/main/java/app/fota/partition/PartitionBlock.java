package app.fota.partition;

public class PartitionBlock {
    public byte header;
    public byte[] data1;
    public byte[] data2;

    public PartitionBlock(byte header, byte[] data1, byte[] data2) {
        this.header = header;
        this.data1 = data1;
        this.data2 = data2;
    }

    public byte[] toBytes() {
        // fixed 261-byte block: header, data1 from offset 1, data2 from offset 5
        byte[] packet = new byte[261];
        packet[0] = header;
        // data2 is copied after data1, so it wins where they overlap. data2 over 256 bytes throws.
        // Unfilled bytes stay zero.
        System.arraycopy(data1, 0, packet, 1, data1.length);
        System.arraycopy(data2, 0, packet, 5, data2.length);
        return packet;
    }
}
