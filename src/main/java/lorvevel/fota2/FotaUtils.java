/*
 * Static gateway to the single BluetoothLinker that the lorvevel.fota2 managers share: setLinker
 * stores it, and every other method delegates to it.
 */
package lorvevel.fota2;

import android.content.Context;

import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.host.HostConnection;
import app.host.HostStateListener;
import bt.core.linker.BluetoothLinker;

import java.util.HashMap;

/**
 * The link hub as the lorvevel.fota2 managers reach it: the one the last FotaManager was made with.
 */
public class FotaUtils {
    /**
     * Null until setLinker runs, so every other method throws NullPointerException before then. A
     * later setLinker replaces the linker for all callers at once.
     */
    private static BluetoothLinker linker;

    private FotaUtils() {
    }

    public static void setLinker(BluetoothLinker hub) {
        linker = hub;
    }

    public static Context getContext() {
        return linker.getContext();
    }

    public static boolean isConnected(String address) {
        return linker.isConnected(address);
    }

    public static HostConnection createSppLink(SppConfig config, HashMap<String, HostStateListener> listeners) {
        return linker.connectSpp(config, listeners);
    }

    public static HostConnection createGattLink(GattConfig config, HashMap<String, HostStateListener> listeners) {
        return linker.connectGatt(config, listeners);
    }
}
