/*
 * Reads the agent's audio channel from its non-volatile storage and tells the callback whether the
 * agent is the right bud.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Which side the agent is, as fota.command.GetAudioChannel (NV read 0x0A00 of key 0xF2B5 ->
 * [length LE][channel data]; 2 at byte 9 is the right side). The answer has no status byte, so
 * any answer counts as success.
 */
public class QueryStatusStage extends StageGroup {

    public QueryStatusStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x0A00;
        // The answer arrives as a 0x5B frame, not as the default response type.
        respType = 0x5B;
    }

    @Override
    protected void prepare() {
        // The key goes out low byte first, followed by the two fixed bytes.
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x0A00, new byte[]{(byte) 0xB5, (byte) 0xF2, (byte) 0xE8, 0x03}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        // The frame has no status byte, so the status is forced to success before the base class
        // sees it.
        status = 0;
        // A frame shorter than 13 bytes is reported as the left side.
        callback.notifyAgentChannel(frame.length >= 13 && frame[9] == 2);
        return super.answered(frame, via);
    }
}
