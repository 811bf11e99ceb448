/*
 * Requests vendor information with command 0x1700, parses the reply into a VendorInfo and logs it
 * under the AGENT role, or under PARTNER when AntennaInfoRelayStage sets the relay flag. The
 * request is stored in commandMap under stageName so that onResponse can mark that same Command
 * Success.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.listener.MmiManager;
import app.bluetooth.codec.info.VendorInfo;

public class AntennaInfoStage extends MmiStage {

    public AntennaInfoStage(MmiManager mmiManager) {
        super(mmiManager);

        commandId = 0x1700;
        packetType = 0x5D;
    }

    @Override
    public void buildRequest() {
        Command request = new Command((byte) 0x5A, 0x1700);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName,"MmiStageGetAntennaInfo " + (relay?"Relay":"") + " resp packet: " + HexUtils.toHexString(packetBytes));
        if(packetId != 0x1700) return;
        Command resp = commandMap.get(stageName);
        DeviceRole2 role = relay? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        VendorInfo vendorInfo = new VendorInfo(packetBytes);
        listenerMgr.logVendorInfo(role.getId(), vendorInfo);
        // Only the request status changes here; completed and retryCount keep their values.
        resp.setStatus(PacketStatus.Success);
    }
}
