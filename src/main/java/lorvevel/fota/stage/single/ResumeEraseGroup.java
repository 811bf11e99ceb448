/*
 * Requests one digest covering the whole image's span on the agent. If that span reads as erased,
 * it sets the skip type, resets the step counts and marks every chunk blank.
 */
package lorvevel.fota.stage.single;

import app.bytes.Sha256Digest;
import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageCounts;
import lorvevel.fota.stage.StageGroup;

import java.util.Arrays;

/**
 * Checks whether the agent's flash under the whole image is erased, as
 * fota.command.AgentFileSystemStage (0x0431 over the image's range): then neither compare nor erase is
 * needed (CompareErase_stages).
 */
public class ResumeEraseGroup extends StageGroup {
    /**
     * Set in prepare and read in answered, so an answer relies on prepare having run first.
     */
    private int length;

    public ResumeEraseGroup(RaceFotaManager manager) {
        super(manager);
        stageType = 0x0431;
    }

    @Override
    protected void prepare() {
        // The list must not be empty. The span runs from the first chunk's address to the end of
        // the last one, so chunks at 0x1000 and 0x1800 of 0x800 bytes each give 0x1000.
        Chunk last = chunks.get(chunks.size() - 1);
        length = last.address + last.data.length - chunks.get(0).address;
        add(DeviceRole2.AGENT, digestCommand(chunks.get(0).address, length));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        byte[] erased = new byte[length];
        Arrays.fill(erased, (byte) 0xFF);
        // Only a successful answer of at least 47 bytes, whose digest matches the erased span,
        // leads to the skip.
        if (status == 0 && frame.length >= 47 && Arrays.equals(Arrays.copyOfRange(frame, 15, 47), Sha256Digest.sha256(erased))) {
            skipType = StageType.CompareErase_stages;
            StageCounts.DUAL_STEPS = 0;
            // The span is rounded up to 1 KiB blocks, so 0x1000 bytes gives 4 steps.
            StageCounts.SINGLE_STEPS = (length + 0x3FF) / 0x400;
            for (Chunk chunk : chunks) {
                // Every chunk is marked blank so that later per-chunk checks treat the whole range
                // as erased.
                chunk.blank = true;
            }
        }
        return super.answered(frame, via);
    }
}
