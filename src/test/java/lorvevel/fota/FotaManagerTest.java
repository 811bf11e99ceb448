package lorvevel.fota;

import static lorvevel.fota2.FotaManager2Test.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.link.SppConfig;
import bt.core.linker.BluetoothLinker;
import earbud.FotaDevice;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota2.FotaCallback;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class FotaManagerTest {
    static final String ADDR = "00:11:22:33:44:E0";
    static final int THRESHOLD = 30;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInEarbud earbud;
    BluetoothLinker linker;
    FotaManager fota;
    /**
     * Every callback and listener call, as "name arg1 arg2 ...".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Run on the thread that reports progress, before it is recorded.
     */
    volatile Runnable onProgress = () -> {
    };

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        TestLink.connectSpp(linker, ADDR);
        linker.removeHostListener(ADDR, "TestLink");
        fota = new FotaManager(ADDR, linker, new SppConfig(ADDR));
        fota.prepareAction("test", record(FotaCallback.class));
        fota.addListener("test", record(FotaEventListener.class));
    }

    @After
    public void tearDown() {
        fota.removeListener("test");
        fota.destroy2();
        linker.releaseAllResources();
    }

    <T> T record(Class<T> type) {
        return TestLink.recorder(type, calls, call -> {
            if (call.startsWith("onProgressChanged")) {
                onProgress.run();
            }
        });
    }

    String await(String start) {
        return TestLink.await(calls, start);
    }

    String file(String name, byte[] content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    static byte[] flash(FotaDevice device, int length) {
        return Arrays.copyOfRange(device.flash, FotaDevice.FOTA_ADDRESS, FotaDevice.FOTA_ADDRESS + length);
    }

    static String failed(FotaErrorCode code) {
        return "onFailed 0 " + code.ordinal();
    }

    @Test
    public void singleUpdateIsReadyToCommitAndCommitted() throws Exception {
        byte[] image = image("A-2.0", 6000);
        fota.setFilePaths(file("fw.bin", image), null);
        fota.start2(new SppConfig(ADDR), THRESHOLD, false, false, true);
        await("onTransferCompleted");
        FotaDevice device = earbud.bud(0).fota;
        assertEquals(0x0211, device.state);
        assertArrayEquals(image, flash(device, image.length));
        assertTrue(calls.contains("onProgressChanged 0 100"));

        fota.startCommitProcess(THRESHOLD);
        await("onDeviceRebooted");
        assertEquals("A-2.0", earbud.bud(0).firmwareVersion);
        assertEquals(0x0101, earbud.bud(0).fota.state);
    }

    @Test
    public void dualUpdateHandsTheRoleOverAndCommits() throws Exception {
        byte[] left = image("L-4.0", 5000);
        byte[] right = image("R-4.0", 4000);
        // each bud knows its side (NV key 0xF2B5, byte 1: 2 is the right side)
        earbud.bud(0).nv.put(0xF2B5, new byte[]{0, 1, 0, 0, 0});
        earbud.bud(1).nv.put(0xF2B5, new byte[]{0, 2, 0, 0, 0});
        fota.setFilePaths(file("left.bin", left), file("right.bin", right));
        fota.start2(new SppConfig(ADDR), THRESHOLD, false, true, true);
        await("onTransferCompleted");
        // one handover: the bud that was the partner is the agent now
        assertEquals(0x0311, earbud.bud(0).fota.state);
        assertEquals(0x0311, earbud.bud(1).fota.state);
        assertArrayEquals(right, flash(earbud.bud(0).fota, right.length));
        assertArrayEquals(left, flash(earbud.bud(1).fota, left.length));
        assertTrue(calls.contains("onProgressChanged 1 100"));

        fota.startCommitProcess(THRESHOLD);
        await("onDeviceRebooted");
        assertEquals("R-4.0", earbud.bud(0).firmwareVersion);
        assertEquals("L-4.0", earbud.bud(1).firmwareVersion);
    }

    @Test
    public void cancelSentByTheEarbud() throws Exception {
        onProgress = () -> {
            onProgress = () -> {
            };
            earbud.cancelUpdate(3);
        };
        fota.setFilePaths(file("fw.bin", image("A-2.2", 8000)), null);
        fota.start2(new SppConfig(ADDR), THRESHOLD, false, false, true);
        assertEquals(failed(FotaErrorCode.DEVICE_CANCELLED_PARTNER_LOSS), await("onFailed"));
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("onTransferCompleted")));
        assertEquals(1, calls.stream().filter(c -> c.startsWith("onFailed")).count());
    }

    @Test
    public void pingLossIsReported() throws Exception {
        fota.setFilePaths(file("fw.bin", image("A-2.3", 2000)), null);
        fota.start2(new SppConfig(ADDR), THRESHOLD, false, false, true);
        await("onTransferCompleted");
        // the pings go every 9 s; the fifth finds four left unanswered
        earbud.silent = true;
        long end = System.currentTimeMillis() + 60000;
        while (calls.stream().noneMatch(c -> c.startsWith("onFailed")) && System.currentTimeMillis() < end) {
            try {
                await("onFailed");
            } catch (AssertionError stillWaiting) {
            }
        }
        assertEquals(failed(FotaErrorCode.PING_FAIL), await("onFailed"));
    }
}
