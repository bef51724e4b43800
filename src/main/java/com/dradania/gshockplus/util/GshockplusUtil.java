/*
 * Static helpers shared across the app: UTF-8 and hex conversion, AES encryption keyed by the
 * device's ANDROID_ID, contact-name lookup, and mapping text onto the character set a watch can
 * display. It also posts notifications, holds per-model Bluetooth behaviour flags, and gates
 * service starts. The display-text path goes from getContactData through getDisplayStringFromName
 * to convertToDisplayString. That last method reads two SparseIntArray tables filled once by
 * static initializers: a replacement table and a range table chosen by DeviceType. Notification
 * helpers post on channels that createNotificationChannels must register first; startForeground
 * creates them on demand. The service-start helpers read the shared static flag
 * GattClientService.mIsForeground and the foreground state tracked by
 * GshockplusActivityLifecycleCallbacks.
 */
package com.dradania.gshockplus.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.application.GshockplusActivityLifecycleCallbacks;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockpluslib.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Holds no instance state; the private constructor blocks instantiation, and every shared lookup
 * table is a static field filled once when the class is loaded.
 */
public final class GshockplusUtil {
    /**
     * Pairing wait times in milliseconds returned by getWaitTimeForPairing: the short one when
     * isShortWaitForPairing matches, otherwise the 15-second one.
     */
    private static final long OVERLAY_WAIT_TIME_SHORT = 10_000L;
    private static final long OVERLAY_WAIT_TIME = 15_000L;

    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT = 5_000L;
    /**
     * Fallback delay in milliseconds returned by getWaitTimeForRewriteSettingForBLE when no brand,
     * model or SDK rule earlier in that method applies.
     */
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME = 12_000L;

    /**
     * Brand list checked by isNeedCallReconnectApi; being empty, its loop matches nothing and that
     * method returns false.
     */
    private static final String[] CALL_RECONNECT_API_BRANDS = {};
    /**
     * Build.MODEL values for which getWaitTimeForRewriteSettingForBLE returns 0; matching is exact
     * and case-sensitive via String.equals.
     */
    private static final String[] NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS = {
            "SH-03G",
            "SH-04G",
            "403SH",
            "404SH",
            "SH-02H",
            "503SH",
            "502SH",
            "SHV32",
            "SHV33",
            "SHV34",
            "SHV35"
    };
    /**
     * Exact Build.MODEL values for which isLargePhoneFinderVolume returns true.
     */
    private static final String[] LARGE_PHONE_FINDER_VOLUME_MODELS = {
            "SH-04F",
            "SH-06F",
            "304SH",
            "SHL25"
    };
    /**
     * Models for which isPairingOnConnect returns true once the DeviceType has passed the null and
     * isNoPairing checks.
     */
    private static final String[] PAIRING_ON_CONNECT_MODELS = {
            "SH-02H",
            "503SH",
            "502SH",
            "SHV33",
            "SHV34",
            "SHV35",
            "Nexus 5X"
    };
    /**
     * Read by isShortWaitForPairing; empty, so that method returns false and getWaitTimeForPairing
     * picks the longer overlay wait.
     */
    private static final String[] SHORT_WAIT_FOR_PAIRING_MODELS = {
            // nothing
    };
    /**
     * Models for which isCallPairingOnConnect returns true; every entry of
     * PAIRING_ON_CONNECT_MODELS also appears here, plus five further models.
     */
    private static final String[] CALL_PAIRING_ON_CONNECT_MODELS = {
            "KYY24",
            "SH-04F",
            "SH-06F",
            "304SH",
            "SHL25",
            "SH-02H",
            "503SH",
            "502SH",
            "SHV33",
            "SHV34",
            "SHV35",
            "Nexus 5X"
    };

    /**
     * Read by isCallConnectionPriorityOnConnect as its last check; empty, so that method can only
     * reach false.
     */
    private static final String[] CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS = {
            // nothing
    };

    /**
     * Single models tested by name in several flag methods in addition to the model arrays above.
     */
    private static final String MODEL_NAME_SHV32 = "SHV32";
    private static final String MODEL_NAME_KYV35 = "KYV35";

    static final String CASIO_WATCHPLUS_PACKAGE_NAME = "com.dradania.watchplus";

    /**
     * Max size of check running services.
     */
    private static final int CHECK_RUNNING_SERVICES_MAX_SIZE = 300;

    /**
     * Control character 0x1A used in place of any code point the watch cannot show; both display
     * range tables list 0x1A as a range, so it passes through convertToDisplayString unchanged.
     */
    public static final char SUBSTITUTE_CHAR = (char) 26;

    /**
     * Notification IDs chain by +1: FB=1, CLOUD_DST=2, WATCH_DST=3, BATTERY=4, TIMEZONE=5,
     * UNKNOWN_TIMEZONE=6, CANNOT_CONNECT_BACKGROUND=7; distinct IDs keep one kind of notification
     * from replacing another.
     */
    private static final int FB_NOTIFICATION_ID = 1;
    public static final int CLOUD_DST_UPDATED_NOTIFICATION_ID = FB_NOTIFICATION_ID + 1;
    public static final int WATCH_DST_UPDATED_NOTIFICATION_ID = CLOUD_DST_UPDATED_NOTIFICATION_ID + 1;
    public static final int BATTERY_CHARGE_NOTIFICATION_ID = WATCH_DST_UPDATED_NOTIFICATION_ID + 1;
    public static final int TIMEZONE_CHARGE_NOTIFICATION_ID = BATTERY_CHARGE_NOTIFICATION_ID + 1;
    public static final int UNKNOWN_TIMEZONE_NOTIFICATION_ID = TIMEZONE_CHARGE_NOTIFICATION_ID + 1;
    public static final int CANNOT_CONNECT_BACKGROUND_NOTIFICATION_ID = UNKNOWN_TIMEZONE_NOTIFICATION_ID + 1;

    /**
     * Second ID block: location=9, Bluetooth=10, location permission=11, nearby-device
     * permission=12, kept apart from the 1–7 block.
     */
    public static final int PLEASE_TURN_DEVICE_LOCATION_ON_ID = 9;
    public static final int PLEASE_TURN_DEVICE_BLUETOOTH_ON_ID = PLEASE_TURN_DEVICE_LOCATION_ON_ID + 1;
    public static final int PLEASE_TURN_LOCATION_ACCESS_PERMISSION_ON_ID = PLEASE_TURN_DEVICE_BLUETOOTH_ON_ID + 1;
    public static final int PLEASE_TURN_NEARBY_DEVICE_ACCESS_PERMISSION_ON_ID = PLEASE_TURN_LOCATION_ACCESS_PERMISSION_ON_ID + 1;

    /**
     * ID passed to Service.startForeground by startForeground when aForCheckAppVersion is false.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 999;
    /**
     * 通常の Foreground Service とは異なり、
     * 通知領域に通知（仮想通知）を表示しない Foreground Service を実現するための ID
     */
    private static final int INVISIBLE_FOREGROUND_NOTIFICATION_ID = FOREGROUND_NOTIFICATION_ID - 2;

    /**
     * Channel IDs registered by createNotificationChannels; builders using them need those
     * channels to exist on API 26 and above.
     */
    public static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "foreground";
    public static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "message";

    /**
     * Divisor for toMileFromKilometer: 10 km / 1.609344 ≈ 6.2137 miles.
     */
    private static final float KILOMETER_AT_ONE_MILE = 1.609344f;

    /**
     * Package names probed by isSamsung for two other brand values; the mapped labels only appear
     * in log lines.
     */
    private static final Map<String, String> SAMSUNG_APPS = new HashMap<>();

    static {
        // Filled once at class load; isSamsung iterates the entries and stops at the first
        // installed package.
        SAMSUNG_APPS.put("com.vlingo.midas", "S Voice");
        SAMSUNG_APPS.put("com.sec.android.app.shealth", "S Health");
        SAMSUNG_APPS.put("com.sec.android.app.samsungapps", "GALAXY Apps");
    }

    /**
     * API levels as plain ints; VERSION_CODE_S (31) and VERSION_CODE_PIE (28) gate behaviour in
     * the methods below.
     */
    private static final int VERSION_CODE_KITKAT = 19;
    private static final int VERSION_CODE_LOLLIPOP = 21;
    private static final int VERSION_CODE_LOLLIPOP_5_1 = 22;
    private static final int VERSION_CODE_MARSHMALLOW = 23;
    private static final int VERSION_CODE_NOUGAT = 24;
    private static final int VERSION_CODE_OREO = 26;
    private static final int VERSION_CODE_PIE = 28;
    private static final int VERSION_CODE_S = 31;

    /**
     * Suffix appended to the package name by getIntentActionConnectPopMassage, so each app using
     * this class gets its own broadcast action.
     */
    private static final String INTENT_ACTION_CONNECT_POP_MESSAGE = ".intent.ACTION_CONNECT_POP_MESSAGE";
    public static final String INTENT_EXTRA_CONNECT_POP_MESSAGE = "EXTRA_CONNECT_POP_MESSAGE";

    /**
     * Base watch-name limit in characters; getLimitedWatchNameLength subtracts one for types where
     * isUseAllFeatures is true.
     */
    private static final int LIMITED_WATCH_NAME_LENGTH = 20;

    /**
     * constructor.
     */
    private GshockplusUtil() {
        // nop
    }

    /**
     * Goes through BluetoothManager; the platform returns a null adapter on hardware without
     * Bluetooth, and callers receive that null unchanged.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context aContext) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) aContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Builds an AES key from the key string's bytes and runs one doFinal in aMode; key lengths
     * other than 16, 24 or 32 bytes make cipher.init throw InvalidKeyException, which the caller
     * below relies on.
     */
    private static byte[] runCryptographic(Context aContext, byte[] aSource, int aMode, String aEncryptionKey)
            throws GeneralSecurityException {
        SecretKeySpec key = new SecretKeySpec(aEncryptionKey.getBytes(), ENCRYPTION_ALGORITHM);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(aMode, key);
        return cipher.doFinal(aSource);
    }

    /**
     * Uses the device's Settings.Secure.ANDROID_ID as the key, so data encrypted here only
     * decrypts on a device with the same ID.
     */
    private static byte[] runCryptographic(Context aContext, byte[] aSource, int aMode) throws GeneralSecurityException {
        String encryptionKey = Settings.Secure
                .getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            return runCryptographic(aContext, aSource, aMode, encryptionKey);
        } catch (InvalidKeyException e) {
            // A null ID, or one already 16 characters long, cannot be repaired by padding, so the
            // original exception propagates.
            if (encryptionKey == null || encryptionKey.length() == 16) {
                throw e;
            }

            // Prefixes sixteen '0' characters and keeps the last 16: a 15-character ID becomes "0"
            // plus the ID, while a 20-character ID keeps only its final 16 characters.
            StringBuilder paddingKey = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                paddingKey.append("0");
            }
            paddingKey.append(encryptionKey);

            return runCryptographic(aContext, aSource, aMode,
                    paddingKey.substring(paddingKey.length() - 16));
        }
    }

    /**
     * Compile-time constant, so it is inlined at the earlier uses in runCryptographic despite
     * being declared after them.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES";

    /**
     * Round trip with decrypt relies on both calls producing the same key from ANDROID_ID,
     * including the same padding fallback.
     */
    public static byte[] encrypt(Context aContext, byte[] aPlainText)
            throws GeneralSecurityException {
        return runCryptographic(aContext, aPlainText, Cipher.ENCRYPT_MODE);
    }

    public static byte[] decrypt(Context aContext, byte[] aEncryptText)
            throws GeneralSecurityException {
        return runCryptographic(aContext, aEncryptText, Cipher.DECRYPT_MODE);
    }

    /**
     * Null gives an empty array rather than an exception; UTF-8 is a charset every Java platform
     * must support, so the catch branch is not expected to run.
     */
    public static byte[] getBytes(String aString) {
        if (aString == null) {
            return new byte[0];
        }

        byte[] retBytes;
        try {
            retBytes = aString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
        return retBytes;
    }

    /**
     * Truncates to at most aMaxLength bytes without splitting a character: for "aあb" (1+3+1 bytes)
     * and a limit of 3, 'a' fits (1), 'あ' would reach 4, so the result is the single byte of "a".
     */
    public static byte[] getBytes(String aString, int aMaxLength) {
        byte[] bytes = getBytes(aString);
        if (bytes.length <= aMaxLength) {
            return bytes;
        }

        int index = 0;
        // Re-encodes each char alone and sums lengths until the next one would pass the limit;
        // index then holds the byte count of the prefix that fits.
        for (int i = 0; i < aString.length(); i++) {
            int len = index + getBytes(aString.substring(i, i + 1)).length;
            if (len > aMaxLength) {
                break;
            }
            index = len;
        }
        byte[] retBytes = new byte[index];
        System.arraycopy(bytes, 0, retBytes, 0, retBytes.length);

        return retBytes;
    }

    /**
     * Inverse of getBytes for UTF-8; invalid byte sequences decode to replacement characters as
     * String's decoder does.
     */
    public static String toString(byte[] aBytes) {
        String str = null;
        try {
            str = new String(aBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
        return str;
    }

    /**
     * Returns a copy of the bytes from aOffset to the end: offset 2 on a 5-byte array gives the
     * last 3, and an offset equal to the length gives an empty array.
     */
    public static byte[] getSubByteArray(int aOffset, byte[] aSource) {
        if (aOffset > aSource.length) {
            throw new IllegalArgumentException("offset=" + aOffset + ", array.length=" + aSource.length);
        }
        int retLength = aSource.length - aOffset;
        byte[] retBytes = new byte[retLength];
        System.arraycopy(aSource, aOffset, retBytes, 0, retLength);
        return retBytes;
    }

    /**
     * Locale.ENGLISH keeps case mapping independent of the device locale, so identifiers compare
     * the same on every locale setting.
     */
    public static String toLowerCase(String aString) {
        if (aString == null) {
            return null;
        } else {
            return aString.toLowerCase(Locale.ENGLISH);
        }
    }

    public static String toUpperCase(String aString) {
        if (aString == null) {
            return null;
        } else {
            return aString.toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Accepts a comma as the decimal separator: "1,5" becomes "1.5" and parses to 1.5f; a null
     * input reaches Float.parseFloat and throws NullPointerException.
     */
    public static float toFloatFrom(String aFloatString) {
        return Float.parseFloat(toFloatString(aFloatString));
    }

    public static String toFloatString(String aString) {
        if (aString == null) {
            return null;
        } else {
            return aString.replace(',', '.');
        }
    }

    /**
     * Space-separated upper-case hex for logs, e.g. {0x0A, (byte) 0xFF} gives "0A FF"; the
     * Formatter widens a negative byte to its unsigned value, so -1 prints as "FF".
     */
    public static String toHaxString(byte[] aByteArray) {
        if (aByteArray == null) {
            return "null";
        }

        StringBuilder ret = new StringBuilder();
        for (byte b : aByteArray) {
            if (ret.length() == 0) {
                ret.append(String.format("%02X", b));
            } else {
                ret.append(String.format(" %02X", b));
            }
        }
        return ret.toString();
    }

    /**
     * Same hex form without separators and with "" for null, which getSHA256 depends on for its
     * 64-character digest string.
     */
    public static String toHaxStringNoSpace(byte[] aByteArray) {
        if (aByteArray == null) {
            return "";
        }

        StringBuilder ret = new StringBuilder();
        for (byte b : aByteArray) {
            ret.append(String.format("%02X", b));
        }
        return ret.toString();
    }

    /**
     * convert string form calendar.
     * @param aCalendar Calendar
     * @return String "2014/06/11 12:34:56"
     */
    public static String toString(Calendar aCalendar) {
        // Formats in the calendar's own time zone rather than the device default, so a calendar in
        // another zone prints its own wall-clock time.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sd.setTimeZone(aCalendar.getTimeZone());
        return sd.format(aCalendar.getTime());
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lower-case hex characters; null input and a missing
     * algorithm both yield null.
     */
    public static String getSHA256(String stringValue) {
        if (stringValue == null) {
            return null;
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(getBytes(stringValue));
            byte[] digest = md.digest();

            return toLowerCase(toHaxStringNoSpace(digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Reads the asset line by line and appends "\n" after every line, including the last; a
     * missing file or read error returns whatever was read so far, possibly an empty string.
     */
    public static String getAssetsText(Context aContext, String aFileName) {
        BufferedReader reader = null;
        StringBuilder ret = new StringBuilder();

        try {
            AssetManager assetManager = aContext.getAssets();
            InputStream is = assetManager.open(aFileName);
            reader = new BufferedReader(new InputStreamReader(is));
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                ret.append(strLine + "\n");
            }
        } catch (IOException e) {
            // nop
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    // nop
                }
            }
        }

        return ret.toString();
    }

    /**
     * Reads this app's own versionName; null when the package lookup fails.
     */
    public static String getApplicationVersionName(Context aContext) {
        PackageManager pm = aContext.getPackageManager();
        String packageName = aContext.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns -1 when aPackageName is not installed, so callers can test for presence and version
     * in one call.
     */
    public static int getApplicationVersionCode(Context aContext, String aPackageName) {
        PackageManager pm = aContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(aPackageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * get top activity of this device.
     * @return ComponentName
     */
    private static ComponentName getTopActivity(Context aContext) {
        // Asks for one running task and returns its top activity, or null when the list is empty.
        ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        if (taskInfo.size() != 0) {
            return taskInfo.get(0).topActivity;
        }
        return null;
    }

    /**
     * if top activity is myself return true.
     * @return true/false
     */
    public static boolean isTopMyApplication(Context aContext) {
        // False when no top activity is reported; otherwise compares only package names, so any
        // activity of this app counts.
        ComponentName topActivity = getTopActivity(aContext);
        if (topActivity == null) {
            return false;
        } else {
            String packageName = aContext.getPackageName();
            return packageName.equals(topActivity.getPackageName());
        }
    }

    /**
     * top activity is same class.
     * @return true/false
     */
    public static boolean isTopActivity(Context aContext,
                                        Class<? extends Activity> aActivityClass) {
        // ComponentName.equals compares both package and class name, so a different activity of
        // the same app does not match.
        ComponentName topActivity = getTopActivity(aContext);
        if (topActivity == null) {
            return false;
        } else {
            ComponentName componentName = new ComponentName(aContext,
                    aActivityClass);
            return topActivity.equals(componentName);
        }
    }

    /**
     * it is running same activity.
     * @return boolean
     */
    public static boolean isRunningActivity(Context aContext, String aTopPackageName) {
        // Scans up to CHECK_RUNNING_SERVICES_MAX_SIZE tasks; the first task whose base activity
        // belongs to aTopPackageName decides the result, and later tasks of that package are not
        // looked at.
        ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(CHECK_RUNNING_SERVICES_MAX_SIZE);
        for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
            ComponentName componentName = taskInfo.baseActivity;
            if (componentName == null) {
                continue;
            }
            String packageName = componentName.getPackageName();
            if (!aTopPackageName.equals(packageName)) {
                continue;
            }
            // only the first task of the package is checked
            if (taskInfo.numRunning > 0) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * return true, if need call BluetoothAdapter.startLeScan().
     * @return boolean
     */
    public static boolean isNeedCallLeScan(Context aContext) {
        // The main scan package always scans itself; any other package scans only when no running
        // service of the main package is found, so two apps do not scan at once.
        if (GshockplusUtil.MAIN_SCAN_PACKAGE_NAME.equals(aContext.getPackageName())) {
            return true;
        }

        boolean ret = true;
        ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceInfos = manager
                .getRunningServices(CHECK_RUNNING_SERVICES_MAX_SIZE);
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
            ComponentName componentName = serviceInfo.service;
            String packageName = componentName.getPackageName();
            if (MAIN_SCAN_PACKAGE_NAME.equals(packageName)) {
                ret = false;
                break;
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "isNeedCallLeScan() ret=" + ret);
        return ret;
    }

    /**
     * True only inside the main scan package, the same test as the first branch of
     * isNeedCallLeScan.
     */
    public static boolean isSenderBroadcastLeScan(Context aContext) {
        String packageName = aContext.getPackageName();
        return GshockplusUtil.MAIN_SCAN_PACKAGE_NAME.equals(packageName);
    }

    /**
     * Passed to sendBroadcast as the receiver permission, so only receivers holding it get the
     * pop-message broadcast.
     */
    public static final String PERMISSION_WATCH = "com.dradania.gshockplus.permission.WATCH";
    /**
     * Compile-time constant, so its use in isNeedCallLeScan above the declaration is inlined and
     * sees the value.
     */
    private static final String MAIN_SCAN_PACKAGE_NAME = "com.dradania.gshockplus";

    /**
     * A colon anywhere after the first character marks a URI: "tel:1" is true, while ":1" and
     * strings without ':' are false; a null argument throws.
     */
    public static boolean isUri(String aSrc) {
        return (aSrc.indexOf(':') > 0);
    }

    /**
     * Returns the contact ID of the first phone row whose stored number equals aPhoneNumber once
     * hyphens are removed, or -1 when empty, unmatched or failing.
     */
    public static long getContactIdFromPhoneNumber(Context aContext, String aPhoneNumber) {
        if (TextUtils.isEmpty(aPhoneNumber)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number is empty. return -1");
            return -1L;
        }

        ContentResolver cr = aContext.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        };
        // Hyphens are stripped from the stored number only, so a stored "12-34" matches "1234" but
        // an argument containing hyphens does not match.
        String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? AND replace("
                + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','')=?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, aPhoneNumber
        };

        long contactId = -1L;
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            // A null cursor raises NullPointerException here, which the broad catch logs, leaving
            // contactId at -1.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                contactId = cursor.getLong(index);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number=" + aPhoneNumber
                + ", contact-id=" + contactId);

        return contactId;
    }

    /**
     * Same lookup against email rows; the address must equal the stored DATA value exactly, with
     * no normalisation.
     */
    public static long getContactIdFromAddress(Context aContext, String aAddess) {
        if (TextUtils.isEmpty(aAddess)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address is empty. return -1");
            return -1L;
        }

        ContentResolver cr = aContext.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        };
        String selection = ContactsContract.CommonDataKinds.Email.MIMETYPE + "=? AND "
                + ContactsContract.CommonDataKinds.Email.DATA + "=?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, aAddess
        };

        long contactId = -1L;
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                contactId = cursor.getLong(index);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address=" + aAddess
                + ", contact-id=" + contactId);

        return contactId;
    }

    /**
     * @return 表示対象文字列、該当なしの場合は null
     */
    public static String getDisplayStringFromContactId(Context aContext, long aContactId
            , int aPartsMaxBytes, DeviceType aDeviceType) {
        // Null when the contact has no structured-name row or no name survives conversion;
        // otherwise a watch-displayable string capped at aPartsMaxBytes UTF-8 bytes.
        String displayString = null;

        ContactData contactData = getContactData(aContext, aContactId);
        if (contactData == null) {
            return displayString;
        }

        // Locale.equals needs both language and country, so only ja_JP counts here; plain "ja"
        // takes the non-phonetic path.
        boolean isJapanLocale = java.util.Locale.JAPAN.equals(aContext.getResources().getConfiguration().locale);
        if (isJapanLocale) {
            // On a Japanese locale the phonetic reading is tried first, because kanji names
            // largely convert to SUBSTITUTE_CHAR while kana readings fall in the display ranges.
            displayString = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                    contactData.mPhoneticGivenName, isJapanLocale, aPartsMaxBytes, aDeviceType);
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() isJapanLocale ret=" + displayString);
        }

        // Falls back to the written name when the phonetic pass found nothing, or when the locale
        // is not ja_JP.
        if (displayString == null) {
            displayString = getDisplayStringFromName(contactData.mFamilyName,
                    contactData.mGivenName, isJapanLocale, aPartsMaxBytes, aDeviceType);
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() App local=" + aContext.getResources().getConfiguration().locale
                + ", ret=" + displayString);

        return displayString;
    }

    public static String getDisplayStringFromContactIdUnSubstitute(Context aContext
            , long aContactId, int aPartsMaxBytes, DeviceType aDeviceType) {
        String displayString = null;

        // Variant that rejects any candidate containing SUBSTITUTE_CHAR instead of returning it
        // with substitutes in place.
        ContactData contactData = getContactData(aContext, aContactId);
        if (contactData == null) {
            return displayString;
        }

        boolean isJapanLocale = java.util.Locale.JAPAN.equals(aContext.getResources().getConfiguration().locale);
        if (isJapanLocale) {
            displayString = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                    contactData.mPhoneticGivenName, isJapanLocale, aPartsMaxBytes, aDeviceType);
            // getIndexOfSubstituteChar counts code points up to aPartsMaxBytes, so a substitute
            // anywhere in that window discards the phonetic result and lets the plain name be
            // tried.
            if (getIndexOfSubstituteChar(displayString, aPartsMaxBytes) >= 0) {
                displayString = null;
            }
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() isJapanLocale ret=" + displayString);
        }

        if (displayString == null) {
            displayString = getDisplayStringFromName(contactData.mFamilyName,
                    contactData.mGivenName, isJapanLocale, aPartsMaxBytes, aDeviceType);
            if (getIndexOfSubstituteChar(displayString, aPartsMaxBytes) >= 0) {
                displayString = null;
            }
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() App local=" + aContext.getResources().getConfiguration().locale
                + ", ret=" + displayString);

        return displayString;
    }

    /**
     * Holds the four StructuredName columns of one contact; any field may be null when the
     * provider stores no value.
     */
    private static class ContactData {
        private String mGivenName;
        private String mFamilyName;
        private String mPhoneticGivenName;
        private String mPhoneticFamilyName;
    }

    /**
     * Reads the first StructuredName data row for aContactId; null when there is no such row or
     * the query throws, which callers treat as "nothing to display".
     */
    private static ContactData getContactData(Context aContext, long aContactId) {
        ContentResolver cr = aContext.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
        };
        String selection = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? AND "
                + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                String.valueOf(aContactId)
        };

        ContactData ret = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                int familyNameIndex = cursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int givenNameIndex = cursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int phoneticFamilyNameIndex = cursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
                int phoneticGivenNameIndex = cursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);

                ret = new ContactData();
                ret.mFamilyName = cursor.getString(familyNameIndex);
                ret.mGivenName = cursor.getString(givenNameIndex);
                ret.mPhoneticFamilyName = cursor.getString(phoneticFamilyNameIndex);
                ret.mPhoneticGivenName = cursor.getString(phoneticGivenNameIndex);

                Log.d(Log.Tag.MAIL, "contact-id=" + aContactId + ", familyName="
                        + ret.mFamilyName + ", givenName=" + ret.mGivenName
                        + ", phoneticFammilyName=" + ret.mPhoneticFamilyName
                        + ", phoneticGivenName=" + ret.mPhoneticGivenName);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.MAIL, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Joins converted family and given names under a UTF-8 byte budget; returns null when neither
     * name has non-blank text or every remaining character became SUBSTITUTE_CHAR.
     */
    private static String getDisplayStringFromName(String aFamilyName, String aGivenName
            , boolean isJapanLocale, int aPartsMaxBytes, DeviceType aDeviceType) {
        String displayString = null;

        // trim() makes a whitespace-only name count as absent, so it never yields a display
        // string.
        boolean hasFamilyName = (aFamilyName != null && aFamilyName.trim().length() > 0);
        boolean hasGivenName = (aGivenName != null && aGivenName.trim().length() > 0);

        if (!hasFamilyName && !hasGivenName) {
            return displayString;
        }

        String rtnFamilyName = null;
        if (hasFamilyName) {
            rtnFamilyName = convertToDisplayString(aFamilyName, aDeviceType);
        }

        String rtnGivenName = null;
        if (hasGivenName) {
            rtnGivenName = convertToDisplayString(aGivenName, aDeviceType);
        }

        boolean isSubstituteCharOnly = false;
        if (rtnFamilyName != null) {
            isSubstituteCharOnly = GshockplusUtil.isAllSubstituteChar(rtnFamilyName);
        }
        boolean isSubstituteCharOnlyGiven = false;
        if (rtnGivenName != null) {
            isSubstituteCharOnlyGiven = GshockplusUtil.isAllSubstituteChar(rtnGivenName);
        }
        // Gives up when each part is either missing or nothing but substitutes, so the watch never
        // shows a string made only of 0x1A.
        if ((rtnFamilyName == null || isSubstituteCharOnly)
                && (rtnGivenName == null || isSubstituteCharOnlyGiven)) {
            return displayString;
        }

        if (rtnFamilyName == null) {
            displayString = rtnGivenName;
        } else if (rtnGivenName == null) {
            displayString = rtnFamilyName;
        } else if (isJapanLocale || isSubstituteCharOnly || isSubstituteCharOnlyGiven) {
            displayString = rtnFamilyName + rtnGivenName;
        } else if ((GshockplusUtil.getBytes(rtnFamilyName + ",").length < aPartsMaxBytes)) {
            String first = rtnFamilyName + rtnGivenName;
            // Tests the unseparated join within limit-1 bytes; if that prefix is all substitutes,
            // null is returned instead of a comma-joined string.
            if (GshockplusUtil.isAllSubstituteChar(GshockplusUtil.toString(GshockplusUtil.getBytes(first, aPartsMaxBytes - 1)))) {
                return null;
            }
            return GshockplusUtil.toString(GshockplusUtil.getBytes(rtnFamilyName + "," + rtnGivenName
                    , aPartsMaxBytes));
        } else {
            // When the family name plus comma already fills the budget, e.g. "Abcde" with a limit
            // of 5, only the family name is kept and then truncated.
            displayString = rtnFamilyName;
        }
        // Byte truncation can leave only substitutes, for example when the readable part lay past
        // the limit, so the all-substitute check is repeated after cutting.
        displayString = GshockplusUtil.toString(GshockplusUtil.getBytes(displayString, aPartsMaxBytes));
        if (GshockplusUtil.isAllSubstituteChar(displayString)) {
            return null;
        } else {
            return displayString;
        }
    }

    /**
     * Builds a twitter4j client with consumer credentials; a null aToken sets a null access token,
     * leaving the client without user authorisation.
     */
    public static Twitter getTwitterInstance(String aToken, String aTokenSecret,
                                             String aConsumerKey, String aConsumerSecret) {
        TwitterFactory factory = new TwitterFactory();
        Twitter twitter = factory.getInstance();
        twitter.setOAuthConsumer(aConsumerKey, aConsumerSecret);

        AccessToken accessToken = null;
        if (aToken != null) {
            accessToken = new AccessToken(aToken, aTokenSecret);
        }
        twitter.setOAuthAccessToken(accessToken);

        return twitter;
    }

    /**
     * Snsアプリケーション連携に失敗した場合はこのメソッドを実行し<br>
     * 通知を表示する．
     */
    public static void sendSnsErrNotification(
            Context aContext, String aSnsType, GshockplusConfig aConfig) {
        Log.d(Log.Tag.OTHER, "#sendSnsNotification UserName: " + aSnsType);

        // Tapping the notification opens the configured top activity; PendingIntentCompat with
        // false requests an immutable PendingIntent.
        Intent intent = new Intent(aContext, aConfig.mTopClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Log.d(Log.Tag.OTHER, "GshockplusUtil sendSnsErrNotification");
        PendingIntent contentIntent = PendingIntentCompat.getActivity(
                aContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);

        Resources res = aContext.getResources();
        String snsName = res.getString(aConfig.mFacebookResId);
        // The message resource takes the SNS display name (from mFacebookResId) as its format
        // argument.
        String errMessage = res.getString(aConfig.mSnsAccessErrMessageResId, snsName);

        GshockplusApplicationBase application = (GshockplusApplicationBase) aContext.getApplicationContext();
        int resId = 0;
        // A zero mNotificationSmallIconResId in the config means "not set", so the application
        // icon is used for both the small and the large icon.
        if (application.getConfig().mNotificationSmallIconResId == 0) {
            resId = application.getApplicationInfo().icon;
        } else {
            resId = application.getConfig().mNotificationSmallIconResId;
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(res, resId);
        // This constructor takes a channel ID and exists from API 26;
        // MESSAGE_NOTIFICATION_CHANNEL_ID must already be created by createNotificationChannels.
        Notification.Builder builder = new Notification.Builder(aContext,
                GshockplusUtil.MESSAGE_NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(aSnsType)
                .setContentText(errMessage)
                .setSmallIcon(resId)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setTicker(errMessage);
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder);
        style.bigText(errMessage);
        Notification notification = style.build();

        NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(
                Activity.NOTIFICATION_SERVICE);
        // Always posts under FB_NOTIFICATION_ID, so a newer SNS error replaces the previous one
        // instead of stacking.
        notificationManager.notify(FB_NOTIFICATION_ID, notification);
    }

    /**
     * ネットワークが接続されているか確認する.
     * @return boolean
     */
    public static boolean isNetworkConnected(Context aContext) {
        // Queries the active network twice; false when there is none, otherwise its isConnected
        // state.
        ConnectivityManager connectivityManager = (ConnectivityManager) aContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }
        return connectivityManager.getActiveNetworkInfo().isConnected();
    }

    // 表示可能なコードポイント範囲 {開始, 終了}
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GSHOCK = {
            {0x001A, 0x001A},
            {0x0020, 0x007E},
            {0x00A1, 0x00FF},
            {0x0152, 0x0153},
            {0x0160, 0x0161},
            {0x0178, 0x0178},
            {0x017D, 0x017E},
            {0x20AC, 0x20AC},
            {0x3041, 0x308D},
            {0x308F, 0x308F},
            {0x3092, 0x3093},
            {0x30A1, 0x30ED},
            {0x30EF, 0x30EF},
            {0x30F2, 0x30F4},
            {0x30FC, 0x30FC},
            {0xFF61, 0xFF9F},
    };

    /**
     * Maps each range start to its end so convertToDisplayString can scan keyAt/valueAt pairs;
     * starts are unique, so no range overwrites another.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_MAP = new SparseIntArray();
    static {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GSHOCK.length; i++) {
            int key = DISPLAY_CODE_POINT_RANGE_GSHOCK[i][0];
            int value = DISPLAY_CODE_POINT_RANGE_GSHOCK[i][1];
            DISPLAY_CODE_POINT_RANGE_MAP.put(key, value);
        }
    }

    // 置換するコードポイント {変換前, 変換後}
    private static final int[][] SPECIAL_CODE_POINT_GSHOCK = {
            {0x3000, 0x0020},
            {0x3001, 0x002C},
            {0x3002, 0x002E},
            {0x3008, 0x003C},
            {0x3009, 0x003E},
            {0x300A, 0x00AB},
            {0x300B, 0x00BB},
            {0x300C, 0xFF62},
            {0x300D, 0xFF63},
            {0x301C, 0x007E},
            {0x3099, 0xFF9E},
            {0x309A, 0xFF9F},
            {0x309B, 0xFF9E},
            {0x309C, 0xFF9F},
            {0x30FB, 0xFF65},
            {0xFF01, 0x0021},
            {0xFF02, 0x0022},
            {0xFF03, 0x0023},
            {0xFF04, 0x0024},
            {0xFF05, 0x0025},
            {0xFF06, 0x0026},
            {0xFF07, 0x0027},
            {0xFF08, 0x0028},
            {0xFF09, 0x0029},
            {0xFF0A, 0x002A},
            {0xFF0B, 0x002B},
            {0xFF0C, 0x002C},
            {0xFF0D, 0x002D},
            {0xFF0E, 0x002E},
            {0xFF0F, 0x002F},
            {0xFF10, 0x0030},
            {0xFF11, 0x0031},
            {0xFF12, 0x0032},
            {0xFF13, 0x0033},
            {0xFF14, 0x0034},
            {0xFF15, 0x0035},
            {0xFF16, 0x0036},
            {0xFF17, 0x0037},
            {0xFF18, 0x0038},
            {0xFF19, 0x0039},
            {0xFF1A, 0x003A},
            {0xFF1B, 0x003B},
            {0xFF1C, 0x003C},
            {0xFF1D, 0x003D},
            {0xFF1E, 0x003E},
            {0xFF1F, 0x003F},
            {0xFF20, 0x0040},
            {0xFF21, 0x0041},
            {0xFF22, 0x0042},
            {0xFF23, 0x0043},
            {0xFF24, 0x0044},
            {0xFF25, 0x0045},
            {0xFF26, 0x0046},
            {0xFF27, 0x0047},
            {0xFF28, 0x0048},
            {0xFF29, 0x0049},
            {0xFF2A, 0x004A},
            {0xFF2B, 0x004B},
            {0xFF2C, 0x004C},
            {0xFF2D, 0x004D},
            {0xFF2E, 0x004E},
            {0xFF2F, 0x004F},
            {0xFF30, 0x0050},
            {0xFF31, 0x0051},
            {0xFF32, 0x0052},
            {0xFF33, 0x0053},
            {0xFF34, 0x0054},
            {0xFF35, 0x0055},
            {0xFF36, 0x0056},
            {0xFF37, 0x0057},
            {0xFF38, 0x0058},
            {0xFF39, 0x0059},
            {0xFF3A, 0x005A},
            {0xFF3B, 0x005B},
            {0xFF3C, 0x005C},
            {0xFF3D, 0x005D},
            {0xFF3E, 0x005E},
            {0xFF3F, 0x005F},
            {0xFF40, 0x0060},
            {0xFF41, 0x0061},
            {0xFF42, 0x0062},
            {0xFF43, 0x0063},
            {0xFF44, 0x0064},
            {0xFF45, 0x0065},
            {0xFF46, 0x0066},
            {0xFF47, 0x0067},
            {0xFF48, 0x0068},
            {0xFF49, 0x0069},
            {0xFF4A, 0x006A},
            {0xFF4B, 0x006B},
            {0xFF4C, 0x006C},
            {0xFF4D, 0x006D},
            {0xFF4E, 0x006E},
            {0xFF4F, 0x006F},
            {0xFF50, 0x0070},
            {0xFF51, 0x0071},
            {0xFF52, 0x0072},
            {0xFF53, 0x0073},
            {0xFF54, 0x0074},
            {0xFF55, 0x0075},
            {0xFF56, 0x0076},
            {0xFF57, 0x0077},
            {0xFF58, 0x0078},
            {0xFF59, 0x0079},
            {0xFF5A, 0x007A},
            {0xFF5B, 0x007B},
            {0xFF5C, 0x007C},
            {0xFF5D, 0x007D},
            {0xFF5E, 0x007E},
            {0xFFE0, 0x00A2},
            {0xFFE1, 0x00A3},
            {0xFFE2, 0x00AC},
            {0xFFE3, 0x00AF},
            {0xFFE4, 0x00A6},
            {0xFFE5, 0x00A5},
    };

    /**
     * Replacement table keyed by source code point, e.g. full-width 'Ａ' (0xFF21) maps to 'A'
     * (0x41) and the ideographic space 0x3000 to ' ' (0x20).
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_MAP = new SparseIntArray();
    static {
        for (int i = 0; i < SPECIAL_CODE_POINT_GSHOCK.length; i++) {
            int key = SPECIAL_CODE_POINT_GSHOCK[i][0];
            int value = SPECIAL_CODE_POINT_GSHOCK[i][1];
            SPECIAL_CODE_POINT_MAP.put(key, value);
        }
    }

    // GMIX_GBA_400 で表示可能なコードポイント範囲 {開始, 終了}
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GMIX = {
            {0x001A, 0x001A},
            {0x0020, 0x007E},
            {0x00A5, 0x00A6},
            {0x00AB, 0x00AD},
            {0x00AF, 0x00B1},
            {0x00B4, 0x00B4},
            {0x00B7, 0x00B8},
            {0x00BB, 0x00BB},
            {0x3000, 0x3002},
            {0x3008, 0x300D},
            {0x301C, 0x301C},
            {0x3041, 0x308D},
            {0x308F, 0x308F},
            {0x3092, 0x3093},
            {0x3099, 0x309C},
            {0x30A1, 0x30ED},
            {0x30EF, 0x30EF},
            {0x30F2, 0x30F4},
            {0x30FB, 0x30FC},
            {0xFF01, 0xFF5E},
            {0xFF61, 0xFF9F},
            {0xFFE2, 0xFFE5},
    };
    /**
     * Range map used instead of DISPLAY_CODE_POINT_RANGE_MAP when the device type is GMIX_GBA_400.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GMIX_MAP = new SparseIntArray();
    static {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GMIX.length; i++) {
            int key = DISPLAY_CODE_POINT_RANGE_GMIX[i][0];
            int value = DISPLAY_CODE_POINT_RANGE_GMIX[i][1];
            DISPLAY_CODE_POINT_RANGE_GMIX_MAP.put(key, value);
        }
    }

    /**
     * String を GSHOCK が表示できる文字種へ変換し、表示できない文字は GshockplusUtil.SUBSTITUTE_CHAR に置換します。
     */
    public static String convertToDisplayString(String aSrc, DeviceType aDeviceType) {
        // Null becomes an empty string; otherwise the output holds exactly one code point per
        // input code point, either mapped, kept or replaced by SUBSTITUTE_CHAR.
        if (aSrc == null) {
            return new String();
        }

        // The replacement table is shared by all device types and is applied before the range
        // check, so full-width forms are converted even for GMIX_GBA_400, whose ranges include
        // them.
        SparseIntArray specialIntArray = SPECIAL_CODE_POINT_MAP;
        SparseIntArray displayIntArrayMap = DISPLAY_CODE_POINT_RANGE_MAP;

        if (aDeviceType == DeviceType.GMIX_GBA_400) {
            displayIntArrayMap = DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
        }

        int length = aSrc.length();
        int truncationLength = aSrc.codePointCount(0, length);

        int[] codePoints = new int[truncationLength];
        int idx = 0;
        for (int i = 0; i < length; ) {
            int codePoint = aSrc.codePointAt(i);
            // 同じ文字種を変換
            int convertedCodePoint = specialIntArray.get(codePoint);
            // SparseIntArray.get returns 0 for a missing key, and no entry maps to 0, so 0 means
            // "no replacement" and the range check runs instead.
            if (convertedCodePoint != 0) {
                codePoint = convertedCodePoint;
            } else {
                // Linear scan over the ranges: a code point is kept if any start ≤ codePoint ≤ end
                // holds, e.g. 'A' (0x41) falls in 0x20–0x7E while a CJK ideograph such as 0x4E00
                // matches none.
                int size = displayIntArrayMap.size();
                boolean isConversion = false;
                for (int j = 0; j < size; j++) {
                    if (displayIntArrayMap.keyAt(j) > codePoint) {
                        continue;
                    }
                    if (codePoint > displayIntArrayMap.valueAt(j)) {
                        continue;
                    }
                    isConversion = true;
                    break;
                }

                // Anything outside every range becomes 0x1A, which later code detects with
                // isAllSubstituteChar and getIndexOfSubstituteChar.
                if (!isConversion) {
                    codePoint = SUBSTITUTE_CHAR;
                }
            }

            codePoints[idx] = codePoint;
            idx++;
            // Advances by code point rather than by char, so a surrogate pair is converted as one
            // character and fills one output slot.
            i = aSrc.offsetByCodePoints(i, 1);
        }

        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * False for null; true when every code point is SUBSTITUTE_CHAR, and also for an empty string
     * since the loop then never runs.
     */
    public static boolean isAllSubstituteChar(String aSrc) {
        if (aSrc == null) {
            return false;
        }

        int length = aSrc.length();
        for (int i = 0; i < length; ) {
            int codePoint = aSrc.codePointAt(i);
            if (codePoint != (int) SUBSTITUTE_CHAR) {
                return false;
            }
            i = aSrc.offsetByCodePoints(i, 1);
        }

        return true;
    }

    public static int getIndexOfSubstituteChar(String aSrc, int aMaxLength) {
        if (aSrc == null) {
            return -1;
        }

        int length = aSrc.length();
        int size = 0;
        for (int i = 0; i < length && size < aMaxLength; i = aSrc.offsetByCodePoints(i, 1)) {
            int codePoint = aSrc.codePointAt(i);
            if (codePoint == (int) SUBSTITUTE_CHAR) {
                return size;
            }
            size++;
        }

        return -1;
    }

    /**
     * Parses "[+]H[:MM]" into minutes: "+09:30" gives 9*60+30 = 570; "-03:30" gives hour -3 with
     * the minutes negated, so -180-30 = -210; unparsable parts give 0.
     */
    public static int getTimeZone(String aTimeZoneStr) {
        String timeZoneStr = aTimeZoneStr;
        if (timeZoneStr.startsWith("+")) {
            timeZoneStr = timeZoneStr.substring(1);
        }

        String[] strParts = timeZoneStr.split(":");

        int timeZoneMin = 0;
        if (strParts.length > 0) {
            int hour = 0;
            int min = 0;
            try {
                hour = Integer.parseInt(strParts[0]);
                if (strParts.length > 1) {
                    min = Integer.parseInt(strParts[1]);
                    // Minutes take the hour's sign so both parts push the offset the same way;
                    // without this "-03:30" would come out as -150.
                    if (hour < 0) {
                        min *= -1;
                    }
                } else {
                    min = 0;
                }
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                return 0;
            }

            timeZoneMin = (hour * 60) + min;
        }

        return timeZoneMin;
    }

    /**
     * First filter rejects the whole inserted chunk if any char lies outside ' ' to '~' (returning
     * "" drops it; returning source keeps it); the second caps the length via
     * getLimitedWatchNameLength.
     */
    public static InputFilter[] getWatchNameInputFilters(final DeviceType aDeviceType) {
        InputFilter[] filters = {
                new InputFilter() { // 印字可能な ASCII 文字以外は不可にする。
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (source == null || dest == null) {
                            return "";
                        }
                        String string = source.toString();
                        for (int i = 0; i < string.length(); i++) {
                            char c = string.charAt(i);
                            if (c < ' ') {
                                return "";
                            }
                            if ('~' < c) {
                                return "";
                            }
                        }
                        return source;
                    }
                },
                new InputFilter.LengthFilter(getLimitedWatchNameLength(aDeviceType))
        };
        return filters;
    }

    /**
     * 20 for a null type or one where isUseAllFeatures is false; 19 for types with model index 9
     * or higher.
     */
    public static int getLimitedWatchNameLength(DeviceType aDeviceType) {
        if (aDeviceType == null || !aDeviceType.isUseAllFeatures()) {
            return LIMITED_WATCH_NAME_LENGTH;
        }

        return LIMITED_WATCH_NAME_LENGTH - 1;
    }

    /**
     * Inverse of getTimeZone(String): 570 gives "+9:30", 540 gives "+9", and -210 gives hour -3
     * (integer division truncates toward zero) with minutes |−210| % 60 = 30, so "-3:30".
     */
    public static String getTimeZone(int aTimeZoneMin) {
        int hour = aTimeZoneMin / 60;
        int min = Math.abs(aTimeZoneMin) % 60;

        if (min == 0) {
            return String.format(Locale.ENGLISH, "%+d", hour);
        } else {
            return String.format(Locale.ENGLISH, "%+d:%02d", hour, min);
        }
    }

    public static String getIntentActionConnectPopMassage(Context aContext) {
        return aContext.getPackageName() + INTENT_ACTION_CONNECT_POP_MESSAGE;
    }

    /**
     * The broadcast is confined to this package and needs PERMISSION_WATCH on the receiver; the
     * message travels in INTENT_EXTRA_CONNECT_POP_MESSAGE.
     */
    public static void sendConnectPopMessageBroadcast(Context aContext, String aMessage) {
        Intent intent = new Intent(getIntentActionConnectPopMassage(aContext));
        intent.setPackage(aContext.getPackageName());
        intent.putExtra(INTENT_EXTRA_CONNECT_POP_MESSAGE, aMessage);
        aContext.sendBroadcast(intent, PERMISSION_WATCH);
    }

    /**
     * Registers the high-importance message channel and the low-importance foreground channel;
     * notifications posted on these IDs rely on this running first.
     */
    public static void createNotificationChannels(Context aContext) {
        NotificationManager notificationManager = aContext.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        {
            String channelId = GshockplusUtil.MESSAGE_NOTIFICATION_CHANNEL_ID;
            String name = aContext.getString(R.string.lib_notification_channel_notification);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        {
            String channelId = GshockplusUtil.FOREGROUND_NOTIFICATION_CHANNEL_ID;
            String name = aContext.getString(R.string.lib_notification_channel_run_background);
            // Low importance with no vibration, lights or badge keeps the persistent
            // foreground-service notification quiet.
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void notifyMessage(Context aContext, String aMessage, int aNotificationId) {
        notifyMessage(aContext, aMessage, aNotificationId, false);
    }

    /**
     * Title is the app label; ongoing notifications are not auto-cancelled, so they stay until
     * cancelNotifyMessage is called with the same ID.
     */
    public static void notifyMessage(Context aContext, String aMessage, int aNotificationId, boolean aOngoing) {
        GshockplusApplicationBase application = (GshockplusApplicationBase) aContext.getApplicationContext();
        Intent intent = new Intent(application, application.getConfig().mTopClass);
        Log.d(Log.Tag.OTHER, "GshockplusUtil notifyMessage");
        PendingIntent contentIntent = PendingIntentCompat.getActivity(application,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);

        int resId = 0;
        if (application.getConfig().mNotificationSmallIconResId == 0) {
            resId = application.getApplicationInfo().icon;
        } else {
            resId = application.getConfig().mNotificationSmallIconResId;
        }
        String contentTitle = application.getString(application.getApplicationInfo().labelRes);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                application, GshockplusUtil.MESSAGE_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(resId)
                .setContentTitle(contentTitle)
                .setContentText(aMessage)
                .setTicker(aMessage)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle).bigText(aMessage))
                .setContentIntent(contentIntent)
                .setOngoing(aOngoing)
                .setAutoCancel(!aOngoing);

        // Without POST_NOTIFICATIONS the notification is built but silently not posted; callers
        // get no signal of this.
        if (ActivityCompat.checkSelfPermission(application
                , Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(application);
        manager.notify(aNotificationId, builder.build());
    }

    /**
     * Cancels by ID only, matching the IDs used by notifyMessage.
     */
    public static void cancelNotifyMessage(Context aContext, int aNotificationId) {
        Context application = aContext.getApplicationContext();
        NotificationManagerCompat manager = NotificationManagerCompat.from(application);
        manager.cancel(aNotificationId);
    }

    /**
     * Accepts both ja_JP and bare "ja" as the default locale, unlike the ja_JP-only check in the
     * contact helpers.
     */
    public static boolean isJapaneseOnLocale() {
        Locale locale = Locale.getDefault();
        return (java.util.Locale.JAPAN.equals(locale) || java.util.Locale.JAPANESE.equals(locale));
    }

    /**
     * Returns true if the brand is "samsung", if the brand is "KDDI" or "SBM" and one of the
     * SAMSUNG_APPS packages is installed, or if the manufacturer matches case-insensitively.
     */
    public static boolean isSamsung(Context aContext) {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        Log.d(Log.Tag.OTHER, "isSamsung() brand=" + brand + ", manufacturer=" + manufacturer);

        if ("samsung".equals(brand)) {
            return true;
        }

        if ("KDDI".equals(brand) || "SBM".equals(brand)) {
            final int flag = PackageManager.GET_META_DATA;
            PackageManager manager = aContext.getPackageManager();
            Set<Map.Entry<String, String>> etries = SAMSUNG_APPS.entrySet();
            for (Map.Entry<String, String> entry : etries) {
                String packageName = entry.getKey();
                try {
                    // getApplicationInfo throws NameNotFoundException for missing packages, so
                    // reaching the next line means the package is installed.
                    manager.getApplicationInfo(packageName, flag);
                    // case enable Samsung android
                    Log.d(Log.Tag.OTHER, "  installed " + entry.getValue());
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(Log.Tag.OTHER, "  not installed " + entry.getValue());

                }
            }
        }

        if ("samsung".equalsIgnoreCase(manufacturer)) {
            return true;
        }

        return false;
    }

    /**
     * Logs the SDK level and returns true on every device.
     */
    public static boolean isNeedCorrectQualcommBT5_0() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCorrectQualcommBT5_0() sdk_int=" + sdk_int);

        return true;
    }

    /**
     * Compares Build.BRAND against CALL_RECONNECT_API_BRANDS by exact equality; a null brand skips
     * the loop.
     */
    public static boolean isNeedCallReconnectApi() {
        String brand = Build.BRAND;
        Log.d(Log.Tag.USER, "isNeedCallReconnectApi() brand=" + brand);

        if (brand != null) {
            for (String device : CALL_RECONNECT_API_BRANDS) {
                if (brand.equals(device)) {
                    Log.d(Log.Tag.USER, "This android device brand is call reconnect api. brand=" + brand);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With isNeedOverlayPairing always true and SHORT_WAIT_FOR_PAIRING_MODELS empty, this returns
     * OVERLAY_WAIT_TIME, 15,000 ms.
     */
    public static long getWaitTimeForPairing(Context aContext) {
        if (isNeedOverlayPairing(aContext)) {
            if (isShortWaitForPairing()) {
                return OVERLAY_WAIT_TIME_SHORT;
            } else {
                return OVERLAY_WAIT_TIME;
            }
        }

        return 0L;
    }

    /**
     * Logs the brand check and SDK level, then returns true regardless of them.
     */
    private static boolean isNeedOverlayPairing(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedOverlayPairing() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);

        return true;
    }

    /**
     * Exact-match lookup of Build.MODEL in SHORT_WAIT_FOR_PAIRING_MODELS; false when the model is
     * null or unlisted.
     */
    private static boolean isShortWaitForPairing() {
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isShortWaitForPairing() model=" + model);

        if (model != null) {
            for (String device : SHORT_WAIT_FOR_PAIRING_MODELS) {
                if (model.equals(device)) {
                    Log.d(Log.Tag.USER, "This android device model is need long wait for pairing. model=" + model);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rules apply in order: brand check gives 3000 ms, KYV35 gives 5000 ms, listed models give 0,
     * API 31+ gives 0, and anything else gets REWRITE_SETTING_FOR_BLE_WAIT_TIME (12,000 ms).
     */
    public static long getWaitTimeForRewriteSettingForBLE(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        String model = Build.MODEL;
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getWaitTimeForRewriteSettingForBLE() isSamsung=" + isSamsung
                + ", model=" + model + ", sdk_int=" + sdk_int);

        if (isSamsung) {
            return 3000L;
        }

        if (MODEL_NAME_KYV35.equals(model)) {
            return 5000L;
        }

        for (String device : NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS) {
            if (model.equals(device)) {
                return 0;
            }
        }

        if (sdk_int >= VERSION_CODE_S) {
            Log.d(Log.Tag.USER, "getWaitTimeForRewriteSettingForBLE() sdk_int >= "
                    + VERSION_CODE_S + ", return 0");
            return 0;
        }

        return REWRITE_SETTING_FOR_BLE_WAIT_TIME;
    }

    /**
     * A null type means "pair"; types with isNoPairing (model index 7 or higher) never pair on
     * connect; otherwise the model lists decide, then the type-specific branches.
     */
    public static boolean isPairingOnConnect(Context aContext, DeviceType aDeviceType) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isPairingOnConnect() deviceType=" + aDeviceType
                + ", isSamsung=" + isSamsung + ", sdk_int=" + sdk_int
                + ", model=" + model);

        if (aDeviceType == null) {
            return true;
        }

        if (aDeviceType.isNoPairing()) {
            return false;
        }

        for (String device : PAIRING_ON_CONNECT_MODELS) {
            if (model.equals(device)) {
                return true;
            }
        }

        if (MODEL_NAME_KYV35.equals(model)) {
            return true;
        }
        if (MODEL_NAME_SHV32.equals(model)) {
            return true;
        }

        // For CASIO_EQB_500 the brand result leads to false on both branches, so this type returns
        // false here.
        if (aDeviceType == DeviceType.CASIO_EQB_500) {
            if (isSamsung) {
                return false;
            }
            if (!isSamsung) {
                return false;
            }

            return true;
        } else if (isSamsung && aDeviceType == DeviceType.GMIX_GBA_400) {
            return true;
        }

        return false;
    }

    /**
     * True for any model in CALL_PAIRING_ON_CONNECT_MODELS, KYV35, SHV32, or when the brand check
     * succeeds; the SDK level is only logged.
     */
    public static boolean isCallPairingOnConnect(Context aContext) {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallPairingOnConnect() sdk_int=" + sdk_int
                + ", isSamsung=" + isSamsung
                + ", model=" + model);

        if (model != null) {
            for (String device : CALL_PAIRING_ON_CONNECT_MODELS) {
                if (model.equals(device)) {
                    Log.d(Log.Tag.USER, "This android device model is call pairing api on connect. model=" + model);
                    return true;
                }
            }
        }

        if (MODEL_NAME_KYV35.equals(model)) {
            return true;
        }
        if (MODEL_NAME_SHV32.equals(model)) {
            return true;
        }

        if (isSamsung) {
            return true;
        }

        return false;
    }

    /**
     * False for types without connection-priority support, after the brand check, or for a bonded
     * device reconnecting after a Bluetooth reboot; the final model list is empty, so no path
     * reaches true.
     */
    public static boolean isCallConnectionPriorityOnConnect(
            Context aContext, DeviceType aDeviceType, int aBondState
            , boolean aConnectAfterBtReboot) {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallConnectionPriorityOnConnect() " +
                "deviceType=" + aDeviceType + ", bondState=" + aBondState
                + ", connectAfterBtReboot=" + aConnectAfterBtReboot
                + ", sdk_int=" + sdk_int + ", isSamsung=" + isSamsung + ", model=" + model);

        if (aDeviceType == null
                || !aDeviceType.isRequestConnectionPriorityOnConnect()) {
            return false;
        }

        if (isSamsung) {
            return false;
        }

        // Any bond state other than BOND_NONE combined with a post-reboot connect skips the
        // priority request.
        if (aBondState != BluetoothDevice.BOND_NONE && aConnectAfterBtReboot) {
            return false;
        }

        for (String device : CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS) {
            if (device.equals(model)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only on KYV35; the other values are computed for the log line.
     */
    public static boolean isCallRefreshOnDisconnect(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        String model = Build.MODEL;
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isCallRefreshOnDisconnect() isSamsung=" + isSamsung
                + ", model=" + model + ", sdk_int=" + sdk_int);

        if (MODEL_NAME_KYV35.equals(model)) {
            return true;
        }

        return false;
    }

    /**
     * Exact-match lookup of Build.MODEL in LARGE_PHONE_FINDER_VOLUME_MODELS; null or unlisted
     * models give false.
     */
    public static boolean isLargePhoneFinderVolume() {
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isLargePhoneFinderVolume() model=" + model);

        if (model != null) {
            for (String device : LARGE_PHONE_FINDER_VOLUME_MODELS) {
                if (model.equals(device)) {
                    Log.d(Log.Tag.USER, "This android device model is large phone finder volume. model=" + model);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * App control is turned off whenever the brand check succeeds and allowed otherwise.
     */
    public static boolean isEnableSwitchAppControl(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableSwitchAppControl() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        if (isSamsung) {
            return false;
        }

        return true;
    }

    /**
     * Logs brand and SDK details and returns false on every device.
     */
    public static boolean isRandomAddress(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isRandomAddress() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        return false;
    }

    public static boolean isWaitFirstWriteOnBluetoothChanged() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitFirstWriteOnBluetoothChanged() sdk_int=" + sdk_int);

        return true;
    }

    /**
     * Below API 31 either location permission is enough; from API 31 both BLUETOOTH_CONNECT and
     * BLUETOOTH_SCAN must be granted; a null context gives false.
     */
    public static boolean isSetBluetoothPermission(Context aContext) {
        if (aContext == null) return false;

        if (Build.VERSION.SDK_INT < VERSION_CODE_S) {
            boolean permissionFineLocation =
                    (ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED);
            boolean permissionCoarseLocation =
                    (ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED);

            return (permissionFineLocation || permissionCoarseLocation);
        } else {
            boolean permissionConnect =
                    (ContextCompat.checkSelfPermission(aContext, Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED);
            boolean permissionScan =
                    (ContextCompat.checkSelfPermission(aContext, Manifest.permission.BLUETOOTH_SCAN)
                            == PackageManager.PERMISSION_GRANTED);

            return (permissionConnect && permissionScan);
        }

    }

    public static boolean isEnableCallCreateBondApi() {
        return true;
    }

    /**
     * Logs brand and SDK level and returns true regardless.
     */
    public static boolean isEnableCallRemoveBondApi(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableCallRemoveBondApi() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        return true;
    }

    /**
     * Wait is applied only when the brand check succeeds.
     */
    public static boolean isWaitAfterWritingFirstDestinationOfKeyCommander(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitAfterWritingFirstDestinationOfKeyCommander()"
                + " isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        if (isSamsung) {
            return true;
        }

        return false;
    }

    /**
     * Logs and returns false on every device.
     */
    public static boolean isUseLowRssiLevels(Context aContext) {
        boolean isSamsung = GshockplusUtil.isSamsung(aContext);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseLowRssiLevels() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        return false;
    }

    /**
     * The next two flags log the SDK level and return true unconditionally.
     */
    public static boolean isUseSettingForBleForDisconnect() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseSettingForBleForDisconnect() sdk_int=" + sdk_int);

        return true;
    }

    public static boolean isNeedLocationSettingsForScan() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedLocationSettingsForScan() sdk_int=" + sdk_int);

        return true;
    }

    /**
     * Divides by KILOMETER_AT_ONE_MILE, e.g. 10 km becomes about 6.2137 miles.
     */
    public static float toMileFromKilometer(float aKilometer) {
        return aKilometer / KILOMETER_AT_ONE_MILE;
    }

    /**
     * Each watch type carries a model index ordering its generation, the model-name fragments used
     * by getDeviceType, and an optional service size; several types share an index, e.g.
     * CASIO_EQB_510 and CASIO_ECB_500 are both 6.
     */
    public enum DeviceType {
        GSHOCK_TYPE_A_2KEY(1, new String[]{"GB-5600A"}),
        GSHOCK_TYPE_A_3KEY(1, new String[]{"GB-6900A"}),
        GSHOCK_TYPE_B_2KEY(2, new String[]{"GB-5600B"}),
        GSHOCK_TYPE_B_3KEY(2, new String[]{"GB-6900B", "GB-X6900B"}),
        GMIX_GBA_400(3, new String[]{"GBA-400"}, 10),
        CASIO_STB_1000(4, new String[]{"STB-1000"}),
        CASIO_EQB_500(5, new String[]{"EQB-500"}, 9),
        CASIO_EQB_510(6, new String[]{"EQB-510"}),
        CASIO_ECB_500(6, new String[]{"ECB-500"}),
        SHEEN_SHB_100(7, new String[]{"SHB-100"}),
        SHEEN_SHB_200(8, new String[]{"SHB-200"}),
        CASIO_EQB_600(7, new String[]{"EQB-600"}),
        CASIO_EQB_700(8, new String[]{"EQB-700"}),
        CASIO_EQB_501(9, new String[]{"EQB-501"}),
        CASIO_EQB_800(9, new String[]{"EQB-800"}),
        CASIO_EQB_900(9, new String[]{"EQB-900"}),
        ;

        private final int mModelIndex;
        private final String[] mContainNames;
        /**
         * Set to -1 by the two-argument constructor; only GMIX_GBA_400 (10) and CASIO_EQB_500 (9)
         * supply a value.
         */
        private final int mServiceSize;

        DeviceType(int aModelIndex, String[] aContainNames) {
            this(aModelIndex, aContainNames, -1);
        }

        DeviceType(int aModelIndex, String[] aContainNames, int aServiceSize) {
            mModelIndex = aModelIndex;
            mContainNames = aContainNames;
            mServiceSize = aServiceSize;
        }

        /**
         * Inclusive index comparisons: isBefore(X) means this index ≤ X's, isAfter(X) means ≥, so
         * a type counts as both before and after any type sharing its index.
         */
        private boolean isBefore(DeviceType aDeviceType) {
            return (mModelIndex <= aDeviceType.mModelIndex);
        }

        private boolean isAfter(DeviceType aDeviceType) {
            return (aDeviceType.mModelIndex <= mModelIndex);
        }

        public int getServiceSize() {
            return mServiceSize;
        }

        public boolean isWorkSpeedServer() {
            return (this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY);
        }

        public boolean isEnableAppControl() {
            return (this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY
                    || this == GMIX_GBA_400 || this == CASIO_STB_1000);
        }

        public boolean isUse5AlmSetting() {
            return (this == CASIO_ECB_500);
        }

        public boolean isUseCityNameOnDstSettings() {
            return (this == CASIO_ECB_500);
        }

        public boolean isPartTimeLink() {
            // Index 5 and above plus GMIX_GBA_400 (index 3): CASIO_EQB_500 through CASIO_EQB_900.
            return (this == GMIX_GBA_400 || isAfter(CASIO_EQB_500));
        }

        public boolean isEnableHighPerformanceMode() {
            return (this == GMIX_GBA_400);
        }

        public boolean isUseReadConnectionInterval() {
            // Index 7 and above: SHEEN_SHB_100, SHEEN_SHB_200, CASIO_EQB_600, CASIO_EQB_700,
            // CASIO_EQB_501, CASIO_EQB_800 and CASIO_EQB_900.
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isUseShortConnectionInterval() {
            return (this == CASIO_EQB_510 || this == CASIO_ECB_500);
        }

        public boolean isTriggerEmailCheckFromWatch() {
            return (this == CASIO_EQB_500 || this == CASIO_EQB_501);
        }

        public boolean isWriteCurrentTimeOnChangedCasioANotWReqNot() {
            // Index 4 or below: the GSHOCK types, GMIX_GBA_400 and CASIO_STB_1000.
            return isBefore(CASIO_STB_1000);
        }

        public boolean enableExtendConnectingServer() {
            return this.isAfter(CASIO_EQB_500);
        }

        public boolean isUseSTWOnExtendConnecting() {
            return this == CASIO_EQB_500 || this == CASIO_EQB_510 || this == CASIO_ECB_500;
        }

        public boolean isMoveHandOnChangeDay() {
            return this == CASIO_EQB_500 || this == CASIO_EQB_510;
        }

        public boolean isRequestConnectionPriorityOnConnect() {
            return this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY
                    || this == GMIX_GBA_400 || this == CASIO_EQB_500
                    || this == CASIO_EQB_510 || this == CASIO_ECB_500;
        }

        public boolean isSpecialSupportForRandomAddress() {
            return this == CASIO_EQB_500;
        }

        public boolean isRebootBtInsteadOfSettingForBLEOnDisconnect() {
            return this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY;
        }

        /**
         * Same index-7 threshold as isUseReadConnectionInterval; isPairingOnConnect returns false
         * for these types.
         */
        public boolean isNoPairing() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isLimitedWatchName() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isUseGoogleAnalyticsData() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isUseSpecificateSettingForBLEValue() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isUseDisableMtuReqBitForBLEValue() {
            // Index 8 or below, so CASIO_EQB_501, CASIO_EQB_800 and CASIO_EQB_900 (index 9) are
            // excluded.
            return isBefore(CASIO_EQB_700);
        }

        public boolean isCountUpConnectingPeriodValue() {
            return (this == CASIO_EQB_500 || this == CASIO_EQB_510 || this == CASIO_ECB_500);
        }

        public boolean isUseShortReadTxPower() {
            return (this == SHEEN_SHB_100
                    || this == SHEEN_SHB_200
                    || this == CASIO_EQB_600
                    || this == CASIO_EQB_700);
        }

        /**
         * Index 9 only, i.e. CASIO_EQB_501, CASIO_EQB_800 and CASIO_EQB_900;
         * getLimitedWatchNameLength gives these 19 characters.
         */
        public boolean isUseAllFeatures() {
            return isAfter(CASIO_EQB_501);
        }

        public boolean isLegacyDefaultAutoReconnectTime() {
            return isBefore(CASIO_EQB_700);
        }

        public boolean isLegacyBatteryLevelAlgorithm() {
            return isBefore(CASIO_EQB_501);
        }

        public boolean isFixedLightTimeForBasicValue() {
            return this == CASIO_EQB_900;
        }

        /**
         * History holds 6 entries for index 5 and above, 5 for older types.
         */
        public int getCityListHistorySize() {
            if (isAfter(CASIO_EQB_500)) {
                return 6;
            } else {
                return 5;
            }
        }

        /**
         * Returns the shared static arrays themselves, so a caller that writes into the result
         * changes the defaults for every later caller.
         */
        public WatchInfo.ButtonFunction[] getDefaultWatchButtonFunctions() {
            if (isGshock()) {
                return DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS;
            } else {
                return DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS;
            }
        }

        /**
         * Four adjustments for index 7 and above, one for older types.
         */
        public int getTimeAdjustmentCount() {
            if (isAfter(SHEEN_SHB_100)) {
                return 4;
            } else {
                return 1;
            }
        }

        /**
         * Tests only the first contained name, so GMIX_GBA_400 ("GBA-400") counts as G-type and
         * receives the GSHOCK button defaults.
         */
        private boolean isGshock() {
            return mContainNames[0].startsWith("G");
        }

        /**
         * Matches the enum constant name exactly, the inverse of toString; unknown names and null
         * give null.
         */
        public static DeviceType getDeviceTypeFromString(String aName) {
            DeviceType[] deviceTypes = DeviceType.values();
            for (DeviceType type : deviceTypes) {
                if (type.toString().equals(aName)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Substring match in declaration order, so the first type whose fragment appears wins: a
         * model name containing "GB-5600A" maps to GSHOCK_TYPE_A_2KEY.
         */
        public static DeviceType getDeviceType(String aModelName) {
            if (aModelName == null) {
                return null;
            }

            for (DeviceType type : DeviceType.values()) {
                for (String containName : type.mContainNames) {
                    if (aModelName.contains(containName)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Default button order for G-type watches, chosen by getDefaultWatchButtonFunctions via
     * isGshock.
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS = {
            WatchInfo.ButtonFunction.NEXT,
            WatchInfo.ButtonFunction.PLAY_PAUSE,
            WatchInfo.ButtonFunction.BACK,
            WatchInfo.ButtonFunction.VOLUME_PLUS,
            WatchInfo.ButtonFunction.VOLUME_MINUS,
    };
    private static final WatchInfo.ButtonFunction[] DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS = {
            WatchInfo.ButtonFunction.BACK,
            WatchInfo.ButtonFunction.VOLUME_PLUS,
            WatchInfo.ButtonFunction.NEXT,
            WatchInfo.ButtonFunction.VOLUME_MINUS,
            WatchInfo.ButtonFunction.PLAY_PAUSE,
    };

    /**
     * Creates missing parent directories first; the output is buffered and flushed when closed in
     * the finally block.
     */
    public static void copyFile(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new BufferedOutputStream(new FileOutputStream(dst));
            GshockplusUtil.copyFile(in, out);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1; neither stream is closed or flushed here, which
     * stays with the caller.
     */
    public static void copyFile(InputStream src, OutputStream dst) throws IOException {
        byte[] bin = new byte[8192];
        int len = 0;
        while (true) {
            len = src.read(bin);
            if (len == -1) {
                break;
            }
            dst.write(bin, 0, len);
        }
    }

    /**
     * Null-safe on the service lookup; true only when an active network exists and reports
     * connected.
     */
    public static boolean isEnableNetwork(Context aContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Uses ID 997 when aForCheckAppVersion is true and 999 otherwise; tapping the notification
     * opens the configured top activity.
     */
    public static void startForeground(Service aService, String aMessage, boolean aForCheckAppVersion) {
        Context context = aService.getApplicationContext();
        GshockplusApplicationBase application = (GshockplusApplicationBase) context.getApplicationContext();
        int notificationId = aForCheckAppVersion ? GshockplusUtil.INVISIBLE_FOREGROUND_NOTIFICATION_ID : GshockplusUtil.FOREGROUND_NOTIFICATION_ID;
        Intent intent = new Intent(context, application.getConfig().mTopClass);
        Log.d(Log.Tag.OTHER, "GshockplusUtil startForeground");
        PendingIntent pendingIntent = PendingIntentCompat.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);

        int notificationSmallIconResId = application.getConfig().mNotificationSmallIconResId != 0 ? application.getConfig().mNotificationSmallIconResId : application.getApplicationInfo().icon;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String ticker = null;
        CharSequence contentTitle = packageManager.getApplicationLabel(applicationInfo);
        String contentText = aMessage;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Makes sure the foreground channel exists before building, since startForeground fails on
        // a notification whose channel is missing.
        if (notificationManager != null && notificationManager.getNotificationChannel(GshockplusUtil.FOREGROUND_NOTIFICATION_CHANNEL_ID) == null) {
            GshockplusUtil.createNotificationChannels(context);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, GshockplusUtil.FOREGROUND_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(notificationSmallIconResId)
                .setContentTitle(contentTitle.toString())
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setTicker(ticker);

        // In the version-check case the notification is cancelled right after the service goes
        // foreground, so the service runs without a visible entry.
        aService.startForeground(notificationId, builder.build());
        if (aForCheckAppVersion) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notificationId);
            }
        }
    }

    /**
     * True only when the user has granted the draw-over-other-apps permission.
     */
    public static boolean isEnableUseOverlay(Context aContext) {
        if (Settings.canDrawOverlays(aContext)) {
            return true;
        }
        return false;
    }

    /**
     * True from API 28 (VERSION_CODE_PIE) onward.
     */
    public static boolean isNeedConnectToDummyOnConnectAuto() {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedConnectToDummyOnConnectAuto() sdk_int=" + sdkInt);

        if (sdkInt >= VERSION_CODE_PIE) {
            return true;
        }
        return false;
    }

    /**
     * The next three flags log the SDK level and return true unconditionally.
     */
    public static boolean isNeedResetConnectAutoForAutoConnectTime() {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedResetConnectAutoForAutoConnectTime() sdk_int=" + sdkInt);

        return true;
    }

    public static boolean isNeedInvalidForConnectAutoAfterBootCompleted() {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterBootCompleted() sdk_int=" + sdkInt);

        return true;
    }

    public static boolean isNeedInvalidForConnectAutoAfterAirPlaneModeChanged(Context aContext) {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterAirPlaneModeChanged() sdk_int=" + sdkInt);

        return true;
    }

    /**
     * True from API 28 onward, matching isNeedConnectToDummyOnConnectAuto.
     */
    public static boolean isNeedCannotConnectBackgroundNotificationImmediately() {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCannotConnectBackgroundNotificationImmediately() sdk_int=" + sdkInt);

        if (sdkInt >= VERSION_CODE_PIE) {
            return true;
        }
        return false;
    }

    /**
     * On API 29+ logs the raw type mask and its data-sync, connected-device and location bits;
     * older levels have no getForegroundServiceType and only log that.
     */
    public static void logForegroundServiceType(Service aService) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int foregroundServiceType = aService.getForegroundServiceType();
            int dataSync = (foregroundServiceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            int connectedDevice = (foregroundServiceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            int location = (foregroundServiceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.logForegroundServiceType() " + foregroundServiceType
                    + ", dataSync=" + dataSync
                    + ", connectedDevice=" + connectedDevice
                    + ", location=" + location
            );
        } else {
            Log.d(Log.Tag.OTHER, "GattClientService.logCurrentForegroundServiceType()"
                    + " getForegroundServiceType() does not support.");
        }
    }

    /**
     * Calls startService only when the app is in the foreground, GattClientService runs in the
     * foreground, or the app is exempt from battery optimisation, since the platform limits
     * background service starts from API 26; otherwise the intent is dropped with a warning.
     */
    public static void startBackgroundService(Context aContext, Intent aIntent) {
        boolean isApplicationInForeground = GshockplusActivityLifecycleCallbacks.isApplicationInForeground();
        PowerManager powerManager = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(aContext.getPackageName());
        if (isApplicationInForeground || GattClientService.mIsForeground || isIgnoringBatteryOptimizations) {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startBackgroundService() call startService()."
                    + " aIntent=" + aIntent
                    + ", isApplicationInForeground=" + isApplicationInForeground
                    + ", GattClientService.mIsForeground=" + GattClientService.mIsForeground
                    + ", isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations
            );
            aContext.startService(aIntent);
        } else {
            Log.w(Log.Tag.OTHER, "CasioLibUtil.startBackgroundService() does not call startService().");
        }
    }

    /**
     * Same gate as startBackgroundService for commands sent to GattClientService; a command sent
     * while none of the three conditions holds is lost.
     */
    public static void sendCommandToGattClientService(Context aContext, Intent aIntent) {
        boolean isApplicationInForeground = GshockplusActivityLifecycleCallbacks.isApplicationInForeground();
        PowerManager powerManager = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(aContext.getPackageName());
        if (isApplicationInForeground || GattClientService.mIsForeground || isIgnoringBatteryOptimizations) {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.sendCommandToGattClientService() call startService()."
                    + " aIntent=" + aIntent
                    + ", isApplicationInForeground=" + isApplicationInForeground
                    + ", GattClientService.mIsForeground=" + GattClientService.mIsForeground
                    + ", isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations
            );
            aContext.startService(aIntent);
        } else {
            Log.w(Log.Tag.OTHER, "CasioLibUtil.sendCommandToGattClientService() does not call startService().");
        }
    }

    /**
     * Each flag enables one early-return check: user stopped the service, app not in the
     * foreground, or service already foreground; only when all enabled checks pass is
     * GattClientService started with aAction.
     */
    public static void startForegroundService(GattClientService aGattClientService, String aAction
            , boolean aCheckForegroundServiceStoppedFromUser
            , boolean aCheckApplicationInForeground
            , boolean aCheckForegroundServiceExists
            , boolean aSuppressLocation
    ) {
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService)"
                + " aAction=" + aAction
                + ", aCheckForegroundServiceStoppedFromUser=" + aCheckForegroundServiceStoppedFromUser
                + ", aCheckApplicationInForeground=" + aCheckApplicationInForeground
                + ", aCheckForegroundServiceExists=" + aCheckForegroundServiceExists
                + ", aSuppressLocation=" + aSuppressLocation
        );

        if (aCheckForegroundServiceStoppedFromUser) {
            boolean isForegroundServiceStoppedFromUser = GshockplusPrefs.isForegroundServiceStoppedFromUser(aGattClientService);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService)"
                    + " isForegroundServiceStoppedFromUser=" + isForegroundServiceStoppedFromUser
            );
            if (isForegroundServiceStoppedFromUser) {
                return;
            }
        }

        if (aCheckApplicationInForeground) {
            boolean isForeground = GshockplusActivityLifecycleCallbacks.isApplicationInForeground();
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService)"
                    + " isForeground=" + isForeground
            );
            if (!isForeground) {
                return;
            }
        }

        if (aCheckForegroundServiceExists) {
            boolean isForegroundServiceExists = true;
            // From API 29 the service's own foreground type mask is the test (non-zero means
            // already foreground); earlier levels use the shared mIsForeground flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GshockplusUtil.logForegroundServiceType(aGattClientService);
                int foregroundServiceType = aGattClientService.getForegroundServiceType();
                isForegroundServiceExists = (foregroundServiceType != 0);
            } else {
                isForegroundServiceExists = GattClientService.mIsForeground;
            }
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService)"
                    + " isForegroundServiceExists=" + isForegroundServiceExists
            );
            if (isForegroundServiceExists) {
                return;
            }
        }

        Intent intent = new Intent(aAction);
        intent.setClass(aGattClientService, GattClientService.class);
        // The extra named "foregroundServiceTypeLocation" carries the value of aSuppressLocation
        // unchanged.
        intent.putExtra("foregroundServiceTypeLocation", aSuppressLocation);
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService)"
                + " call ContextCompat.startForegroundService()"
        );
        ContextCompat.startForegroundService(aGattClientService, intent);
    }

    /**
     * Context overload with the same gates, except the "already foreground" test always reads the
     * static GattClientService.mIsForeground flag.
     */
    public static void startForegroundService(Context aContext, String aAction
            , boolean aCheckForegroundServiceStoppedFromUser
            , boolean aCheckApplicationInForeground
            , boolean aCheckForegroundServiceExists
            , boolean aSuppressLocation
    ) {
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context)"
                + " aAction=" + aAction
                + ", aCheckForegroundServiceStoppedFromUser=" + aCheckForegroundServiceStoppedFromUser
                + ", aCheckApplicationInForeground=" + aCheckApplicationInForeground
                + ", aCheckForegroundServiceExists=" + aCheckForegroundServiceExists
                + ", aSuppressLocation=" + aSuppressLocation
        );

        if (aCheckForegroundServiceStoppedFromUser) {
            boolean isForegroundServiceStoppedFromUser = GshockplusPrefs.isForegroundServiceStoppedFromUser(aContext);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context)"
                    + " isForegroundServiceStoppedFromUser=" + isForegroundServiceStoppedFromUser
            );
            if (isForegroundServiceStoppedFromUser) {
                return;
            }
        }

        if (aCheckApplicationInForeground) {
            boolean isForeground = GshockplusActivityLifecycleCallbacks.isApplicationInForeground();
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context)"
                    + " isForeground=" + isForeground
            );
            if (!isForeground) {
                return;
            }
        }

        if (aCheckForegroundServiceExists) {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context)"
                    + " GattClientService.mIsForeground=" + GattClientService.mIsForeground
            );
            if (GattClientService.mIsForeground) {
                return;
            }
        }

        Intent intent = new Intent(aAction);
        intent.setClass(aContext, GattClientService.class);
        intent.putExtra("foregroundServiceTypeLocation", aSuppressLocation);
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context)"
                + " call ContextCompat.startForegroundService()"
        );
        ContextCompat.startForegroundService(aContext, intent);
    }

    /**
     * Returns true unconditionally.
     */
    public static boolean isNeedStartForegroundService() {
        return true;
    }

    /**
     * Returns false unconditionally.
     */
    public static boolean isEnableUpdateDstOnPairing(Context aContext) {
        return false;
    }
}
