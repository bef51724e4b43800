/*
 * Keeps watch-time correction data in TimeCorrectInfo current and writes one diagnostic log record
 * for each finished update. Most updates run only while the GATT connection state is DISCONNECTED.
 * Forwarded broadcasts and the alarm timer arrive through onCommand. onCommand either releases
 * each wakeful intent itself or hands it to a load listener, which runs TimeCorrectInfoUpdater and
 * releases the intent when a result or a skip arrives. Connection-state callbacks remember a
 * time-zone change made during a connection and replay it as a broadcast after disconnect.
 * setGlobalTimeSyncEnabled(true) must come first: it registers receivers, the phone listener and a
 * periodic task that prunes, uploads and refreshes the log configuration through Firebase, and
 * suspend or terminate undo this.
 */
package com.dradania.gshockplus.gts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusActivityLifecycleCallbacks;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import android.support.v4.content.WakefulBroadcastReceiver;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.firebase.Firebase;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockpluslib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Listens for GATT connection changes so that a time-zone change seen during a connection can be
 * handled once the link drops; all other work is driven through onCommand and the enable switch.
 */
public class GTSClock implements IOnConnectionStateChangeListener {
    /** =com.dradania.gshockplus.action.DEVICE_TIMEZONE_CHANGED */
    public static final String ACTION_DEVICE_TIMEZONE_CHANGED = "com.dradania.gshockplus.action.DEVICE_TIMEZONE_CHANGED";

    /* extra key */
    public static final String EXTRA_TIMEZONE_AFTER = "timezone_after";

    /* intent action/extra */
    private static final String ACTION_UPDATE_TIME_CORRECT_INFO = "com.dradania.gshockplus.action.UPDATE_TIME_CORRECT_INFO";
    /**
     * Sent after disconnect when the zone changed during a connection; it carries the zone ID
     * captured at connect time in the "time-zone-before" extra.
     */
    private static final String ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED = "com.dradania.gshockplus.action.TIMEZONE_CHANGED_WHILE_CONNECTED";

    /** For intent extra */
    private static final String EXTRA_TIMEZONE_BEFORE = "timezone_before";
    /**
     * Carries mTimezoneAuto so the receiver knows whether the device zone is set automatically.
     */
    private static final String EXTRA_TIMEZONE_AUTO = "timezone_auto";

    /**
     * Formats an offset given in minutes as signed hours and zero-padded minutes. For example, 540
     * gives +9:00, and -330 gives -5 and abs(-330 % 60) = 30, so -5:30.
     */
    public static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";
    /**
     * Layout of the local-time field in the log; the English locale keeps the digits ASCII.
     */
    public static final String FORMAT_LOG_DATE_TIME = "yyyy/MM/dd HH:mm:ss.SSS";
    /**
     * UTC day that keys each uploaded log batch.
     */
    public static final String FORMAT_YYYYMMDD = "yyyyMMdd";

    /**
     * Lower bound of the random timer delay in seconds: 1801.
     */
    private static final int NtpInterval_MIN = (30 * 60) + 1;

    /**
     * Upper bound in seconds: 2700. getNtpInterval picks uniformly from 1801 to 2700 inclusive.
     */
    private static final int NtpInterval_MAX = 45 * 60;

    /* property */
    private final GattClientService mGattClientService;
    /**
     * Used for SIM state and operator checks and to register mPhoneStateListener.
     */
    private final TelephonyManager mTelephonyManager;
    /**
     * Runs the actual update and reports back through the inner listener classes; it is closed in
     * terminate.
     */
    private final TimeCorrectInfoUpdater mTimeCorrectInfoUpdater;

    /* member */
    private String mTimezone;
    /**
     * Whether the device sets its zone automatically. It is refreshed from Settings in resume and
     * overwritten by a time-zone result before it goes into the notify broadcast.
     */
    private boolean mTimezoneAuto = true;
    /** Guards against running more than one update at the same time. */
    private boolean isProcessingUpdateTimeCorrectInfo = false;
    /**
     * Created in resume and shut down in suspend.
     */
    private ExecutorService mExecutor;
    /**
     * Last known mobile-coverage state. It is seeded in registerReceiver and compared with each
     * connectivity command, so only transitions trigger work.
     */
    private boolean mMobileNetworkAreaInside;

    /**
     * Percent from 0 to 100, or -1 when unknown; copied into each log record.
     */
    private int mBatteryLevel;
    /**
     * 1 when charging, 0 when not, -1 when unknown.
     */
    private int mIsBatteryCharging;

    /**
     * When set, the timer delay shrinks to 300 seconds.
     */
    private boolean mGlobalTimeSyncTestEnabled;

    /* receiver */
    private TimeCorrectInfoUpdateRequestReceiver mUpdateRequestReceiver;
    /**
     * Each receiver below is created and registered in registerReceiver and released in
     * unregisterReceiver.
     */
    private BroadcastReceiver mAirplaneModeChangedReceiver;
    private BroadcastReceiver mTimeChangedReceiver;
    private BroadcastReceiver mTimezoneChangedReceiver;
    private BroadcastReceiver mConnectivityChangedReceiver;
    private BroadcastReceiver mBatteryChangedReceiver;
    /**
     * Created on every resume, but registered with the telephony service only when both the
     * phone-state and fine-location permissions are granted.
     */
    private PhoneStateListener mPhoneStateListener;

    /* object */
    private final Random mRandom = new Random();

    /* flag */
    private boolean mEnabled = false;

    /**
     * On CONNECTED, the while-connected flag is cleared and the GTS city info known at that moment
     * is saved as the reference for a later report. On DISCONNECTED, the report is sent before
     * that saved city info is cleared, because reportTimezoneChangedWhileConnected reads it. Other
     * states do nothing.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice aDevice,
                                        int aFinalState,
                                        ConnectionState aConnectionState,
                                        int aGattFailedReason) {
        Log.d(Tag.GTS, "GTSClock#onConnectionStateChange aConnectionState=" + aConnectionState.name());

        switch (aConnectionState) {
        case CONNECTED:
            // Reset time zone changed while connected
            TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(false);

            // CityInfo while connected
            TimeCorrectInfo.getInstance().setCityInfoWhileConnected(TimeCorrectInfo.getInstance().getGtsCityInfo(mGattClientService).getCityInfo());

            break;
        case DISCONNECTED:
            // onCommand sets this flag when a zone change arrives while the state is not
            // DISCONNECTED.
            if (TimeCorrectInfo.getInstance().isTimeZoneChangedWhileConnected()) {
                // Time zone changed while connected, so report time zone changed
                reportTimezoneChangedWhileConnected();
            }
            TimeCorrectInfo.getInstance().setCityInfoWhileConnected(null);

            break;
        }
    }

    /**
     * No Bluetooth-state or advertise handling is needed here.
     */
    @Override
    public void onBluetoothStateChange(int aState) {
    }

    @Override
    public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
    }

    /**
     * Why an update runs. The label feeds flow-log lines, and convertUpdateReasonToString maps
     * each value to the numeric code stored in the log. onCommand parses the name back with
     * valueOf, so an intent carrying a name that no longer exists makes it throw.
     */
    enum UpdateReason {
        INITIALIZE                  ("Init"),
        DEMO_MODE                   ("DemoMode"),
        INTERVAL_TIMER              ("Timer"),
        NETWORK_OPERATOR_CHANGED    ("Operator"),
        AIRPLANE_MODE_OFF           ("Airplane"),
        INSIDE_SERVICE_AREA_DETECTED("Inside"),
        DEVICE_TIME_CHANGED         ("TimeChange"),
        DEVICE_TIMEZONE_CHANGED     ("Timezone");

        private final String mUpdateReason;

        UpdateReason(String aUpdateReason) {
            mUpdateReason = aUpdateReason;
        }
        public String getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Only stores collaborators; nothing is registered until setGlobalTimeSyncEnabled(true).
     */
    public GTSClock(GattClientService aGattClientService) {
        TimeCorrectInfo.getInstance().addFlowLog("Constructor");

        mGattClientService = aGattClientService;
        mTelephonyManager = (TelephonyManager) aGattClientService.getSystemService(Context.TELEPHONY_SERVICE);
        mTimeCorrectInfoUpdater = new TimeCorrectInfoUpdater(aGattClientService);

        mRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * Result handler for every update except zone changes. It holds the wakeful intent that
     * started the update and releases it on both load and skip, so the intent is held exactly as
     * long as the update runs.
     */
    private class UpdateTimeCorrectInfoOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;

        public UpdateTimeCorrectInfoOnLoadListener(Intent aIntent, UpdateReason aUpdateReason) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
        }
        @Override
        public void onLoad(final Result aResult) {
            Log.d(Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#onLoad()");

            // Cleared first so another update can start; updateTimeCorrectInfo sets it just before
            // requestUpdateAll.
            isProcessingUpdateTimeCorrectInfo = false;
            callCompleteWakefulIntent(mIntent);

            // An unknown zone takes priority. Otherwise a changed zone is announced with a null
            // before value, so notifyTimezoneChanged leaves that extra out.
            if (aResult.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            } else if (aResult.isTimezoneChanged()) {
                notifyTimezoneChanged(null, TimeCorrectInfo.getInstance().getCityInfo().getTimeZoneId());
            }

            TimeCorrectInfo.getInstance().addFlowLog("Update ("+mUpdateReason.getUpdateReason()+") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            // The diagnostic record is written only from onLoad, so skipped updates leave no
            // record.
            addAccurateTimeLog(aResult);
        }
        @Override
        public void onSkipped() {
            // Skips leave isProcessingUpdateTimeCorrectInfo alone, because the update already
            // running owns that flag.
            callCompleteWakefulIntent(mIntent);

            TimeCorrectInfo.getInstance().addFlowLog("Update ("+mUpdateReason.getUpdateReason()+") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
        }
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Does nothing for a null intent. Otherwise it logs the action and the "action" and "reason"
     * extras, then releases the wakeful intent.
     */
    private static void callCompleteWakefulIntent(Intent aIntent) {
        if (aIntent != null) {
            final String action = aIntent.getAction();
            final String extraAction = aIntent.getStringExtra("action");
            final String extraReason = aIntent.getStringExtra("reason");
            Log.d(Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#completeWakefulIntent()"
                    + " action=" + action
                    + " extraAction=" + extraAction
                    + " extraReason=" + extraReason);
            WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
        }
    }

    /**
     * Result handler for updates started by a device zone change. It keeps the auto flag and the
     * before and after zone IDs from the command, so the notification can carry them.
     */
    private class UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;
        private final boolean mTimezoneAuto;
        private final String mTimezoneBefore;
        private final String mTimezoneAfter;

        public UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(Intent aIntent, UpdateReason aUpdateReason,
                                                                    boolean aTimezoneAuto,
                                                                    String aTimezoneBefore,
                                                                    String aTimezoneAfter) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
            mTimezoneAuto = aTimezoneAuto;
            mTimezoneBefore = aTimezoneBefore;
            mTimezoneAfter = aTimezoneAfter;
        }
        @Override
        public void onLoad(final Result aResult) {
            Log.d(Tag.GTS, "GTSClock.UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener#onLoad()");

            isProcessingUpdateTimeCorrectInfo = false;
            callCompleteWakefulIntent(mIntent);

            // Starts from the zone given by the command. When the TZ/DST update did not fail and a
            // city is known, the city's zone ID replaces it, so the notification and mTimezone
            // follow the zone the update settled on.
            String timezone = mTimezoneAfter;
            final boolean isTimeZoneFailed = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();
            final CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            if (!isTimeZoneFailed && (cityInfo != null)) {
                timezone = cityInfo.getTimeZoneId();
            }

            if (aResult.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            } else if (aResult.isTimezoneChanged()) {
                // The outer auto flag is overwritten only when a change is announced, because
                // notifyTimezoneChanged reads the outer field.
                GTSClock.this.mTimezoneAuto = mTimezoneAuto;
                notifyTimezoneChanged(mTimezoneBefore, timezone);
            }
            // Stored even when nothing changed, so the next zone change in onCommand uses it as
            // the before value.
            mTimezone = timezone;

            TimeCorrectInfo.getInstance().addFlowLog("Update ("+mUpdateReason.getUpdateReason()+") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            addAccurateTimeLog(aResult);
        }
        @Override
        public void onSkipped() {
            callCompleteWakefulIntent(mIntent);

            TimeCorrectInfo.getInstance().addFlowLog("Update ("+mUpdateReason.getUpdateReason()+") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
        }
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Periodic job scheduled in resume. Expired rows are pruned before sending, so they are not
     * uploaded. Remote config is fetched last, so new flag and window values are seen by later
     * calls.
     */
    private class PollingLogDbTask implements Runnable {
        @Override
        public void run() {
            Log.d(Tag.GTS, "PollingLogDbTask run()");

            final Firebase firebase = ((GshockplusApplicationBase) mGattClientService.getApplicationContext()).getFirebase();
            // Without Firebase nothing runs, because both the prune and the send windows come from
            // remote config.
            if (firebase == null) {
                return;
            }

            // 1) LocalTable から、「Retention」を過ぎたログは削除する
            executeCleanupLogDb();
            // 2) まだ送ってないログがあれば送る（ConfigのFlagをみて実行するか判断する）
            if (firebase.getBoolean("accurate_time_collect_enabled")) {
                executeCheckLogDb();
            }

            // Fetch from Firebase
            firebase.fetchRemoteConfig();
        }
    }


    /**
     * Uploads all stored log rows as one batch when the database reports rows to send against the
     * threshold "now minus accurate_time_collect_send minutes". For example, a value of 60 moves
     * the threshold back by 3,600,000 ms. The upload is asynchronous.
     */
    private void executeCheckLogDb() {
        final GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();
        final Firebase firebase = application.getFirebase();
        if (firebase != null) {
            final GshockplusDBHelper dbHelper = application.getDBHelper();
            final long millis = TimeCorrectInfo.getInstance().currentTimeMillis();
            if (dbHelper.hasAccurateTimeCollectLogToSend(millis - TimeUnit.MINUTES.toMillis( firebase.getLong("accurate_time_collect_send") ))) {
                final List<AccurateTimeCollectLogInfo> accurateTimeCollectLogList = dbHelper.getAccurateTimeCollectLogList();
                if (!accurateTimeCollectLogList.isEmpty()) {
                    // 1-1）
                    // UTC date used as the key of the log
                    final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YYYYMMDD, Locale.ENGLISH);
                    // The key date is taken in UTC from the corrected time, so the bucket does not
                    // depend on the device's local zone.
                    sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
                    final String date = sdf.format(TimeCorrectInfo.getCommonDate(millis));

                    // 1-2）
                    final AccurateTimeCollectLogValue value = new AccurateTimeCollectLogValue();
                    // Each database row becomes one item of the uploaded value, in list order.
                    for (final AccurateTimeCollectLogInfo logInfo : accurateTimeCollectLogList) {
                        value.AddLog(new AccurateTimeCollectLogItem(logInfo));
                    }

                    // 1-3）
                    // ・Firebase にLogを送信する
                    final String key = firebase.getAccurateTimeCollectLogKey(date);

                    // Built before the request so the completion callback logs the same text.
                    final String logMessage = date + "/" + key + ". Num=" + accurateTimeCollectLogList.size();
                    TimeCorrectInfo.getInstance().addFlowLog("FB:ATS:Request:" + logMessage);
                    Log.d(Tag.FILE, "FB:ATS:Request:" + logMessage);

                    // NOTE: async request --> the Runnable is called on completion
                    firebase.putAccurateTimeCollectLog(date, key, value, accurateTimeCollectLogList.size(), new Runnable() {
                        @Override
                        public void run() {
                            TimeCorrectInfo.getInstance().addFlowLog("FB:ATS:Complete:" + logMessage);
                            Log.d(Tag.FILE, "FB:ATS:Complete:" + logMessage);
                            // Done, clear sent log in DB
                            for (AccurateTimeCollectLogInfo logInfo : accurateTimeCollectLogList) {
                                // Deletes only the IDs captured in this batch, and only once the
                                // completion Runnable runs. Rows inserted while the upload is in
                                // flight stay for a later run.
                                dbHelper.deleteAccurateTimeCollectLog(logInfo.mId);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Drops rows older than now minus "accurate_time_collect_hold" minutes; for example, 1440
     * minutes puts the cutoff 86,400,000 ms before now. Nothing is dropped when Firebase is
     * absent.
     */
    private void executeCleanupLogDb() {
        final GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();
        final GshockplusDBHelper dbHelper = application.getDBHelper();
        final Firebase firebase = application.getFirebase();
        if (firebase == null) return;

        final long millis = TimeCorrectInfo.getInstance().currentTimeMillis();
        dbHelper.deleteAccurateTimeCollectLogExpired(millis - TimeUnit.MINUTES.toMillis( firebase.getLong("accurate_time_collect_hold") ));
    }

    /**
     * Formats a corrected-time instant in the GTS city's local time, adding the DST difference
     * only when the city is in summer time at that instant. Returns null when no city is known.
     * The calculation matches the GTS part of addAccurateTimeLog.
     */
    private String getLocalTimeString(final long aCommonDateMillis) {
        final CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
        if (cityInfo == null) {
            return null;
        }

        final int timeZone = cityInfo.getTimeZone(null);
        final int dstOffset = cityInfo.getDstDiff(null);
        final boolean isSummer = cityInfo.isSummerTime(mGattClientService, aCommonDateMillis, null);

        int localTimeZone = timeZone;
        if (isSummer) {
            // For example, a base of 60 minutes plus a DST difference of 60 gives 120, which
            // formats as +2:00.
            localTimeZone += dstOffset;
        }

        // The zone ID is built from the offset computed here rather than from a region ID.
        final String timeZoneId = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, (localTimeZone / 60), Math.abs(localTimeZone % 60));
        final Calendar calendar = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZoneGMT(timeZoneId));

        final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
        sdf.setCalendar(calendar);

        return sdf.format(new Date(aCommonDateMillis));
    }

    /**
     * Builds one diagnostic record for a finished update, from the same inputs, in two forms. One
     * is an AccurateTimeCollectLogInfo row inserted into the database for upload. The other is a
     * comma-separated line added to TimeCorrectInfo's upload log list. Does nothing when Firebase
     * is missing or the "accurate_time_collect_enabled" flag is off.
     */
    private void addAccurateTimeLog(final Result aResult) {
        final GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();
        final Firebase firebase = application.getFirebase();
        if (firebase == null) {
            return;
        }

        final boolean enabled = firebase.getBoolean("accurate_time_collect_enabled");
        if (!enabled) {
            return;
        }

        final String appName = mGattClientService.getApplicationInfo().loadLabel(mGattClientService.getPackageManager()).toString();
        final String appVersion = GshockplusUtil.getApplicationVersionName(mGattClientService);

        final AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
        // Update time information
        info.mBatteryLevel = mBatteryLevel;
        info.mIsBatteryCharging = mIsBatteryCharging;
        // Defaults for when no city is known. The CSV line still gets empty strings in those
        // positions, so later fields keep their place.
        long gtsCurrentTimeMillis = 0L;
        boolean isGtsSummerTime = false;
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // GTS local time zone
        String gtsTimeZone = "";
        // GTS local date time
        String gtsLocalTime = "";
        {
            final CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            if (cityInfo == null) {
                // Append "" value because need element order
            } else {
                // Cache information from city info
                final int orgTimeZone = cityInfo.getTimeZone(null);
                final int dstOffset = cityInfo.getDstDiff(null);
                final long commonCurrentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
                final boolean isSummer = cityInfo.isSummerTime(mGattClientService, commonCurrentTimeMillis, null);

                // Offset in minutes, plus the DST difference only in summer time; for example, 60
                // + 60 = 120 formats as +2:00.
                int timeZone = orgTimeZone;
                if (isSummer) {
                    timeZone += dstOffset;
                }

                // To log info
                final String offset = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, (timeZone / 60), Math.abs(timeZone % 60));
                // The GTS zone column is filled only when the result says tzLib was used. The
                // local time below is filled whenever a city is known.
                if (aResult.isUseTzLib()) {
                    // Use tzLib, set time zone offset
                    gtsTimeZone = offset;
                }

                // Local date and time in GTS
                final String timeZoneId = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, (timeZone / 60), Math.abs(timeZone % 60));
                final Calendar calendar = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZoneGMT(timeZoneId));
                final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
                sdf.setCalendar(calendar);
                gtsLocalTime = sdf.format(new Date(commonCurrentTimeMillis));

                // Map to save information
                gtsCurrentTimeMillis = commonCurrentTimeMillis;
                isGtsSummerTime = isSummer;

                info.mGtsCurrentTime = gtsLocalTime;
                info.mGtsCurrentTimeMillis = gtsCurrentTimeMillis;
                info.mIsGtsCurrentSummerTime = (isGtsSummerTime ? 1 : 0);
            }
        }

        // Only the first four NTP samples are recorded.
        final List<Result.NtpData> ntpDataList = aResult.getDataList();
        final int ntpDataListNum = ntpDataList.size();

        // WiFi LinkSpeed
        final int wifiLinkSpeed = aResult.getWiFiLinkSpeed();

        final String locationProvider = convertLocationProviderToString(aResult.getProvider());

        info.mDeviceBrand = Build.BRAND;
        info.mDeviceManufacturer = Build.MANUFACTURER;
        info.mDeviceModel = Build.MODEL;
        info.mOSVersion = Build.VERSION.RELEASE;
        info.mAppName = appName;
        info.mAppVersion = appVersion;

        // The reason code string, 1 to 8 or 0, is parsed into the integer column.
        info.mGtsUpdateReason = Integer.valueOf(convertUpdateReasonToString(aResult.getUpdateReason()));

        info.mSimOperator = aResult.getSimOperator();
        info.mNetworkType = aResult.getNetworkType();

        info.mConnectionType = aResult.getConnectionType();
        // Link speed is capped at 999.
        info.mWiFiLinkSpeed = Math.min(wifiLinkSpeed, 999);

        info.mIsAutoTime = aResult.isAutoTime();
        info.mIsAutoTimeZone = aResult.isAutoTimeZone();
        // The database row keeps an empty zone ID, while the CSV line carries
        // aResult.getTimeZoneID().
        info.mTimeZoneID = "";

        // Watch time diff
        {
            {
                // OS-side offset for the row. The zone named in the result is mapped to a city
                // through getHTCityInfo, and the same minutes-plus-DST formatting is applied using
                // the device clock rather than the corrected clock.
                final long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
                final TimeZone osTimeZone = TimeZone.getTimeZone(aResult.getTimeZoneID());
                final CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService, osTimeZone);

                final int timeZone = cityInfo.getTimeZone(null);
                final int dstOffset = cityInfo.getDstDiff(null);
                final boolean isSummer = cityInfo.isSummerTime(mGattClientService, currentTimeMillis, null);

                int localTimeZone = timeZone;
                if (isSummer) {
                    localTimeZone += dstOffset;
                }

                final String timeZoneId = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, (localTimeZone / 60), Math.abs(localTimeZone % 60));
                info.mOSDiff = timeZoneId;

                // CityNo
                info.mCityNo = cityInfo.getCityNo();
            }

            // Source of location information
            info.mLocationProvider = Integer.valueOf(locationProvider);
            // Elapsed time from location information time
            if (!"0".equals(locationProvider)) {
                // Age of the location fix in minutes, measured on the elapsed-realtime clock and
                // capped at 9999. It is left unset when the provider code is 0.
                info.mLocPastMinutes = Math.min(TimeUnit.MILLISECONDS.toMinutes(elapsedRealtime - aResult.getLocationRealtime()), 9999L);
            }
            info.mLocDiff = gtsTimeZone;

            // Result
            info.mGtsUpdateResult = Integer.valueOf(convertResultToString(aResult.isTzDSTUpdateFailed(), aResult.isOffsetUpdateFailed()));

            final long offsetMsecLast = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
            final long initValue = 0L;
            // 0 means no previous offset time was recorded. Otherwise the value is the minutes
            // since then; for example, 7,200,000 ms ago gives 120.
            final long elapsedLastMinutes = (offsetMsecLast == initValue ? initValue : TimeUnit.MILLISECONDS.toMinutes(elapsedRealtime - offsetMsecLast));
            info.mOffsetPastMinutes = elapsedLastMinutes;

            info.mNtpDataListNum = ntpDataListNum;

            // Samples that are missing leave the matching columns of the row at their defaults.
            if (ntpDataListNum > 0) {
                final long ntpRoundTrip = ntpDataList.get(0).getRoundtrip();
                final int ntpStratum = ntpDataList.get(0).getStratum();

                info.mNtp1Rtt = Math.min(ntpRoundTrip, 9999L);
                info.mNtp1Stratum = ntpStratum;
            }
            if (ntpDataListNum > 1) {
                final long ntpRoundTrip = ntpDataList.get(1).getRoundtrip();
                final int ntpStratum = ntpDataList.get(1).getStratum();

                info.mNtp2Rtt = Math.min(ntpRoundTrip, 9999L);
                info.mNtp2Stratum = ntpStratum;
            }
            if (ntpDataListNum > 2) {
                final long ntpRoundTrip = ntpDataList.get(2).getRoundtrip();
                final int ntpStratum = ntpDataList.get(2).getStratum();

                info.mNtp3Rtt = Math.min(ntpRoundTrip, 9999L);
                info.mNtp3Stratum = ntpStratum;
            }
            if (ntpDataListNum > 3) {
                final long ntpRoundTrip = ntpDataList.get(3).getRoundtrip();
                final int ntpStratum = ntpDataList.get(3).getStratum();

                info.mNtp4Rtt = Math.min(ntpRoundTrip, 9999L);
                info.mNtp4Stratum = ntpStratum;
            }

            info.mHasGpsTime = TimeCorrectInfo.getInstance().hasGpsTime();
            // NOTE inversionして出力している
            final long osTimeOffset = TimeCorrectInfo.getInstance().getOSTimeOffset();
            // Stored with the sign inverted and clamped to ±99,999,999; for example, an offset of
            // 1500 is stored as -1500.
            final long finalOSTimeOffset = osTimeOffset * -1L;
            if (finalOSTimeOffset > 99999999L) {
                info.mOSTimeOffset = 99999999L;
            } else {
                info.mOSTimeOffset = Math.max(-99999999L, finalOSTimeOffset);
            }
            info.mCacheLocDiff = aResult.getDiffCacheLOC();
        }

        {
            // The row is inserted before the CSV line is built; PollingLogDbTask uploads rows
            // later.
            final GshockplusDBHelper dbHelper = application.getDBHelper();
            // Insert into DB
            dbHelper.insertAccurateTimeCollectLog(info);
        }

        // The column order of the CSV line is fixed, and every branch below adds the same number
        // of entries, so positions stay stable.
        final List<String> data = new ArrayList<>();

        // Update time information
        // format: yyyy/MM/dd HH:mm:ss.SSS
        data.add(gtsLocalTime);

        data.add(Build.BRAND);
        data.add(Build.MANUFACTURER);
        data.add(Build.MODEL);
        data.add(Build.VERSION.RELEASE);
        data.add(appName);
        data.add(appVersion);
        data.add(convertUpdateReasonToString(aResult.getUpdateReason()));

        // All mobile networks
        data.add(aResult.getSimOperator());
        data.add(String.valueOf(aResult.getNetworkType()));

        data.add(String.valueOf(aResult.getConnectionType()));
        data.add(String.valueOf(Math.min(wifiLinkSpeed, 999)));

        data.add(convertBooleanToString(aResult.isAutoTime()));
        data.add(convertBooleanToString(aResult.isAutoTimeZone()));

        data.add(aResult.getTimeZoneID());

        // Location Info
        data.add(convertLngLatToString(aResult.getLatitude()));
        data.add(convertLngLatToString(aResult.getLongitude()));

        data.add(locationProvider);
        // Same age calculation as in the row; provider code 0 gives an empty column.
        if (locationProvider.equals("0")) {
            data.add("");
        } else {
            data.add(String.valueOf(Math.min(TimeUnit.MILLISECONDS.toMinutes(elapsedRealtime - aResult.getLocationRealtime()), 9999L)));
        }

        {
            // The CSV's OS offset uses the device's current default zone rather than the zone
            // named in the result.
            final long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
            final TimeZone osTimeZone = TimeCorrectInfo.getDeviceTimeZone();
            final CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService, osTimeZone);

            final int timeZone = cityInfo.getTimeZone(null);
            final int dstOffset = cityInfo.getDstDiff(null);
            final boolean isSummer = cityInfo.isSummerTime(mGattClientService, currentTimeMillis, null);

            int localTimeZone = timeZone;
            if (isSummer) {
                localTimeZone += dstOffset;
            }

            final String timeZoneId = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, (localTimeZone / 60), Math.abs(localTimeZone % 60));

            data.add(timeZoneId);
        }
        // GTS Local TimeZone
        data.add(gtsTimeZone);
        data.add(convertResultToString(aResult.isTzDSTUpdateFailed(), aResult.isOffsetUpdateFailed()));
        {
            final long offsetMsecLast = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
            final long initValue = 0L;
            final long elapsedLastMinutes = (offsetMsecLast == initValue ? initValue : TimeUnit.MILLISECONDS.toMinutes(elapsedRealtime - offsetMsecLast));
            // Capped at 9999 in the CSV.
            data.add(String.valueOf(Math.min(elapsedLastMinutes, 9999L))); // offset_past
        }
        // The NTP block is always 9 columns: the count, then four pairs of round trip and stratum,
        // with two empty columns for each missing sample.
        data.add(String.valueOf(ntpDataListNum));
        if (ntpDataListNum > 0) {
            final long ntpRoundTrip = ntpDataList.get(0).getRoundtrip();
            final int ntpStratum = ntpDataList.get(0).getStratum();
            data.add(String.valueOf(Math.min(ntpRoundTrip, 9999L)));
            data.add(String.valueOf(ntpStratum));
        } else {
            data.add("");
            data.add("");
        }
        if (ntpDataListNum > 1) {
            final long ntpRoundTrip = ntpDataList.get(1).getRoundtrip();
            final int ntpStratum = ntpDataList.get(1).getStratum();
            data.add(String.valueOf(Math.min(ntpRoundTrip, 9999L)));
            data.add(String.valueOf(ntpStratum));
        } else {
            data.add("");
            data.add("");
        }
        if (ntpDataListNum > 2) {
            final long ntpRoundTrip = ntpDataList.get(2).getRoundtrip();
            final int ntpStratum = ntpDataList.get(2).getStratum();
            data.add(String.valueOf(Math.min(ntpRoundTrip, 9999L)));
            data.add(String.valueOf(ntpStratum));
        } else {
            data.add("");
            data.add("");
        }
        if (ntpDataListNum > 3) {
            final long ntpRoundTrip = ntpDataList.get(3).getRoundtrip();
            final int ntpStratum = ntpDataList.get(3).getStratum();
            data.add(String.valueOf(Math.min(ntpRoundTrip, 9999L)));
            data.add(String.valueOf(ntpStratum));
        } else {
            data.add("");
            data.add("");
        }
        data.add(convertBooleanToString(TimeCorrectInfo.getInstance().hasGpsTime()));

        // NOTE inversionして出力している
        {
            final long osTimeOffset = TimeCorrectInfo.getInstance().getOSTimeOffset();
            // Written as signed seconds with a millisecond fraction, after the sign is inverted.
            data.add(convertOSTimeOffsetToString(osTimeOffset));
        }

        // Build final log message
        {
            // Commas are stripped from each value so data cannot change the separator count; null
            // elements add no text.
            final StringBuilder sb = new StringBuilder(256);
            for (String element : data) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                if (element != null) {
                    element = trimComma(element);
                    sb.append(element);
                }
            }
            final String accurateTimeLog = sb.toString();

            Log.d(Tag.GTS, "Add AccurateTime log=" + accurateTimeLog);

            // Add upload log list
            TimeCorrectInfo.getInstance().addUploadLogList(accurateTimeLog);
        }
    }

    /**
     * Splits a log line on commas and logs each field with a 1-based position, so the first field
     * logs as "1) " followed by the local time.
     */
    private void dumpAccurateTimeLog(final String aLog) {
        final String[] array = aLog.split(",");
        for (int i = 0; i < array.length; i++) {
            Log.d(Tag.GTS, String.valueOf(i + 1) + ") " + array[i]);
        }
    }

    // Trim Comma
    private static String trimComma(final String aString) {
        // Removes every comma; for example, "1,234" becomes "1234".
        return aString.replace(",", "");
    }
    // Boolean -> String
    private static String convertBooleanToString(final boolean isAuto) {
        // 1 for true, 0 for false.
        return (isAuto ? "1" : "0");
    }
    /**
     * Numeric codes for the log, numbered in enum declaration order. The default 0 is reached only
     * by a value that has no case.
     */
    private static String convertUpdateReasonToString(final UpdateReason updateReason) {
        final String reason;
        switch (updateReason) {
        case INITIALIZE:
            reason = "1";
            break;
        case DEMO_MODE:
            reason = "2";
            break;
        case INTERVAL_TIMER:
            reason = "3";
            break;
        case NETWORK_OPERATOR_CHANGED:
            reason = "4";
            break;
        case AIRPLANE_MODE_OFF:
            reason = "5";
            break;
        case INSIDE_SERVICE_AREA_DETECTED:
            reason = "6";
            break;
        case DEVICE_TIME_CHANGED:
            reason = "7";
            break;
        case DEVICE_TIMEZONE_CHANGED:
            reason = "8";
            break;
        default:
            // Unknown
            reason = "0";
            break;
        }
        return reason;
    }
    /**
     * Signed text with two decimals; for example, 35.689 gives +35.69. Input that is NaN or
     * infinite gives an empty string.
     */
    private static String convertLngLatToString(final double aLngLat) {
        if (!Double.isNaN(aLngLat) && !Double.isInfinite(aLngLat)) {
            return String.format(Locale.ENGLISH, "%+.2f", aLngLat);
        }
        return "";
    }
    /**
     * Compares against LocationManager's provider names, so null or any unknown provider gives 0.
     */
    private static String convertLocationProviderToString(final String aProvider) {
        if (LocationManager.NETWORK_PROVIDER.equals(aProvider)) {
            return "1";
        } else if (LocationManager.GPS_PROVIDER.equals(aProvider)) {
            return "2";
        } else if (LocationManager.FUSED_PROVIDER.equals(aProvider)) {
            return "3";
        } else {
            return "0";
        }
    }
    /**
     * Packs the two failure flags as a number: a TZ/DST failure adds 2 and an offset failure adds
     * 1.
     */
    private static String convertResultToString(final boolean isTzDSTUpdateFailed,
                                                final boolean isOffsetUpdateFailed) {
        final String result;
        if (isTzDSTUpdateFailed) {
            if (isOffsetUpdateFailed) {
                result = "3";
            } else {
                result = "2";
            }
        } else {
            if (isOffsetUpdateFailed) {
                result = "1";
            } else {
                result = "0";
            }
        }
        return result;
    }
    /**
     * Inverts the sign, then writes seconds.milliseconds with an explicit sign; for example, 1234
     * gives -1.234, -5 gives +0.005 and 0 gives +0.000. A magnitude above 99,999,999 yields the
     * fixed text 99999.999 with no sign.
     */
    private static String convertOSTimeOffsetToString(final long aOSTimeOffset) {
        // inversion
        final long origin = (aOSTimeOffset * -1L);

        final long absOrigin = Math.abs(origin);
        if (absOrigin > 99999999L) {
            return "99999.999";
        }
        // seconds.milliseconds
        return String.format(Locale.ENGLISH, "%s%d.%03d", (origin < 0L ? "-" : "+"), absOrigin / 1000L, absOrigin % 1000L);
    }

    /**
     * Dispatches a forwarded broadcast. The original action comes in the "action" extra. If it is
     * none of the five handled actions, the "reason" extra must hold an UpdateReason name. Apart
     * from the paths that throw, every branch either releases the wakeful intent itself or passes
     * it to a listener that releases it when the update ends; a new branch must do one of the two
     * exactly once.
     */
    public void onCommand(final Intent aIntent,
                          final ConnectionState aConnectionState) {
        final String extraAction = aIntent.getStringExtra("action");
        Log.d(Tag.GTS, "GTSClock.onCommand() extraAction=" + extraAction);

        if (Intent.ACTION_TIMEZONE_CHANGED.equals(extraAction)) {
            if (mEnabled) {
                // A missing extra counts as an automatic zone.
                final boolean timezoneAuto = aIntent.getBooleanExtra("isAutoTimeZone", true);

                String timezone;
                TimeZone timeZone;
                // Uses the zone from EXTRA_TIMEZONE when present, otherwise the current default
                // zone.
                if (aIntent.hasExtra(Intent.EXTRA_TIMEZONE)) {
                    timezone = aIntent.getStringExtra(Intent.EXTRA_TIMEZONE);
                    timeZone = TimeZone.getTimeZone(timezone);
                } else {
                    timeZone = TimeZone.getDefault();
                    timezone = timeZone.getID();
                }

                // A manual zone is recorded as such; in the automatic case the zone is stored
                // together with an update time.
                final boolean isTimezoneAutoChanged = !timezoneAuto;
                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed");
                TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone OFF=" + isTimezoneAutoChanged);
                TimeCorrectInfo.getInstance().addFlowLog("Set Tz Manually=" + isTimezoneAutoChanged);
                TimeCorrectInfo.getInstance().setTimeZoneManually(isTimezoneAutoChanged);

                if (!timezoneAuto) {
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone=" + timezone);
                    TimeCorrectInfo.getInstance().setOSTimeZone(timeZone);
                } else {
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone(and tz-upd-time)=" + timezone);
                    TimeCorrectInfo.getInstance().setOSTimeZoneWithUpdateTime(timeZone);
                }
                TimeCorrectInfo.getInstance().addFlowLog("-----");

                // Handled now only when disconnected, with mTimezone as the before value.
                // Otherwise the flag defers it until onConnectionStateChange reports it after
                // disconnect.
                if (aConnectionState == ConnectionState.DISCONNECTED) {
                    onDeviceTimezoneChanged(aIntent, timezoneAuto, mTimezone, timezone);
                } else {
                    TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(true);

                    WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                }
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
            return;
        }
        if (ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED.equals(extraAction)) {
            if (mEnabled) {
                final boolean timezoneAuto = aIntent.getBooleanExtra("isAutoTimeZone", true);
                // 'now' is after time zone changed
                String timezoneBefore;
                // reportTimezoneChangedWhileConnected always sets this extra, possibly as an empty
                // string; an intent without it throws.
                if (aIntent.hasExtra("time-zone-before")) {
                    timezoneBefore = aIntent.getStringExtra("time-zone-before");
                } else {
                    throw new IllegalArgumentException("No time-zone-before extra");
                }
                // The after zone is read from TimeCorrectInfo, which the earlier timezone-changed
                // command updated.
                final String timezoneAfter = TimeCorrectInfo.getInstance().getOSTimeZone().getID();

                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed while connected");
                TimeCorrectInfo.getInstance().addFlowLog(timezoneBefore+" -> "+timezoneAfter);
                TimeCorrectInfo.getInstance().addFlowLog("-----");

                // If a new connection is up by the time this arrives, the intent is released and
                // nothing else happens.
                if (aConnectionState == ConnectionState.DISCONNECTED) {
                    onDeviceTimezoneChanged(aIntent, timezoneAuto, timezoneBefore, timezoneAfter);
                } else {
                    WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                }
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
            return;
        }
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(extraAction)) {
            if (mEnabled && (aConnectionState == ConnectionState.DISCONNECTED)) {
                // A true state means airplane mode turned on, which only releases the intent;
                // turning it off starts an update.
                final boolean isOn = aIntent.getBooleanExtra("state", false);
                if (isOn) {
                    onAirplaneModeOn(aIntent);
                } else {
                    onAirplaneModeOff(aIntent);
                }
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
            return;
        }
        if (Intent.ACTION_TIME_CHANGED.equals(extraAction)) {
            if (mEnabled && (aConnectionState == ConnectionState.DISCONNECTED)) {
                onDeviceTimeChanged(aIntent);
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
            return;
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(extraAction)) {
            if (mEnabled && (aConnectionState == ConnectionState.DISCONNECTED)) {
                // A missing extra counts as inside coverage.
                final boolean mobileNetworkAreaInside = aIntent.getBooleanExtra("isInside", true);

                // Only transitions trigger work, and only outside-to-inside starts an update. The
                // stored state is updated after the comparison, so a repeated identical state only
                // releases the wakeful intent.
                if (!mMobileNetworkAreaInside && mobileNetworkAreaInside) {
                    // Outside to Inside
                    onInsideServiceAreaDetected(aIntent);
                } else if (mMobileNetworkAreaInside && !mobileNetworkAreaInside) {
                    // Inside to Outside
                    onOutsideServiceAreaDetected(aIntent);
                } else {
                    WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                }

                mMobileNetworkAreaInside = mobileNetworkAreaInside;
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
            return;
        }

        final String extraReason = aIntent.getStringExtra("reason");
        Log.d(Tag.GTS, "  extraReason=" + extraReason);

        // Throws for a null or unknown reason name.
        UpdateReason updateReason = UpdateReason.valueOf(extraReason);

        switch (updateReason) {
        case INITIALIZE:
        // Timer and initial runs reschedule the next alarm even when disabled or connected, so the
        // timer chain continues. Because the PendingIntent matches, the new alarm replaces any
        // pending one.
        case INTERVAL_TIMER: {
            // Update
            if (mEnabled && (aConnectionState == ConnectionState.DISCONNECTED)) {
                final UpdateTimeCorrectInfoOnLoadListener updateListener = new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason);
                updateTimeCorrectInfo(updateReason, updateListener);
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
            setNextTask();
            break;
        }
        case DEMO_MODE:
        // Demo and operator-change updates run whatever the connection state. The pending alarm is
        // cancelled and a new one is set, so the next timer run counts from now.
        case NETWORK_OPERATOR_CHANGED: {
            if (mEnabled) {
                cancelNextTask();

                // Update
                final UpdateTimeCorrectInfoOnLoadListener updateListener = new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason);
                updateTimeCorrectInfo(updateReason, updateListener);

                // Schedule next
                setNextTask();
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
            break;
        }
        // These reasons arrive through their own actions above, never through the reason extra.
        case AIRPLANE_MODE_OFF:
        case INSIDE_SERVICE_AREA_DETECTED:
        case DEVICE_TIME_CHANGED:
        case DEVICE_TIMEZONE_CHANGED:
            throw new IllegalArgumentException("");
        default:
            break;
        }
    }

    /**
     * Public trigger for a demo-mode update; ignored while disabled.
     */
    public void requestUpdateTimeCorrectInfoForDemoMode() {
        requestUpdateTimeCorrectInfo(UpdateReason.DEMO_MODE);
    }

    /**
     * Sends the request as a broadcast limited to this package, which mUpdateRequestReceiver
     * handles. Does nothing while disabled, so it works only after mEnabled is true.
     */
    private void requestUpdateTimeCorrectInfo(UpdateReason aUpdateReason) {
        Log.d(Tag.GTS, "requestUpdateTimeCorrectInfo() aUpdateReason=" + aUpdateReason);

        if (mEnabled) {
            Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
            intent.setPackage(mGattClientService.getPackageName());
            intent.putExtra("reason", aUpdateReason.name());
            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * Takes the before value from the city info saved at connect time and uses an empty string
     * when there is none. Does nothing while disabled.
     */
    private void reportTimezoneChangedWhileConnected() {
        Log.d(Tag.GTS, "reportTimezoneChangedWhileConnected()");

        if (mEnabled) {
            final Intent intent = new Intent(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED);
            intent.setPackage(mGattClientService.getPackageName());
            String timezone = "";

            final CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfoWhileConnected();
            if (cityInfo != null) {
                if (cityInfo.getTimeZoneId() != null) {
                    // Time zone saved while connected
                    timezone = cityInfo.getTimeZoneId();
                }
            }
            intent.putExtra("time-zone-before", timezone);

            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * A manual zone means AUTO_TIME_ZONE equals 0. If the setting cannot be read, the reset treats
     * the zone as automatic.
     */
    private void resetTimeCorrectInfo() {
        boolean isTimeZoneManually = false;
        try {
            isTimeZoneManually = Settings.Global.getInt(mGattClientService.getContentResolver(),
                    Settings.Global.AUTO_TIME_ZONE) == 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        TimeCorrectInfo.getInstance().reset(isTimeZoneManually);
    }

    /**
     * Acts only on real transitions. Enabling sets mEnabled before resume, because resume sends
     * the initial request and requests are dropped while disabled. Disabling suspends before
     * clearing the flag. Repeating the current state only logs a warning.
     */
    public void setGlobalTimeSyncEnabled(final boolean aEnabled) {
        Log.d(Tag.GTS, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled);

        TimeCorrectInfo.getInstance().addFlowLog("set Enabled=" + aEnabled);

        if (!mEnabled && aEnabled) {
            // change disabled to enabled
            resetTimeCorrectInfo();
            mEnabled = true;
            resume();
        } else
        if (mEnabled && !aEnabled) {
            // change enabled to disabled
            suspend();
            mEnabled = false;
        } else {
            Log.w(Tag.OTHER, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled + ", but mEnabled=" + mEnabled);
        }
    }

    /**
     * Forwarded to the updater; it also shortens the timer in getNtpInterval.
     */
    public void setGlobalTimeSyncTestEnabled(final boolean aTestEnabled) {
        mGlobalTimeSyncTestEnabled = aTestEnabled;
        mTimeCorrectInfoUpdater.setGlobalTimeSyncTestEnabled(aTestEnabled);
    }

    /**
     * Runs one update at a time. If one is already in progress, the new request is skipped and its
     * listener releases the intent at once. Otherwise the flag is set and the updater receives the
     * listener and a Handler on the calling thread's Looper, so the calling thread must have a
     * Looper.
     */
    private void updateTimeCorrectInfo(final UpdateReason aUpdateReason,
                                       final TimeCorrectInfoUpdater.IOnLoadListener aUpdateListener) {
        TimeCorrectInfo.getInstance().addFlowLog("----------");

        if ((mExecutor == null) || mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.e(Tag.GTS, "GTSClock#updateTimeCorrectInfo() Can not use mExecutor");
        }

        // Skip while another update is running
        if (isProcessingUpdateTimeCorrectInfo) {
            Log.d(Tag.GTS, String.format("updateTimeCorrectInfo(%s) ignored.", aUpdateReason.getUpdateReason()));

            aUpdateListener.onSkipped();
            return;
        }

        Log.d(Tag.GTS, String.format("updateTimeCorrectInfo(%s)", aUpdateReason.getUpdateReason()));

        TimeCorrectInfo.getInstance().addFlowLog(String.format("Update (%s) Started.", aUpdateReason.getUpdateReason()));

        isProcessingUpdateTimeCorrectInfo = true;
        mTimeCorrectInfoUpdater.requestUpdateAll(aUpdateListener, new Handler());
    }

    /**
     * Records the launch time, creates the executor and reads the auto-zone setting. It then
     * registers the receivers, which also sends the initial request, and the phone listener. Last,
     * it schedules the log task with delay and period given in minutes by remote config; for
     * example, 10 and 60 give 600,000 and 3,600,000 ms. Any earlier schedule under the same name
     * is cancelled first.
     */
    private void resume() {
        Log.d(Tag.GTS, "resume()");

        // Save
        TimeCorrectInfo.getInstance().setLaunchRealtimeNow();

        mExecutor = Executors.newSingleThreadExecutor();

        // Get auto time zone setting
        try {
            // If the setting is missing, the previous value stays.
            mTimezoneAuto = (Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1);
        } catch (final Settings.SettingNotFoundException e) {
            Log.e(Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        // Set receiver
        registerReceiver();
        // listen
        registerListenPhoneState();

        // Start Periodic_Task_Process
        final Firebase firebase = ((GshockplusApplicationBase)mGattClientService.getApplicationContext()).getFirebase();
        if (firebase != null) {
            final long delayFirebase = TimeUnit.MINUTES.toMillis( firebase.getLong("accurate_time_collect_delay") );
            final long delay = delayFirebase;
            final long period = TimeUnit.MINUTES.toMillis( firebase.getLong("accurate_time_collect_period") );
            Log.d(Tag.GTS, "PollingLogDbTask delay=" + delay + ", period=" + period);
            mGattClientService.cancel("private/gts_log");
            mGattClientService.schedule("private/gts_log", new PollingLogDbTask(), delay, period);
        }
    }

    /**
     * Reverses resume: releases the receivers, phone listener and alarm, resets the correction
     * data and stops the executor. It clears the in-progress flag so a later enable can start an
     * update, and cancels the log task.
     */
    private void suspend() {
        Log.d(Tag.GTS, "suspend()");

        // Release receiver
        unregisterReceiver();
        // Release listener
        unregisterListenPhoneState();
        // Release Timer
        releaseTimer();
        // Reset
        resetTimeCorrectInfo();
        // Release resource
        mExecutor.shutdownNow();
        isProcessingUpdateTimeCorrectInfo = false;

        mGattClientService.cancel("private/gts_log");
    }

    /**
     * terminate runs suspend() only while enabled (otherwise nothing is registered to release),
     * then closes the updater. The instance is not meant to be resumed afterward.
     */
    public void terminate() {
        Log.d(Tag.GTS, "terminate()");

        TimeCorrectInfo.getInstance().addFlowLog("Terminate");

        if (mEnabled) {
            suspend();
        }

        mTimeCorrectInfoUpdater.close();
    }

    /**
     * The update-request receiver is registered before the initial request is broadcast, so that
     * request has a receiver. System actions use exported receivers; this package's own actions
     * use not-exported ones.
     */
    private void registerReceiver() {
        // Set receiver
        mUpdateRequestReceiver = new TimeCorrectInfoUpdateRequestReceiver();
        ContextCompat.registerReceiver(mGattClientService, mUpdateRequestReceiver, new IntentFilter(ACTION_UPDATE_TIME_CORRECT_INFO), ContextCompat.RECEIVER_NOT_EXPORTED);

        requestUpdateTimeCorrectInfo(UpdateReason.INITIALIZE);

        mAirplaneModeChangedReceiver = new AirplaneModeChangedReceiver();
        ContextCompat.registerReceiver(mGattClientService, mAirplaneModeChangedReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        mTimeChangedReceiver = new TimeChangedReceiver();
        ContextCompat.registerReceiver(mGattClientService, mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        mTimezoneChangedReceiver = new TimezoneChangedReceiver();
        {
            // The current default zone becomes the before value for the first zone change, and its
            // city seeds TimeCorrectInfo.
            final TimeZone osTimeZone = TimeZone.getDefault();
            mTimezone = osTimeZone.getID();
            TimeCorrectInfo.getInstance().addFlowLog("[Init] Set TzDST Tz="+mTimezone);

            final CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService, osTimeZone);
            TimeCorrectInfo.getInstance().setCityInfoByOsTimezoneAtInitialize(cityInfo);
        }
        // One receiver object is registered for both zone actions, so the single unregister call
        // in unregisterReceiver removes both registrations.
        ContextCompat.registerReceiver(mGattClientService, mTimezoneChangedReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(mGattClientService, mTimezoneChangedReceiver, new IntentFilter(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Seeded from the current state so the first connectivity command compares against the
        // real state, not the default false.
        mMobileNetworkAreaInside = ConnectivityChangedReceiver.isMobileNetworkAreaInside(mGattClientService);
        mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
        String action = ConnectivityManager.CONNECTIVITY_ACTION;
        ContextCompat.registerReceiver(mGattClientService, mConnectivityChangedReceiver, new IntentFilter(action), ContextCompat.RECEIVER_EXPORTED);

        // Keeps the latest battery state for the log record.
        mBatteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context aContext, final Intent aIntent) {
                final String levelKey = BatteryManager.EXTRA_LEVEL;
                final String scale = BatteryManager.EXTRA_SCALE;
                final String statusKey = BatteryManager.EXTRA_STATUS;

                final int level = aIntent.getIntExtra(levelKey, -1);
                final int maxLevel = aIntent.getIntExtra(scale, -1);
                final int status = aIntent.getIntExtra(statusKey, -1);

                if (level >= 0 && maxLevel >= 0) {
                    // Battery level as a percentage (0-100).
                    mBatteryLevel = (maxLevel == 100 ? level : (level * 100) / maxLevel);
                } else {
                    mBatteryLevel = -1;
                }

                if (status >= 0) {
                    // Constant for the charging state
                    mIsBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0);
                } else {
                    mIsBatteryCharging = -1;
                }
            }
        };
        {
            // Reset to unknown before registering. The battery broadcast is sticky, so the current
            // state is normally delivered soon after.
            mBatteryLevel = -1;
            mIsBatteryCharging = -1;

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            ContextCompat.registerReceiver(mGattClientService, mBatteryChangedReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    /**
     * Releases each receiver registered in registerReceiver and sets the battery state back to
     * unknown.
     */
    private void unregisterReceiver() {
        mGattClientService.unregisterReceiver(mUpdateRequestReceiver);
        mGattClientService.unregisterReceiver(mAirplaneModeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimezoneChangedReceiver);
        mGattClientService.unregisterReceiver(mConnectivityChangedReceiver);
        mGattClientService.unregisterReceiver(mBatteryChangedReceiver);
        {
            mBatteryLevel = -1;
            mIsBatteryCharging = -1;
        }
    }

    /**
     * Operator watch. On each cell-info change with a ready SIM, an operator code different from
     * the saved one requests a NETWORK_OPERATOR_CHANGED update and saves the new code, so one
     * operator change triggers a single request.
     */
    private void registerListenPhoneState() {
        // Set phone state listener
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                super.onCellInfoChanged(cellInfo);
                Log.d(Tag.GTS, "onCellInfoChanged()");

                if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    // Check operator
                    final String nowSimOperator = mTelephonyManager.getSimOperator();
                    final String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();
                    Log.d(Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                    Log.d(Tag.GTS, "  savedSimOperator=" + savedSimOperator);
                    if (!TextUtils.equals(nowSimOperator, savedSimOperator)) {
                        // update
                        requestUpdateTimeCorrectInfo(UpdateReason.NETWORK_OPERATOR_CHANGED);
                        // update operator
                        TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                    }
                }
            }
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
            }
        };

        // Saves the current operator first, so a callback fires an update only on a real change.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Save operator
            final String simOperator = mTelephonyManager.getSimOperator();
            TimeCorrectInfo.getInstance().setSimOperator(simOperator);
        }
        // Listening needs both permissions; without them, no operator-change updates come from
        // this listener.
        if ((ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    private void unregisterListenPhoneState() {
        // Also called when the listener was never registered; LISTEN_NONE clears any events.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void releaseTimer() {
        cancelNextTask();
    }

    /**
     * Intent for the timer alarm. The action, package and request code are the same every time, so
     * the PendingIntent built in cancelNextTask matches the scheduled one; extras do not affect
     * matching. The final false requests an immutable PendingIntent.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
        intent.setPackage(mGattClientService.getPackageName());
        intent.putExtra("reason", UpdateReason.INTERVAL_TIMER.name());
        Log.d(Tag.OTHER, "GTSClock createPendingIntent");
        PendingIntent pendingIntent = PendingIntentCompat.getBroadcast(mGattClientService, -1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT, false);

        return pendingIntent;
    }

    /**
     * Seconds until the next timer run: 300 in test mode, otherwise 1801 + nextInt(900), which
     * gives 1801 to 2700.
     */
    private long getNtpInterval() {
        long interval;
        if (mGlobalTimeSyncTestEnabled) {
            interval = 5 * 60;
        } else {
            int minute = NtpInterval_MIN;
            minute += mRandom.nextInt(NtpInterval_MAX - NtpInterval_MIN + 1);
            interval = minute;
        }
        return interval;
    }

    private void setNextTask() {
        Log.d(Tag.GTS, "setNextTask()");

        long delay = getNtpInterval(); //seconds
        Log.d(Tag.GTS, "  delay=" + delay);
        TimeCorrectInfo.getInstance().addFlowLog("Set Next Timer delay="+delay);

        AlarmManager am = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock trigger, matching the RTC_WAKEUP alarm type; for example, a delay of 2000 s
        // lands 2,000,000 ms from now.
        long triggerAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay);
        scheduleAlarmCompat(am, triggerAtMillis, createPendingIntent());
    }

    /**
     * Uses an exact alarm below Android 12, or when the app may schedule exact alarms. A
     * SecurityException, or lack of that permission, falls back to an alarm that can run later but
     * is allowed in idle mode.
     */
    private void scheduleAlarmCompat(final AlarmManager aAlarmManager, final long aTriggerAtMillis, final PendingIntent aOperation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || aAlarmManager.canScheduleExactAlarms()) {
            try {
                aAlarmManager.setExact(AlarmManager.RTC_WAKEUP, aTriggerAtMillis, aOperation);
            } catch (final SecurityException e) {
                Log.w(Tag.GTS, "scheduleAlarmCompat() fallback from exact alarm SecurityException.", e);
                aAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, aTriggerAtMillis, aOperation);
            }
        }
        else {
            aAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, aTriggerAtMillis, aOperation);
        }
    }

    private void cancelNextTask() {
        AlarmManager am = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // Cancels the timer alarm set by setNextTask.
        am.cancel(createPendingIntent());
    }

    private void onAirplaneModeOn(final Intent aIntent) {
        Log.d(Tag.GTS, "onAirplaneModeOn()");

        // Airplane mode turning on needs no update; only the wakeful intent is released.
        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
    }
    private void onAirplaneModeOff(final Intent aIntent) {
        Log.d(Tag.GTS, "onAirplaneModeOff()");

        // Update
        final UpdateReason updateReason = UpdateReason.AIRPLANE_MODE_OFF;
        // Turning airplane mode off starts an update, and the listener releases the intent.
        final UpdateTimeCorrectInfoOnLoadListener updateListener = new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason);
        updateTimeCorrectInfo(updateReason, updateListener);
    }
    private void onOutsideServiceAreaDetected(final Intent aIntent) {
        Log.d(Tag.GTS, "onOutsideServiceAreaDetected()");

        TimeCorrectInfo.getInstance().addFlowLog("-----");
        // Leaving coverage is only logged.
        TimeCorrectInfo.getInstance().addFlowLog("(Outside detected)");
        TimeCorrectInfo.getInstance().addFlowLog("-----");

        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
    }
    private void onInsideServiceAreaDetected(final Intent aIntent) {
        Log.d(Tag.GTS, "onInsideServiceAreaDetected()");

        // Update
        final UpdateReason updateReason = UpdateReason.INSIDE_SERVICE_AREA_DETECTED;
        // Entering coverage starts an update.
        final UpdateTimeCorrectInfoOnLoadListener updateListener = new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason);
        updateTimeCorrectInfo(updateReason, updateListener);
    }
    private void onDeviceTimeChanged(final Intent aIntent) {
        Log.d(Tag.GTS, "onDeviceTimeChanged()");

        // Update
        final UpdateReason updateReason = UpdateReason.DEVICE_TIME_CHANGED;
        // A device clock change starts an update.
        final UpdateTimeCorrectInfoOnLoadListener updateListener = new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason);
        updateTimeCorrectInfo(updateReason, updateListener);
    }
    private void onDeviceTimezoneChanged(final Intent aIntent, final boolean aIsAutoTimeZone,
                                         final String aTimezoneBefore, final String aTimezoneAfter) {
        Log.d(Tag.GTS, "onDeviceTimezoneChanged()"
                + " aIsAutoTimeZone=" + aIsAutoTimeZone
                + ", aTimezoneBefore=" + aTimezoneBefore
                + ", aTimezoneAfter=" + aTimezoneAfter);

        // Update
        final UpdateReason updateReason = UpdateReason.DEVICE_TIMEZONE_CHANGED;
        // The before zone comes either from mTimezone or from the while-connected report,
        // depending on the caller.
        final UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener updateListener = new UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(
                aIntent, updateReason, aIsAutoTimeZone, aTimezoneBefore, aTimezoneAfter);
        updateTimeCorrectInfo(updateReason, updateListener);
    }

    private void notifyTimezoneChanged(final String aTimezoneBefore, final String aTimezoneAfter) {
        // In the foreground, the app broadcasts ACTION_DEVICE_TIMEZONE_CHANGED inside its own
        // package with the auto flag and whichever zone IDs are non-null. Otherwise it posts a
        // text notification.
        if (GshockplusActivityLifecycleCallbacks.isApplicationInForeground()) {
            Log.d(Tag.GTS, "notifyTimezoneChanged() -> Dialog");
            final Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CHANGED);
            intent.setPackage(mGattClientService.getApplicationContext().getPackageName());
            intent.putExtra(EXTRA_TIMEZONE_AUTO, mTimezoneAuto);
            if (aTimezoneBefore != null) {
                intent.putExtra(EXTRA_TIMEZONE_BEFORE, aTimezoneBefore);
            }
            if (aTimezoneAfter != null) {
                intent.putExtra(EXTRA_TIMEZONE_AFTER, aTimezoneAfter);
            }
            mGattClientService.sendBroadcast(intent);
        } else {
            Log.d(Tag.GTS, "notifyTimezoneChanged() -> Notification");
            final String message = mGattClientService.getString(R.string.applib_timezone_was_changed);
            // Both notify methods post with the same id.
            final int id = 5;
            GshockplusUtil.notifyMessage(mGattClientService, message, id);
        }
    }
    private void notifyUnknownTimezone() {
        // Always posts a notification, whatever the foreground state.
        Log.d(Tag.GTS, "notifyUnknownTimezone() -> Notification");

        final StringBuilder sb = new StringBuilder(mGattClientService.getString(R.string.applib_sheet5_174));
        final String message = sb.toString();
        final int id = 5;
        GshockplusUtil.notifyMessage(mGattClientService, message, id);
    }
}
