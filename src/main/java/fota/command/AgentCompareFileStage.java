/*
 * Runs after the file-system stage has cut the image into chunks. prepare sends one 0x0431 digest
 * request per valid chunk and files each under its address in hex. parseStatus finds the command
 * again from the address the answer echoes and updates that chunk's ready and blank flags. It then
 * works out skipType again over all chunks, so the value left after the last answer decides which
 * later stages are dropped.
 */
package fota.command;

import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.fota.model.ChipCommand;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

import java.util.Arrays;

/**
 * Asks the bud for the SHA-256 of each chunk's range (0x0431) and marks the chunks the bud
 * already holds as ready. All ready: erase and program are skipped (All_stages); the rest blank:
 * erase is skipped (Erase_stages).
 */
public class AgentCompareFileStage extends FotaTask {

    public AgentCompareFileStage(FotaManager session) {
        super(session);
        this.taskName = "03_CompareFile";
        this.expectedSeq = 0x0431;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.ComparePartition;
    }

    @Override
    public void prepare() {
        for (ChunkBuffer chunk : pendingChunks) {
            if (chunk.valid) {
                Command packet = new Command((byte) 0x5a, 0x0431,
                        AgentFileSystemStage.rangeOf(HexUtils.bytesToIntLE(chunk.header), chunk.length));
                packet.setAddress(HexUtils.toHexString(chunk.header));
                this.cmdQueue.offer(packet);
                // The hex of the header is also the key parseStatus rebuilds from the answer, so
                // both must come from the same four bytes.
                this.cmdMap.put(packet.getAddress(), packet);
            }
        }
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        // The answer echoes the range's address at bytes 7 to 10; an address no command was filed
        // under leaves the answer unsettled.
        String address = HexUtils.toHexString(Arrays.copyOfRange(payload, 7, 11));
        Command packet = cmdMap.get(address);
        if (packet == null) {
            return PacketStatus.Sent;
        }
        boolean allReady = true;
        boolean restBlank = true;
        for (ChunkBuffer chunk : pendingChunks) {
            if (address.equals(HexUtils.toHexString(chunk.header))) {
                byte[] digest = AgentFileSystemStage.digestOf(payload);
                chunk.ready = Arrays.equals(digest, chunk.checksum);
                byte[] blank = new byte[chunk.length];
                Arrays.fill(blank, (byte) 0xFF);
                chunk.blank = Arrays.equals(digest, Sha256Digest.sha256(blank));
            }
            // Chunks not yet answered, and chunks not valid, count with the flags they already
            // hold. Example: three chunks, two ready and one blank, give allReady false and
            // restBlank true, so Erase_stages.
            allReady &= chunk.ready;
            restBlank &= chunk.ready || chunk.blank;
        }
        this.skipType = allReady ? StageType.All_stages : restBlank ? StageType.Erase_stages : StageType.None;
        packet.setStatus(respStatus == 0 ? PacketStatus.Success : PacketStatus.Error);
        return packet.getStatus();
    }
}
