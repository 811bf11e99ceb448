/*
 * Sends a length-prefixed version request with sequence 0x1c07 and passes the firmware version
 * from the reply to the device connection. The version is read only when byte 7 of the reply is
 * 0x01; byte 9 gives its length and the version starts at byte 10. The returned status comes from
 * the response status alone.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetVersion extends FotaTask {

    private byte[] payload;

    public GetVersion(FotaManager session, byte[] payload) {
        super(session);
        this.taskName = "00_GetVersion";
        this.expectedSeq = 0x1c07;
        this.cmdRespType = 0x5d;
        this.payload = payload;
    }

    @Override
    public void prepare() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(payload.length); // Applicative data length
        try {
            baos.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] finalPayload = baos.toByteArray();

        Command packet = new Command((byte) 0x5a, 0x1c07);
        packet.setPayload(finalPayload);
        this.enqueue(packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);
        // The 10-byte minimum makes sure the marker byte and the length byte exist before they are
        // read.
        if (payload != null && payload.length >= 7 + 3 && payload[7 + 0] == 0x01) {
            byte length = payload[7 + 2];
            // A negative length byte, or one longer than the bytes after offset 10, is logged and
            // skipped. A 14-byte reply allows a version of up to 4 bytes.
            if (length >= 0 && length <= payload.length - (7 + 3)) {
                byte[] versionArray = new byte[length];

                System.arraycopy(payload, 7 + 3, versionArray, 0, versionArray.length);

                this.applyVersion(versionArray);
            } else {
                logger.debug(this.taskName, "invalid version length: " + length);
            }
        }
        return this.statusFromResp(respStatus);
    }

    /**
     * apply version
     *
     * @param versionArray
     */
    protected void applyVersion(byte[] versionArray) {
        this.deviceConn.onAgentFwVersionReceived(versionArray);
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
