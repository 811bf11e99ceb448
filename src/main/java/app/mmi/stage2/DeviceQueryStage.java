/*
 * Sends one plain NV read: relay stays false and the default 0x0A00/0x5B reply is expected. It
 * turns the reply's channel byte into a ready broadcast.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.bytes.HexUtils;
import app.core.link.host.packet.PacketStatus;

/**
 * Reads the agent's audio channel (NV key 0xF2B5; channel at byte 9 of a reply of 13 bytes or
 * more, 2 = right) and reports whether the agent is the right earbud. A shorter reply
 * completes the stage without a report.
 */
public class DeviceQueryStage extends BaseStage {
    public DeviceQueryStage(MmiHostCallback mgr) {
        super(mgr);
    }

    @Override
    public void buildRequest() {
        sendPacket(createCommand(HexUtils.shortToBytes((short) 0xF2B5)));
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));
        if (packet.length >= 13) {
            eventDispatcher.broadcastReady(packet[9] == 2);
        }
        // The command is marked Success whatever the status byte or length, so a reply of any
        // shape ends the stage as succeeded.
        commandMap.get(stageName).setStatus(PacketStatus.Success);
    }
}
