package app.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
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
import app.bluetooth.codec.info.CodecRecord;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;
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
        TestLink.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(start)));
        return calls.stream().filter(c -> c.startsWith(start)).findFirst().get();
    }

    @Test
    public void batteryOfAgentAndPartner() {
        earbud.bud(0).batteryLevel = 80;
        earbud.bud(1).batteryLevel = 35;
        mmi.queueGetBatteryInfo(DeviceRole2.AGENT.getId());
        mmi.queueGetBatteryInfo(DeviceRole2.PARTNER.getId());
        assertEquals("onBytePair 0 80", await("onBytePair 0"));
        assertEquals("onBytePair 1 35", await("onBytePair 1"));
    }

    @Test
    public void ancStatusAndPassThruGainRead() {
        earbud.bud(0).ancFilter = 3;
        earbud.bud(0).ancGain = 80;
        earbud.bud(0).passThruGain = 45;
        mmi.queueGetAncStatus();
        mmi.queueGetPassThruGain();
        assertEquals("onByteShort 3 80", await("onByteShort"));
        assertEquals("onShortOnly 45", await("onShortOnly"));
    }

    @Test
    public void ancFilterAndGainSetThenSaved() {
        mmi.queueSetAncFilter((byte) 2, (byte) 1);
        mmi.queueSetModule((short) 60);
        assertEquals("onByteCode 0", await("onByteCode"));
        assertEquals("onShort 60", await("onShort "));
        assertEquals(2, earbud.bud(0).ancFilter);
        assertEquals(60, earbud.bud(0).ancGain);
        byte[] anc = {1, 2, 60, 0, 50, 0};
        mmi.queueFirmwareWrite(anc, true);
        mmi.startStagePoll();
        await("OnRespSuccess NvKeyWriteCommand");
        assertArrayEquals(anc, earbud.bud(0).nv.get(0xE18C));
        assertArrayEquals(anc, earbud.bud(1).nv.get(0xE18C));
    }

    @Test
    public void deviceNameReadAndWritten() {
        mmi.queueGetPartnerExisting();
        await("onBoolean true");
        mmi.queueSetClassicName("Bob's buds", true);
        await("OnRespSuccess SetDeviceNameRelayStage");
        mmi.queueStagesForRole(DeviceRole2.AGENT);
        mmi.queueStagesForRole(DeviceRole2.PARTNER);
        assertEquals("onStringResult 0 true true Stand-in L", await("onStringResult 0 true true"));
        assertEquals("onStringResult 0 true false Bob's buds", await("onStringResult 0 true false"));
        assertEquals("onStringResult 1 true true Stand-in R", await("onStringResult 1 true true"));
        assertEquals("onStringResult 1 true false Bob's buds", await("onStringResult 1 true false"));
    }

    @Test
    public void firmwareVersion() {
        earbud.bud(0).firmwareVersion = "2.3.4";
        mmi.queueRoleIdStage(DeviceRole2.AGENT);
        assertEquals("onByteString 0 2.3.4", await("onByteString"));
    }

    @Test
    public void gestureKeyMapWrittenAndReadOnBothSides() {
        mmi.queueGetPartnerExisting();
        await("onBoolean true");
        CodecRecord.secondaryList = new java.util.ArrayList<>(List.of(new GestureInfo(1, 1), new GestureInfo(2, 2)));
        mmi.queueSpeakerStages(true, true);
        await("onToggleResult 1");
        mmi.queueStagesByFlags(true, true);
        assertTrue(await("onListResult 0").contains("1=1"));
        assertTrue(await("onListResult 1").contains("2=2"));
    }

    @Test
    public void vaIndexWrittenAndRead() {
        mmi.queueGetPartnerExisting();
        await("onBoolean true");
        mmi.queueSetVaIndex((byte) 2, true);
        await("onToggleResult 0");
        mmi.queueStagesByFlagsAlt(true, true);
        assertEquals("onTriple 0 true 2", await("onTriple 0"));
        assertEquals("onTriple 1 true 2", await("onTriple 1"));
    }

    @Test
    public void gameModeSetAndRead() {
        mmi.queueSetSmartSwitch(true);
        assertEquals("onEnabled true", await("onEnabled"));
        mmi.queueGetSmartSwitchStatus();
        assertEquals("onByteSignal 1", await("onByteSignal"));
    }

    @Test
    public void autoPlayPauseSetAndRead() {
        mmi.queueSetAutoPlayPause(false);
        assertEquals("onIrOnOff 0", await("onIrOnOff"));
        calls.clear();
        mmi.queueGetAutoPlayPauseStatus();
        assertEquals("onIrOnOff 0", await("onIrOnOff"));
    }

    @Test
    public void findMe() {
        mmi.queueFindMyBuds((byte) 0, (byte) 1, (byte) 1);
        await("OnRespSuccess FindMeStage");
        assertEquals(1, earbud.bud(0).findMe);
    }

    @Test
    public void sealing() {
        earbud.bud(1).sealing = 0;
        mmi.queueGetSealingStatus(true);
        assertEquals("onDataWithStatus 0 0 [1, 1, 0] null", await("onDataWithStatus"));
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
            w.write("&0xF2EA = 03\n&0xE18C = 0102030405\n");
        }
        assertEquals(2, mmi.startSingleNvrUpdate(nvr.getPath(), DeviceRole2.AGENT, false, true));
        TestLink.waitFor(() -> earbud.bud(0).lastKeyEvent == 0x0019);
        assertArrayEquals(new byte[]{3}, earbud.bud(0).nv.get(0xF2EA));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, earbud.bud(0).nv.get(0xE18C));
    }

    @Test
    public void customRawCommand() {
        earbud.bud(0).batteryLevel = 64;
        mmi.queueSendPacket(new byte[]{5, 0x5A, 3, 0, (byte) 0xD6, 0x0C, 0}, (byte) 0x5D);
        assertEquals("onCustomResp [5, 93, 5, 0, -42, 12, 0, 0, 64]", await("onCustomResp"));
    }

    @Test
    public void unsolicitedStatusNotifyReachesTheListener() {
        earbud.setBatteryLevel(1, 42);
        assertEquals("onIntPair 2 42", await("onIntPair"));
    }
}
