/*
 * Reads the one-byte IR on/off value stored under NV key 0xF2F0 and passes it to notifyIrOnOff.
 * buildRequest queues a read of length 1 and stores it under stageName. onResponse accepts only a
 * reply of exactly 9 bytes whose length field is 1, which means an 8-byte header followed by the
 * value. Any other shape leaves the stage incomplete with result -1.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageIrGetOnOff extends MmiStage {
    public MmiStageIrGetOnOff(MmiHostCallback manager) {
        super(manager);
        stageName = "MmiStage_IR_GetOnOff";
        commandId = 0x0A00;
        packetType = 0x5B;
        twoWay = true;
    }

    @Override
    public void buildRequest() {
        // The payload holds the NV key and a requested length of 1.
        byte[] nvKey = HexUtils.shortToBytes((short) 0xF2F0);
        byte[] len = HexUtils.shortToBytes((short) 1);
        byte[] payload = {nvKey[0], nvKey[1], len[0], len[1]};

        Command cmd = new Command((byte)0x5A, commandId, payload);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        logger.d(stageName, "MmiStage_IR_GetOnOff resp packet: " + HexUtils.toHexString(payload));
        Command cmd = commandMap.get(stageName);

        // Nine bytes is the header plus the single value byte requested in buildRequest.
        if (payload.length != 9) {
            completed = false;
            resultCode = -1;
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }

        // The length field sits in bytes 6 and 7, with byte 7 passed first to bytesToShortBE; it
        // must equal the 1 byte that was requested.
        short len = HexUtils.bytesToShortBE(payload[7], payload[6]);

        if (len != 1) {
            completed = false;
            resultCode = -1;
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }
        // The command is marked done before listeners are told, and the state byte is passed on
        // unchanged.
        cmd.setStatus(PacketStatus.Success);
        completed = true;
        resultCode = 0;

        byte onOffState = payload[8];
        listenerMgr.notifyIrOnOff(onOffState);
    }
}
