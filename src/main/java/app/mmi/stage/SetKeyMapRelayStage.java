/*
 * Sends a key map through a relay. It uses the same header and entry encoding as SetKeyMapStage,
 * but with relay set the inherited buildKeyMap keeps the gestures of the opposite id parity.
 */
package app.mmi.stage;

import app.bytes.gesture.GestureInfo;
import app.core.link.host.packet.Command;
import app.listener.MmiManager;
import app.bluetooth.codec.info.CodecRecord;
import java.util.List;

public class SetKeyMapRelayStage extends SetKeyMapStage {

	public SetKeyMapRelayStage(MmiManager manager)
		{
			super(manager);
			stageName = "MmiStageSetKeyMapRelay";
			commandId = RELAY_ID;
			packetType = 93;
			relayPacketId = 2561;
			relayPacketType = 91;
			relay = true;
		}

	@Override
	public void buildRequest()
		{
			List<GestureInfo> gestures = CodecRecord.secondaryList;
			keyMapBytes = buildKeyMap(gestures);
			byte[] payload = new byte[keyMapBytes.length + 2];
			payload[0] = (byte) 231;
			payload[1] = (byte) 242;
			System.arraycopy(keyMapBytes,
							 0,
							 payload,
							 2,
							 keyMapBytes.length);
			// The inner command uses relayPacketId 2561, and wrapRelay builds the outer
			// command.
			Command command = new Command((byte) 90,
										  relayPacketId,
										  payload);
			command = wrapRelay(command);
			packetQueue.offer(command);
			// The inherited onResponse still filters on 2561 and, because relay is set, reports
			// the result for the partner role.
			commandMap.put(stageName, command);
		}
}
