/*
 * Sends one digest request per chunk, keyed by the chunk's address as a string. On each answer it
 * marks the chunk at that address as ready or blank, then walks all chunks again. That walk
 * rebuilds the shared step counts and this group's skip decision. The protected constructor lets a
 * subclass pick the two skip types.
 */
package lorvevel.fota.stage.dual;

import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageCounts;
import lorvevel.fota.stage.StageGroup;

import java.util.Arrays;

/**
 * Compares the image with the agent's flash chunk by chunk, fota.command.AgentCompareFileStage
 * (0x0431 [address LE4][length LE4] -> [status][address][length][SHA-256]): a chunk the bud
 * already holds is ready, one over erased flash is blank. All ready: skip erase and program
 * (CompareErase_stages); the rest blank: skip erase (Compare_stages). Counts the erase and
 * program steps left for the progress.
 */
public class CompareGroup extends StageGroup {
    /**
     * Used when every chunk already matches.
     */
    private final StageType allReady;
    /**
     * Used when every chunk left over reads as erased.
     */
    private final StageType restBlank;

    public CompareGroup(RaceFotaManager manager) {
        this(manager, StageType.CompareErase_stages, StageType.Compare_stages);
    }

    protected CompareGroup(RaceFotaManager manager, StageType allReady, StageType restBlank) {
        super(manager);
        this.allReady = allReady;
        this.restBlank = restBlank;
        stageType = 0x0431;
    }

    @Override
    protected void prepare() {
        for (Chunk chunk : chunks) {
            add(Integer.toString(chunk.address), digestCommand(chunk.address, chunk.data.length), false);
        }
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        // 47 bytes is 15 bytes of header, address and length plus the 32-byte digest. A shorter
        // frame matches no command.
        if (frame.length < 47) {
            return null;
        }
        int address = HexUtils.bytesToIntLE(Arrays.copyOfRange(frame, 7, 11));
        byte[] digest = Arrays.copyOfRange(frame, 15, 47);
        boolean all = true;
        boolean blank = true;
        // The counts are rebuilt from scratch on every answer, so they always reflect the latest
        // marks of all chunks.
        StageCounts.DUAL_STEPS = 0;
        StageCounts.SINGLE_STEPS = 0;
        for (Chunk chunk : chunks) {
            // Only the chunk at the echoed address is re-marked, and only on success. A failed
            // answer keeps that chunk's earlier marks.
            if (chunk.address == address && status == 0) {
                byte[] erased = new byte[chunk.data.length];
                Arrays.fill(erased, (byte) 0xFF);
                chunk.ready = Arrays.equals(digest, chunk.digest);
                // Blank means the bud's digest equals the SHA-256 of a buffer of 0xFF bytes the
                // size of the chunk.
                chunk.blank = Arrays.equals(digest, Sha256Digest.sha256(erased));
            }
            all &= chunk.ready;
            // Stays true only if every chunk is ready or blank.
            blank &= chunk.ready || chunk.blank;
            // A chunk needs an erase step only when it is neither ready nor blank.
            StageCounts.DUAL_STEPS += chunk.ready || chunk.blank ? 0 : 1;
            // The chunk length is rounded up to 1 KiB blocks: 5121 bytes gives (5121 + 1023) /
            // 1024 = 6 steps.
            StageCounts.SINGLE_STEPS += chunk.ready ? 0 : (chunk.data.length + 0x3FF) / 0x400;
        }
        // Example: two chunks ready and one blank make all false and blank true, so the rest-blank
        // skip is chosen.
        skipType = all ? allReady : blank ? restBlank : StageType.None;
        return mCommandPool.get(Integer.toString(address));
    }
}
