package app.mmi;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.link.SppConfig;
import bt.core.linker.BluetoothLinker;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class MmiMgrTest {
    static final String ADDR = "00:11:22:33:44:99";
    StandInEarbud earbud;
    BluetoothLinker linker;
    MmiMgr mmi;
    /**
     * Every listener call, as "name arg1 arg2 ...".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        earbud.setChipName("AB1568");
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        mmi = new MmiMgr("test", TestLink.connectSpp(linker, ADDR), new SppConfig(ADDR));
        // The listener registry is shared across instances, so it is emptied before the recorder
        // is added. Listeners left by earlier tests would otherwise also receive calls, and
        // clearing after adding would remove the recorder too.
        MmiListenerMgr.getInstance().clearListeners();
        mmi.addListener("test", TestLink.recorder(MmiListener.class, calls));
    }

    @After
    public void tearDown() {
        mmi.destroy();
        linker.releaseAllResources();
    }

    // Returns what TestLink.await finds for the given call name, then empties the list so the next
    // await only sees calls made after this one.
    String await(String start) {
        String call = TestLink.await(calls, start);
        calls.clear();
        return call;
    }

    @Test
    public void statusNotifyReachesTheListener() {
        // A battery level of 77 on bud 0 must reach the listener as an onIntPair call whose last
        // argument is 77.
        earbud.setBatteryLevel(0, 77);
        assertEquals("onIntPair 201 77", await("onIntPair"));
    }
}
