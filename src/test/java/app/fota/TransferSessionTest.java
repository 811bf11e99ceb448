package app.fota;

import static lorvevel.fota2.FotaManager2Test.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.link.SppConfig;
import bt.core.linker.BluetoothLinker;
import earbud.FotaDevice;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class TransferSessionTest {
    static final String ADDR = "00:11:22:33:44:E1";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInEarbud earbud;
    BluetoothLinker linker;
    TransferSession session;
    /**
     * Every listener call, as "name arg1 arg2 ...".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        TestLink.connectSpp(linker, ADDR);
        linker.removeHostListener(ADDR, "TestLink");
        session = new TransferSession(linker, new SppConfig(ADDR));
        session.setTransferListener(record(TransferListener.class));
        session.setAgentChannelListener(record(AgentChannelListener.class));
    }

    @After
    public void tearDown() {
        session.destroy();
        linker.releaseAllResources();
    }

    <T> T record(Class<T> type) {
        // cancelled as the first progress is reported, while the image is being written
        return TestLink.recorder(type, calls, call -> {
            if (call.startsWith("onProgressChanged")) {
                session.stop();
            }
        });
    }

    String await(String start) {
        return TestLink.await(calls, start);
    }

    @Test
    public void firmwareVersionsAreRead() {
        earbud.bud(0).firmwareVersion = "5.1.0";
        earbud.bud(1).firmwareVersion = "5.0.9";
        session.requestDualFotaInfo();
        assertEquals("onFotaInfoReceived 0 5.1.0", await("onFotaInfoReceived 0"));
        assertEquals("onFotaInfoReceived 1 5.0.9", await("onFotaInfoReceived 1"));
    }

    @Test
    public void cancelByTheApp() throws Exception {
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), image("A-2.1", 8000));
        session.setBinFilePath(file.getPath());
        session.startTransfer(30, false, false, false, 0);
        assertEquals("onFailed USER_CANCELLED", await("onFailed"));
        FotaDevice device = earbud.bud(0).fota;
        assertEquals(0, device.stopReason);
        assertEquals(0xFFFF, device.state);
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("onTransferCompleted")));
    }
}
