package app.dump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dump.stage.DumpType;
import bt.core.linker.BluetoothLinker;
import earbud.DumpDevice;
import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;
import earbud.TestLink;
import phone.MediaFiles;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class})
public class DumpManagerTest {
    static final String ADDR = "00:11:22:33:44:AA";
    StandInEarbud earbud;
    BluetoothLinker linker;
    DumpManager dump;
    /**
     * Every LogDispatcher call to the test's listener, as "name arg1 arg2 ...".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        earbud = StandInEarbud.pair(ADDR);
        // Registers the MediaFiles provider under the "media" authority, so Robolectric resolves
        // that authority for this test.
        Robolectric.buildContentProvider(MediaFiles.class).create("media");
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        dump = new DumpManager(RuntimeEnvironment.getApplication(), TestLink.connectSpp(linker, ADDR));
        LogDispatcher.getInstance().addListener("test", recorder(calls));
    }

    @After
    public void tearDown() {
        // The manager is destroyed before the listener is removed and the linker's resources are
        // released.
        dump.destroy();
        // Removing the listener matters because LogDispatcher is a singleton and a second
        // addListener under "test" is ignored. A leftover recorder would therefore take the next
        // test's calls.
        LogDispatcher.getInstance().removeListener("test");
        linker.releaseAllResources();
    }

    /**
     * Documents/Acme/Dump/folder, where the dumps and logs are written.
     */
    static File dumpDir(String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Acme/Dump/" + folder);
    }

    static LogListener recorder(List<String> calls) {
        return TestLink.recorder(LogListener.class, calls);
    }

    String await(String start) {
        String call = TestLink.await(calls, start);
        // Clearing after a match means the next await sees only later calls. The mini-dump loop
        // repeats the same call names four times and would otherwise match the first pass again.
        calls.clear();
        return call;
    }

    static byte[] read(File file) {
        try {
            // A file not yet written reads as an empty array rather than an error, so a waitFor
            // condition on its length or content simply stays false.
            return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static File pcm(String prefix) {
        File[] files = dumpDir("voice").listFiles((dir, name) -> name.startsWith(prefix));
        // With no match this returns a path named "none" that does not exist, which read turns
        // into an empty array.
        return files == null || files.length == 0 ? new File("none") : files[0];
    }

    // Writes each sample as two bytes, low byte first. For example, 0x0102 gives 02 01 and -2
    // (0xFFFE) gives FE FF.
    static byte[] le(short[] samples) {
        byte[] bytes = new byte[2 * samples.length];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void miniDumpEnabledAndDisabledForBothNvItems() {
        for (boolean ab1562 : new boolean[]{false, true}) {
            for (byte enable : new byte[]{1, 0}) {
                // Each pass enables and then disables the item chosen by ab1562, and the status
                // read must echo the value just set.
                dump.queueMiniDump(ab1562, enable);
                await("OnRespSuccess GallatorStatusSet");
                dump.queueMiniDumpStatus(ab1562);
                assertEquals("onMiniDumpStatus " + enable, await("onMiniDumpStatus"));
            }
        }
    }

    @Test
    public void bootReasonAfterReset() {
        dump.queueReset();
        // Both stages are queued before waiting, so the boot reason is read after the reset stage
        // has run.
        dump.queueBootReason();
        assertEquals("onLogLine " + DumpDevice.BOOT_RESET, await("onLogLine"));
    }

    @Test
    public void offlineLogEnabledAndDisabled() {
        dump.queueOfflineLog((byte) 1);
        await("OnRespSuccess SetOfflineLogStatusStage");
        dump.queueOfflineLogStatus();
        assertEquals("onOfflineLogStatus 1", await("onOfflineLogStatus"));
        // After enabling, the offline-log NV item on bud 0 holds exactly these two bytes.
        assertArrayEquals(new byte[]{0x21, 0}, earbud.bud(0).nv.get(DumpDevice.NV_OFFLINE_LOG));
        dump.queueOfflineLog((byte) 0);
        await("OnRespSuccess SetOfflineLogStatusStage");
        dump.queueOfflineLogStatus();
        assertEquals("onOfflineLogStatus 0", await("onOfflineLogStatus"));
    }

    @Test
    public void dumpRetrievedIntoFileNamedFromItsHeader() {
        earbud.dump.crash("assert_fail", "2024/05/06 07:08:09");
        dump.queueDump(DumpType.Exception_Log, "crash", "ExceptionLog_0.bin");
        // The text after "onStatus " is the file name the manager built from the dump header, not
        // the requested ExceptionLog_0.bin.
        String name = await("onStatus").substring("onStatus ".length());
        // The name joins the type prefix, the crash reason and the header's time with its
        // separators dropped, using underscores.
        assertEquals("ExceptionLog_assert_fail_20240506070809.bin", name);
        assertArrayEquals(earbud.dump.dumps[0], read(new File(dumpDir("crash"), name)));
    }

    @Test
    public void buildInfoWrittenToVersionTxt() {
        dump.queueBuildInfo("build");
        await("OnRespSuccess VersionInfoStage");
        assertEquals("CPU ID: 1\nCPU name: CM4\nSDK version: SDK 1.2.0\nBuild time: 2024/05/06 07:08:09\n",
                new String(read(new File(dumpDir("build"), "version.txt"))));
    }

    @Test
    public void moduleLogSwitchedAndLevelSet() {
        dump.queueConfig((byte) 1, 1, (byte) 1, (byte) 2);
        await("OnRespSuccess SetModuleLogStage");
        dump.queueModuleLogInfo();
        // per module: id, state (0 on), level, tag in 8 bytes
        assertEquals("onModuleLogInfo [0, 0, 0, 83, 89, 83, 0, 0, 0, 0, 0, 1, 1, 2, 66, 84, 0, 0, 0, 0, 0, 0,"
                + " 2, 0, 0, 65, 85, 68, 73, 79, 0, 0, 0] true", await("onModuleLogInfo"));
    }

    @Test
    public void onlineLogWrittenToItsFile() {
        earbud.dump.log.add(new DumpDevice.LogLine(0, 1, "boot done"));
        earbud.dump.log.add(new DumpDevice.LogLine(2, 3, "codec error"));
        dump.startOnlineLog("online", "online.log");
        File file = new File(dumpDir("online"), "online.log");
        // Waiting for the later line means both lines were written before the log is stopped; the
        // earlier line is then checked after the stop.
        TestLink.waitFor(() -> new String(read(file)).contains("codec error"));
        dump.stopOnlineLog();
        assertTrue(new String(read(file)).contains("boot done"));
    }

    @Test
    public void cpuFilterSetSavedAndRead() {
        dump.queueSetCpuFilter((byte) 1, (byte) 1, (byte) 2);
        dump.queueSaveCpuFilter();
        dump.queueReset();
        // Read after the reset, the filter must still report the values set and saved before it:
        // 1, 1 and 2.
        dump.queueCpuFilter((byte) 1);
        assertEquals("onCpuFilter 1 1 2", await("onCpuFilter"));
    }

    @Test
    public void voiceDumpWrittenToMainAndReferencePcm() {
        earbud.dump.mainMic = new short[]{1, 2, 3, 4, 5, 6, 7, 8};
        earbud.dump.refMic = new short[]{-1, -2, -3, -4, -5, -6, -7, -8};
        dump.startVoiceDump("voice", "two_mic");
        earbud.dump.sendVoiceDump();
        // The reference file must hold all 8 samples, 16 bytes, before the dump is stopped.
        TestLink.waitFor(() -> read(pcm("two_mic_RefMic_")).length == 16);
        dump.stopVoiceDump();
        assertArrayEquals(le(earbud.dump.mainMic), read(pcm("two_mic_MainMic_")));
        assertArrayEquals(le(earbud.dump.refMic), read(pcm("two_mic_RefMic_")));
    }

    /**
     * A lost frame is filled with 0x7FFF samples and the frame after it is kept, also where the
     * sequence number wraps from 255 to 0.
     */
    @Test
    public void voiceDumpFillsLostFrames() {
        short[] samples = new short[258];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) i;
        }
        // With one sample per frame, frame n carries sample n. The 258 frames run past sequence
        // 255 and wrap, so samples 256 and 257 travel as sequences 0 and 1.
        earbud.dump.frameSamples = 1;
        earbud.dump.mainMic = samples;
        earbud.dump.refMic = samples;
        earbud.dump.lostFrames.add(255);
        dump.startVoiceDump("voice", "gap");
        earbud.dump.sendVoiceDump();
        TestLink.waitFor(() -> read(pcm("gap_MainMic_")).length == 2 * samples.length);
        dump.stopVoiceDump();
        // The expected file is the ramp with index 255 replaced by 0x7FFF, followed by samples 256
        // and 257 after the wrap: 516 bytes in all.
        samples[255] = 0x7FFF;
        assertArrayEquals(le(samples), read(pcm("gap_MainMic_")));
    }

    /**
     * The dump's folder cannot be made (a file of its name is in the way): the frames' samples,
     * with no file to go to, are still passed on as lines.
     */
    @Test
    public void voiceDumpWithNoFolderStillPassesItsLinesOn() throws IOException {
        earbud.dump.mainMic = new short[]{1, 2, 3, 4};
        earbud.dump.refMic = new short[]{-1, -2, -3, -4};
        dumpDir("blocked").getParentFile().mkdirs();
        // A plain file at the folder's path makes the folder impossible to create.
        assertTrue(dumpDir("blocked").createNewFile());
        dump.startVoiceDump("blocked", "two_mic");
        earbud.dump.sendVoiceDump();
        // Main-mic samples come first, then reference samples, each as little-endian hex: 1
        // becomes 01 00 and -1 becomes FF FF.
        assertEquals("onMessage 01 00 02 00 03 00 04 00 FF FF FE FF FD FF FC FF", await("onMessage"));
    }

    @Test
    public void failedCriticalStageStopsTheQueue() {
        // Without the NV item the status stage fails. The queue stops at that stage and the set
        // stage never writes, so the item stays absent.
        earbud.bud(0).nv.remove(DumpDevice.NV_OFFLINE_LOG);
        dump.queueOfflineLog((byte) 1);
        assertEquals("onStopped OfflineLogStatusStage", await("onStopped"));
        assertNull(earbud.bud(0).nv.get(DumpDevice.NV_OFFLINE_LOG));
    }

    @Test
    public void secondListenerUnderTheSameKeyIsIgnored() {
        List<String> second = new CopyOnWriteArrayList<>();
        // Added under the same key while the first recorder is still registered.
        LogDispatcher.getInstance().addListener("test", recorder(second));
        dump.queueBootReason();
        await("onLogLine");
        assertTrue(second.isEmpty());
    }
}
