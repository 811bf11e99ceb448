package app.lorvevel.mmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.a2dp.CodecEntry;
import app.ble.link.SppConfig;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;
import bt.core.linker.BluetoothLinker;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class MmiManagerTest {
    static final String ADDR = "00:11:22:33:44:88";
    StandInEarbud earbud;
    BluetoothLinker linker;
    MmiManager mmi;
    /**
     * Every listener call, as "name arg1 arg2 ...".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        mmi = new MmiManager("test", TestLink.connectSpp(linker, ADDR), new SppConfig(ADDR));
        mmi.removeListener("test");
        mmi.registerListener("test", TestLink.recorder(DeviceEventListener.class, calls));
    }

    @After
    public void tearDown() {
        mmi.destroy();
        linker.releaseAllResources();
    }

    String await(String start) {
        TestLink.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(start)));
        return calls.stream().filter(c -> c.startsWith(start)).findFirst().get();
    }

    @Test
    public void battery() {
        earbud.bud(1).batteryLevel = 55;
        mmi.queueRoleStage(DeviceRole2.PARTNER.getId());
        assertEquals("onPairValue 1 55", await("onPairValue"));
    }

    @Test
    public void ancReadOnOffAndGain() {
        earbud.bud(0).ancFilter = 4;
        earbud.bud(0).ancGain = 90;
        mmi.queueGetAncStatus();
        assertEquals("onDataReceived 4 90", await("onDataReceived"));
        mmi.queueSetAncFilter((byte) 2, (byte) 1);
        await("onLevelChanged 0");
        assertEquals(2, earbud.bud(0).ancFilter);
        mmi.queueDelayStage((short) 70);
        assertEquals("onCodeReceived 70", await("onCodeReceived"));
        mmi.queueSimpleStage();
        assertEquals("onAckReceived 0", await("onAckReceived"));
        assertEquals(0, earbud.bud(0).ancFilter);
    }

    @Test
    public void passThruGain() {
        earbud.bud(0).passThruGain = 33;
        mmi.queueGetPassthruGain();
        assertEquals("onCountChanged 33", await("onCountChanged"));
    }

    @Test
    public void deviceNameWrittenAndRead() {
        mmi.queueRebootStage();
        mmi.queueDeviceName("Ann", true);
        await("OnRespSuccess SetDeviceNameRelayStage");
        mmi.queueRoleStages(DeviceRole2.BOTH);
        assertEquals("onNamedEvent 0 true false Ann", await("onNamedEvent 0 true false"));
        assertEquals("onNamedEvent 1 true false Ann", await("onNamedEvent 1 true false"));
    }

    @Test
    public void firmwareVersion() {
        earbud.bud(0).firmwareVersion = "9.8.7";
        mmi.queueGetRoleInfo(DeviceRole2.AGENT);
        assertEquals("onNameUpdated 0 9.8.7", await("onNameUpdated"));
    }

    @Test
    public void gesturesWrittenAndRead() {
        mmi.queueRebootStage();
        CodecEntry.codecsAlt = new ArrayList<>(List.of(new GestureInfo(1, 1), new GestureInfo(2, 2)));
        mmi.queueSetGestures(true, true);
        await("onFlagChanged 1");
        mmi.queueFirstStages(true, true);
        assertTrue(await("onListReceived 0").contains("1=1"));
        assertTrue(await("onListReceived 1").contains("2=2"));
    }

    @Test
    public void vaIndexWrittenAndRead() {
        mmi.queueRebootStage();
        mmi.queueMultiAi((byte) 1, true);
        await("onFlagChanged 0");
        mmi.queueGetMultiAi(true, true);
        assertEquals("onConfigReceived 0 true 1", await("onConfigReceived 0"));
        assertEquals("onConfigReceived 1 true 1", await("onConfigReceived 1"));
    }

    @Test
    public void findMe() {
        mmi.queueTripleStage((byte) 0, (byte) 1, (byte) 2);
        await("OnRespSuccess FindMeStage");
        assertEquals(2, earbud.bud(0).findMe);
    }

    @Test
    public void sealing() {
        earbud.bud(0).sealing = 0;
        mmi.queueEnableStage(true);
        assertEquals("onPacketReceived 0 0 [1, 0, 1] null", await("onPacketReceived"));
    }

    @Test
    public void gameModeSetAndRead() {
        mmi.queueSetSmartSwitch(true);
        assertEquals("onEnabled true", await("onEnabled"));
        mmi.queueGetSmartSwitch();
        await("onEventReceived");
        assertEquals(1, earbud.bud(0).gameMode);
    }

    @Test
    public void rawCommand() {
        byte[] query = {5, 0x5A, 3, 0, (byte) 0xD6, 0x0C, 0};
        earbud.bud(0).batteryLevel = 12;
        mmi.queueDataStage(query, (byte) 0x5D);
        assertEquals("onRawData [5, 93, 5, 0, -42, 12, 0, 0, 12]", await("onRawData"));
    }
}
