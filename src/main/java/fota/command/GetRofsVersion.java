/*
 * Requests a block read of the ROFS version and passes the version bytes to the device connection.
 * The request payload is the output of shortToBytes for 0xFF00, then offset 0 and length 256, both
 * little-endian. On a zero response status, the version is the run of bytes from offset 7 up to
 * the first 0x00 or 0xFF byte or the end of the payload; any other status gives an empty version.
 * statusFromResp is always given zero, so the task reports success.
 */
package fota.command;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import lorvevel.fota2.FotaManager;
import app.fota.model.ChipCommand;
import app.fota.task.FotaTask;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public class GetRofsVersion extends FotaTask {

    public GetRofsVersion(FotaManager session) {
        super(session);
        this.taskName = "00_GetRofsVersion";
        this.expectedSeq = 0x1d02;
        this.cmdRespType = 0x5b;
        this.command = ChipCommand.GetRofsVersion;
    }

    @Override
    public void prepare() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(HexUtils.shortToBytes((short) 0xFF00));
            baos.write(HexUtils.intToBytesLE(0x00));
            baos.write(HexUtils.intToBytesLE(256));
            baos.close();

            byte[] payloadBytes = baos.toByteArray();

            Command packet = new Command((byte) 0x5a, 0x1d02);
            packet.setPayload(payloadBytes);

            this.enqueue(packet);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    @Override
    public PacketStatus parseStatus(int seq, byte[] payload, byte respStatus, int respType) {
        logger.debug(this.taskName, "resp status: " + respStatus);
        List<Byte> byteList = new LinkedList<Byte>();

        if (respStatus == 0x00) {
            // Scanning stops at a zero or 0xFF byte, so a reply of 7 header bytes followed by 0A
            // 0B 0C 00 yields the three bytes 0A 0B 0C.
            int counter = 6 + 1;
            while (counter < payload.length) {
                if (payload[counter] == 0x00 || payload[counter] == (byte) 0xFF) {
                    break;
                }
                byteList.add(Byte.valueOf(payload[counter]));
                counter++;
            }
        }
        this.respType = 0x00;
        this.applyRofsVersion(convertToBytes(byteList.toArray()));
        return this.statusFromResp((byte) 0);
    }

    /**
     * apply Rofs Version
     *
     * @param version
     */
    protected void applyRofsVersion(byte[] version) {
        this.deviceConn.onAgentFsVersionReceived(version);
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

    /**
     * Unboxes the Byte objects collected in parseStatus. If an element is null or not a Byte, the
     * error is logged and a partly filled array is returned.
     */
    protected byte[] convertToBytes(Object[] objs) {
        byte[] bytes = null;
        try {
            bytes = new byte[objs.length];
            for (int i = 0; i < objs.length; i++) {
                bytes[i] = (Byte) objs[i];
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return bytes;
    }

}
