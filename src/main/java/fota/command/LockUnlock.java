/*
 * Sends a lock or unlock request for every shared partition descriptor, depending on the boolean
 * passed to the constructor. After a leading descriptor count, each descriptor adds three bytes:
 * its partition id, its role and the lock flag. With two descriptors and locking, the payload is 7
 * bytes.
 */
package fota.command;

import app.core.link.host.packet.Command;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LockUnlock extends FotaTask {
    /**
     * The lock flag as sent on the wire; it is repeated in every descriptor entry.
     */
    private byte lock;

    public LockUnlock(FotaManager session, boolean lock) {
        super(session);
        this.taskName = "01_Lock_Unlock";
        this.expectedSeq = 0x430;
        this.cmdRespType = 0x5d;
        this.lock = (byte) (lock ? 1 : 0);
    }

    /**
     * build PacketSender for Lock or Unlock
     *
     * @return
     * @throws IOException
     */
    private Command buildPacket() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(sharedDescriptors.length);
        for (int i = 0; i < sharedDescriptors.length; i++) {
            baos.write(new byte[]{sharedDescriptors[i].partitionId,
                    sharedDescriptors[i].role, this.lock});
        }
        byte[] finalPayload = baos.toByteArray();

        // generate lock/unlock request
        Command packet = new Command((byte) 0x5a, 0x0430); // 1072 0x0430 (LOCK_UNLOCK)
        packet.setPayload(finalPayload);
        return packet;
    }

    @Override
    public void prepare() {
        Command packet = null;
        try {
            packet = this.buildPacket();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed build queues nothing, so the command map gets no entry for the task name.
            return;
        }
        this.enqueue(packet);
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
