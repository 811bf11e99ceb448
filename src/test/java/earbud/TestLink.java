package earbud;

import android.os.Looper;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.ble.link.SppConfig;
import app.host.HostConnection;
import app.host.HostStateListener;
import bt.core.linker.BluetoothLinker;

/**
 * Test helper: waits while the main looper runs, and opens an initialised SPP link to a paired
 * stand-in earbud.
 */
public final class TestLink {
    private TestLink() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Connects and, as the SDK's managers do, initialises the link once it is up.
     */
    public static HostConnection connectSpp(BluetoothLinker linker, String address) {
        AtomicBoolean initialized = new AtomicBoolean();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("TestLink", new HostStateListener() {
            @Override
            public void onHostInitialized() {
                initialized.set(true);
            }

            @Override
            public void onHostConnected() {
                linker.isInitialized(address);
            }

            @Override
            public void onHostDisconnected() {
            }

            @Override
            public void onHostWaitingConnectable() {
            }

            @Override
            public void onHostError(int statusCode) {
            }
        });
        linker.connectSpp(new SppConfig(address), listeners);
        waitFor(initialized::get);
        return linker.getHost(address);
    }
}
