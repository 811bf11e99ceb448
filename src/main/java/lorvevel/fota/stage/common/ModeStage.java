/*
 * Loads the agent's image into chunks and then unlocks the FOTA partitions. The unlock goes to the
 * agent, and in a dual update a second unlock is relayed to the partner. Both are queued in that
 * order.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Opens an update: cuts the agent's image into chunks at the agent's FOTA partition and unlocks
 * the partitions for writing, as fota.command.LockUnlock (0x0430 [count]([id][role][0])); in a dual
 * update the partner's as well, relayed.
 */
public class ModeStage extends StageGroup {
    private final boolean dual;

    public ModeStage(RaceFotaManager manager, boolean dual) {
        super(manager);
        this.dual = dual;
        stageType = 0x0430;
    }

    @Override
    protected void prepare() {
        // The agent-specific stream is preferred, and the general FOTA stream is used only when it
        // is null. Its chunks are placed at the agent's partition address.
        load(manager.getAgentStream() != null ? manager.getAgentStream() : manager.getFotaStream(), address(DeviceRole2.AGENT));
        // The trailing 0 is the per-entry byte shown as [0] in the command layout.
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x0430, partitionList(DeviceRole2.AGENT, 2, (byte) 0)));
        if (dual) {
            add(DeviceRole2.PARTNER, new Command((byte) 0x5A, 0x0430, partitionList(DeviceRole2.PARTNER, 2, (byte) 0)));
        }
    }
}
