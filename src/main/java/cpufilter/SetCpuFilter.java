/*
 * Writes one CPU filter setting. send packs the two setting arguments into one byte and queues a
 * command of filter id plus that byte, stored under tag. onResponse later marks that command
 * Success on a zero status and Error otherwise.
 */
package cpufilter;

import app.dump.DumpManager;
import app.test.stage.BaseStage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class SetCpuFilter extends BaseStage {
    byte filterId;
    byte highNibble;
    byte lowBits;

    public SetCpuFilter (DumpManager device, byte filterId, byte highNibble, byte lowBits) {
        super(device);
        this.raceId = 0x1E0D;
        this.raceType = 0x5b;
        this.filterId = filterId;
        this.highNibble = highNibble;
        this.lowBits = lowBits;
        this.expectResponse = true;
    }

    @Override
    public void send() {
        byte[] Param = new byte[2];
        // This is the layout CpuFilterQuery decodes: highNibble 1 with lowBits 2 gives 0x12, which
        // sets bit 4 and filter value 2.
        byte value = (byte) (highNibble << 4 | lowBits);
        Param[0] = this.filterId;
        Param[1] = value;
        Command command = new Command((byte) 0x5a, raceId, Param);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int packetId, byte[] payload, byte status, int _group) {
        Logger.d(tag, "联机设置CPU筛选器日志 响应状态："+status);

        Command command = this.commandMap.get(tag);
        command.setStatus( status == 0 ? PacketStatus.Success : PacketStatus.Error );
    }
}
