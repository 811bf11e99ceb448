/*
 * Fetches a game mode byte. buildRequest queues a command whose payload is the short 6, and
 * onResponse hands the mode byte of a matching reply to the listener.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;

public class GameModeStage2 extends MmiStage {

	public GameModeStage2(MmiManager manager)
		{
			super(manager);
			commandId = 2305;
			packetType = 91;
		}

	@Override
	public void buildRequest()
		{
			byte[] payload = HexUtils.shortToBytes((short) 6);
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
					 "MmiStageGetGameMode resp packet: "
					 + HexUtils.toHexString(bytes));
			Command command;
			// A reply with another command id, a nonzero byte 8 or a byte 6 other than 6 returns
			// before the stored command's status is touched.
			if (cmd != commandId) return;
			if (bytes[8] != 0) return;
			if (bytes[6] != 6) return;
			byte mode = bytes[9];
			command = commandMap.get(stageName);
			command.setStatus(status == 0 ? PacketStatus.Success
						      : PacketStatus.NotSend);
			// The mode is reported whatever the status byte says.
			listenerMgr.onGameMode(mode);
		}
}
