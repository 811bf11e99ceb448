/*
 * Sends one relayed state query to the partner and tells the manager whether the pair is ready to
 * commit.
 */
package lorvevel.fota.stage.dual;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Reads the partner's FOTA state, as fota.command.QueryState (0x1C04 [01 FF]) relayed: the pair is
 * ready for the commit once this agent's image is done if the partner already holds its own
 * (0x0311).
 */
public class StateSyncStage extends StageGroup {

    public StateSyncStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x1C04;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.PARTNER, new Command((byte) 0x5A, 0x1C04, new byte[]{1, (byte) 0xFF}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        if (status == 0 && frame.length >= 11) {
            // The state comes low byte first, so bytes 11 03 are 0x0311. Any other value sets not
            // ready, while a failed or short answer leaves the manager untouched.
            manager.setDualReady(frame[9] == 0x11 && frame[10] == 0x03);
        }
        return super.answered(frame, via);
    }
}
