/*
 * Fetches the default device name from the partner by sending the same four-byte 0x0A00 request as
 * DefaultDeviceNameStage, wrapped by wrapRelay. The relay flag makes the inherited onResponse log
 * the name under the PARTNER role.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.sdk.core.callback.MmiHostCallback;

public class DefaultDeviceNameRelayStage extends DefaultDeviceNameStage {
    public DefaultDeviceNameRelayStage(MmiHostCallback mmiManager) {
        super(mmiManager);

        commandId = RELAY_ID;
        packetType = 0x5D;
        relayPacketId = 0x0A00;
        relayPacketType = 0x5B;
        relay = true;
    }

    @Override
    public void buildRequest() {
        // The parameters are the name operation code from deviceNameOp followed by a requested
        // size of 100, each two bytes long.
        byte[] opParams = HexUtils.shortToBytes(deviceNameOp);
        byte[] sizeParams = HexUtils.shortToBytes((short) 100);
        byte[] params = {opParams[0], opParams[1], sizeParams[0], sizeParams[1]};
        Command request = new Command((byte) 0x5A, 0x0A00,
                                                      params);
        request = wrapRelay(request);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }
}
