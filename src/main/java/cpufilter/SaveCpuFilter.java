package cpufilter;

import app.dump.DumpManager;
import app.test.stage.BaseStage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class SaveCpuFilter extends BaseStage {
    public SaveCpuFilter(DumpManager device){
        super(device);
        this.commandId = 0x1E0E;
        this.group = 0x5b;
        this.needResponse = true;
    }


    @Override
    public void send() {
        Command command = new Command((byte) 0x5a, commandId);
        packetQueue.offer(command);
        pendingCommands.put(stageName, command);
    }

    @Override
    public void onResponse(int packetId, byte[] payload, byte status, int _group) {
        logger.debug(stageName, "联机保存CPU筛选器日志 响应状态："+status);

        Command command = this.pendingCommands.get(stageName);
        command.setStatus( status == 0 ? PacketStatus.Success : PacketStatus.Error );
    }
}
