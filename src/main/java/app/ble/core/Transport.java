package app.ble.core;

import app.ble.link.ConnectionConfig;

import com.lorvevel.liblogger.LorvevelLogger;

/**
 * Subclasses decide what the int results of connect, write, close and init mean.
 */
public abstract class Transport {
    protected LorvevelLogger logger = LorvevelLogger.getInstance();

    public abstract int connect(ConnectionConfig config);
    public abstract void destroy();
    public abstract int write(byte[] data);
    public abstract void stopCheckConnectable();
    public abstract int close();
    public abstract int init();
    public abstract void startCheckConnectable();
}
