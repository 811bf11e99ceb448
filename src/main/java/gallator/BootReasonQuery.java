/*
 * Queries why the device last booted. send queues a command with no parameters and stores it under
 * tag. onResponse fetches that command, marks Success on a zero status and reports the reason, or
 * marks Error.
 */
package gallator;

import app.dump.DumpManager;
import app.test.stage.BaseStage;

import app.bytes.HexUtils;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

/**
 * 查看开机原因（RACE_GET_BOOT_REASON）
 */
public class BootReasonQuery extends BaseStage {
    String tag = "StageGetBootReason";
    public BootReasonQuery(DumpManager device){
        super(device);

        this.raceId = 0x1E00;
        this.raceType = 0x5b;
        this.expectResponse = true;
    }

    @Override
    public void send() {
        Command command = new Command((byte) 0x5a, raceId);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int packetId, byte[] payload, byte status, int packetGroup) {
        Logger.d(tag, "RACE_GET_BOOT_REASON resp status: "+status);

        Command command = commandMap.get(tag);
        if (status == 0) {
            command.setStatus(PacketStatus.Success);

            // 开机原因
            byte[] reasonBuf = new byte[4];
            // Bytes 7-10 form a little-endian int, e.g. 02 00 00 00 gives 2. The listener gets the
            // tag as a status, then the reason in decimal as a log line.
            System.arraycopy(payload, 7, reasonBuf, 0, reasonBuf.length);
            int reason = HexUtils.bytesToIntLE(reasonBuf);
            listener.broadcastStatus(tag);
            listener.broadcastLogLine(Integer.toString(reason));

        } else {
            command.setStatus(PacketStatus.Error);
        }
    }
}
