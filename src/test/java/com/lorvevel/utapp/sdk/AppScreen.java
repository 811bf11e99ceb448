package com.lorvevel.utapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.biaoho.utapp.sdp.R;

import earbud.StandInEarbud;
import earbud.TestLink;
import phone.AppStart;

/**
 * The app's screen on a phone paired with a stand-in earbud whose A2DP link is up: MainActivity
 * started, and the user's clicks on its views.
 */
abstract class AppScreen {
    static final String ADDR = "00:11:22:33:44:C0";
    StandInEarbud earbud;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() {
        earbud = StandInEarbud.pair(ADDR);
        earbud.connectA2dp();
        AppStart.services();
        // setup drives the activity through create, start and resume; the idle below then runs any
        // work those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).isShown();
    }

    /**
     * Every text the view shows from now on.
     */
    List<String> texts(int id) {
        // Only changes made after this call are collected, in order; the view's current text is
        // not included.
        List<String> texts = new CopyOnWriteArrayList<>();
        ((TextView) view(id)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /**
     * The user taps a view, which must be on screen and enabled.
     */
    void click(int id) {
        // performClick would also run on a hidden or disabled view, so these checks make sure the
        // tap is one a user could actually make.
        assertTrue("shown", shown(id));
        assertTrue("enabled", view(id).isEnabled());
        view(id).performClick();
        idle();
    }

    /**
     * The user taps a file picker and picks the file of this name, with this content, in the
     * phone's document picker.
     */
    void pick(int picker, String name, byte[] content) {
        click(picker);
        // The tap must have asked for a document with ACTION_OPEN_DOCUMENT; that request is then
        // answered as the picker would answer it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        // The content URI is bound to the given bytes, so when the app opens the picked URI it
        // reads exactly this content.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        // The result is sent back with the same intent as the request, which lets the activity
        // match it to its pending request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String messages() {
        return text(R.id.textView_messages);
    }

    /**
     * Picks the paired earbud from the SPP list.
     */
    void pickPaired() {
        click(R.id.radioButton_PHY_SPP);
        shadowOf(dialog()).clickOnItem(0);
        idle();
    }

    /**
     * Picks the paired earbud and connects over SPP, through the chip check.
     */
    void connect() {
        pickPaired();
        click(R.id.btnConnect);
        // The disconnect button appears only once the connection, including the chip check, has
        // finished, so the wait ends when the link is ready.
        TestLink.waitFor(() -> shown(R.id.btnDisconnect));
    }
}
