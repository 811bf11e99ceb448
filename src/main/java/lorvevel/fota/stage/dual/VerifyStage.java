/*
 * Asks for the digest of each chunk not already ready. It fails the group when a successful
 * answer's digest differs from the hash of erased flash of the echoed length.
 */
package lorvevel.fota.stage.dual;

import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.stage.StageGroup;

import java.util.Arrays;

/**
 * Checks that the flash under each chunk still to be written reads erased, as lorvevel.fota2's SHA-256
 * compare (0x0431); flash that is not fails the flow with ERROR_SHA256.
 */
public class VerifyStage extends StageGroup {

    public VerifyStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x0431;
        errorCode = FotaErrorCode.ERROR_SHA256;
    }

    @Override
    protected void prepare() {
        for (Chunk chunk : chunks) {
            // Blank chunks are checked as well, so freshly erased ranges get verified.
            if (!chunk.ready) {
                add(Integer.toString(chunk.address), digestCommand(chunk.address, chunk.data.length), false);
            }
        }
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        if (frame.length < 47) {
            return null;
        }
        // The buffer is sized from the echoed length at bytes 11 to 14, not from the chunk. An
        // echoed 0x1000 hashes 4096 bytes of 0xFF.
        byte[] erased = new byte[HexUtils.bytesToIntLE(Arrays.copyOfRange(frame, 11, 15))];
        Arrays.fill(erased, (byte) 0xFF);
        // The |= makes one mismatch stick for the whole group. Failed answers never set it.
        errorOccurred |= status == 0 && !Arrays.equals(Arrays.copyOfRange(frame, 15, 47), Sha256Digest.sha256(erased));
        // The command is matched by the echoed address at bytes 7 to 10.
        return mCommandPool.get(Integer.toString(HexUtils.bytesToIntLE(Arrays.copyOfRange(frame, 7, 11))));
    }
}
