package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;

/**
 * Writes the voice-assistant index to NV key 0xF2EA (0x0A01 [EA F2 index]). Any reply completes
 * it; the status is broadcast under the agent role, or the partner role when relayed.
 */
public class SetMode1Stage extends BaseStage {
    protected byte vaIndex;

    public SetMode1Stage(MmiManager mgr, byte vaIndex) {
        super(mgr);
        this.vaIndex = vaIndex;
        commandId = 0x0a01;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        Command cmd = new Command((byte)0x5a, 0x0a01, new byte[]{(byte)0xEA, (byte)0xF2, vaIndex});
        sendPacket(relay ? wrapRelay(cmd) : cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, (relay?"Relay":"") + " resp status: " + statusId);
        byte role = (relay?DeviceRole2.PARTNER:DeviceRole2.AGENT).getId();
        eventDispatcher.broadcastStateFlag(role, statusId);
        commandMap.get(stageName).setStatus(PacketStatus.Success);
    }
}
