/*
 * Sends a two-byte key event to the partner using command 0x1101 wrapped by wrapRelay. initRelay
 * runs after the parent constructor, so it overrides the command id and packet type that
 * setPayload just set. Response handling is inherited from SendKeyEventStage.
 */
package app.mmi.stage;

import app.core.link.host.packet.Command;
import app.listener.MmiManager;

import java.io.ByteArrayOutputStream;

public class SendKeyEventRelayStage extends SendKeyEventStage {
    public SendKeyEventRelayStage(MmiManager mmiManager, byte[] payload, int priority) {
        super(mmiManager, payload);
        initRelay();
        this.priority = priority;
    }

    @Override
    public void buildRequest() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(payload[1]);
        outputStream.write(payload[0]);
        byte[] params = outputStream.toByteArray();
        Command request = new Command((byte) 0x5A, relayPacketId,
                                      params);
        enqueue(request);
    }

    @Override
    protected void enqueue(Command packet) {
        packet = wrapRelay(packet);
        packetQueue.offer(packet);
        commandMap.put(stageName, packet);
    }

    /**
     * Must run after setPayload, which would otherwise leave commandId at 0x1101 and packetType at
     * 0x5B.
     */
    void initRelay() {
        commandId = RELAY_ID;
        packetType = 0x5D;
        relayPacketId = 0x1101;
        relayPacketType = 0x5B;
        relay = true;
    }
}
