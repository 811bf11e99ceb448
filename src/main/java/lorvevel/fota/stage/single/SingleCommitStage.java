/*
 * Sends the commit command for the agent's partition list and expects the answer as a 0x5B frame.
 */
package lorvevel.fota.stage.single;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

/**
 * Applies the image written: fota.command.Commit (0x1C02 [count]([id]) -> 0x5B [status]) to the
 * agent, which then reboots.
 */
public class SingleCommitStage extends StageGroup {

    public SingleCommitStage(RaceFotaManager manager) {
        super(manager);
        stageType = 0x1C02;
        respType = 0x5B;
    }

    @Override
    protected void prepare() {
        // The partition list is built with 1 as the list argument. A subclass can queue commands
        // of its own before this one by calling super afterwards.
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C02, partitionList(DeviceRole2.AGENT, 1)));
    }
}
