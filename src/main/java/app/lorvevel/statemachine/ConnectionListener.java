/*
 * Callbacks through which the connection state machine reports link, data, MTU, initialization,
 * readiness and error events.
 */
package app.lorvevel.statemachine;

public interface ConnectionListener {
    void onConnected();

    void onDataReceived(byte[] data);

    void onDisconnected();

    void onError(int errorType);

    void onMtuChanged(int mtu);

    void onInitialized();

    void onWaitingReady();
}
