/*
 * Requests firmware and customer-id strings and logs them under the role field, which defaults to
 * AGENT. buildRequest sends requestLength as a two-byte parameter through createCommand, so the
 * command id comes from the base class. onResponse reads a length from bytes 2-3 and acts only
 * when that length is 44.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.sdk.core.callback.MmiHostCallback;

import java.util.Arrays;

public class DeviceInfoStage extends MmiStage {
    /**
     * Protected, like role, so subclasses can change the requested value and the role the result
     * is logged under.
     */
    protected int requestLength = 0xF500;
    protected DeviceRole2 role = DeviceRole2.AGENT;
    public DeviceInfoStage(MmiHostCallback mmiManager) {
        super(mmiManager);
    }

    @Override
    public void buildRequest() {
        byte[] params = HexUtils.shortToBytes((short) requestLength);
        Command request =
                createCommand(params);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        short resp_length = HexUtils.bytesToShortBE(packetBytes[3], packetBytes[2]);
        logger.d(stageName, "resp length: " + resp_length);

        if (resp_length != 44) {
            return;
        }
        Command request = commandMap.get(stageName);

        // With length 44, bytes 8-27 become the firmware string and bytes 28-47 the customer id,
        // 20 bytes each. The stage then completes and its retry count resets.
        if (resp_length > 40) {
            byte[] firmwareBytes = Arrays.copyOfRange(packetBytes, 8, 28);
            byte[] customerIdBytes = Arrays.copyOfRange(packetBytes, 28, 48);

            String firmware = HexUtils.toPrintableString(firmwareBytes);
            String customerId = HexUtils.toPrintableString(customerIdBytes);
            completed = true;
            retryCount = 0;
            request.setStatus(PacketStatus.Success);
            listenerMgr.logDeviceInfo(role, firmware, customerId);
        } else {
            request.setStatus(PacketStatus.NotSend);
        }
    }
}
