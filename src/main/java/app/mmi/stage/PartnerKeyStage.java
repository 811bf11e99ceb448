/*
 * Builds the partner-side request of a device-info stage: an inner command 2560 with a four-byte
 * payload, wrapped for relay and queued under stageName.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.sdk.core.callback.MmiHostCallback;

public class PartnerKeyStage extends DeviceInfoStage {

	public PartnerKeyStage(MmiHostCallback manager)
		{
			super(manager);
			commandId = RELAY_ID;
			packetType = 93;
			relayPacketId = 2560;
			relayPacketType = 91;
			relay = true;
			role = DeviceRole2.PARTNER;
		}

	@Override
	public void buildRequest()
		{
			// The payload is the two bytes of requestLength followed by the two bytes of the limit
			// 1000; the cast keeps only the low 16 bits of requestLength.
			byte[] lengthBytes = HexUtils.shortToBytes((short) requestLength);
			byte[] limitBytes = HexUtils.shortToBytes((short) 1000);
			byte[] payload = new byte[] { lengthBytes[0], lengthBytes[1], limitBytes[0], limitBytes[1] };
			Command command = wrapRelay(new Command((byte) 90,
													   2560,
													   payload));
			packetQueue.offer(command);
			commandMap.put(stageName, command);
		}
}
