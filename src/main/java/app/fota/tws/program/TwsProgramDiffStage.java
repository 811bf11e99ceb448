/*
 * Turns enabled program blocks into 256-byte flash pages, groups the pages that fail the checksum
 * verifier into batch packets, and tracks their acknowledgements. prepareBatches must run first:
 * it fills mQueue and keys each batch in mCommandPool by the hex of its first page address.
 * onProgramResponse then marks matching batches as successful and reports progress through the
 * host, and isCompleted reports whether every pooled batch has been acknowledged.
 */
package app.fota.tws.program;

import app.bytes.ChecksumVerifier;
import app.bytes.Crc8Calculator;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.fota.packet.BlockListPacket;
import app.fota.partition.PartitionBlock;
import app.fota.core.stage.StageHost;
import app.fota.core.stage.program.ProgramStageBase;
import app.fota.core.stage.program.ProgramStageBase.ProgramBlock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class TwsProgramDiffStage extends ProgramStageBase  {
    private static final String TAG = "FotaStage_22_TwsProgramDiffFotaStorage";
    /**
     * Denominator of the progress text, set from the queue size at the end of prepareBatches.
     */
    private int totalPages = 0;
    /**
     * Counts acknowledged batch addresses and is reset by prepareBatches.
     */
    private int programmedPages = 0;

    public TwsProgramDiffStage(StageHost stageHost) {
        super(stageHost);
        stageType = 1026;
        mBatchCount = 0;
    }

    @Override
    public void prepareBatches() {
        HashMap<?, ProgramBlock> blocks;
        // The host decides which block map is programmed, and only blocks with enabled set are
        // paged.
        if (mHost.useRegionBlocks())
            blocks = mRegionBlocks;
        else
            blocks = mOtherBlocks;

        LinkedList<PartitionBlock> queueEntriesList = new LinkedList<>();

        for (ProgramBlock programBlock : blocks.values()) {
            if (!programBlock.enabled) {
                continue;
            }

            // Pages start at the block's little-endian address and advance by 256 until the block
            // end, so a block at 0x1000 of 600 bytes gives pages at 0x1000, 0x1100 and 0x1200, the
            // last holding 88 bytes.
            int blockOffset = HexUtils.bytesToIntLE(programBlock.address);
            int blockEndOffset = blockOffset + programBlock.length;
            int offset = 0;
            int length;
            while (blockOffset < blockEndOffset) {
                if (blockOffset + 256 > blockEndOffset) {
                    length = blockEndOffset - blockOffset;
                } else {
                    length = 256;
                }
                byte[] cmd = new byte[261];
                Arrays.fill(cmd, (byte) 0);

                byte[] data = new byte[256];
                // Filling with 0xff first pads a short last page, so the 88-byte page above
                // carries 168 trailing 0xff bytes.
                Arrays.fill(data, (byte) 0xff);
                System.arraycopy(programBlock.data, offset, data, 0, length);

                // pages the verifier accepts are not queued
                if (!ChecksumVerifier.verify(data)) {
                    // checksum
                    Crc8Calculator cs = new Crc8Calculator((byte) 0);
                    // CRC-8 with seed 0 over the full padded page becomes the checksum byte passed
                    // to the PartitionBlock.
                    cs.update(data);
                    cmd[0] = (byte) cs.getValue();

                    byte[] pageAddress = HexUtils.intToBytesLE(blockOffset);

                    System.arraycopy(pageAddress, 0, cmd, 1, 4);
                    System.arraycopy(data, 0, cmd, 5, 256);
                    queueEntriesList.add(new PartitionBlock(cmd[0], pageAddress, data));
                }
                blockOffset += 256;
                offset += 256;
            }
        }
        // Full batches are cut while mBatchSize more entries remain, so 10 pages with a size of 4
        // yield batches starting at 0 and 4, and the loop stops at 8.
        for (int i = 0; i < queueEntriesList.size() && ProgramStageBase.mBatchSize + i <= queueEntriesList.size(); i += ProgramStageBase.mBatchSize) {
            LinkedList<PartitionBlock> queueEntries = new LinkedList<>();
            for (int j = 0; j < ProgramStageBase.mBatchSize; j++) {
                queueEntries.add(queueEntriesList.get(i + j));
            }
            enqueueBatch(queueEntries);
        }
        // The leftover entries, 2 in that example, form one short final batch.
        int remainder = queueEntriesList.size()%ProgramStageBase.mBatchSize;
        if(remainder > 0) {
            LinkedList<PartitionBlock> queueEntries = new LinkedList<>();
            for (int k = queueEntriesList.size() - remainder; k < queueEntriesList.size(); k++) {
                queueEntries.add(queueEntriesList.get(k));
            }
            enqueueBatch(queueEntries);
        }
        // mQueue.size() counts queued batch packets.
        totalPages = mQueue.size();
        programmedPages = 0;
    }

    @Override
    public boolean isCompleted() {
        // Returns true when the pool is empty, and any batch not yet Success stops the check.
        for (Command cmd : mCommandPool.values()) {
            if (cmd.getStatus() != PacketStatus.Success) {
                mLogger.d(TAG, "addr is not resp yet: " + cmd.getAddress());
                return false;
            }
        }
        mLogger.d(TAG, "all resp collected");
        return true;
    }

    @Override
    public boolean onProgramResponse(int respType, byte[] payload, byte respStatus, int payloadLength) {
        mLogger.d(TAG, "RACE_STORAGE_PAGE_PROGRAM resp status: " + respStatus);

        // A nonzero status fails the response before the payload is read.
        if (respStatus != 0)
            return false;

        // The count sits at index 8, followed by that many 4-byte addresses from index 9, so a
        // count of 2 copies bytes 9 through 16.
        byte channelId = payload[7];
        byte addressCount = payload[8];
        byte[] address = new byte[addressCount * 4];

        System.arraycopy(payload, 9, address, 0, addressCount * 4);

        mLogger.d(TAG, String.format("Current queue size: %d", mQueue.size()));
        for (int i = 0; i < addressCount; i++) {
            byte[] addr = new byte[4];
            System.arraycopy(address, i * 4, addr, 0, 4);
            // Keys are hex strings of a batch's first page address, as stored by enqueueBatch, and
            // addresses not in the pool are skipped.
            Command responsedFotaCommand = mCommandPool.get(HexUtils.toHexString(addr));
            if (responsedFotaCommand != null){
                // A repeated response for an already acknowledged batch makes the whole call
                // return false, leaving later addresses unprocessed.
                if (responsedFotaCommand.getStatus() == PacketStatus.Success)
                {
                    return false;
                }
                mLogger.d(TAG, "cmd.setIsRespStatusSuccess()");
                responsedFotaCommand.setStatus(PacketStatus.Success);
                programmedPages++;
                mHost.notifyStatus(String.format("Programming: %d / %d", programmedPages, totalPages));
            }
        }
        return true;
    }

    void enqueueBatch(LinkedList<PartitionBlock> queueEntries) {

        PartitionBlock[] data = new PartitionBlock[queueEntries.size()];
        data = queueEntries.toArray(data);
        // An empty list adds nothing to the queue, the pool or the batch count.
        if (data.length == 0)
            return;
        BlockListPacket cmdBatch= new BlockListPacket(mHost.getRespType(), (byte) data.length, data);
        mQueue.offer(cmdBatch);
        // Only the first page address identifies the batch, so a response must echo that address
        // to be matched.
        mCommandPool.put(HexUtils.toHexString(data[0].address), cmdBatch);
        mBatchCount++;
    }
}
