/*
 * A plain mutable holder with no checks; every field starts at 0 until a caller sets it.
 */
package lorvevel.fota.params;

/**
 * The settings of a two-bud (TWS) update: the battery level a bud needs, the program packet size
 * (0 = the engine's own) and the stage settings StageGroup keeps.
 */
public class DualFotaParams {
    public int batteryThreshold;
    public int packetSize;
    public int stageConfig;
    public int stageOption;
}
