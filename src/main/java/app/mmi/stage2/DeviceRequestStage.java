package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

/**
 * Reads the auto play/pause state (NV key 0xF2F0). Only a 9-byte reply whose length field
 * (bytes 6-7) is 1 succeeds; its byte 8 is broadcast as the mode.
 */
public class DeviceRequestStage extends BaseStage {
    public DeviceRequestStage(MmiManager mgr) {
        super(mgr);
    }

    @Override
    public void buildRequest() {
        sendPacket(createCommand(HexUtils.shortToBytes((short) 0xF2F0)));
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));
        Command lastCmd = commandMap.get(stageName);
        if (packet.length != 9 || HexUtils.bytesToShortBE(packet[7], packet[6]) != 1) {
            lastCmd.setStatus(PacketStatus.NotSend);
            return;
        }
        lastCmd.setStatus(PacketStatus.Success);
        eventDispatcher.broadcastModeChanged(packet[8]);
    }
}
