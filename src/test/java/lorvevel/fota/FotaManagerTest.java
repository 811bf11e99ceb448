/*
 * Runs FotaManager end to end against the simulated earbud behind the ShadowEarbudDevice and
 * ShadowEarbudSocket shadows: single and dual transfers with their commits, a cancel sent by the
 * earbud, lost ping answers, a switch to a dual update from bytes, and timed lock waits. setUp
 * connects before it builds the manager, then records every FotaCallback and FotaEventListener
 * call as text. Each test starts a flow, awaits a recorded event, and then checks the buds' FOTA
 * state, flash and firmware version directly. Images come from FotaManager2Test.image, so each one
 * carries its version, length and digest.
 */
package lorvevel.fota;

import static lorvevel.fota2.FotaManager2Test.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.ble.link.SppConfig;

import earbud.FotaDevice;
import earbud.FotaLink;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.TestLink;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota.params.DualFotaParams;
import lorvevel.fota.params.SingleFotaParams;
import lorvevel.fota2.FotaCallback;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class FotaManagerTest extends FotaLink {
    static final String ADDR = "00:11:22:33:44:E0";
    FotaManager fota;

    @Before
    public void setUp() {
        connect(ADDR);
        fota = new FotaManager(ADDR, linker, new SppConfig(ADDR));
        fota.addCallback("test", record(FotaCallback.class));
        fota.addListener("test", record(FotaEventListener.class));
    }

    @After
    public void tearDown() {
        // The listener is removed by its key before destroy, and the linker's resources are
        // released last, after the manager that used them.
        fota.removeListener("test");
        fota.destroy();
        linker.releaseAllResources();
    }

    static String failed(FotaErrorCode code) {
        // The expected failure text: both arguments are recorded as decimal numbers, the first
        // being 0 here, so a code X gives "onFailed 0 " followed by X's ordinal.
        return "onFailed 0 " + code.ordinal();
    }

    @Test
    public void singleUpdateIsReadyToCommitAndCommitted() throws Exception {
        byte[] image = image("A-2.0", 6000);
        fota.setFilePaths(file("fw.bin", image), null);
        // Only the dual test passes true as the fourth argument; here it is false, for a single
        // image.
        fota.start(new SppConfig(ADDR), THRESHOLD, false, false, true);
        await("onTransferCompleted");
        FotaDevice device = earbud.bud(0).fota;
        assertEquals(0x0211, device.state);
        // The whole image must be in flash byte for byte: for a 6000-byte body that is 36 + 6000 +
        // 32 = 6068 bytes from FOTA_ADDRESS.
        assertArrayEquals(image, flash(device, FotaDevice.FOTA_ADDRESS, image.length));
        assertTrue(calls.contains("onProgressChanged 0 100"));

        fota.startCommitProcess(THRESHOLD);
        await("onDeviceRebooted");
        assertEquals("A-2.0", earbud.bud(0).firmwareVersion);
        assertEquals(0x0101, earbud.bud(0).fota.state);
    }

    @Test
    public void dualUpdateHandsTheRoleOverAndCommits() throws Exception {
        byte[] left = image("L-4.0", 5000);
        byte[] right = image("R-4.0", 4000);
        // each bud knows its side (NV key 0xF2B5, byte 1: 2 is the right side)
        earbud.bud(0).nv.put(0xF2B5, new byte[]{0, 1, 0, 0, 0});
        earbud.bud(1).nv.put(0xF2B5, new byte[]{0, 2, 0, 0, 0});
        fota.setFilePaths(file("left.bin", left), file("right.bin", right));
        fota.start(new SppConfig(ADDR), THRESHOLD, false, true, true);
        await("onTransferCompleted");
        // one handover: the bud that was the partner is the agent now
        assertEquals(0x0311, earbud.bud(0).fota.state);
        assertEquals(0x0311, earbud.bud(1).fota.state);
        // With the roles swapped by the handover, right.bin is expected at bud(0) and left.bin at
        // bud(1), and the versions after the commit follow the same sides.
        assertArrayEquals(right, flash(earbud.bud(0).fota, FotaDevice.FOTA_ADDRESS, right.length));
        assertArrayEquals(left, flash(earbud.bud(1).fota, FotaDevice.FOTA_ADDRESS, left.length));
        assertTrue(calls.contains("onProgressChanged 1 100"));

        fota.startCommitProcess(THRESHOLD);
        await("onDeviceRebooted");
        assertEquals("R-4.0", earbud.bud(0).firmwareVersion);
        assertEquals("L-4.0", earbud.bud(1).firmwareVersion);
    }

    @Test
    public void cancelSentByTheEarbud() throws Exception {
        // The hook first replaces itself with a no-op, so the earbud cancels once, at the first
        // progress report, and later reports do nothing.
        onProgress = () -> {
            onProgress = () -> {
            };
            earbud.cancelUpdate(3);
        };
        fota.setFilePaths(file("fw.bin", image("A-2.2", 8000)), null);
        fota.start(new SppConfig(ADDR), THRESHOLD, false, false, true);
        assertEquals(failed(FotaErrorCode.DEVICE_CANCELLED_PARTNER_LOSS), await("onFailed"));
        // The cancel must end the flow: there is no transfer completion and there is exactly one
        // failure report.
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("onTransferCompleted")));
        assertEquals(1, calls.stream().filter(c -> c.startsWith("onFailed")).count());
    }

    @Test
    public void pingLossIsReported() throws Exception {
        fota.setFilePaths(file("fw.bin", image("A-2.3", 2000)), null);
        fota.start(new SppConfig(ADDR), THRESHOLD, false, false, true);
        await("onTransferCompleted");
        // the flow ends with a state read answered after the transfer is reported
        TestLink.waitFor(() -> {
            // A snapshot is taken because calls keeps growing while this runs; only replies after
            // the first onTransferCompleted count.
            List<String> seen = List.copyOf(calls);
            return seen.subList(seen.indexOf("onTransferCompleted"), seen.size()).stream()
                    .anyMatch(c -> c.startsWith("onMessage Completed"));
        });
        // the pings go every 9 s; the fifth finds four left unanswered
        earbud.silent = true;
        // Each await gives up after 60 s with an AssertionError, which is swallowed while the
        // outer 60 s lasts. Reaching the fifth ping at 45 s of looper time takes at least 9000
        // passes of 5 ms, so the failure can come close to one await's limit; the final await
        // below allows 60 s more.
        long end = System.currentTimeMillis() + 60000;
        while (calls.stream().noneMatch(c -> c.startsWith("onFailed")) && System.currentTimeMillis() < end) {
            try {
                await("onFailed");
            } catch (AssertionError stillWaiting) {
            }
        }
        assertEquals(failed(FotaErrorCode.PING_FAIL), await("onFailed"));
    }

    @Test
    public void dualUpdateFromBytesAfterASingleOne() throws Exception {
        // the buds' partitions are read first
        fota.queryDualFotaInfo();
        await("onMessage Completed");
        // The single update is prepared first and the dual one from bytes replaces it, so only the
        // agent and partner streams remain.
        fota.startSingleFota(file("fw.bin", image("A-2.4", 2000)), new SingleFotaParams());
        fota.startDualFotaBytes(image("L-4.1", 2000), image("R-4.1", 2000), new DualFotaParams());
        // each bud's image of its own, for a dual update
        assertTrue(fota.isDual);
        assertNull(fota.getFotaStream());
        assertNotNull(fota.getAgentStream());
        assertNotNull(fota.getPartnerStream());
    }

    @Test
    public void aLockHeldElsewhereIsNotUnlocked() throws Exception {
        // held tells the test that all three locks are taken; done tells the holder that it may
        // release them.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            fota.packetLock.lock();
            fota.timerLock.lock();
            fota.longPacketLock.lock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
            }
            fota.longPacketLock.unlock();
            fota.timerLock.unlock();
            fota.packetLock.unlock();
        });
        holder.start();
        held.await();
        try {
            // interrupted, each timed wait for a lock ends at once, as one that runs out does
            Thread.currentThread().interrupt();
            // Each call must return normally although the holder thread has its lock, without, for
            // instance, releasing a lock this thread never got. The interrupt is set again before
            // each call because a wait ended by interruption clears it.
            assertTrue(fota.hostDataListener.onHostPacketReceived(new byte[]{0x05, 0x5D, 0x03, 0x00, 0x04, 0x1C, 0x00}));
            Thread.currentThread().interrupt();
            fota.stopPingTimerTask();
            Thread.currentThread().interrupt();
            fota.startRspTimer(9000);
            Thread.currentThread().interrupt();
            fota.stopLongPacketTimer();
        } finally {
            // The flag is cleared before join, which would otherwise throw at once, and before the
            // holder is let go.
            Thread.interrupted();
            done.countDown();
            holder.join();
        }
    }
}
