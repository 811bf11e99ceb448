package com.lorvevel.utapp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import com.biaoho.utapp.sdp.R;

import earbud.DumpDevice;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudGatt;
import earbud.ShadowEarbudSocket;
import earbud.TestLink;

/**
 * The messages, logs and dumps pages: 信息, 异常日志, 在线日志, 日志配置, 双麦测试 and 主动降噪.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class, ShadowEarbudGatt.class})
public class LogPagesTest extends AppScreen {
    /**
     * Where the pages write, Documents/Acme/Dump/<chip type>; the stand-in is an AB1562.
     */
    static File folder() {
        // The folder lies under the public Documents directory, named after the chip type.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Acme/Dump/AB1562");
    }

    static byte[] read(File file) {
        try {
            // A missing file reads as zero bytes instead of throwing, so a waitFor condition can
            // poll a file that has not been written yet.
            return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static File file(String prefix) {
        // The pages add a variable part to file names, so a file is found by its prefix. listFiles
        // returns null when the folder is missing.
        File[] files = folder().listFiles((dir, name) -> name.startsWith(prefix));
        // With no match, a File that does not exist is returned, so read gives zero bytes and
        // exists() is false.
        return files == null || files.length == 0 ? new File("none") : files[0];
    }

    /**
     * The view in the page shown, where the 双麦测试 and 主动降噪 pages share their ids.
     */
    @Override
    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        MainActivity.Page page = activity.getCurrentPage();
        // The current page's fragment view is searched first; if there is no page, no view, or no
        // match, the activity's lookup is used.
        View root = page == null ? null : activity.getController().getFragment(page).getView();
        View found = root == null ? null : root.findViewById(id);
        return found != null ? (T) found : super.view(id);
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void clickUntil(int button, int textView, String expected) {
        click(button);
        TestLink.waitFor(() -> text(textView).equals(expected));
    }

    @Test
    public void messagePageOpenedFromActionBarListsStatusChanges() {
        connect();
        click(R.id.btnDisconnect);
        TestLink.waitFor(() -> shown(R.id.btnConnect));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("\u4fe1\u606f", menu.getItem(0).getTitle());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        idle();
        // The page is opened through the first options-menu item after a disconnect, so the status
        // lines up to the disconnect have been written by then.
        TestLink.waitFor(() -> text(R.id.textViewMessagePage).contains("\u8bbe\u5907\u5904\u4e8e\u8131\u673a\u72b6\u6001"));
        String page = text(R.id.textViewMessagePage);
        assertTrue(page.contains("GENERAL: \u661f\u8054\u8bbe\u5907\u5df2\u5c31\u7eea/"));
        for (String line : new String[]{"CONNECTION: \u6b63\u5728\u8054\u673a\uff0c\u8bf7\u7a0d\u540e\u2026\u2026",
                "CONNECTION: \u8054\u673a\u4e2d\u2026\u2026", "CONNECTION: \u5df2\u7ecf\u4e0e\u8bbe\u5907\u6210\u529f\u8054\u673a",
                "CONNECTION: \u8bbe\u5907\u5904\u4e8e\u8131\u673a\u72b6\u6001"}) {
            // Each connection status must appear as a whole line ending in a newline, not merely
            // as part of a longer line.
            assertTrue(line, page.contains(line + "\n"));
        }
        activity.onBackPressed();
        idle();
        // Going back leaves the message page and shows the main screen's connect button.
        assertTrue(shown(R.id.btnConnect));
    }

    @Test
    public void exceptionLogEnabledDisabledAndRetrieved() {
        // The crash's reason and timestamp become the dump file name, with the slashes, space and
        // colons of the timestamp dropped.
        earbud.dump.crash("assert_fail", "2024/05/06 07:08:09");
        connect();
        click(R.id.btnGallaTor);
        clickUntil(R.id.btnGallatorOn, R.id.textViewGallator, "\u5f02\u5e38\u65e5\u5fd7: \u5f00\u542f");
        // Turning the log on and then off sets and clears the first byte of the mini-dump NV key.
        assertEquals(8, earbud.bud(0).nv.get(DumpDevice.NV_MINI_DUMP_1562)[0]);
        clickUntil(R.id.btnGallatorOff, R.id.textViewGallator, "\u5f02\u5e38\u65e5\u5fd7: \u5173\u95ed");
        assertEquals(0, earbud.bud(0).nv.get(DumpDevice.NV_MINI_DUMP_1562)[0]);
        List<String> shown = texts(R.id.textViewGallator);
        click(R.id.btnGallatorDump);
        click(R.id.btnBootReason);
        String reason = "\u91cd\u542f\u539f\u56e0: " + DumpDevice.BOOT_EXCEPTION;
        String saved = "\u5df2\u4fdd\u5b58 AB1562/ExceptionLog_assert_fail_20240506070809.bin";
        TestLink.waitFor(() -> shown.contains(reason) && shown.contains(saved));
        // the boot reason, the dump's three pages as its progress and its file, each under its label
        assertEquals(5, shown.size());
        assertEquals(3, shown.stream().filter(text -> text.startsWith("\u8bfb\u53d6\u4e2d: ")).count());
        assertArrayEquals(earbud.dump.dumps[0], read(new File(folder(), "ExceptionLog_assert_fail_20240506070809.bin")));
    }

    @Test
    public void emptyExceptionLogEndsTheRetrievalWithNothingSaved() {
        connect();
        click(R.id.btnGallaTor);
        clickUntil(R.id.btnGallatorDump, R.id.textViewGallator, "\u65e0\u5f02\u5e38\u65e5\u5fd7");
        // With no crash stored, the retrieval ends with its empty-log message and no ExceptionLog
        // file is written.
        assertFalse(file("ExceptionLog").exists());
    }

    @Test
    public void onlineLogRowsChangedAndStreamWrittenAndShown() {
        earbud.dump.log.add(new DumpDevice.LogLine(0, 1, "boot done"));
        earbud.dump.log.add(new DumpDevice.LogLine(1, 3, "bt lost"));
        earbud.dump.log.add(new DumpDevice.LogLine(2, 1, "audio info"));
        earbud.dump.log.add(new DumpDevice.LogLine(2, 3, "codec error"));
        connect();
        click(R.id.btnOnlineDump);
        click(R.id.btnReadModules);
        LinearLayout rows = view(R.id.linearLayoutModules);
        // Three module rows are expected; row 1 must be the module labelled "1 : BT".
        TestLink.waitFor(() -> rows.getChildCount() == 3);
        OnlineLogItemView bt = (OnlineLogItemView) rows.getChildAt(1);
        OnlineLogItemView audio = (OnlineLogItemView) rows.getChildAt(2);
        assertEquals("1 : BT", bt.logSwitch.getText().toString());
        audio.levelSpinner.setSelection(2);
        TestLink.waitFor(() -> earbud.dump.modules.get(2).level == 2);
        bt.logSwitch.performClick();
        TestLink.waitFor(() -> earbud.dump.modules.get(1).state == 1);
        click(R.id.btnOnlineLogStart);
        // Only after both changes is streaming started, so the shown and saved lines must follow
        // them: "bt lost" and "audio info" are left out, and "codec error" from the same module as
        // "audio info" is kept.
        TestLink.waitFor(() -> text(R.id.textViewOnlineLog).contains("codec error"));
        String shown = text(R.id.textViewOnlineLog);
        assertTrue(shown.contains("boot done"));
        assertFalse(shown.contains("bt lost"));
        assertFalse(shown.contains("audio info"));
        click(R.id.btnOnlineLogStop);
        // Stopping writes the stream to OnlineLog.log and reports the saved path as the last line.
        assertTrue(text(R.id.textViewOnlineLog).endsWith("\u5df2\u4fdd\u5b58 AB1562/OnlineLog.log\n"));
        String written = new String(read(new File(folder(), "OnlineLog.log")));
        assertTrue(written.contains("boot done") && written.contains("codec error") && !written.contains("bt lost"));
    }

    @Test
    public void offlineLogAndCpuFilterChangedAndReadBack() {
        connect();
        click(R.id.btnLogConfig);
        clickUntil(R.id.btnOfflineLogOn, R.id.textViewLogConfig, "\u79bb\u7ebf\u65e5\u5fd7: \u5f00\u542f");
        // Turning offline logging on and off writes the first byte of the offline-log NV key, and
        // both values are checked.
        assertEquals(0x21, earbud.bud(0).nv.get(DumpDevice.NV_OFFLINE_LOG)[0]);
        clickUntil(R.id.btnOfflineLogOff, R.id.textViewLogConfig, "\u79bb\u7ebf\u65e5\u5fd7: \u5173\u95ed");
        assertEquals(0x01, earbud.bud(0).nv.get(DumpDevice.NV_OFFLINE_LOG)[0]);
        // Pressing set with empty fields only prompts for values; the second press sends CPU 1
        // with logging recorded and level 2.
        clickUntil(R.id.btnCpuFilterSet, R.id.textViewLogConfig, "\u8bf7\u8f93\u5165\u6570\u503c");
        type(R.id.editTextCpuId, "1");
        ((CheckBox) view(R.id.checkBoxRecordLog)).setChecked(true);
        type(R.id.editTextCpuLogLevel, "2");
        clickUntil(R.id.btnCpuFilterSet, R.id.textViewLogConfig, "SetCpuFilter OK");
        clickUntil(R.id.btnCpuFilterSave, R.id.textViewLogConfig, "SaveCpuFilter OK");
        // The saved filter for CPU 1 must be 0x12 after record 1 and level 2 were set.
        assertEquals(0x12, earbud.dump.savedCpuFilters[1]);
        clickUntil(R.id.btnCpuFilterRead, R.id.textViewLogConfig, "CPU 1: \u8bb0\u5f55\u65e5\u5fd7 1, \u7b49\u7ea7 2");
        clickUntil(R.id.btnBuildInfo, R.id.textViewLogConfig, "\u5df2\u4fdd\u5b58 AB1562/version.txt");
        assertEquals("CPU ID: 1\nCPU name: CM4\nSDK version: SDK 1.2.0\nBuild time: 2024/05/06 07:08:09\n",
                new String(read(new File(folder(), "version.txt"))));
    }

    /**
     * The page at the button dumps the earbud's voice into <name>_MainMic_ and <name>_<reference>_
     * files.
     */
    void voiceDump(int button, String name, String reference) {
        click(button);
        click(R.id.btnVoiceDumpStart);
        // 16 bytes is all 8 reference samples at 2 bytes each, so the wait ends when the whole
        // dump has been written.
        TestLink.waitFor(() -> read(file(name + reference)).length == 16);
        click(R.id.btnVoiceDumpStop);
        TestLink.waitFor(() -> text(R.id.textViewVoiceDump).equals("\u72b6\u6001\u83b7\u53d6\u6210\u529f\n\u5df2\u4fdd\u5b58 AB1562/" + name + "_*.pcm"));
        // Samples are saved as 16-bit little-endian values, so 1 becomes 01 00 and -2 becomes FE
        // FF, which appears here as -2, -1.
        assertArrayEquals(new byte[]{1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0}, read(file(name + "_MainMic_")));
        assertArrayEquals(new byte[]{-1, -1, -2, -1, -3, -1, -4, -1, -5, -1, -6, -1, -7, -1, -8, -1}, read(file(name + reference)));
        activity.onBackPressed();
        idle();
    }

    @Test
    public void twoMicAndAncDumpsWrittenToPcmFiles() {
        // Both pages dump the same two sample arrays; only the page and the reference file's name
        // differ.
        earbud.dump.mainMic = new short[]{1, 2, 3, 4, 5, 6, 7, 8};
        earbud.dump.refMic = new short[]{-1, -2, -3, -4, -5, -6, -7, -8};
        connect();
        voiceDump(R.id.btnTwoMicDump, "TwoMic", "_RefMic_");
        voiceDump(R.id.btnAncDump, "Anc", "_EchoRef_");
    }

    /**
     * An ANC filter (ANC2) and a pass-through filter (PassThrough2), each with its gain.
     */
    @Test
    public void ancSetAndReadBack() {
        connect();
        click(R.id.btnAncDump);
        for (String[] set : new String[][]{{"2", "-3.5"}, {"6", "4.5"}}) {
            type(R.id.editTextAncFilter, set[0]);
            type(R.id.editTextAncGain, set[1]);
            String shown = "\u6ee4\u6ce2\u5668 " + set[0] + ", \u589e\u76ca " + set[1];
            // The page shows the same text after set and after read, so the read must return the
            // filter and gain that were just set.
            clickUntil(R.id.btnAncSet, R.id.textViewVoiceDump, shown);
            clickUntil(R.id.btnAncRead, R.id.textViewVoiceDump, shown);
        }
        assertEquals(10, earbud.bud(0).ancFilter);
        assertEquals(-350, earbud.bud(0).ancGain);
        assertEquals(450, earbud.bud(0).passThruGain);
        type(R.id.editTextAncGain, "");
        // With the gain field empty, set sends nothing and shows the same input prompt that the
        // CPU filter page shows.
        click(R.id.btnAncSet);
        assertEquals("\u8bf7\u8f93\u5165\u6570\u503c", text(R.id.textViewVoiceDump));
    }
}
