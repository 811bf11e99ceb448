/*
 * Writes a voice-assistant index with command 0x0A01; the payload is two fixed bytes followed by
 * the index. Whatever the reply's status, onResponse passes that status to notifyByteFlag, marks
 * the command Success and sets completed with result 0. The role id sent with the status is
 * PARTNER when relay is set, otherwise AGENT.
 */
package app.mmi.stage;

import app.device.DeviceRole2;
import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageSetVaIndex extends MmiStage {
    /**
     * Set from the constructor; it becomes the third payload byte.
     */
    protected byte vaIndex = 0;

    public MmiStageSetVaIndex(MmiHostCallback manager, byte vaIndex) {
        super(manager);
        this.vaIndex = vaIndex;
        commandId = 0x0A01;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        byte[] partnerFlag = {(byte) 0xEA, (byte) 0xF2, vaIndex};

        Command cmd = new Command((byte)0x5A, commandId, partnerFlag);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        logger.d(stageName, "MmiStageSetVaIndex " + (relay? "Relay": "") + " resp status: " + status);
        // The device's status is handed to listeners as is, so they decide whether the write
        // worked.
        listenerMgr.notifyByteFlag((relay? DeviceRole2.PARTNER: DeviceRole2.AGENT).getId(), status);
        commandMap.get(stageName).setStatus(PacketStatus.Success);
        completed = true;
        resultCode = 0;
    }
}
