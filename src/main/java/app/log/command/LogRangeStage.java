/*
 * Sends command 7689 with a one-byte payload and marks it Success or Error from the reply's status
 * byte alone; nothing reaches the listener.
 */
package app.log.command;

import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class LogRangeStage extends BaseStage {
    /**
     * One zero byte by default; the field is public, so a caller can change it before send.
     */
    public byte[] payload = new byte[1];

    public LogRangeStage(DumpManager dumpManager) {
        super(dumpManager);
        this.raceId = 7689;
        this.raceType = 91;
    }

    @Override
    public void send() {
        Command command = new Command((byte) 90, raceId, payload);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(tag, "联机日志从开始到结束 响应状态：" + s);
        Command command = commandMap.get(tag);
        PacketStatus status = (s == 0x00 ? PacketStatus.Success : PacketStatus.Error);
        command.setStatus(status);
    }
}
