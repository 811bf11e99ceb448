package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;

/**
 * The default-name read relayed to the partner.
 */
public class QueryPartnerStage extends QueryAgentStage {
    public QueryPartnerStage(MmiManager mgr) {
        super(mgr);
        commandId = 0xd01;
        packetType = 0x5d;
        relayPacketId = 0x0a00;
        relayPacketType = 0x5b;
        relay = true;
    }
}
