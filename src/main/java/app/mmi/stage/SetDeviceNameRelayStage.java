/*
 * Sets the device name on the partner: the parameter bytes built by SetDeviceNameStage are sent as
 * a 0x0A01 command wrapped by wrapRelay instead of directly. The relay flag makes the inherited
 * onResponse report the status for PARTNER.
 */
package app.mmi.stage;

import app.core.link.host.packet.Command;
import app.sdk.core.callback.MmiHostCallback;

public class SetDeviceNameRelayStage extends SetDeviceNameStage {
    public SetDeviceNameRelayStage(MmiHostCallback mmiManager, String deviceName) throws Exception{
        super(mmiManager, deviceName);

        commandId = RELAY_ID;
        packetType = 0x5D;
        relayPacketId = 0x0A01;
        relayPacketType = 0x5B;
        relay = true;
    }

    @Override
    public void sendPacket(byte[] packetBytes) {
        Command packet = new Command((byte) 0x5A, relayPacketId, packetBytes);
        packet = wrapRelay(packet);
        packetQueue.offer(packet);
        commandMap.put(stageName, packet);
    }
}
