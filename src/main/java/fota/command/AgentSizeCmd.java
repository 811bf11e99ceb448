/*
 * prepare hashes the whole file and asks the bud for the digest of the same length at the
 * partition address in sharedDescriptors[0]; parseStatus compares the two digests.
 */
package fota.command;

import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.fota.model.ChipCommand;
import app.fota.model.FotaStatus2;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Ends a file-system flow: the SHA-256 the bud reads over the file system partition, for the
 * file's length (0x0431), must be the file's own, else ERROR_SHA256.
 */
public class AgentSizeCmd extends FotaTask {
    private final File file;
    /**
     * Stays empty if the file cannot be read, so any successful answer then fails the comparison.
     */
    private byte[] fileDigest = new byte[0];

    public AgentSizeCmd(FotaManager session, File file) {
        super(session);
        this.taskName = "14_CheckFileSystem";
        this.expectedSeq = 0x0431;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.CheckIntegrity;
        this.file = file;
    }

    @Override
    public void prepare() {
        try {
            fileDigest = Sha256Digest.sha256(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            logger.error(e);
        }
        int address = HexUtils.bytesToIntLE(sharedDescriptors[0].address);
        // The length comes from the file itself, so it covers the same bytes that were hashed
        // above.
        Command packet = new Command((byte) 0x5a, 0x0431, AgentFileSystemStage.rangeOf(address, (int) file.length()));
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        // Only a successful answer is compared. On a mismatch its status is swapped for
        // ERROR_SHA256's ordinal before statusFromResp maps it, and the error is marked on the
        // task. A failed answer passes through unchanged.
        if (respStatus == 0 && !Arrays.equals(AgentFileSystemStage.digestOf(payload), fileDigest)) {
            respStatus = (byte) FotaStatus2.ERROR_SHA256.ordinal();
            this.errorOccurred = true;
            this.respStatus = FotaStatus2.ERROR_SHA256;
        }
        return this.statusFromResp(respStatus);
    }
}
