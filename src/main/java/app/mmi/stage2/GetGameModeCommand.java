/*
 * Reads the game-mode setting and broadcasts its low-latency flag. buildRequest sends the value 6
 * as a two-byte payload and stores the command under stageName. onResponse checks that the reply
 * belongs to this command id, then reads the status, echo and flag bytes at fixed offsets.
 */
package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;

public class GetGameModeCommand extends BaseStage {

    public GetGameModeCommand(MmiManager manager) {
        super(manager);
        this.stageName = "GetGameMode";
        this.commandId = 2305;
        this.packetType = 91;
    }

    @Override
    public void buildRequest() {
        byte[] payload = HexUtils.shortToBytes((short) 6);
        Command cmd = new Command((byte) 90, 2305, payload);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int pktType) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(payload));
        // Replies for other command ids are ignored, and the stored command's status is left
        // unchanged.
        if (commandId != this.commandId)
            return;

        Command command = commandMap.get(stageName);
        // Reads offsets up to 9 without checking the length, so a reply shorter than ten bytes
        // throws.
        if (payload[8] == 0x00) {
            completed = true;
            command.setStatus(PacketStatus.Success);
            // The stage counts as successful here even when byte 6 does not echo 6. In that case
            // nothing is broadcast.
            if (payload[6] != 0x06) return;
            byte lowLatencyEnable = payload[9];
            eventDispatcher.broadcastEvent(lowLatencyEnable);
        } else {
            completed = false;
            command.setStatus(PacketStatus.Error);
        }
    }

}
