/*
 * Asks the device to save its CPU filter settings with a command that has no parameters. send
 * queues the command and records it under tag. onResponse fetches it by that tag and marks Success
 * only for a zero status, Error otherwise.
 */
package cpufilter;

import app.dump.DumpManager;
import app.test.stage.BaseStage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class SaveCpuFilter extends BaseStage {
    public SaveCpuFilter(DumpManager device){
        super(device);
        this.raceId = 0x1E0E;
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
    public void onResponse(int packetId, byte[] payload, byte status, int _group) {
        Logger.d(tag, "联机保存CPU筛选器日志 响应状态："+status);

        Command command = this.commandMap.get(tag);
        command.setStatus( status == 0 ? PacketStatus.Success : PacketStatus.Error );
    }
}
