/*
 * Sends the same request id as LogInfoQueryStage but with payload 0xFF, and passes the returned
 * bytes and the byte-7 flag to onModuleLogInfo. On any failure only the command status becomes
 * Error.
 */
package app.log.command;

import app.bytes.HexUtils;
import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class QueryModuleLogStage extends BaseStage {

    public QueryModuleLogStage(DumpManager dumpManager) {
        super(dumpManager);
        this.raceId = 7690;
        this.raceType = 91;
    }

    @Override
    public void send() {
        byte[] payload = {(byte) 0xFF};
        Command command = new Command((byte) 90, raceId, payload);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(tag, "联机查询模块日志信息 响应状态：" + s);
        Command command = commandMap.get(tag);

        if (s == 0) {
            // The length field in bytes 2 and 3 exceeds the data by 4, and the data begins at byte
            // 8; e.g. a field of 9 gives 5 bytes, so cmd needs 13.
            int length = HexUtils.bytesToShortBE(cmd[3], cmd[2]) - 4;
            if (length < 0 || cmd.length < 8 + length) {
                command.setStatus(PacketStatus.Error);
                return;
            }
            command.setStatus(PacketStatus.Success);
            byte[] result = new byte[length];
            System.arraycopy(cmd, 8, result, 0, result.length);
            boolean isEnabled = cmd[7] == (byte) 0xF0;
            listener.onModuleLogInfo(result, isEnabled);
        } else {
            command.setStatus(PacketStatus.Error);
        }
    }
}
