package com.lorvevel.utapp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.biaoho.utapp.sdp.R;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudGatt;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class, ShadowEarbudGatt.class})
public class MenuPageTest extends AppScreen {
    // Every menu button that needs a live connection. The tests check that all of them are enabled
    // once connected and disabled again after a disconnect. btnOneClickDump is checked here but is
    // left out of the page map in eachMenuButtonOpensItsPage, since the dump tests drive it.
    static final int[] FUNCTION_BUTTONS = {R.id.btn155xOneClickSingle, R.id.btn155xOneClickMCSync,
            R.id.btnSingleFota, R.id.btnTwsFota, R.id.btnPeqUt, R.id.btnMmiUt, R.id.btnAntennaUt,
            R.id.btnKeyActionUt, R.id.btnTwoMicDump, R.id.btnAncDump, R.id.btnGallaTor,
            R.id.btnOnlineDump, R.id.btnRestoreNVR, R.id.btnCustomCmd, R.id.btnLogConfig,
            R.id.btnOneClickDump};

    // True while a BLE scan runs, judged by whether any LE scan callback is still registered with
    // the shadowed default adapter. Picking a device or a refused scan leaves the list empty.
    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    // Clicks a dialog button (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL), then idles so
    // the work the click posts has run before the caller asserts.
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Fills in the Set UUID dialog's name and UUID, and presses OK.
     */
    static void addUuid(String name, String uuid) {
        // The dialog is looked up fresh each time. A refused entry leaves the same dialog open
        // with its error line, which is why uuidRefusals can call this several times in a row.
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_uuid_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.editText_uuid)).setText(uuid);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    // Position 0 is not a stored entry: after a delete the spinner counts 3 items while UuidStore
    // holds 2, and positions 1 and 2 hold the predefined names.
    static Spinner uuidNames() {
        return dialog().findViewById(R.id.spinner_uuid_name);
    }

    static void selectUuidName(int position) {
        uuidNames().setSelection(position);
        // setSelection only posts the item-selected callback, so the main looper is idled 100 ms
        // for the dialog's selection listener to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void pairedEarbudPickedForSpp() {
        // Set UUID is enabled for an SPP pick only; scannedEarbudPickedForBle checks that it stays
        // disabled for BLE.
        pickPaired();
        assertTrue(view(R.id.btnConnect).isEnabled());
        assertTrue(view(R.id.btnSetUUID).isEnabled());
        // it offers the serial port service
        assertTrue(messages().contains("\u661f\u8054\u8bbe\u5907\u5df2\u5c31\u7eea/" + StandInEarbud.NAME));
    }

    /**
     * With nothing paired, the SPP list holds only its notice, which picks nothing.
     */
    @Test
    public void noticeOfNoPairedDevicePicksNothing() {
        // Emptying the bonded set before choosing SPP leaves the picker with no device rows, so
        // item 0 is the notice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        click(R.id.radioButton_PHY_SPP);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertFalse(view(R.id.btnConnect).isEnabled());
    }

    @Test
    public void scannedEarbudPickedForBle() {
        click(R.id.radioButton_PHY_BLE);
        assertTrue(scanning());
        earbud.advertise();
        idle();
        AlertDialog picker = dialog();
        // A row reads the device name, a newline, then the address.
        assertEquals(StandInEarbud.NAME + "\n" + ADDR, picker.getListView().getAdapter().getItem(0));
        shadowOf(picker).clickOnItem(0);
        idle();
        assertTrue(view(R.id.btnConnect).isEnabled());
        assertFalse(view(R.id.btnSetUUID).isEnabled());
        // Picking a row also stops the scan.
        assertFalse(scanning());
    }

    @Test
    public void atMostThreeScansIn30Seconds() {
        // Three scans, each cancelled with the negative button, use up the allowance. All four
        // taps fall within one 30-second window, so the fourth is refused with a message dialog
        // and no scan starts.
        for (int i = 0; i < 3; i++) {
            click(R.id.radioButton_PHY_BLE);
            press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        }
        click(R.id.radioButton_PHY_BLE);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("30\u79d2\u5185\u8bf7\u52ff\u8d85\u8fc73\u6b21"));
        assertFalse(scanning());
    }

    @Test
    public void uuidAddedSelectedAndDeleted() {
        pickPaired();
        click(R.id.btnSetUUID);
        // The UUID is typed as 32 bare lower-case hex digits. When the dialog is reopened it shows
        // them grouped 8-4-4-4-12 with dashes and upper-cased, e.g. e7d7f7d9... becomes
        // E7D7F7D9-8551-..., and DeviceConnectFragment.getUuid() returns the same value.
        addUuid("Buds X", "e7d7f7d985514401909919cc101a0dd2");
        click(R.id.btnSetUUID);
        assertEquals("Buds X", uuidNames().getSelectedItem());
        assertEquals("E7D7F7D9-8551-4401-9099-19CC101A0DD2", dialogText(R.id.editText_uuid));
        assertEquals("E7D7F7D9-8551-4401-9099-19CC101A0DD2", DeviceConnectFragment.getUuid().toString().toUpperCase());

        // Position 2 is the second predefined name. Pressing OK makes it current, so reopening the
        // dialog shows it selected.
        selectUuidName(2);
        assertEquals("Nexlink Pro", uuidNames().getSelectedItem());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(R.id.btnSetUUID);
        assertEquals("Nexlink Pro", uuidNames().getSelectedItem());

        // Position 3 is the name added above. Deleting it with the neutral button removes it from
        // the store and moves the selection to position 1.
        selectUuidName(3);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // the first entry is in use now
        assertTrue(dialogText(R.id.textView_add_uuid_errorMsg).contains("\u8bbe\u7f6e AirPods Pro"));
        assertEquals("AirPods Pro", uuidNames().getSelectedItem());
        assertEquals(3, uuidNames().getCount());
        // The stored list is back to the two predefined entries.
        assertEquals(2, UuidStore.loadEntries(activity).size());
    }

    @Test
    public void uuidRefusals() {
        pickPaired();
        click(R.id.btnSetUUID);
        // Every refused add keeps the dialog open with a message and stores nothing, so the final
        // size of 2 still holds.
        addUuid("", "e7d7f7d985514401909919cc101a0dd2");
        assertEquals("\u540d\u79f0\u4e3a\u7a7a\u3002", dialogText(R.id.textView_add_uuid_errorMsg).trim());
        // Names are matched ignoring case: a lower-case copy of a predefined name is refused as a
        // duplicate.
        addUuid("airpods pro", "e7d7f7d985514401909919cc101a0dd2");
        assertEquals("\u540d\u79f0\u91cd\u590d\u3002", dialogText(R.id.textView_add_uuid_errorMsg).trim());
        // 32 characters, but not all hex digits
        addUuid("Buds X", "e7d7f7d985514401909919cc101a0dzz");
        assertEquals("\u540d\u79f0\u683c\u5f0f\u65e0\u6548\u3002", dialogText(R.id.textView_add_uuid_errorMsg).trim());
        // A 12-digit value gets the same message as the non-hex one.
        addUuid("Buds X", "e7d7f7d98551");
        assertEquals("\u540d\u79f0\u683c\u5f0f\u65e0\u6548\u3002", dialogText(R.id.textView_add_uuid_errorMsg).trim());

        // neither predefined entry can be deleted
        selectUuidName(1);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // The refusal quotes the selected entry's name.
        assertTrue(dialogText(R.id.textView_add_uuid_errorMsg).contains("\"AirPods Pro\""));
        selectUuidName(2);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialogText(R.id.textView_add_uuid_errorMsg).contains("\"Nexlink Pro\""));
        assertEquals(2, UuidStore.loadEntries(activity).size());
    }

    @Test
    public void connectedOverSppAfterTheChipCheck() {
        connect();
        assertTrue(messages().contains("\u5df2\u7ecf\u4e0e\u8bbe\u5907\u6210\u529f\u8054\u673a"));
        assertFalse(shown(R.id.btnConnect));
        assertFalse(view(R.id.btnSetUUID).isEnabled());
        assertFalse(view(R.id.radioButton_PHY_BLE).isEnabled());
        for (int id : FUNCTION_BUTTONS) {
            assertTrue(view(id).isEnabled());
        }
        assertEquals("\u82af\u7247\u6821\u9a8c\u901a\u8fc7\uff1aAB1562", activity.getController().getCommander().getChipResult());
    }

    @Test
    public void disconnected() {
        connect();
        click(R.id.btnDisconnect);
        TestLink.waitFor(() -> shown(R.id.btnConnect));
        assertTrue(view(R.id.btnConnect).isEnabled());
        assertTrue(view(R.id.btnSetUUID).isEnabled());
        for (int id : FUNCTION_BUTTONS) {
            assertFalse(view(id).isEnabled());
        }
        assertFalse(earbud.isSppLinkOpen());
    }

    /**
     * The user taps Connect while the earbud is out of range, and again once it is back.
     */
    void connectWhileAwayThenBack() {
        // The first tap fails against the absent earbud. Waiting for Connect to be re-enabled
        // marks the end of that failed attempt before the earbud returns.
        click(R.id.btnConnect);
        TestLink.waitFor(() -> view(R.id.btnConnect).isEnabled());
        earbud.comeBackInRange(activity);
        click(R.id.btnConnect);
        TestLink.waitFor(() -> shown(R.id.btnDisconnect));
        // The chip check must also pass on a link opened by a retry.
        assertEquals("\u82af\u7247\u6821\u9a8c\u901a\u8fc7\uff1aAB1562", activity.getController().getCommander().getChipResult());
    }

    @Test
    public void connectsOnceBackAfterAConnectWhileOutOfRange() {
        // The earbud is out of range before the pick, so the very first attempt fails.
        earbud.goOutOfRange();
        pickPaired();
        connectWhileAwayThenBack();
        // the connected earbud goes away
        earbud.goOutOfRange();
        // Losing the link shows Connect again, and the same fail-then-retry sequence must work a
        // second time.
        TestLink.waitFor(() -> shown(R.id.btnConnect));
        connectWhileAwayThenBack();
    }

    @Test
    public void eachMenuButtonOpensItsPage() {
        // LinkedHashMap keeps the click order fixed. Each Page name also serves as the expected
        // activity title.
        Map<Integer, MainActivity.Page> pages = new LinkedHashMap<>();
        pages.put(R.id.btn155xOneClickSingle, MainActivity.Page.一键升级);
        pages.put(R.id.btn155xOneClickMCSync, MainActivity.Page.TWS一键升级);
        pages.put(R.id.btnSingleFota, MainActivity.Page.单项升级);
        pages.put(R.id.btnTwsFota, MainActivity.Page.同步升级);
        pages.put(R.id.btnPeqUt, MainActivity.Page.均衡器);
        pages.put(R.id.btnMmiUt, MainActivity.Page.设备信息);
        pages.put(R.id.btnAntennaUt, MainActivity.Page.耳机天线);
        pages.put(R.id.btnKeyActionUt, MainActivity.Page.手势配置);
        pages.put(R.id.btnTwoMicDump, MainActivity.Page.双麦测试);
        pages.put(R.id.btnAncDump, MainActivity.Page.主动降噪);
        pages.put(R.id.btnGallaTor, MainActivity.Page.异常日志);
        pages.put(R.id.btnOnlineDump, MainActivity.Page.在线日志);
        pages.put(R.id.btnRestoreNVR, MainActivity.Page.恢复固件);
        pages.put(R.id.btnCustomCmd, MainActivity.Page.自定义命令);
        pages.put(R.id.btnLogConfig, MainActivity.Page.日志配置);
        connect();
        for (Map.Entry<Integer, MainActivity.Page> page : pages.entrySet()) {
            click(page.getKey());
            BaseFragment fragment = activity.getController().getFragment(page.getValue());
            // The page name is the assertion message, so a failure says which page did not show.
            assertTrue(page.getValue().name(), fragment.getView().isShown());
            assertFalse(shown(R.id.btnDisconnect));
            // Page.单项升级 is the only page whose title differs from its enum name.
            assertEquals(page.getValue() == MainActivity.Page.单项升级 ? "\u5355\u9879\u5347\u7ea7\u6a21\u5f0f"
                    : page.getValue().name(), activity.getTitle());
            // Back returns to the menu, where Disconnect must show again before the next button is
            // tried.
            activity.onBackPressed();
            idle();
            assertTrue(shown(R.id.btnDisconnect));
        }
    }

    /**
     * An offline log as the earbud keeps it: a header giving the reason (bytes 63-110) and the
     * time (bytes 111-158), then a page of records.
     */
    static byte[] offlineLog(String reason, String time) {
        // Two 256-byte pages. The first holds only the header, zero apart from the two ASCII
        // texts. The second is filled with i * 7 cut to a byte, e.g. index 256 gives 0 and index
        // 257 gives 7. A reason over 48 bytes would run into the time field.
        byte[] log = new byte[2 * 256];
        byte[] text = reason.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, log, 63, text.length);
        text = time.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, log, 111, text.length);
        for (int i = 256; i < log.length; i++) {
            log[i] = (byte) (i * 7);
        }
        return log;
    }

    void oneClickDump(String chip) throws Exception {
        // dumps[0] becomes the crash record written by crash(), which the exception log file must
        // match, and dumps[2] is the offline log. The dump counts as done once an OfflineLog file
        // name appears in the messages.
        earbud.setChipName(chip);
        earbud.dump.crash("assert_fail", "2024/05/06 07:08:09");
        earbud.dump.dumps[2] = offlineLog("power_off", "2024/05/07 08:09:10");
        connect();
        click(R.id.btnOneClickDump);
        TestLink.waitFor(() -> messages().contains("/OfflineLog_"));
        // Files go under the public Documents directory, in a Dump folder named for the chip. Each
        // file name joins the log kind, the reason and the time with its slashes, space and colons
        // dropped, giving a 14-digit stamp.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Acme/Dump/" + chip);
        assertTrue(messages().contains(chip + "/ExceptionLog_assert_fail_20240506070809.bin"));
        assertTrue(messages().contains(chip + "/OfflineLog_power_off_20240507080910.bin"));
        assertArrayEquals(earbud.dump.dumps[0], Files.readAllBytes(new File(folder, "ExceptionLog_assert_fail_20240506070809.bin").toPath()));
        assertArrayEquals(earbud.dump.dumps[2], Files.readAllBytes(new File(folder, "OfflineLog_power_off_20240507080910.bin").toPath()));
        // The dump's progress dialog must have closed after the last file.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void oneClickDumpOfAnAb1568() throws Exception {
        oneClickDump("AB1568");
    }

    @Test
    public void oneClickDumpOfAnAb1562() throws Exception {
        oneClickDump("AB1562");
    }

    /**
     * A second one-click dump shows in its dialog which log it reads; Back stops it.
     */
    @Test
    public void secondOneClickDumpShowsWhatItReads() throws Exception {
        oneClickDump("AB1568");
        // With earbud.silent set, the second dump is still on its first read when checked, and its
        // tip names Exception_Log.
        earbud.silent = true;
        click(R.id.btnOneClickDump);
        assertEquals("\u6b63\u5728\u8bfb\u53d6 Exception_Log", ((TextView) dialog().findViewById(R.id.tvTip)).getText().toString());
        // A Back key sent to the dialog stops the dump and closes the dialog.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog().isShowing());
    }

    /**
     * An earbud that never crashed: the empty exception log is passed over for the offline log.
     */
    @Test
    public void oneClickDumpWithNoExceptionLog() throws Exception {
        // crash() is not called, so the exception log is empty. The dump reports a message naming
        // Exception_Log as absent and still saves the offline log.
        earbud.setChipName("AB1568");
        earbud.dump.dumps[2] = offlineLog("power_off", "2024/05/07 08:09:10");
        connect();
        click(R.id.btnOneClickDump);
        TestLink.waitFor(() -> messages().contains("/OfflineLog_"));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Acme/Dump/AB1568");
        assertTrue(messages().contains("\u65e0 Exception_Log"));
        assertArrayEquals(earbud.dump.dumps[2], Files.readAllBytes(new File(folder, "OfflineLog_power_off_20240507080910.bin").toPath()));
        assertFalse(dialog().isShowing());
    }
}
