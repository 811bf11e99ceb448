/*
 * Requests partition information for the given command targets and replaces the shared descriptor
 * array with the parsed reply, which the other tasks in this package read to build their payloads.
 * It also decides whether the file system needs updating. It fails the task when the session's
 * file-system size is larger than the size of a descriptor of type 0x01.
 */
package fota.command;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import lorvevel.fota2.FotaManager;
import app.fota.model.FotaStatus2;
import app.fota.task.FotaTask;
import com.app.fota.task.data.CommandTarget;
import com.app.fota.task.data.PartitionEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QueryPartitionInfo extends FotaTask {

    private CommandTarget[] targets;
    /**
     * Kept so parseStatus can read the session's file-system size.
     */
    private FotaManager session;

    public QueryPartitionInfo(FotaManager session, CommandTarget[] targets) {
        super(session);
        this.taskName = "00_QueryPartitionInfo";
        this.expectedSeq = 0x1c00;
        this.cmdRespType = 0x5d;
        this.targets = targets;
        this.session = session;
    }

    @Override
    public void prepare() {
        Command packet = null;
        try {
            packet = this.buildPacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        this.enqueue(packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);

        // Parsing runs before the size check, so the check sees the descriptors from this reply.
        this.parsePartitions(payload);

        for (int index = 0; index < sharedDescriptors.length; index++) {
            if (sharedDescriptors[index].partitionType == (byte) 0x01) {
                int resultSize = HexUtils.bytesToIntLE(sharedDescriptors[index].size);
                // Sizes are compared as little-endian ints. A 0x100000-byte image against a
                // partition that reports 0x80000 fails with FILESYSTEM_SIZE_FAIL.
                if (this.session.mFileSystemSize > resultSize) {
                    logger.debug(this.taskName, "mFotaFileSystemInputStreamSize size " + this.session.mFileSystemSize + " > "
                            + resultSize);
                    respStatus = (byte) FotaStatus2.FILESYSTEM_SIZE_FAIL.ordinal();
                    this.respStatus = FotaStatus2.FILESYSTEM_SIZE_FAIL;
                }
            }
        }

        return this.statusFromResp(respStatus);
    }

    /**
     * build PacketSender query Partition info
     *
     * @return
     * @throws IOException
     */
    protected Command buildPacket() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Writes the count byte first, then appends each target's own byte encoding in order.
        baos.write(targets.length); // Number of involved descriptors
        for (int descIndex = 0; descIndex < targets.length; descIndex++) {
            baos.write(targets[descIndex].toBytes());
        }
        byte[] finalPayload = baos.toByteArray();

        // generate partition info request
        Command packet = new Command((byte) 0x5a, 0x1c00, finalPayload);
        return packet;
    }

    /**
     * extract parse Partitions
     *
     * @param payload
     */
    protected void parsePartitions(byte[] payload) {
        sharedDescriptors = PartitionEntry.parseAll(payload);
        // The update flag changes only when exactly two descriptors come back. If both have
        // partition id 0xFF and the same address, the flag is set; any other pair clears it. Any
        // other count leaves the flag as it was.
        if (sharedDescriptors.length == 2) {
            PartitionEntry descriptor1 = sharedDescriptors[0];
            PartitionEntry descriptor2 = sharedDescriptors[1];
            if (descriptor1.partitionId == (byte) 0xFF && descriptor2.partitionId == (byte) 0xFF
                    && HexUtils.bytesToIntLE(descriptor1.address) == HexUtils.bytesToIntLE(descriptor2.address)) {
                this.deviceConn.setNeedUpdateFileSystem(true);
                return;
            }
            this.deviceConn.setNeedUpdateFileSystem(false);
        }
    }

    /**
     * put into packet queue
     *
     * @param packet
     */
    protected void enqueue(Command packet) {
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }

}
