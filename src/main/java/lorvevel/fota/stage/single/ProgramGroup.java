/*
 * Reuses CompareGroup's per-chunk compare and passes the single flow's skip types to its protected
 * constructor.
 */
package lorvevel.fota.stage.single;

import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.dual.CompareGroup;

/**
 * The single update's compare: as CompareGroup, but all ready skips the rest of the transfer
 * (All_stages) and the rest blank skips the erase (Erase_stages).
 */
public class ProgramGroup extends CompareGroup {

    public ProgramGroup(RaceFotaManager manager) {
        super(manager, StageType.All_stages, StageType.Erase_stages);
    }
}
