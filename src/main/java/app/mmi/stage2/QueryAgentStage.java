package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the default device name (NV key 0xF202) and broadcasts it as a named event, under the
 * partner role when relayed. The user-name subclass reads key 0xF203 with isDefault false.
 */
public class QueryAgentStage extends BaseStage {
    protected short nameKey = (short) 0xF202;
    protected boolean isDefault = true;

    public QueryAgentStage(MmiManager mgr) {
        super(mgr);
    }

    @Override
    public void buildRequest() {
        sendPacket(createCommand(HexUtils.shortToBytes(nameKey)));
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, (relay?"Relay":"") + " resp packet: " + HexUtils.toHexString(packet));
        if (commandId != 0x0a00 || packet.length < 8) {
            return;
        }
        // Bytes 6-7 hold the name length, low byte first; the name starts at byte 8.
        int length = HexUtils.bytesToShortBE(packet[7], packet[6]);
        byte[] nameBytes = length > 0
                ? Arrays.copyOfRange(packet, 8, Math.min(8 + length, packet.length)) : new byte[0];
        // The default name is shown as printable ASCII, the user name is decoded as UTF-8.
        String name = isDefault ? HexUtils.toPrintableString(nameBytes)
                : new String(nameBytes, StandardCharsets.UTF_8);
        eventDispatcher.broadcastNamedEvent((relay?DeviceRole2.PARTNER:DeviceRole2.AGENT).getId(),
                true, isDefault, name);
        commandMap.get(stageName).setStatus(PacketStatus.Success);
    }
}
