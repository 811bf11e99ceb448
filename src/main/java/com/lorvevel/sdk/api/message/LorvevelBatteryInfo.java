/*
 * Holder for three battery levels that each start at -1. Only the agent level has a getter here;
 * the partner and box levels can be set but not read back. No range check is made on any of them.
 */
package com.lorvevel.sdk.api.message;

/**
 * Battery levels of the agent (master), the partner (slave) and the charging box; -1 where not
 * known.
 */
public class LorvevelBatteryInfo {

    private int masterLevel = -1;
    private int slaveLevel = -1;
    private int boxLevel = -1;

    public int getMasterLevel() {
        return masterLevel;
    }

    public void setMasterLevel(int masterLevel) {
        this.masterLevel = masterLevel;
    }

    public void setSlaveLevel(int slaveLevel) {
        this.slaveLevel = slaveLevel;
    }

    public void setBoxLevel(int boxLevel) {
        this.boxLevel = boxLevel;
    }
}
