package com.dradania.gshockplus.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * Calendar alert: while the calendar notification setting is on, each calendar event becomes a New
 * Alert (category "schedule") on the watch at its start time, with the event title. All-day
 * events have no start time of their own and are left out.
 */
public class CalendarServer implements IGshockplusServer {

    private static final String TASK_TYPE_CALENDAR = "private/calendar";

    /** New Alert category ID of a schedule. */
    private static final byte CATEGORY_ID_SCHEDULE = 7;

    /**
     * How far ahead the next event is looked for. With none in this span, the search is made
     * again at its end.
     */
    private static final long SEARCH_SPAN = 24 * 60 * 60 * 1000L; // [ms]

    private static final String[] INSTANCE_PROJECTION = {
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.TITLE,
    };

    private final GattClientService mGattClientService;
    private final Handler mServiceHandler;
    /** Events starting at or before this time have been handled; 0 while the alert is off. */
    private long mAlertedUntil = 0;
    private boolean mIsClosed = false;
    private ContentObserver mCalendarObserver = null;

    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
            if (GshockplusPrefs.KEY_CALENDAR_NOTIFICATION.equals(aKey)) {
                postCalendarNotificationChanged();
            }
        }
    };

    /** Runs at an event's start (or at the end of an empty search span). */
    private final Runnable mAlertTask = new Runnable() {
        @Override
        public void run() {
            // Scheduled tasks run on their own thread; the state is kept on the service handler.
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAlertTime();
                }
            });
        }
    };

    public CalendarServer(GattClientService aGattClientService, Handler aServiceHandler) {
        mGattClientService = aGattClientService;
        mServiceHandler = aServiceHandler;
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        GshockplusPrefs.getSharedPreferences(mGattClientService)
                .registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
        onCalendarNotificationChanged();
    }

    @Override
    public void close() {
        mIsClosed = true;
        GshockplusPrefs.getSharedPreferences(mGattClientService)
                .unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
        unregisterCalendarObserver();
        mGattClientService.cancel(TASK_TYPE_CALENDAR);
    }

    /**
     * The calendar notification setting or the calendar changed: the next alert is planned anew.
     */
    public void onCalendarNotificationChanged() {
        mGattClientService.cancel(TASK_TYPE_CALENDAR);
        if (mIsClosed) {
            return;
        }
        if (!GshockplusPrefs.isEnabledCalendarNotification(mGattClientService)
                || !hasCalendarPermission()) {
            Log.d(Log.Tag.OTHER, "CalendarServer calendar notification is off.");
            mAlertedUntil = 0;
            unregisterCalendarObserver();
            return;
        }
        // Events that started before the alert was turned on are not sent.
        if (mAlertedUntil == 0) {
            mAlertedUntil = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        }
        registerCalendarObserver();
        scheduleNextAlert();
    }

    private void postCalendarNotificationChanged() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                onCalendarNotificationChanged();
            }
        });
    }

    private boolean hasCalendarPermission() {
        return ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void registerCalendarObserver() {
        if (mCalendarObserver != null) {
            return;
        }
        mCalendarObserver = new ContentObserver(mServiceHandler) {
            @Override
            public void onChange(boolean aSelfChange) {
                Log.d(Log.Tag.OTHER, "CalendarServer calendar changed.");
                onCalendarNotificationChanged();
            }
        };
        try {
            mGattClientService.getContentResolver().registerContentObserver(
                    CalendarContract.CONTENT_URI, true, mCalendarObserver);
        } catch (SecurityException e) {
            Log.w(Log.Tag.OTHER, "CalendarServer cannot observe the calendar.", e);
        }
    }

    private void unregisterCalendarObserver() {
        if (mCalendarObserver != null) {
            mGattClientService.getContentResolver().unregisterContentObserver(mCalendarObserver);
            mCalendarObserver = null;
        }
    }

    /**
     * Schedules the alert task at the first event start after {@link #mAlertedUntil}.
     */
    private void scheduleNextAlert() {
        final long spanEnd = mAlertedUntil + SEARCH_SPAN;
        long next = spanEnd;
        final Cursor cursor = queryInstances(mAlertedUntil, spanEnd);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    next = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        final long delay = Math.max(0, next - TimeCorrectInfo.getDeviceCurrentTimeMillis());
        Log.d(Log.Tag.OTHER, "CalendarServer next alert at " + next + ", delay=" + delay);
        mGattClientService.schedule(TASK_TYPE_CALENDAR, mAlertTask, delay);
    }

    private void onAlertTime() {
        if (mIsClosed || mAlertedUntil == 0) {
            return;
        }
        final long now = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        int count = 0;
        String title = null;
        final Cursor cursor = queryInstances(mAlertedUntil, now);
        if (cursor != null) {
            try {
                // Ordered by start, so the last row is the latest event.
                while (cursor.moveToNext()) {
                    count++;
                    title = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }
        mAlertedUntil = Math.max(mAlertedUntil, now);

        if (count > 0) {
            final RemoteCasioAlertNotificationService service = mGattClientService.getCasioAlertNotificationService();
            Log.d(Log.Tag.OTHER, "CalendarServer alert count=" + count + ", title=" + title);
            if (service != null) {
                service.writeNewAlert(CATEGORY_ID_SCHEDULE, (byte) Math.min(count, 0xFF),
                        GshockplusUtil.convertToDisplayString(title, mGattClientService.getConnectionDeviceType()));
            }
        }
        scheduleNextAlert();
    }

    /**
     * Instances of timed events starting after aAfter and at or before aUntil, by start time.
     *
     * @return the cursor, or null if the calendar cannot be read
     */
    private Cursor queryInstances(long aAfter, long aUntil) {
        final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, aAfter);
        ContentUris.appendId(builder, aUntil);
        final String selection = CalendarContract.Instances.ALL_DAY + " = 0 AND "
                + CalendarContract.Instances.BEGIN + " > ? AND "
                + CalendarContract.Instances.BEGIN + " <= ?";
        final String[] selectionArgs = { String.valueOf(aAfter), String.valueOf(aUntil) };
        try {
            return mGattClientService.getContentResolver().query(builder.build(), INSTANCE_PROJECTION,
                    selection, selectionArgs, CalendarContract.Instances.BEGIN + " ASC");
        } catch (RuntimeException e) {
            Log.w(Log.Tag.OTHER, "CalendarServer cannot read the calendar.", e);
            return null;
        }
    }
}
