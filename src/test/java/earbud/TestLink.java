/*
 * Pumps Robolectric's paused main looper until a condition holds, and builds proxy listeners that
 * log each interface call as one line of text, so a test can start an asynchronous flow and then
 * wait for its events by their text. waitFor is the loop everything else relies on: await polls a
 * recorder's list through it, and connectSpp waits through it until the host reports itself
 * initialised.
 */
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
import java.util.function.Consumer;

import app.ble.link.SppConfig;
import app.bytes.gesture.GestureInfo;
import app.fota.model.DualFotaInfo;
import app.fota.model.FotaInfo2;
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
        // The 60 s wall-clock deadline is checked only after the condition fails, so a condition
        // that is already true returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper's clock on by 5 ms, running whatever is posted or due in
            // that window, then sleeps 5 ms so work on other threads can move too; a 9 s timer on
            // the main looper thus fires after about 1800 passes, at least 9 s of real time.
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
     * arrays as their values, gesture lists as "id=action" entries, FOTA infos as their versions
     * and states.
     */
    public static <T> T recorder(Class<T> type, List<String> calls) {
        return recorder(type, calls, call -> {
        });
    }

    /**
     * As recorder(type, calls), and each call is first handed to before, on the thread that makes
     * it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(Class<T> type, List<String> calls, Consumer<String> before) {
        // Every call on the proxy returns null, so the interface should declare only void or
        // reference-returning methods; a primitive return type would fail when null is unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            // args is null for a call without arguments, so such a call is recorded as its bare
            // name, for example "onCompleted".
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(describe(arg));
            }
            // The hook runs before the call is added to the list, so whatever it does happens
            // before any await can see the call.
            before.accept(call.toString());
            calls.add(call.toString());
            return null;
        });
    }

    /**
     * The builder appends the result through its toString, so byte[]{1, 2} reads "[1, 2]" and a
     * list of two gestures reads like "[1=3, 2=4]"; other list elements keep their String.valueOf.
     */
    private static Object describe(Object arg) {
        if (arg instanceof byte[]) {
            return Arrays.toString((byte[]) arg);
        }
        if (arg instanceof List) {
            return ((List<?>) arg).stream().map(g -> g instanceof GestureInfo
                    ? ((GestureInfo) g).getGestureId() + "=" + ((GestureInfo) g).getActionId() : String.valueOf(g)).toList();
        }
        if (arg instanceof FotaInfo2) {
            return ((FotaInfo2) arg).name + " " + ((FotaInfo2) arg).agentFotaState;
        }
        if (arg instanceof DualFotaInfo) {
            DualFotaInfo info = (DualFotaInfo) arg;
            return info.firstVersion + " " + info.secondVersion + " " + info.agentFotaState + " " + info.partnerFotaState;
        }
        return arg;
    }

    /**
     * Waits for the first recorded call that starts with the given text and returns it.
     */
    public static String await(List<String> calls, String start) {
        // The earliest call with the prefix is returned, so a later match, such as a second
        // "onFailed", never changes the result.
        waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(start)));
        return calls.stream().filter(c -> c.startsWith(start)).findFirst().get();
    }

    /**
     * Connects and, as the SDK's managers do, initialises the link once it is up.
     */
    public static HostConnection connectSpp(BluetoothLinker linker, String address) {
        // Atomic because onHostInitialized may run on a thread other than the one polling in
        // waitFor.
        AtomicBoolean initialized = new AtomicBoolean();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("TestLink", new HostStateListener() {
            @Override
            public void onHostInitialized() {
                initialized.set(true);
            }

            @Override
            public void onHostConnected() {
                // The result is dropped; only the call matters here, and the onHostInitialized
                // that ends the wait below is expected to follow it.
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
