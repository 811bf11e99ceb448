/*
 * Queries one CPU filter from the device. send queues a command carrying the filter id and stores
 * it under tag, and onResponse fetches it by that tag, so send must run first. A zero status gives
 * Success and passes the decoded filter byte to the listener; any other status gives Error.
 */
package cpufilter;

import app.dump.DumpManager;
import app.test.stage.BaseStage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class CpuFilterQuery extends BaseStage {
    private byte filterId;

    public CpuFilterQuery(DumpManager device, byte filterId){
        super(device);
        this.raceId = 0x1E0C;
        this.raceType = 0x5b;
        this.filterId = filterId;
        this.expectResponse = true;
    }

    @Override
    public void send() {
        byte[] rand = new byte[1];
        rand[0] = this.filterId;
        Command command = new Command((byte) 0x5a, raceId,rand);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int packetId, byte[] payload, byte status, int _group) {
        Logger.d(tag, "联机查询CPU筛选器日志 响应状态："+status);

        Command command = this.commandMap.get(tag);
        if (status == 0) {
            command.setStatus(PacketStatus.Success);
            // Byte 7 echoes the CPU id. In byte 8, bit 4 is the log flag and bits 0-1 are the
            // filter, e.g. 0x13 gives 1 and 3.
            byte cpu_id = payload[7];
            byte value = payload[8];
            byte cpu_rec_log_byte = (byte)((value&0x10)>>4);
            byte cpu_filter_byte = (byte)(value&0x3);
            listener.broadcastCpuFilter(cpu_id,cpu_rec_log_byte,cpu_filter_byte);
        } else {
            command.setStatus(PacketStatus.Error);
        }
    }
}
