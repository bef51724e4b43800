/*
 * Robolectric tests that open App Control from Top with a StandInWatch connected through Host, and
 * check what reaches the watch and the media player. setUp installs a player under PLAYER, so the
 * list holds three rows: a header, the player and the high-performance switch. Bluetooth traffic
 * runs off the test thread, so every check polls with Host.runUntil. A predicate that never holds
 * turns runUntil into a fixed wait. openAppControl waits for the loaded list, and mediaKeys
 * collects the key events broadcast to PLAYER.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * App control from Top against the stand-in GBA-400: the chosen music app's name goes to the
 * watch, and the watch's buttons then control that app with the functions assigned to them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControlTest {

    /**
     * One package id serves three purposes: the player installed in setUp, the app id the prefs
     * must hold after a choice, and the filter for media-button broadcasts in mediaKeys.
     */
    private static final String PLAYER = "com.example.tunes";

    private Application mApp;
    private StandInWatch mWatch;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The player's label "Tunes" is what row 1 shows, while the name sent to the watch is
        // "Phone Player".
        Host.installMediaPlayer(PLAYER, "Tunes");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a failed one, so Host does not carry a
        // connected watch into the next test.
        Host.reset();
    }

    @Test
    public void choosingAnAppWritesItsNameToTheWatch() throws Exception {
        mWatch = Host.connectWatch();
        Activity appControl = openAppControl();
        ListView list = appControl.findViewById(R.id.list_apps);
        // The header, the player, and the GBA-400's high-performance switch.
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 is the header, so the player sits at position 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Tunes", ((TextView) row.findViewById(R.id.text_app_ctrl_name)).getText().toString());

        // The write to the watch happens asynchronously, so the next line polls the prefs instead
        // of checking at once.
        list.performItemClick(row, 1, 1);

        assertTrue(Host.runUntil(5_000, () -> PLAYER.equals(GshockplusPrefs.getAppControlAppId(mApp))));
        // The bytes must equal Host.textOnWatch's encoding of "Phone Player", stored as the
        // MORE_ALERT_FOR_LONG value of MANS.
        assertArrayEquals(Host.textOnWatch("Phone Player"),
                mWatch.getValue(StandInWatch.MANS, StandInWatch.MORE_ALERT_FOR_LONG));
        assertEquals("Phone Player", GshockplusPrefs.getAppControlName(mApp));
        // A new view is built for row 1, so the check mark comes from the stored choice and not
        // from the row that was clicked.
        View chosen = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.image_check).getVisibility());
    }

    @Test
    public void watchButtonSendsTheAssignedMediaKey() throws Exception {
        // The player was chosen before; the watch reads the app's name at the connection.
        GshockplusPrefs.setAppControlName(mApp, PLAYER, "Phone Player");
        // The name is stored before connecting, so the watch can read it from the app at
        // connection time.
        mWatch = Host.connectWatch();
        GattClientService service = Host.gattClientService();
        // The read goes through the service asynchronously; the poll allows it 2 s to land.
        mWatch.readNameOfApplication(service);
        assertTrue(Host.runUntil(2_000, () -> mWatch.getNameOfApplication() != null));
        assertEquals("Phone Player", new String(mWatch.getNameOfApplication(), StandardCharsets.UTF_8));

        // App Control's mark → the watch's buttons → button 2 (play/pause at first) set to "next".
        Activity appControl = openAppControl();
        ListView list = appControl.findViewById(R.id.list_apps);
        // The tap on the player row's mark starts MusicActivity, and that started intent builds
        // it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.image_mark).performClick();
        Activity music = Robolectric.buildActivity(MusicActivity.class,
                shadowOf(appControl).getNextStartedActivity()).setup().get();
        // This gives MusicActivity 500 ms to load the button functions before button 2's text is
        // read.
        Host.runUntil(500, () -> false);
        TextView function2 = music.findViewById(R.id.text_func2);
        assertEquals("Play / Pause", function2.getText().toString());
        music.findViewById(R.id.layout_music_button2).performClick();
        // The request code kept here is passed back below when the settings screen closes.
        ShadowActivity.IntentForResult toSettings = shadowOf(music).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(MusicButtonSettingsActivity.class, toSettings.intent).setup().get();
        Host.runUntil(500, () -> false);
        settings.findViewById(R.id.checkedtext_next).performClick();
        settings.finish();
        // The result is RESULT_CANCELED with no data, yet the label changes, so the choice must
        // come from what the settings screen stored itself, as the database check confirms.
        shadowOf(music).callOnActivityResult(toSettings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Next track", function2.getText().toString());
        // Entry 0 of the paired list is the watch that is connected here.
        WatchInfo saved = ((GshockplusApplicationBase) mApp).getDBHelper().getPairedWatchInfoList().get(0);
        assertEquals(WatchInfo.ButtonFunction.NEXT, saved.getButtonFunction(WatchInfo.Button.BUTTON2));

        // Earlier broadcasts are cleared, so mediaKeys counts only those caused by the press.
        shadowOf(mApp).clearBroadcastIntents();
        mWatch.pressButton(service, 2);

        // One press gives exactly two broadcasts, a key down and then a key up.
        assertTrue(Host.runUntil(2_000, () -> mediaKeys().size() == 2));
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP),
                List.of(mediaKeys().get(0).getAction(), mediaKeys().get(1).getAction()));
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, mediaKeys().get(1).getKeyCode());
    }

    @Test
    public void highPerformanceSwitchIsWrittenToTheWatch() throws Exception {
        GshockplusPrefs.setAppControlName(mApp, PLAYER, "Phone Player");
        mWatch = Host.connectWatch();
        Activity appControl = openAppControl();
        ListView list = appControl.findViewById(R.id.list_apps);
        // The wait lets the list settle on the stored player before row 2's switch is read.
        Host.runUntil(500, () -> false);
        Switch highPerformance = list.getAdapter().getView(2, null, list).findViewById(R.id.switch_high_performance);
        assertFalse(highPerformance.isChecked());

        // The switch first shows a warning dialog, and its positive button confirms the change
        // after a short wait.
        highPerformance.performClick();
        Host.runUntil(100, () -> false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Slave latency 1 at the same 300 ms interval, then the chosen app's name again.
        assertTrue(Host.runUntil(5_000, () -> mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_BLE)[7] == 1));
        // Waiting until DESTINATION_OF_KEY_COMMANDER is the last write shows that the name was
        // resent after the BLE setting.
        assertTrue(Host.runUntil(5_000, () -> StandInWatch.DESTINATION_OF_KEY_COMMANDER.equals(mWatch.getLastWritten())));
        assertEquals("Phone Player", new String(mWatch.getValue(StandInWatch.CWFS,
                StandInWatch.DESTINATION_OF_KEY_COMMANDER), StandardCharsets.UTF_8));
        // The row is rebuilt, so the check reflects the state the screen now holds.
        assertTrue(((Switch) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.switch_high_performance)).isChecked());
    }

    @Test
    public void highPerformanceWithTheSavedAppGoneFromTheListKeepsTheScreen() throws Exception {
        // The app chosen before has since been uninstalled, so no row of the list is checked.
        GshockplusPrefs.setAppControlName(mApp, "com.example.gone", "Phone Player");
        mWatch = Host.connectWatch();
        Activity appControl = openAppControl();
        ListView list = appControl.findViewById(R.id.list_apps);
        Host.runUntil(500, () -> false);
        Switch highPerformance = list.getAdapter().getView(2, null, list).findViewById(R.id.switch_high_performance);

        highPerformance.performClick();
        Host.runUntil(100, () -> false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The write keeps the watch's App Control setting (byte 9), with no app to send again.
        assertTrue(Host.runUntil(5_000, () -> mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_BLE)[7] == 1));
        // The extra wait gives any later write time to change byte 9 before it is read.
        Host.runUntil(500, () -> false);
        assertEquals(1, mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_BLE)[9]);
        // The screen must stay open even though no list row matches the saved app.
        assertFalse(appControl.isFinishing());
        assertTrue(((Switch) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.switch_high_performance)).isChecked());
    }

    @Test
    public void highPerformanceWarningLeftOpenWhileTheScreenIsRecreatedWritesNothing() throws Exception {
        GshockplusPrefs.setAppControlName(mApp, PLAYER, "Phone Player");
        mWatch = Host.connectWatch();
        // The value is copied before any UI runs, and the final assertion compares against it to
        // prove nothing was written.
        byte[] held = mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_BLE);
        // Top is built directly and the App Control screen comes back as a controller, because
        // recreate() needs an ActivityController.
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        View row = top.findViewById(R.id.layout_app_control);
        // The app-control row is only awaited to become visible once the watch connection is up.
        assertTrue(Host.runUntil(5_000, () -> row.getVisibility() == View.VISIBLE));
        row.performClick();
        ActivityController<AppControlActivity> appControl = Host.showStartedActivity(AppControlActivity.class);
        ListView list = appControl.get().findViewById(R.id.list_apps);
        assertTrue(Host.runUntil(5_000, () -> list.getAdapter().getCount() == 3));
        Host.runUntil(500, () -> false);
        list.getAdapter().getView(2, null, list).findViewById(R.id.switch_high_performance).performClick();
        Host.runUntil(100, () -> false);

        // The battery warning is left unanswered; the re-creation's dismiss is not the user's.
        appControl.recreate();

        // One second gives any write caused by the recreation's dismiss a chance to happen.
        Host.runUntil(1_000, () -> false);
        assertArrayEquals(held, mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_BLE));
        assertFalse(appControl.get().isFinishing());
        // After re-creation the warning dialog is expected to be showing again, still unanswered.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Top's app-control row, once the watch is connected, opens App Control with its list. */
    private Activity openAppControl() throws Exception {
        // Three rows in the adapter mark the point where the installed player has been listed next
        // to the header and the switch.
        Activity appControl = Host.openFromTop(R.id.layout_app_control);
        ListView list = appControl.findViewById(R.id.list_apps);
        assertTrue(Host.runUntil(5_000, () -> list.getAdapter().getCount() == 3));
        return appControl;
    }

    /** The media keys broadcast to the player. */
    private List<KeyEvent> mediaKeys() {
        // Keeps broadcast order, so index 0 is the first key event sent.
        List<KeyEvent> keys = new ArrayList<>();
        // A copy: the app's Bluetooth thread may be sending more while this reads.
        for (Intent intent : new ArrayList<>(shadowOf(mApp).getBroadcastIntents())) {
            // Only media-button intents addressed to PLAYER count; other broadcasts are skipped.
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && PLAYER.equals(intent.getPackage())) {
                keys.add(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class));
            }
        }
        return keys;
    }
}
