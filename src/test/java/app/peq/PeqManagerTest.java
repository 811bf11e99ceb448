package app.peq;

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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.link.SppConfig;
import app.peq.model.PeqBand;
import app.peq.model.PeqBandSet;
import app.peq.model.PeqUiExtData;
import bt.core.linker.BluetoothLinker;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class PeqManagerTest {
    static final String ADDR = "00:11:22:33:44:99";
    static final int RECORDS = 0xF278;
    static final int RUNNING = 0xF279;
    static final int BACKUP = 0xF27A;
    StandInEarbud earbud;
    BluetoothLinker linker;
    PeqManager peq;
    /**
     * Every callback, as "done <command>", "error <command>", "timeout <stage>", "ui", "ext" or
     * "backup".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    volatile PeqBandSet uiData;
    volatile PeqUiExtData uiExtData;
    /**
     * The 1-based record a loaded backup resets, as PeqController does.
     */
    volatile int resetIndex;

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        peq = new PeqManager(ADDR, TestLink.connectSpp(linker, ADDR), new SppConfig(ADDR));
        peq.setReopenFlag(true);
        peq.registerCallback("test", new PeqCallback() {
            @Override
            public void onResponseTimeout(String stageName) {
                calls.add("timeout " + stageName);
            }

            @Override
            public void onLoadPeqUiData(PeqBandSet bandSet) {
                uiData = bandSet;
                calls.add("ui");
            }

            @Override
            public void onLoadPeqUiExtData(PeqUiExtData data) {
                uiExtData = data;
                calls.add("ext");
            }

            @Override
            public void onLoadBackupPeqSubContent() {
                calls.add("backup");
                peq.resetPeqSetting(resetIndex, PeqManager.PeqRole.DUAL);
            }

            @Override
            public void onActionCompleted(PeqManager.PeqCommand action) {
                calls.add("done " + action);
            }

            @Override
            public void onActionError(PeqManager.PeqCommand action) {
                calls.add("error " + action);
            }
        });
    }

    @After
    public void tearDown() {
        peq.destroy();
        linker.releaseAllResources();
    }

    /**
     * Runs one command and waits until it reports done.
     */
    void run(Runnable command, String done) {
        calls.clear();
        command.run();
        TestLink.waitFor(() -> calls.contains(done)
                || calls.stream().anyMatch(c -> c.startsWith("error") || c.startsWith("timeout")));
        assertTrue(calls.toString(), calls.contains(done));
    }

    /**
     * Reads the record list and running index; the records' categories.
     */
    List<Integer> readAll() {
        run(peq::getEqSettingFlow, "done GetEqSetting");
        peq.parseEqRecordList();
        return peq.peqData.getRecordList().stream().map(r -> r.categoryId).toList();
    }

    @Test
    public void selectByGroupIndex() {
        run(() -> peq.setPeqGroupIndex((byte) 3), "done SetPEQGroupIdx");
        assertEquals(3, peq.getPeqStatus());
        assertArrayEquals(new byte[]{3}, earbud.bud(0).nv.get(RUNNING));
        readAll();
        assertEquals(3, peq.getPeqStatus());
    }
}
