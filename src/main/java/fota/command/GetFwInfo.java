/*
 * Sends a length-prefixed file-info request with sequence 0x1c09 and passes the file info from the
 * reply to the device connection. The reply holds a length byte at offset 9, followed by that many
 * bytes from offset 10. The returned status depends only on the response status, even when no info
 * could be extracted.
 */
package fota.command;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import lorvevel.fota2.FotaManager;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFwInfo extends FotaTask {

    private byte[] payload;

    public GetFwInfo(FotaManager session, byte[] payload) {
        super(session);
        this.taskName = "00_GetFwInfo";
        this.expectedSeq = 0x1c09;
        this.cmdRespType = 0x5d;
        this.payload = payload;
    }

    @Override
    public void prepare() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the low eight bits of the length reach the prefix byte.
        baos.write(payload.length); // Applicative data length
        try {
            baos.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] finalPayload = baos.toByteArray();

        Command packet = new Command((byte) 0x5a, 0x1c09);
        packet.setPayload(finalPayload);
        this.enqueue(packet);
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);

        if (payload != null && payload.length >= 0 + 10) {
            byte length = payload[0 + 9];
            // The length byte is signed, so values of 128 and above read as negative and are
            // rejected, as is any length that runs past the end of the reply. For a 15-byte reply,
            // at most 5 bytes can be taken.
            if (length >= 0 && length <= payload.length - (0 + 10)) {
                byte[] fileInfoArray = new byte[length];

                System.arraycopy(payload, 0 + 10, fileInfoArray, 0, fileInfoArray.length);

                this.applyFwInfo(fileInfoArray);
            } else {
                logger.debug(this.taskName, "invalid file info length: " + length);
            }
        }

        return this.statusFromResp(respStatus);
    }

    /**
     * apply file info
     *
     * @param fwInfo
     */
    protected void applyFwInfo(byte[] fwInfo) {
        this.deviceConn.onAgentFileInfoReceived(fwInfo);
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
