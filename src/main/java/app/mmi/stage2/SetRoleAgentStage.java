package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import java.util.Arrays;

/**
 * Reads NV key 0xF500 of the agent and broadcasts its two 20-byte texts (firmware in bytes 8-27,
 * customer id in bytes 28-47) as a text pair. Each stage reports its own side; the role argument
 * only says which side the manager queued it for.
 */
public class SetRoleAgentStage extends BaseStage {
    protected DeviceRole2 role = DeviceRole2.AGENT;

    public SetRoleAgentStage(MmiManager mgr, DeviceRole2 role) {
        super(mgr);
    }

    @Override
    public void buildRequest() {
        sendPacket(createCommand(HexUtils.shortToBytes((short) 0xF500)));
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        // The frame length in bytes 2-3 must be 44: two 20-byte texts after the data length.
        short length = HexUtils.bytesToShortBE(packet[3], packet[2]);
        logger.d(stageName, "resp length: " + length);
        Command lastCmd = commandMap.get(stageName);
        if (length != 44) {
            lastCmd.setStatus(PacketStatus.NotSend);
            return;
        }
        String firmware = HexUtils.toPrintableString(Arrays.copyOfRange(packet, 8, 28));
        String customerId = HexUtils.toPrintableString(Arrays.copyOfRange(packet, 28, 48));
        lastCmd.setStatus(PacketStatus.Success);
        eventDispatcher.broadcastTextPair(role, firmware, customerId);
    }
}
