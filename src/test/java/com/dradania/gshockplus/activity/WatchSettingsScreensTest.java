package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.BleConstants.AlertLevel;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The watch-settings screens from Top, through the app's own GattClientService, against the
 * stand-in GBA-400: each edit ends with the new value held by the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsScreensTest {

    private Application mApp;
    private StandInWatch mWatch;
    private GattClientService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mWatch = Host.connectWatch();
        // Read in the world-time test to check the city list the service keeps for the connected
        // device.
        mService = Host.gattClientService();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void alarmChangeIsWrittenToTheWatch() throws Exception {
        Activity alarm = open(settingsMenu(), R.id.layout_alarm);
        TextView time2 = alarm.findViewById(R.id.text_alarm2_time);
        // Alarm times become visible once the screen has loaded them, so the edit below starts
        // from a loaded screen.
        assertTrue(Host.runUntil(5_000, () -> time2.getVisibility() == View.VISIBLE));

        alarm.findViewById(R.id.layout_alarm2).performClick();
        // The tap only records the alarm-setting intent; Host.show builds that screen from it.
        ShadowActivity.IntentForResult started = shadowOf(alarm).getNextStartedActivityForResult();
        Activity settings = Host.show(started.intent);
        settings.findViewById(R.id.checkedtext_daily).performClick();
        ((TimePicker) settings.findViewById(R.id.timepicker)).setHour(6);
        ((TimePicker) settings.findViewById(R.id.timepicker)).setMinute(30);
        settings.finish();
        // The finished setting screen's result is passed to the alarm screen by hand; the shown
        // time 6:30 proves alarm 2 took the edit before anything is sent.
        shadowOf(alarm).callOnActivityResult(started.requestCode, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        assertEquals("6:30", time2.getText().toString());

        alarm.findViewById(R.id.button_done).performClick();

        // Waits until byte 6 of the stored alarm setting holds the hour 6 set above, then checks
        // byte 4 and that byte 7 holds the minute 30.
        assertTrue(Host.runUntil(5_000, () -> mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_ALM)[6] == 6));
        byte[] alarms = mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_ALM);
        assertEquals(0x40, alarms[4]);
        assertEquals(30, alarms[7]);
        // An edit left with Discard never reaches the watch.
        alarm.findViewById(R.id.switch_signal).performClick();
        // The signal toggle comes after the save, so the bytes just read are what Discard must
        // leave untouched.
        assertDiscardKeeps(alarm, StandInWatch.SETTING_FOR_ALM, alarms);
    }

    @Test
    public void alarmScreenRecreatedAfterASignalChangeShowsTheWatchAgain() throws Exception {
        // Snapshot taken before any edit, compared at the end to show the toggled switch was never
        // written.
        byte[] held = mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_ALM);
        settingsMenu().findViewById(R.id.layout_alarm).performClick();
        // A controller rather than a plain activity, so the screen can be recreated below.
        ActivityController<AlarmActivity> alarm = Host.showStartedActivity(AlarmActivity.class);
        assertTrue(Host.runUntil(5_000, () -> alarm.get().findViewById(R.id.text_alarm1_time).getVisibility() == View.VISIBLE));
        alarm.get().findViewById(R.id.switch_signal).performClick();

        // The restored switch is turned on again before the new screen has read the watch.
        alarm.recreate();

        // Views are looked up again because the old ones belong to the instance destroyed by
        // recreate.
        TextView time1 = alarm.get().findViewById(R.id.text_alarm1_time);
        assertTrue(Host.runUntil(5_000, () -> time1.getVisibility() == View.VISIBLE));
        assertEquals("7:00", time1.getText().toString());
        // Once the watch has been read, the switch must show the watch's state rather than the
        // toggled state saved before recreation.
        assertFalse(((Switch) alarm.get().findViewById(R.id.switch_signal)).isChecked());
        // A condition that is never true just lets 500 ms of queued work run, giving any stray
        // write time to reach the watch before the comparison.
        Host.runUntil(500, () -> false);
        assertArrayEquals(held, mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_ALM));
    }

    @Test
    public void timerChangeIsWrittenToTheWatch() throws Exception {
        Activity timer = open(settingsMenu(), R.id.layout_timer);
        NumberPicker minute = timer.findViewById(R.id.numberpicker_minute);
        // The minute picker shows 5 once the screen has read the watch.
        assertTrue(Host.runUntil(5_000, () -> minute.getValue() == 5));

        // Moves the picker through spin so its change listener fires, which setValue alone does
        // not do.
        spin(minute, 7);
        timer.findViewById(R.id.button_done).performClick();

        // After Done, byte 1 of the timer setting must hold the new minute 7.
        assertTrue(Host.runUntil(5_000, () -> mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_TMR)[1] == 7));
    }

    @Test
    public void leavePromptSetWritesTheEditedValue() throws Exception {
        Activity timer = open(settingsMenu(), R.id.layout_timer);
        NumberPicker minute = timer.findViewById(R.id.numberpicker_minute);
        assertTrue(Host.runUntil(5_000, () -> minute.getValue() == 5));
        spin((NumberPicker) timer.findViewById(R.id.numberpicker_hour), 2);

        // With an unsent edit, the home button shows the leave prompt instead of finishing the
        // screen.
        shadowOf(timer).clickMenuItem(android.R.id.home);
        assertTrue(!timer.isFinishing());
        promptButton(R.id.button_set).performClick();

        // Set in the prompt writes the edit: byte 0 of the timer setting must hold the hour 2.
        assertTrue(Host.runUntil(5_000, () -> mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_TMR)[0] == 2));
    }

    @Test
    public void basicSettingIsWrittenToTheWatch() throws Exception {
        Activity basic = open(settingsMenu(), R.id.layout_basic_settings);
        Switch hour24 = basic.findViewById(R.id.switch_24_hour_display);
        // The 24-hour switch is checked once the screen has read the watch.
        assertTrue(Host.runUntil(5_000, hour24::isChecked));

        hour24.performClick();
        basic.findViewById(R.id.button_done).performClick();

        // Turning the switch off must clear the low bit of byte 0 of the basic setting.
        assertTrue(Host.runUntil(5_000, () -> (mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_BASIC)[0] & 0x01) == 0));
        hour24.performClick();
        // The second toggle is left unsent; Discard must keep the bytes the watch holds now.
        assertDiscardKeeps(basic, StandInWatch.SETTING_FOR_BASIC, mWatch.getValue(StandInWatch.CWFS, StandInWatch.SETTING_FOR_BASIC));
    }

    @Test
    public void linkLossLevelIsWrittenToTheWatch() throws Exception {
        // Opens basic settings first, then the link-loss screen from it.
        Activity lls = open(open(settingsMenu(), R.id.layout_basic_settings), R.id.button_link_loss_alert);
        assertEquals(View.GONE, lls.findViewById(R.id.checkedtext_link_loss_vibration).getVisibility());

        lls.findViewById(R.id.checkedtext_link_loss_alert).performClick();
        lls.findViewById(R.id.button_done).performClick();

        // Choosing the alert row must store level 2 in the watch's link-loss alert level, and the
        // app's preference must then read HIGH_ALERT.
        assertTrue(Host.runUntil(5_000, () -> mWatch.getValue(StandInWatch.LLS, StandInWatch.ALERT_LEVEL)[0] == 2));
        assertTrue(Host.runUntil(1_000, () -> GshockplusPrefs.getLinkLossAlertLevel(mApp) == AlertLevel.HIGH_ALERT));
    }

    @Test
    public void worldTimeCityIsWrittenToTheWatch() throws Exception {
        Activity worldTime = open(settingsMenu(), R.id.layout_world_time);
        TextView city = worldTime.findViewById(R.id.layout_city_info).findViewById(R.id.text_city);
        // Tokyo is the world-time city shown once the watch has been read.
        assertTrue(Host.runUntil(5_000, () -> "Tokyo".equals(city.getText().toString())));

        ListView recent = worldTime.findViewById(R.id.list_city);
        // The test opens the full city list from the last row of the recent-cities list.
        ShadowActivity.IntentForResult toCities = tapRow(worldTime, recent, recent.getAdapter().getCount() - 1);
        Activity cities = Host.show(toCities.intent);
        ListView list = cities.findViewById(R.id.list_city);
        // position skips section rows and fails the test if London is absent.
        ShadowActivity.IntentForResult toSetting = tapRow(cities, list, position(list, "London"));
        Activity setting = Host.show(toSetting.intent);
        setting.findViewById(R.id.button_done).performClick();

        // The first three bytes of the stored DST_FLAG value, read as ASCII, must spell LON.
        assertTrue(Host.runUntil(5_000, () -> "LON".equals(new String(
                mWatch.getValue(StandInWatch.CWFS, StandInWatch.DST_FLAG), 0, 3, StandardCharsets.US_ASCII))));
        // The service's cached watch info must list London first.
        assertTrue(Host.runUntil(1_000, () -> "London, UK".equals(mService.getWatchInfo(mWatch.getDevice()).getWTCityList().get(0))));
        // The city setting's result goes back through the city screen to world time.
        shadowOf(cities).callOnActivityResult(toSetting.requestCode, shadowOf(setting).getResultCode(),
                shadowOf(setting).getResultIntent());
        // The city screen's result, built from the setting's result, is handed on to world time,
        // whose header must then show London.
        shadowOf(worldTime).callOnActivityResult(toCities.requestCode, shadowOf(cities).getResultCode(),
                shadowOf(cities).getResultIntent());
        assertEquals("London", city.getText().toString());
    }

    @Test
    public void cityListSearchFilters() throws Exception {
        Activity worldTime = open(settingsMenu(), R.id.layout_world_time);
        ListView recent = worldTime.findViewById(R.id.list_city);
        ShadowActivity.IntentForResult toCities = tapRow(worldTime, recent, recent.getAdapter().getCount() - 1);
        Activity cities = Host.show(toCities.intent);
        ListView list = cities.findViewById(R.id.list_city);
        // The search box lives in the options menu, reached through the activity shadow.
        SearchView search = (SearchView) shadowOf(cities).getOptionsMenu().findItem(R.id.search_view).getActionView();

        search.setQuery("united", false);

        // Only city rows are counted, so section headers do not affect the expected list.
        assertEquals(List.of("Los Angeles", "New York"), shownCities(list));
        search.setQuery("", false);
        // Clearing the query must bring back more than the two filtered cities.
        assertTrue(shownCities(list).size() > 2);
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Top, with the watch connected: its watch-settings row opens the settings menu. */
    private static Activity settingsMenu() throws Exception {
        Activity menu = Host.openFromTop(R.id.layout_watch_settings);
        // The settings menu is visible only with the watch connected.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_watch_settings_menu).getVisibility());
        return menu;
    }

    /** Taps a view and opens the activity the tap started. */
    private static Activity open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        // Takes the intent the tap recorded and lets Host.show build and show that activity.
        return Host.show(shadowOf(from).getNextStartedActivity());
    }

    /** Moves a picker to a value as the user's scroll does (the change is reported). */
    private static void spin(NumberPicker picker, int value) {
        // setValueInternal is private, so reflection calls it with notify true, as a user's scroll
        // would.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    /** Taps a list row; returns the activity it started for a result. */
    private static ShadowActivity.IntentForResult tapRow(Activity activity, ListView list, int position) {
        // The row view is built by the adapter so the list's click listener gets a real view; the
        // position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The row showing a city. */
    private static int position(ListView list, String city) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not CityInfo are section headers and never match.
            if (item instanceof CityInfo && city.equals(((CityInfo) item).getCity())) {
                return i;
            }
        }
        // Fails with the city's name rather than returning an invalid position.
        throw new AssertionError(city + " is not listed");
    }

    /** The cities the list shows (section rows left out). */
    private static List<String> shownCities(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Non-CityInfo items are section rows and are left out of the result.
            if (item instanceof CityInfo) {
                shown.add(((CityInfo) item).getCity());
            }
        }
        return shown;
    }

    /** Leaves a screen with an unsent edit through the prompt's Discard: the watch keeps what it held. */
    private void assertDiscardKeeps(Activity screen, UUID setting, byte[] held) throws Exception {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Discard is the prompt's button_destruct; it must finish the screen without sending.
        promptButton(R.id.button_destruct).performClick();
        assertTrue(screen.isFinishing());
        // Waits 500 ms so that any write the discard wrongly sent would have reached the watch.
        Host.runUntil(500, () -> false);
        assertArrayEquals(held, mWatch.getValue(StandInWatch.CWFS, setting));
    }

    /** The button of the leave prompt (set/discard/cancel). */
    private static View promptButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and it must still be showing for the button to
        // be usable.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog.findViewById(id);
    }
}
