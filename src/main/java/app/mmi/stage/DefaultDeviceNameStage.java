/*
 * Reads the device's default name with command 0x0A00 and logs it via logDeviceName for the AGENT
 * role, or for PARTNER when the relay subclass sets relay. The request carries the operation code
 * deviceNameOp and a size of 100. The reply gives the name's length in bytes 6-7 and the name
 * itself from byte 8.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.sdk.core.callback.MmiHostCallback;

import java.util.Arrays;

public class DefaultDeviceNameStage extends MmiStage {

    /**
     * Protected so the relay subclass can send the same operation code.
     */
    protected short deviceNameOp = (short) 0xF202;

    public DefaultDeviceNameStage(MmiHostCallback mmiManager) {
        super(mmiManager);
        commandId = 0x0A00;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        byte[] opParams = HexUtils.shortToBytes(deviceNameOp);
        byte[] sizeParams = HexUtils.shortToBytes((short) 100);
        byte[] params = {opParams[0], opParams[1], sizeParams[0], sizeParams[1]};
        Command request = new Command((byte) 0x5A, 0x0A00, params);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName,"GetDefaultDeviceName " + (relay?"Relay":"")+ " resp packet: " + HexUtils.toHexString(packetBytes));
        if (packetId != 0x0A00) {
            return;
        }
        // Replies shorter than 8 bytes lack the length field and are dropped before the request is
        // looked up.
        if(packetBytes.length < 8) return;
        Command request = commandMap.get(stageName);
        short resp_length = HexUtils.bytesToShortBE(packetBytes[7], packetBytes[6]);
        logger.d(stageName,
                  "GetDefaultDeviceName " + (relay ? "Relay" : "") + " resp length: " +
                          resp_length);
        String defaultDeviceName = "";
        // A zero length leaves the name empty. Otherwise a length of 5, for example, copies bytes
        // 8 to 12, and copyOfRange pads with zeros if the reply is shorter than 8 plus the length.
        if (resp_length != 0) {
            byte[] deviceNameBytes = Arrays.copyOfRange(packetBytes, 8, 8 + resp_length);
            defaultDeviceName = HexUtils.toPrintableString(deviceNameBytes);
        }

        int partnerId =
                relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId();
        // Success and a reset retry count follow, but completed is not set here.
        listenerMgr.logDeviceName(partnerId, true, true, defaultDeviceName);
        request.setStatus(PacketStatus.Success);
        retryCount = 0;
    }
}
