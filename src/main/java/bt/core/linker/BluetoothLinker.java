/*
 * Keeps one host connection per Bluetooth address. A GeneralHost is created on the first connect
 * and reused on later connects unless its bus is already open. Connect, disconnect and full
 * release run under s_lock; the query and listener methods read the map without it. Hosts stay
 * mapped after disconnect, with enabled false, and only releaseAllResources empties the map.
 */
package bt.core.linker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.host.HostConnection;
import app.host.HostStateListener;
import app.host.GeneralHost;
import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;
import java.util.Map;

public class BluetoothLinker {
    /**
     * Guards the hosts map and the cached manager and adapter during connect, disconnect and
     * release.
     */
    private final Object s_lock = new Object();
    private final Context mContext;
    /**
     * Keyed by config.getName(), which is treated as the device address.
     */
    private HashMap<String, HostConnection> hosts;
    private LorvevelLogger logger = LorvevelLogger.getInstance();

    private BluetoothManager manager;
    private BluetoothAdapter bTAdapter;

    public BluetoothLinker(Context context) {
        logger.i("LorvevelLinker", "Ver:0.0.0.2021071926");

        mContext = context;
        hosts = new HashMap<>();
    }

    /**
     * Returns null for an invalid address, for a missing manager, adapter or device, and when the
     * mapped host's bus is already open. In that last case no listeners are added. The listeners
     * map must not be null, but it may be empty. checkBluetoothAddress accepts only
     * colon-separated upper-case hex such as "00:11:22:AA:BB:CC".
     */
    private GeneralHost connect(ConnectionConfig config, HashMap<String, HostStateListener> listeners) {
        String bdAddr = config.getName();
        logger.d("LorvevelLinker", "connect(), bdAddr= " + config.getName() + ", linkType= " + config.getType());

        synchronized (s_lock) {
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                logger.d("LorvevelLinker", bdAddr + " is not a valid Bluetooth address");
                return null;
            }

            // The manager is looked up once and cached, while the adapter is fetched again on
            // every connect.
            if (manager == null) {
                manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager == null) {
                    logger.e("LorvevelLinker", "Unable to obtain BluetoothManager.");
                    return null;
                }
            }

            bTAdapter = manager.getAdapter();
            if (bTAdapter == null) {
                logger.e("LorvevelLinker", "Unable to obtain a BluetoothAdapter.");
                return null;
            }

            BluetoothDevice device = bTAdapter.getRemoteDevice(bdAddr);
            if (device == null) {
                logger.e("LorvevelLinker", "Device not found.  Unable to connect.");
                return null;
            }

            HostConnection connect;
            connect = hosts.get(bdAddr);
            if (connect == null) {
                logger.d("LorvevelLinker", "create a new host");
                connect = new GeneralHost(mContext, config);
                hosts.put(bdAddr, connect);
            } else if (connect != null && connect.isBusOpen()) {
                logger.d("LorvevelLinker", bdAddr + " is already connected");
                return null;
            }

            // Listeners are added to the host object, so they remain on a reused host across
            // connects.
            for (Map.Entry<String, HostStateListener> entry : listeners.entrySet()) {
                connect.addEventListener(entry.getKey(), entry.getValue());
            }

            // The new config is stored before openBus, so a reused host opens with the latest
            // config rather than the one it was built with. The host is returned whatever openBus
            // reports.
            connect.setLinkTarget(config);
            connect.openBus();
            setHostEnabled(bdAddr, true);
            // This cast holds because every host put into the map by this class is a
            // GeneralHost.
            return (GeneralHost) connect;
        }
    }

    /**
     * Assumes the address is already mapped; callers invoke it only after a put or a containsKey
     * check, since a missing entry would throw NullPointerException.
     */
    private void setHostEnabled(String bdAddr, boolean enabled) {
        HostConnection connectObj = hosts.get(bdAddr);
        connectObj.setEnabled(enabled);
    }

    /**
     * Works for any mapped host, even one whose bus is closed.
     */
    public boolean addHostListener(String bdAddr, String key, HostStateListener listener) {
        HostConnection connect = hosts.get(bdAddr);
        if (connect != null) {
            return connect.addEventListener(key, listener);
        }

        logger.d("LorvevelLinker", bdAddr + " is not connected");
        return false;
    }

    public GeneralHost connectGatt(GattConfig config, HashMap<String, HostStateListener> listeners) {
        return connect(config, listeners);
    }

    public GeneralHost connectSpp(SppConfig config, HashMap<String, HostStateListener> listeners) {
        return connect(config, listeners);
    }

    /**
     * Disables and closes the host but keeps it mapped, so a later connect reuses it; returns
     * closeBus's result.
     */
    public boolean disconnect(String bdAddr) {
        synchronized (s_lock) {

            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                logger.d("LorvevelLinker", bdAddr + " is not a valid Bluetooth address");
                return false;
            }

            if (!hosts.containsKey(bdAddr)) {
                logger.d("LorvevelLinker", bdAddr + " doesn't exist in connected device list.");
                return false;
            }

            setHostEnabled(bdAddr, false);
            return hosts.get(bdAddr).closeBus();
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * No address check; null for an address never connected.
     */
    public HostConnection getHost(String bdAddr) {
        return hosts.get(bdAddr);
    }

    /**
     * Returns the result of the mapped host's init(), without taking s_lock.
     */
    public boolean isInitialized(String bdAddr) {

        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            logger.d("LorvevelLinker", bdAddr + " is not a valid Bluetooth address");
            return false;
        }

        if (hosts.containsKey(bdAddr)) {
            return hosts.get(bdAddr).init();
        }

        logger.d("LorvevelLinker", bdAddr + " doesn't exist in connected device list.");
        return false;
    }

    /**
     * Reports the host's isBusOpen, without taking s_lock; false for invalid or unknown addresses.
     */
    public boolean isConnected(String bdAddr) {
        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            logger.d("LorvevelLinker", bdAddr + " is not a valid Bluetooth address");
            return false;
        }

        if (hosts.containsKey(bdAddr)) {
            return hosts.get(bdAddr).isBusOpen();
        }

        logger.d("LorvevelLinker", bdAddr + " doesn't exist in connected device list.");
        return false;
    }

    /**
     * For each host: clear data and event listeners, disable and close the bus only if it is open,
     * then release resources. After the map is cleared, connect builds fresh hosts.
     */
    public void releaseAllResources() {
        logger.d("LorvevelLinker", "releaseAllResource()");

        synchronized (s_lock) {
            HostConnection connectObj;

            for (Map.Entry<String, HostConnection> entry : hosts.entrySet()) {
                connectObj = entry.getValue();
                if (connectObj == null) {
                    logger.d("LorvevelLinker", "host == null");
                    continue;
                }

                connectObj.clearDataListeners();
                connectObj.clearEventListeners();

                if (connectObj.isBusOpen()) {
                    connectObj.setEnabled(false);
                    connectObj.closeBus();
                }

                connectObj.releaseResource();
                connectObj = null;
            }

            hosts.clear();
        }
    }

    /**
     * Works for any mapped host; the log message reports an address absent from the map.
     */
    public boolean removeHostListener(String bdAddr, String key) {
        HostConnection connect = hosts.get(bdAddr);
        if (connect != null) {
            return connect.removeEventListener(key);
        }

        logger.d("LorvevelLinker", bdAddr + " is not connected");
        return false;
    }
}
