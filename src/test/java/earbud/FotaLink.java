package earbud;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bt.core.linker.BluetoothLinker;

/**
 * Test base of the firmware update engines: a paired stand-in earbud on an SPP link that the
 * engine initialises itself, as it does after a reboot; every call the engine makes to the
 * listeners record() gives, and image files to update from.
 */
public abstract class FotaLink {
    public static final int THRESHOLD = 30;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected StandInEarbud earbud;
    protected BluetoothLinker linker;
    /**
     * Every listener and callback call, as "name arg1 arg2 ...".
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Run on the thread that reports progress, before it is recorded.
     */
    protected volatile Runnable onProgress = () -> {
    };

    protected void connect(String address) {
        earbud = StandInEarbud.pair(address);
        linker = new BluetoothLinker(RuntimeEnvironment.getApplication());
        TestLink.connectSpp(linker, address);
        // from here on the engine initialises the link itself, as it does after a reboot
        linker.removeHostListener(address, "TestLink");
    }

    protected <T> T record(Class<T> type) {
        return TestLink.recorder(type, calls, call -> {
            // onProgress is run only for onProgressChanged calls, so a test can act in the middle
            // of a transfer.
            if (call.startsWith("onProgressChanged")) {
                onProgress.run();
            }
        });
    }

    protected String await(String start) {
        return TestLink.await(calls, start);
    }

    protected String file(String name, byte[] content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * Copies length bytes of the device's flash starting at address. A range that runs past the
     * end is padded with zeros, and a start beyond the flash throws.
     */
    protected static byte[] flash(FotaDevice device, int address, int length) {
        return Arrays.copyOfRange(device.flash, address, address + length);
    }
}
