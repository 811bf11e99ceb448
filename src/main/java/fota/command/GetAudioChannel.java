/*
 * Reads one NV entry with the base class's NV-read command and sets the agent mode on the device
 * connection from the reply. A reply of at least 13 bytes gives the mode from byte 9 and is also
 * cached under the key's name; a shorter reply sets mode -1. In both cases the request is marked
 * Success and respType is reset to zero.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

public class GetAudioChannel extends FotaTask {

    public GetAudioChannel(FotaManager session) {
        super(session);
        this.taskName = "00_GetAudioChannel";
        this.expectedSeq = 0xa00;
        this.cmdRespType = 0x5b;
    }

    @Override
    public void prepare() {
        // The key bytes are in little-endian order, matching the cache name used in parseStatus.
        byte[] key = new byte[]{(byte) 0xB5, (byte) 0xF2};
        Command packet = this.createNvReadCommand(key);
        this.enqueue(packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);
        Command packet = cmdMap.get(this.taskName);

        // check the mode
        if (payload.length >= 13) {
            byte mode = payload[7 + 2];

            this.applyStatus(mode);

            this.deviceConn.cacheFile("0xF2B5", payload, !relay);

        } else {
            byte mode = -1;
            applyStatus(mode);
        }
        packet.setStatus(PacketStatus.Success);
        this.respType = 0x00;

        return packet.getStatus();
    }

    /**
     * set device mode
     *
     * @param mode
     */
    protected void applyStatus(byte mode) {
        deviceConn.setAgentMode(mode);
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
