package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;

/**
 * The user-name read relayed to the partner.
 */
public class QueryPartnerInfoStage extends QueryAgentInfoStage {
    public QueryPartnerInfoStage(MmiManager mgr) {
        super(mgr);
        commandId = 0xd01;
        packetType = 0x5d;
        relayPacketId = 0x0a00;
        relayPacketType = 0x5b;
        relay = true;
    }
}
