package app.host;

/**
 * Notified by GeneralHost as the link state machine changes state.
 */
public interface HostStateListener {
    void onHostInitialized();

    void onHostConnected();

    void onHostDisconnected();

    void onHostWaitingConnectable();

    void onHostError(int statusCode);
}
