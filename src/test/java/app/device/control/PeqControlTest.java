/*
 * Tests the EQ control from DeviceControlManager.getPeqControl against an AB1562 earbud, reading
 * and writing the buds' NV entries directly to set up cases and check results. RECORDS is the NV
 * key of the record list that the category ids come from. 0xF279 holds the number of the record
 * that runs: writing 5 there makes category 102 the running setting. Most tests call readAll
 * first, because some operations on settings not yet read are cancelled.
 */
package app.device.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;

/**
 * The EQ jobs through DeviceControlManager.getPeqControl() against the stand-in earbud. One
 * PeqController serves every chip family.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class PeqControlTest {
    static final int RECORDS = 0xF278;
    StandInEarbud earbud;
    PEQControl peq;
    final ControlLink answers = new ControlLink();

    @Before
    public void setUp() {
        earbud = ControlLink.connect("00:11:22:33:77:01", "AB1562");
        peq = DeviceControlManager.getInstance().getPeqControl();
    }

    @After
    public void tearDown() {
        DeviceControlManager.getInstance().destroy();
    }

    /**
     * The category ids of the settings in an answer, in order.
     */
    static List<Integer> categories(String answer) {
        // Collects every categoryId=N in the answer text in order of appearance, keeping
        // duplicates.
        Matcher m = Pattern.compile("categoryId=(\\d+)").matcher(answer);
        return m.results().map(r -> Integer.parseInt(r.group(1))).toList();
    }

    // Fails the test unless the read succeeded, then gives the category ids in order.
    List<Integer> readAll() {
        peq.getAllEQSettings(answers);
        String all = answers.next();
        assertTrue(all, all.startsWith("read 状态获取成功 ["));
        return categories(all);
    }

    @Test
    public void getAll() {
        peq.getAllEQSettings(answers);
        String all = answers.next();
        // Seven settings in list order: 1, 2 and 3, then 101 to 104.
        assertEquals(List.of(1, 2, 3, 101, 102, 103, 104), categories(all));
        // custom slot 1: one band at 2000 Hz, Q 1, 2 dB, at 44.1 and 48 kHz
        assertTrue(all, all.contains("{categoryId=102, status=0, eqPayload={bandCount=1, iirParams=[{frequency=2000.0, gainValue=2.0,"));
        assertTrue(all, all.contains("allSampleRates=[44100, 48000]"));
    }

    @Test
    public void getRunning() {
        earbud.bud(0).nv.put(0xF279, new byte[]{5});
        peq.getRunningEQSetting(answers);
        String running = answers.next();
        // Record 5 is the category 102 setting, reported with status=1 as running.
        assertTrue(running, running.startsWith("read 状态获取成功 [{categoryId=102, status=1, eqPayload={bandCount=1, iirParams=[{frequency=2000.0"));
    }

    @Test
    public void setCustomAndSave() {
        readAll();
        LorvevelEQPayload payload = new LorvevelEQPayload();
        LorvevelEQPayload.EQIDParam band = new LorvevelEQPayload.EQIDParam();
        band.setFrequency(100f);
        band.setQValue(2f);
        band.setGainValue(6f);
        payload.setIirParams(List.of(band));
        payload.setBandCount(1);
        payload.setSampleRate(48000);
        // Sets category 103 with true as the third argument. Afterwards, record 6 runs, and both
        // buds hold the same 0xF282 entry.
        peq.setEQSetting(103, payload, true, answers);
        String set = answers.next();
        assertTrue(set, set.startsWith("changed 状态获取成功 [{categoryId=103, status=0, eqPayload={bandCount=1"));
        // record 6 (custom slot 2) runs, and both buds keep the new curve
        assertArrayEquals(new byte[]{6}, earbud.bud(0).nv.get(0xF279));
        assertArrayEquals(earbud.bud(0).nv.get(0xF282), earbud.bud(1).nv.get(0xF282));
        // Besides the stored record, bud 0 also received a non-empty realtime coefficient set.
        assertTrue(earbud.bud(0).peq.realtimeCoef.length > 0);
    }

    @Test
    public void resetFromBackup() {
        // the record at position 4 now names preset key F273, category 4
        byte[] list = earbud.bud(0).nv.get(RECORDS).clone();
        // Offset 2 + 3 * 6 + 4 = 24 is byte 4 of the fourth 6-byte record after 2 leading bytes.
        // The read below shows that entry turned from 101 into 4.
        list[2 + 3 * 6 + 4] = 0x73;
        earbud.bud(0).nv.put(RECORDS, list);
        assertEquals(List.of(1, 2, 3, 4, 102, 103, 104), readAll());
        peq.resetEQSetting(4, answers);
        assertEquals("changed 状态获取成功 null", answers.next());
        // After the reset, bud 1's record list must equal bud 0's 0xF27A entry, and the next read
        // shows 101 back in the fourth place.
        assertArrayEquals(earbud.bud(0).nv.get(0xF27A), earbud.bud(1).nv.get(RECORDS));
        assertEquals(List.of(1, 2, 3, 101, 102, 103, 104), readAll());
    }

    @Test
    public void replace() {
        readAll();
        // Replacing 2 with 101 moves 101 into 2's place and drops it from its own, so [1, 2, 3,
        // 101, 102, 103, 104] becomes the six entries [1, 101, 3, 102, 103, 104]. Both buds must
        // then hold the same record list.
        peq.replaceEQSetting(101, 2, answers);
        assertTrue(answers.next().startsWith("changed 状态获取成功"));
        assertArrayEquals(earbud.bud(0).nv.get(RECORDS), earbud.bud(1).nv.get(RECORDS));
        assertEquals(List.of(1, 101, 3, 102, 103, 104), readAll());
    }

    @Test
    public void replaceWithLaterSetting() {
        readAll();
        // Moving 102 onto 104: removing 102 from index 4 shifts 104 to index 5, and 102 takes that
        // index. The list becomes [1, 2, 3, 101, 103, 102].
        peq.replaceEQSetting(102, 104, answers);
        assertTrue(answers.next().startsWith("changed 状态获取成功"));
        // the moved record stands one before 104's old position, and runs
        assertArrayEquals(new byte[]{6}, earbud.bud(0).nv.get(0xF279));
        assertArrayEquals(earbud.bud(0).nv.get(RECORDS), earbud.bud(1).nv.get(RECORDS));
        assertEquals(List.of(1, 2, 3, 101, 103, 102), readAll());
    }

    @Test
    public void customSlotWithoutPayloadIsSelectedFromTheSettingsRead() {
        peq.getRunningEQSetting(answers);
        answers.next();
        // the records are known, their settings not yet
        peq.setEQSetting(102, null, false, answers);
        assertEquals("changed 操作已被取消 null", answers.next());
        readAll();
        // nothing to save
        peq.setEQSetting(102, null, true, answers);
        assertEquals("changed 操作已被取消 null", answers.next());
        // Once readAll has supplied the settings, the same call succeeds and makes record 5, the
        // 102 setting, the running one.
        peq.setEQSetting(102, null, false, answers);
        String set = answers.next();
        assertTrue(set, set.startsWith("changed 状态获取成功 [{categoryId=102"));
        assertArrayEquals(new byte[]{5}, earbud.bud(0).nv.get(0xF279));
    }

    @Test
    public void replaceOfAnUnknownSettingIsCancelled() {
        readAll();
        // Category 4 is not in the list read, so the replace is cancelled.
        peq.replaceEQSetting(4, 2, answers);
        assertEquals("changed 操作已被取消 null", answers.next());
    }

    @Test
    public void replaceBeforeAnySettingsReadOrOfAPreset() {
        peq.getRunningEQSetting(answers);
        answers.next();
        // Only the running setting has been read here, yet the replace succeeds and gives the same
        // six entries as after a full read.
        peq.replaceEQSetting(101, 2, answers);
        assertTrue(answers.next().startsWith("changed 状态获取成功"));
        assertEquals(List.of(1, 101, 3, 102, 103, 104), readAll());
        // a preset's settings hold no curve
        peq.replaceEQSetting(3, 103, answers);
        assertTrue(answers.next().startsWith("changed 状态获取成功"));
        // From [1, 101, 3, 102, 103, 104], replacing 3 with 103 leaves five entries: 3 is gone,
        // 102 moves up, and category 4 stands where 103 stood.
        assertEquals(List.of(1, 101, 102, 4, 104), readAll());
    }
}
