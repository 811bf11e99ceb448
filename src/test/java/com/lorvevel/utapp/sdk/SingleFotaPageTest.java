package com.lorvevel.utapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import com.biaoho.utapp.sdp.R;

import earbud.ShadowEarbudDevice;
import earbud.ShadowEarbudGatt;
import earbud.ShadowEarbudSocket;
import earbud.TestLink;
import lorvevel.fota2.FotaManager2Test;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowEarbudSocket.class, ShadowEarbudGatt.class})
public class SingleFotaPageTest extends AppScreen {
    /**
     * Every text the page's status line showed.
     */
    List<String> statuses;

    void openPage() {
        connect();
        click(R.id.btnSingleFota);
        // Taken right after the page opens, so statuses covers every status the tests wait for.
        statuses = texts(R.id.textViewStatus);
    }

    void requestDfuInfo() {
        click(R.id.buttonRequestDFU);
        // Returns once the version view is filled. The battery level can arrive later, which is
        // why dfuInfoShowsVersionAndBattery waits for it separately.
        TestLink.waitFor(() -> !text(R.id.textView_single_fw_version).isEmpty());
    }

    /**
     * The user picks FotaPackage.bin, with this content, in the phone's document picker.
     */
    void pickFirmware(byte[] image) {
        pick(R.id.buttonFwBinFilePicker, "FotaPackage.bin", image);
    }

    void awaitStatus(String status) {
        TestLink.waitFor(() -> statuses.contains(status));
    }

    String notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text extra of the notification posted with id 56.
        return shadowOf(manager).getNotification(56).extras.getString("android.text");
    }

    @Test
    public void dfuInfoShowsVersionAndBattery() {
        earbud.bud(0).firmwareVersion = "1.4.0";
        earbud.bud(0).batteryLevel = 80;
        openPage();
        requestDfuInfo();
        assertEquals("1.4.0", text(R.id.textView_single_fw_version));
        TestLink.waitFor(() -> text(R.id.textView_single_battery_level).equals("80"));
    }

    @Test
    public void firmwarePickedTransferredAndCommittedInActiveMode() {
        openPage();
        requestDfuInfo();
        // A 20000-byte image of version 2.0.0. The regex accepts a progress status from 1 to 99,
        // and at least one must have shown.
        pickFirmware(FotaManager2Test.image("2.0.0", 20000));
        assertTrue(text(R.id.editTextFwBinPath).endsWith("/FotaPackage.bin"));
        click(R.id.buttonConSpp);
        awaitStatus("FOTA Succeed");
        assertTrue(statuses.stream().anyMatch(s -> s.matches("Progress : [1-9][0-9]?")));
        assertEquals("2.0.0", earbud.bud(0).firmwareVersion);
        assertEquals("FOTA Succeed", notification());
    }

    @Test
    public void commitButtonAppliesTheFirmwareInBackgroundMode() {
        openPage();
        requestDfuInfo();
        ((Spinner) view(R.id.spinner_fota_mode)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pickFirmware(FotaManager2Test.image("2.1.0", 5000));
        click(R.id.buttonConSpp);
        TestLink.waitFor(() -> view(R.id.btnCommit).isEnabled());
        assertEquals("1.0.0", earbud.bud(0).firmwareVersion);
        click(R.id.btnCommit);
        awaitStatus("FOTA Succeed");
        assertEquals("2.1.0", earbud.bud(0).firmwareVersion);
    }

    @Test
    public void cancelStopsTheTransfer() {
        openPage();
        requestDfuInfo();
        pickFirmware(FotaManager2Test.image("2.2.0", 30000));
        // the user cancels as the first progress shows
        ((TextView) view(R.id.textViewStatus)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher sees every status change and taps Cancel at the first Progress
                // status, while Cancel is enabled.
                if (s.toString().startsWith("Progress") && view(R.id.btn_Cancel).isEnabled()) {
                    click(R.id.btn_Cancel);
                }
            }
        });
        click(R.id.buttonConSpp);
        awaitStatus("FOTA Cancelled");
        // The error view names the cancel reason, and the bud keeps 1.0.0.
        assertEquals("USER_CANCELLED", text(R.id.textViewError));
        assertEquals("1.0.0", earbud.bud(0).firmwareVersion);
    }
}
