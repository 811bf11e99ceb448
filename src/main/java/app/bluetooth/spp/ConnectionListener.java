/*
 * Link-state, data and error callbacks that ListenerRegistry fans out for RfcommSppConnection.
 */
package app.bluetooth.spp;

public interface ConnectionListener {

    void onDisconnected();

    void onDataReceived(byte[] data);

    void onInitialized();

    void onStartCheckConnectable();

    void onConnectable();

    void onConnected();

    void onError(int code);
}
