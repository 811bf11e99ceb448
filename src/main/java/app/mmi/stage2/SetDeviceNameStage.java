/*
 * Writes a device name of at most 30 UTF-8 bytes through id 0x0a01, after two fixed prefix bytes.
 * It reports the reply status for the agent role, or the partner role when relay is set.
 * buildRequest only lays out the buffer and sendBytes queues it, so the relay subclass changes the
 * transport by overriding sendBytes alone.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import java.nio.charset.StandardCharsets;

public class SetDeviceNameStage extends BaseStage {
    protected String deviceName;
    private byte[] nameBytes;
    public SetDeviceNameStage(MmiManager mgr, String name) throws Exception {
        super(mgr);
        this.deviceName = name;
        nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes, not characters: ten three-byte characters make 30 bytes
        // and pass, while eleven fail.
        if (nameBytes == null || nameBytes.length > 30) {
            throw new Exception("invalid device name");
        }
        commandId = 0x0a01;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        // For example, "abc" becomes 03 f2 61 62 63.
        byte[] buffer = new byte[nameBytes.length + 2];
        buffer[0] = 0x03;
        buffer[1] = (byte)0xF2;
        System.arraycopy(nameBytes, 0, buffer, 2, nameBytes.length);
        sendBytes(buffer);
    }

    /**
     * The status is broadcast and recorded on the command, but completed is not set here.
     */
    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, (relay?"Relay":"") + " resp status: " + statusId);
        eventDispatcher.broadcastSwitchChanged((relay?DeviceRole2.PARTNER:DeviceRole2.AGENT).getId(), statusId);
        Command lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(statusId == 0? PacketStatus.Success:PacketStatus.NotSend);
    }

    protected void sendBytes(byte[] buffer) {
        Command cmd = new Command((byte)0x5a, commandId, buffer);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }
}
