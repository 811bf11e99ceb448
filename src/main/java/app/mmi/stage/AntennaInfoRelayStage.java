/*
 * Reuses AntennaInfoStage's response handling but sends command 0x1700 wrapped by wrapRelay and
 * addressed through RELAY_ID. Setting relay makes the parent attribute the parsed VendorInfo to
 * the PARTNER role.
 */
package app.mmi.stage;

import app.core.link.host.packet.Command;
import app.listener.MmiManager;

public class AntennaInfoRelayStage extends AntennaInfoStage {

    public AntennaInfoRelayStage(MmiManager mmiManager) {
        super(mmiManager);

        commandId = RELAY_ID;
        packetType = 0x5D;
        relayPacketId = 0x1700;
        relayPacketType = 0x5D;
        relay = true;
    }

    @Override
    public void buildRequest() {
        Command request = new Command((byte) 0x5A, 0x1700);
        request = wrapRelay(request);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }
}
