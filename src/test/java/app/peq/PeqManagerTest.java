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
    // Volatile so the test thread sees what the callbacks store while it waits in
    // TestLink.waitFor.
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
                // Loading the backup does not finish the action by itself; the reset started here
                // is what later reports done ResetPEQSetting.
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
        // The wait also ends on any error or timeout, so a failed command fails the assertion
        // below at once instead of waiting for the full wait time. The assertion message lists
        // every recorded call.
        TestLink.waitFor(() -> calls.contains(done)
                || calls.stream().anyMatch(c -> c.startsWith("error") || c.startsWith("timeout")));
        assertTrue(calls.toString(), calls.contains(done));
    }

    /**
     * Reads the record list and running index; the records' categories.
     */
    List<Integer> readAll() {
        run(peq::getEqSettingFlow, "done GetEqSetting");
        // The flow only fetches the raw list; parsing fills peqData, and the records' category ids
        // then come out in list order.
        peq.parseEqRecordList();
        return peq.peqData.getRecordList().stream().map(r -> r.categoryId).toList();
    }

    @Test
    public void readAllSettings() {
        assertEquals(List.of(1, 2, 3, 101, 102, 103, 104), readAll());
        assertEquals(1, peq.getPeqStatus());
        for (int slot = 0; slot < 4; slot++) {
            // The custom slots are records 3 to 6. Slot n holds one enabled band at 1000·(n+1) Hz
            // with Q 1 and gain n+1; for example, slot 2 is 3000 Hz with gain 3.
            int uiIndex = peq.peqData.getRecord(3 + slot).uiIndex;
            run(() -> peq.loadUiData(uiIndex, PeqManager.PeqRole.DUAL), "done LoadUiData");
            PeqBand band = uiData.getBands().get(0);
            assertTrue(band.isEnabled());
            assertEquals(1000f * (slot + 1), band.getFrequency(), 0);
            assertEquals(1f, band.getQValue(), 0);
            assertEquals(slot + 1f, band.getGainValue(), 0);
            assertEquals(101 + slot, uiExtData.getCategoryId());
            assertEquals(1, uiExtData.getBandCount());
        }
    }

    @Test
    public void selectByGroupIndex() {
        run(() -> peq.setPeqGroupIndex((byte) 3), "done SetPEQGroupIdx");
        assertEquals(3, peq.getPeqStatus());
        // The new index is written to bud 0's running key as one byte. Reading everything again
        // must keep it, so the status comes from the device and not only from a cached value.
        assertArrayEquals(new byte[]{3}, earbud.bud(0).nv.get(RUNNING));
        readAll();
        assertEquals(3, peq.getPeqStatus());
    }

    @Test
    public void failedSelectLeavesNoStageQueued() {
        calls.clear();
        // 99 is past the seven records, and the test expects an error that leaves no stage behind
        // in the queue.
        peq.setPeqGroupIndex((byte) 99);
        TestLink.waitFor(() -> calls.contains("error SetPEQGroupIdx"));
        assertTrue(peq.peqData.stageQueue.isEmpty());
    }

    @Test
    public void writeCustomEq() {
        readAll();
        byte position = (byte) peq.peqData.findRecordIndex(102);
        // The band set always has ten entries; only the first two are enabled, a boost and a cut,
        // and the other eight are zeroed.
        PeqBand[] bands = new PeqBand[10];
        bands[0] = new PeqBand(100f, 50f, 6f, (byte) 1);
        bands[1] = new PeqBand(4000f, 2000f, -3f, (byte) 1);
        for (int i = 2; i < bands.length; i++) {
            bands[i] = new PeqBand(0f, 0f, 0f, (byte) 0);
        }
        PeqBandSet set = new PeqBandSet(bands);
        PeqUiExtData ext = new PeqUiExtData();
        ext.setCategoryId(102);
        ext.setIndex(position);
        ext.setSampleRates(0x18);
        ext.setBandCount((short) 2);
        // The position passed here is also the one expected as the running status afterwards.
        run(() -> peq.updateAndSave(1, set, ext, PeqManager.PeqRole.DUAL, true, position), "done UpdateAndSave");

        // pushed in real time: [2 blocks][00 00], per rate [rate LE32][10][b0 b1 b2 a1 a2 per band]
        byte[] coef = earbud.bud(0).peq.realtimeCoef;
        ByteBuffer buf = ByteBuffer.wrap(coef).order(ByteOrder.LITTLE_ENDIAN);
        // For two rate blocks with two bands each: 2 + 2 header bytes, then per block 4 rate
        // bytes, 2 count bytes and 10 coefficients of 2 bytes, giving 4 + 2·(6 + 20) = 56 bytes.
        assertEquals(4 + 2 * (6 + 20), coef.length);
        assertEquals(2, buf.getShort());
        buf.getShort();
        Set<Integer> rates = new HashSet<>();
        for (int block = 0; block < 2; block++) {
            rates.add(buf.getInt());
            assertEquals(10, buf.getShort());
            short[] c = new short[10];
            for (int i = 0; i < c.length; i++) {
                c[i] = buf.getShort();
            }
            // a peaking biquad has b1 == a1; the boost has b0 > 1.0, the cut b0 < 1.0 (Q2.13)
            assertEquals(c[1], c[3]);
            assertEquals(c[6], c[8]);
            // In Q2.13, 8192 is 1.0. c[0] is the boost band's b0 and must be above it; c[5] is the
            // cut band's b0 and must be below it.
            assertTrue(c[0] > 8192);
            assertTrue(c[5] < 8192);
        }
        assertEquals(Set.of(44100, 48000), rates);
        // saved for device and partner
        for (int role = 0; role < 2; role++) {
            // Each role's NV must hold the same coefficients that were pushed in real time, the UI
            // bytes and ext bytes given to updateAndSave, and the same record list as bud 0.
            assertArrayEquals(coef, earbud.bud(role).nv.get(0xF27D));
            assertArrayEquals(set.getUiBytes(), earbud.bud(role).nv.get(0xF281));
            assertArrayEquals(ext.getBytes(), earbud.bud(role).nv.get(0xF285));
            assertArrayEquals(earbud.bud(0).nv.get(RECORDS), earbud.bud(role).nv.get(RECORDS));
        }
        assertEquals(position, peq.getPeqStatus());
        assertArrayEquals(new byte[]{position}, earbud.bud(0).nv.get(RUNNING));
        // read back
        run(() -> peq.loadUiData(1, PeqManager.PeqRole.DUAL), "done LoadUiData");
        assertArrayEquals(set.getUiBytes(), uiData.getUiBytes());
        assertArrayEquals(ext.getBytes(), uiExtData.getBytes());
    }

    @Test
    public void resetCustomEqFromBackup() {
        // the record of custom slot 0, at position 4, now names preset key F273
        byte[] list = earbud.bud(0).nv.get(RECORDS).clone();
        // The list has a 2-byte header and 6-byte records, so this is byte 4 of the fourth record
        // (position 4). After the change, readAll shows category 4 at that position instead of
        // 101.
        list[2 + 3 * 6 + 4] = 0x73;
        earbud.bud(0).nv.put(RECORDS, list);
        assertEquals(List.of(1, 2, 3, 4, 102, 103, 104), readAll());

        resetIndex = 4;
        // The stop sequence loads the backup, and the backup callback resets position 4, so both
        // the backup call and the reset's completion are expected.
        run(peq::queueStop, "done ResetPEQSetting");
        assertTrue(calls.contains("backup"));
        assertEquals(4, peq.getPeqStatus());
        for (int role = 0; role < 2; role++) {
            // After the reset, both buds' record lists must equal bud 0's backup copy, which
            // brings back the original seven categories.
            assertArrayEquals(earbud.bud(0).nv.get(BACKUP), earbud.bud(role).nv.get(RECORDS));
        }
        assertEquals(List.of(1, 2, 3, 101, 102, 103, 104), readAll());
    }

    @Test
    public void swapRecords() {
        // custom 101 (position 4) takes over position 2 and leaves its own
        assertEquals(List.of(1, 2, 3, 101, 102, 103, 104), readAll());
        // Moving 101 into position 2 removes its old entry, so seven records become six, and
        // position 2 becomes the running one on both buds.
        run(() -> peq.swapPeqGroups(101, 2), "done ReplacePEQSetting");
        assertEquals(2, peq.getPeqStatus());
        assertArrayEquals(new byte[]{2}, earbud.bud(0).nv.get(RUNNING));
        assertArrayEquals(earbud.bud(0).nv.get(RECORDS), earbud.bud(1).nv.get(RECORDS));
        assertEquals(List.of(1, 101, 3, 102, 103, 104), readAll());
    }
}
