/*
 * Opens one Bluetooth host connection through BluetoothLinker, over GATT when the device prefers
 * BLE and over SPP otherwise, and drives its start-up through hostListener. When the host
 * connects, DeviceControlManager's managers and flow queue are set up. Once the host is
 * initialized, the device type and chip name are read through CommonControl. Only a successful
 * chip-name read sets the chip type and the ready flag and reports CONNECTED; a failed device-type
 * or chip-name read reports INITIALIZATION_FAILED and disconnects. Read results are written into
 * fields of the DeviceControlManager singleton, and every status change goes to the listeners
 * while the listeners queue's monitor is held.
 */
package app.device.control;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionStatus;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;

import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.host.HostConnection;
import app.host.HostStateListener;
import bt.core.linker.BluetoothLinker;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Owns the BluetoothLinker and one device connection, and reports connection states to listeners as
 * numeric codes.
 */
public class Connector {

    /**
     * Receives ConnectionStatus values as their getValue() ints, for example CONNECTING as soon as
     * connect starts.
     */
    public interface ConnectionListener {
        void onConnectionStateChanged(int status);
    }

    String logTag = "LorvevelConnector";
    LorvevelLogger logger = LorvevelLogger.getInstance();

    BluetoothLinker connectionHub;

    /**
     * Registration, removal and notification all synchronize on this queue, so a listener is never
     * added or removed in the middle of a notification pass.
     */
    ConcurrentLinkedQueue<ConnectionListener> listeners;
    /**
     * Notified after every queued listener, and cleared by destroy.
     */
    ConnectionListener primaryListener;
    LorvevelDevice device;

    /**
     * Read in onHostDisconnected: when true, the same host is reopened instead of destroying the
     * managers.
     */
    boolean autoReconnect = false;

    public Connector(Context context) {
        connectionHub = new BluetoothLinker(context);

        listeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * Callbacks run synchronously on the calling thread with the monitor held; callers such as
     * connect already hold it, which works because Java monitors are reentrant.
     */
    private void notifyConnectionStatus(int status) {
        logger.d(logTag, "notifyConnectionStatus: " + status);
        synchronized (listeners) {
            for (ConnectionListener listener : listeners) {
                listener.onConnectionStateChanged(status);
            }

            if (primaryListener != null) {
                primaryListener.onConnectionStateChanged(status);
            }
        }
    }

    public void connect(LorvevelDevice device) {
        logger.d(logTag, "connect(): " + device.getTargetAddr());

        synchronized (listeners) {

            // connecting
            notifyConnectionStatus(ConnectionStatus.CONNECTING.getValue());
            this.device = device;

            // This local map shadows the listeners field, but the monitor taken above is still the
            // field's queue; only hostListener is registered, keyed by logTag.
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put(logTag, hostListener);

            HostConnection session;
            // Same protocol choice as the CommonControl constructor, so the session it later looks
            // up by address was opened with the matching config type.
            if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                logger.d(logTag, "PROTOCOL_BLE");
                GattConfig config = new GattConfig(this.device.getTargetAddr());
                session = connectionHub.connectGatt(config, listeners);
            } else {//spp connect
                logger.d(logTag, "PROTOCOL_SPP");
                SppConfig config = new SppConfig(this.device.getTargetAddr());
                session = connectionHub.connectSpp(config, listeners);
            }
            session.setEnabled(false);
        }
    }

    /**
     * Like connect, but with UUIDs from the caller: BLE needs the service, Tx and Rx UUIDs, and
     * SPP needs the SPP UUID.
     */
    public void connectWithUuid(LorvevelDevice device, ConnectionUUID uuid) {
        logger.d(logTag, "connect(): " + device.getTargetAddr());

        synchronized (listeners) {

            // connecting
            notifyConnectionStatus(ConnectionStatus.CONNECTING.getValue());
            this.device = device;

            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put(logTag, hostListener);

            HostConnection session;
            if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                logger.d(logTag, "PROTOCOL_BLE");
                // A null UUID makes the method return after CONNECTING has already been sent and
                // device already replaced; no connection is opened, so this call produces no
                // further status.
                if (uuid.getBleServiceUUID() == null) {
                    logger.d(logTag, "BLE Service UUID == null");
                    return;
                }
                if (uuid.getBleTxUUID() == null) {
                    logger.d(logTag, "BLE Tx UUID == null");
                    return;
                }
                if (uuid.getBleRxUUID() == null) {
                    logger.d(logTag, "BLE Rx UUID == null");
                    return;
                }

                GattConfig config = new GattConfig(this.device.getTargetAddr(), uuid.getBleServiceUUID(), uuid.getBleTxUUID(), uuid.getBleRxUUID());
                session = connectionHub.connectGatt(config, listeners);
            } else {//spp connect
                logger.d(logTag, "PROTOCOL_SPP");
                if (uuid.getSppUUID() == null) {
                    logger.d(logTag, "SPP UUID == null");
                    return;
                }
                SppConfig config = new SppConfig(this.device.getTargetAddr(), uuid.getSppUUID());
                session = connectionHub.connectSpp(config, listeners);
            }
            session.setEnabled(false);
        }
    }

    /**
     * After the queue is emptied and primaryListener is cleared, notifyConnectionStatus reaches no
     * listener until new ones register.
     */
    public void destroy() {
        logger.d(logTag, "destroy()");

        primaryListener = null;

        synchronized (listeners) {
            listeners.clear();
        }

        connectionHub.releaseAllResources();
    }

    /**
     * Does nothing if no device was ever set; DISCONNECTING is sent first, and DISCONNECTED
     * arrives only later through onHostDisconnected.
     */
    public void disconnect() {
        logger.d(logTag, "disconnect()");

        synchronized (listeners) {
            if (device == null) {
                logger.d(logTag, "mLorvevelDevice == null");
                return;
            }

            // disconnecting
            notifyConnectionStatus(ConnectionStatus.DISCONNECTING.getValue());
            connectionHub.disconnect(device.getTargetAddr());
        }
    }

    public LorvevelDevice getDevice() {
        return device;
    }

    /**
     * The contains check keeps duplicates out, so a listener registered twice still hears each
     * status once.
     */
    public void registerConnectionListener(ConnectionListener listener) {
        logger.d(logTag, "registerConnectionListener()");

        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void setAutoReconnect(boolean isEnable) {
        autoReconnect = isEnable;
    }

    /**
     * Removing a listener that was never registered is ignored.
     */
    public void unregisterConnectionListener(ConnectionListener listener) {
        logger.d(logTag, "unregisterConnectionListener()");

        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private HostStateListener hostListener = new HostStateListener() {
        // CONNECTED is not sent here; the connection counts as established only after chipListener
        // has read the chip name. The managers are initialized before the flow queue.
        @Override
        public void onHostConnected() {
            DeviceControlManager.getInstance().initManagers();
            DeviceControlManager.getInstance().initFlowQueue();

            connectionHub.isInitialized(device.getTargetAddr());
        }

        @Override
        public void onHostDisconnected() {
            // disconnected
            notifyConnectionStatus(ConnectionStatus.DISCONNECTED.getValue());

            // Reopening keeps the DeviceControlManager managers for the next connection; otherwise
            // they are destroyed, and onHostConnected builds them again.
            if (autoReconnect) {
                HostConnection connection = connectionHub.getHost(device.getTargetAddr());
                connection.reopen();
            } else {
                DeviceControlManager.getInstance().destroyManagers();
            }
        }

        // Only reports the error; no disconnect or manager cleanup happens here.
        @Override
        public void onHostError(int i) {
            logger.e(logTag, "onHostError: " + i);

            // connect error
            notifyConnectionStatus(ConnectionStatus.CONNECTION_ERROR.getValue());
        }

        // The device type is requested before the chip name. Both go through the flow queue, and
        // their answers reach deviceTypeListener and chipListener on threads started by
        // CommonControl.dispatchRead.
        @Override
        public void onHostInitialized() {
            DeviceControlManager.getInstance().getCommonControl().readDeviceType(deviceTypeListener);
            DeviceControlManager.getInstance().getCommonControl().readChipName(chipListener);
        }

        @Override
        public void onHostWaitingConnectable() {
            // waiting connectable
            notifyConnectionStatus(ConnectionStatus.WAITING_CONNECTABLE.getValue());
        }
    };

    /**
     * Decides the chip type from the chip name and completes the connection attempt.
     */
    LorvevelDeviceListener chipListener = new LorvevelDeviceListener() {
        @Override
        public void onChanged(LorvevelStatusCode statuscode, LorvevelBaseMsg lorvevelBaseMsg) {

        }

        @Override
        public void onRead(LorvevelStatusCode statuscode, LorvevelBaseMsg lorvevelBaseMsg) {

            if (statuscode == LorvevelStatusCode.状态获取成功) {
                String chip = (String) lorvevelBaseMsg.getMsgContent();
                // Upper-casing makes the checks below case-insensitive, so "ab1562" is treated
                // like "AB1562".
                chip = chip.toUpperCase();

                // The order of checks matters: AB1562 first, then AB1565, AB1568 or an MT prefix.
                // For example, "MT01" gives AB1568 and "XY1000" falls through to AB155x. Every
                // success branch sets chipInitialized.
                if (chip.contains("AB1562")) {
                    DeviceControlManager.getInstance().chipInitialized = true;
                    DeviceControlManager.getInstance().chipType = ChipType.AB1562;
                } else if (chip.contains("AB1565") || chip.contains("AB1568") || chip.startsWith("MT")) {
                    DeviceControlManager.getInstance().chipInitialized = true;
                    DeviceControlManager.getInstance().chipType = ChipType.AB1568;
                } else {
                    DeviceControlManager.getInstance().chipInitialized = true;
                    DeviceControlManager.getInstance().chipType = ChipType.AB155x;
                }

                // The busy flag is fetched only after the chip type is known and only if a device
                // control exists. The control is built here, before the listeners hear 1012 and
                // may ask for it from another thread.
                if (DeviceControlManager.getInstance().getDeviceControl() != null) {
                    DeviceControlManager.getInstance().getDeviceControl().getTwsConnectStatus(flagListener);
                }

                // chip initialized
                DeviceControlManager.getInstance().ready = true;
                // Sent after ready is set, so a listener reacting to CONNECTED already sees ready
                // as true.
                notifyConnectionStatus(ConnectionStatus.CONNECTED.getValue());
            } else {
                // connect failed
                notifyConnectionStatus(ConnectionStatus.INITIALIZATION_FAILED.getValue());
                // disconnect sends DISCONNECTING, so listeners hear INITIALIZATION_FAILED followed
                // by DISCONNECTING.
                disconnect();
            }
        }
    };

    /**
     * Stores the busy flag read by getTwsConnectStatus; on any other status the previous value of
     * busy is kept.
     */
    LorvevelDeviceListener flagListener = new LorvevelDeviceListener() {
        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {

        }

        @Override
        public void onRead(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
            if (lorvevelStatusCode == LorvevelStatusCode.状态获取成功) {

                final boolean busy = (Boolean) lorvevelBaseMsg.getMsgContent();
                DeviceControlManager.getInstance().busy = busy;
            }
        }
    };

    /**
     * Records the device type; a failed read ends the connection attempt the same way a failed
     * chip-name read does.
     */
    LorvevelDeviceListener deviceTypeListener = new LorvevelDeviceListener() {
        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {

        }

        @Override
        public void onRead(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
            if (lorvevelStatusCode == LorvevelStatusCode.状态获取成功) {
                DeviceType type = (DeviceType) lorvevelBaseMsg.getMsgContent();
                DeviceControlManager.getInstance().deviceType = type;
            } else {
                // connect failed
                notifyConnectionStatus(ConnectionStatus.INITIALIZATION_FAILED.getValue());
                disconnect();
            }
        }
    };

    /**
     * CommonControl uses this to look up the host session for the device's address.
     */
    public BluetoothLinker getConnectionHub() {
        return connectionHub;
    }
}
