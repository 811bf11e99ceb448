/*
 * Packs a type byte, a block count and that many fixed-size PartitionBlock images into one command
 * payload, and sets the command data to the first block's address.
 */
package app.fota.packet;

import app.fota.partition.PartitionBlock;
import app.core.link.host.packet.Command;

public class BlockListPacket extends Command {
    private byte type;
    private byte blockCount;
    private PartitionBlock[] blocks;

    public BlockListPacket(byte type, byte blockCount, PartitionBlock[] blocks) {
        super((byte) 90, 0x0402);
        this.type = type;
        this.blockCount = blockCount;
        this.blocks = blocks;

        // Each block is 261 bytes, the size PartitionBlock.toBytes() returns; three blocks give 2
        // + 3 * 261 = 785 bytes. blocks must hold at least blockCount entries, and at least one
        // for the address set below.
        int blockLength = 1 + 4 + 0x100;
        int totalLength = 2 + blockCount * blockLength;
        byte[] payload = new byte[totalLength];

        payload[0] = type;
        payload[1] = blockCount;
        for (int i = 0; i < blockCount; i++) {
            int offset = 2 + i * blockLength;
            byte[] block = blocks[i].toBytes();
            System.arraycopy(block, 0, payload, offset, blockLength);
        }
        super.setPayload(payload);
        super.setData(blocks[0].address);
    }
}
