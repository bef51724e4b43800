/*
 * Checks the find-phone path from the StandInWatch to the phone's sound. setUp picks the sound and
 * volume preferences, sets the music stream to 3, connects the watch, has it raise the alert, and
 * waits for the app to start an activity. It then shows that activity as FindMeAlertActivity
 * through Host. Each test reaches the playing MediaPlayer by reflection and ends the alert, one
 * from the dialog and one from the watch. Both tests check that the sound stops, the screen
 * finishes and the stream returns to the volume of 3.
 */
package com.dradania.gshockplus.phonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.dradania.gshockplus.activity.FindMeAlertActivity;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stand-in watch's find-phone alert rings the phone through the app's own PhoneFinderServer,
 * FindMeHandler and FindMeAlertActivity, with the chosen sound at the set volume.
 */
@RunWith(RobolectricTestRunner.class)
public class FindMeTest {

    private final GshockplusApplication mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();
    private final AudioManager mAudio = mApp.getSystemService(AudioManager.class);
    private StandInWatch mWatch;
    /**
     * The alert screen that setUp shows, checked for finishing by both tests.
     */
    private ActivityController<FindMeAlertActivity> mAlert;

    @Before
    public void setUp() throws Exception {
        Host.playsAnySound();
        GshockplusPrefs.setPhoneFinderSoundName(mApp, "Steady Beep.mp3");
        // 500 of a 1000-step scale, half; the worked volume is in the first test.
        GshockplusPrefs.setPhoneFinderVolume(mApp, 500);
        // The user's own volume, which the alert must restore when it ends.
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        mWatch = Host.connectWatch();

        mWatch.alertPhone(true);

        // Peeked, not taken, so Host.showStartedActivity can still take the started intent.
        assertTrue(Host.runUntil(5_000, () -> shadowOf(mApp).peekNextStartedActivity() != null));
        mAlert = Host.showStartedActivity(FindMeAlertActivity.class);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** It rings on (past the 3 s top-of-screen check) until the alert's OK. */
    @Test
    public void watchAlertRingsTheChosenSoundUntilOk() throws Exception {
        MediaPlayer player = findMePlayer();
        assertTrue(player.isPlaying());
        assertEquals(Host.assetSource("Steady Beep.mp3"), shadowOf(player).getDataSource());
        // A 15-step stream: a floor of 7 (its lower half), plus half (pref 500 of 1000) of the 8 above.
        assertEquals(15, mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // 15 / 2 = 7 as the floor, and 500 / 1000 of the 8 steps above it adds 4, giving 11.
        assertEquals(11, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Runs 4 s, past the 3 s check, before testing that the sound still plays.
        Host.runUntil(4_000, () -> false);
        assertTrue(player.isPlaying());

        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the click's stop and finish run before the checks.
        Host.runUntil(500, () -> false);

        assertFalse(player.isPlaying());
        assertTrue(mAlert.get().isFinishing());
        assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The watch's own stop (alert level none) silences the phone and closes the alert. */
    @Test
    public void watchStopEndsTheAlert() throws Exception {
        MediaPlayer player = findMePlayer();
        assertTrue(player.isPlaying());

        // Alert level none from the watch, with no touch on the phone.
        mWatch.alertPhone(false);

        assertTrue(Host.runUntil(2_000, () -> mAlert.get().isFinishing()));
        assertFalse(player.isPlaying());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private MediaPlayer findMePlayer() {
        // Reads private fields by name: FindMeHandler's mSoundPlayer, then its mMediaPlayer.
        // Renaming either field makes this lookup fail.
        return ReflectionHelpers.getField(
                ReflectionHelpers.getField(mApp.getFindMeHandler(), "mSoundPlayer"), "mMediaPlayer");
    }
}
