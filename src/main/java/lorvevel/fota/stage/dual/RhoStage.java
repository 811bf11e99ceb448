/*
 * Sends the role-handover command to the agent, with no payload.
 */
package lorvevel.fota.stage.dual;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.stage.StageGroup;

/**
 * Hands the agent's role over to the partner (0x0CD7 -> 0x5B [status]), so that the other bud
 * can take its image in turn.
 */
public class RhoStage extends StageGroup {

    public RhoStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x0CD7;
        // The answer is a 0x5B frame.
        respType = 0x5B;
        errorSource = ErrorSource.None;
        // A failed handover is reported as RHO_FAIL with no bud named as the source.
        errorCode = FotaErrorCode.RHO_FAIL;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x0CD7));
    }
}
