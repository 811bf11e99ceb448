/*
 * Runs FotaManager2 against the simulated earbud: info queries, single, dual and file-system
 * transfers with their commits, an update over partly matching flash, a user cancel, a battery
 * refusal, NVR script writes and one stage's answer handling. setUp connects, builds the manager
 * and records every FotaListener and FotaCallback call as text. A test starts a flow, awaits the
 * event text, then reads the bud's FOTA state, flash, NV keys or version directly. image, which
 * FotaManagerTest also uses, builds the firmware files that both suites send.
 */
package lorvevel.fota2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import app.ble.link.SppConfig;
import app.bytes.Sha256Digest;
import app.device.DeviceRole2;
import app.fota.model.ChipCommand;
import app.fota.model.FotaStatus2;
import earbud.FotaDevice;
import earbud.FotaLink;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.TestLink;
import fota.command.FotaStart;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class FotaManager2Test extends FotaLink {
    static final String ADDR = "00:11:22:33:44:F0";
    FotaManager2 fota;

    @Before
    public void setUp() {
        connect(ADDR);
        fota = new FotaManager2(ADDR, linker, new SppConfig(ADDR));
        fota.addListener("test", record(FotaListener.class));
        fota.addCallback("test", record(FotaCallback.class));
    }

    @After
    public void tearDown() {
        fota.destroy();
        linker.releaseAllResources();
    }

    /**
     * A firmware image as the earbud takes it: version, total length, body, SHA-256 of the rest.
     */
    public static byte[] image(String version, int bodyLength) {
        // Layout: a 32-byte version field, a 4-byte total length, the body and a 32-byte SHA-256,
        // so a 6000-byte body gives 36 + 6000 + 32 = 6068 bytes.
        byte[] image = new byte[36 + bodyLength + 32];
        // Seeded with the version's hash, so the same version always yields the same bytes, run
        // after run.
        new Random(version.hashCode()).nextBytes(image);
        // The version field is zeroed so the text is followed by NULs; the version must be at most
        // 32 ASCII bytes, or it would run into the length field.
        Arrays.fill(image, 0, 32, (byte) 0);
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, image, 0, text.length);
        for (int i = 0; i < 4; i++) {
            // The total length is stored little-endian and counts the header and the digest: 6068
            // is 0x17B4, stored as B4 17 00 00.
            image[32 + i] = (byte) (image.length >> (8 * i));
        }
        // The digest covers everything before it, the length field included.
        byte[] digest = Sha256Digest.sha256(Arrays.copyOf(image, image.length - 32));
        System.arraycopy(digest, 0, image, image.length - 32, 32);
        return image;
    }

    @Test
    public void readDfuInfoSingleAndDual() {
        earbud.bud(0).firmwareVersion = "1.4.0";
        earbud.bud(1).firmwareVersion = "1.3.9";
        // Each bud's state is reported as two bytes, high byte first: 0x0211 reads "02 11", while
        // bud(0), left unset, reads "FF FF".
        earbud.bud(1).fota.state = 0x0211;
        fota.querySingleAgentInfo();
        assertEquals("onSingleFotaInfoReceived 1.4.0 FF FF", await("onSingleFotaInfoReceived"));
        assertEquals("onFileSystemTypeReceived false", await("onFileSystemTypeReceived"));
        await("onMessageReceived Completed");
        // Cleared so that the dual query's events are looked for in a fresh list.
        calls.clear();

        fota.queryDualFotaInfo();
        assertEquals("onDualFotaInfoReceived 1.4.0 1.3.9 FF FF 02 11", await("onDualFotaInfoReceived"));
    }

    @Test
    public void singleUpdateIsReadyToCommit() throws Exception {
        byte[] image = image("2.0.0", 6000);
        fota.setFilePath(file("FotaPackage.bin", image), null);
        // background: the commit waits for the user
        fota.start(new SppConfig(ADDR), THRESHOLD, true, false, true);
        await("onTransferCompleted");
        FotaDevice device = earbud.bud(0).fota;
        assertEquals(0x0211, device.state);
        assertArrayEquals(image, flash(device, FotaDevice.FOTA_ADDRESS, image.length));
        assertTrue(calls.contains("onProgressChanged 0 100"));
        // With no commit, the bud still reports its starting version, 1.0.0.
        assertEquals("1.0.0", earbud.bud(0).firmwareVersion);
    }

    @Test
    public void updateOverAPartlyDifferentImageErasesWhatDiffers() throws Exception {
        byte[] image = image("2.0.1", 6000);
        FotaDevice device = earbud.bud(0).fota;
        // the bud holds the first chunk already, and other data after it
        System.arraycopy(image, 0, device.flash, FotaDevice.FOTA_ADDRESS, 0x1000);
        // The 0x400 bytes after the matching first 0x1000 are filled with other data, and the
        // flash must still equal the whole image afterwards.
        Arrays.fill(device.flash, FotaDevice.FOTA_ADDRESS + 0x1000, FotaDevice.FOTA_ADDRESS + 0x1400, (byte) 0x5A);
        fota.setFilePath(file("FotaPackage.bin", image), null);
        fota.start(new SppConfig(ADDR), THRESHOLD, true, false, true);
        await("onTransferCompleted");
        assertEquals(0x0211, device.state);
        assertArrayEquals(image, flash(device, FotaDevice.FOTA_ADDRESS, image.length));
    }

    @Test
    public void commitCompletesAfterTheReboot() throws Exception {
        fota.setFilePath(file("FotaPackage.bin", image("2.1.0", 3000)), null);
        fota.start(new SppConfig(ADDR), THRESHOLD, false, false, true);
        await("onTransferCompleted");
        // The state query that follows the transfer is awaited before the commit starts.
        await("onMessageReceived Completed:QueryState");
        assertTrue(earbud.bud(0).fota.activeUpdate);

        fota.startCommitProcess(THRESHOLD);
        await("onDeviceRebooted");
        assertTrue(calls.contains("onCompleted"));
        assertEquals("2.1.0", earbud.bud(0).firmwareVersion);
        // After the commit the state is back to 0xFFFF, the same value that a cancelled bud is
        // left with, and no update is active.
        assertEquals(0xFFFF, earbud.bud(0).fota.state);
        assertFalse(earbud.bud(0).fota.activeUpdate);
    }

    @Test
    public void dualUpdateAndCommit() throws Exception {
        byte[] left = image("L-3.0", 5000);
        byte[] right = image("R-3.0", 4000);
        // The right image is passed first here and the left one second.
        fota.setFilePaths(file("right.bin", right), file("left.bin", left), null);
        fota.start(new SppConfig(ADDR), THRESHOLD, false, true, true);
        await("onTransferCompleted");
        // the agent's channel is unknown, so it counts as the left bud
        assertEquals(0x0311, earbud.bud(0).fota.state);
        assertEquals(0x0311, earbud.bud(1).fota.state);
        assertArrayEquals(left, flash(earbud.bud(0).fota, FotaDevice.FOTA_ADDRESS, left.length));
        assertArrayEquals(right, flash(earbud.bud(1).fota, FotaDevice.FOTA_ADDRESS, right.length));
        // the partner's writes report the partner's progress
        assertTrue(calls.stream().anyMatch(c -> c.matches("onProgressChanged 1 [1-9][0-9]?")));
        await("onMessageReceived Completed:PartnerQueryState");

        fota.startCommitProcess(THRESHOLD);
        await("onDeviceRebooted");
        assertEquals("L-3.0", earbud.bud(0).firmwareVersion);
        assertEquals("R-3.0", earbud.bud(1).firmwareVersion);
    }

    @Test
    public void cancelDuringTransfer() throws Exception {
        byte[] image = image("2.2.0", 8000);
        // cancelled as the first progress is reported, while the image is being written
        onProgress = () -> {
            onProgress = () -> {
            };
            fota.cancel();
        };
        fota.setFilePath(file("FotaPackage.bin", image), null);
        fota.start(new SppConfig(ADDR), THRESHOLD, false, false, true);
        // The failure names no command (ChipCommand.None) and the user-cancel status, each given
        // as its ordinal.
        assertEquals("onFailed " + ChipCommand.None.ordinal() + " " + FotaStatus2.USER_CANCELLED.ordinal(), await("onFailed"));
        FotaDevice device = earbud.bud(0).fota;
        assertEquals(0xFFFF, device.state);
        assertEquals(0, device.stopReason);
        assertFalse(device.activeUpdate);
        // The flash must differ from the image, because the write was cut short.
        assertFalse(Arrays.equals(image, flash(device, FotaDevice.FOTA_ADDRESS, image.length)));
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("onTransferCompleted")));
    }

    @Test
    public void fileSystemIsRestoredAndItsVersionRead() throws Exception {
        // 2M flash: the image just committed was staged over the file system, which must be restored
        FotaDevice device = earbud.bud(0).fota;
        device.sharedFileSystem = true;
        device.state = 0x0101;
        byte[] fileSystem = new byte[3000];
        new Random(7).nextBytes(fileSystem);
        // The version is NUL-terminated in the file; the expected report below, "ROFS-4.2", ends
        // before the NUL.
        byte[] version = "ROFS-4.2\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, fileSystem, 0, version.length);
        fota.setFilePath(null, file("FileSystemImage.bin", fileSystem));
        fota.start(new SppConfig(ADDR), THRESHOLD, false, false, true);
        assertEquals("onFileSystemTypeReceived true", await("onFileSystemTypeReceived"));
        await("onTransferCompleted");
        assertEquals(0x0222, device.state);
        assertArrayEquals(fileSystem, flash(device, FotaDevice.FILE_SYSTEM_ADDRESS, fileSystem.length));
        await("onMessageReceived Completed:QueryState");

        fota.startCommitProcess(THRESHOLD);
        await("onDeviceRebooted");
        assertEquals(0xFFFF, device.state);

        fota.queryRofsVersion(DeviceRole2.AGENT);
        assertEquals("onFileSystemVersionReceived AGENT ROFS-4.2", await("onFileSystemVersionReceived"));
    }

    @Test
    public void nvrScriptIsWrittenAndTheBudReset() throws Exception {
        String script = file("update.nvr", ("; key map and a flag\n&xxF2E7 = 0A 0B 0C\n&xx3A01 = 01\n")
                .getBytes(StandardCharsets.US_ASCII));
        // The comment line is skipped, so 2 is expected, one per key line; the hex bytes are
        // stored in the order written.
        assertEquals(2, fota.startSingleNvrUpdate(script, DeviceRole2.AGENT.getId()));
        // the bud resets once the keys are written: the link drops and comes back
        await("onCompleted");
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C}, earbud.bud(0).nv.get(0xF2E7));
        assertArrayEquals(new byte[]{1}, earbud.bud(0).nv.get(0x3A01));
        TestLink.waitFor(earbud::isSppLinkOpen);
    }

    @Test
    public void nvrScriptThatIsMissingWritesNothing() throws Exception {
        // A path with no file gives 0, and the static fotaRunning flag of the other manager class,
        // FotaManager, stays false.
        assertEquals(0, fota.startSingleNvrUpdate(folder.getRoot() + "/missing.nvr", DeviceRole2.AGENT.getId()));
        assertFalse(FotaManager.fotaRunning);
    }

    @Test
    public void aStageWaitsNoMoreOnceItsCommandIsAnswered() {
        FotaStart stage = new FotaStart(fota, new byte[]{(byte) 0xFF});
        // prepare and then getData put the stage into waiting for its answer; handleResp with the
        // matching command id must end that wait.
        stage.prepare();
        stage.getData();
        assertTrue(stage.isWaitingResp());
        stage.handleResp(0x1C08, new byte[]{0x05, 0x5D, 0x03, 0x00, 0x08, 0x1C, 0x00}, 0x5D);
        assertFalse(stage.isWaitingResp());
    }

    @Test
    public void batteryBelowThresholdIsRefused() throws Exception {
        // One below the threshold passed to start, so the battery check must refuse.
        earbud.bud(0).batteryLevel = THRESHOLD - 1;
        fota.setFilePath(file("FotaPackage.bin", image("2.3.0", 2000)), null);
        fota.start(new SppConfig(ADDR), THRESHOLD, false, false, true);
        assertEquals("onFailed " + ChipCommand.GetBatery.ordinal() + " " + FotaStatus2.BATTERY_LOW.ordinal(), await("onFailed"));
        FotaDevice device = earbud.bud(0).fota;
        // The stop reason is awaited rather than read at once, since the bud may record it after
        // the failure is reported.
        TestLink.waitFor(() -> device.stopReason == 1);
        // 2100 bytes of 0xFF, more than the 2068-byte image, so not one byte of the image was
        // written.
        byte[] blank = new byte[2100];
        Arrays.fill(blank, (byte) 0xFF);
        assertArrayEquals(blank, flash(device, FotaDevice.FOTA_ADDRESS, blank.length));
    }
}
