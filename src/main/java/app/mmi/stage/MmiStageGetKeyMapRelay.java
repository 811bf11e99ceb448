/*
 * Sends the same 100-byte read of NV key 0xF2E7 as the parent, but wrapped for relay. The
 * constructor moves the inner id 0x0A00 and type 0x5B into relayPacketId and relayPacketType,
 * sends under RELAY_ID with type 0x5D, and sets relay, which flips the side used in getKeyCode and
 * makes replies report as PARTNER.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.listener.MmiManager;
import app.core.link.host.packet.Command;

public class MmiStageGetKeyMapRelay extends MmiStageGetKeyMap {
    public MmiStageGetKeyMapRelay(MmiManager manager) {
        super(manager);
        commandId = RELAY_ID;
        packetType = 0x5D;

        relayPacketId = 0x0A00;
        relayPacketType = 0x5B;

        relay = true;
    }

    @Override
    public void buildRequest() {
        byte[] nvKey = HexUtils.shortToBytes((short) 0xF2E7);
        byte[] len = HexUtils.shortToBytes((short) 100);
        byte[] payload = {nvKey[0], nvKey[1], len[0], len[1]};

        Command packet = new Command((byte)0x5A, 0x0A00, payload);
        // The queued and stored command is the wrapped one, not the inner read.
        Command cmd = wrapRelay(packet);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }
}
