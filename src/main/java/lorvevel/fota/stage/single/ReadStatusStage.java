/*
 * Reads the agent's FOTA state and hands the raw two bytes to the manager once the group has
 * finished.
 */
package lorvevel.fota.stage.single;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

import java.util.Arrays;

/**
 * The agent's FOTA state, as fota.command.QueryState (0x1C04 [01 FF] -> [status][count][FF][state
 * LE16]), which goes to the manager to decide what comes next.
 */
public class ReadStatusStage extends StageGroup {
    /**
     * Stays null when the answer failed or was short, and null is what the manager then receives.
     */
    private byte[] state;

    public ReadStatusStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x1C04;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C04, new byte[]{1, (byte) 0xFF}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        if (status == 0 && frame.length >= 11) {
            // The bytes are kept low byte first, as received.
            state = Arrays.copyOfRange(frame, 9, 11);
        }
        return super.answered(frame, via);
    }

    @Override
    public void handleResp(int id, byte[] data, int type) {
        // Completion is sampled before delegating, so the manager is called only once, on the
        // answer that finishes the group.
        boolean done = isCompleted();
        super.handleResp(id, data, type);
        if (!done && isCompleted()) {
            manager.setHistoryState(state);
        }
    }
}
