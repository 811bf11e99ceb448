/*
 * Abstract Robolectric test base for firmware updates. setUp connects an earbud through
 * ControlLink and takes the manager's FOTA control, and the test class itself acts as the status
 * listener, writing each call into heard. Tests start a transfer, block in awaitStatus until a
 * given status text is heard, then check the earbud's FOTA state and firmware version. Putting the
 * word "cancel" into heard beforehand makes every progress callback call stopDataTransfer.
 */
package app.device.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.FotaStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lorvevel.utapp.sdk.ShowAnswer;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;
import lorvevel.fota2.FotaManager2Test;

/**
 * The firmware update jobs through DeviceControlManager.getFotaControl() against the stand-in
 * earbud; one subclass per chip family.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public abstract class FotaControlJobs implements LorvevelFOTAControl.LorvevelFOTAStatusListener {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInEarbud earbud;
    LorvevelFOTAControl fota;
    /**
     * What the listener heard, as "status X" or "progress n".
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    abstract String chipName();

    @Before
    public void setUp() {
        // substring(4) keeps the last two digits of the chip name, so AB1562 gives an address
        // ending in 66:62, apart from the control tests' 88 range.
        earbud = ControlLink.connect("00:11:22:33:66:" + chipName().substring(4), chipName());
        fota = DeviceControlManager.getInstance().getFotaControl();
    }

    @After
    public void tearDown() {
        DeviceControlManager.getInstance().destroy();
    }

    @Override
    public void onFotaProgressChanged(int progress) {
        heard.add("progress " + progress);
        // The marker is checked on every progress call, so stopDataTransfer is called from inside
        // the listener, and again for any progress reported after it.
        if (heard.contains("cancel")) {
            fota.stopDataTransfer();
        }
    }

    @Override
    public void onFotaStatusChanged(FotaStatus status) {
        heard.add("status " + status);
    }

    void awaitStatus(FotaStatus status) {
        try {
            TestLink.waitFor(() -> heard.contains("status " + status));
        } catch (AssertionError e) {
            // The wait's own error is rewrapped with everything heard so far, so a failing test
            // shows which statuses did arrive.
            throw new AssertionError("heard " + heard, e);
        }
    }

    /**
     * A single-target update as the firmware page gives it: the same image for both sides.
     */
    FotaSettings single(String version) throws Exception {
        File file = folder.newFile(version + ".bin");
        // The file holds FotaManager2Test.image for this version, with 6000 as its second
        // argument, and is removed by the TemporaryFolder rule.
        Files.write(file.toPath(), FotaManager2Test.image(version, 6000));
        // The same path is given twice, so both sides get one image.
        FotaSettings settings = new FotaSettings(FotaSettings.FotaTypeEnum.Typical, FotaSettings.FotaTargetEnum.Single, file.getPath(), file.getPath());
        // The threshold of 30 matches the value applyNewFirmware is later called with.
        settings.setBatteryLevelThrd(30);
        return settings;
    }

    @Test
    public void dfuInfo() {
        earbud.bud(0).firmwareVersion = "1.4.0";
        earbud.bud(1).firmwareVersion = "1.3.9";
        // the request waits for the earbud's answer, so it runs beside the main looper
        CompletableFuture<String> info = CompletableFuture.supplyAsync(
                () -> ShowAnswer.text(fota.requestDFUInfo(FotaSettings.FotaTargetEnum.Dual)));
        TestLink.waitFor(info::isDone);
        // The answer lists the agent's firmware version first, then the partner's.
        assertTrue(info.join(), info.join().startsWith("{fwVersion=1.4.0, partnerFwVersion=1.3.9"));
    }

    @Test
    public void transferThenCommit() throws Exception {
        assertTrue(fota.startDataTransfer(single("A-2.0"), this));
        awaitStatus(FotaStatus.STATUS_REBOOT);
        // STATUS_REBOOT alone is not enough: bud 0 must also be in FOTA state 0x0211, and progress
        // must have reached 100.
        assertEquals(0x0211, earbud.bud(0).fota.state);
        assertTrue(heard.toString(), heard.contains("progress 100"));
        fota.applyNewFirmware(30);
        awaitStatus(FotaStatus.STATUS_SUCCEED);
        // After the commit, bud 0 reports the version the image was built with.
        assertEquals("A-2.0", earbud.bud(0).firmwareVersion);
    }

    @Test
    public void cancel() throws Exception {
        heard.add("cancel");
        fota.startDataTransfer(single("A-2.1"), this);
        awaitStatus(FotaStatus.USER_CANCELLED);
        // Once cancelled, bud 0's FOTA state is 0xFFFF.
        assertEquals(0xFFFF, earbud.bud(0).fota.state);
    }
}
