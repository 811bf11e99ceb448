/*
 * Reuses the parent's build and parse; this constructor runs after the parent's and swaps the
 * expected reply for the 0x0D01 wrapper, then sets relay.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;

/**
 * The antenna/vendor info read relayed to the partner.
 */
public class GetAntennaInfoRelayStage extends GetAntennaInfoStage {
    public GetAntennaInfoRelayStage(MmiManager mgr) {
        super(mgr);
        commandId = RELAY_ID;
        packetType = 0x5d;
        relayPacketId = 0x1700;
        relayPacketType = 0x5d;
        relay = true;
    }
}
