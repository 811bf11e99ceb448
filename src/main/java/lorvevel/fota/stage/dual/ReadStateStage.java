/*
 * Queries the FOTA partition info of the agent and then, relayed, of the partner. It stores each
 * parsed answer under the role that answered.
 */
package lorvevel.fota.stage.dual;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import com.app.fota.task.data.PartitionEntry;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Reads where each bud keeps its FOTA partition, as fota.command.QueryPartitionInfo (0x1C00 [count 1]
 * [0xFF, the bud itself][0, FOTA]), from the agent and, relayed, from the partner.
 */
public class ReadStateStage extends StageGroup {

    public ReadStateStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x1C00;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C00, new byte[]{1, (byte) 0xFF, 0}));
        add(DeviceRole2.PARTNER, new Command((byte) 0x5A, 0x1C00, new byte[]{1, (byte) 0xFF, 0}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        if (status == 0) {
            // The whole frame is parsed. A failed answer leaves that role's earlier entry in
            // place.
            partitions[via.getId()] = PartitionEntry.parseAll(frame);
        }
        return super.answered(frame, via);
    }
}
