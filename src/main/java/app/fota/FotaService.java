/*
 * Process-wide singleton that holds one battery level per bud, indexed by role id; -1 means that
 * bud has reported nothing yet.
 */
package app.fota;

/**
 * Keeps the last battery level each bud reported during a FOTA flow, by role id.
 */
public class FotaService {
    private static final FotaService INSTANCE = new FotaService();
    private final int[] batteryLevels = {-1, -1};

    public static FotaService getInstance() {
        return INSTANCE;
    }

    public void onBatteryLevel(byte role, int level) {
        // role must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        batteryLevels[role] = level;
    }
}
