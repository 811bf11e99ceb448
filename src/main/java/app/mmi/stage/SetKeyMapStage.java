/*
 * Turns the gesture list in CodecRecord.secondaryList into key-map command 2561 and reports the
 * reply. buildKeyMap keeps the gestures of one id parity, chosen by relay and flipParity, and has
 * entryFor encode each gesture and action as CodecRecord hex. entryFor also raises
 * hasExtraEntries, which buildKeyMap resets first and reads after its loop. The bytes go behind a
 * two-byte header and are queued and filed under stageName, where onResponse finds them to set the
 * status.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;
import app.bluetooth.codec.info.CodecRecord;
import java.util.List;

public class SetKeyMapStage extends MmiStage {

	/**
	 * Key map from the last buildRequest, without the header bytes; the relay subclass fills it
	 * the same way.
	 */
	protected byte[] keyMapBytes;

	/**
	 * Raised by entryFor for actions 162, 163 and 164 and reset at the start of buildKeyMap, so it
	 * only has meaning within one build.
	 */
	private boolean	  hasExtraEntries	= false;

	public SetKeyMapStage(MmiManager manager)
		{
			super(manager);
			stageName = "MmiStageSetKeyMap";
			commandId = 2561;
			packetType = 91;
		}

	/**
	 * Gives each id pair 1/2, 3/4, 5/6, 7/8 and 9/10 one record type, so an odd gesture and its
	 * even partner encode alike; any other id gives -1, which entryFor passes on without a check.
	 */
	private byte keyTypeOf(int gesture)
		{
			switch (gesture) {
					case 1:
					case 2:
						return CodecRecord.TYPE_1;
					case 3:
					case 4:
						return CodecRecord.TYPE_2;
					case 5:
					case 6:
						return CodecRecord.TYPE_5;
					case 7:
					case 8:
						return CodecRecord.TYPE_3;
					case 9:
					case 10:
						return CodecRecord.TYPE_15;
					default:
						return (byte) -1;
				}
		}

	@Override
	public void buildRequest()
		{
			// The list is encoded at build time, so changes made to it after buildRequest do not
			// reach the queued command.
			List<GestureInfo> gestures = CodecRecord.secondaryList;
			keyMapBytes = buildKeyMap(gestures);
			byte[] payload = new byte[keyMapBytes.length + 2];
			// two header bytes precede the key map entries
			payload[0] = (byte) 231;
			payload[1] = (byte) 242;
			System.arraycopy(keyMapBytes,
							 0,
							 payload,
							 2,
							 keyMapBytes.length);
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
					 "MmiStageSetKeyMap " + (relay ? "Relay" : "")
					 + " resp packet: "
					 + HexUtils.toHexString(bytes));
			// Matches the literal 2561 rather than commandId, so the relay subclass, whose
			// commandId is RELAY_ID, still accepts the reply.
			if (cmd != 2561) return;
			Command cmdPacket = commandMap.get(stageName);
			// The listener hears of every matching reply, success or not, before the command
			// status changes. It gets the partner role id when relayed and the agent id otherwise.
			listenerMgr.onSetKeyMapResult((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(),
										 status);
			// Only a zero status sets completed and resultCode; a failure marks the command
			// NotSend and leaves both unchanged.
			if (status == 0) {
					cmdPacket.setStatus(PacketStatus.Success);
					completed = true;
					this.resultCode = 0;
				}
			else cmdPacket.setStatus(PacketStatus.NotSend);
		}

	protected byte[] buildKeyMap(List<GestureInfo> list)
		{
			hasExtraEntries = false;
			String entries = "";
			int size = list.size();
			for (int i = 0; i < size; i++) {
					GestureInfo g = list.get(i);
					// only gestures whose id parity belongs to this side are sent
					if (! relay) {
							// Without relay, odd ids are kept, or even ids when flipParity is set;
							// the relay branch does the reverse. From ids 1 to 4 with neither flag
							// this keeps 1 and 3. A negative odd id gives % 2 == -1 and is skipped
							// in both branches.
							if (! flipParity
								&& g.getGestureId() % 2 != 1)
								continue;
							if (flipParity
								&& g.getGestureId() % 2 != 0)
								continue;
							entries += entryFor(g.getGestureId(),
												g.getActionId());
						}
					else {
							if (! flipParity
								&& g.getGestureId() % 2 != 0)
								continue;
							if (flipParity
								&& g.getGestureId() % 2 != 1)
								continue;
							entries += entryFor(g.getGestureId(),
												g.getActionId());
						}
				}
			// The two extra records are added once, after all entries, however many actions raised
			// the flag.
			if (hasExtraEntries) {
					entries += new CodecRecord(CodecRecord.TYPE_9,
											   (short) 256).encode();
					entries += new CodecRecord(CodecRecord.TYPE_DEFAULT,
											   (short) 257).encode();
				}
			// An empty list, no gesture of the kept parity, or only actions entryFor does not
			// encode still yields one TYPE_NONE record, so the payload is never just the header.
			if (entries.isEmpty())
				entries += new CodecRecord(CodecRecord.TYPE_NONE,
										   (short) 0,
										   0).encode();
			return HexUtils.hexToBytes(entries);
		}

	/**
	 * Encodes one gesture and action as one or more CodecRecord hex strings, using the record type
	 * from keyTypeOf; an unlisted action such as 4 or 9 yields an empty string, so the gesture
	 * adds nothing.
	 */
	protected String entryFor(int gesture,
							  int action)
		{
			String key = "";
			byte type = keyTypeOf(gesture);
			switch (action) {
					case 0:
						key += new CodecRecord(type,
											   (short) 0).encode();
						break;
					case 1:
						key += new CodecRecord(type,
											   (short) 10).encode();
						break;
					case 2:
						key += new CodecRecord(type,
											   (short) 11).encode();
						break;
					case 3:
						key += new CodecRecord(type,
											   (short) 145).encode();
						break;
					case 5:
						key += new CodecRecord(type,
											   (short) 144).encode();
						break;
					case 6:
						key += new CodecRecord(type,
											   (short) 90).encode();
						break;
					case 7:
						key += new CodecRecord(type,
											   (short) 91).encode();
						break;
					// Action 8 writes two records of the same type.
					case 8:
						key += new CodecRecord(type,
											   (short) 83).encode();
						key += new CodecRecord(type,
											   (short) 85).encode();
						break;
					case 10:
						key += new CodecRecord(type,
											   (short) 146).encode();
						break;
					case 160:
						key += new CodecRecord(type,
											   (short) 32).encode();
						break;
					// Actions 161 and 165 to 170 only encode when the type equals TYPE_5 or
					// TYPE_15 and give an empty string otherwise. For example, gesture 9 with
					// action 165 gets TYPE_15 and yields TYPE_16/261 then TYPE_15/262.
					case 161:
						if (type == CodecRecord.TYPE_5) {
								key += new CodecRecord(CodecRecord.TYPE_11,
													   (short) 33).encode();
								key += new CodecRecord(CodecRecord.TYPE_5,
													   (short) 34).encode();
								key += new CodecRecord(CodecRecord.TYPE_6,
													   (short) 24).encode();
							}
						else if (type == CodecRecord.TYPE_15) {
								key += new CodecRecord(CodecRecord.TYPE_16,
													   (short) 33).encode();
								key += new CodecRecord(CodecRecord.TYPE_15,
													   (short) 34).encode();
							}
						break;
					// Actions 162 to 164 also raise hasExtraEntries, so buildKeyMap appends the
					// TYPE_9 and TYPE_DEFAULT records.
					case 162:
						key += new CodecRecord(type,
											   (short) 260).encode();
						hasExtraEntries = true;
						break;
					case 163:
						key += new CodecRecord(type,
											   (short) 258).encode();
						hasExtraEntries = true;
						break;
					// For a TYPE_5 gesture the record is written as TYPE_4; other gestures keep
					// their own type.
					case 164:
						key += type == CodecRecord.TYPE_5
							   ? new CodecRecord(CodecRecord.TYPE_4,
												 (short) 259).encode()
							   : new CodecRecord(type,
												 (short) 259).encode();
						hasExtraEntries = true;
						break;
					case 165:
						if (type == CodecRecord.TYPE_5) {
								key += new CodecRecord(CodecRecord.TYPE_11,
													   (short) 261).encode();
								key += new CodecRecord(CodecRecord.TYPE_5,
													   (short) 262).encode();
								key += new CodecRecord(CodecRecord.TYPE_6,
													   (short) 24).encode();
							}
						else if (type == CodecRecord.TYPE_15) {
								key += new CodecRecord(CodecRecord.TYPE_16,
													   (short) 261).encode();
								key += new CodecRecord(CodecRecord.TYPE_15,
													   (short) 262).encode();
							}
						break;
					case 166:
						if (type == CodecRecord.TYPE_5) {
								key += new CodecRecord(CodecRecord.TYPE_4,
													   (short) 282).encode();
								key += new CodecRecord(CodecRecord.TYPE_DEFAULT,
													   (short) 283).encode();
								key += new CodecRecord(CodecRecord.TYPE_6,
													   (short) 0).encode();
							}
						else if (type == CodecRecord.TYPE_15) {
								key += new CodecRecord(CodecRecord.TYPE_15,
													   (short) 282).encode();
								key += new CodecRecord(CodecRecord.TYPE_16,
													   (short) 283).encode();
							}
						break;
					case 167:
						if (type == CodecRecord.TYPE_5) {
								key += new CodecRecord(CodecRecord.TYPE_11,
													   (short) 288).encode();
								key += new CodecRecord(CodecRecord.TYPE_5,
													   (short) 289).encode();
								key += new CodecRecord(CodecRecord.TYPE_6,
													   (short) 24).encode();
							}
						else if (type == CodecRecord.TYPE_15) {
								key += new CodecRecord(CodecRecord.TYPE_16,
													   (short) 288).encode();
								key += new CodecRecord(CodecRecord.TYPE_15,
													   (short) 289).encode();
							}
						break;
					case 168:
						if (type == CodecRecord.TYPE_5) {
								key += new CodecRecord(CodecRecord.TYPE_4,
													   (short) 291).encode();
								key += new CodecRecord(CodecRecord.TYPE_DEFAULT,
													   (short) 292).encode();
								key += new CodecRecord(CodecRecord.TYPE_6,
													   (short) 0).encode();
							}
						else if (type == CodecRecord.TYPE_15) {
								key += new CodecRecord(CodecRecord.TYPE_15,
													   (short) 291).encode();
								key += new CodecRecord(CodecRecord.TYPE_16,
													   (short) 292).encode();
							}
						break;
					case 169:
						if (type == CodecRecord.TYPE_5) {
								key += new CodecRecord(CodecRecord.TYPE_11,
													   (short) 271).encode();
								key += new CodecRecord(CodecRecord.TYPE_5,
													   (short) 272).encode();
								key += new CodecRecord(CodecRecord.TYPE_6,
													   (short) 24).encode();
							}
						else if (type == CodecRecord.TYPE_15) {
								key += new CodecRecord(CodecRecord.TYPE_16,
													   (short) 271).encode();
								key += new CodecRecord(CodecRecord.TYPE_15,
													   (short) 272).encode();
							}
						break;
					// Action 170 writes no TYPE_6 record, unlike 161 and 165 to 169 for TYPE_5.
					case 170:
						if (type == CodecRecord.TYPE_5) {
								key += new CodecRecord(CodecRecord.TYPE_4,
													   (short) 277).encode();
								key += new CodecRecord(CodecRecord.TYPE_DEFAULT,
													   (short) 278).encode();
							}
						else if (type == CodecRecord.TYPE_15) {
								key += new CodecRecord(CodecRecord.TYPE_15,
													   (short) 277).encode();
								key += new CodecRecord(CodecRecord.TYPE_16,
													   (short) 278).encode();
							}
						break;
					case 208:
						key += new CodecRecord(type,
											   (short) 275).encode();
						break;
					case 210:
						key += new CodecRecord(type,
											   (short) 304).encode();
						break;
					case 211:
						key += new CodecRecord(type,
											   (short) 305).encode();
						break;
				}
			return key;
		}
}
