/*
 * Reads the firmware version of one device role and reports it as a printable name. The
 * constructor stores a one-byte payload holding the role id. buildRequest prefixes it with its
 * length and queues it through sendPacket, which also stores it in commandMap under stageName.
 * onResponse takes the version bytes out of the reply and broadcasts them for the same role.
 */
package app.mmi.stage2;

import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FwVersionCommand extends BaseStage {

    private byte[] payload;

    private DeviceRole2 role;

    public FwVersionCommand(MmiManager manager, DeviceRole2 role) {
        super(manager);
        // One byte, so payload.length is always 1 and the prefix written in buildRequest is always
        // 1.
        byte[] payload = {role.getId()};

        this.stageName = "00_GetFwVersion";
        this.commandId = 7175;
        this.packetType = 93;
        this.role = role;
        this.payload = payload;
    }

    @Override
    public void buildRequest() {
        // The payload is sent length-prefixed: the role id, so 01 00 for the agent.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the length.
        out.write(payload.length);
        try {
            out.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] rspPayload = out.toByteArray();

        Command cmd = new Command((byte) 90, 7175);
        cmd.setPayload(rspPayload);
        sendPacket(cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int pktType) {
        logger.d(stageName, "resp status: " + (int) status);
        Command command = commandMap.get(stageName);
        // A non-zero status returns early, so completed and resultCode keep whatever values they
        // had before.
        if (status != 0) {
            command.setStatus(PacketStatus.NotSend);
            return;
        }
        command.setStatus(PacketStatus.Success);
        // Byte 7 must be 0x01. Byte 9 gives the length of the version text, which starts at byte
        // 10.
        if (payload.length > 9 && payload[7] == 0x01) {
            byte ver = payload[8];
            byte len = payload[9];
            // len is a signed byte, so values 0x80 and above are negative and rejected. For a
            // 15-byte payload a len of 5 passes, because 10 + 5 = 15, but 6 is rejected.
            if (len < 0 || len > payload.length - 10) {
                return;
            }
            byte[] verByte = new byte[len];
            System.arraycopy(payload, 10, verByte, 0, len);
            eventDispatcher.broadcastNameUpdated(role, HexUtils.toPrintableString(verByte));
        }
    }

    /**
     * Subclasses can override this to change how the command is wrapped before it is queued.
     */
    protected void sendPacket(Command command) {
        packetQueue.offer(command);
        commandMap.put(stageName, command);
    }
}
