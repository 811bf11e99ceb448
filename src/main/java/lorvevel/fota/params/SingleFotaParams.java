/*
 * Same fields as DualFotaParams, kept as a separate type; every field starts at 0, and nothing
 * here checks the values.
 */
package lorvevel.fota.params;

/**
 * The settings of a single-bud update: the battery level a bud needs, the program packet size
 * (0 = the engine's own) and the stage settings StageGroup keeps.
 */
public class SingleFotaParams {
    public int batteryThreshold;
    public int packetSize;
    public int stageConfig;
    public int stageOption;
}
