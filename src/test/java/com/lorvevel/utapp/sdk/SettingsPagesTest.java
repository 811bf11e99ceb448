package com.lorvevel.utapp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.biaoho.utapp.sdp.R;

import app.device.control.DeviceControlManager;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudGatt;
import earbud.ShadowEarbudSocket;
import earbud.TestLink;

/**
 * The device settings pages (设备信息, 耳机天线, 手势配置, 均衡器, 自定义命令), opened from the menu,
 * against the stand-in earbud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class, ShadowEarbudGatt.class})
public class SettingsPagesTest extends AppScreen {
    // Sets the field's text directly, as if the user typed it.
    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * Taps the button and waits for the answer it shows in the result view.
     */
    String ask(View button, int result) {
        // A hidden or disabled button fails here at once; otherwise the click would produce no
        // answer and the wait could only time out.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        TestLink.waitFor(() -> !text(result).isEmpty());
        return text(result);
    }

    String ask(int button, int result) {
        return ask(view(button), result);
    }

    /**
     * Taps the 设备信息 page's button with this text and waits for its answer.
     */
    String askDevice(String button) {
        // The 设备信息 buttons are children of one layout, so they are found by label. The first child
        // whose text equals the label exactly is tapped, and a label that matches no child fails
        // the test.
        ViewGroup calls = view(R.id.linearLayoutDeviceCalls);
        for (int i = 0; i < calls.getChildCount(); i++) {
            if (((TextView) calls.getChildAt(i)).getText().toString().equals(button)) {
                return ask(calls.getChildAt(i), R.id.textViewDeviceResult);
            }
        }
        throw new AssertionError("no button " + button);
    }

    @Test
    public void deviceInfoOfBothBudsAndTheNameSetReadBack() {
        connect();
        click(R.id.btnMmiUt);
        String info = askDevice("读取设备信息");
        assertTrue(info, info.startsWith("状态获取成功 [{"));
        // Both buds are listed, so the left and right default names are each checked.
        assertTrue(info, info.contains("deviceName=Stand-in L,") && info.contains("deviceName=Stand-in R,"));
        type(R.id.editTextDeviceValue, "Work Buds");
        // Setting the name answers with the new name. The following read shows it in place of both
        // default names.
        assertEquals("状态获取成功 Work Buds", askDevice("设置设备名称"));
        info = askDevice("读取设备信息");
        assertFalse(info, info.contains("Stand-in"));
        assertTrue(info, info.contains("deviceName=Work Buds, "));
    }

    @Test
    public void antennaOfBothBuds() {
        // an AB155x chip, whose control has the MMI manager that reads the antenna
        earbud.setChipName("AB1558");
        // The partner's antenna data is changed before connecting, so its reading can be told
        // apart from the agent's.
        earbud.bud(1).antenna[21] = 120;
        connect();
        // the page reads the partner once the SDK knows it is there
        TestLink.waitFor(() -> DeviceControlManager.getInstance().isBusy());
        click(R.id.btnAntennaUt);
        click(R.id.buttonAntennaRead);
        // The agent and partner readings fill two views on their own, so the wait needs both of
        // them.
        TestLink.waitFor(() -> !text(R.id.textViewAntennaAgent).isEmpty() && !text(R.id.textViewAntennaPartner).isEmpty());
        assertEquals("版本 1, 模式 0/0, 计数 1000 1001 1002 1003, 声道 2/2, 延迟 150/80", text(R.id.textViewAntennaAgent));
        assertEquals("版本 1, 模式 0/0, 计数 2000 2001 2002 2003, 声道 2/2, 延迟 120/80", text(R.id.textViewAntennaPartner));
    }

    @Test
    public void gesturesSetReadAndReset() {
        connect();
        click(R.id.btnKeyActionUt);
        // Sets gesture 1 to action 5; the answer lists the changed entry.
        type(R.id.editTextGestureId, "1");
        type(R.id.editTextGestureAction, "5");
        assertTrue(ask(R.id.buttonGestureSet, R.id.textViewGestureResult).startsWith("状态获取成功 [{gestureId=1, actionId=5}"));
        String all = ask(R.id.buttonGestureAll, R.id.textViewGestureResult);
        // The full list starts with gesture 1, and the other gestures keep action 209.
        assertTrue(all, all.startsWith("状态获取成功 [{gestureId=1, actionId=5}, {gestureId=5, actionId=209}, "));
        assertTrue(all, all.contains("{gestureId=2, actionId=209}") && all.endsWith("{gestureId=8, actionId=209}]"));
        // The reset is sent with gesture id 255. Afterwards the right-bud list shows gesture 1
        // back at 209 along with 3, 5 and 7.
        type(R.id.editTextGestureId, "255");
        ask(R.id.buttonGestureReset, R.id.textViewGestureResult);
        // the right bud's gestures (odd ids) are back to their default action
        assertEquals("状态获取成功 [{gestureId=1, actionId=209}, {gestureId=5, actionId=209}, {gestureId=3, actionId=209}, "
                + "{gestureId=7, actionId=209}]", ask(R.id.buttonGestureRight, R.id.textViewGestureResult));
    }

    @Test
    public void eqListedSelectedAndCustomWritten() {
        connect();
        click(R.id.btnPeqUt);
        String all = ask(R.id.buttonPeqAll, R.id.textViewPeqResult);
        // Preset categories 1 to 3 come first with category 1 running, then custom categories from
        // 101 carrying their stored EQ payloads.
        assertTrue(all, all.startsWith("状态获取成功 [{categoryId=1, status=1}, {categoryId=2, status=0}, {categoryId=3, status=0}, "
                + "{categoryId=101, status=0, eqPayload={bandCount=1, iirParams=[{frequency=1000.0, gainValue=1.0, qValue=1.0, "));
        assertTrue(all, all.contains("{categoryId=104, status=0, eqPayload={bandCount=1, iirParams=[{frequency=4000.0, "));
        type(R.id.editTextPeqCategory, "2");
        ask(R.id.buttonPeqSelect, R.id.textViewPeqResult);
        // After selecting category 2, it is the only entry the running query returns.
        assertEquals("状态获取成功 [{categoryId=2, status=1}]", ask(R.id.buttonPeqRunning, R.id.textViewPeqResult));
        type(R.id.editTextPeqCategory, "103");
        type(R.id.editTextPeqBands, "100 6 2\n1000 -3 1.5");
        type(R.id.editTextPeqRates, "44100 48000");
        assertTrue(ask(R.id.buttonPeqWrite, R.id.textViewPeqResult).startsWith("状态获取成功 [{categoryId=103, status=0, "));
        // record 6 (custom slot 2) runs, with the bands written
        assertArrayEquals(new byte[]{6}, earbud.bud(0).nv.get(0xF279));
        assertTrue(ask(R.id.buttonPeqRunning, R.id.textViewPeqResult).startsWith("状态获取成功 [{categoryId=103, status=1, "
                + "eqPayload={bandCount=2, iirParams=[{frequency=100.0, gainValue=6.0, qValue=2.0, bandType=0}, "
                + "{frequency=1000.0, gainValue=-3.0, qValue=1.5, bandType=0}], allSampleRates=[44100, 48000]"));
    }

    /**
     * Sends the command typed on the 自定义命令 page and waits for what it shows.
     */
    String sendCommand(String hex) {
        // Connects and opens the page itself, so each caller starts from a new connection.
        connect();
        click(R.id.btnCustomCmd);
        type(R.id.editTextCustomCommand, hex);
        return ask(R.id.buttonCustomSend, R.id.textViewCustomResult);
    }

    @Test
    public void customCommandAnswered() {
        // read the chip name (0x0301)
        assertEquals("状态获取成功 05 5B 09 00 01 03 00 41 42 31 35 36 32", sendCommand("05 5A 02 00 01 03"));
    }

    @Test
    public void malformedHexRefused() {
        // A non-hex digit gets an error message in place of an answer.
        assertEquals("十六进制格式错误", sendCommand("05 5A 02 00 01 0G"));
    }
}
