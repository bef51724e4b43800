/*
 * Rebuilds, on every resume, a text-only list of air data download status: a test-mode toggle, the
 * last access time, the failed count, a computed next access time and the worker's scheduled time.
 * A blank separator and one row per logged download with its result and trigger follow. Values
 * come from GshockplusPrefs and from the database helper held by the application. Tapping the
 * toggle flips the preference and calls createLogList again, which first removes every row after
 * the first three children.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.airdata.AirDataConfig;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Activity to display Air Data download logs
 */
public class CasioMenuAirDataDownloadLogsActivity extends GshockplusActivityBase {

    public CasioMenuAirDataDownloadLogsActivity() {
        super(ScreenType.ABOUT, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_casio_menu_air_data_download_logs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        createLogList();
    }

    private void createLogList() {
        LinearLayout layoutList = (LinearLayout) findViewById(R.id.layout_list);

        // Remove existing items (except template layouts)
        for (int i = layoutList.getChildCount() - 1; i >= 3; --i) {
            // Children 0 to 2 are fixed views of the layout; everything from index 3 on was added
            // by an earlier build and is dropped so that a rebuild does not duplicate rows.
            layoutList.removeViewAt(i);
        }

        // Test Mode toggle
        final boolean isTestMode = GshockplusPrefs.isAirDataDownloadTestMode(this);
        String testModeText = isTestMode ? "[ON] Test Mode (hourly / fail: +30min)" : "[OFF] Test Mode";
        View testModeView = View.inflate(this, R.layout.list_item_casio_menu, null);
        TextView testModeTextView = (TextView)testModeView.findViewById(R.id.text_title);
        testModeTextView.setText(testModeText);
        // Hide the "next" arrow icon as this is a toggle action
        testModeView.findViewById(R.id.image_next).setVisibility(View.INVISIBLE);
        testModeView.setOnClickListener(v -> {
            // Toggle test mode
            GshockplusPrefs.setAirDataDownloadTestMode(this, !GshockplusPrefs.isAirDataDownloadTestMode(this));
            // Rebuild UI
            createLogList();
        });
        // Inserted at index 3 so it sits first after the fixed views; addLogItem appends the
        // remaining rows after it.
        layoutList.addView(testModeView, 3);

        // Show access status
        long lastAccessTime = GshockplusPrefs.getAirDataServerLastAccessTime(this);
        int failedCount = GshockplusPrefs.getAirDataServerAccessFailedCount(this);
        // A stored offset in seconds, decoded below into a day of the month, hour, minute and
        // second.
        int nextAccessSec = GshockplusPrefs.getAirDataServerAccessTime(this);

        // Last Access Time
        String lastAccessStr = lastAccessTime > 0
                ? AirDataConfig.toTimeString(lastAccessTime)
                : getString(R.string.air_data_no_data);
        addLogItem(layoutList, getString(R.string.air_data_last_access_time) + ": " + lastAccessStr);

        // Failed Count
        addLogItem(layoutList, getString(R.string.air_data_failed_count) + ": " + failedCount);

        // Next Access Time
        if (nextAccessSec <= 0 || lastAccessTime <= 0) {
            // Without an offset or a previous access there is no date to build on.
            addLogItem(layoutList, getString(R.string.air_data_next_access_time) + ": " + getString(R.string.air_data_no_data));
        }
        else {
            // For example, 93784 s gives sec 4, totalMins 1563, mins 3, totalHours 26, hours 2 and
            // totalDays 1, so day 1 at 02:03:04. The day is clamped to 1..28 so that it exists in
            // every month.
            int sec = nextAccessSec % 60;
            int totalMins = nextAccessSec / 60;
            int mins = totalMins % 60;
            int totalHours = totalMins / 60;
            int hours = totalHours % 24;
            int totalDays = totalHours / 24;
            int day = totalDays < 1 ? 1 : (28 < totalDays ? 28 : totalDays);

            // Starts from the last access moment in UTC so that year and month come from it, then
            // sets the decoded day and time within that month.
            Calendar calendar = TimeCorrectInfo.getCommonCalendar(TimeZone.getTimeZone("UTC"), lastAccessTime);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), day, hours, mins, sec);
            // A moment before the last access moves to the same day and time next month, with
            // December rolling over to January of the next year. For example, a last access on the
            // 20th with day 1 gives the 1st of the following month.
            if (calendar.getTimeInMillis() < lastAccessTime) {
                if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                } else {
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                }
            }

            String nextAccessStr = AirDataConfig.toTimeString(calendar.getTimeInMillis());
            addLogItem(layoutList, getString(R.string.air_data_next_access_time) + ": " + nextAccessStr);
        }
        // Worker Scheduled Time
        addLogItem(layoutList, "Worker Scheduled Time: " + getWorkerScheduledTime());

        // Add separator
        addLogItem(layoutList, "");

        GshockplusApplication app = (GshockplusApplication)getApplication();
        GshockplusDBHelper dbHelper = app.getDBHelper();

        List<GshockplusDBHelper.AirDataDownloadLogEntry> logs = dbHelper.getAirDataDownloadLogs();
        // An empty log shows a single no-data row after the status block.
        if (logs.isEmpty()) {
            addLogItem(layoutList, getString(R.string.air_data_no_data));
            return;
        }

        for (GshockplusDBHelper.AirDataDownloadLogEntry entry : logs) {
            String timeStr = AirDataConfig.toTimeString(entry.downloadTimeMillis);
            String resultStr;
            // Result 0 is a download with an update and 1 is one without; any other value is shown
            // as failed.
            switch (entry.result) {
            case 0:
                resultStr = "✓ UPDATE";
                break;
            case 1:
                resultStr = "✓ NO UPDATE";
                break;
            default:
                resultStr = "✗";
                break;
            }

            String triggerStr;
            // Trigger 0 is manual and 2 is a retry; every other value, including 1, is shown as
            // worker.
            switch (entry.trigger) {
            case 0:
                triggerStr = "[Manual]";
                break;
            case 2:
                triggerStr = "[Retry]";
                break;
            default:
                triggerStr = "[Worker]";
                break;
            }

            // Rows follow the order in which the helper returns the entries.
            addLogItem(layoutList, resultStr + " " + triggerStr + " " + timeStr);
        }
    }

    /**
     * Appends one text row at the end of the list, hiding the arrow that this item layout
     * includes.
     */
    private void addLogItem(LinearLayout layoutList, String text) {
        View view = View.inflate(this, R.layout.list_item_casio_menu, null);
        TextView textView = (TextView)view.findViewById(R.id.text_title);
        textView.setText(text);
        view.findViewById(R.id.image_next).setVisibility(View.INVISIBLE);
        layoutList.addView(view);
    }

    /**
     * Returns the stored next worker run formatted by AirDataConfig, or the no-data text when the
     * stored time is zero or less.
     */
    private String getWorkerScheduledTime() {
        long scheduledTime = GshockplusPrefs.getAirDataWorkerNextScheduleTime(this);
        if (scheduledTime > 0) {
            return AirDataConfig.toTimeString(scheduledTime);
        }
        return getString(R.string.air_data_no_data);
    }
}
