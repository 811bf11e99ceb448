/*
 * Sends the stop command with the given reason to every bud taking part, and reports the cancel
 * once the group has finished. The command added first goes first, which is why the partner's is
 * added before the agent's.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.stage.StageGroup;

/**
 * Ends a cancelled update: fota.command.Stop (0x1C03 [07][count 1][0xFF, the bud itself][reason]),
 * to the partner first when both buds take part, then to the agent. Once the buds have dropped
 * the update, the cancel is reported as USER_CANCELLED.
 */
public class CommitStage extends StageGroup {
    private final boolean dual;
    private final byte reason;

    public CommitStage(RaceFotaManager manager, boolean dual, byte reason) {
        super(manager);
        this.dual = dual;
        this.reason = reason;
        stageType = 0x1C03;
        // A finished stop is reported as a cancel with no source, not as a bud's fault.
        errorSource = ErrorSource.None;
        errorCode = FotaErrorCode.USER_CANCELLED;
    }

    @Override
    protected void prepare() {
        // In a single-bud update only the agent is stopped.
        if (dual) {
            add(DeviceRole2.PARTNER, new Command((byte) 0x5A, 0x1C03, new byte[]{7, 1, (byte) 0xFF, reason}));
        }
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C03, new byte[]{7, 1, (byte) 0xFF, reason}));
    }

    @Override
    public void handleResp(int id, byte[] data, int type) {
        // Completion is sampled before delegating, so the cancel is reported once, on the answer
        // that moves the group from unfinished to finished. Answers that arrive after that do not
        // report it again.
        boolean done = isCompleted();
        super.handleResp(id, data, type);
        if (!done && isCompleted()) {
            callback.notifyError(ErrorSource.None, FotaErrorCode.USER_CANCELLED);
        }
    }
}
