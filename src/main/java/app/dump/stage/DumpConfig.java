/*
 * Plain holder of dump settings, defaulting to an exception log with every number zero.
 */
package app.dump.stage;

public class DumpConfig {
    public DumpType type = DumpType.Exception_Log;
    public int mode = 0;
    public int startAddress = 0x00;
    public int endAddress = 0x00;
    public int flags = 0x00;
}
