package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;

/**
 * Reads the user device name (NV key 0xF203).
 */
public class QueryAgentInfoStage extends QueryAgentStage {
    public QueryAgentInfoStage(MmiManager mgr) {
        super(mgr);
        nameKey = (short) 0xF203;
        isDefault = false;
    }
}
