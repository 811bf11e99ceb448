/*
 * Sends a key event given as a two-byte payload with command 0x1101 and sets the queued request's
 * status from the reply. setPayload stores the payload and sets the command id, packet type and
 * twoWay flag. enqueue is the hook the relay subclass overrides to wrap the packet before queuing.
 */
package app.mmi.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;

import java.io.ByteArrayOutputStream;

public class SendKeyEventStage extends MmiStage {

    byte[] payload;

    public SendKeyEventStage(MmiManager mmiManager, byte[] payload) {
        super(mmiManager);
        setPayload(payload);
    }

    public SendKeyEventStage(MmiManager mmiManager, byte[] payload, int priority) {
        super(mmiManager);
        setPayload(payload);
        this.priority = priority;
    }

    @Override
    public void buildRequest() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The payload bytes are written in reverse order, so payload {0x12, 0x34} becomes
        // parameters {0x34, 0x12}. The payload must hold at least two bytes.
        outputStream.write(payload[1]);
        outputStream.write(payload[0]);
        byte[] params = outputStream.toByteArray();
        Command request = new Command((byte) 0x5A, commandId, params);
        enqueue(request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        // The result comes from byte 6 of the reply; source is only logged.
        int status = packetBytes[6];


        logger.d(stageName,"MmiStageSendKeyEvent resp status: " + source);
        Command resp = commandMap.get(stageName);
        resp.setStatus(status == 0 ? PacketStatus.Success
                                   : PacketStatus.NotSend);
    }

    void setPayload(byte[] payload) {
        this.payload = payload;
        commandId = 0x1101;
        packetType = 0x5B;
        twoWay = true;
    }

    protected void enqueue(Command packet) {
        packetQueue.offer(packet);
        commandMap.put(stageName, packet);
    }
}
