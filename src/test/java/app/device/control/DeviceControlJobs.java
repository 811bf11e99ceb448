package app.device.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

/**
 * The device jobs every chip family offers, run through DeviceControlManager against the stand-in
 * earbud; one subclass per family.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public abstract class DeviceControlJobs {
    StandInEarbud earbud;
    LorvevelDeviceControl control;
    final ControlLink answers = new ControlLink();

    abstract String chipName();

    abstract ChipType chipType();

    @Before
    public void setUp() {
        earbud = ControlLink.connect("00:11:22:33:55:" + chipType().getValue() + "0", chipName());
        control = DeviceControlManager.getInstance().getDeviceControl();
    }

    @After
    public void tearDown() {
        DeviceControlManager.getInstance().destroy();
    }

    void assertStarts(String start) {
        String answer = answers.next();
        assertTrue(answer, answer.startsWith(start));
    }

    @Test
    public void connectIdentifiesTheChipThenDisconnects() {
        DeviceControlManager dcm = DeviceControlManager.getInstance();
        assertEquals(chipType(), dcm.getChipType());
        assertEquals(DeviceType.EARBUDS, dcm.getDeviceType());
        assertTrue(dcm.isBusy());
        dcm.getConnector().disconnect3();
        TestLink.waitFor(() -> ControlLink.states.contains(1022));
        assertEquals(List.of(1011, 1012, 1021, 1022), ControlLink.states);
        assertFalse(earbud.isSppLinkOpen());
    }

    @Test
    public void deviceInfo() {
        earbud.bud(0).firmwareVersion = "2.0.1";
        earbud.bud(1).firmwareVersion = "2.0.2";
        control.getDeviceInfo(answers);
        String info = answers.next();
        assertTrue(info, info.matches("read 状态获取成功 \\[\\{.*deviceName=Stand-in L, .*role=TWS_MASTER, .*firmwareVer=2.0.1,"
                + " deviceVid=0E8D, devicePid=1568, .*\\}, \\{.*deviceName=Stand-in R, .*role=TWS_SLAVE, .*firmwareVer=2.0.2, .*\\}\\]"));
    }

    @Test
    public void deviceName() {
        control.setDeviceName("Bob's buds", answers);
        assertEquals("changed 状态获取成功 Bob's buds", answers.next());
        for (int role = 0; role < 2; role++) {
            assertArrayEquals("Bob's buds".getBytes(StandardCharsets.UTF_8), earbud.bud(role).nv.get(0xF203));
        }
    }

    @Test
    public void ancRead() {
        earbud.bud(0).ancFilter = 2;
        earbud.bud(0).ancGain = 80;
        earbud.bud(0).passThruGain = 45;
        control.getAncSetting(answers);
        assertEquals("read 状态获取成功 [{filter=2, gain=0.8, mode=0, saveOrNot=false, ancPassthruFilter=2, ancGain=0.8,"
                + " passthruGain=0.45}]", answers.next());
    }

    @Test
    public void ancSetAndSaved() {
        LorvevelAncSettings anc = new LorvevelAncSettings();
        anc.setFilter(LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal());
        anc.setGain(0.6);
        control.setAncSetting(anc, true, answers);
        assertStarts("changed 状态获取成功 [{filter=3, gain=0.6, mode=0, saveOrNot=true, ancPassthruFilter=3");
        assertEquals(3, earbud.bud(0).ancFilter);
        assertEquals(60, earbud.bud(0).ancGain);
        TestLink.waitFor(() -> earbud.bud(0).nv.containsKey(0xE18C) && earbud.bud(1).nv.containsKey(0xE18C));
        assertArrayEquals(earbud.bud(0).nv.get(0xE18C), earbud.bud(1).nv.get(0xE18C));
        assertEquals(3, earbud.bud(1).nv.get(0xE18C)[1]);
    }

    @Test
    public void ancOffAnswersOnceSoTheNextFlowGetsItsOwnAnswer() {
        earbud.bud(0).ancFilter = 2;
        control.setAncSetting(new LorvevelAncSettings(), false, answers);
        control.getAutoPlayPauseStatus(answers);
        // each answer is delivered on its own thread, so they may come in either order
        String both = answers.next() + " | " + answers.next();
        assertTrue(both, both.contains("changed 状态获取成功 [{filter=0") && both.contains("read 状态获取成功 true"));
        assertEquals(0, earbud.bud(0).ancFilter);
    }

    @Test
    public void autoPlayPause() {
        control.setAutoPlayPauseStatus(false, answers);
        assertEquals("changed 状态获取成功 false", answers.next());
        control.getAutoPlayPauseStatus(answers);
        assertEquals("read 状态获取成功 false", answers.next());
    }

    @Test
    public void multiAi() {
        control.setMultiAIStatus(2, answers);
        assertEquals("changed 状态获取成功 2", answers.next());
        control.getMultiAIStatus(answers);
        assertEquals("read 状态获取成功 2", answers.next());
    }

    @Test
    public void findMyBuds() {
        control.setFindMyBuds(1, 3, answers);
        assertEquals("changed 状态获取成功 {targetDeviceChannel=1, behavior=3}", answers.next());
        assertEquals(1, earbud.bud(0).findMe);
        control.getFindMyBuds(answers);
        assertEquals("read 状态获取成功 {targetDeviceChannel=1, behavior=3}", answers.next());
    }

    @Test
    public void gesturesSetThenRead() {
        control.setGestureStatus(List.of(new LorvevelGestureSettings(1, 5), new LorvevelGestureSettings(2, 6)), answers);
        assertStarts("changed 状态获取成功 [{gestureId=1, actionId=5}, {gestureId=2, actionId=6}");
        control.getGestureStatus(2, answers);
        assertEquals("read 状态获取成功 [{gestureId=2, actionId=6}]", answers.next());
    }

    @Test
    public void gesturesReset() {
        control.setGestureStatus(List.of(new LorvevelGestureSettings(1, 5), new LorvevelGestureSettings(2, 6)), answers);
        answers.next();
        control.resetGestureStatus(254, answers);
        assertStarts("changed 状态获取成功 [{gestureId=1, actionId=5}");
        control.getGestureStatus(2, answers);
        assertEquals("read 状态获取成功 [{gestureId=2, actionId=209}]", answers.next());
    }

    @Test
    public void runningOtaInfo() {
        control.getRunningOTAInfo(answers);
        assertEquals("read 状态获取成功 {fotaStatus=" + DeviceControlManager.getInstance().getFotaStatus() + "}", answers.next());
    }

    @Test
    public void twsStatus() {
        earbud.setPartnerPresent(false);
        control.getTwsConnectStatus(answers);
        assertEquals("read 状态获取成功 false", answers.next());
        assertFalse(DeviceControlManager.getInstance().isBusy());
    }

    @Test
    public void sealing() {
        earbud.bud(1).sealing = 0;
        control.getSealingStatus(answers);
        assertEquals("read 状态获取成功 {leftSealing=1, rightSealing=0}", answers.next());
    }

    @Test
    public void battery() {
        earbud.bud(0).batteryLevel = 80;
        earbud.bud(1).batteryLevel = 35;
        control.getBatteryInfo(answers);
        assertEquals("read 状态获取成功 {masterLevel=80, slaveLevel=35, boxLevel=-1}", answers.next());
    }

    @Test
    public void smartSwitch() {
        control.setSmartSwitchStatus(2, answers);
        assertEquals("changed 状态获取成功 2", answers.next());
        assertEquals(1, earbud.bud(0).gameMode);
        control.getSmartSwitchStatus(answers);
        assertEquals("read 状态获取成功 2", answers.next());
    }

    @Test
    public void unknownSmartSwitchValueFailsItsFlow() {
        control.setSmartSwitchStatus(5, answers);
        assertStarts("changed 获取状态失败");
    }

    @Test
    public void customCommand() {
        earbud.bud(0).batteryLevel = 64;
        control.sendCustomCommand(new LorvevelCmdSettings(new byte[]{5, 0x5A, 3, 0, (byte) 0xD6, 0x0C, 0}, (byte) 0x5D), answers);
        assertEquals("read 状态获取成功 [5, 93, 5, 0, -42, 12, 0, 0, 64]", answers.next());
    }
}
