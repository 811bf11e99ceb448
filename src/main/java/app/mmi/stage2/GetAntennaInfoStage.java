/*
 * The command carries no payload. buildRequest wraps it when relay is set, and onResponse reads
 * the unwrapped frame, so the relay subclass only changes fields.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.a2dp.ExtendedInfo;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;

/**
 * Reads the antenna/vendor info (0x1700, reply type 0x5D) and broadcasts it as an ExtendedInfo
 * under the agent role, or the partner role when relayed.
 */
public class GetAntennaInfoStage extends BaseStage {
    public GetAntennaInfoStage(MmiManager mgr) {
        super(mgr);
        commandId = 0x1700;
        packetType = 0x5d;
    }

    @Override
    public void buildRequest() {
        Command cmd = new Command((byte)0x5a, 0x1700);
        sendPacket(relay ? wrapRelay(cmd) : cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, (relay?"Relay":"") + " resp packet: " + HexUtils.toHexString(packet));
        // Any other inner id returns without marking the command, which leaves the stage
        // unsuccessful for this reply.
        if (commandId != 0x1700) {
            return;
        }
        // The role follows relay, so the same parser labels the partner's data when the read is
        // relayed.
        byte role = (relay?DeviceRole2.PARTNER:DeviceRole2.AGENT).getId();
        eventDispatcher.broadcastObjectReceived(role, new ExtendedInfo(packet));
        commandMap.get(stageName).setStatus(PacketStatus.Success);
    }
}
