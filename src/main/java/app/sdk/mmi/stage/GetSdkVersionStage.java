/*
 * One MMI stage: buildRequest sends a single command, and onResponse checks the answer's status
 * and length before decoding the text. A reply that passes is marked Success and its string goes
 * to the listener manager; any other reply is marked NotSend and nothing is reported.
 */
package app.sdk.mmi.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.listener.MmiManager;
import app.mmi.stage.MmiStage;

/**
 * Reads the SDK version of the agent's firmware: its version string (0x1C07 [agent], answered by
 * 0x5D [status][role][length][text]), reported as the listener's message.
 */
public class GetSdkVersionStage extends MmiStage {
    public GetSdkVersionStage(MmiManager manager) {
        super(manager);
        commandId = 0x1C07;
        packetType = 0x5D;
    }

    @Override
    protected void buildRequest() {
        // The payload is the single agent role byte, so the agent answers about its own firmware.
        sendPacket(new Command((byte) 0x5A, commandId, new byte[]{DeviceRole2.AGENT.getId()}));
    }

    @Override
    protected void onResponse(int id, byte[] frame, byte status, int type) {
        Command cmd = commandMap.get(stageName);
        // frame[8] is the text length. With frame[8] = 5 the frame needs at least 14 bytes, since
        // the text fills bytes 9 to 13; a frame with a nonzero status, or one cut short before
        // that, is rejected.
        if (status != 0 || frame.length < 9 || frame.length < 9 + frame[8]) {
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }
        cmd.setStatus(PacketStatus.Success);
        // Decoded as US-ASCII from exactly frame[8] bytes, so any bytes after the text are
        // ignored.
        listenerMgr.notifyMessage(new String(frame, 9, frame[8], java.nio.charset.StandardCharsets.US_ASCII));
    }
}
