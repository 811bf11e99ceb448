/*
 * Queries the agent's FOTA partition info and stores the parsed answer in the agent's slot.
 */
package lorvevel.fota.stage.single;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import com.app.fota.task.data.PartitionEntry;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Reads where the agent keeps its FOTA partition, as fota.command.QueryPartitionInfo (0x1C00
 * [count 1][0xFF, the bud itself][0, FOTA]).
 */
public class SingleInfoStage extends StageGroup {

    public SingleInfoStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x1C00;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C00, new byte[]{1, (byte) 0xFF, 0}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        if (status == 0) {
            // Always stored under the agent's id, whatever role answered. A failed answer leaves
            // the earlier entry in place.
            partitions[DeviceRole2.AGENT.getId()] = PartitionEntry.parseAll(frame);
        }
        return super.answered(frame, via);
    }
}
