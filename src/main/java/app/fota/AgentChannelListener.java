/*
 * Callback contract through which a transfer session reports to its caller: one method per kind of
 * message, most of them as text and some as numbers keyed by a byte.
 */
package app.fota;

/**
 * What a TransferSession learns from the buds on the way.
 */
public interface AgentChannelListener {
    void onAgentChannelReceived(boolean isRightSide);

    /**
     * A flow finished: "Completed:" and its last stage.
     */
    void onInfoReceived(String info);

    /**
     * A stage started, or a stage's progress text.
     */
    void onStatusReceived(String info);

    /**
     * An int value keyed by a byte; short values arrive separately, through onShortValueReceived.
     */
    void onIntValueReceived(byte key, int value);

    void onShortValueReceived(byte id, short value);

    /**
     * A flow went on with a warning.
     */
    void onReportReceived(String info);

    /**
     * A bud's FOTA state: the role id, its bytes as hex text and its value.
     */
    void onAtCommandResponse(byte owner, String atResp, int code);

    /**
     * A bud's firmware version: the role id and the version text.
     */
    void onFotaInfoReceived(byte role, String info);
}
