/*
 * Receives host packets, returning true to stop further dispatch, and send timeouts.
 */
package app.host;

public interface HostPacketListener {

    boolean onHostPacketReceived(byte[] data);

    void onHostScheduleTimeout(TxScheduler.TxData item);
}
