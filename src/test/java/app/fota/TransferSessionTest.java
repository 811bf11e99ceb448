package app.fota;

import static lorvevel.fota2.FotaManager2Test.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import app.ble.link.SppConfig;
import earbud.FotaDevice;
import earbud.FotaLink;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class TransferSessionTest extends FotaLink {
    static final String ADDR = "00:11:22:33:44:E1";
    TransferSession session;

    @Before
    public void setUp() {
        connect(ADDR);
        session = new TransferSession(linker, new SppConfig(ADDR));
        // cancelled as the first progress is reported, while the image is being written
        onProgress = () -> session.stop();
        session.setTransferListener(record(TransferListener.class));
        session.setAgentChannelListener(record(AgentChannelListener.class));
    }

    @After
    public void tearDown() {
        session.destroy();
        linker.releaseAllResources();
    }

    @Test
    public void firmwareVersionsAreRead() {
        earbud.bud(0).firmwareVersion = "5.1.0";
        earbud.bud(1).firmwareVersion = "5.0.9";
        session.requestDualFotaInfo();
        // Each bud's version is reported with that bud's index as the first value.
        assertEquals("onFotaInfoReceived 0 5.1.0", await("onFotaInfoReceived 0"));
        assertEquals("onFotaInfoReceived 1 5.0.9", await("onFotaInfoReceived 1"));
    }

    @Test
    public void cancelByTheApp() throws Exception {
        session.setBinFilePath(file("fw.bin", image("A-2.1", 8000)));
        session.startTransfer(30, false, false, false, 0);
        // The stop from the progress hook must reach the listener as a user cancel.
        assertEquals("onFailed USER_CANCELLED", await("onFailed"));
        FotaDevice device = earbud.bud(0).fota;
        // The earbud's FOTA record must show these values after the cancel.
        assertEquals(0, device.stopReason);
        assertEquals(0xFFFF, device.state);
        // No completion may be reported, even though the transfer had started.
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("onTransferCompleted")));
    }
}
