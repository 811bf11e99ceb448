/*
 * Writes the same name as SetDeviceNameStage, but sendBytes wraps the 0x0a01 command for relay
 * under RELAY_ID and type 0x5d, so the reply is reported for the partner role.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;

public class SetDeviceNameRelayStage extends SetDeviceNameStage {
    public SetDeviceNameRelayStage(MmiManager mgr, String name) throws Exception {
        super(mgr, name);
        commandId = RELAY_ID;
        packetType = 0x5d;
        relayPacketId = 0x0a01;
        relayPacketType = 0x5b;
        relay = true;
    }

    @Override
    public void sendBytes(byte[] buffer) {
        // The inherited buildRequest fills the buffer and then calls this override.
        Command cmd = new Command((byte)0x5a, relayPacketId, buffer);
        cmd = wrapRelay(cmd);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }
}
