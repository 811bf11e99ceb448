/*
 * Sends the peer-side key map as command 2561. It reuses the parent's encoding in entryFor but
 * overrides buildKeyMap to take the gestures of the opposite parity. The result is stored in
 * peerKeyMapBytes and prefixed with the header 239, 242. On reply only the stored command's status
 * is set, with no listener callback and no change to completed.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;
import app.bluetooth.codec.info.CodecRecord;
import java.util.List;

public	class SetPeerKeyMapStage extends SetKeyMapStage {

		/**
		 * Last key map built by buildRequest, without the two header bytes; the inherited
		 * keyMapBytes is not touched here.
		 */
		protected byte[] peerKeyMapBytes;

		public SetPeerKeyMapStage(MmiManager manager)
			{
				super(manager);
				stageName = "MmiStageSetPeerKeyMap";
				commandId = 2561;
				packetType = 91;
			}

		@Override
		public void buildRequest()
			{
				List<GestureInfo> gestures = CodecRecord.secondaryList;
				peerKeyMapBytes = buildKeyMap(gestures);
				byte[] payload = new byte[peerKeyMapBytes.length + 2];
				// two header bytes precede the key map entries
				payload[0] = (byte) 239;
				payload[1] = (byte) 242;
				System.arraycopy(peerKeyMapBytes,
								 0,
								 payload,
								 2,
								 peerKeyMapBytes.length);
				Command command = new Command((byte) 90,
											  commandId,
											  payload);
				packetQueue.offer(command);
				commandMap.put(stageName, command);
			}

		@Override
		public void onResponse(int cmd,
							   byte[] bytes,
							   byte status,
							   int value)
			{
				logger.d(stageName,
						 "MmiStageSetPeerKeyMap " + (relay ? "Relay" : "")
						 + " resp packet: "
						 + HexUtils.toHexString(bytes));
				// Relayed replies arrive unwrapped, so both stages see the inner id 2561; any other id
				// is ignored.
				if (cmd != 2561) return;
				// Found only if this stage's buildRequest ran first.
				Command packet = commandMap.get(stageName);
				packet.setStatus(status == 0 ? PacketStatus.Success
							     : PacketStatus.NotSend);
			}

		/**
		 * Unlike the parent, this appends no extra records, even for actions that raise
		 * hasExtraEntries, and its empty fallback uses the two-argument TYPE_NONE record.
		 */
		@Override
		protected byte[] buildKeyMap(List<GestureInfo> list)
			{
				String content = "";
				int size = list.size();
				for (int i = 0; i < size; i++) {
						GestureInfo g = list.get(i);
						// the peer side takes the gestures of the opposite parity
						if (! relay) {
								// Without relay or flipParity this keeps even ids; from ids 1 to 4
								// only 2 and 4 are kept.
								if (! flipParity
									&& g.getGestureId() % 2 != 0)
									continue;
								if (flipParity
									&& g.getGestureId() % 2 != 1)
									continue;
								content += entryFor(g.getGestureId(),
													g.getActionId());
							}
						else {
								if (! flipParity
									&& g.getGestureId() % 2 != 1)
									continue;
								if (flipParity
									&& g.getGestureId() % 2 != 0)
									continue;
								content += entryFor(g.getGestureId(),
													g.getActionId());
							}
					}
				if (content.isEmpty()) {
						content += new CodecRecord(CodecRecord.TYPE_NONE,
												   (short) 0).encode();
					}
				return HexUtils.hexToBytes(content);
			}
	}
