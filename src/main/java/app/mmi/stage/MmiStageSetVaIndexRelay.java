/*
 * Sends the same three-byte write as the parent, wrapped for relay. The inner command keeps id
 * 0x0A01 and type 0x5B through relayPacketId and relayPacketType, while the outer one uses
 * RELAY_ID and type 0x5D. relay makes the parent's onResponse report under PARTNER.
 */
package app.mmi.stage;

import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;

public class MmiStageSetVaIndexRelay extends MmiStageSetVaIndex {
    public MmiStageSetVaIndexRelay(MmiHostCallback manager, byte vaIndex) {
        super(manager, vaIndex);
        commandId = RELAY_ID;
        packetType = 0x5D;
        this.vaIndex = vaIndex;

        relayPacketId = 0x0A01;
        relayPacketType = 0x5B;

        relay = true;
    }

    @Override
    public void buildRequest() {
        byte[] partnerFlag = {(byte) 0xEA, (byte) 0xF2, vaIndex};

        Command packet = new Command((byte)0x5A, relayPacketId, partnerFlag);
        // The wrapped command is the one queued and stored under stageName.
        Command cmd = wrapRelay(packet);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }
}
