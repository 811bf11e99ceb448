/*
 * Sends a one-byte IR enable flag, 1 or 0, with command 0x000A. On a reply with status 0 it
 * reports the value it sent through notifyIrOnOff. Any other status reports -1 and marks the
 * command NotSend, and replies for other command ids are ignored.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageIrSetOnOff extends MmiStage {
    /**
     * Set once from the constructor's enable flag. It is both the payload byte and the value
     * reported on success.
     */
    byte onOff;

    /**
     * MmiStageIrSetOnOff()
     * @param manager       the MMI manager
     * @param enable        true: Enable IR; false: Disable IR
     */
    public MmiStageIrSetOnOff(MmiHostCallback manager, boolean enable) {
        super(manager);
        stageName = "MmiStage_IR_SetOnOff";
        onOff = enable? (byte) 1: (byte) 0;
        commandId = 0x000A;
        packetType = 0x5B;
        twoWay = true;
    }

    @Override
    public void buildRequest() {
        byte[] payload = {onOff};

        Command cmd = new Command((byte)0x5A, commandId, payload);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        logger.d(stageName, "MmiStage_IR_SetOnOff resp packet: " + HexUtils.toHexString(payload));

        switch (cmdId) {
            case 0x000A:
                break;
            default:
                return;
        }

        Command cmd = commandMap.get(stageName);

        // Only status 0 counts as success; -1 tells listeners that the state is unknown.
        if (status == 0x00) {
            listenerMgr.notifyIrOnOff(onOff);
            cmd.setStatus(PacketStatus.Success);
        } else {
            listenerMgr.notifyIrOnOff((byte) -1);
            cmd.setStatus(PacketStatus.NotSend);
        }
    }
}
