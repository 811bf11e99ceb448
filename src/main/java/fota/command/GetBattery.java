/*
 * Requests the battery level, reports it to the FOTA service for the agent role, and compares it
 * with the configured threshold. A level below the threshold turns the result into a low-battery
 * error and disables forced reset on the device connection; otherwise forced reset is enabled. The
 * returned status comes from the base statusFromResp helper.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import lorvevel.fota2.FotaManager;
import app.fota.model.ChipCommand;
import app.fota.model.FotaStatus2;
import app.fota.task.FotaTask;
import com.app.fota.task.data.BatteryPacket;

public class GetBattery extends FotaTask {
    protected byte agentId;

    public GetBattery(FotaManager session) {
        super(session);
        this.taskName = "00_GetBattery";
        this.agentId = DeviceRole2.AGENT.getId();
        this.expectedSeq = 0xcd6;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.GetBatery;
    }

    @Override
    public void prepare() {
        byte[] payload = new byte[]{(byte) 0x00};

        BatteryPacket packet = new BatteryPacket(payload);
        this.enqueue(packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);
        // A reply too short to hold a level (an error reply) takes the status it carries.
        if (payload.length < 9) {
            return this.statusFromResp(respStatus);
        }
        // Byte 8 of the reply carries the level.
        byte battery = payload[8 + 0];

        logger.debug(this.taskName, String.format("target battery threshold: %d", this.deviceConn.getDualFotaConfig().batteryThreshold));
        logger.debug(this.taskName, String.format("agentOrClient: %d, battery level: %d", agentId, battery));

        // Masking with 0xff makes the byte unsigned, so a raw byte of -56 becomes level 200
        // instead of falling below every threshold.
        int batteryLevel = battery & 0xff;
        this.fotaService.onBatteryLevel(agentId, batteryLevel);

        if (batteryLevel < this.deviceConn.getDualFotaConfig().batteryThreshold) {
            logger.debug(this.taskName, "battery level is lower than threshold");
            // The local status is replaced with the BATTERY_LOW ordinal, so statusFromResp works
            // from the low-battery code and not from the device's own status.
            respStatus = (byte) FotaStatus2.BATTERY_LOW.ordinal();
            this.deviceConn.setForceReset(false);
            this.errorOccurred = true;
            this.respStatus = FotaStatus2.BATTERY_LOW;
        } else {
            this.deviceConn.setForceReset(true);
        }
        return this.statusFromResp(respStatus);
    }

    /**
     * put into packet queue
     *
     * @param packet
     */
    protected void enqueue(Command packet) {
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }

}
