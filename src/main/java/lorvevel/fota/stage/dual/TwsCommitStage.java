/*
 * Adds a relayed commit for the partner and then the agent's commit, reusing the single commit's
 * 0x5B answer type.
 */
package lorvevel.fota.stage.dual;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.single.SingleCommitStage;

/**
 * Applies both buds' images: fota.command.Commit (0x1C02) relayed to the partner first, then to
 * the agent, after which the pair reboots.
 */
public class TwsCommitStage extends SingleCommitStage {

    public TwsCommitStage(RaceFotaManager manager) {
        super(manager);
    }

    @Override
    protected void prepare() {
        // Added before calling super, so the partner is committed before the agent.
        add(DeviceRole2.PARTNER, new Command((byte) 0x5A, 0x1C02, partitionList(DeviceRole2.PARTNER, 1)));
        super.prepare();
    }
}
