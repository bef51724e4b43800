/*
 * Persists the app's settings and bookkeeping values in one private SharedPreferences file,
 * through static getters and setters that each pair a fixed string key with a typed value and a
 * default returned when the key is absent. Every write goes through getEditor and is committed
 * synchronously, so the value is on disk before the setter returns and a getter called afterwards
 * sees it. Several public key constants are passed back in by callers to the generic interval, SNS
 * and Facebook accessors, so one method serves several settings. deleteAllData wipes the file but
 * carries the privacy setting version across, and resetBluetoothApiSettings removes only the three
 * Bluetooth connection keys so their getters fall back to defaults. isNeedBluetoothReboot and
 * setFirstTimeBootDate both read and write in one call, recording state so that later calls behave
 * differently.
 */
package com.dradania.gshockplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.location.CountryJudgmentServer;
import com.dradania.gshockpluslib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/*
 local data save class.
 */
public final class GshockplusPrefs {

    /**
     * Name of the single preferences file that holds every value below; getSharedPreferences opens
     * the file by this name, so changing it makes all previously stored settings unreachable.
     */
    private final static String FILE_NAME = "GshockplusPrefs";

    // default == not set, value depends on the Qualcomm BT 5.0 check
    private static final String KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE = "enable_auto_update_connect_mode";

    // default == not set, value is FALSE
    private static final String KEY_USE_AUTO_CONNECT = "use_auto_connect";

    // default == not set, value is [SCAN_MODE_LEGACY]
    private static final String KEY_SCAN_MODE = "scan_mode";

    // scan mode value.
    public static final int SCAN_MODE_LEGACY = -2;

    /**
     * The string values of these keys, not the constant names, identify the saved data; editing a
     * string leaves the old value stored under the old key, and the getter then returns its
     * default.
     */
    private static final String KEY_INCOMING_CALL_ALERT_NOTIFICATION = "incoming_call_alert_notification";
    /**
     * Public so other code can refer to this key; this class reads and writes it only through
     * isEnabledCalendarNotification and setEnabledCalendarNotification, which default to false.
     */
    public static final String KEY_CALENDAR_NOTIFICATION = "calendar_notification";
    private static final String KEY_PHONE_FINDER_VOLUME = "phone_finder_volume";
    private static final String KEY_PHONE_FINDER_SOUND_NAME = "phone_finder_sound_name";
    private static final String KEY_INCOMING_MAIL_ALERT_NOTIFICATION = "incoming_mail_alert_notification";
    private static final String KEY_MAIL_FILTERING_CONTACTS = "mail_filtering_contacts";
    /**
     * The SMS, Docomo and SoftBank groups each pair an on/off key with a newest-date key holding a
     * long that reads back as 0 when unset; the au group has only the on/off key.
     */
    private static final String KEY_SMS_ALERT_ALERT_NOTIFICATION = "key_sms_alert_alert_notification";
    private static final String KEY_SMS_NEWEST_DATE = "key_sms_newest_date";
    private static final String KEY_DOCOMO_MAIL_ALERT_ALERT_NOTIFICATION = "key_docomo_mail_alert_alert_notification";
    private static final String KEY_DOCOMO_MAIL_NEWEST_DATE = "key_docomo_mail_newest_date";
    private static final String KEY_AU_MAIL_ALERT_ALERT_NOTIFICATION = "key_au_mail_alert_alert_notification";
    /**
     * The key string is used exactly as written here, because it is the name that existing saved
     * values are found under.
     */
    private static final String KEY_SOFTBANK_MAIL_ALERT_ALERT_NOTIFICATION = "key_sofbank_mail_alert_alert_notification";
    private static final String KEY_SOFTBANK_MAIL_NEWEST_DATE = "key_softbank_mail_newest_date";
    private static final String KEY_LINK_LOSS_ALERT = "link_loss_alert";
    /**
     * Returned by getLinkLossAlertLevel whenever the stored number is not 0, 1 or 2, which
     * includes the unset case where getInt yields -1.
     */
    private static final BleConstants.AlertLevel DEFAULT_LINK_LOSS_ALERT = BleConstants.AlertLevel.MILD_ALERT;

    private static final String KEY_WORLD_TIME_ALPHABET_SORTING = "world_time_alphabet_sorting";    // default == not set, value is FALSE
    /**
     * Holds a SpeedUnit constant's name() text; see getSpeedUnit for how unknown or missing text
     * is handled.
     */
    private static final String KEY_SPEED_UNIT = "speed_unit";

    // default == not set, SpeedUnit.KILOMETERS_PER_HOUR

    private static final String KEY_APP_CONTROL_APP_ID = "app_control_app_id";

    // default == NULL
    public static final String KEY_APP_CONTROL_NAME = "app_control_name";

    // default == not set, falls back to the configured application name
    private static final String KEY_NAME_OF_APPLICATION = "name_of_application";

    // default == NULL
    private static final String KEY_APP_INFO_APP_ID = "app_info_app_id";

    // default == NULL
    private static final String KEY_CITY_SELECTED_TAB = "city_selected_tab";

    // default == NULL, returns tab ID(time|lap)
    private static final String KEY_LAPTIME_SELECTED_TAB = "laptime_selected_tab";

    // default == NULL, returns display type(split|lap)
    private static final String KEY_LAPTIME_SELECTED_DISPLAY_TYPE = "laptime_selected_display_type";

    // default == TRUE
    private static final String KEY_ENABLED_GMIXAPP_GUIDE = "enabled_gmixapp_guide";

    // default == NULL
    private static final String KEY_STOPWATCH_UNIT = "stopwatch_unit";

    // default == -1
    private static final String KEY_PRIVACY_SETTING_VERSION = "privacy_setting_version";

    // default == false
    private static final String KEY_PRIVACY_SETTING_ANSWERED = "privacy_setting_answered";

    // default == not set, value is given by the caller
    private static final String KEY_PRIVACY_SETTING_MANDATORY = "privacy_setting_mandatory";

    // default == not set, value is given by the caller
    private static final String KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS = "privacy_setting_option_google_analytics";

    // default == not set, value is given by the caller
    private static final String KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS = "privacy_setting_option_adobe_analytics";

    // default == not set, value is TRUE
    private static final String KEY_GLOBAL_TIME_SYNC_ENABLED = "global_time_sync_enabled";

    // default == not set, value is FALSE
    private static final String KEY_GLOBAL_TIME_SYNC_TEST_ENABLED = "global_time_sync_test_enabled";

    // default == not set, value is TRUE
    private static final String KEY_UPDATE_TIMEZONE_DATA_ENABLED = "update_timezone_data_enabled";

    // default == NULL
    private static final String KEY_IS_NEED_BLUETOOTH_REBOOT = "is_need_bluetooth_reboot";

    // default == NULL
    private static final String KEY_FIRST_TIME_BOOT_DATE = "first_time_boot_date";

    // default == R.integer.default_interval
    public static final String KEY_MAIL_INTERVAL = "mail_interval";
    /**
     * Like KEY_MAIL_INTERVAL, these are passed as settingName to getInterval and setInterval, so
     * each keeps its own integer under its own key and shares the resource default.
     */
    public static final String KEY_TWITTER_INTERVAL = "twitter_time_interval";
    public static final String KEY_FACEBOOK_INTERVAL = "facebook_interval";

    /**
     * Passed as sns_type to the SNS setters and getters; the getter chosen decides the default,
     * false for getSnsAlertSetting and true for the mention and timeline getters.
     */
    public static final String KEY_TWITTER_ALERT_SETTING = "twitter_alert_setting";
    public static final String KEY_TWITTER_MENTION_SETTING = "twitter_mention_setting";
    public static final String KEY_TWITTER_TIMELINE_UPDATE_SETTING = "twitter_timeline_update_setting";

    /**
     * Key for the string set read by getOsPairingDeviceSet, which returns an empty set while this
     * key is unset.
     */
    private static final String KEY_OS_PAIRING_DEVICE_SET = "os_pairing_device_set";

    // default == 0
    private static final String KEY_FACEBOOK_CHECKED_AT_TIME = "facebook_latest_checked_time";
    /**
     * Passed as key to getFbSetting and setFbSetting, which default to false when the key is
     * absent.
     */
    public static final String KEY_FACEBOOK_ALERT_SETTING = "facebook_alert_setting";
    public static final String KEY_FACEBOOK_MESSAGE_SETTING = "facebook_message_setting";
    public static final String KEY_FACEBOOK_NOTIFICATION_SETTING = "facebook_notification_setting";

    private static final String KEY_TWITTER_CHECKED_AT_TIME = "twitter_latest_checked_time";
    /**
     * Text values for the lap-time tab and display-type keys; the setters accept any string and
     * nothing here checks that a stored value is one of these. LAPTIME_SORT_LAP and
     * LAPTIME_DISPLAY_TYPE_LAP share the text "lap" but are stored under different keys, so they
     * cannot clash.
     */
    public static final String LAPTIME_SORT_TIME = "time";
    public static final String LAPTIME_SORT_LAP = "lap";
    public static final String LAPTIME_DISPLAY_TYPE_LAP = "lap";
    public static final String LAPTIME_DISPLAY_TYPE_SPLIT = "split";

    // default == not set, CountryType.UNKNOWN
    private static final String KEY_TEST_COUNTRY_CODE = "key_test_country_code";

    // default == not set, value is FALSE
    private static final String KEY_CLEAR_OS_PAIRING = "clear_os_pairing";

    // default == not set, value is FALSE
    private static final String KEY_CLEAR_APP_PAIRING = "clear_app_pairing";

    // default == not set, value is FALSE
    private static final String KEY_USE_TEST_COUNTRY_CODE = "key_use_test_country_code";

    // default == not set, value is FALSE
    private static final String KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER = "foreground_service_stopped_from_user";

    // default == not set, value is FALSE
    private static final String KEY_AIR_DATA_DOWNLOAD_TEST_MODE = "air_data_download_test_mode";

    // default == not set
    private static final String KEY_AIR_DATA_SERVER_ACCESS_TIME = "air_data_server_access_time";

    // default == not set
    private static final String KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME = "air_data_server_last_access_time";

    // default == 0
    private static final String KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT = "air_data_server_access_failed_count";

    // default == not set
    private static final String KEY_AIR_DATA_WORKER_NEXT_SCHEDULE_TIME = "air_data_worker_next_schedule_time";

    /**
     * Persisted by name() through setSpeedUnit, so renaming a constant makes stored values for it
     * fall back to KILOMETERS_PER_HOUR in getSpeedUnit; adding or reordering constants is harmless
     * because ordinals are never stored.
     */
    public enum SpeedUnit {
        KILOMETERS_PER_HOUR,
        MILES_PER_HOUR;
    }

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private GshockplusPrefs() {
    }

    /**
     * Every accessor funnels through here, so all values share one file opened in MODE_PRIVATE; it
     * is public so other code can read the same file directly.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call creates a fresh editor, so staged changes on one editor are separate from another;
     * every setter stages and commits on the editor it obtained itself.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    /**
     * Clears every key in one committed edit, then writes back the privacy setting version read
     * beforehand, so that version is the only key left. If it was never set, getInt returned -1
     * and -1 is now stored explicitly, which reads back the same as unset.
     */
    public static void deleteAllData(Context context) {
        Log.d(Log.Tag.OTHER, "GshockplusPrefs.deleteAllData()");
        // Must be read before the clear, or the value would already be gone.
        int privacySettingVersion = getPrivacySettingVersion(context);
        getEditor(context).clear().commit();
        // Written in a second commit of its own after the clear has been committed.
        setPrivacySettingVersion(context, privacySettingVersion);
    }

    // first time device boot date
    public static String getFirstTimeBootDate(Context context) {
        // Null until setFirstTimeBootDate has stored a value.
        return getSharedPreferences(context).getString(KEY_FIRST_TIME_BOOT_DATE, null);
    }

    /**
     * Writes only once: if a date is already stored it returns early, so the first recorded value
     * is kept until deleteAllData removes it, after which the next call records anew.
     */
    public static void setFirstTimeBootDate(Context context) {

        if (getFirstTimeBootDate(context) != null) {
            return;
        }

        // Formats with the device calendar's own time zone, so the text shows local wall-clock
        // time with its offset, which the Z pattern renders as a sign and four digits such as
        // +0900. Locale.ENGLISH fixes the month abbreviation so the text does not vary with the
        // device language.
        Calendar calendar = TimeCorrectInfo.getDeviceCalendar();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(calendar.getTimeZone());

        String value = simpleDateFormat.format(calendar.getTime());
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_FIRST_TIME_BOOT_DATE, value);
        // commit is synchronous, so a getFirstTimeBootDate right after this returns the new value.
        editor.commit();

        Log.d(Log.Tag.FILE, "setFirstTimeBootDate value=" + value);
    }

    // version code
    public static int getPrivacySettingVersion(Context context) {
        // Returns -1 when no version has been stored, through the private getInt default.
        return getInt(context, KEY_PRIVACY_SETTING_VERSION);
    }

    public static void setPrivacySettingVersion(Context context, int privacySettingVersion) {
        Log.d(Log.Tag.FILE, "setPrivacySettingVersion version=" + privacySettingVersion);
        putInt(context, KEY_PRIVACY_SETTING_VERSION, privacySettingVersion);
    }

    // answered
    public static boolean isPrivacySettingAnswered(Context context) {
        // False until setPrivacySettingAnswered writes a value.
        return getBoolean(context, KEY_PRIVACY_SETTING_ANSWERED, false);
    }

    public static void setPrivacySettingAnswered(Context context, boolean privacySettingAnswered) {
        Log.d(Log.Tag.FILE, "setPrivacySettingAnswered answered=" + privacySettingAnswered);
        putBoolean(context, KEY_PRIVACY_SETTING_ANSWERED, privacySettingAnswered);
    }

    // is true - mandatory
    public static boolean isEnablePrivacySettingMandatory(Context context, boolean defaultValue) {
        // The caller supplies the default, so the unset result depends on the call site; the two
        // analytics option getters below work the same way.
        return getBoolean(context, KEY_PRIVACY_SETTING_MANDATORY, defaultValue);
    }

    public static void setEnablePrivacySettingMandatory(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnablePrivacySettingMandatory enable=" + enabled);
        putBoolean(context, KEY_PRIVACY_SETTING_MANDATORY, enabled);
    }

    public static boolean isEnablePrivacySettingOptionGoogleAnalytics(Context context, boolean defaultValue) {
        return getBoolean(context, KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, defaultValue);
    }

    public static void setEnablePrivacySettingOptionGoogleAnalytics(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnablePrivacySettingOptionGoogleAnalytics enable=" + enabled);
        putBoolean(context, KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, enabled);
    }

    public static boolean isEnablePrivacySettingOptionAdobeAnalytics(Context context, boolean defaultValue) {
        return getBoolean(context, KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, defaultValue);
    }

    public static void setEnablePrivacySettingOptionAdobeAnalytics(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnablePrivacySettingOptionAdobeAnalytics enable=" + enabled);
        putBoolean(context, KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, enabled);
    }

    // communication Global Time sync enabled.
    public static boolean isGlobalTimeSyncEnabled(Context context) {
        // Defaults to true, so time sync is on unless it has been turned off explicitly.
        return getSharedPreferences(context).getBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, true);
    }

    public static void setGlobalTimeSyncEnabled(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setGlobalTimeSyncEnabled enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, enabled);
        editor.commit();
    }

    // communication Global Time sync test enabled.
    public static boolean isGlobalTimeSyncTestEnabled(Context context) {
        // Defaults to false when unset.
        return getSharedPreferences(context).getBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, false);
    }

    public static void setGlobalTimeSyncTestEnabled(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setGlobalTimeSyncTestEnabled enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, enabled);
        editor.commit();
    }

    // Update TimeZone data enabled.
    public static boolean isUpdateTimezoneDataEnabled(Context context) {
        // Defaults to true when unset.
        return getSharedPreferences(context).getBoolean(KEY_UPDATE_TIMEZONE_DATA_ENABLED, true);
    }

    public static void setUpdateTimezoneDataEnabled(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setUpdateTimezoneDataEnabled enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_UPDATE_TIMEZONE_DATA_ENABLED, enabled);
        editor.commit();
    }

    // is need bluetooth reboot
    public static boolean isNeedBluetoothReboot(Context context) {

        // On API level 28 (VERSION_CODES.P) and later this always returns false and records
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }

        // The current version name is compared with the one last recorded: the first call for a
        // given version returns true and stores it, and later calls return false until the version
        // name changes. An unset key reads as null, which never equals the version, so a fresh
        // install returns true once. The check itself records, so a caller that asks and then does
        // nothing is not asked again.
        String version = GshockplusUtil.getApplicationVersionName(context);
        String value = getSharedPreferences(context).getString(KEY_IS_NEED_BLUETOOTH_REBOOT, null);

        // already recorded for this version ?
        if (version.equals(value)) {
            // Same version already recorded: nothing is written.
            return false;
        }

        // Records this version before returning true, so the next call returns false.
        setNeedBluetoothReboot(context, version);
        return true;
    }

    /**
     * Private: only isNeedBluetoothReboot writes this key, and it stores a version name rather
     * than a flag.
     */
    private static void setNeedBluetoothReboot(Context context, String version) {
        Log.d(Log.Tag.FILE, "setNeedBluetoothReboot version=" + version);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_IS_NEED_BLUETOOTH_REBOOT, version);
        editor.commit();
    }

    public static boolean isEnabledIncomingCallAlertNotification(Context context) {
        // Defaults to true; calendar notification below defaults to false.
        return getSharedPreferences(context).getBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, true);
    }

    public static void setEnabledIncomingCallAlertNotification(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledIncomingCallAlertNotification enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, enabled);
        editor.commit();
    }

    public static boolean isEnabledCalendarNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CALENDAR_NOTIFICATION, false);
    }

    public static void setEnabledCalendarNotification(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledCalendarNotification enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_CALENDAR_NOTIFICATION, enabled);
        editor.commit();
    }

    /**
     * Returns -1 when no volume has been stored.
     */
    public static int getPhoneFinderVolume(Context context) {
        return getInt(context, KEY_PHONE_FINDER_VOLUME);
    }

    public static void setPhoneFinderVolume(Context context, int searchVolume) {
        Log.d(Log.Tag.FILE, "setPhoneFinderVolume volume=" + searchVolume);
        putInt(context, KEY_PHONE_FINDER_VOLUME, searchVolume);
    }

    public static String getPhoneFinderSoundName(Context context) {
        // Null when no sound name has been stored.
        return getString(context, KEY_PHONE_FINDER_SOUND_NAME);
    }

    public static void setPhoneFinderSoundName(Context context, String soundName) {
        Log.d(Log.Tag.FILE, "setPhoneFinderSoundName sound=" + soundName);
        putString(context, KEY_PHONE_FINDER_SOUND_NAME, soundName);
    }

    public static boolean isEnabledIncomingMailAlertNotification(Context context) {
        // Defaults to true; mail contact filtering below defaults to false.
        return getSharedPreferences(context).getBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, true);
    }

    public static void setEnabledIncomingMailAlertNotification(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledIncomingMailAlertNotification enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, enabled);
        editor.commit();
    }

    public static boolean isEnabledMailFilteringContacts(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_MAIL_FILTERING_CONTACTS, false);
    }

    public static void setEnabledMailFilteringContacts(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledMailFilteringContacts enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_MAIL_FILTERING_CONTACTS, enabled);
        editor.commit();
    }

    /**
     * settingName is the storage key itself, for example KEY_MAIL_INTERVAL or
     * KEY_FACEBOOK_INTERVAL; the default comes from the R.integer.default_interval resource, which
     * is read on every call because Java evaluates the argument before getInt.
     */
    public static int getInterval(Context context, String settingName) {
        return getSharedPreferences(context).getInt(settingName,
                context.getResources().getInteger(R.integer.default_interval));
    }

    /**
     * Any string is accepted as settingName; reusing a key that another accessor reads as a
     * different type makes that accessor throw ClassCastException.
     */
    public static void setInterval(Context context, String settingName, int selectedInterval) {
        Log.d(Log.Tag.FILE, "setInterval key=" + settingName + ", interval=" + selectedInterval);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(settingName, selectedInterval);
        editor.commit();
    }

    public static boolean isEnabledSmsAlertNotification(Context context) {
        // Defaults to true; the Docomo, au and SoftBank mail alerts below default to false.
        return getSharedPreferences(context).getBoolean(KEY_SMS_ALERT_ALERT_NOTIFICATION, true);
    }

    public static void setEnabledSmsAlertNotification(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledSmsAlertNotification enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_SMS_ALERT_ALERT_NOTIFICATION, enabled);
        editor.commit();
    }

    public static boolean isEnabledDocomoMailAlertNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_DOCOMO_MAIL_ALERT_ALERT_NOTIFICATION, false);
    }

    public static void setEnabledDocomoMailAlertNotification(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledDocomoMailAlertNotification enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_DOCOMO_MAIL_ALERT_ALERT_NOTIFICATION, enabled);
        editor.commit();
    }

    public static long getDocomoMailNewestDate(Context context) {
        // 0 when unset; the SoftBank and SMS newest dates use the same default.
        return getSharedPreferences(context).getLong(KEY_DOCOMO_MAIL_NEWEST_DATE, 0);
    }

    public static void setDocomoMailNewestDate(Context context, long date) {
        Log.d(Log.Tag.FILE, "setDocomoMailNewestDate date=" + date);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_DOCOMO_MAIL_NEWEST_DATE, date);
        editor.commit();
    }

    public static boolean isEnabledAuMailAlertNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_AU_MAIL_ALERT_ALERT_NOTIFICATION, false);
    }

    public static void setEnabledAuMailAlertNotification(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledAuMailAlertNotification enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_AU_MAIL_ALERT_ALERT_NOTIFICATION, enabled);
        editor.commit();
    }

    public static boolean isEnabledSoftBankMailAlertNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SOFTBANK_MAIL_ALERT_ALERT_NOTIFICATION, false);
    }

    public static void setEnabledSoftBankMailAlertNotification(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledSoftBankMailAlertNotification enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_SOFTBANK_MAIL_ALERT_ALERT_NOTIFICATION, enabled);
        editor.commit();
    }

    public static long getSoftBankMailNewestDate(Context context) {
        return getSharedPreferences(context).getLong(KEY_SOFTBANK_MAIL_NEWEST_DATE, 0);
    }

    public static void setSoftBankMailNewestDate(Context context, long date) {
        Log.d(Log.Tag.FILE, "setSoftBankNewestDate date=" + date);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_SOFTBANK_MAIL_NEWEST_DATE, date);
        editor.commit();
    }

    public static long getSmsNewestDate(Context context) {
        return getSharedPreferences(context).getLong(KEY_SMS_NEWEST_DATE, 0);
    }

    public static void setSmsNewestDate(Context context, long date) {
        Log.d(Log.Tag.FILE, "setSmsNewestDate date=" + date);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_SMS_NEWEST_DATE, date);
        editor.commit();
    }

    /**
     * Reads the stored number and maps it back by value: 0 to NO_ALERT, 1 to MILD_ALERT, 2 to
     * HIGH_ALERT. Unset reads as -1 and, like any other number, lands in default, giving
     * MILD_ALERT; a stored 5 also yields MILD_ALERT.
     */
    public static BleConstants.AlertLevel getLinkLossAlertLevel(Context context) {
        int value = getInt(context, KEY_LINK_LOSS_ALERT);
        switch (value) {
            case 0:
                return BleConstants.AlertLevel.NO_ALERT;
            case 1:
                return BleConstants.AlertLevel.MILD_ALERT;
            case 2:
                return BleConstants.AlertLevel.HIGH_ALERT;
            default:
                return DEFAULT_LINK_LOSS_ALERT;
        }
    }

    /**
     * Stores level.getValue() rather than the enum name; getLinkLossAlertLevel recognises only the
     * numbers 0, 1 and 2 when reading it back.
     */
    public static void setLinkLossAlertLevel(Context context, BleConstants.AlertLevel level) {
        Log.d(Log.Tag.FILE, "setLinkLossAlertLevel level=" + level);
        putInt(context, KEY_LINK_LOSS_ALERT, level.getValue());
    }

    public static boolean isWorldTimeAlphabetSorting(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_WORLD_TIME_ALPHABET_SORTING, false);
    }

    public static void setWorldTimeAlphabetSorting(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setWorldTimeAlphabetSorting enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_WORLD_TIME_ALPHABET_SORTING, enabled);
        editor.commit();
    }

    /**
     * Matches the stored text against each constant's name(); null (unset) or unrecognised text
     * matches none, and the loop falls through to KILOMETERS_PER_HOUR. For example
     * "MILES_PER_HOUR" returns MILES_PER_HOUR, while "mph" returns KILOMETERS_PER_HOUR.
     */
    public static SpeedUnit getSpeedUnit(Context context) {
        String speedUnitString = getSharedPreferences(context).getString(KEY_SPEED_UNIT, null);
        for (SpeedUnit speedUnit : SpeedUnit.values()) {
            if (speedUnit.name().equals(speedUnitString)) {
                return speedUnit;
            }
        }
        return SpeedUnit.KILOMETERS_PER_HOUR;
    }

    /**
     * speedUnit must not be null, since name() is called on it to build the stored text.
     */
    public static void setSpeedUnit(Context context, SpeedUnit speedUnit) {
        Log.d(Log.Tag.FILE, "setSpeedUnit unit=" + speedUnit);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_SPEED_UNIT, speedUnit.name());
        editor.commit();
    }

    /**
     * Public generic reader that returns null for an absent key; getPhoneFinderSoundName and
     * getStopwatchUnit go through it.
     */
    public static String getString(Context context, String key) {
        return getSharedPreferences(context).getString(key, null);
    }

    /**
     * Default -1 for every int read through this overload, which is how the phone finder volume,
     * privacy version, link loss level and air-data access time report that they are unset.
     */
    private static int getInt(Context context, String key) {
        return getInt(context, key, -1);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * These private writers each stage one value and commit at once, blocking until the write is
     * done.
     */
    private static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.commit();
    }

    private static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Unlike the two-argument getInt, here the caller always chooses the default.
     */
    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    // SNSアラート設定を保存
    public static void setSnsAlertSetting(Context context, boolean setting, String sns_type) {

        // sns_type is the storage key itself, such as KEY_TWITTER_ALERT_SETTING; the value is
        // written through putBoolean and committed.
        Log.d(Log.Tag.FILE, "#setSnsAlertSetting sns type: " + sns_type + ", setting: " + setting);

        putBoolean(context, sns_type, setting);
    }

    /**
     * Returns false when unset.
     */
    public static boolean getSnsAlertSetting(Context context, String sns_type) {
        return getSharedPreferences(context).getBoolean(sns_type, false);
    }

    // SNSメンション設定を保存
    public static void setSnsMentionSetting(Context context, boolean setting, String sns_type) {

        // Same storage path as setSnsAlertSetting; only the getter's default differs, so mention
        // keys read true until first written.
        Log.d(Log.Tag.FILE, "#setSnsMentionSetting sns type: " + sns_type + ", setting: " + setting);

        putBoolean(context, sns_type, setting);
    }

    /**
     * Defaults to true when unset, unlike the alert getter.
     */
    public static boolean getSnsMentionSetting(Context context, String sns_type) {
        return getSharedPreferences(context).getBoolean(sns_type, true);
    }

    // SNSタイムライン更新タイミング設定を保存
    public static void setSnsTimelineUpdateSetting(Context context, boolean setting, String sns_type) {

        // Writes under the caller's key exactly as the other two SNS setters do.
        Log.d(Log.Tag.FILE, "#setSnsTimelineUpdateSetting sns type: " + sns_type + ", setting: " + setting);

        putBoolean(context, sns_type, setting);
    }

    /**
     * Defaults to true when unset.
     */
    public static boolean getSnsTimelineUpdateSetting(Context context, String sns_type) {
        return getSharedPreferences(context).getBoolean(sns_type, true);
    }

    // Twitterの時間を保存
    public static long getTweetsCheckedAtTime(Context context) {
        // 0 when no check time has been stored; the Facebook counterpart behaves the same.
        return getSharedPreferences(context).getLong(KEY_TWITTER_CHECKED_AT_TIME, 0L);
    }

    public static void setTweetsCheckedAtTime(Context context, long time) {

        // The logged name differs from the method name, so log searches need the logged text.
        Log.d(Log.Tag.FILE, "#storeTwitterCheckedAtTime Time: " + time);

        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_TWITTER_CHECKED_AT_TIME, time);
        editor.commit();
    }

    // FBアラート設定を保存
    public static boolean getFbSetting(Context context, String key) {
        // key is the storage key, such as KEY_FACEBOOK_ALERT_SETTING; returns false when unset.
        return getSharedPreferences(context).getBoolean(key, false);
    }

    public static void setFbSetting(Context context, String key, boolean enable) {

        // Stored through putBoolean under the caller's key and committed at once.
        Log.d(Log.Tag.FILE, "#setFbAlertSetting key: " + key + ", value: " + enable);

        putBoolean(context, key, enable);
    }

    public static long getFbCheckedAtTime(Context context) {
        // 0 when unset.
        return getSharedPreferences(context).getLong(KEY_FACEBOOK_CHECKED_AT_TIME, 0L);
    }

    // FBの時間を保存
    public static void setFbCheckedAtTime(Context context, long time) {

        Log.d(Log.Tag.FILE, "#setFacebookCheckedAtTime Time: " + time);

        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_FACEBOOK_CHECKED_AT_TIME, time);
        editor.commit();
    }

    public static String getAppControlName(Context context) {
        // Null until setAppControlName has run.
        return getSharedPreferences(context).getString(KEY_APP_CONTROL_NAME, null);
    }

    public static String getAppControlAppId(Context context) {
        return getSharedPreferences(context).getString(KEY_APP_CONTROL_APP_ID, null);
    }

    /**
     * Stores the id and the name in one commit so the pair is written together; the getters read
     * them separately.
     */
    public static void setAppControlName(Context context, String applicationId, String applicationName) {
        Log.d(Log.Tag.FILE, "setAppControlName aPackageId=" + applicationId + ", name=" + applicationName);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_APP_CONTROL_APP_ID, applicationId);
        editor.putString(KEY_APP_CONTROL_NAME, applicationName);
        editor.commit();
    }

    public static String getNameOfApplication(Context context) {
        // A stored value wins; when absent, the name falls back to the string resource named in
        // the application config. This requires the application context to be a
        // GshockplusApplicationBase, otherwise the cast throws ClassCastException. The fallback is
        // computed on each call and is not stored.
        String nameOfApplication = getSharedPreferences(context).getString(KEY_NAME_OF_APPLICATION, null);
        if (nameOfApplication == null) {
            GshockplusApplicationBase basicApplication = (GshockplusApplicationBase) context.getApplicationContext();
            nameOfApplication = context.getString(basicApplication.getConfig().mNameOfApplicationResId);
        }
        return nameOfApplication;
    }

    public static void setNameOfApplication(Context context, String nameOfApplication) {
        Log.d(Log.Tag.FILE, "setNameOfApplication name=" + nameOfApplication);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_NAME_OF_APPLICATION, nameOfApplication);
        editor.commit();
    }

    public static String getAppInfoAppId(Context context) {
        // Logs every read here, as well as every write in the setter.
        String appInfoAppId = getSharedPreferences(context).getString(KEY_APP_INFO_APP_ID, null);
        Log.d(Log.Tag.FILE, "getAppInfoAppId value=" + appInfoAppId);
        return appInfoAppId;
    }

    public static void setAppInfoAppId(Context context, String appInfoAppId) {
        Log.d(Log.Tag.FILE, "setAppInfoAppId value=" + appInfoAppId);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_APP_INFO_APP_ID, appInfoAppId);
        editor.commit();
    }

    public static String getCitySelectedTab(Context context) {
        // Null when no tab has been stored; the two lap-time getters below behave the same.
        return getSharedPreferences(context).getString(KEY_CITY_SELECTED_TAB, null);
    }

    public static void setCitySelectedTab(Context context, String tabId) {
        Log.d(Log.Tag.FILE, "setCitySelectedTab tab=" + tabId);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_CITY_SELECTED_TAB, tabId);
        editor.commit();
    }

    public static String getLaptimeSelectedTab(Context context) {
        return getSharedPreferences(context).getString(KEY_LAPTIME_SELECTED_TAB, null);
    }

    public static void setLaptimeSelectedTab(Context context, String tabId) {
        Log.d(Log.Tag.FILE, "setLaptimeSelectedTab tab=" + tabId);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_LAPTIME_SELECTED_TAB, tabId);
        editor.commit();
    }

    public static String getLaptimeSelectedDisplayType(Context context) {
        return getSharedPreferences(context).getString(KEY_LAPTIME_SELECTED_DISPLAY_TYPE, null);
    }

    /**
     * Despite the parameter name, the value is the display type, stored under
     * KEY_LAPTIME_SELECTED_DISPLAY_TYPE.
     */
    public static void setLaptimeSelectedDisplayType(Context context, String tabId) {
        Log.d(Log.Tag.FILE, "setLaptimeSelectedDisplayType tab=" + tabId);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_LAPTIME_SELECTED_DISPLAY_TYPE, tabId);
        editor.commit();
    }

    public static boolean isEnabledGMixAppGuide(Context context) {
        // Defaults to true, so the guide stays enabled until it is switched off.
        return getSharedPreferences(context).getBoolean(KEY_ENABLED_GMIXAPP_GUIDE, true);
    }

    public static void setEnabledGMixAppGuide(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setEnabledGMixAppGuide enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_ENABLED_GMIXAPP_GUIDE, enabled);
        editor.commit();
    }

    public static String getStopwatchUnit(Context context) {
        // Null when unset.
        return getString(context, KEY_STOPWATCH_UNIT);
    }

    public static void setStopwatchUnit(Context context, String unit) {
        Log.d(Log.Tag.FILE, "setStopwatchUnit unit=" + unit);
        putString(context, KEY_STOPWATCH_UNIT, unit);
    }

    public static int getAirDataServerAccessTime(Context context) {
        // Returns -1 when unset, from the private getInt default; the setter's parameter is named
        // hour.
        return getInt(context, KEY_AIR_DATA_SERVER_ACCESS_TIME);
    }

    public static void setAirDataServerAccessTime(Context context, int hour) {
        Log.d(Log.Tag.FILE, "setAirDataServerAccessTime time=" + hour);
        putInt(context, KEY_AIR_DATA_SERVER_ACCESS_TIME, hour);
    }

    public static long getAirDataServerLastAccessTime(Context context) {
        // -1 when no access time has been stored; the next schedule time uses the same -1 for
        // unset.
        return getSharedPreferences(context).getLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, -1L);
    }

    public static void setAirDataServerLastAccessTime(Context context, long time) {
        Log.d(Log.Tag.FILE, "setAirDataServerLastAccessTime time=" + time);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, time);
        editor.commit();
    }

    public static int getAirDataServerAccessFailedCount(Context context) {
        // 0 when unset, so a count read before any failure starts at zero.
        return getSharedPreferences(context).getInt(KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, 0);
    }

    public static void setAirDataServerAccessFailedCount(Context context, int count) {
        Log.d(Log.Tag.FILE, "setAirDataServerAccessFailedCount count=" + count);
        putInt(context, KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, count);
    }

    public static long getAirDataWorkerNextScheduleTime(Context context) {
        return getSharedPreferences(context).getLong(KEY_AIR_DATA_WORKER_NEXT_SCHEDULE_TIME, -1L);
    }

    public static void setAirDataWorkerNextScheduleTime(Context context, long time) {
        Log.d(Log.Tag.FILE, "setAirDataWorkerNextScheduleTime time=" + time);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_AIR_DATA_WORKER_NEXT_SCHEDULE_TIME, time);
        editor.commit();
    }

    public static boolean isAirDataDownloadTestMode(Context context) {
        // False when unset.
        return getSharedPreferences(context).getBoolean(KEY_AIR_DATA_DOWNLOAD_TEST_MODE, false);
    }

    public static void setAirDataDownloadTestMode(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setAirDataDownloadTestMode enabled=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_AIR_DATA_DOWNLOAD_TEST_MODE, enabled);
        editor.commit();
    }

    public static boolean isUseAutoConnect(Context context) {
        // False when unset, and again after resetBluetoothApiSettings.
        return getSharedPreferences(context).getBoolean(KEY_USE_AUTO_CONNECT, false);
    }

    public static void setUseAutoConnect(Context context, boolean useAutoConnect) {
        Log.d(Log.Tag.FILE, "setUseAutoConnect use=" + useAutoConnect);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_USE_AUTO_CONNECT, useAutoConnect);
        editor.commit();
    }

    public static int getScanMode(Context context) {
        // SCAN_MODE_LEGACY (-2) when unset or after resetBluetoothApiSettings; any other int is
        // stored as given.
        return getSharedPreferences(context).getInt(KEY_SCAN_MODE, SCAN_MODE_LEGACY);
    }

    public static void setScanMode(Context context, int scanMode) {
        Log.d(Log.Tag.FILE, "setScanMode mode=" + scanMode);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(KEY_SCAN_MODE, scanMode);
        editor.commit();
    }

    public static boolean isEnableAutoUpdateConnectMode(Context context) {
        // The default is computed on every call from the Qualcomm Bluetooth 5.0 check, so an unset
        // key can read differently on different devices; once a value has been written, that value
        // wins.
        boolean isQualComm = GshockplusUtil.isNeedCorrectQualcommBT5_0();
        return getSharedPreferences(context).getBoolean(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE, isQualComm);
    }

    public static void setEnableAutoUpdateConnectMode(Context context, boolean enable) {
        Log.d(Log.Tag.FILE, "setEnableAutoUpdateConnectMode enable=" + enable);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE, enable);
        editor.commit();
    }

    /**
     * Removes the three connection keys in one commit so their getters return defaults: auto
     * connect false, scan mode -2, and auto update connect mode from the Qualcomm check. Other
     * keys are left as they are.
     */
    public static void resetBluetoothApiSettings(Context context) {
        Log.d(Log.Tag.FILE, "resetBluetoothApiSettings");
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(KEY_USE_AUTO_CONNECT);
        editor.remove(KEY_SCAN_MODE);
        editor.remove(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE);
        editor.commit();
    }

    public static Set<String> getOsPairingDeviceSet(Context context) {
        // Returns an empty set when unset. Under the SharedPreferences contract the returned set
        // must not be modified; copy it before changing it and save it with setOsPairingDeviceSet.
        return getSharedPreferences(context).getStringSet(KEY_OS_PAIRING_DEVICE_SET, Collections.<String>emptySet());
    }

    /**
     * Stores the given set under the key; the log line prints its contents.
     */
    public static void setOsPairingDeviceSet(Context context, Set<String> deviceSet) {
        Log.d(Log.Tag.FILE, "setOsPairingDeviceSet devices=" + deviceSet);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putStringSet(KEY_OS_PAIRING_DEVICE_SET, deviceSet);
        editor.commit();
    }

    public static boolean isClearOsPairing(Context context) {
        // Both clear-pairing flags default to false.
        return getSharedPreferences(context).getBoolean(KEY_CLEAR_OS_PAIRING, false);
    }

    public static void setClearOsPairing(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setClearOsPairing clear=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_CLEAR_OS_PAIRING, enabled);
        editor.commit();
    }

    public static boolean isClearAppPairing(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CLEAR_APP_PAIRING, false);
    }

    public static void setClearAppPairing(Context context, boolean enabled) {
        Log.d(Log.Tag.FILE, "setClearAppPairing clear=" + enabled);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_CLEAR_APP_PAIRING, enabled);
        editor.commit();
    }

    /**
     * False when unset.
     */
    public static boolean isUseTestCountryCode(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_USE_TEST_COUNTRY_CODE, false);
    }

    public static void setUseTestCountryCode(Context context, boolean enable) {
        Log.d(Log.Tag.FILE, "setUseTestCountryCode use=" + enable);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_USE_TEST_COUNTRY_CODE, enable);
        editor.commit();
    }

    // get test countryType
    public static CountryJudgmentServer.CountryType getTestCountryCode(Context context) {
        // The stored text is the code from CountryType.getCountryCode(), or null when unset;
        // conversion and fallback are left to getCountryTypeFromCountryCode, with UNKNOWN supplied
        // as the default.
        String locationCode = getSharedPreferences(context).getString(KEY_TEST_COUNTRY_CODE, null);

        CountryJudgmentServer.CountryType defaultCountryType = CountryJudgmentServer.CountryType.UNKNOWN;
        return CountryJudgmentServer.CountryType.getCountryTypeFromCountryCode(locationCode, defaultCountryType);
    }

    public static void setTestCountryCode(Context context, CountryJudgmentServer.CountryType code) {
        // Stores code.getCountryCode(), so code must not be null.
        Log.d(Log.Tag.FILE, "setTestCountryCode code=" + code.getCountryCode());
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(KEY_TEST_COUNTRY_CODE, code.getCountryCode());
        editor.commit();
    }

    // foreground service stopped from user or not
    public static boolean isForegroundServiceStoppedFromUser(Context context) {
        // False when unset.
        return getBoolean(context, KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER, false);
    }

    public static void setForegroundServiceStoppedFromUser(Context context, boolean stoppedFromUser) {
        Log.d(Log.Tag.FILE, "setForegroundServiceStoppedFromUser enabled=" + stoppedFromUser);
        putBoolean(context, KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER, stoppedFromUser);
    }
}
