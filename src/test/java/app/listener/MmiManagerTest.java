package app.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.link.SppConfig;
import app.device.DeviceRole2;
import app.mmi.stage.AncPassThruGainStage;
import app.mmi.stage.MmiStage;
import app.mmi.stage2.AncOffStage;
import app.mmi.stage2.AncOnStage;
import bt.core.linker.BluetoothLinker;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class MmiManagerTest {
    static final String ADDR = "00:11:22:33:44:77";
    StandInEarbud earbud;
    BluetoothLinker linker;
    MmiManager mmi;
    /**
     * Every listener call, as "name arg1 arg2 ...".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        mmi = new MmiManager("test", TestLink.connectSpp(linker, ADDR), new SppConfig(ADDR));
        // Cleared after the manager is built and before the recorder is added, so listeners from
        // earlier tests on the shared registry are gone.
        MmiListenerMgr.getInstance().clearListeners();
        mmi.addListener("test", TestLink.recorder(MmiListener.class, calls));
    }

    @After
    public void tearDown() {
        linker.releaseAllResources();
    }

    /**
     * Waits for the listener call that starts with the given text and returns it.
     */
    String await(String start) {
        return TestLink.await(calls, start);
    }

    @Test
    public void a2dpAndCodecInfo() {
        mmi.queueA2dpInfo();
        assertTrue(await("onCallback").startsWith("onCallback "));
        mmi.queueNvConfigStages();
        await("onCompleted");
    }

    @Test
    public void antennaInfo() {
        mmi.queueGetPartnerExisting();
        // The partner check must report true before antenna info is queued for both buds, which
        // then reports records 0 and 1.
        await("onBoolean true");
        mmi.queueAntennaInfo(true, true);
        await("onRecord 0");
        await("onRecord 1");
    }

    @Test
    public void partnerList() {
        earbud.setPartnerPresent(false);
        mmi.queueGetPartnerExisting();
        await("onBoolean false");
        // With no partner present, no partner info is kept.
        assertEquals(null, mmi.getPartnerInfo());
    }

    @Test
    public void roleSwitch() {
        mmi.queueRoleSwitch();
        assertEquals("onRhoDone true 1", await("onRhoDone"));
        assertEquals("onFlagChanged true", await("onFlagChanged"));
    }

    @Test
    public void nvrFileUpdate() throws IOException {
        File nvr = File.createTempFile("update", ".nvr");
        try (FileWriter w = new FileWriter(nvr)) {
            // Each line sets one NV key to the hex bytes after "=": "03" becomes {3} and
            // "0102030405" becomes {1, 2, 3, 4, 5}.
            w.write("&0xF2EA = 03\n&0xE18C = 0102030405\n");
        }
        // The returned count is the number of entries in the file, 2 here.
        assertEquals(2, mmi.startSingleNvrUpdate(nvr.getPath(), DeviceRole2.AGENT, false, true));
        TestLink.waitFor(() -> earbud.bud(0).lastKeyEvent == 0x0019);
        assertArrayEquals(new byte[]{3}, earbud.bud(0).nv.get(0xF2EA));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, earbud.bud(0).nv.get(0xE18C));
    }

    @Test
    public void dualNvrUpdateWithAnUnreadableAgentFileWritesNothing() throws IOException {
        File partner = File.createTempFile("partner", ".nvr");
        try (FileWriter w = new FileWriter(partner)) {
            w.write("&0xE18C = 0102030405\n");
        }
        // An agent path that does not exist makes the call return 0, even though the partner file
        // is valid.
        assertEquals(0, mmi.startDualNvrUpdate(partner.getPath() + ".missing", partner.getPath()));
        // A later stage is queued and answered before bud 1 is checked, which gives the queue time
        // to run anything it already held.
        mmi.queueA2dpInfo();
        await("onCallback");
        assertNull(earbud.bud(1).nv.get(0xE18C));
    }

    @Test
    public void bareAncStatusRepliesFailTheStage() {
        // a bare status reply to 0x0E06, [05 5B 03 00 06 0E][status 0], holds no sub-command echo
        byte[] bare = {0x05, 0x5B, 0x03, 0x00, 0x06, 0x0E, 0x00};
        AncPassThruGainStage gain = new AncPassThruGainStage(mmi, (short) 450);
        AncOnStage on = new AncOnStage(mmi, (byte) 1, (byte) 2);
        AncOffStage off = new AncOffStage(mmi);
        gain.buildRequest();
        on.buildRequest();
        off.buildRequest();
        for (MmiStage stage : List.of(gain, on, off)) {
            // Each stage has built its request first. handleResp is then given the bare reply, and
            // its type argument 0x5B matches bare[1].
            stage.handleResp(0x0E06, bare, 0x5B);
            // The stage's simple name labels a failing assertion.
            assertFalse(stage.getSimpleName(), stage.isRespStatusSuccess());
        }
    }

    @Test
    public void unsolicitedStatusNotifyReachesTheListener() {
        earbud.setBatteryLevel(1, 42);
        // A battery change on bud 1, sent without a request, reaches the listener as onIntPair
        // with 2 and the level.
        assertEquals("onIntPair 2 42", await("onIntPair"));
    }
}
