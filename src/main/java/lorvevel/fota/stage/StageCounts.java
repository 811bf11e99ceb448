/*
 * Static and mutable, shared by every stage; both stay 0 until the comparison sets them.
 */
package lorvevel.fota.stage;

/**
 * The steps of the update in progress, which weigh its two phases in the progress: erase
 * commands (DUAL_STEPS) and program commands (SINGLE_STEPS). Set when the image is compared with
 * the bud.
 */
public class StageCounts {
    public static int DUAL_STEPS = 0;
    public static int SINGLE_STEPS = 0;
}
