package app.fota.core.stage;

/**
 * What a program stage asks of the manager running it.
 */
public interface StageHost {
    /**
     * true when each bud has an image of its own, false for one image both buds take.
     */
    boolean useRegionBlocks();

    /**
     * The type byte the program commands carry.
     */
    byte getRespType();

    /**
     * Reports a line of progress text.
     */
    void notifyStatus(String message);
}
