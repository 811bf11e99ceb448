package com.lorvevel.libcommon;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.link.SppConfig;
import bt.core.linker.BluetoothLinker;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class LorvevelCommonMgrTest {
    static final String ADDR = "00:11:22:33:44:66";
    StandInEarbud earbud;
    BluetoothLinker linker;
    LorvevelCommonMgr mgr;
    final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        mgr = new LorvevelCommonMgr(ADDR, TestLink.connectSpp(linker, ADDR), new SppConfig(ADDR));
        // Responses that only confirm a stage are left out, so results can only hold answers or
        // failures.
        mgr.addListener("test", new LorvevelCommonListener() {
            @Override
            public void OnRespSuccess(String stageName) {
            }

            @Override
            public void onNotifyAvailableDstId(byte type, byte id) {
            }

            @Override
            public void onNotifyReadChipName(boolean success, String chipName) {
                // The success flag is not recorded; a failed read still shows up through the chip
                // name it reports.
                results.add("chip " + chipName);
            }

            @Override
            public void onNotifyReadDeviceType(byte devType) {
                // A byte is added to the string as a signed decimal, so 0x00 is recorded as "type
                // 0".
                results.add("type " + devType);
            }

            @Override
            public void onResponseTimeout() {
                results.add("timeout");
            }

            @Override
            public void onStopped(String stageName) {
                results.add("stopped");
            }
        });
    }

    @After
    public void tearDown() {
        linker.releaseAllResources();
    }

    @Test
    public void readsTheDeviceType() {
        earbud.setDeviceType((byte) 0x00);
        mgr.getDeviceType();
        // The wait ends on the first result of any kind, so a timeout or stop recorded first fails
        // the exact-list check below.
        TestLink.waitFor(() -> !results.isEmpty());
        assertEquals(List.of("type 0"), results);
    }

    @Test
    public void readsTheChipName() {
        earbud.setChipName("AB1568");
        mgr.readChipName();
        TestLink.waitFor(() -> !results.isEmpty());
        assertEquals(List.of("chip AB1568"), results);
    }
}
