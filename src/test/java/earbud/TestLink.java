package earbud;

import android.os.Looper;

import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.ble.link.SppConfig;
import app.bytes.gesture.GestureInfo;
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
     * A listener of the given interface that records every call as "name arg1 arg2 ...": byte
     * arrays as their values, gesture lists as "id=action" entries.
     */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(Class<T> type, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg instanceof byte[] ? Arrays.toString((byte[]) arg)
                        : arg instanceof List ? ((List<?>) arg).stream().map(g -> g instanceof GestureInfo
                        ? ((GestureInfo) g).getGestureId() + "=" + ((GestureInfo) g).getActionId() : String.valueOf(g)).toList()
                        : arg);
            }
            calls.add(call.toString());
            return null;
        });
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
