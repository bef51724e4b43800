/*
 * Uploads stored watch-connection logs to Firebase or purges old ones, depending on the action of
 * each intent this IntentService receives. The send path first checks a remote enable flag and
 * asks the database whether any log is due, using now minus a configured delay as the cutoff. It
 * then reads the log list, wraps every row in one value and uploads it under a UTC yyyyMMdd date
 * and a Firebase-supplied key. Rows are deleted only in the completion callback. The cleanup path
 * deletes rows older than a configured hold period, and both paths take "now" from
 * TimeCorrectInfo.
 */
package com.dradania.gshockplus.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.firebase.Firebase;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.Log;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WatchConnectionCollectLogSenderService extends IntentService {

    /**
     * onHandleIntent compares these strings against the intent's action, and any other action is
     * ignored.
     */
    private static final String ACTION_SEND = "com.dradania.gshockplus.analytics.action.FOO";
    private static final String ACTION_CLEANUP = "com.dradania.gshockplus.analytics.action.CLEANUP";
    /**
     * 日付フォーマット(yyyyMMdd)
     */
    private static final String FORMAT_YYYYMMDD = "yyyyMMdd";

    public WatchConnectionCollectLogSenderService() {
        super("WatchConnectionCollectLogSenderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(Log.Tag.OTHER, "WatchConnectionCollectLogSenderService.onCreate");
    }

    /**
     * Only logs the call; the service is not started from here.
     */
    public static void startActionSend(Context context) {
        Log.e(Log.Tag.OTHER, "WatchConnectionCollectLogSenderService.startActionSend");
    }

    /**
     * Only logs the call; the service is not started from here.
     */
    public static void startActionCleanup(Context context) {
        Log.e(Log.Tag.OTHER, "WatchConnectionCollectLogSenderService.startActionCleanup");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unrecognised action ends the call with no work done.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                handleActionSend();
            } else if (ACTION_CLEANUP.equals(action)) {
                handleActionCleanup();
            }
        }
    }

    /**
     * Sends the stored connection logs to Firebase and deletes them once the upload completes.
     */
    private void handleActionSend() {
        // The cast requires the application object to be a GshockplusApplicationBase, which
        // supplies both the Firebase wrapper and the database helper.
        GshockplusApplicationBase appBase = (GshockplusApplicationBase) getApplicationContext();
        Firebase fb = appBase.getFirebase();
        // Sending stops when Firebase is unavailable or its remote flag is off, so logs stay in
        // the database until a later send.
        if (fb == null || !fb.getBoolean("watch_connection_collect_enabled")) {
            return;
        }
        final GshockplusDBHelper dbHelper = appBase.getDBHelper();
        final long nowTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The remote value is in minutes, so 60 becomes 3,600,000 ms and the cutoff passed below
        // is now minus one hour.
        long expired = TimeUnit.MINUTES.toMillis(fb.getLong("watch_connection_collect_send"));
        if (!dbHelper.hasWatchConnectionCollectLogToSend(nowTime - expired)) {
            return;     // 履歴無し。
        }
        final List<WatchConnectionCollectLogInfo> watchConnectionCollectLogList =
                dbHelper.getWatchConnectionCollectLogList();
        // The list is read with no cutoff argument, so this second emptiness check keeps an upload
        // with zero items from being made.
        if (watchConnectionCollectLogList.isEmpty()) {
            return;
        }

        final WatchConnectionCollectLogValue value = new WatchConnectionCollectLogValue();
        for (WatchConnectionCollectLogInfo info : watchConnectionCollectLogList) {
            value.AddLog(new WatchConnectionCollectLogItem(info));
        }
        // The date is formatted in UTC with an English locale so the date key is the same on every
        // device; the upload date and its key come from it.
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YYYYMMDD, Locale.ENGLISH);
        sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        String date = sdf.format(TimeCorrectInfo.getCommonDate(nowTime));
        String key = fb.getWatchConnectionCollectLogKey(date);
        final String logMessage = date + "/" + key + ". Num=" + watchConnectionCollectLogList.size();
        Log.d(Log.Tag.FILE, "FB:WC:Request:" + logMessage);
        fb.putWatchConnectionCollectLog(date, key,
                value, watchConnectionCollectLogList.size(), new Runnable() {
            @Override
            public void run() {
                TimeCorrectInfo.getInstance().addFlowLog("FB:WC:Complete:" + logMessage);
                Log.d(Log.Tag.FILE, "FB:WC:Complete:" + logMessage);
                // 送信完了したcollectLogを削除
                for (WatchConnectionCollectLogInfo info : watchConnectionCollectLogList) {
                    dbHelper.deleteWatchConnectionCollectLog(info.mId);
                }
            }
        });
    }

    /**
     * Deletes connection logs older than the configured hold period.
     */
    private void handleActionCleanup() {
        GshockplusApplicationBase appBase = (GshockplusApplicationBase) getApplicationContext();
        GshockplusDBHelper db = appBase.getDBHelper();
        Firebase fb = appBase.getFirebase();
        if (fb == null) {
            return;
        }
        long nowTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        // Unlike sending, cleanup needs no enable flag, only Firebase; the hold period is in
        // minutes, so 1440 removes rows older than one day before now.
        long expired = TimeUnit.MINUTES.toMillis(fb.getLong("watch_connection_collect_hold"));
        db.deleteWatchConnectionCollectLogExpired(nowTime - expired);
    }
}
