/*
 * Reads one bud's battery level by always sending the query to the agent, with the role byte
 * choosing which bud's level it returns. A successful answer below the manager's threshold marks
 * the group failed before the base class handles the frame.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.stage.StageGroup;

/**
 * A bud's battery, as fota.command.GetBattery (0x0CD6 [role] -> [status][role][level]); below the
 * manager's threshold the flow fails with BATTERY_LOW.
 */
public class BatteryStage extends StageGroup {
    private final byte role;

    public BatteryStage(RaceFotaManager manager, byte role) {
        super(manager);
        this.role = role;
        stageType = 0x0CD6;
        // Only the agent's id gives the Agent source; every other role byte is treated as the
        // partner.
        errorSource = role == DeviceRole2.AGENT.getId() ? ErrorSource.Agent : ErrorSource.Partner;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x0CD6, new byte[]{role}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        // The level is read unsigned, so 0xC8 counts as 200, not -56. Only a successful answer is
        // checked, and the flags are set before delegating so the base call already sees the
        // failure.
        if (status == 0 && (frame[8] & 0xFF) < manager.getBatteryThreshold()) {
            errorOccurred = true;
            errorCode = FotaErrorCode.BATTERY_LOW;
        }
        return super.answered(frame, via);
    }
}
