/*
 * Reads the user-set device name with command 0x0A00 and logs it through logDeviceName for AGENT,
 * or for PARTNER when relay is set. It mirrors DefaultDeviceNameStage but sends the operation code
 * userNameOp and decodes the name as UTF-8 rather than as a printable string. It also passes false
 * as the third logDeviceName argument.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.sdk.core.callback.MmiHostCallback;

import java.util.Arrays;

public class UserDeviceNameStage extends MmiStage {

    /**
     * Protected so the relay subclass sends the same code.
     */
    protected short userNameOp = (short) 0xF203;

    public UserDeviceNameStage(MmiHostCallback mmiManager) {
        super(mmiManager);
        commandId = 0x0A00;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        byte[] opParams = HexUtils.shortToBytes(userNameOp);
        byte[] sizeParams = HexUtils.shortToBytes((short) 100);
        byte[] params = {opParams[0], opParams[1], sizeParams[0], sizeParams[1]};
        Command request = new Command((byte) 0x5A, 0x0A00, params);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName,"GetUserDeviceName " + (relay?"Relay":"")+ " resp packet: " + HexUtils.toHexString(packetBytes));
        if (packetId != 0x0A00) {
            return;
        }
        // Bytes 6-7 hold the name length, so shorter replies are ignored.
        if(packetBytes.length < 8) return;

        short resp_length = HexUtils.bytesToShortBE(packetBytes[7], packetBytes[6]);
        logger.d(stageName,
                  "GetUserDeviceName " + (relay ? "Relay" : "") + " resp length: " +
                          resp_length);
        Command request = commandMap.get(stageName);
        String userDeviceName = "";
        if (resp_length != 0) {
            // Copies resp_length bytes starting at byte 8; a length of 6, for example, takes bytes
            // 8 to 13.
            byte[] deviceNameBytes = Arrays.copyOfRange(packetBytes, 8, 8 + resp_length);
            // Naming the charset as a string declares the checked UnsupportedEncodingException, so
            // it must be caught; the fallback renders the bytes with toPrintableString.
            try {
                userDeviceName = new String(deviceNameBytes, "UTF-8");
            }catch (Exception e) {
                logger.e(e);
                userDeviceName = HexUtils.toPrintableString(deviceNameBytes);
            }
        }
        int partnerId =
                relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId();
        // The stage marks Success and resets its retries but does not set completed.
        listenerMgr.logDeviceName(partnerId, true, false, userDeviceName);
        request.setStatus(PacketStatus.Success);
        retryCount = 0;
    }
}
