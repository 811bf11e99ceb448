/*
 * Gives a controller the events of an update in the order FotaHelper raises them. Failures arrive
 * as enum ordinals, so reordering ChipCommand or FotaStatus2 changes what onFailed reports.
 */
package lorvevel.fota2;

/**
 * The course of a lorvevel.fota2 update, as FotaHelper reports it to a controller.
 */
public interface FotaCallback {
    /**
     * true when the agent is the right bud.
     */
    void onAgentChannelReceived(boolean rightSide);

    /**
     * The image is on the bud(s), ready to be committed.
     */
    void onTransferCompleted();

    /**
     * The link dropped after a commit or reset was sent.
     */
    void onCompleted();

    /**
     * The bud(s) came back with the new firmware.
     */
    void onDeviceRebooted();

    void onProgressChanged(int role, int progress);

    /**
     * stage: the ChipCommand ordinal; error: the FotaStatus2 ordinal.
     */
    void onFailed(int stage, int error);
}
