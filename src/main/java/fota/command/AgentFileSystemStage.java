/*
 * Reads the whole image stream into chunks, starting at the partition address in
 * sharedDescriptors[0], then sends one 0x0431 request covering the total length read. The static
 * rangeOf and digestOf are shared with the compare and file-system check stages, so the answer
 * layout they assume holds for all of them. The stream can be read only once, because prepare
 * reads it to its end.
 */
package fota.command;

import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.fota.model.ChipCommand;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Cuts the image into chunks of at most 4 KB for the partition the last partition query found
 * (address = partition address + offset), then asks the bud for the SHA-256 of the whole range
 * (0x0431 [address LE4][length LE4] -> [status][address][length][SHA-256]). A blank range (all
 * 0xFF) needs neither compare nor erase: skip type CompareErase_stages.
 */
public class AgentFileSystemStage extends FotaTask {
    private final InputStream input;
    /**
     * SHA-256 of as many 0xFF bytes as were read, the digest an erased range gives.
     */
    private byte[] blankDigest;

    public AgentFileSystemStage(FotaManager session, InputStream input) {
        super(session);
        this.taskName = "02_FileSystem";
        this.expectedSeq = 0x0431;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.GetEraseStatus;
        this.input = input;
    }

    @Override
    public void prepare() {
        int address = HexUtils.bytesToIntLE(sharedDescriptors[0].address);
        int length = 0;
        pendingChunks = new LinkedList<>();
        byte[] buffer = new byte[0x1000];
        try {
            int n;
            // readNBytes fills the whole buffer unless the stream ends, so every chunk but the
            // last is 0x1000 bytes. Example: 10000 bytes from 0x100000 give chunks at 0x100000,
            // 0x101000 and 0x102000, the last of 1808 bytes.
            while ((n = input.readNBytes(buffer, 0, buffer.length)) > 0) {
                pendingChunks.add(new ChunkBuffer(HexUtils.intToBytesLE(address + length), buffer, n));
                length += n;
            }
            input.close();
        } catch (IOException e) {
            // A read error is logged; the chunks read before it stay, and the length covers only
            // them.
            logger.error(e);
        }
        byte[] blank = new byte[length];
        Arrays.fill(blank, (byte) 0xFF);
        blankDigest = Sha256Digest.sha256(blank);
        enqueue(new Command((byte) 0x5a, 0x0431, rangeOf(address, length)));
    }

    static byte[] rangeOf(int address, int length) {
        byte[] range = new byte[8];
        System.arraycopy(HexUtils.intToBytesLE(address), 0, range, 0, 4);
        System.arraycopy(HexUtils.intToBytesLE(length), 0, range, 4, 4);
        return range;
    }

    /**
     * The answer's digest starts at byte 15, after the echoed address (bytes 7 to 10) and length
     * (bytes 11 to 14). A shorter answer gives an empty array, which never equals a 32-byte
     * digest.
     */
    static byte[] digestOf(byte[] packet) {
        return packet.length >= 47 ? Arrays.copyOfRange(packet, 15, 47) : new byte[0];
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        if (respStatus == 0 && Arrays.equals(digestOf(payload), blankDigest)) {
            this.skipType = StageType.CompareErase_stages;
        }
        return this.statusFromResp(respStatus);
    }

    protected void enqueue(Command packet) {
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }
}
