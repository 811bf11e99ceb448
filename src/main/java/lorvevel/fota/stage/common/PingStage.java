/*
 * Sends one FOTA state query to the chosen bud and keeps a count of pings prepared since the last
 * answer of any instance. A failure is reported as a ping failure.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.stage.StageGroup;

/**
 * Keeps a finished transfer alive: asks the bud its FOTA state, as fota.command.QueryState (0x1C04
 * [01 FF]), and counts the pings left unanswered.
 */
public class PingStage extends StageGroup {
    /**
     * Shared by every instance: each prepare adds one and any answer clears it. Three pings
     * prepared with no answer leave it at 3, and a single answer brings it back to 0.
     */
    private static volatile int noRespCount = 0;
    private final DeviceRole2 role;

    public PingStage(RaceFotaManager manager, byte role) {
        super(manager);
        // Any role byte other than the partner's id pings the agent.
        this.role = role == DeviceRole2.PARTNER.getId() ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        stageType = 0x1C04;
        errorSource = ErrorSource.Ping;
        errorCode = FotaErrorCode.PING_FAIL;
    }

    /**
     * Clears the count for all instances at once.
     */
    public static void resetNoRespCount() {
        noRespCount = 0;
    }

    public static int getNoRespCount() {
        return noRespCount;
    }

    @Override
    protected void prepare() {
        // The ping is counted as unanswered before it is queued.
        noRespCount++;
        add(role, new Command((byte) 0x5A, 0x1C04, new byte[]{1, (byte) 0xFF}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        noRespCount = 0;
        return super.answered(frame, via);
    }
}
