/*
 * Builds the stop request with sequence 0x1c03, queues it, and keeps the packet so getPacket can
 * return it. The payload is the byte 7, then the number of ids, then each id paired with the same
 * value byte.
 */
package fota.command;

import app.core.link.host.packet.Command;
import lorvevel.fota2.FotaManager;
import app.fota.model.ChipCommand;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;

public class Stop extends FotaTask {

    /**
     * Null until prepare has run; getPacket prepares it when it is still null.
     */
    Command packet;
    private byte[] payload;
    private byte value;

    public Stop(FotaManager session, byte[] payload, byte value) {
        super(session);
        this.taskName = "06_Stop";
        this.expectedSeq = 0x1c03;
        this.cmdRespType = 0x5d;
        this.payload = payload;
        this.value = value;
        this.command = ChipCommand.Cancel;
    }

    @Override
    public void prepare() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // For ids {1, 2} and value 0, the payload is 07 02 01 00 02 00.
        baos.write(7);
        baos.write(payload.length);
        for (int i = 0; i < payload.length; i++) {
            baos.write(payload[i]);
            baos.write(value);
        }

        byte[] finalPayload = baos.toByteArray();
        this.packet = new Command((byte) 0x5a, 0x1c03);
        this.packet.setPayload(finalPayload);
        this.enqueue(this.packet);
    }

    /**
     * return current Packet
     *
     * @return
     */
    public Command getPacket() {
        // Calling getPacket before prepare both builds and queues the packet. Later calls return
        // the same packet without queuing it again.
        if (this.packet == null) {
            prepare();
        }
        return this.packet;
    }

    /**
     * add packet into queue
     *
     * @param packet
     */
    protected void enqueue(Command packet) {
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }

}
