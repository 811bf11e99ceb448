/*
 * Asks the agent to check the integrity of the written image in its partitions.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Checks that the image written is whole, as fota.command.CheckIntegrityStorage (0x1C01
 * [count]([id][role])) on the agent.
 */
public class PowerCheckStage extends StageGroup {

    public PowerCheckStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x1C01;
    }

    @Override
    protected void prepare() {
        // The partition list is built for the agent with 2 as the list argument.
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C01, partitionList(DeviceRole2.AGENT, 2)));
    }
}
