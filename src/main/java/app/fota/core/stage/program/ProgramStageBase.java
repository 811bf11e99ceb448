/*
 * Builds a program stage's blocks and counts its answers. prepare converts each image chunk into a
 * ProgramBlock keyed by its address text and puts every block into the one map that the host's
 * useRegionBlocks picks. It then lets the subclass queue commands in prepareBatches. handleResp
 * reads the status, lets the subclass match the answer, and counts one completed task per matched
 * answer.
 */
package app.fota.core.stage.program;

import app.bytes.HexUtils;
import app.fota.core.stage.StageHost;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageCounts;
import lorvevel.fota.stage.StageGroup;

import java.util.HashMap;

/**
 * The base of a lorvevel.fota program stage: fota.command.AgentProgramStage's program command
 * 0x0402 [type][count] ([CRC-8][address LE4][256 bytes]) x count -> [status][type][count]
 * ([address LE4]) x count. It turns the image's chunks into blocks, the ones the bud does not
 * hold yet enabled, for the subclass to batch into commands and to match the answers with.
 */
public abstract class ProgramStageBase extends StageGroup {
    /**
     * Pages per command.
     */
    protected static int mBatchSize = 4;
    protected StageHost mHost;
    protected int mBatchCount;
    /**
     * The blocks of a bud's own image, and those of one image both buds take.
     */
    protected HashMap<String, ProgramBlock> mRegionBlocks = new HashMap<>();
    protected HashMap<String, ProgramBlock> mOtherBlocks = new HashMap<>();

    protected ProgramStageBase(StageHost host) {
        super((RaceFotaManager) host);
        mHost = host;
    }

    /**
     * Queues the commands for the enabled blocks.
     */
    public abstract void prepareBatches();

    /**
     * Marks the commands an answer settles; false if it settles none.
     */
    public abstract boolean onProgramResponse(int respType, byte[] payload, byte respStatus, int payloadLength);

    @Override
    protected void prepare() {
        // mBatchSize is static, so each prepare sets it for every program stage; a stageConfig of
        // 0 or below falls back to 4.
        mBatchSize = stageConfig > 0 ? stageConfig : 4;
        mRegionBlocks.clear();
        mOtherBlocks.clear();
        HashMap<String, ProgramBlock> blocks = mHost.useRegionBlocks() ? mRegionBlocks : mOtherBlocks;
        for (Chunk chunk : chunks) {
            ProgramBlock block = new ProgramBlock();
            block.address = HexUtils.intToBytesLE(chunk.address);
            block.length = chunk.data.length;
            block.data = chunk.data;
            // A chunk the bud already holds stays in the map but disabled.
            block.enabled = !chunk.ready;
            // A later chunk at the same address replaces the earlier block under that key.
            blocks.put(HexUtils.toHexString(block.address), block);
        }
        prepareBatches();
        StageCounts.SINGLE_STEPS = mQueue.size();
    }

    @Override
    public void handleResp(int id, byte[] data, int type) {
        // Byte 6 is the status byte of a RACE frame, the offset PacketParser.getStatus uses for
        // most ids.
        status = data[6];
        if (onProgramResponse(type, data, status, data.length)) {
            waitingRespCount--;
            completedTaskCount++;
        }
    }

    /**
     * A piece of the image at its flash address.
     */
    public static class ProgramBlock {
        public boolean enabled;
        public byte[] address;
        public int length;
        public byte[] data;
    }
}
