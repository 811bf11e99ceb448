/*
 * Sends the start-transaction command for the agent's partition list.
 */
package lorvevel.fota.stage.single;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Starts a new update on the agent, as fota.command.StartTransaction (0x1C0A [count]([id])): the bud
 * forgets the state of an earlier one.
 */
public class InitStage extends StageGroup {

    public InitStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x1C0A;
    }

    @Override
    protected void prepare() {
        // The partition list is built with 1 as the list argument.
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C0A, partitionList(DeviceRole2.AGENT, 1)));
    }
}
