package app.ble.core;

import app.ble.link.ConnectionConfig;

import com.lorvevel.liblogger.LorvevelLogger;

/**
 * Subclasses decide what the int results of connect, write2, getState and getMtu mean.
 */
public abstract class Transport {
    protected LorvevelLogger logger = LorvevelLogger.getInstance();

    public abstract int connect(ConnectionConfig config);
    public abstract void disconnect();
    public abstract int write2(byte[] data);
    public abstract void release();
    public abstract int getState();
    public abstract int getMtu();
    public abstract void clearBuffer();
}
