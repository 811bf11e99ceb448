/*
 * Changes only fields: relay switches the parity filter in buildRequest to the even gesture ids,
 * and the expected reply becomes the 0x0D01 wrapper around a 0x0A01 answer.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;

/**
 * The key-map write relayed to the partner, with the partner's gestures.
 */
public class SetGesturesRelayStage extends SetGesturesStage {
    public SetGesturesRelayStage(MmiManager mgr) {
        super(mgr);
        commandId = RELAY_ID;
        packetType = 0x5d;
        relayPacketId = 0x0a01;
        relayPacketType = 0x5b;
        relay = true;
    }
}
