package app.lorvevel.privateproto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lorvevel.sdk.api.utils.ChipType;

import app.device.control.DeviceControlManager;

import app.ble.link.SppConfig;
import bt.core.linker.BluetoothLinker;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class LorvevelPrivateControllerTest {
    static final String ADDR = "00:11:22:33:44:99";
    StandInEarbud earbud;
    BluetoothLinker linker;
    LorvevelPrivateController controller;
    /**
     * Every listener call, as "name arg1 arg2 ...".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        controller = new LorvevelPrivateController("test", TestLink.connectSpp(linker, ADDR), new SppConfig(ADDR));
        controller.addListener("test", recorder(calls));
    }

    @After
    public void tearDown() {
        controller.destroy();
        linker.releaseAllResources();
    }

    static PrivateListener recorder(List<String> calls) {
        return TestLink.recorder(PrivateListener.class, calls);
    }

    static String await(List<String> calls, String start) {
        TestLink.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(start)));
        // Polls until a call with the given start appears, then returns the earliest such call.
        // Lists are never cleared, so an earlier match always wins.
        return calls.stream().filter(c -> c.startsWith(start)).findFirst().get();
    }

    @Test
    public void checkPassesWhenFlashMatchesDigest() {
        DeviceControlManager.getInstance().chipType = ChipType.AB1562;
        controller.startCheck();
        assertEquals("onCheckResult 芯片校验通过：AB1562", await(calls, "onCheckResult"));
        // The same result text sent to the listener is kept and returned by getChipResult.
        assertEquals("芯片校验通过：AB1562", controller.getChipResult());
    }

    @Test
    public void checkFailsWhenDigestDoesNotMatch() {
        earbud.bud(0).chip.hashedFlash = new byte[2 * 65536];
        DeviceControlManager.getInstance().chipType = ChipType.AB1562;
        controller.startCheck();
        assertEquals("onCheckResult 芯片校验失败：闪存摘要不符", await(calls, "onCheckResult"));
    }

    /**
     * An AB155x is read with its OTP and the 11-byte SHA-256 request; its register data are the
     * register readings, not the OTP.
     */
    @Test
    public void ab155xCheckPassesWithRegistersFiled() {
        DeviceControlManager.getInstance().chipType = ChipType.AB155x;
        controller.startCheck();
        assertEquals("onCheckResult 芯片校验通过：AB155x", await(calls, "onCheckResult"));
        List<String> registers = calls.stream().filter(c -> c.startsWith("onRegisterResp")).toList();
        assertEquals(1, registers.size());
        // Exactly one register response is reported, and it begins with the register readings.
        assertTrue(registers.get(0).startsWith("onRegisterResp [4, 1, 1, -80, 4, "));
    }

    /**
     * Called directly, the run's own digest range files the digests and goes to the check.
     */
    @Test
    public void queuedDigestRangeIsChecked() {
        // Called without startCheck and without setting the chip type; the chip is passed as its
        // value.
        controller.queueReadStages(ChipType.AB1562.getValue(), 0, 17, 512, 1024);
        assertEquals("onCheckResult 芯片校验通过：AB1562", await(calls, "onCheckResult"));
    }

    /**
     * A page read answered busy is sent again.
     */
    @Test
    public void busyPageReadsAreRetried() {
        earbud.bud(0).chip.busyReads = 2;
        DeviceControlManager.getInstance().chipType = ChipType.AB1562;
        controller.startCheck();
        assertEquals("onCheckResult 芯片校验通过：AB1562", await(calls, "onCheckResult"));
        // Both busy answers were used up, so each busy read was sent again until it succeeded.
        assertEquals(0, earbud.bud(0).chip.busyReads);
    }

    @Test
    public void silentEarbudStops() {
        // 200 ms keeps the wait for the silent earbud short.
        controller.setRspTimeout(200);
        earbud.silent = true;
        DeviceControlManager.getInstance().chipType = ChipType.AB1562;
        controller.startCheck();
        // With stop-on-fail left as it is, the unanswered register read stops the run, reported
        // under its stage's name, and no check result follows.
        assertEquals("onStopped PrivateStage_ReadRegister", await(calls, "onStopped"));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("onCheckResult")));
    }

    /**
     * Every listener added is told; without stop-on-fail a silent earbud ends in a timeout.
     */
    @Test
    public void everyListenerHearsTheTimeout() {
        List<String> other = new CopyOnWriteArrayList<>();
        controller.addListener("other", recorder(other));
        // With stop-on-fail off, the run ends in onResponseTimeout instead of onStopped.
        controller.setStopOnFail(false);
        controller.setRspTimeout(200);
        earbud.silent = true;
        DeviceControlManager.getInstance().chipType = ChipType.AB1562;
        controller.startCheck();
        assertEquals("onResponseTimeout", await(calls, "onResponseTimeout"));
        // The listener added under another key receives the same call.
        assertEquals("onResponseTimeout", await(other, "onResponseTimeout"));
    }
}
