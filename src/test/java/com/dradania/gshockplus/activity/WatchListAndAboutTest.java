/*
 * Robolectric tests that reach the watch list, watch details, re-pairing help, About and the maker
 * menu from Top. The helpers chain the screens. open taps a view, and next builds the activity the
 * tap started and records its request code in mRequestCodes. returnTo later finishes a screen and
 * hands its result to the one below, as the system would. register writes previously paired
 * watches to the database, and mBuckets gives the DST update a temporary root.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The watch list and its detail screen, the re-pairing help, About with the DST data update and
 * the maker menu, each opened from Top as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchListAndAboutTest {
    @Rule
    public TemporaryFolder mBuckets = new TemporaryFolder();

    private GshockplusApplication mApp;
    private GattClientService mService;
    /**
     * Filled by next and read by returnTo. Only screens opened through next can be returned from.
     */
    private final Map<Activity, Integer> mRequestCodes = new HashMap<>();

    @Before
    public void setUp() {
        mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();
        Host.prepareDevice();
        // The service is kept, so a test can look up the WatchInfo of a connected StandInWatch.
        mService = Host.gattClientService();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void renamingAWatchOnTheDetailScreenIsStored() throws Exception {
        register("E4:A4:71:40:04:01", "Mountain", 1000);
        Activity list = watchList();
        Activity detail = open(list, paired(list, 0));
        EditText name = detail.findViewById(R.id.edittext_device_name);
        assertEquals("Mountain", name.getText().toString());

        name.setText("Trail");
        // An Enter key-up on the name field commits the rename. Both the stored name and the
        // screen title follow it.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertEquals("Trail", mApp.getDBHelper().getPairedWatchInfoList().get(0).getName());
        assertEquals("Trail", detail.getTitle().toString());
    }

    @Test
    public void deletingARegistrationRemovesItFromTheList() throws Exception {
        // After the delete, Trail is the one left, which shows that row 0 opened Mountain.
        register("E4:A4:71:40:04:01", "Mountain", 2000);
        register("E4:A4:71:40:04:02", "Trail", 1000);
        Activity list = watchList();
        Activity detail = open(list, paired(list, 0));
        // A model that pairs: the delete leads through the re-pairing guide to the app's pairing.
        Activity guide = open(detail, detail.findViewById(R.id.button_delete_registration));
        assertEquals(mApp.getString(R.string.delete_registration), guide.getTitle().toString());
        Activity clear = open(guide, guide.findViewById(R.id.button_help_app_pairing));
        ViewGroup rows = clear.findViewById(R.id.layout_enable_clear_watch_list);
        assertEquals(2, rows.getChildCount()); // this watch only, with its divider
        // This clears the pairing of the only watch listed, and confirm() answers the dialog that
        // follows.
        rows.getChildAt(0).findViewById(R.id.button_clear_pairing).performClick();
        confirm();

        // The clear screen closes without delivering a result. The guide's result then makes the
        // detail screen finish, and the detail's result refreshes the list.
        clear.finish();
        returnTo(detail, guide);
        assertTrue(detail.isFinishing());
        returnTo(list, detail);
        List<WatchInfo> left = mApp.getDBHelper().getPairedWatchInfoList();
        assertEquals(1, left.size());
        assertEquals("Trail", left.get(0).getName());
        // Row 0 of the refreshed list is now Trail.
        assertEquals("Trail", ((TextView) paired(list, 0).findViewById(R.id.text_device_name)).getText().toString());
    }

    @Test
    public void manualDstUpdateFromAboutInstallsTheBucketsNewerFiles() throws Exception {
        // The DST update is pointed at the temporary folder, which holds the newer data this test
        // installs.
        Host.dstBucket(mBuckets.getRoot());
        Activity about = open(top(), R.id.layout_about);
        TextView version = about.findViewById(R.id.text_summer_time_version);
        assertEquals("1.00", version.getText().toString());

        about.findViewById(R.id.image_summer_time_reload).performClick();

        // The update runs in the background, so the shown version is polled for up to 60 s.
        assertTrue(Host.runUntil(60_000, () -> "1.01".equals(version.getText().toString())));
        assertEquals(2, mApp.getDstVersion().getAppVersion());
        assertEquals(mApp.getString(R.string.summer_time_data_update_message), dialogMessage());
        List<GshockplusDBHelper.AirDataDownloadLogEntry> log = mApp.getDBHelper().getAirDataDownloadLogs();
        assertEquals(1, log.size());
        // One successful update leaves exactly one log entry, marked RESULT_SUCCESS_UPDATE.
        assertEquals(GshockplusDBHelper.AirDataDownloadLogEntry.RESULT_SUCCESS_UPDATE, log.get(0).result);
    }

    @Test
    public void makerMenuConnectionLogListsTheWatchsConnection() throws Exception {
        StandInWatch standIn = Host.connectWatch();
        WatchInfo watch = mService.getWatchInfo(standIn.getDevice());
        // The connection history fills asynchronously after the connection, so it is polled for.
        assertTrue(Host.runUntil(10_000, () -> !watch.getConnectionHistory(mApp).isEmpty()));

        Activity about = open(top(), R.id.layout_about);
        // Four taps on the version start nothing, as the next assert checks. The fifth tap, made
        // in open, starts the maker menu.
        for (int i = 0; i < 4; i++) {
            about.findViewById(R.id.button_version).performClick();
        }
        assertEquals(null, shadowOf(about).peekNextStartedActivityForResult());
        Activity menu = open(about, R.id.button_version);
        Activity logs = open(open(menu, R.id.button_logs), R.id.button_time_adjustment_logs);
        ViewGroup watches = logs.findViewById(R.id.layout_list);
        // Child 3 is taken as the connected watch's row.
        assertEquals(4, watches.getChildCount());
        Activity history = open(logs, watches.getChildAt(3));

        ViewGroup rows = history.findViewById(R.id.layout_list);
        List<WatchInfo.ConnectionHistory> connections = watch.getConnectionHistory(mApp);
        // Three rows lead the list, then one per connection. The first of those shows the
        // history's last entry.
        assertEquals(3 + connections.size(), rows.getChildCount());
        assertEquals(connections.get(connections.size() - 1).toString(),
                ((TextView) rows.getChildAt(3).findViewById(R.id.text_title)).getText().toString());
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** A GBA-400 paired in an earlier session (in paired_watch), out of reach now. */
    private void register(String aAddress, String aName, long aConnectedTime) {
        // A device for the address with its name set to StandInWatch.NAME, so the app treats it as
        // that model. Nothing connects to it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(aAddress);
        shadowOf(device).setName(StandInWatch.NAME);
        WatchInfo info = new WatchInfo(device, StandInWatch.NAME);
        info.setName(aName);
        info.setConnectedTime(aConnectedTime);
        mApp.getDBHelper().insertOrUpdatePairedWatchInfo(info);
    }

    private Activity top() throws Exception {
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // The fixed wait gives Top time to finish its startup work before the test taps it.
        Host.runUntil(1_000, () -> false);
        return top;
    }

    /** Top's action-bar icon opens the watch list. */
    private Activity watchList() throws Exception {
        Activity top = top();
        // The menu item is found by its drawable id.
        shadowOf(top).clickMenuItem(R.drawable.icn_watchlist);
        return next(top);
    }

    /** The row of the n-th paired watch. */
    private static View paired(Activity aList, int aIndex) {
        // Child views are read at even indices, skipping the view placed between rows.
        return ((ViewGroup) aList.findViewById(R.id.layout_paired_watch_list)).getChildAt(aIndex * 2);
    }

    private Activity open(Activity aFrom, int aId) throws Exception {
        return open(aFrom, aFrom.findViewById(aId));
    }

    /** Taps a view and opens the activity the tap started. */
    private Activity open(Activity aFrom, View aView) throws Exception {
        aView.performClick();
        return next(aFrom);
    }

    /** Opens the activity the last tap started (remembering its request code). */
    private Activity next(Activity aFrom) throws Exception {
        // The start is taken from both Robolectric queues. The for-result entry supplies the
        // intent and the request code.
        shadowOf(aFrom).getNextStartedActivity();
        ShadowActivity.IntentForResult started = shadowOf(aFrom).getNextStartedActivityForResult();
        // Host.show builds and shows the activity for the started intent.
        Activity next = Host.show(started.intent);
        mRequestCodes.put(next, started.requestCode);
        Host.runUntil(500, () -> false);
        return next;
    }

    /** The screen closes and the one below gets its result, as the system does. */
    private void returnTo(Activity aBelow, Activity aClosing) throws Exception {
        aClosing.finish();
        // The code recorded by next is needed here. For an activity not opened through next, get
        // returns null, and unboxing it throws.
        shadowOf(aBelow).callOnActivityResult(mRequestCodes.get(aClosing), shadowOf(aClosing).getResultCode(), shadowOf(aClosing).getResultIntent());
        Host.runUntil(100, () -> false);
    }

    /** Answers "yes" to the confirmation shown. */
    private static void confirm() throws Exception {
        // The waits let the dialog appear before its button is pressed, and let the answer take
        // effect afterwards.
        Host.runUntil(100, () -> false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(100, () -> false);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless a dialog is both present and showing before its message is read.
        assertTrue(dialog != null && dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }
}
