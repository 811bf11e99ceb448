/*
 * Writes a 16-bit FOTA state value into the agent.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Records how far the update got in the agent's FOTA state, as fota.command.AgentSizeSetCmd (0x1C06
 * [count 1][0xFF, the bud itself][state LE16]).
 */
public class RaceCommandStage extends StageGroup {
    private final int state;

    public RaceCommandStage(RaceFotaManager manager, int state) {
        super(manager);
        this.state = state;
        stageType = 0x1C06;
    }

    @Override
    protected void prepare() {
        // The value is split low byte first, so 0x0311 goes out as 0x11, 0x03. Bits above 16 are
        // dropped.
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C06, new byte[]{1, (byte) 0xFF, (byte) state, (byte) (state >> 8)}));
    }
}
