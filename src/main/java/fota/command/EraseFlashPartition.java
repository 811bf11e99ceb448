/*
 * Queues one erase request for each pending chunk that is valid and not yet ready, tags each
 * request with the chunk header as a hex address, and tracks replies by address. The shared
 * acknowledgement counter for the agent role is reset and then counts the queued requests.
 * parseStatus finds the matching request by reading the address back out of the reply, and
 * isCompleted reports done only when every request in the map has reached Success.
 */
package fota.command;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import lorvevel.fota2.FotaManager;
import app.fota.model.ChipCommand;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class EraseFlashPartition extends FotaTask {
    protected int agentId = DeviceRole2.AGENT.getId();
    private int successCount = 0;

    public EraseFlashPartition(FotaManager session) {
        super(session);
        this.taskName = "11_EraseFlashPartition";
        this.expectedSeq = 0x404;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.ErasePartition;
    }

    @Override
    public void prepare() {
        // Reset here so the counter reflects only the requests queued by this call.
        FotaTask.ackCounts[this.agentId] = 0;

        // The chunks are queued in reverse order, and the list is reversed again after the loop so
        // the shared list keeps its original order.
        Collections.reverse(pendingChunks);
        for (ChunkBuffer buffer : pendingChunks) {
            if (buffer.valid && buffer.ready == false) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(sharedDescriptors.length); // Number of involved descriptors
                try {
                    for (int descIndex = 0; descIndex < sharedDescriptors.length; descIndex++) {
                        baos.write(sharedDescriptors[descIndex].partitionId);
                        baos.write(sharedDescriptors[descIndex].role);

                        // The header and little-endian length are written inside the descriptor
                        // loop, so every descriptor entry carries the same chunk header and
                        // length.
                        baos.write(buffer.header);
                        baos.write(HexUtils.intToBytesLE(buffer.length));
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }

                byte[] finalPayload = baos.toByteArray();
                Command packet = new Command((byte) 0x5a, 0x404);
                packet.setPayload(finalPayload);
                // The map is keyed by the hex header, so two chunks with equal headers share one
                // map entry and the later request replaces the earlier one.
                this.enqueueForAddress(packet, HexUtils.toHexString(buffer.header));
                FotaTask.ackCounts[this.agentId]++;
            }
        }
        Collections.reverse(pendingChunks);

        this.successCount = 0;
    }

    @Override
    public boolean isCompleted() {
        for (Command packet : cmdMap.values()) {
            if (packet.getStatus() != PacketStatus.Success) {
                logger.debug(this.taskName, "addr is not resp yet: " + packet.getAddress());
                return false;
            }
        }
        this.logElapsedTime();

        return true;
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);

        // Bytes 10 to 13 of the reply hold the echoed address. copyOfRange pads a reply shorter
        // than 14 bytes with zeros and throws if the reply is shorter than 10 bytes.
        byte[] resAddressArray = Arrays.copyOfRange(payload, 7 + 3, 7 + 7);

        Command packet = cmdMap.get(HexUtils.toHexString(resAddressArray));
        if (packet != null) {
            PacketStatus status = PacketStatus.Sent;
            if (respStatus == 0 || respStatus == -48 || respStatus == -47) { // success
                this.successCount++;
                status = PacketStatus.Success;
            } else {
                status = PacketStatus.Error;
            }
            packet.setStatus(status);
            return packet.getStatus();
        }
        // A reply whose address matches no queued request leaves every request unchanged.
        return PacketStatus.Sent;
    }

    protected void enqueueForAddress(Command packet, String addressStr) {
        packet.setAddress(addressStr);
        this.cmdQueue.offer(packet);
        this.cmdMap.put(addressStr, packet);
    }

}
