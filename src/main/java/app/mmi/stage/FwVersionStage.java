/*
 * Asks for the firmware version of one device role and reports it. buildRequest queues a command
 * carrying the target id byte and files it under stageName. onResponse needs that entry: it marks
 * the entry's status and hands the version text to the listener.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;

public class FwVersionStage extends MmiStage {

	private byte targetId = DeviceRole2.AGENT.getId();

	public FwVersionStage(MmiManager manager,
						  byte target)
		{
			super(manager);
			stageName = "00_GetFwVersion";
			commandId = 7175;
			targetId = target;
			packetType = 93;
		}

	@Override
	public void buildRequest()
		{
			Command request = new Command((byte) 90,
										  commandId,
										  new byte[] { targetId });
			packetQueue.offer(request);
			commandMap.put(stageName, request);
		}

	@Override
	public void onResponse(int cmd,
						   byte[] bytes,
						   byte status,
						   int value)
		{
			logger.d(stageName, "resp status: " + status);
			Command packet = commandMap.get(stageName);
			if (status != 0) {
					packet.setStatus(PacketStatus.NotSend);
					return;
				}
			packet.setStatus(PacketStatus.Success);
			// Byte 7 names the role and byte 8 gives the version length; a length of 5 copies
			// bytes 9 to 13.
			byte roleId = bytes[7];
			byte verLength = bytes[8];
			// An empty version leaves the command marked Success with no callback.
			if (verLength == 0) return;
			byte[] verBytes = new byte[verLength];
			System.arraycopy(bytes, 9, verBytes, 0, verLength);
			// A role id other than agent or partner is dropped without a callback.
			if (roleId == DeviceRole2.AGENT.getId())
				listenerMgr.onFwVersion(DeviceRole2.AGENT,
									   HexUtils.toPrintableString(verBytes));
			else if (roleId == DeviceRole2.PARTNER.getId()) listenerMgr.onFwVersion(DeviceRole2.PARTNER,
																				   HexUtils.toPrintableString(verBytes));
		}
}
