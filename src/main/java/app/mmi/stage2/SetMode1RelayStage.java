package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;

/**
 * The voice-assistant index write relayed to the partner.
 */
public class SetMode1RelayStage extends SetMode1Stage {
    public SetMode1RelayStage(MmiManager mgr, byte vaIndex) {
        super(mgr, vaIndex);
        commandId = 0xd01;
        packetType = 0x5d;
        relayPacketId = 0x0a01;
        relayPacketType = 0x5b;
        relay = true;
    }
}
