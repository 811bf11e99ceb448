/*
 * Relayed form of SetPeerKeyMapStage. With relay set, the inherited buildKeyMap keeps odd gesture
 * ids, or even ones when flipParity is set. The entries get the 239, 242 header, and the inner
 * command 2561 is wrapped before queuing.
 */
package app.mmi.stage;

import app.bytes.gesture.GestureInfo;
import app.core.link.host.packet.Command;
import app.listener.MmiManager;
import app.bluetooth.codec.info.CodecRecord;
import java.util.List;

public class SetPeerKeyMapRelayStage extends SetPeerKeyMapStage {

	public SetPeerKeyMapRelayStage(MmiManager manager)
		{
			super(manager);
			stageName = "MmiStageSetPeerKeyMapRelay";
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
			peerKeyMapBytes = buildKeyMap(gestures);
			byte[] payload = new byte[peerKeyMapBytes.length + 2];
			payload[0] = (byte) 239;
			payload[1] = (byte) 242;
			System.arraycopy(peerKeyMapBytes,
							 0,
							 payload,
							 2,
							 peerKeyMapBytes.length);
			Command command = new Command((byte) 90,
										  relayPacketId,
										  payload);
			command = wrapRelay(command);
			packetQueue.offer(command);
			// Replies go to the inherited onResponse, which only updates the status of this stored
			// command.
			commandMap.put(stageName, command);
		}
}
