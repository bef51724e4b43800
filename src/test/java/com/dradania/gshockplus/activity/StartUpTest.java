/*
 * Robolectric tests of launching through SplashActivity. On a first run with no agreement
 * recorded, the terms screen appears, and agreeing leads on to the model choice. When the terms
 * were agreed earlier and a paired watch is connected, the launch goes to Top, which shows the
 * watch as connected. tearDown resets Host after each test.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start from the launcher: first run through the terms, later runs to Top. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void firstLaunchShowsTheTermsAndAgreeingLeadsToTheModelChoice() throws Exception {
        // The device is prepared and the service started, but no watch is connected for this first
        // run.
        Host.prepareDevice();
        Host.gattClientService();
        Robolectric.buildActivity(SplashActivity.class).setup();

        TermsOfUseActivity terms = Host.showStartedActivity(TermsOfUseActivity.class).get();
        Button agree = terms.findViewById(R.id.button_agree);
        // Not yet read: every fifth tap asks to read the full text, and its OK enables agreeing.
        for (int i = 0; i < 5; i++) {
            agree.performClick();
        }
        // Idling runs the main-thread work the taps posted, so the dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog changes the button's label to the agree-and-continue text.
        assertEquals(terms.getString(R.string.agree_to_all_and_continue), agree.getText().toString());
        agree.performClick();
        // The returned boolean is not checked; the asserts below fail if the terms screen did not
        // finish.
        Host.runUntil(5_000, () -> terms.isFinishing());

        // Agreeing records that the privacy question has been answered.
        assertTrue(PrivacySettings.getSettings(terms).mIsAnswered);
        assertNotNull(Host.showStartedActivity(GuidanceSelectModelActivity.class));
    }

    @Test
    public void launchWithAConnectedPairedWatchShowsItOnTop() throws Exception {
        Host.connectWatch();
        // The terms were agreed to on an earlier run (reading the settings records their version).
        PrivacySettings.getSettings(Host.gattClientService());
        // Only mMandatory is set. The empty callback ignores the save's result, and the fixed wait
        // gives the save time to finish.
        PrivacySettings.Settings settings = new PrivacySettings.Settings();
        settings.mMandatory = true;
        PrivacySettings.setSettings(Host.gattClientService(), settings, result -> { });
        Host.runUntil(2_000, () -> false);

        // The ACTION_MAIN intent mimics a start from the launcher.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TopActivity top = Host.showStartedActivity(TopActivity.class).get();
        Host.runUntil(2_000, () -> false);

        // Top shows the model name and the connected state of the watch.
        assertEquals(StandInWatch.NAME, ((TextView) top.findViewById(R.id.text_device_name)).getText().toString());
        assertEquals(top.getString(R.string.connected),
                ((TextView) top.findViewById(R.id.text_device_state)).getText().toString());
    }
}
