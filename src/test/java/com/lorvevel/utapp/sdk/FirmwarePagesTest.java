package com.lorvevel.utapp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.biaoho.utapp.sdp.R;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudGatt;
import earbud.ShadowEarbudSocket;
import earbud.TestLink;
import lorvevel.fota2.FotaListener;
import lorvevel.fota2.FotaManager2Test;
import lorvevel.fota2.FotaNotifier;

/**
 * The firmware pages opened from the menu: 同步升级, 一键升级, TWS一键升级 and 恢复固件.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class, ShadowEarbudGatt.class})
public class FirmwarePagesTest extends AppScreen {
    void open(int menuButton) {
        connect();
        click(menuButton);
    }

    void pickLeftAndRight(String left, String right) {
        // The two images carry different version strings, so the final checks show which bud
        // received which file.
        pick(R.id.buttonLeftBinPicker, "left.bin", FotaManager2Test.image(left, 5000));
        pick(R.id.buttonRightBinPicker, "right.bin", FotaManager2Test.image(right, 4000));
    }

    void awaitStatus(String status) {
        TestLink.waitFor(() -> text(R.id.textViewStatus).equals(status));
    }

    @Test
    public void twsUpdateIsStartedAndCommitted() {
        earbud.bud(0).firmwareVersion = "1.4.0";
        earbud.bud(1).firmwareVersion = "1.3.9";
        open(R.id.btnTwsFota);
        // Statuses are collected from here on, so progress texts that pass quickly are still seen
        // later.
        List<String> statuses = texts(R.id.textViewStatus);
        List<String> engine = new CopyOnWriteArrayList<>();
        FotaNotifier.getInstance().addListener("test", TestLink.recorder(FotaListener.class, engine));
        click(R.id.buttonRequestDFU);
        // The version request shows bud 0's version first and bud 1's second.
        awaitStatus("固件版本 1.4.0 / 1.3.9");
        pickLeftAndRight("L-3.0", "R-3.0");
        click(R.id.buttonStart);
        assertEquals(MainActivity.Page.同步升级, activity.getRunningTask());
        // while it runs, the menu keeps the other upgrade pages closed
        activity.onBackPressed();
        idle();
        // With a task running, the menu disables the single-upgrade button, while the TWS button
        // still reopens the page in progress.
        assertFalse(view(R.id.btnSingleFota).isEnabled());
        click(R.id.btnTwsFota);
        TestLink.waitFor(() -> view(R.id.btnCommit).isEnabled());
        // At least one progress status from 1 to 99 must have appeared before commit became
        // possible.
        assertTrue(statuses.stream().anyMatch(s -> s.matches("Progress : [1-9][0-9]?")));
        // Before commit, bud 0 still reports its old version, so the new image has not taken
        // effect yet.
        assertEquals("1.4.0", earbud.bud(0).firmwareVersion);
        // the user commits once the update's last state query is through
        TestLink.waitFor(() -> engine.get(engine.size() - 1).startsWith("onMessageReceived Completed"));
        click(R.id.btnCommit);
        awaitStatus("FOTA Succeed");
        // the agent's channel is unknown, so it counts as the left earbud
        assertEquals("L-3.0", earbud.bud(0).firmwareVersion);
        assertEquals("R-3.0", earbud.bud(1).firmwareVersion);
        // After success the running task is cleared, which reopens the other upgrade pages.
        assertNull(activity.getRunningTask());
    }

    @Test
    public void oneClickUpdatesTheEarbud() {
        open(R.id.btn155xOneClickSingle);
        assertFalse(shown(R.id.buttonRightBinPicker));
        pick(R.id.buttonLeftBinPicker, "FotaPackage.bin", FotaManager2Test.image("2.0.0", 8000));
        click(R.id.buttonStart);
        awaitStatus("FOTA Succeed");
        assertEquals("2.0.0", earbud.bud(0).firmwareVersion);
        assertEquals("1.0.0", earbud.bud(1).firmwareVersion);
    }

    @Test
    public void twsOneClickUpdatesBothEarbuds() {
        open(R.id.btn155xOneClickMCSync);
        pickLeftAndRight("L-4.0", "R-4.0");
        click(R.id.buttonStart);
        awaitStatus("FOTA Succeed");
        assertEquals("L-4.0", earbud.bud(0).firmwareVersion);
        assertEquals("R-4.0", earbud.bud(1).firmwareVersion);
    }

    @Test
    public void nvrScriptIsRestored() {
        open(R.id.btnRestoreNVR);
        // Each script line gives an NV key after &xx and its hex bytes after "="; both keys must
        // end up in bud 0's NV.
        pick(R.id.buttonLeftBinPicker, "restore.nvr", "&xxF2E7 = 0A 0B 0C\n&xx3A01 = 01\n".getBytes(StandardCharsets.US_ASCII));
        click(R.id.buttonStart);
        awaitStatus("Completed:DetachReset");
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C}, earbud.bud(0).nv.get(0xF2E7));
        assertArrayEquals(new byte[]{1}, earbud.bud(0).nv.get(0x3A01));
        assertNull(activity.getRunningTask());
    }

    @Test
    public void missingFileIsRefused() {
        open(R.id.btn155xOneClickMCSync);
        pick(R.id.buttonLeftBinPicker, "left.bin", FotaManager2Test.image("L-5.0", 2000));
        ((EditText) view(R.id.editTextRightBinPath)).setText("/sdcard/right.bin");
        click(R.id.buttonStart);
        // The refusal is shown on the page and also logged with the page name in front. The start
        // button stays enabled and no task is recorded, so the user can try again.
        assertEquals("文件不存在: /sdcard/right.bin", text(R.id.textViewError));
        assertTrue(messages().contains("TWS一键升级: 文件不存在: /sdcard/right.bin"));
        assertTrue(view(R.id.buttonStart).isEnabled());
        assertNull(activity.getRunningTask());
        assertEquals(0xFFFF, earbud.bud(1).fota.state);
    }
}
