/*
 * prepare turns every valid chunk that is not yet ready into 256-byte pages and drops those that
 * ChecksumVerifier.verify accepts. It groups the rest four to a command, keyed by the hex of the
 * first page's address. parseStatus finds the command again from the first address the bud echoes.
 * The number of commands goes into the shared FotaTask.retryCounts slot at agentId.
 */
package fota.command;

import app.bytes.ChecksumVerifier;
import app.bytes.Crc8Calculator;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.fota.model.ChipCommand;
import app.fota.packet.BlockListPacket;
import app.fota.partition.PartitionBlock;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the chunks that are not ready in 256-byte pages, four pages to a 0x0402 command
 * [type][count]([CRC-8][address LE4][256 bytes]) x count; blank pages are left out, as erased
 * flash already holds them. The bud answers [status][type][count][address LE4 x count]. The
 * commands are counted in retryCounts of the stage's role.
 */
public class AgentProgramStage extends FotaTask {
    static final int PAGES_PER_COMMAND = 4;
    /**
     * Index into the static FotaTask.retryCounts; being protected and not final, a subclass can
     * point it at another role's slot.
     */
    protected int agentId = DeviceRole2.AGENT.getId();

    public AgentProgramStage(FotaManager session) {
        super(session);
        this.taskName = "12_Program";
        this.expectedSeq = 0x0402;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.WriteFlash;
    }

    @Override
    public void prepare() {
        // Reset first, as the loop below adds one per command.
        FotaTask.retryCounts[this.agentId] = 0;
        List<PartitionBlock> pages = new ArrayList<>();
        for (ChunkBuffer chunk : pendingChunks) {
            if (!chunk.valid || chunk.ready) {
                continue;
            }
            int address = HexUtils.bytesToIntLE(chunk.header);
            // A chunk of 0x710 bytes gives eight pages; the last holds 0x10 bytes of data and 0xF0
            // bytes of 0xFF padding.
            for (int offset = 0; offset < chunk.length; offset += 0x100) {
                byte[] page = new byte[0x100];
                Arrays.fill(page, (byte) 0xFF);
                System.arraycopy(chunk.payload, offset, page, 0, Math.min(0x100, chunk.length - offset));
                if (!ChecksumVerifier.verify(page)) {
                    // The CRC-8 starts from 0 and covers the padded page.
                    Crc8Calculator crc = new Crc8Calculator((byte) 0);
                    crc.update(page);
                    pages.add(new PartitionBlock((byte) crc.getValue(), HexUtils.intToBytesLE(address + offset), page));
                }
            }
        }
        // Ten pages make commands of 4, 4 and 2 pages, and retryCounts ends at 3.
        for (int i = 0; i < pages.size(); i += PAGES_PER_COMMAND) {
            List<PartitionBlock> batch = pages.subList(i, Math.min(i + PAGES_PER_COMMAND, pages.size()));
            Command packet = new BlockListPacket((byte) 0, (byte) batch.size(), batch.toArray(new PartitionBlock[0]));
            packet.setAddress(HexUtils.toHexString(batch.get(0).address));
            this.cmdQueue.offer(packet);
            this.cmdMap.put(packet.getAddress(), packet);
            FotaTask.retryCounts[this.agentId]++;
        }
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        // The first echoed address sits at bytes 9 to 12, after the status, type and count.
        if (payload.length < 13) {
            return PacketStatus.Sent;
        }
        Command packet = cmdMap.get(HexUtils.toHexString(Arrays.copyOfRange(payload, 9, 13)));
        if (packet == null) {
            return PacketStatus.Sent;
        }
        packet.setStatus(respStatus == 0 ? PacketStatus.Success : PacketStatus.Error);
        return packet.getStatus();
    }
}
