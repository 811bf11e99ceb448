/*
 * Sets module log options by sending command and subCommand bytes plus one byte packing two 4-bit
 * values; the reply's status byte alone decides Success or Error.
 */
package app.log.command;

import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class SetModuleLogStage extends BaseStage {

    byte command;
    byte subCommand;
    byte highNibble;
    byte lowNibble;

    public SetModuleLogStage(DumpManager dumpManager, byte command, byte subCommand, byte highNibble, byte lowNibble) {
        super(dumpManager);
        this.raceId = 7691;
        this.raceType = 91;
        this.command = command;
        this.subCommand = subCommand;
        this.highNibble = highNibble;
        this.lowNibble = lowNibble;
    }

    @Override
    public void send() {
        // The third payload byte packs highNibble (upper 4 bits) and lowNibble
        byte byte2 = (byte) (((byte) (highNibble << 4)) | ((byte) lowNibble));
        // Here command still names the byte field; the local Command declared on the next line
        // shadows it only from there on.
        byte[] payload = {command, subCommand, byte2};
        Command command = new Command((byte) 90, raceId, payload);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(tag, "设置模块联机日志信息 响应状态：" + s);
        Command command = commandMap.get(tag);
        PacketStatus status = (s == 0x00 ? PacketStatus.Success : PacketStatus.Error);
        command.setStatus(status);
    }
}
