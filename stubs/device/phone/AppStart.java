package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.lorvevel.utapp.sdk.LorvevelService;
import com.lorvevel.utapp.sdk.MainActivity;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudGatt;
import earbud.ShadowEarbudSocket;
import earbud.StandInEarbud;

/**
 * Starts the app, not a test: the phone's part. Under Robolectric, with a stand-in earbud paired
 * (bonded, its A2DP link up, advertising to LE scans), its service bound and its media store
 * (MediaFiles) registered, it starts MainActivity, prints the texts of
 * the screen it shows, and saves a picture of it to target/app-screen.png where Robolectric's
 * native graphics has a library for this machine (Linux x86-64, macOS, Windows).
 */
public class AppStart {
    static final File PICTURE = new File("target/app-screen.png");

    public static void main(String[] args) {
        if (nativeGraphics()) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // the sandbox's looper threads would keep the JVM up
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static boolean nativeGraphics() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch");
        return os.contains("mac") || os.contains("windows")
                || (os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64")));
    }

    /**
     * What the phone gives the app: it binds the app to its own service, and its media store
     * keeps the files the app writes.
     */
    public static void services() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorvevelService.class),
                Robolectric.setupService(LorvevelService.class).onBind(null));
        Robolectric.buildContentProvider(MediaFiles.class).create("media");
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class, ShadowEarbudGatt.class})
    public static class Phone {
        @Test
        public void start() throws IOException {
            StandInEarbud earbud = StandInEarbud.pair("00:11:22:33:44:55");
            earbud.connectA2dp();
            earbud.advertise();
            services();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity activity = controller.get();
            View screen = activity.getWindow().getDecorView();

            System.out.println("== " + activity.getTitle() + " ==");
            print(screen);
            if (nativeGraphics()) {
                Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(picture));
                try (FileOutputStream out = new FileOutputStream(PICTURE)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + PICTURE.getAbsolutePath());
            } else {
                System.out.println("no picture: Robolectric's native graphics has no library for "
                        + System.getProperty("os.name") + "/" + System.getProperty("os.arch"));
            }
            controller.pause().stop().destroy();
        }

        /**
         * One line per text shown on screen, disabled controls marked.
         */
        static void print(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text.length() > 0) {
                    System.out.println(text.toString().replace("\n", " / ") + (view.isEnabled() ? "" : "  (disabled)"));
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
