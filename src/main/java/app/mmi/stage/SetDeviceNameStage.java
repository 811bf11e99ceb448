/*
 * Writes a new device name with command 0x0A01 and reports the result through logNameStatus. The
 * constructor encodes the name as UTF-8 and rejects anything over 30 bytes. buildRequest prefixes
 * those bytes with a two-byte header and passes them to sendPacket, which the relay subclass
 * overrides.
 */
package app.mmi.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.sdk.core.callback.MmiHostCallback;

import java.nio.charset.StandardCharsets;

public class SetDeviceNameStage extends MmiStage {

    private byte[] deviceNameBytes;
    protected String deviceName;

    public SetDeviceNameStage(MmiHostCallback mmiManager, String deviceName) throws Exception {
        super(mmiManager);

        this.deviceName = deviceName;
        // The limit counts encoded bytes, not characters: a name of 15 two-byte UTF-8 characters
        // is exactly 30 bytes and is accepted. A null name throws NullPointerException here,
        // before the check.
        this.deviceNameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        if(deviceNameBytes == null || deviceNameBytes.length > 30) {
            throw new Exception("invalid device name");
        }
        commandId = 0x0A01;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        byte[] header = new byte[2];
        header[0] = (byte)0x03;
        header[1] = (byte)0xF2;
        // For a 4-byte name, params is 6 bytes: 0x03, 0xF2, then the name.
        byte[] params = new byte[deviceNameBytes.length + 2];
        System.arraycopy(header ,0 ,params ,0 ,2);
        System.arraycopy(deviceNameBytes ,0 ,params ,2 ,deviceNameBytes.length);
        sendPacket(params);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName, (relay ? "Relay" : "") + " resp status: " + source);
        DeviceRole2 role = relay?DeviceRole2.PARTNER : DeviceRole2.AGENT;
        // The status is reported for every response, before the request is marked Success (zero
        // source) or NotSend.
        listenerMgr.logNameStatus(role.getId(), source);
        Command resp = commandMap.get(stageName);
        resp.setStatus(source == 0 ? PacketStatus.Success
                                   : PacketStatus.NotSend);
    }

    protected void sendPacket(byte[] packetBytes) {
        Command packet = new Command((byte) 0x5A, this.commandId, packetBytes);

        packetQueue.offer(packet);
        commandMap.put(stageName, packet);
    }
}
