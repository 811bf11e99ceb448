/*
 * Wraps a caller-supplied payload as a length-prefixed start request with sequence 0x1c08 and
 * queues it under the task name.
 */
package fota.command;

import app.core.link.host.packet.Command;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FotaStart extends FotaTask {

    private byte[] payload;

    public FotaStart(FotaManager session, byte[] payload) {
        super(session);
        this.taskName = "00_FotaStart";
        this.expectedSeq = 0x1c08;
        this.cmdRespType = 0x5d;
        this.payload = payload;
    }

    @Override
    public void prepare() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The length prefix is a single byte, so only the low eight bits of payload.length are
        // sent; a 300-byte payload is announced as 44.
        baos.write(payload.length); // Applicative data length
        try {
            baos.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] finalPayload = baos.toByteArray();

        Command packet = new Command((byte) 0x5a, 0x1c08);
        packet.setPayload(finalPayload);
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
