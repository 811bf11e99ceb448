/*
 * Abstract Robolectric test base, with the earbud device and socket shadows, that each chip-family
 * subclass runs by naming its chip and its expected ChipType. setUp connects through ControlLink
 * to an earbud whose address comes from the chip name and takes the manager's device control.
 * tearDown destroys the manager, so every test starts from a fresh connect. Each test issues one
 * request with answers as the listener, then takes the reply with answers.next, so requests run
 * strictly one at a time. Expected values are the text ControlLink builds from the status code and
 * the message content.
 */
package app.device.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.utils.ChipType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

/**
 * The device-control jobs every chip family offers, through DeviceControlManager.getDeviceControl()
 * against the stand-in earbud; one subclass per chip family.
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
        // substring(4) keeps the part of the chip name after its first four characters. AB1562
        // gives an address ending in 62, so each family uses its own address.
        earbud = ControlLink.connect("00:11:22:33:88:" + chipName().substring(4), chipName());
        control = DeviceControlManager.getInstance().getDeviceControl();
    }

    @After
    public void tearDown() {
        // The manager is a process-wide singleton, so it must be torn down after every test, or
        // the next setUp would meet the earlier link.
        DeviceControlManager.getInstance().destroy();
    }

    /**
     * Sets ANC4 with gain -3, then returns what the app is told when the earbud's report, given
     * here, arrives.
     */
    String ancPushAfterAnc4Set(Runnable report) {
        LorvevelAncSettings anc = new LorvevelAncSettings();
        anc.setFilter(4);
        anc.setGain(-3);
        control.setAncSetting(anc, false, answers);
        // The answer to the set is taken and dropped first, so the only answer left to wait for is
        // the one the report causes.
        answers.next();
        // A separate ControlLink registered as a global listener collects pushed answers apart
        // from the per-request ones.
        ControlLink pushed = new ControlLink();
        BaseDeviceControl base = (BaseDeviceControl) control;
        base.registerGlobalListener(pushed);
        try {
            report.run();
            return pushed.next();
        } finally {
            // Unregistered in finally, so a failed wait does not leave the listener attached to
            // the shared control for later tests.
            base.unregisterGlobalListener(pushed);
        }
    }

    @Test
    public void connectIdentifiesTheChipAndDisconnects() {
        // connect already waited for the chip to be identified, so getChipType must equal the
        // subclass's value at this point.
        assertEquals(chipType(), DeviceControlManager.getInstance().getChipType());
        assertTrue(DeviceControlManager.getInstance().isReady());
        DeviceControlManager.getInstance().getConnector().disconnect();
        // The wait ends only when the connector reports 1022, after which the earbud's SPP link
        // must be closed.
        TestLink.waitFor(() -> ControlLink.states.contains(1022));
        assertFalse(earbud.isSppLinkOpen());
    }

    @Test
    public void initAgainReleasesTheEarlierLink() {
        // Calling init again on the live manager must close the SPP link opened in setUp.
        DeviceControlManager.getInstance().init(RuntimeEnvironment.getApplication());
        TestLink.waitFor(() -> !earbud.isSppLinkOpen());
    }

    @Test
    public void failedChipReadIsAFailure() {
        CommonControl common = (CommonControl) DeviceControlManager.getInstance().getCommonControl();
        // the earbud keeps quiet, and reports the read as failed
        earbud.silent = true;
        common.readChipName(answers);
        TestLink.waitFor(() -> DeviceControlManager.runningFlow != null);
        common.commonListener.onNotifyReadChipName(false, null);
        // A failed read reaches the listener as a read answer whose content is null.
        assertEquals("read 获取状态失败 null", answers.next());
    }

    @Test
    public void deviceInfoShowsTheNameSetOnBothBuds() {
        control.setDeviceName("Buds X", answers);
        assertEquals("changed 状态获取成功 Buds X", answers.next());
        control.getDeviceInfo(answers);
        String info = answers.next();
        // The name set once must appear for both buds: first the TWS_MASTER entry with firmware
        // 1.0.0, then the TWS_SLAVE entry.
        assertTrue(info, info.matches("read 状态获取成功 \\[\\{.*deviceName=Buds X, .*role=TWS_MASTER, .*firmwareVer=1.0.0.*"
                + "\\{.*deviceName=Buds X, .*role=TWS_SLAVE.*"));
    }

    @Test
    public void ancFilterAndGainAreSetAndReadBack() {
        LorvevelAncSettings anc = new LorvevelAncSettings();
        anc.setFilter(2);
        anc.setGain(-3);
        // The gain was set as -3 and comes back printed as -3.0. The answer is matched by prefix
        // because the settings carry more fields after the gain.
        control.setAncSetting(anc, true, answers);
        assertTrue(answers.next().startsWith("changed 状态获取成功 [{filter=2, gain=-3.0"));
        control.getAncSetting(answers);
        assertTrue(answers.next().startsWith("read 状态获取成功 [{filter=2, gain=-3.0"));
    }

    @Test
    public void autoPlayPauseIsTurnedOff() {
        control.getAutoPlayPauseStatus(answers);
        // The earbud starts with auto play/pause on, so the false read at the end shows the
        // change.
        assertEquals("read 状态获取成功 true", answers.next());
        control.setAutoPlayPauseStatus(false, answers);
        assertEquals("changed 状态获取成功 false", answers.next());
        control.getAutoPlayPauseStatus(answers);
        assertEquals("read 状态获取成功 false", answers.next());
    }

    @Test
    public void multiAiIsChosen() {
        control.setMultiAIStatus(1, answers);
        assertEquals("changed 状态获取成功 1", answers.next());
        control.getMultiAIStatus(answers);
        assertEquals("read 状态获取成功 1", answers.next());
    }

    @Test
    public void findMyBudsRingsTheChosenBud() {
        control.setFindMyBuds(1, 1, answers);
        assertEquals("changed 状态获取成功 {targetDeviceChannel=1, behavior=1}", answers.next());
        control.getFindMyBuds(answers);
        assertEquals("read 状态获取成功 {targetDeviceChannel=1, behavior=1}", answers.next());
    }

    @Test
    public void gesturesAreReadSetAndReset() {
        control.getGestureStatus(1, answers);
        // Gesture 1 starts mapped to action 209.
        assertEquals("read 状态获取成功 [{gestureId=1, actionId=209}]", answers.next());
        control.setGestureStatus(List.of(new LorvevelGestureSettings(1, 1)), answers);
        // The set answers with the whole list, in which gesture 3 still has action 209.
        assertTrue(answers.next().startsWith("changed 状态获取成功 [{gestureId=1, actionId=1}, {gestureId=3, actionId=209}"));
        control.getGestureStatus(0xFD, answers);
        String odd = answers.next();
        // A read with 0xFD returns gestures 1 and 7 together. The later reset with 0xFD must put
        // gesture 1 back to 209.
        assertTrue(odd, odd.contains("{gestureId=1, actionId=1}") && odd.contains("{gestureId=7, actionId=209}"));
        control.resetGestureStatus(0xFD, answers);
        answers.next();
        control.getGestureStatus(1, answers);
        assertEquals("read 状态获取成功 [{gestureId=1, actionId=209}]", answers.next());
    }

    @Test
    public void statusReadsAnswerWithTheBudsState() {
        earbud.setBatteryLevel(1, 40);
        control.getBatteryInfo(answers);
        // Only bud 1 is lowered to 40, so the master stays at 100, and boxLevel comes back as -1.
        assertEquals("read 状态获取成功 {masterLevel=100, slaveLevel=40, boxLevel=-1}", answers.next());
        control.getTwsConnectStatus(answers);
        assertEquals("read 状态获取成功 true", answers.next());
        control.getSealingStatus(answers);
        assertEquals("read 状态获取成功 {leftSealing=1, rightSealing=1}", answers.next());
        control.getRunningOTAInfo(answers);
        // the status of the last update this app ran
        assertEquals("read 状态获取成功 {fotaStatus=" + DeviceControlManager.getInstance().getFotaStatus() + "}", answers.next());
    }

    @Test
    public void smartSwitchIsTurnedOn() {
        control.setSmartSwitchStatus(2, answers);
        assertEquals("changed 状态获取成功 2", answers.next());
        control.getSmartSwitchStatus(answers);
        assertEquals("read 状态获取成功 2", answers.next());
    }

    @Test
    public void customCommandIsAnswered() {
        control.sendCustomCommand(new LorvevelCmdSettings(new byte[]{0x05, 0x5A, 0x03, 0x00, 0x01, 0x0C, 0x00}, (byte) 0x5B), answers);
        // The command bytes go out as given, with 0x5B beside them. The answer is the reply's raw
        // bytes in hex, the same frame ending in 01 instead of 00.
        assertEquals("read 状态获取成功 05 5B 03 00 01 0C 01", answers.next());
    }
}
