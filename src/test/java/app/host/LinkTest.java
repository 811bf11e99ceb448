package app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.gatt.GattConnection;
import app.ble.gatt.GattEventListener;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.bluetooth.spp.ConnectionListener;
import app.bluetooth.spp.RfcommSppConnection;
import app.core.link.host.packet.Command;
import app.transport.AbstractTransport;
import bt.core.linker.BluetoothLinker;
import bt.types.CommandPriority;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudGatt;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

import static earbud.TestLink.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class, ShadowEarbudGatt.class})
public class LinkTest {
    static final String ADDR = "00:11:22:33:44:55";
    Context context;
    StandInEarbud earbud;
    BluetoothLinker linker;
    // A copy-on-write list, because host callbacks append while the test thread polls with
    // waitFor.
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<byte[]> packets = new CopyOnWriteArrayList<>();
    /**
     * Run once the link is up and its initialisation asked for, if set.
     */
    Runnable onConnected;

    /**
     * Records what the host reports and, like the SDK's managers, initialises the link once it is
     * up and reopens it after a drop while reopening is enabled.
     */
    final HostStateListener stateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            events.add("initialized");
        }

        @Override
        public void onHostConnected() {
            events.add("connected");
            linker.isInitialized(ADDR);
            if (onConnected != null) {
                onConnected.run();
            }
        }

        @Override
        public void onHostDisconnected() {
            events.add("disconnected");
            HostConnection host = linker.getHost(ADDR);
            // Reopens only while the host is enabled. A drop then logs "waiting" and, once the
            // earbud is back, "connected" and "initialized" again.
            if (host.isEnabled()) {
                host.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
            events.add("waiting");
        }

        @Override
        public void onHostError(int statusCode) {
            events.add("error " + statusCode);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(context);
    }

    @After
    public void tearDown() {
        linker.releaseAllResources();
    }

    HashMap<String, HostStateListener> listeners() {
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", stateListener);
        return listeners;
    }

    void connect() {
        assertTrue(linker.connectSpp(new SppConfig(ADDR), listeners()) != null);
        // Waiting for "initialized" rather than "connected" means the link is ready for commands
        // when connect returns.
        waitFor(() -> events.contains("initialized"));
    }

    /**
     * Sends the battery query through the host's scheduler and returns the earbud's answer.
     */
    byte[] queryBattery(HostConnection host) {
        // Unlocking under the key the item returns from getLockerKey releases the scheduler once
        // the answer arrives. Left locked, further items would wait until a schedule timeout,
        // which the listener records as "timeout".
        host.addDataListener("test", new HostPacketListener() {
            @Override
            public boolean onHostPacketReceived(byte[] data) {
                packets.add(data);
                host.unlockScheduler("battery");
                return true;
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData item) {
                events.add("timeout");
            }
        });
        // Built once outside getData, so the scheduler gets the same bytes every time it asks.
        byte[] raw = new Command((byte) 0x5A, 0x0CD6, new byte[]{0}).getRaw();
        host.scheduleItem(new TxScheduler.TxData() {
            @Override
            public CommandPriority getPriority() {
                return CommandPriority.Middle;
            }

            @Override
            public String getLockerKey() {
                return "battery";
            }

            @Override
            public byte[] getData() {
                return raw;
            }
        });
        waitFor(() -> !packets.isEmpty());
        // packets is never cleared within a test, so this always returns the first answer of the
        // test.
        return packets.get(0);
    }

    @Test
    public void connectSppInitialisesTheLink() {
        connect();
        assertEquals(List.of("connected", "initialized"), events);
        assertTrue(linker.isConnected(ADDR));
        assertTrue(earbud.isSppLinkOpen());
    }

    @Test
    public void scheduledCommandIsAnsweredFromTheEarbudsState() {
        earbud.setBatteryLevel(0, 73);
        connect();
        byte[] answer = queryBattery(linker.getHost(ADDR));
        assertEquals(0x5D, answer[1] & 0xFF);
        // Bytes 4 and 5 hold the command id low byte first: D6 0C reads back as 0x0CD6. Byte 6 is
        // the status, 0, and byte 8 is the level set for bud 0.
        assertEquals(0x0CD6, (answer[4] & 0xFF) | (answer[5] & 0xFF) << 8);
        assertEquals(0, answer[6]);
        assertEquals(73, answer[8]);
    }

    @Test
    public void disconnectClosesTheLinkAndADropIsReopened() {
        connect();
        assertTrue(linker.disconnect(ADDR));
        // An explicit disconnect must end with the host down and the earbud's SPP link closed.
        waitFor(() -> events.contains("disconnected"));
        assertFalse(linker.isConnected(ADDR));
        waitFor(() -> !earbud.isSppLinkOpen());

        // Clearing events before and after the second connect leaves only what follows the drop.
        events.clear();
        connect();
        events.clear();
        earbud.goOutOfRange();
        waitFor(() -> events.contains("waiting"));
        assertFalse(linker.isConnected(ADDR));
        earbud.comeBackInRange(context);
        waitFor(() -> events.contains("initialized"));
        // The drop, the wait for the earbud and the reconnection come through the listener's
        // reopen in this order.
        assertEquals(List.of("disconnected", "waiting", "connected", "initialized"), events);
        assertTrue(linker.isConnected(ADDR));
    }

    @Test
    public void gattConnectsInitialisesAndCarriesCommands() {
        earbud.setBatteryLevel(0, 41);
        assertTrue(linker.connectGatt(new GattConfig(ADDR), listeners()) != null);
        waitFor(() -> events.contains("initialized"));
        assertEquals(List.of("connected", "initialized"), events);
        byte[] answer = queryBattery(linker.getHost(ADDR));
        assertEquals(0x5D, answer[1] & 0xFF);
        assertEquals(41, answer[8]);
    }

    /**
     * A frame format not implemented yet leaves the link with the parser it has.
     */
    @Test
    public void unimplementedFrameFormatKeepsTheParser() {
        earbud.setBatteryLevel(0, 73);
        connect();
        HostConnection host = linker.getHost(ADDR);
        // H5 is not implemented, so the host keeps its current parser and the next query is still
        // read correctly.
        host.setParserType(AbstractTransport.FrameFormat.H5);
        assertEquals(73, queryBattery(host)[8]);
    }

    /**
     * The A2DP link coming up before the RFCOMM transport is opened is none of its business; coming
     * up while it waits for the earbud, it makes the earbud connectable after the delay, which the
     * main looper waits out.
     */
    @Test
    public void a2dpUpIsWaitedForOnTheMainLooper() {
        List<String> calls = new CopyOnWriteArrayList<>();
        RfcommSppConnection spp = new RfcommSppConnection(context);
        spp.addListener("test", TestLink.recorder(ConnectionListener.class, calls));
        earbud.comeBackInRange(context);
        // Idling runs the A2DP event raised before the transport was opened; it must lead to no
        // onConnectable.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, spp.connect(new SppConfig(ADDR)));
        spp.startCheckConnectable();
        long start = System.currentTimeMillis();
        earbud.comeBackInRange(context);
        shadowOf(Looper.getMainLooper()).idle();
        // Measured in wall time: idle returns well under the delay, which shows the wait is posted
        // to the looper rather than slept.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertFalse(calls.contains("onConnectable"));
        // Advancing the looper clock by two seconds runs the delayed work, and only then does
        // onConnectable appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(calls.contains("onConnectable"));
        spp.destroy();
    }

    /**
     * A GATT transport never opened scans for no earbud and closes without a link.
     */
    @Test
    public void gattTransportNeverOpenedScansAndCloses() {
        List<String> calls = new CopyOnWriteArrayList<>();
        GattConnection gatt = new GattConnection(context);
        gatt.addListener("test", TestLink.recorder(GattEventListener.class, calls));
        gatt.startCheckConnectable();
        // 100 ms on the looper clock is enough for the scan to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(calls.contains("onScanStarted"));
        earbud.advertise();
        // The earbud advertises only after the scan has started, and destroy still leaves no link.
        gatt.destroy();
        assertFalse(gatt.isConnected());
    }

    /**
     * A write that the phone's stack refuses to start is reported, and the next one goes out.
     */
    @Test
    public void gattWriteRefusedByTheStackLetsTheNextOneGo() {
        earbud.setBatteryLevel(0, 41);
        assertTrue(linker.connectGatt(new GattConfig(ADDR), listeners()) != null);
        waitFor(() -> events.contains("initialized"));
        HostConnection host = linker.getHost(ADDR);
        // Reaches the transport's private "gatt" field to get its Robolectric shadow, so the
        // stack's answer to a characteristic write can be forced.
        ShadowBluetoothGatt gatt = Shadow.extract(ReflectionHelpers.getField(host.transport, "gatt"));
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertTrue(host.send(new Command((byte) 0x5A, 0x0CD6, new byte[]{0}).getRaw()));
        // Waits for the host to report the refused write through onHostError.
        waitFor(() -> events.contains("error 3020"));
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // With writes succeeding again, the next query must go out and be answered, so the refused
        // write left nothing blocked.
        assertEquals(41, queryBattery(host)[8]);
    }

    /**
     * The GATT link drops while it is being initialised: the host is told it is down.
     */
    @Test
    public void gattDropWhileInitialisingIsADisconnect() {
        // Runs inside onHostConnected, after initialisation was asked for. It calls the
        // transport's private GATT callback with a disconnected state, as the stack would.
        onConnected = () -> {
            Object transport = linker.getHost(ADDR).transport;
            BluetoothGattCallback callback = ReflectionHelpers.getField(transport, "gattCallback");
            BluetoothGatt gatt = ReflectionHelpers.getField(transport, "gatt");
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        };
        assertTrue(linker.connectGatt(new GattConfig(ADDR), listeners()) != null);
        waitFor(() -> events.contains("disconnected"));
        // Only the first two events are checked, because the listener's reopen after
        // "disconnected" may add more; "initialized" must not come between them.
        assertEquals(List.of("connected", "disconnected"), events.subList(0, 2));
        assertFalse(linker.isConnected(ADDR));
    }
}
