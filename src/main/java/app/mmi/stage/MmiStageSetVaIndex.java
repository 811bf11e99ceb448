package app.mmi.stage;

import app.device.DeviceRole2;
import app.listener.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

/**
 * Sends vaIndex after two fixed bytes with command 0x0A01.
 */
public class MmiStageSetVaIndex extends MmiStage {
    protected byte vaIndex = 0;

    public MmiStageSetVaIndex(MmiManager manager, byte vaIndex) {
        super(manager);
        this.vaIndex = vaIndex;
        cmdId = 0x0A01;
        expectedRsp = 0x5B;
    }

    @Override
    public void createPacket() {
        byte[] partnerFlag = {(byte) 0xEA, (byte) 0xF2, vaIndex};

        Command cmd = new Command((byte)0x5A, cmdId, partnerFlag);
        PacketQueue.offer(cmd);
        commands.put(stageName, cmd);
    }

    /**
     * Any reply counts as success. The status is passed to the listener unchecked.
     */
    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        Logger.d(stageName, "MmiStageSetVaIndex " + (relay? "Relay": "") + " resp status: " + status);
        batteryLog.notifyByteFlag((relay? DeviceRole2.PARTNER: DeviceRole2.AGENT).getId(), status);
        commands.get(stageName).setStatus(PacketStatus.Success);
        success = true;
        resultCode = 0;
    }
}
