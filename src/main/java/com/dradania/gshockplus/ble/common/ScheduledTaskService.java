/*
 * Base class for services that run named tasks through AlarmManager, keyed by a MIME-type string.
 * schedule stores the task in a concurrent map and sets an alarm whose PendingIntent broadcasts
 * ACTION_SCHEDULED_TASK with that type. The receiver registered in onCreate catches the broadcast,
 * takes a wake lock and restarts this service. onStartCommand then looks the type up, re-arms
 * periodic tasks or drops one-shot ones, and posts the Runnable to a background handler thread.
 * onCreate must have run before scheduling or releasing, because it creates the handler and the
 * receiver.
 */
package com.dradania.gshockplus.ble.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AlarmManager を使ってタスクをスケジュール実行するサービスの基底クラス。<br />
 * タスクの駆動には ScheduledTaskReceiver を使用する。
 * <p>
 * Runnable オブジェクトを登録するには {@link #schedule(String, Runnable, long)} か
 * {@link #schedule(String, Runnable, long, long)} を使用する。
 * </p>
 * <p>
 * ScheduledTaskReceiver から送られてくる Intent のタイプがスケジュール済みならタスクを実行し、スケジュールが存在しないなら
 * アラームを取り消して {@link #releaseWakeLock()} を実行する。
 * </p>
 */
public abstract class ScheduledTaskService extends Service {
    private static final String ACTION_SCHEDULED_TASK = "com.dradania.gshockplus.ble.common.action.SCHEDULED_TASK";

    /**
     * Ten seconds: the receiver holds the wake lock at most this long unless releaseWakeLock is
     * called sooner.
     */
    private static final long WAKE_LOCK_TIMEOUT = 10 * 1000L;

    /**
     * A period of -1 marks a one-shot task; onStartCommand treats any period at or below zero as
     * one-shot.
     */
    private static final class ScheduledTask {
        public final String mType;
        public final Runnable mTask;
        public final long mPeriod;

        public ScheduledTask(final String type, final Runnable task) {
            this(type, task, -1L);
        }

        public ScheduledTask(final String type, final Runnable task, final long period) {
            mType = type;
            mTask = task;
            mPeriod = period;
        }

    }

    /**
     * One entry per type, so scheduling an existing type replaces its task; ConcurrentHashMap lets
     * schedule and cancel run from any thread while onStartCommand reads the map.
     */
    private final Map<String, ScheduledTask> mTaskMap = new ConcurrentHashMap<String, ScheduledTask>();
    private Handler mTaskHandler;
    private ScheduledTaskReceiver mScheduledTaskReceiver;

    /**
     * Delegates to the receiver created in onCreate; calling it before onCreate fails on the null
     * field.
     */
    public void releaseWakeLock() {
        mScheduledTaskReceiver.releaseWakeLock();
    }

    public final boolean hasTask(final String type) {
        return mTaskMap.containsKey(type);
    }

    /**
     * The rebuilt PendingIntent has the same action, type, package and request code as the one
     * schedule used, so AlarmManager matches and cancels that alarm. If the alarm has already
     * fired, onStartCommand finds no task and cleans up.
     */
    public final void cancel(final String type) {
        Log.d(Log.Tag.OTHER, "ScheduledTaskService#cancel() type=" + type);
        mTaskMap.remove(type);

        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent alarmIntent = createPendingIntent(type);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * One-shot run: schedule("private/scan", r, 5000) arms an alarm about 5 s ahead, and the entry
     * is removed when it fires. Rescheduling the same type replaces both the map entry and the
     * alarm, because the PendingIntent matches.
     */
    public final void schedule(final String type, final Runnable task, final long delay) {
        Log.d(Log.Tag.OTHER, "ScheduledTaskService#schedule() type=" + type + ", delay=" + delay);
        final ScheduledTask scheduledTask = new ScheduledTask(type, task);

        mTaskMap.put(type, scheduledTask);
        schedule(scheduledTask, delay);
    }

    /**
     * Periodic run: with delay 1000 and period 60000, the first run is about 1 s ahead;
     * onStartCommand then re-arms each run 60 s after it fires. A period at or below zero behaves
     * like the one-shot overload.
     */
    public final void schedule(final String type, final Runnable task, final long delay, final long period) {
        Log.d(Log.Tag.OTHER, "ScheduledTaskService#schedule() type=" + type + ", delay=" + delay
                + ", period=" + period);
        final ScheduledTask scheduledTask = new ScheduledTask(type, task, period);

        mTaskMap.put(type, scheduledTask);
        schedule(scheduledTask, delay);
    }

    /**
     * AlarmManager に対し次回のタスク実行を登録する
     *
     * @param scheduledTask
     *            登録を行なうタスク
     * @param delay
     *            タスク実行までのディレイ[msec]
     */
    private void schedule(final ScheduledTask scheduledTask, final long delay) {
        // イベントをスケジューリングする
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP compares against wall-clock time, so the absolute trigger time is the time
        // from TimeCorrectInfo plus the delay.
        final long nextTriggerTime = TimeCorrectInfo.getDeviceCurrentTimeMillis() + delay;
        PendingIntent alarmIntent = createPendingIntent(scheduledTask.mType);
        scheduleAlarmCompat(
                alarmManager,
                nextTriggerTime,
                alarmIntent);
    }

    private void scheduleAlarmCompat(AlarmManager alarmManager, long nextTriggerTime, PendingIntent alarmIntent) {
        // From Android S on, exact alarms need permission; without it the inexact
        // setAndAllowWhileIdle is used, which may fire later than nextTriggerTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                Log.d(Log.Tag.OTHER, "schedule fallback setAndAllowWhileIdle");
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime, alarmIntent);
                return;
            }
        }
        // On older versions setExact is tried first; a SecurityException drops back to the same
        // inexact call.
        try {
            Log.d(Log.Tag.OTHER, "schedule setExact");
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    nextTriggerTime,
                    alarmIntent);
        } catch (SecurityException e) {
            Log.w(Log.Tag.OTHER, "scheduleAlarmCompat() fallback from exact alarm SecurityException.", e);
            // 正確なアラームが許可されていない場合は非正確なアラームで代替する
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    nextTriggerTime,
                    alarmIntent);
        }
    }

    /**
     * Every type shares request code -1, but intent matching includes the MIME type, so each type
     * gets its own PendingIntent and alarm. The package restriction keeps the broadcast inside
     * this app, and isMutable false makes the PendingIntent immutable.
     */
    private PendingIntent createPendingIntent(final String type) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_SCHEDULED_TASK);
        intent.setType(type);
        intent.setPackage(getPackageName());
        Log.d(Log.Tag.OTHER, "ScheduledTaskService createPendingIntent");
        return PendingIntentCompat.getBroadcast(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        final String threadName = getClass().getSimpleName() + "-ScheduledTaskService";
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        // Tasks run on this dedicated looper thread, not on the main thread that calls
        // onStartCommand.
        mTaskHandler = new Handler(handlerThread.getLooper());

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, threadName);
        // getClass() passes the concrete subclass, so the receiver restarts that service.
        mScheduledTaskReceiver = new ScheduledTaskReceiver(getClass(), wakeLock, WAKE_LOCK_TIMEOUT);
        try {
            // The filter needs the action plus a type under "private/", so only types with that
            // prefix reach the receiver. If the MIME type is rejected, the receiver is never
            // registered.
            IntentFilter filter = new IntentFilter(ACTION_SCHEDULED_TASK, "private/*");
            ContextCompat.registerReceiver(this, mScheduledTaskReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(Log.Tag.OTHER, "catch:", e);
        }
    }

    @Override
    public void onDestroy() {
        // Quitting the looper discards tasks that were posted but have not started yet.
        // Unregistering stops later alarms from restarting this service.
        mTaskHandler.getLooper().quit();
        unregisterReceiver(mScheduledTaskReceiver);
        super.onDestroy();
    }

    /**
     * ScheduledTaskReceiver から起動される。タスクが登録されていなければアラームを取り消して WakeLock を解放する
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String extra = intent.getType();
            if (extra != null) {
                final ScheduledTask task = mTaskMap.get(extra);
                Log.d(Log.Tag.OTHER, "ScheduledTaskService#onStartCommand() type=" + extra);
                // A fired alarm with no registered task is stale, so its alarm is cancelled and
                // the wake lock is released at once instead of waiting for the timeout.
                if (task == null) {
                    cancel(extra);
                    releaseWakeLock();
                } else {
                    // The next alarm is armed before the task is posted, so a periodic schedule
                    // continues even while the task is still running.
                    if (task.mPeriod <= 0L) {
                        mTaskMap.remove(extra);
                    } else {
                        schedule(task, task.mPeriod);
                    }
                    // The wake lock stays held after posting; it ends at the timeout unless the
                    // task or subclass calls releaseWakeLock.
                    mTaskHandler.post(task.mTask);
                }
            }
        }

        // After the process is killed, START_STICKY can restart the service with a null intent,
        // and the null check above ignores that intent.
        return START_STICKY;
    }

    /**
     * Every type constant starts with "private/" so it matches the receiver's MIME filter; a new
     * type without that prefix would never be delivered.
     */
    public static final String TYPE_CLEANUP_COLLECTION_LOG = "private/cleanup_collection_log";

    public static final String TYPE_SCAN = "private/scan";
    public static final String TYPE_BACKGROUND_SCAN_TIMEOUT = "private/background_scan_timeout";
    public static final String TYPE_CONFIG_PARAMETER_WRITER = "private/config_parameter_writer";
    public static final String TYPE_SPEED_UPDATE = "private/speed_update";
    public static final String TYPE_SPEED_TIMEOUT = "private/speed_timeout";
    public static final String TYPE_SPEED_AUTO_STOP = "private/speed_auto_stop";
    public static final String TYPE_COUNTRY_JUDGMENT = "private/country_judgment";
    public static final String TYPE_COUNTRY_MAXMIND_TIMEOUT = "private/country_maxmind_timeout";

    public static final String TYPE_CONVOY_DATA_RECEIVE = "private/convoy_data_receive";
    public static final String TYPE_CONNECTION_UPDATE = "private/connection_update";
    public static final String TYPE_CONNECTION_TIMEOUT = "private/connection_timeout";
    public static final String TYPE_READ_REMOTE_RSSI = "private/read_remote_rssi";
    public static final String TYPE_READ_TX_POWER_POLLING = "private/read_tx_power_polling";
    public static final String TYPE_READ_TX_POWER_FAIL = "private/read_tx_power_fail";
    public static final String TYPE_OPEN_GATT_SERVER = "private/open_gatt_server";
    public static final String TYPE_INHIBIT_SERVICE_DISCOVERY = "private/inhibit_service_discovery";
    public static final String TYPE_EXTEND_CONNECTING = "private/extend_connecting";
    public static final String TYPE_RESET_CONNECT_AUTO_FOR_AUTO_CONNECT_TIME = "private/reset_connect_auto_for_auto_connect_time";
    public static final String TYPE_CONNECT_EVENT_TRACKER = "private/connect_event_tracker";

    public static final String TYPE_MAIL_POLLING = "private/mail_polling";
    public static final String TYPE_MAIL_MANUAL = "private/mail_manual";

    public static final String TYPE_GTS_LOG = "private/gts_log";

    public static final String TYPE_REBOOT_BT = "private/reboot_bt";

    public static final String TYPE_FACEBOOK = "private/facebook";

    public static final String TYPE_TWITTER= "private/twitter";

    public static final String TYPE_CALENDAR = "private/calendar";
}
