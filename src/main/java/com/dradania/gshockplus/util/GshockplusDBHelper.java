/*
 * Keeps the app's local SQLite store in the gshockplus.db file: the helper builds or migrates
 * every table and offers read and write methods that map rows to and from the app's info objects.
 * onCreate lays out the full current schema, while onUpgrade walks an older file forward step by
 * step, so a new install and a migrated install end at the same tables and columns. The data
 * methods get a readable or writable database from SQLiteOpenHelper as they need it and close
 * their cursors in finally blocks. The nested column classes hold the table and column names that
 * all the SQL is built from, and a small observer list lets other code hear when an SNS account
 * row is added or deleted.
 */
package com.dradania.gshockplus.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseLongArray;

import com.dradania.gshockplus.analytics.WatchConnectionCollectLogInfo;
import com.dradania.gshockplus.application.AppControlInfo;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.FacebookAccountInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.LaptimeInfo;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.application.SoundListInfo;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.application.WatchInfo.ConnectionHistory;
import com.dradania.gshockplus.application.WatchInfo.TzProvider;
import com.dradania.gshockplus.gts.AccurateTimeCollectLogInfo;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.gts.TimeCorrectInfo.GtsTime;
import com.dradania.gshockplus.gts.TimeCorrectInfo.GtsTime.TimeProvider;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GshockplusDBHelper extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper; a stored file with a lower number is passed
     * through onUpgrade. A schema change needs this number raised, a new step in onUpgrade and the
     * same column in the matching create method, or fresh installs and upgraded installs end up
     * with different tables.
     */
    private static final int VERSION = 20;
    /**
     * Name of the database file; deleteAllData removes the file by this same name, so the two
     * always refer to one file.
     */
    private static final String FILENAME = "gshockplus.db";
    /**
     * Application context used to open the database, to delete its file, to read the default sound
     * title from the config and as the first argument to GshockplusUtil.encrypt and decrypt.
     */
    private final GshockplusApplicationBase mApplication;
    /**
     * Listeners called by notifyAccountChanged after an SNS account row is added or deleted; they
     * are called in the order they were registered.
     */
    private final List<SnsAccountObserver> mSnsAccountObservers;

    /**
     * Only records the file name and version with SQLiteOpenHelper; no database is opened here, so
     * onCreate or onUpgrade runs on the first getReadableDatabase or getWritableDatabase call.
     */
    public GshockplusDBHelper(GshockplusApplicationBase aApplication) {
        super(aApplication, FILENAME, null, VERSION);
        mApplication = aApplication;
        mSnsAccountObservers = new ArrayList<SnsAccountObserver>();
    }

    /**
     * Removes the whole database file through the context, which drops every table and row at once
     * instead of deleting table by table.
     */
    public void deleteAllData() {
        Log.d(Log.Tag.OTHER, "CasioLibDBHelper.deleteAllData()");
        mApplication.deleteDatabase(FILENAME);
    }

    /**
     * Runs only when no database file exists and builds every table in its newest form. The four
     * tables written inline here are never created or altered by onUpgrade, so any change to them
     * has no migration path as the code stands.
     */
    @Override
    public void onCreate(SQLiteDatabase aWritableDb) {
        // saveMusicList writes explicit ids 1, 2, 3 and so on, so _id is a plain integer primary
        // key without autoincrement and doubles as the list order.
        aWritableDb.execSQL("CREATE TABLE " + MusicList.TABLE_NAME + "("
                + MusicList._ID + " INTEGER primary key,"
                + MusicList.URI + " text not null,"
                + MusicList.TITLE + " text not null"
                + ");");
        // ADDRESS is UNIQUE, which lets the mail methods treat the address as the row key; the
        // password column is a blob because it holds the bytes GshockplusUtil.encrypt returns.
        aWritableDb.execSQL("CREATE TABLE " + MailAccount.TABLE_NAME + "("
                + MailAccount._ID + " INTEGER primary key,"
                + MailAccount.ADDRESS + " text not null,"
                + MailAccount.ACCOUNT_NAME + " text not null,"
                + MailAccount.ACCOUNT_PASSWORD + " blob not null,"
                + MailAccount.DESCRIPTION + " text,"
                + MailAccount.SERVER_NAME + " text not null,"
                + MailAccount.USE_SSL + " integer not null,"
                + MailAccount.SERVER_PORT + " integer not null,"
                + MailAccount.IS_IMAP + " integer not null,"
                + MailAccount.IS_ENABLED + " integer not null,"
                + MailAccount.NEWEST_DATA + " integer default 0, UNIQUE (" + MailAccount.ADDRESS + ")"
                + ");");
        // USER_ID is UNIQUE, so adding the same account twice fails inside addTwitterAccount
        // instead of creating a second row; the user id is an integer here, while the
        // FacebookAccount table keeps its id as text.
        aWritableDb.execSQL("CREATE TABLE " + TwitterAccount.TABLE_NAME + "("
                + TwitterAccount._ID + " INTEGER primary key autoincrement,"
                + TwitterAccount.USER_ID + " integer not null," +
                TwitterAccount.USER_NAME + " text not null," +
                TwitterAccount.ACCESS_TOKEN + " text not null," +
                TwitterAccount.ACCESS_TOKEN_SECRET + " text not null,"
                + " UNIQUE (" + TwitterAccount.USER_ID +")"
                + ");");
        // Same layout as the table above except that an expire time replaces the token secret;
        // USER_ID is text and UNIQUE.
        aWritableDb.execSQL("CREATE TABLE " + FacebookAccount.TABLE_NAME + "("
                + FacebookAccount._ID + " INTEGER primary key autoincrement,"
                + FacebookAccount.USER_ID + " text not null," +
                FacebookAccount.USER_NAME + " text not null," +
                FacebookAccount.ACCESS_TOKEN + " text not null," +
                FacebookAccount.EXPIRE_TIME + " integer not null,"
                + " UNIQUE (" + FacebookAccount.USER_ID +")"
                + ");");
        // The remaining tables go through the same create helpers that onUpgrade calls, so each of
        // them has one definition shared by new and migrated installs.
        createAppControlTable(aWritableDb);
        createPairedWatchTable(aWritableDb);
        createLaptimeTable(aWritableDb);
        createPhotoTable(aWritableDb);
        createConnectionHistoryTable(aWritableDb);
        createAccurateTimeCollectLogTable(aWritableDb);
        createWatchConnectionCollectLogTable(aWritableDb);
        createPairedWatchHistoryTable(aWritableDb);
        createAirDataDownloadLogTable(aWritableDb);
    }

    /**
     * Each block runs when the stored version is at or below the version whose change it brings
     * in, so an old file replays every later step in one pass. A table the file lacks is created
     * whole, and its create helper already holds the newer columns, which is why the matching
     * add-column steps sit in else branches. Example for a file at version 5: it skips the
     * AUTO_CONNECT_TIME step, runs every other paired_watch add step, adds the two laptime columns
     * and creates the five tables that came after version 8.
     */
    @Override
    public void onUpgrade(SQLiteDatabase aWritableDb, int aOldVer, int aNewVer) {
        // A file at version 1 or lower has no app_control table, so it is created whole with its
        // current columns.
        if (aOldVer <= 1) {
            createAppControlTable(aWritableDb);
        }
        // A file at version 2 or lower gets paired_watch created with every current column, so
        // none of the add steps in the else branch may run for it: ALTER TABLE fails when the
        // column it adds already exists.
        if (aOldVer <= 2) {
            createPairedWatchTable(aWritableDb);
        } else {
            // For files that already have paired_watch, each ALTER TABLE adds one column the file
            // still lacks, each guarded by the highest version that lacks it.
            if (aOldVer <= 4) {
                addAutoConnectTimeWatchTable(aWritableDb);
            }
            if (aOldVer <= 5) {
                addTransGoogleAnalyticsTimeWatchTable(aWritableDb);
            }
            if (aOldVer <= 6) {
                addAutoConnectHistoryWatchTable(aWritableDb);
                addBatteryLogHistoryWatchTable(aWritableDb);
            }
            if (aOldVer <= 7) {
                addTimeDataWatchTable(aWritableDb);
            }
            // Version 15 is also the limit for creating the watch connection log table further
            // down, so a file at 15 or lower gets both changes.
            if (aOldVer <= 15) {
                addWatchIdForCollectLogWatchTable(aWritableDb);
            }
            if (aOldVer <= 17) {
                addSendAdobeLocationAnalyticsTryCountWatchTable(aWritableDb);
            }
        }
        // Laptime and photo are created together when missing; otherwise only files at version 16
        // or lower still lack the target time and display type columns, which createLaptimeTable
        // already includes.
        if (aOldVer <= 3) {
            createLaptimeTable(aWritableDb);
            createPhotoTable(aWritableDb);
        } else if (aOldVer <= 16) {
            addTargetTimeAndDisplayTypeForLaptimeTable(aWritableDb);
        }
        // Same split for connection_history: created whole up to version 8, while a version 9 file
        // lacks only the three time zone columns.
        if (aOldVer <= 8) {
            createConnectionHistoryTable(aWritableDb);
        } else if (aOldVer <= 9) {
            addTzDataConnectionHistoryTable(aWritableDb);
        }
        // The accurate time log is created whole up to version 10; later files get only the
        // columns added after their version.
        if (aOldVer <= 10) {
            createAccurateTimeCollectLogTable(aWritableDb);
        } else {
            if (aOldVer <= 11) {
                addCacheLocDiffAccurateTimeCollectLogTable(aWritableDb);
            }
            if (aOldVer <= 12) {
                addCityNoAccurateTimeCollectLogTable(aWritableDb);
            }
            // The summer time and battery step goes through addColumnSafety, which checks each
            // column first, so a version 13 file that runs both this call and the next one adds
            // the three columns once and the second call finds them present.
            if (aOldVer <= 13) {
                addSummerTimeAndBatteryCollectLogTable(aWritableDb);
            }
            if (aOldVer <= 14) {
                addSummerTimeAndBatteryCollectLogTable(aWritableDb);
            }
        }
        // Created whole for any file at version 15 or lower; this table has no add-column step.
        if (aOldVer <= 15) {
            createWatchConnectionCollectLogTable(aWritableDb);
        }
        // Both of these tables are newer than every add step, so a file below the threshold simply
        // gets the table created.
        if (aOldVer <= 18) {
            createPairedWatchHistoryTable(aWritableDb);
        }
        if (aOldVer <= 19) {
            createAirDataDownloadLogTable(aWritableDb);
        }
    }

    /**
     * PACKAGE_NAME may be null, which insertOrUpdateAppControlInfo reads as an entry not yet bound
     * to a package; REGISTED_TIME is set only on the first insert and orders
     * getAppControlInfoList.
     */
    private static void createAppControlTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + AppControl.TABLE_NAME + "("
                + AppControl._ID + " INTEGER primary key autoincrement,"
                + AppControl.PACKAGE_NAME + " text,"
                + AppControl.APP_NAME + " text not null,"
                + AppControl.OWNER + " integer not null,"
                + AppControl.REGISTED_TIME + " integer not null"
                + ");");
    }

    /**
     * One row per paired watch, matched by DEVICE_ADDRESS in every read and write, though the
     * column carries no UNIQUE constraint. List-like settings are stored as joined text and the
     * battery history as one blob; the integer defaults fill rows when ALTER TABLE adds those
     * columns to a populated table or when an insert leaves them out.
     */
    private static void createPairedWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + PairedWatch.TABLE_NAME + "("
                + PairedWatch._ID + " INTEGER primary key autoincrement,"
                + PairedWatch.DEVICE_ADDRESS + " text not null,"
                + PairedWatch.DEVICE_NAME + " text not null,"
                + PairedWatch.NAME + " text not null,"
                + PairedWatch.WATCH_ID_FOR_COLLECT_LOG + " text,"
                + PairedWatch.CONNECTED_TIME + " integer not null,"
                + PairedWatch.BUTTON_1_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_2_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_3_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_4_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_5_FUNCTION + " integer not null,"
                + PairedWatch.WT_CITY_LIST + " text,"
                + PairedWatch.WT_EXTRA_CITY + " text,"
                + PairedWatch.AUTO_CONNECT_TIME + " integer not null default '-1',"
                + PairedWatch.AUTO_CONNECT_HISTORY + " text,"
                + PairedWatch.SEND_ADOBE_LOCATION_ANALYTICS_TRY_COUNT + " integer not null default '0',"
                + PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME + " integer not null default '0',"
                + PairedWatch.BATTERY_LOG_HISTORY + " blob,"
                + PairedWatch.TIME_DATA + " text"
                + ");");
    }

    /**
     * One row per recorded connection, keyed by the watch's device address rather than a
     * paired_watch id, so deletePairedWatch removes these rows by address itself. TZ_PROVIDER
     * defaults to the integer of TzProvider.UNKNOWN, which TzProvider.getTzProvider turns back
     * into the enum on read.
     */
    private static void createConnectionHistoryTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + ConnectionHistoryColumns.TABLE_NAME + "("
                + ConnectionHistoryColumns._ID + " INTEGER primary key autoincrement,"
                + ConnectionHistoryColumns.DEVICE_ADDRESS + " text not null,"
                + ConnectionHistoryColumns.TIME_PROVIDER + " integer not null,"
                + ConnectionHistoryColumns.TIME + " integer not null,"
                + ConnectionHistoryColumns.OFFSET + " integer not null,"
                + ConnectionHistoryColumns.KINDS + " integer not null,"
                + ConnectionHistoryColumns.TZ_OFFSET + " integer not null default '0',"
                + ConnectionHistoryColumns.DST_OFFSET + " integer not null default '0',"
                + ConnectionHistoryColumns.TZ_PROVIDER + " integer not null default '" + TzProvider.UNKNOWN.getValue() + "'"
                + ");");
    }

    /**
     * Log rows waiting to be sent; GTS_CURRENT_TIME_MILLIS is the column the to-send check and the
     * expiry delete compare. Columns that are also added by ALTER TABLE, such as CITY_NO,
     * CACHE_LOC_DIFF and the last three, carry defaults because SQLite refuses to add a NOT NULL
     * column without a non-null default.
     */
    private static void createAccurateTimeCollectLogTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + "("
                + AccurateTimeCollectLogColumns._ID + " INTEGER primary key autoincrement,"
                + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME + " text not null,"
                + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS + " integer not null,"
                + AccurateTimeCollectLogColumns.DEVICE_BRAND + " text,"
                + AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER + " text,"
                + AccurateTimeCollectLogColumns.DEVICE_MODEL + " text,"
                + AccurateTimeCollectLogColumns.OS_VERSION + " text not null,"
                + AccurateTimeCollectLogColumns.APP_NAME + " text not null,"
                + AccurateTimeCollectLogColumns.APP_VERSION + " text not null,"
                + AccurateTimeCollectLogColumns.GTS_UPDATE_REASON + " integer not null,"
                + AccurateTimeCollectLogColumns.SIM_OPERATOR + " text,"
                + AccurateTimeCollectLogColumns.NETWORK_TYPE + " integer,"
                + AccurateTimeCollectLogColumns.CONNECTION_TYPE + " integer,"
                + AccurateTimeCollectLogColumns.WIFI_LINK_SPEED + " integer,"
                + AccurateTimeCollectLogColumns.IS_AUTO_TIME + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.TIME_ZONE_ID + " text not null,"
                + AccurateTimeCollectLogColumns.CITY_NO + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.OS_DIFF + " text not null,"
                + AccurateTimeCollectLogColumns.LOCATION_PROVIDER + " integer not null,"
                + AccurateTimeCollectLogColumns.LOC_PAST_MINUTES + " integer not null,"
                + AccurateTimeCollectLogColumns.LOC_DIFF + " text not null,"
                + AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT + " integer not null,"
                + AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES + " integer not null,"
                + AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM + " integer not null,"
                + AccurateTimeCollectLogColumns.NTP1_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP1_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.NTP2_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP2_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.NTP3_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP3_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.NTP4_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP4_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.HAS_GPS_TIME + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.OS_TIME_OFFSET + " integer not null,"
                + AccurateTimeCollectLogColumns.CACHE_LOC_DIFF + " text not null default '',"
                + AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME + " integer not null default '-1',"
                + AccurateTimeCollectLogColumns.BATTERY_LEVEL + " integer not null default '-1',"
                + AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING + " integer not null default '-1'"
                + ");");
    }

    /**
     * Every field except the id and collect time is text, including numeric-looking values such as
     * battery level and RSSI, and getWatchConnectionCollectLogList reads them all back as strings.
     * COLLECT_TIME_MILLIS is the column the to-send check and the expiry delete compare.
     */
    private void createWatchConnectionCollectLogTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + "("
                + WatchConnectionCollectLogColumns._ID + " INTEGER primary key autoincrement,"
                + WatchConnectionCollectLogColumns.WATCH_ID + " text,"
                + WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS + " integer not null,"
                + WatchConnectionCollectLogColumns.CITY_NO + " text not null default '0',"
                + WatchConnectionCollectLogColumns.DEVICE_BRAND + " text,"
                + WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER + " text,"
                + WatchConnectionCollectLogColumns.DEVICE_MODEL + " text,"
                + WatchConnectionCollectLogColumns.OS_VERSION + " text not null,"
                + WatchConnectionCollectLogColumns.APP_NAME + " text not null,"
                + WatchConnectionCollectLogColumns.APP_VERSION + " text not null,"
                + WatchConnectionCollectLogColumns.SIM_OPERATOR + " text,"
                + WatchConnectionCollectLogColumns.NETWORK_TYPE + " text,"
                + WatchConnectionCollectLogColumns.CONNECTION_TYPE + " text,"
                + WatchConnectionCollectLogColumns.WIFI_LINK_SPEED + " text,"
                + WatchConnectionCollectLogColumns.AIRPLANE_MODE + " text,"
                + WatchConnectionCollectLogColumns.WIFI_STATE + " text,"
                + WatchConnectionCollectLogColumns.LOG_TYPE + " text,"
                + WatchConnectionCollectLogColumns.BATTERY_LEVEL + " text,"
                + WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING + " text,"
                + WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG + " text,"
                + WatchConnectionCollectLogColumns.APP_STATE + " text,"
                + WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG + " text,"
                + WatchConnectionCollectLogColumns.BLE_WATCH_MODEL + " text,"
                + WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE + " text,"
                + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE + " text,"
                + WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME + " text,"
                + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI0 + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI1 + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI2 + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI3 + " text"
                + ");");
    }

    /**
     * SQLite only lets ALTER TABLE add a NOT NULL column that has a non-null default, so -1 here
     * is both required and the value every existing row receives.
     */
    private static void addAutoConnectTimeWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.AUTO_CONNECT_TIME
                + " integer not null default '-1';");
    }

    /**
     * Existing rows receive 0, the default the NOT NULL column needs when it is added to a
     * populated table.
     */
    private static void addTransGoogleAnalyticsTimeWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME
                + " integer not null default '0';");
    }

    /**
     * Added as nullable text, so existing rows read back null, which getPairedWatchInfoList turns
     * into an empty history.
     */
    private static void addAutoConnectHistoryWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.AUTO_CONNECT_HISTORY + " text;");
    }

    /**
     * Nullable blob; existing rows hold null, which getPairedWatchInfoList treats as no battery
     * data at all.
     */
    private static void addBatteryLogHistoryWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.BATTERY_LOG_HISTORY + " blob;");
    }

    /**
     * Nullable text; a null value becomes an empty time data map on read.
     */
    private static void addTimeDataWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.TIME_DATA + " text;");
    }

    /**
     * Nullable text, so existing rows carry no collect-log id until insertOrUpdatePairedWatchInfo
     * writes one.
     */
    private static void addWatchIdForCollectLogWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.WATCH_ID_FOR_COLLECT_LOG + " text;");
    }

    /**
     * Existing rows start at a try count of 0 through the required default.
     */
    private static void addSendAdobeLocationAnalyticsTryCountWatchTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.SEND_ADOBE_LOCATION_ANALYTICS_TRY_COUNT
                + " integer not null default '0';");
    }

    /**
     * The pair DEVICE_TYPE and TIME identifies a lap for insert, update and delete, though the
     * schema does not enforce it; PHOTO_ID refers to a photo row with no foreign key, so
     * deleteLaptimeInfo removes that photo itself.
     */
    private static void createLaptimeTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + Laptime.TABLE_NAME + "("
                + Laptime._ID + " INTEGER primary key autoincrement,"
                + Laptime.DEVICE_TYPE + " text,"
                + Laptime.TIME + " text not null,"
                + Laptime.TITLE + " text,"
                + Laptime.DATA + " blob not null,"
                + Laptime.LENGTH + " integer not null,"
                + Laptime.LENGTH_UNIT + " text,"
                + Laptime.TARGET_TIME + " integer default '0',"
                + Laptime.DISPLAY_TYPE + " integer default '-1',"
                + Laptime.PHOTO_ID + " integer"
                + ");");
    }

    /**
     * Record of watches written through insertOrUpdatePairedWatchInfo; deletePairedWatch leaves it
     * alone, so an address stays listed here after its paired_watch row is gone.
     */
    private static void createPairedWatchHistoryTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + PairedWatchHistory.TABLE_NAME + "("
                + PairedWatchHistory._ID + " INTEGER primary key autoincrement,"
                + PairedWatchHistory.DEVICE_ADDRESS + " text not null,"
                + PairedWatchHistory.DEVICE_NAME + " text not null,"
                + PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG + " text"
                + ");");
    }

    /**
     * All three columns are integers stored as insertAirDataDownloadLog receives them; that method
     * also trims the table to 100 rows. The _id is autoincrement, so ids only grow and the lowest
     * one is the earliest row.
     */
    private static void createAirDataDownloadLogTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + AirDataDownloadLogColumns.TABLE_NAME + "("
                + AirDataDownloadLogColumns._ID + " INTEGER primary key autoincrement,"
                + AirDataDownloadLogColumns.DOWNLOAD_TIME_MILLIS + " integer not null,"
                + AirDataDownloadLogColumns.RESULT + " integer not null,"
                + AirDataDownloadLogColumns.TRIGGER + " integer not null"
                + ");");
    }

    /**
     * Two statements because SQLite's ALTER TABLE adds one column at a time; the defaults match
     * those in createLaptimeTable so migrated and new tables agree.
     */
    private void addTargetTimeAndDisplayTypeForLaptimeTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + Laptime.TABLE_NAME + " add " + Laptime.TARGET_TIME + " integer default '0';");
        aWritableDb.execSQL("ALTER TABLE " + Laptime.TABLE_NAME + " add " + Laptime.DISPLAY_TYPE + " integer default '-1';");
    }

    /**
     * Photos live as blobs in their own table so that a lap row only stores the photo id.
     */
    private static void createPhotoTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("CREATE TABLE " + Photo.TABLE_NAME + "("
                + Photo._ID + " INTEGER primary key autoincrement,"
                + Photo.DATA + " blob not null"
                + ");");
    }

    /**
     * One statement per column; existing history rows get zero offsets and the UNKNOWN provider
     * value through the required defaults.
     */
    private static void addTzDataConnectionHistoryTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + ConnectionHistoryColumns.TABLE_NAME + " add " + ConnectionHistoryColumns.TZ_OFFSET + " integer not null default '0';");
        aWritableDb.execSQL("ALTER TABLE " + ConnectionHistoryColumns.TABLE_NAME + " add " + ConnectionHistoryColumns.DST_OFFSET + " integer not null default '0';");
        aWritableDb.execSQL("ALTER TABLE " + ConnectionHistoryColumns.TABLE_NAME + " add " + ConnectionHistoryColumns.TZ_PROVIDER +
                " integer not null default '" + TzProvider.UNKNOWN.getValue() + "';");
    }

    /**
     * Existing rows get the column default, which a NOT NULL column added by ALTER TABLE needs.
     */
    private static void addCacheLocDiffAccurateTimeCollectLogTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add " + AccurateTimeCollectLogColumns.CACHE_LOC_DIFF + " text not null default '';");
    }

    /**
     * Existing rows get city number 0 through the required default.
     */
    private static void addCityNoAccurateTimeCollectLogTable(SQLiteDatabase aWritableDb) {
        aWritableDb.execSQL("ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add " + AccurateTimeCollectLogColumns.CITY_NO + " integer not null default '0';");
    }

    /**
     * Checks each column before adding it, so running this on a table that already has some or all
     * of the three columns adds only the missing ones instead of failing on a duplicate column.
     */
    private static void addSummerTimeAndBatteryCollectLogTable(SQLiteDatabase aWritableDb) {
        addColumnSafety(aWritableDb, AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME,
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add " + AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME + " integer not null default '-1';");
        addColumnSafety(aWritableDb, AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns.BATTERY_LEVEL,
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add " + AccurateTimeCollectLogColumns.BATTERY_LEVEL + " integer not null default '-1';");
        addColumnSafety(aWritableDb, AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING,
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add " + AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING + " integer not null default '-1';");
    }

    /**
     * Asks for at most one row with every column and looks the name up in the cursor's column
     * list. The column list exists even when the table has no rows, so an empty table still
     * answers correctly. Example: with battery_level present, getColumnIndex gives 0 or more and
     * the result is true; for a missing column it gives -1 and the result is false.
     */
    private static boolean hasColumn(SQLiteDatabase aWritableDb, String aTableName, String aColumn) {
        // Starts null so the finally block only closes a cursor that the query actually returned.
        Cursor c = null;
        boolean ret;
        try {
            // The last argument is the LIMIT, so at most one row is read just to learn the column
            // names.
            c = aWritableDb.query(aTableName, null, null, null, null, null, null, "1");
            ret = (c.getColumnIndex(aColumn) >= 0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.d(Log.Tag.FILE, "hasColumn(" + aTableName + ", " + aColumn + ")=" + ret);
        return ret;
    }

    /**
     * The caller passes the full ALTER TABLE text; the table and column names are used only for
     * the check, so they must name the same column the SQL adds or the guard checks the wrong
     * thing.
     */
    private static void addColumnSafety(SQLiteDatabase aWritableDb, String aTableName, String aColumn, String aSql) {
        if (!hasColumn(aWritableDb, aTableName, aColumn)) {
            aWritableDb.execSQL(aSql);
        }
    }

    /**
     * Replaces the whole list: every row is deleted and the new entries are written with ids 1, 2,
     * 3 and so on in list order, all in one transaction, so a failure midway rolls back to the old
     * list instead of leaving it half written. An empty input leaves the table empty. The result
     * is always true; failures leave as exceptions.
     */
    public boolean saveMusicList(List<SoundListInfo> aMusicList) {
        Log.d(Log.Tag.FILE, "saveMusicList musicList=" + aMusicList);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(MusicList.TABLE_NAME, null, null);
            // The insert has no column list, so the three placeholders follow the table's column
            // order _id, uri, title, which the INDEX constants in MusicList mirror; bind positions
            // start at 1.
            SQLiteStatement stmt = db.compileStatement("insert into " + MusicList.TABLE_NAME + " values (?,?,?);");
            long id = 1;
            for (SoundListInfo info : aMusicList) {
                stmt.bindLong(MusicList.INDEX_ID, id);
                stmt.bindString(MusicList.INDEX_URI, info.getFileName());
                stmt.bindString(MusicList.INDEX_TITLE, info.getTitle());
                stmt.executeInsert();
                id++;
            }
            // Without this mark, endTransaction rolls everything back, the delete included.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Clears the caller's list first, then refills it in _id order, which is the order
     * saveMusicList wrote. Each entry also gets the configured default sound title, read from the
     * app config once before the loop.
     */
    public void loadMusicList(List<SoundListInfo> aOutMusicList) {
        SQLiteDatabase db = getReadableDatabase();
        aOutMusicList.clear();
        Cursor c = null;
        try {
            c = db.query(MusicList.TABLE_NAME, null, null, null, null, null,
                    MusicList._ID + " asc");
            int uriIdx = c.getColumnIndex(MusicList.URI);
            int titleIdx = c.getColumnIndex(MusicList.TITLE);
            GshockplusConfig config = mApplication.getConfig();
            while (c.moveToNext()) {
                String uri = c.getString(uriIdx);
                String title = c.getString(titleIdx);
                aOutMusicList.add(new SoundListInfo(title, uri, config.mDefaultSoundTitle));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads only address, description and enabled flag, so no password is decrypted here;
     * getMailAccountInfoList gives the full entries. Rows come back in _id order.
     */
    public List<MailAccountInfo> getMailAccountDescriptionList() {
        List<MailAccountInfo> list = new ArrayList<MailAccountInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(MailAccount.TABLE_NAME, new String[] {
                MailAccount.ADDRESS, MailAccount.DESCRIPTION, MailAccount.IS_ENABLED,
        }, null, null, null, null, MailAccount._ID + " asc");
        try {
            int idx1 = c.getColumnIndex(MailAccount.ADDRESS);
            int idx2 = c.getColumnIndex(MailAccount.DESCRIPTION);
            int idx3 = c.getColumnIndex(MailAccount.IS_ENABLED);
            while (c.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(c.getString(idx1));
                info.setDescription(c.getString(idx2));
                // Flags are stored as 0 or 1; any nonzero value reads as true.
                info.setIsEnabled(c.getInt(idx3) != 0);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Returns every account with its password passed through GshockplusUtil.decrypt and then
     * GshockplusUtil.toString. A row whose decrypt throws GeneralSecurityException is logged and
     * left out, so the list can be shorter than the table.
     */
    public List<MailAccountInfo> getMailAccountInfoList() {
        List<MailAccountInfo> list = new ArrayList<MailAccountInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(MailAccount.TABLE_NAME, null, null, null, null, null,
                MailAccount._ID + " asc");
        try {
            int idx0 = c.getColumnIndex(MailAccount.ADDRESS);
            int idx1 = c.getColumnIndex(MailAccount.ACCOUNT_NAME);
            int idx2 = c.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
            int idx3 = c.getColumnIndex(MailAccount.DESCRIPTION);
            int idx4 = c.getColumnIndex(MailAccount.SERVER_NAME);
            int idx5 = c.getColumnIndex(MailAccount.USE_SSL);
            int idx6 = c.getColumnIndex(MailAccount.SERVER_PORT);
            int idx7 = c.getColumnIndex(MailAccount.IS_IMAP);
            int idx8 = c.getColumnIndex(MailAccount.IS_ENABLED);
            int idx9 = c.getColumnIndex(MailAccount.NEWEST_DATA);
            while (c.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(c.getString(idx0));
                info.setAccountName(c.getString(idx1));
                byte[] decrypt;
                try {
                    decrypt = GshockplusUtil.decrypt(mApplication, c.getBlob(idx2));
                } catch (GeneralSecurityException e1) {
                    Log.w(Log.Tag.FILE, "failed to decrypt data.", e1);
                    // Skips only the rest of this row; the loop goes on with the next account.
                    continue;
                }
                info.setAccountPassword(GshockplusUtil.toString(decrypt));
                info.setDescription(c.getString(idx3));
                info.setServerName(c.getString(idx4));
                info.setUseSSL(c.getInt(idx5) != 0);
                info.setServerPort(c.getInt(idx6));
                info.setIsImap(c.getInt(idx7) != 0);
                info.setIsEnabled(c.getInt(idx8) != 0);
                info.setNewestData(c.getLong(idx9));
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Looks one account up by address. Returns null both when no row matches and when decrypting
     * the password fails, so the result alone does not tell those two cases apart.
     */
    public MailAccountInfo getMailAccountInfo(String aAddress) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(MailAccount.TABLE_NAME, null, MailAccount.ADDRESS
                + "=?", new String[] {aAddress}, null, null, null);
        try {
            if (c.moveToFirst()) {
                MailAccountInfo info = new MailAccountInfo();
                int idx0 = c.getColumnIndex(MailAccount.ADDRESS);
                int idx1 = c.getColumnIndex(MailAccount.ACCOUNT_NAME);
                int idx2 = c.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
                int idx3 = c.getColumnIndex(MailAccount.DESCRIPTION);
                int idx4 = c.getColumnIndex(MailAccount.SERVER_NAME);
                int idx5 = c.getColumnIndex(MailAccount.USE_SSL);
                int idx6 = c.getColumnIndex(MailAccount.SERVER_PORT);
                int idx7 = c.getColumnIndex(MailAccount.IS_IMAP);
                int idx8 = c.getColumnIndex(MailAccount.IS_ENABLED);
                int idx9 = c.getColumnIndex(MailAccount.NEWEST_DATA);
                info.setAddress(c.getString(idx0));
                info.setAccountName(c.getString(idx1));
                // A GeneralSecurityException here leaves through the catch below, which returns
                // null; the finally block still closes the cursor.
                info.setAccountPassword(GshockplusUtil.toString(GshockplusUtil.decrypt(
                        mApplication, c.getBlob(idx2))));
                info.setDescription(c.getString(idx3));
                info.setServerName(c.getString(idx4));
                info.setUseSSL(c.getInt(idx5) != 0);
                info.setServerPort(c.getInt(idx6));
                info.setIsImap(c.getInt(idx7) != 0);
                info.setIsEnabled(c.getInt(idx8) != 0);
                info.setNewestData(c.getLong(idx9));
                return info;
            }
        } catch (GeneralSecurityException e1) {
            Log.w(Log.Tag.FILE, "failed to decrypt data.", e1);
            return null;
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Writes the account by address: it first updates the row with that address and inserts only
     * when no row changed. A newest-data value of -1 is left out, so an update keeps the stored
     * value and an insert gets the column default of 0. If the password cannot be encrypted,
     * nothing is written. Example: saving a known address with newest-data -1 rewrites every
     * column except newest_data.
     */
    public void insertOrUpdateMailAccountInfo(MailAccountInfo aMailAccount) {
        Log.d(Log.Tag.FILE, "insertOrUpdateMailAccountInfo address="
                + aMailAccount.getAddress());
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put(MailAccount.ADDRESS, aMailAccount.getAddress());
            cv.put(MailAccount.ACCOUNT_NAME, aMailAccount.getAccountName());
            // The password text goes through GshockplusUtil.getBytes and then encrypt;
            // getMailAccountInfo reverses the steps with decrypt and toString.
            byte[] encrypt = GshockplusUtil.getBytes(aMailAccount
                    .getAccountPassword());
            cv.put(MailAccount.ACCOUNT_PASSWORD,
                    GshockplusUtil.encrypt(mApplication, encrypt));
            cv.put(MailAccount.DESCRIPTION, aMailAccount.getDescription());
            cv.put(MailAccount.SERVER_NAME, aMailAccount.getServerName());
            cv.put(MailAccount.USE_SSL, Integer.valueOf(aMailAccount.getUseSSL() ? 1 : 0));
            cv.put(MailAccount.SERVER_PORT, Integer.valueOf(aMailAccount.getServerPort()));
            cv.put(MailAccount.IS_IMAP, Integer.valueOf(aMailAccount.isImap() ? 1 : 0));
            cv.put(MailAccount.IS_ENABLED, Integer.valueOf(aMailAccount.isEnabled() ? 1 : 0));
            long newestData = aMailAccount.getNewestData();
            if (newestData != -1) {
                cv.put(MailAccount.NEWEST_DATA, Long.valueOf(newestData));
            }
        } catch (GeneralSecurityException e1) {
            Log.w(Log.Tag.FILE, "failed to encrypt data.", e1);
            return;
        }
        // update returns the number of changed rows; 0 means no account with this address exists
        // yet, so the same values are inserted instead.
        int count = db.update(MailAccount.TABLE_NAME, cv, MailAccount.ADDRESS
                + "=?", new String[] {aMailAccount.getAddress()});
        if (count == 0) {
            db.insert(MailAccount.TABLE_NAME, null, cv);
        }
    }

    /**
     * Deletes by address; an unknown address deletes nothing and raises no error.
     */
    public void deleteMailAccount(String aAddress) {
        Log.d(Log.Tag.FILE, "deleteMailAccount aAddress=" + aAddress);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(MailAccount.TABLE_NAME, MailAccount.ADDRESS + "=?",
                new String[] {aAddress});
    }

    /**
     * Changes only the enabled flag of the row with this address; nothing is inserted when the
     * address is unknown.
     */
    public void updateIsEnabledMailAccount(String aAddress, boolean isEnabled) {
        Log.d(Log.Tag.FILE, "updateIsEnabledMailAccount address=" + aAddress
                + ", isEnabled=" + isEnabled);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MailAccount.IS_ENABLED, Integer.valueOf(isEnabled ? 1 : 0));
        db.update(MailAccount.TABLE_NAME, cv, MailAccount.ADDRESS + "=?",
                new String[] {aAddress});
    }

    /**
     * Stores the value as given, -1 included, unlike insertOrUpdateMailAccountInfo, which treats
     * -1 as leave unchanged.
     */
    public void updateNewestDataMailAccount(String aAddress, long aNewestData) {
        Log.d(Log.Tag.FILE, "updateNewestDataMailAccount address=" + aAddress
                + ", newest-data=" + aNewestData);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MailAccount.NEWEST_DATA, Long.valueOf(aNewestData));
        db.update(MailAccount.TABLE_NAME, cv, MailAccount.ADDRESS + "=?",
                new String[] {aAddress});
    }

    /**
     * The list accepts duplicates, so an observer registered twice is called twice per change.
     */
    public void registerSnsContentObserver(SnsAccountObserver aObserver) {
        mSnsAccountObservers.add(aObserver);
    }

    /**
     * Removes one occurrence of the observer, matched by equals; removing an unknown observer does
     * nothing.
     */
    public void unregisterSnsContentObserver(SnsAccountObserver aObserver) {
        mSnsAccountObservers.remove(aObserver);
    }

    /**
     * Copies the list before the loop so an observer may register or unregister from inside
     * onAccountChanged without disturbing this pass. Only observers whose getTableName equals the
     * given name are called, and aTableName must not be null because equals is called on it.
     */
    private void notifyAccountChanged(String aTableName) {
        List<SnsAccountObserver> observers = new ArrayList<SnsAccountObserver>(
                mSnsAccountObservers);
        for (int i = 0; i < observers.size(); i++) {
            SnsAccountObserver observer = observers.get(i);
            if (aTableName.equals(observer.getTableName())) {
                observer.onAccountChanged();
            }
        }
    }

    /**
     * Reads every stored account with its token and secret; there is no ORDER BY, and an empty
     * table gives an empty list.
     */
    public List<TwitterAccountInfo> getTwitterAccountInfos() {
        List<TwitterAccountInfo> list = new ArrayList<TwitterAccountInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TwitterAccount.TABLE_NAME, null, null, null, null, null, null);
        try {
            if (c != null) {
                int idx0 = c.getColumnIndex(TwitterAccount.USER_ID);
                int idx1 = c.getColumnIndex(TwitterAccount.USER_NAME);
                int idx2 = c.getColumnIndex(TwitterAccount.ACCESS_TOKEN);
                int idx3 = c.getColumnIndex(TwitterAccount.ACCESS_TOKEN_SECRET);
                while (c.moveToNext()) {
                    TwitterAccountInfo info = new TwitterAccountInfo();
                    info.setUserId(c.getLong(idx0));
                    info.setUserName(c.getString(idx1));
                    info.setAccessToken(c.getString(idx2));
                    info.setAccessTokenSecret(c.getString(idx3));
                    list.add(info);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns only the user names, which are also what deleteSnsAccount deletes by.
     */
    public List<String> getTwitterAccountNames() {
        List<String> list = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TwitterAccount.TABLE_NAME, new String[] {TwitterAccount.USER_NAME}, null, null, null, null, null);
        try {
            if (c != null) {
                int idx0 = c.getColumnIndex(TwitterAccount.USER_NAME);
                while (c.moveToNext()) {
                    list.add(c.getString(idx0));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Looks the account up by numeric user id, written straight into the WHERE clause. Only the
     * user id and name are set on the result, and null comes back when no row matches.
     */
    public TwitterAccountInfo getTwitterAccountInfo(long aUserId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TwitterAccount.TABLE_NAME, new String[] {TwitterAccount.USER_ID, TwitterAccount.USER_NAME}, TwitterAccount.USER_ID + "=" + aUserId, null, null, null, null);
        try {
            TwitterAccountInfo info = null;
            if (c != null) {
                // The indexes come from the two-column projection and are looked up by name, so
                // the order of the projection does not matter.
                int idx0 = c.getColumnIndex(TwitterAccount.USER_NAME);
                int idx1 = c.getColumnIndex(TwitterAccount.USER_ID);
                if (c.moveToFirst()) {
                    info = new TwitterAccountInfo();
                    info.setUserName(c.getString(idx0));
                    info.setUserId(c.getLong(idx1));
                }
            }
            return info;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts one account and reports whether it was stored. A second account with the same user
     * id breaks the UNIQUE constraint: the exception is caught, id stays -1, no observer is told
     * and false comes back. On success the observers for this table are notified.
     */
    public boolean addTwitterAccount(TwitterAccountInfo aAcount) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt
                = db.compileStatement("insert into " + TwitterAccount.TABLE_NAME
                + " (" + TwitterAccount.USER_ID + ", " + TwitterAccount.USER_NAME + ", " + TwitterAccount.ACCESS_TOKEN + ", " + TwitterAccount.ACCESS_TOKEN_SECRET + ")"
                + " values (?,?,?,?);");
        // Starts at -1 so the result is false whenever executeInsert does not return normally.
        long id = -1;
        // The INDEX constants follow the column list written in the insert statement above, user
        // id, name, token, secret, not the table's column order.
        stmt.bindLong(TwitterAccount.INDEX_USER_ID, aAcount.getUserId());
        stmt.bindString(TwitterAccount.INDEX_USER_NAME, aAcount.getUserName());
        stmt.bindString(TwitterAccount.INDEX_ACCESS_TOKEN, aAcount.getAccessToken());
        stmt.bindString(TwitterAccount.INDEX_ACCESS_TOKEN_SECRET, aAcount.getAccessTokenSecret());
        try {
            id = stmt.executeInsert();
            notifyAccountChanged(TwitterAccount.TABLE_NAME);
        } catch (SQLiteConstraintException e) {
            Log.w(Log.Tag.FILE, "#addTwitterAccount " + e.toString());
        }
        return (id != -1);
    }

    /**
     * Renames the account whose user id matches; unlike add and delete, no observer is notified.
     */
    public boolean updateTwitterAccountName(long aUserId, String aUserName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TwitterAccount.USER_NAME, aUserName);
        return (db.update(TwitterAccount.TABLE_NAME, cv, TwitterAccount.USER_ID + "=" + aUserId, null) != -1);
    }

    /**
     * Same shape as getTwitterAccountInfos, with the user id read as text and the expire time as a
     * long.
     */
    public List<FacebookAccountInfo> getFacebookAccountInfos() {
        List<FacebookAccountInfo> list = new ArrayList<FacebookAccountInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(FacebookAccount.TABLE_NAME, null, null, null, null, null, null);
        try {
            if (c != null) {
                int idx0 = c.getColumnIndex(FacebookAccount.USER_ID);
                int idx1 = c.getColumnIndex(FacebookAccount.USER_NAME);
                int idx2 = c.getColumnIndex(FacebookAccount.ACCESS_TOKEN);
                int idx3 = c.getColumnIndex(FacebookAccount.EXPIRE_TIME);
                while (c.moveToNext()) {
                    FacebookAccountInfo info = new FacebookAccountInfo();
                    info.setUserId(c.getString(idx0));
                    info.setUserName(c.getString(idx1));
                    info.setAccessToken(c.getString(idx2));
                    info.setExpireTime(c.getLong(idx3));
                    list.add(info);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns only the names, the key deleteSnsAccount deletes by.
     */
    public List<String> getFacebookAccountNames() {
        List<String> list = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(FacebookAccount.TABLE_NAME, new String[] {FacebookAccount.USER_NAME}, null, null, null, null, null);
        try {
            if (c != null) {
                int idx0 = c.getColumnIndex(FacebookAccount.USER_NAME);
                while (c.moveToNext()) {
                    list.add(c.getString(idx0));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Matches the text user id through a bound argument; only the name and id are set on the
     * result, and null comes back when no row matches.
     */
    public FacebookAccountInfo getFacebookAccountInfo(String aUserId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(FacebookAccount.TABLE_NAME, new String[] {FacebookAccount.USER_ID, FacebookAccount.USER_NAME}, FacebookAccount.USER_ID + "=?", new String[] {aUserId}, null, null, null);
        try {
            FacebookAccountInfo info = null;
            if (c != null) {
                int idx0 = c.getColumnIndex(FacebookAccount.USER_NAME);
                int idx1 = c.getColumnIndex(FacebookAccount.USER_ID);
                if (c.moveToFirst()) {
                    info = new FacebookAccountInfo();
                    info.setUserName(c.getString(idx0));
                    info.setUserId(c.getString(idx1));
                }
            }
            return info;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Mirrors addTwitterAccount: a duplicate text user id fails the UNIQUE constraint, is caught
     * and yields false without notifying observers.
     */
    public boolean addFacebookAccount(FacebookAccountInfo aAcount) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt
                = db.compileStatement("insert into " + FacebookAccount.TABLE_NAME
                + " (" + FacebookAccount.USER_ID + ", " + FacebookAccount.USER_NAME + ", " + FacebookAccount.ACCESS_TOKEN + ", " + FacebookAccount.EXPIRE_TIME + ")"
                + " values (?,?,?,?);");
        long id = -1;
        // Bind positions follow this statement's column list, with the expire time bound as a long
        // at position 4.
        stmt.bindString(FacebookAccount.INDEX_USER_ID, aAcount.getUserId());
        stmt.bindString(FacebookAccount.INDEX_USER_NAME, aAcount.getUserName());
        stmt.bindString(FacebookAccount.INDEX_ACCESS_TOKEN, aAcount.getAccessToken());
        stmt.bindLong(FacebookAccount.INDEX_EXPIRE_TIME, aAcount.getExpireTime());
        try {
            id = stmt.executeInsert();
            notifyAccountChanged(FacebookAccount.TABLE_NAME);
        } catch (SQLiteConstraintException e) {
            Log.w(Log.Tag.FILE, "#addFacebookAccount " + e.toString());
        }
        return (id != -1);
    }

    /**
     * Renames by text user id; no observer is notified.
     */
    public boolean updateFacebookAccountName(String aUserId, String aUserName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FacebookAccount.USER_NAME, aUserName);
        return (db.update(FacebookAccount.TABLE_NAME, cv, FacebookAccount.USER_ID + "=?", new String[] {aUserId}) != -1);
    }

    /**
     * Works on either SNS table because both share the USER_NAME column from
     * SnsAccountBaseColumns, stored as account_name. Every row with that name is deleted, and the
     * observers for the table are told even when no row matched.
     */
    public void deleteSnsAccount(String aTableName, String aAccountName) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(aTableName, SnsAccountBaseColumns.USER_NAME + "=?", new String[] {aAccountName});
        notifyAccountChanged(aTableName);
    }

    /**
     * Returns entries oldest first by REGISTED_TIME, which insertOrUpdateAppControlInfo sets only
     * on insert, so editing an entry never moves it in the list.
     */
    public List<AppControlInfo> getAppControlInfoList() {
        List<AppControlInfo> list = new ArrayList<AppControlInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(AppControl.TABLE_NAME, null, null, null, null, null, AppControl.REGISTED_TIME + " asc");
        try {
            int idx0 = c.getColumnIndex(AppControl.PACKAGE_NAME);
            int idx1 = c.getColumnIndex(AppControl.APP_NAME);
            int idx2 = c.getColumnIndex(AppControl.OWNER);
            while (c.moveToNext()) {
                AppControlInfo info = new AppControlInfo();
                info.setPackageName(c.getString(idx0));
                info.setAppName(c.getString(idx1));
                info.setOwner(c.getInt(idx2));
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Returns the first row with this app name, or null when there is none.
     */
    public AppControlInfo getAppControlInfo(String aAppName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(AppControl.TABLE_NAME, null, AppControl.APP_NAME + "=?", new String[] {aAppName}, null, null, null);
        try {
            if (c.moveToFirst()) {
                int idx0 = c.getColumnIndex(AppControl.PACKAGE_NAME);
                int idx1 = c.getColumnIndex(AppControl.APP_NAME);
                int idx2 = c.getColumnIndex(AppControl.OWNER);
                AppControlInfo info = new AppControlInfo();
                info.setPackageName(c.getString(idx0));
                info.setAppName(c.getString(idx1));
                info.setOwner(c.getInt(idx2));
                return info;
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Saves an entry keyed by app name. If one exists and the new package is null, nothing changes
     * and true is returned; a stored null package lets the new package be written. Example: stored
     * package null for Mail with owner 1, then pkg.a with owner 2 updates both; a later call with
     * pkg.b for Mail returns false.
     */
    public boolean insertOrUpdateAppControlInfo(AppControlInfo aAppControlInfo) {
        Log.d(Log.Tag.FILE, "insertOrUpdateAppControlInfo appName=" + aAppControlInfo.getAppName());
        String packageName = aAppControlInfo.getPackageName();
        String appName = aAppControlInfo.getAppName();
        int owner = aAppControlInfo.getOwner();
        AppControlInfo oldInfo = getAppControlInfo(appName);
        if (oldInfo != null) {
            // A null package for a known app name leaves the stored entry as it is and still
            // counts as success.
            if (packageName == null) {
                return true;
            }
            // an entry already bound to another package is left untouched
            String oldPackageName = oldInfo.getPackageName();
            if (oldPackageName != null && !oldPackageName.equals(packageName)) {
                return false;
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(AppControl.PACKAGE_NAME, packageName);
        cv.put(AppControl.APP_NAME, appName);
        cv.put(AppControl.OWNER, owner);
        // Tries the update first; the registration time is added only for the insert, taken from
        // TimeCorrectInfo, so an update never changes it.
        int count = db.update(AppControl.TABLE_NAME, cv, AppControl.APP_NAME + "=?", new String[] {appName});
        if (count == 0) {
            cv.put(AppControl.REGISTED_TIME, TimeCorrectInfo.getInstance().currentTimeMillis());
            db.insert(AppControl.TABLE_NAME, null, cv);
        }
        return true;
    }

    /**
     * Removes every entry with this app name.
     */
    public void deleteAppControl(String aAppName) {
        Log.d(Log.Tag.FILE, "deleteAppControl appName=" + aAppName);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(AppControl.TABLE_NAME, AppControl.APP_NAME + "=?", new String[] {aAppName});
    }

    /**
     * Rebuilds each paired watch from its row. Without a Bluetooth adapter it returns an empty
     * list before opening the database, since every WatchInfo needs a BluetoothDevice from the
     * adapter. Text columns are split on LIST_SEPARATOR, the battery blob is unpacked and the time
     * data is parsed into a SparseLongArray, undoing the formats insertOrUpdatePairedWatchInfo
     * writes.
     */
    public List<WatchInfo> getPairedWatchInfoList() {
        List<WatchInfo> list = new ArrayList<WatchInfo>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return list;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(PairedWatch.TABLE_NAME, null, null, null, null, null, null);
        try {
            int idx0 = c.getColumnIndex(PairedWatch._ID);
            int idx1 = c.getColumnIndex(PairedWatch.DEVICE_ADDRESS);
            int idx2 = c.getColumnIndex(PairedWatch.DEVICE_NAME);
            int idx3 = c.getColumnIndex(PairedWatch.NAME);
            int idx4 = c.getColumnIndex(PairedWatch.WATCH_ID_FOR_COLLECT_LOG);
            int idx5 = c.getColumnIndex(PairedWatch.CONNECTED_TIME);
            int idx6 = c.getColumnIndex(PairedWatch.BUTTON_1_FUNCTION);
            int idx7 = c.getColumnIndex(PairedWatch.BUTTON_2_FUNCTION);
            int idx8 = c.getColumnIndex(PairedWatch.BUTTON_3_FUNCTION);
            int idx9 = c.getColumnIndex(PairedWatch.BUTTON_4_FUNCTION);
            int idx10 = c.getColumnIndex(PairedWatch.BUTTON_5_FUNCTION);
            int idx11 = c.getColumnIndex(PairedWatch.WT_CITY_LIST);
            int idx12 = c.getColumnIndex(PairedWatch.WT_EXTRA_CITY);
            int idx13 = c.getColumnIndex(PairedWatch.AUTO_CONNECT_TIME);
            int idx14 = c.getColumnIndex(PairedWatch.AUTO_CONNECT_HISTORY);
            int idx15 = c.getColumnIndex(PairedWatch.SEND_ADOBE_LOCATION_ANALYTICS_TRY_COUNT);
            int idx16 = c.getColumnIndex(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME);
            int idx17 = c.getColumnIndex(PairedWatch.BATTERY_LOG_HISTORY);
            int idx18 = c.getColumnIndex(PairedWatch.TIME_DATA);
            while (c.moveToNext()) {
                long id = c.getLong(idx0);
                String address = c.getString(idx1);
                String deviceName = c.getString(idx2);
                String name = c.getString(idx3);
                String watchIdForCollectLog = c.getString(idx4);
                long connectedTime = c.getLong(idx5);
                int button1Function = c.getInt(idx6);
                int button2Function = c.getInt(idx7);
                int button3Function = c.getInt(idx8);
                int button4Function = c.getInt(idx9);
                int button5Function = c.getInt(idx10);
                String srcWTCityList = c.getString(idx11);
                String[] orgWTCityList;
                // A null column becomes an empty array, so the later loops have nothing to do; the
                // same holds for the history and time data columns below.
                if (srcWTCityList == null) {
                    orgWTCityList = new String[0];
                } else {
                    orgWTCityList = TextUtils.split(srcWTCityList, PairedWatch.LIST_SEPARATOR);
                }
                String wtExtraCity = c.getString(idx12);
                int autoConnectTime = c.getInt(idx13);
                String srcAutoConnectHistory = c.getString(idx14);
                String[] autoConnectHistory;
                if (srcAutoConnectHistory == null) {
                    autoConnectHistory = new String[0];
                } else {
                    autoConnectHistory = TextUtils.split(srcAutoConnectHistory, PairedWatch.LIST_SEPARATOR);
                }
                int sendAdobeLocationAnalyticsTryCount = c.getInt(idx15);
                long transGoogleAnalyticsTime = c.getLong(idx16);
                byte[] batteryLogHistory = c.getBlob(idx17);
                String srcTimeData = c.getString(idx18);
                String[] timeDataKeyValueList;
                if (srcTimeData == null) {
                    timeDataKeyValueList = new String[0];
                } else {
                    timeDataKeyValueList = TextUtils.split(srcTimeData, PairedWatch.LIST_SEPARATOR);
                }
                // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for an address
                // not in valid form, so rows must hold addresses as the device reported them; a
                // null device is logged and the row is skipped.
                BluetoothDevice device = adapter.getRemoteDevice(address);
                if (device == null) {
                    Log.w(Log.Tag.OTHER, "device is null. address=" + address);
                    continue;
                }
                WatchInfo info = new WatchInfo(device, deviceName);
                info.setId(id);
                info.setDeviceName(deviceName);
                info.setName(name);
                info.setWatchIdForCollectLog(watchIdForCollectLog);
                info.setConnectedTime(connectedTime);
                info.setButtonFunction(WatchInfo.Button.BUTTON1, WatchInfo.ButtonFunction.getButtonFunction(button1Function));
                info.setButtonFunction(WatchInfo.Button.BUTTON2, WatchInfo.ButtonFunction.getButtonFunction(button2Function));
                info.setButtonFunction(WatchInfo.Button.BUTTON3, WatchInfo.ButtonFunction.getButtonFunction(button3Function));
                info.setButtonFunction(WatchInfo.Button.BUTTON4, WatchInfo.ButtonFunction.getButtonFunction(button4Function));
                info.setButtonFunction(WatchInfo.Button.BUTTON5, WatchInfo.ButtonFunction.getButtonFunction(button5Function));
                List<String> wtCityList = new ArrayList<String>();
                for (String srcWTCity : orgWTCityList) {
                    String wtCity;
                    // A favorite was saved with WT_CITY_LIST_FAVORITE_SUFFIX appended; the
                    // substring drops exactly one trailing character, matching the one-character
                    // suffix. Example: A;B* yields the cities A and B with B marked favorite. Each
                    // name then passes through CityInfo.replaceToStringIfNeeded.
                    if (srcWTCity.endsWith(PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX)) {
                        wtCity = CityInfo.replaceToStringIfNeeded(srcWTCity.substring(0, srcWTCity.length() - 1));
                        info.setFavoriteWTCity(wtCity, true);
                    } else {
                        wtCity = CityInfo.replaceToStringIfNeeded(srcWTCity);
                    }
                    wtCityList.add(wtCity);
                }
                info.setWTCityList(wtCityList);
                info.setWTExtraCity(CityInfo.replaceToStringIfNeeded(wtExtraCity));
                info.setAutoConnectTime(autoConnectTime);
                info.setAutoConnectHistory(Arrays.asList(autoConnectHistory));
                info.setSendAdobeLocationAnalyticsTryCount(sendAdobeLocationAnalyticsTryCount);
                info.setTransGoogleAnalyticsTime(transGoogleAnalyticsTime);
                // The first byte is the latest battery value and the rest is the history. Example:
                // bytes 7, 3, 4 give latest 7 and history 3, 4; a single byte sets only the latest
                // value, and a null or empty blob sets neither.
                if (batteryLogHistory != null && batteryLogHistory.length > 0) {
                    info.setBatteryLogLatest(batteryLogHistory[0]);
                    if (batteryLogHistory.length > 1) {
                        info.setBatteryLogHistory(Arrays.copyOfRange(batteryLogHistory, 1, batteryLogHistory.length));
                    }
                }
                SparseLongArray timeData = new SparseLongArray();
                // Each entry holds a key and a value joined by KEY_VALUE_SEPARATOR. Example:
                // 3/1000;5/2000 maps key 3 to 1000 and key 5 to 2000. An entry that does not split
                // into exactly two parts, or whose parts are not numbers, is skipped instead of
                // failing the whole row.
                for (String keyValue : timeDataKeyValueList) {
                    String[] split = TextUtils.split(keyValue, PairedWatch.KEY_VALUE_SEPARATOR);
                    if (split.length != 2) {
                        continue;
                    }
                    try {
                        timeData.put(Integer.valueOf(split[0]), Long.valueOf(split[1]));
                    } catch (NumberFormatException e) {
                        Log.w(Log.Tag.FILE, "catch:", e);
                    }
                }
                info.setTimeData(timeData);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Saves a watch by device address: updates the matching row and, when none matched, inserts
     * one, but only if a device name is present because device_name is NOT NULL. A null address
     * returns false before the database is touched; otherwise the result is true even when no row
     * was written. After the address check it always refreshes the paired watch history as well.
     */
    public boolean insertOrUpdatePairedWatchInfo(WatchInfo aWatchInfo) {
        String address = aWatchInfo.getDevice().getAddress();
        String deviceName = aWatchInfo.getDeviceName();
        Log.d(Log.Tag.FILE, "insertOrUpdatePairedWatchInfo deviceAddress=" + address);
        if (address == null) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(PairedWatch.DEVICE_ADDRESS, address);
        // Leaving an empty name out of the values keeps the stored name on update instead of
        // overwriting it.
        if (!TextUtils.isEmpty(deviceName)) {
            cv.put(PairedWatch.DEVICE_NAME, deviceName);
        }
        cv.put(PairedWatch.NAME, aWatchInfo.getName());
        cv.put(PairedWatch.WATCH_ID_FOR_COLLECT_LOG, aWatchInfo.getWatchIdForCollectLog());
        cv.put(PairedWatch.CONNECTED_TIME, aWatchInfo.getConnectedTime());
        cv.put(PairedWatch.BUTTON_1_FUNCTION, aWatchInfo.getButtonFunction(WatchInfo.Button.BUTTON1).getValue());
        cv.put(PairedWatch.BUTTON_2_FUNCTION, aWatchInfo.getButtonFunction(WatchInfo.Button.BUTTON2).getValue());
        cv.put(PairedWatch.BUTTON_3_FUNCTION, aWatchInfo.getButtonFunction(WatchInfo.Button.BUTTON3).getValue());
        cv.put(PairedWatch.BUTTON_4_FUNCTION, aWatchInfo.getButtonFunction(WatchInfo.Button.BUTTON4).getValue());
        cv.put(PairedWatch.BUTTON_5_FUNCTION, aWatchInfo.getButtonFunction(WatchInfo.Button.BUTTON5).getValue());
        List<String> wtCityList = aWatchInfo.getWTCityList();
        // Favorites are marked by appending WT_CITY_LIST_FAVORITE_SUFFIX before the join;
        // getPairedWatchInfoList strips the suffix again on read.
        for (int i = 0; i < wtCityList.size(); i++) {
            String wtCity = wtCityList.get(i);
            if (aWatchInfo.isFavoriteWTCity(wtCity)) {
                wtCityList.set(i, wtCity + PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX);
            }
        }
        String wtCityListString = TextUtils.join(PairedWatch.LIST_SEPARATOR, wtCityList);
        cv.put(PairedWatch.WT_CITY_LIST, wtCityListString);
        cv.put(PairedWatch.WT_EXTRA_CITY, aWatchInfo.getWTExtraCity());
        cv.put(PairedWatch.AUTO_CONNECT_TIME, aWatchInfo.getAutoConnectTime());
        String autoConnectHistory = TextUtils.join(PairedWatch.LIST_SEPARATOR, aWatchInfo.getAutoConnectHistory());
        cv.put(PairedWatch.AUTO_CONNECT_HISTORY, autoConnectHistory);
        cv.put(PairedWatch.SEND_ADOBE_LOCATION_ANALYTICS_TRY_COUNT, aWatchInfo.getSendAdobeLocationAnalyticsTryCount());
        cv.put(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME, aWatchInfo.getTransGoogleAnalyticsTime());
        byte[] historyArry = aWatchInfo.getBatteryLogHistory();
        // Packs the latest value in front of the history so one blob holds both. Example: latest 7
        // with history 3, 4 is stored as 7, 3, 4. getBatteryLogHistory must not return null here,
        // since its length is read.
        byte[] batteryLogHistory = new byte[1 + historyArry.length];
        batteryLogHistory[0] = aWatchInfo.getBatteryLogLatest();
        System.arraycopy(historyArry, 0, batteryLogHistory, 1, historyArry.length);
        cv.put(PairedWatch.BATTERY_LOG_HISTORY, batteryLogHistory);
        SparseLongArray timeData = aWatchInfo.getTimeData();
        List<String> keyValueList = new ArrayList<String>();
        // Writes each entry as key, separator, value and joins the entries with LIST_SEPARATOR in
        // SparseLongArray's ascending key order. Example: key 3 to 1000 and key 5 to 2000 become
        // 3/1000;5/2000.
        for (int i = 0; i < timeData.size(); i++) {
            keyValueList.add(String.valueOf(timeData.keyAt(i)) + PairedWatch.KEY_VALUE_SEPARATOR + String.valueOf(timeData.valueAt(i)));
        }
        String timeDataString = TextUtils.join(PairedWatch.LIST_SEPARATOR, keyValueList);
        cv.put(PairedWatch.TIME_DATA, timeDataString);
        int count = db.update(PairedWatch.TABLE_NAME, cv, PairedWatch.DEVICE_ADDRESS + "=?", new String[] {address});
        // When the update matched no row and the name is empty, nothing is stored and the
        // WatchInfo keeps its id; on insert it receives the new row id, or -1 when the insert
        // fails.
        if (count == 0 && !TextUtils.isEmpty(deviceName)) {
            long id = db.insert(PairedWatch.TABLE_NAME, null, cv);
            aWatchInfo.setId(id);
        }
        // Runs whether or not paired_watch was written, so the history table keeps address, name
        // and collect-log id in step.
        insertOrUpdatePairedWatchHistory(aWatchInfo);
        return true;
    }

    /**
     * Removes the watch row and its connection history by address and sets the WatchInfo id to -1.
     * The paired watch history row stays.
     */
    public void deletePairedWatch(WatchInfo aWatchInfo) {
        String address = aWatchInfo.getDevice().getAddress();
        Log.d(Log.Tag.FILE, "deletePairedWatch deviceAddress=" + address);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(PairedWatch.TABLE_NAME, PairedWatch.DEVICE_ADDRESS + "=?", new String[] {address});
        aWatchInfo.setId(-1);
        deleteConnectionHistory(aWatchInfo);
    }

    /**
     * Lists every address in the history table, with only device, name and collect-log id set;
     * like getPairedWatchInfoList it returns an empty list when there is no Bluetooth adapter.
     */
    public List<WatchInfo> getPairedWatchHistoryInfoList() {
        List<WatchInfo> list = new ArrayList<WatchInfo>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return list;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(PairedWatchHistory.TABLE_NAME, null, null, null, null, null, null);
        try {
            int idx0 = c.getColumnIndex(PairedWatchHistory.DEVICE_ADDRESS);
            int idx1 = c.getColumnIndex(PairedWatchHistory.DEVICE_NAME);
            int idx2 = c.getColumnIndex(PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG);
            while (c.moveToNext()) {
                String address = c.getString(idx0);
                String deviceName = c.getString(idx1);
                String watchIdForCollectLog = c.getString(idx2);
                BluetoothDevice device = adapter.getRemoteDevice(address);
                if (device == null) {
                    Log.w(Log.Tag.OTHER, "device is null. address=" + address);
                    continue;
                }
                WatchInfo info = new WatchInfo(device, deviceName);
                info.setDeviceName(deviceName);
                info.setWatchIdForCollectLog(watchIdForCollectLog);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Writes the address, the collect-log watch id and, when non-empty, the device name, matched by address. A new row
     * needs the name, because device_name is NOT NULL.
     */
    private void insertOrUpdatePairedWatchHistory(WatchInfo aWatchInfo) {
        String address = aWatchInfo.getDevice().getAddress();
        String deviceName = aWatchInfo.getDeviceName();
        Log.d(Log.Tag.FILE, "insertOrUpdatePairedWatchHistory deviceAddress=" + address);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(PairedWatchHistory.DEVICE_ADDRESS, address);
        cv.put(PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG, aWatchInfo.getWatchIdForCollectLog());
        if (!TextUtils.isEmpty(deviceName)) {
            cv.put(PairedWatchHistory.DEVICE_NAME, deviceName);
        }
        int count = db.update(PairedWatchHistory.TABLE_NAME, cv, PairedWatchHistory.DEVICE_ADDRESS + "=?", new String[] {address});
        if (count == 0 && !TextUtils.isEmpty(deviceName)) {
            db.insert(PairedWatchHistory.TABLE_NAME, null, cv);
        }
    }

    /**
     * Returns the stored connections for this watch's address, turning the stored integers back
     * into TimeProvider and TzProvider through their lookup methods; no ORDER BY is given.
     */
    public List<ConnectionHistory> getConnectionHistoryList(WatchInfo aWatchInfo) {
        List<ConnectionHistory> list = new ArrayList<ConnectionHistory>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c
                = db.query(ConnectionHistoryColumns.TABLE_NAME, null, ConnectionHistoryColumns.DEVICE_ADDRESS + "=?", new String[] {aWatchInfo.getDevice().getAddress()}, null, null, null);
        try {
            int idx0 = c.getColumnIndex(ConnectionHistoryColumns.TIME_PROVIDER);
            int idx1 = c.getColumnIndex(ConnectionHistoryColumns.TIME);
            int idx2 = c.getColumnIndex(ConnectionHistoryColumns.OFFSET);
            int idx3 = c.getColumnIndex(ConnectionHistoryColumns.KINDS);
            int idx4 = c.getColumnIndex(ConnectionHistoryColumns.TZ_OFFSET);
            int idx5 = c.getColumnIndex(ConnectionHistoryColumns.DST_OFFSET);
            int idx6 = c.getColumnIndex(ConnectionHistoryColumns.TZ_PROVIDER);
            while (c.moveToNext()) {
                int timeProviderVal = c.getInt(idx0);
                long time = c.getLong(idx1);
                long offset = c.getLong(idx2);
                int kinds = c.getInt(idx3);
                int tzOffset = c.getInt(idx4);
                int dstOffset = c.getInt(idx5);
                int tzProviderVal = c.getInt(idx6);
                GtsTime gtsTime = new GtsTime(TimeProvider.getTimeProvider(timeProviderVal), time, offset);
                TzProvider tzProvider = TzProvider.getTzProvider(tzProviderVal);
                list.add(new ConnectionHistory(gtsTime, kinds, tzOffset, dstOffset, tzProvider));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Adds one row per call and never merges with an existing one; the providers are stored as
     * their integer values. Returns true without looking at the insert result.
     */
    public boolean insertConnectionHistory(WatchInfo aWatchInfo, ConnectionHistory aConnectionHistory) {
        Log.d(Log.Tag.FILE, "insertConnectionHistory info=" + aWatchInfo
                + ", history=" + aConnectionHistory);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ConnectionHistoryColumns.DEVICE_ADDRESS, aWatchInfo.getDevice().getAddress());
        GtsTime gtsTime = aConnectionHistory.getGtsTime();
        cv.put(ConnectionHistoryColumns.TIME_PROVIDER, gtsTime.getTimeProvider().getValue());
        cv.put(ConnectionHistoryColumns.TIME, gtsTime.getTime());
        cv.put(ConnectionHistoryColumns.OFFSET, gtsTime.getOffset());
        cv.put(ConnectionHistoryColumns.KINDS, aConnectionHistory.getKinds());
        cv.put(ConnectionHistoryColumns.TZ_OFFSET, aConnectionHistory.getTimeZoneInMinute());
        cv.put(ConnectionHistoryColumns.DST_OFFSET, aConnectionHistory.getDstOffsetInMinute());
        cv.put(ConnectionHistoryColumns.TZ_PROVIDER, aConnectionHistory.getTzProvider().getValue());
        db.insert(ConnectionHistoryColumns.TABLE_NAME, null, cv);
        return true;
    }

    /**
     * Called from deletePairedWatch; removes every connection row for the address.
     */
    private void deleteConnectionHistory(WatchInfo aWatchInfo) {
        Log.d(Log.Tag.FILE, "deleteConnectionHistory info=" + aWatchInfo);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(ConnectionHistoryColumns.TABLE_NAME, ConnectionHistoryColumns.DEVICE_ADDRESS + "=?", new String[] {aWatchInfo.getDevice().getAddress()});
    }

    /**
     * A null device type reads laps of every type; otherwise only rows whose stored type equals
     * aDeviceType.toString() are read.
     */
    public List<LaptimeInfo> getLaptimeInfoList(DeviceType aDeviceType) {
        List<LaptimeInfo> list = new ArrayList<LaptimeInfo>();
        SQLiteDatabase db = getReadableDatabase();
        String selection = null;
        String[] selectionArgs = null;
        if (aDeviceType != null) {
            selection = Laptime.DEVICE_TYPE + "=?";
            selectionArgs = new String[] {aDeviceType.toString()};
        }
        Cursor c = db.query(Laptime.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        try {
            int idx0 = c.getColumnIndex(Laptime.TITLE);
            int idx1 = c.getColumnIndex(Laptime.DATA);
            int idx2 = c.getColumnIndex(Laptime.LENGTH);
            int idx3 = c.getColumnIndex(Laptime.LENGTH_UNIT);
            int idx4 = c.getColumnIndex(Laptime.TARGET_TIME);
            int idx5 = c.getColumnIndex(Laptime.DISPLAY_TYPE);
            int idx6 = c.getColumnIndex(Laptime.PHOTO_ID);
            while (c.moveToNext()) {
                String laptimeTitle = c.getString(idx0);
                byte[] laptimeData = c.getBlob(idx1);
                int laptimeLength = c.getInt(idx2);
                String laptimeLengthUnit = c.getString(idx3);
                int targetTime = c.getInt(idx4);
                int displayType = c.getInt(idx5);
                long photoId = c.getLong(idx6);
                LaptimeInfo laptimeInfo = new LaptimeInfo(aDeviceType, laptimeData, false);
                laptimeInfo.setTitle(laptimeTitle);
                laptimeInfo.setLength(laptimeLength);
                laptimeInfo.setLengthUnit(laptimeLengthUnit);
                laptimeInfo.setTargetTime(targetTime);
                laptimeInfo.setDisplayType(displayType);
                laptimeInfo.setPhotoId(photoId);
                list.add(laptimeInfo);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Refuses a lap whose device type and time are already stored, returning false without
     * writing; otherwise inserts it and returns true. getDeviceType() must not return null, since
     * toString is called on it.
     */
    public boolean insertLaptimeInfo(LaptimeInfo aLaptimeInfo) {
        Log.d(Log.Tag.FILE, "insertLaptimeInfo title=" + aLaptimeInfo.getTitle());
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(Laptime.TABLE_NAME, null, Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?", new String[] {aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()}, null, null, null);
        try {
            if (c.moveToFirst()) {
                Log.d(Log.Tag.FILE, "insertLaptimeInfo already registered. time=" + aLaptimeInfo.getTime());
                return false;
            }
        } finally {
            c.close();
        }
        ContentValues cv = new ContentValues();
        cv.put(Laptime.DEVICE_TYPE, aLaptimeInfo.getDeviceType().toString());
        cv.put(Laptime.TIME, aLaptimeInfo.getTime());
        cv.put(Laptime.TITLE, aLaptimeInfo.getTitle());
        cv.put(Laptime.DATA, aLaptimeInfo.getData());
        cv.put(Laptime.LENGTH, aLaptimeInfo.getLength());
        cv.put(Laptime.LENGTH_UNIT, aLaptimeInfo.getLengthUnit());
        cv.put(Laptime.TARGET_TIME, aLaptimeInfo.getTargetTime());
        cv.put(Laptime.DISPLAY_TYPE, aLaptimeInfo.getDisplayType());
        cv.put(Laptime.PHOTO_ID, aLaptimeInfo.getPhotoId());
        db.insert(Laptime.TABLE_NAME, null, cv);
        return true;
    }

    /**
     * Finds the row by device type and time, which this method never changes, and rewrites every
     * other field; nothing is inserted when no row matches.
     */
    public void updateLaptimeInfo(LaptimeInfo aLaptimeInfo) {
        Log.d(Log.Tag.FILE, "updateLaptimeInfo title=" + aLaptimeInfo.getTitle());
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(Laptime.TITLE, aLaptimeInfo.getTitle());
        cv.put(Laptime.DATA, aLaptimeInfo.getData());
        cv.put(Laptime.LENGTH, aLaptimeInfo.getLength());
        cv.put(Laptime.LENGTH_UNIT, aLaptimeInfo.getLengthUnit());
        cv.put(Laptime.TARGET_TIME, aLaptimeInfo.getTargetTime());
        cv.put(Laptime.DISPLAY_TYPE, aLaptimeInfo.getDisplayType());
        cv.put(Laptime.PHOTO_ID, aLaptimeInfo.getPhotoId());
        db.update(Laptime.TABLE_NAME, cv, Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?", new String[] {aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()});
    }

    /**
     * Deletes the lap by device type and time, then its photo when the photo id is 0 or more; a
     * negative id skips the photo delete.
     */
    public void deleteLaptimeInfo(LaptimeInfo aLaptimeInfo) {
        Log.d(Log.Tag.FILE, "deleteLaptimeInfo title=" + aLaptimeInfo.getTitle());
        SQLiteDatabase db = getWritableDatabase();
        db.delete(Laptime.TABLE_NAME, Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?", new String[] {aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()});
        long photoId = aLaptimeInfo.getPhotoId();
        if (photoId >= 0) {
            deletePhoto(photoId);
        }
    }

    /**
     * Returns the photo blob or null when no row has this id. The id is bound as text and still
     * matches the integer key, because SQLite applies the column's integer affinity to a compared
     * value that has none.
     */
    public byte[] getPhoto(long aId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(Photo.TABLE_NAME, null, Photo._ID + "=?", new String[] {String.valueOf(aId)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getBlob(c.getColumnIndex(Photo.DATA));
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the new row id, which a lap then keeps as its photo id; SQLiteDatabase.insert gives
     * -1 on failure. aData must not be null, since its length is logged.
     */
    public long insertPhoto(byte[] aData) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(Photo.DATA, aData);
        long id = db.insert(Photo.TABLE_NAME, null, cv);
        Log.d(Log.Tag.FILE, "insertPhoto id=" + id + ", size=" + aData.length);
        return id;
    }

    public void deletePhoto(long aId) {
        Log.d(Log.Tag.FILE, "deletePhoto id=" + aId);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(Photo.TABLE_NAME, Photo._ID + "=?", new String[] {String.valueOf(aId)});
    }

    /**
     * Copies every field of the log object into one row and returns the new row id, or -1 when the
     * insert fails. Boolean fields are stored as 1 or 0, which getAccurateTimeCollectLogList reads
     * back with getInt != 0.
     */
    public long insertAccurateTimeCollectLog(AccurateTimeCollectLogInfo aAccurateTimeCollectLogInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME, aAccurateTimeCollectLogInfo.mGtsCurrentTime);
        cv.put(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS, aAccurateTimeCollectLogInfo.mGtsCurrentTimeMillis);
        cv.put(AccurateTimeCollectLogColumns.DEVICE_BRAND, aAccurateTimeCollectLogInfo.mDeviceBrand);
        cv.put(AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER, aAccurateTimeCollectLogInfo.mDeviceManufacturer);
        cv.put(AccurateTimeCollectLogColumns.DEVICE_MODEL, aAccurateTimeCollectLogInfo.mDeviceModel);
        cv.put(AccurateTimeCollectLogColumns.OS_VERSION, aAccurateTimeCollectLogInfo.mOSVersion);
        cv.put(AccurateTimeCollectLogColumns.APP_NAME, aAccurateTimeCollectLogInfo.mAppName);
        cv.put(AccurateTimeCollectLogColumns.APP_VERSION, aAccurateTimeCollectLogInfo.mAppVersion);
        cv.put(AccurateTimeCollectLogColumns.GTS_UPDATE_REASON, aAccurateTimeCollectLogInfo.mGtsUpdateReason);
        cv.put(AccurateTimeCollectLogColumns.SIM_OPERATOR, aAccurateTimeCollectLogInfo.mSimOperator);
        cv.put(AccurateTimeCollectLogColumns.NETWORK_TYPE, aAccurateTimeCollectLogInfo.mNetworkType);
        cv.put(AccurateTimeCollectLogColumns.CONNECTION_TYPE, aAccurateTimeCollectLogInfo.mConnectionType);
        cv.put(AccurateTimeCollectLogColumns.WIFI_LINK_SPEED, aAccurateTimeCollectLogInfo.mWiFiLinkSpeed);
        cv.put(AccurateTimeCollectLogColumns.IS_AUTO_TIME, aAccurateTimeCollectLogInfo.mIsAutoTime);
        cv.put(AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE, aAccurateTimeCollectLogInfo.mIsAutoTimeZone);
        cv.put(AccurateTimeCollectLogColumns.TIME_ZONE_ID, aAccurateTimeCollectLogInfo.mTimeZoneID);
        cv.put(AccurateTimeCollectLogColumns.CITY_NO, aAccurateTimeCollectLogInfo.mCityNo);
        cv.put(AccurateTimeCollectLogColumns.OS_DIFF, aAccurateTimeCollectLogInfo.mOSDiff);
        cv.put(AccurateTimeCollectLogColumns.LOCATION_PROVIDER, aAccurateTimeCollectLogInfo.mLocationProvider);
        cv.put(AccurateTimeCollectLogColumns.LOC_PAST_MINUTES, aAccurateTimeCollectLogInfo.mLocPastMinutes);
        cv.put(AccurateTimeCollectLogColumns.LOC_DIFF, aAccurateTimeCollectLogInfo.mLocDiff);
        cv.put(AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT, aAccurateTimeCollectLogInfo.mGtsUpdateResult);
        cv.put(AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES, aAccurateTimeCollectLogInfo.mOffsetPastMinutes);
        cv.put(AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM, aAccurateTimeCollectLogInfo.mNtpDataListNum);
        cv.put(AccurateTimeCollectLogColumns.NTP1_RTT, aAccurateTimeCollectLogInfo.mNtp1Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP1_STRATUM, aAccurateTimeCollectLogInfo.mNtp1Stratum);
        cv.put(AccurateTimeCollectLogColumns.NTP2_RTT, aAccurateTimeCollectLogInfo.mNtp2Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP2_STRATUM, aAccurateTimeCollectLogInfo.mNtp2Stratum);
        cv.put(AccurateTimeCollectLogColumns.NTP3_RTT, aAccurateTimeCollectLogInfo.mNtp3Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP3_STRATUM, aAccurateTimeCollectLogInfo.mNtp3Stratum);
        cv.put(AccurateTimeCollectLogColumns.NTP4_RTT, aAccurateTimeCollectLogInfo.mNtp4Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP4_STRATUM, aAccurateTimeCollectLogInfo.mNtp4Stratum);
        cv.put(AccurateTimeCollectLogColumns.HAS_GPS_TIME, aAccurateTimeCollectLogInfo.mHasGpsTime);
        cv.put(AccurateTimeCollectLogColumns.OS_TIME_OFFSET, aAccurateTimeCollectLogInfo.mOSTimeOffset);
        cv.put(AccurateTimeCollectLogColumns.CACHE_LOC_DIFF, aAccurateTimeCollectLogInfo.mCacheLocDiff);
        cv.put(AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME, aAccurateTimeCollectLogInfo.mIsGtsCurrentSummerTime);
        cv.put(AccurateTimeCollectLogColumns.BATTERY_LEVEL, aAccurateTimeCollectLogInfo.mBatteryLevel);
        cv.put(AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING, aAccurateTimeCollectLogInfo.mIsBatteryCharging);
        long id = db.insert(AccurateTimeCollectLogColumns.TABLE_NAME, null, cv);
        Log.d(Log.Tag.FILE, "insertAccurateTimeCollectLog id=" + id);
        return id;
    }

    /**
     * True when at least one row is older than the threshold, by a strict less-than on
     * GTS_CURRENT_TIME_MILLIS; the bound string compares as a number through the column's integer
     * affinity. Example: with a threshold of 1000, a row at 999 counts and a row at 1000 does not.
     */
    public boolean hasAccurateTimeCollectLogToSend(long aThresholdTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(AccurateTimeCollectLogColumns.TABLE_NAME, null, AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS + "<?", new String[] {String.valueOf(aThresholdTime)}, null, null, null);
        try {
            boolean ret = c.moveToFirst();
            Log.d(Log.Tag.FILE, "hasAccurateTimeCollectLogToSend aThresholdTime=" + aThresholdTime + ". ret=" + ret);
            return ret;
        } finally {
            c.close();
        }
    }

    /**
     * Reads back every stored row with its _id in mId, which deleteAccurateTimeCollectLog takes to
     * remove that row once it has been handled.
     */
    public List<AccurateTimeCollectLogInfo> getAccurateTimeCollectLogList() {
        List<AccurateTimeCollectLogInfo> list = new ArrayList<AccurateTimeCollectLogInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(AccurateTimeCollectLogColumns.TABLE_NAME, null, null, null, null, null, null);
        try {
            int idx0 = c.getColumnIndex(AccurateTimeCollectLogColumns._ID);
            int idx1 = c.getColumnIndex(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME);
            int idx2 = c.getColumnIndex(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS);
            int idx3 = c.getColumnIndex(AccurateTimeCollectLogColumns.DEVICE_BRAND);
            int idx4 = c.getColumnIndex(AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER);
            int idx5 = c.getColumnIndex(AccurateTimeCollectLogColumns.DEVICE_MODEL);
            int idx6 = c.getColumnIndex(AccurateTimeCollectLogColumns.OS_VERSION);
            int idx7 = c.getColumnIndex(AccurateTimeCollectLogColumns.APP_NAME);
            int idx8 = c.getColumnIndex(AccurateTimeCollectLogColumns.APP_VERSION);
            int idx9 = c.getColumnIndex(AccurateTimeCollectLogColumns.GTS_UPDATE_REASON);
            int idx10 = c.getColumnIndex(AccurateTimeCollectLogColumns.SIM_OPERATOR);
            int idx11 = c.getColumnIndex(AccurateTimeCollectLogColumns.NETWORK_TYPE);
            int idx12 = c.getColumnIndex(AccurateTimeCollectLogColumns.CONNECTION_TYPE);
            int idx13 = c.getColumnIndex(AccurateTimeCollectLogColumns.WIFI_LINK_SPEED);
            int idx14 = c.getColumnIndex(AccurateTimeCollectLogColumns.IS_AUTO_TIME);
            int idx15 = c.getColumnIndex(AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE);
            int idx16 = c.getColumnIndex(AccurateTimeCollectLogColumns.TIME_ZONE_ID);
            int idx17 = c.getColumnIndex(AccurateTimeCollectLogColumns.CITY_NO);
            int idx18 = c.getColumnIndex(AccurateTimeCollectLogColumns.OS_DIFF);
            int idx19 = c.getColumnIndex(AccurateTimeCollectLogColumns.LOCATION_PROVIDER);
            int idx20 = c.getColumnIndex(AccurateTimeCollectLogColumns.LOC_PAST_MINUTES);
            int idx21 = c.getColumnIndex(AccurateTimeCollectLogColumns.LOC_DIFF);
            int idx22 = c.getColumnIndex(AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT);
            int idx23 = c.getColumnIndex(AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES);
            int idx24 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM);
            int idx25 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP1_RTT);
            int idx26 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP1_STRATUM);
            int idx27 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP2_RTT);
            int idx28 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP2_STRATUM);
            int idx29 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP3_RTT);
            int idx30 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP3_STRATUM);
            int idx31 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP4_RTT);
            int idx32 = c.getColumnIndex(AccurateTimeCollectLogColumns.NTP4_STRATUM);
            int idx33 = c.getColumnIndex(AccurateTimeCollectLogColumns.HAS_GPS_TIME);
            int idx34 = c.getColumnIndex(AccurateTimeCollectLogColumns.OS_TIME_OFFSET);
            int idx35 = c.getColumnIndex(AccurateTimeCollectLogColumns.CACHE_LOC_DIFF);
            int idx36 = c.getColumnIndex(AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME);
            int idx37 = c.getColumnIndex(AccurateTimeCollectLogColumns.BATTERY_LEVEL);
            int idx38 = c.getColumnIndex(AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING);
            while (c.moveToNext()) {
                AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
                info.mId = c.getLong(idx0);
                info.mGtsCurrentTimeMillis = c.getLong(idx2);
                info.mGtsCurrentTime = c.getString(idx1);
                info.mDeviceBrand = c.getString(idx3);
                info.mDeviceManufacturer = c.getString(idx4);
                info.mDeviceModel = c.getString(idx5);
                info.mOSVersion = c.getString(idx6);
                info.mAppName = c.getString(idx7);
                info.mAppVersion = c.getString(idx8);
                info.mGtsUpdateReason = c.getInt(idx9);
                info.mSimOperator = c.getString(idx10);
                info.mNetworkType = c.getInt(idx11);
                info.mConnectionType = c.getInt(idx12);
                info.mWiFiLinkSpeed = c.getInt(idx13);
                info.mIsAutoTime = (c.getInt(idx14) != 0);
                info.mIsAutoTimeZone = (c.getInt(idx15) != 0);
                info.mTimeZoneID = c.getString(idx16);
                info.mCityNo = c.getInt(idx17);
                info.mOSDiff = c.getString(idx18);
                info.mLocationProvider = c.getInt(idx19);
                info.mLocPastMinutes = c.getLong(idx20);
                info.mLocDiff = c.getString(idx21);
                info.mGtsUpdateResult = c.getInt(idx22);
                info.mOffsetPastMinutes = c.getLong(idx23);
                info.mNtpDataListNum = c.getInt(idx24);
                info.mNtp1Rtt = c.getLong(idx25);
                info.mNtp1Stratum = c.getInt(idx26);
                info.mNtp2Rtt = c.getLong(idx27);
                info.mNtp2Stratum = c.getInt(idx28);
                info.mNtp3Rtt = c.getLong(idx29);
                info.mNtp3Stratum = c.getInt(idx30);
                info.mNtp4Rtt = c.getLong(idx31);
                info.mNtp4Stratum = c.getInt(idx32);
                info.mHasGpsTime = (c.getInt(idx33) != 0);
                info.mOSTimeOffset = c.getLong(idx34);
                info.mCacheLocDiff = c.getString(idx35);
                info.mIsGtsCurrentSummerTime = c.getInt(idx36);
                info.mBatteryLevel = c.getInt(idx37);
                info.mIsBatteryCharging = c.getInt(idx38);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Deletes one row by id; the deleted count is logged, 0 when the id no longer exists.
     */
    public void deleteAccurateTimeCollectLog(long aId) {
        SQLiteDatabase db = getWritableDatabase();
        int deleteCount = db.delete(AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns._ID + "=?", new String[] {String.valueOf(aId)});
        Log.d(Log.Tag.FILE, "deleteAccurateTimeCollectLog id=" + aId + " => deleted rows=" + deleteCount);
    }

    /**
     * Deletes every row older than the given time with the same strict less-than as
     * hasAccurateTimeCollectLogToSend, so a row at exactly aExpireTime stays.
     */
    public void deleteAccurateTimeCollectLogExpired(long aExpireTime) {
        SQLiteDatabase db = getWritableDatabase();
        int deleteCount = db.delete(AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS + "<?", new String[] {String.valueOf(aExpireTime)});
        Log.d(Log.Tag.FILE, "deleteAccurateTimeCollectLogExpired aExpireTime=" + aExpireTime + " => deleted rows=" + deleteCount);
    }

    /**
     * Same pattern as insertAccurateTimeCollectLog for the connection log: every field except the
     * collect time goes into a text column, and the new row id or -1 is returned.
     */
    public long insertWatchConnectionCollectLog(WatchConnectionCollectLogInfo aWatchConnectionCollectLogInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(WatchConnectionCollectLogColumns.WATCH_ID, aWatchConnectionCollectLogInfo.mWatchId);
        cv.put(WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS, aWatchConnectionCollectLogInfo.mCollectTimeMillis);
        cv.put(WatchConnectionCollectLogColumns.CITY_NO, aWatchConnectionCollectLogInfo.mCityNo);
        cv.put(WatchConnectionCollectLogColumns.DEVICE_BRAND, aWatchConnectionCollectLogInfo.mDeviceBrand);
        cv.put(WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER, aWatchConnectionCollectLogInfo.mDeviceManufacturer);
        cv.put(WatchConnectionCollectLogColumns.DEVICE_MODEL, aWatchConnectionCollectLogInfo.mDeviceModel);
        cv.put(WatchConnectionCollectLogColumns.OS_VERSION, aWatchConnectionCollectLogInfo.mOSVersion);
        cv.put(WatchConnectionCollectLogColumns.APP_NAME, aWatchConnectionCollectLogInfo.mAppName);
        cv.put(WatchConnectionCollectLogColumns.APP_VERSION, aWatchConnectionCollectLogInfo.mAppVersion);
        cv.put(WatchConnectionCollectLogColumns.SIM_OPERATOR, aWatchConnectionCollectLogInfo.mSimOperator);
        cv.put(WatchConnectionCollectLogColumns.NETWORK_TYPE, aWatchConnectionCollectLogInfo.mNetworkType);
        cv.put(WatchConnectionCollectLogColumns.CONNECTION_TYPE, aWatchConnectionCollectLogInfo.mConnectionType);
        cv.put(WatchConnectionCollectLogColumns.WIFI_LINK_SPEED, aWatchConnectionCollectLogInfo.mWiFiLinkSpeed);
        cv.put(WatchConnectionCollectLogColumns.AIRPLANE_MODE, aWatchConnectionCollectLogInfo.mAirplaneMode);
        cv.put(WatchConnectionCollectLogColumns.WIFI_STATE, aWatchConnectionCollectLogInfo.mWiFiState);
        cv.put(WatchConnectionCollectLogColumns.LOG_TYPE, aWatchConnectionCollectLogInfo.mLogType);
        cv.put(WatchConnectionCollectLogColumns.BATTERY_LEVEL, aWatchConnectionCollectLogInfo.mBatteryLevel);
        cv.put(WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING, aWatchConnectionCollectLogInfo.mIsBatteryCharging);
        cv.put(WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG, aWatchConnectionCollectLogInfo.mClearOSPairingFlag);
        cv.put(WatchConnectionCollectLogColumns.APP_STATE, aWatchConnectionCollectLogInfo.mAppState);
        cv.put(WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG, aWatchConnectionCollectLogInfo.mClearAppPairingFlag);
        cv.put(WatchConnectionCollectLogColumns.BLE_WATCH_MODEL, aWatchConnectionCollectLogInfo.mBLEWatchModel);
        cv.put(WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE, aWatchConnectionCollectLogInfo.mBLEConnectType);
        cv.put(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE, aWatchConnectionCollectLogInfo.mBLEDisconnectedState);
        cv.put(WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME, aWatchConnectionCollectLogInfo.mBLEConnectionTime);
        cv.put(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON, aWatchConnectionCollectLogInfo.mBLEDisconnectedReason);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI0, aWatchConnectionCollectLogInfo.mBLERssi0);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI1, aWatchConnectionCollectLogInfo.mBLERssi1);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI2, aWatchConnectionCollectLogInfo.mBLERssi2);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI3, aWatchConnectionCollectLogInfo.mBLERssi3);
        long id = db.insert(WatchConnectionCollectLogColumns.TABLE_NAME, null, cv);
        Log.e(Log.Tag.FILE, "insertWatchConnectionCollectLog id=" + id);
        return id;
    }

    /**
     * Strict less-than on COLLECT_TIME_MILLIS: with a threshold of 5000, a row at 4999 counts and
     * a row at 5000 does not.
     */
    public boolean hasWatchConnectionCollectLogToSend(long aThresholdTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(WatchConnectionCollectLogColumns.TABLE_NAME, null, WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS + "<?", new String[] {String.valueOf(aThresholdTime)}, null, null, null);
        try {
            boolean ret = c.moveToFirst();
            Log.d(Log.Tag.FILE, "hasWatchConnectionCollectLogToSend aThresholdTime=" + aThresholdTime + ". ret=" + ret);
            return ret;
        } finally {
            c.close();
        }
    }

    /**
     * Reads every stored connection log row, all fields as strings apart from id and time; mId
     * lets the row be deleted by deleteWatchConnectionCollectLog afterwards.
     */
    public List<WatchConnectionCollectLogInfo> getWatchConnectionCollectLogList() {
        List<WatchConnectionCollectLogInfo> list = new ArrayList<WatchConnectionCollectLogInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(WatchConnectionCollectLogColumns.TABLE_NAME, null, null, null, null, null, null);
        try {
            int idx0 = c.getColumnIndex(WatchConnectionCollectLogColumns._ID);
            int idx1 = c.getColumnIndex(WatchConnectionCollectLogColumns.WATCH_ID);
            int idx2 = c.getColumnIndex(WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS);
            int idx3 = c.getColumnIndex(WatchConnectionCollectLogColumns.CITY_NO);
            int idx4 = c.getColumnIndex(WatchConnectionCollectLogColumns.DEVICE_BRAND);
            int idx5 = c.getColumnIndex(WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER);
            int idx6 = c.getColumnIndex(WatchConnectionCollectLogColumns.DEVICE_MODEL);
            int idx7 = c.getColumnIndex(WatchConnectionCollectLogColumns.OS_VERSION);
            int idx8 = c.getColumnIndex(WatchConnectionCollectLogColumns.APP_NAME);
            int idx9 = c.getColumnIndex(WatchConnectionCollectLogColumns.APP_VERSION);
            int idx10 = c.getColumnIndex(WatchConnectionCollectLogColumns.SIM_OPERATOR);
            int idx11 = c.getColumnIndex(WatchConnectionCollectLogColumns.NETWORK_TYPE);
            int idx12 = c.getColumnIndex(WatchConnectionCollectLogColumns.CONNECTION_TYPE);
            int idx13 = c.getColumnIndex(WatchConnectionCollectLogColumns.WIFI_LINK_SPEED);
            int idx14 = c.getColumnIndex(WatchConnectionCollectLogColumns.AIRPLANE_MODE);
            int idx15 = c.getColumnIndex(WatchConnectionCollectLogColumns.WIFI_STATE);
            int idx16 = c.getColumnIndex(WatchConnectionCollectLogColumns.LOG_TYPE);
            int idx17 = c.getColumnIndex(WatchConnectionCollectLogColumns.BATTERY_LEVEL);
            int idx18 = c.getColumnIndex(WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING);
            int idx19 = c.getColumnIndex(WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG);
            int idx20 = c.getColumnIndex(WatchConnectionCollectLogColumns.APP_STATE);
            int idx21 = c.getColumnIndex(WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG);
            int idx22 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_WATCH_MODEL);
            int idx23 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE);
            int idx24 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE);
            int idx25 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME);
            int idx26 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON);
            int idx27 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI0);
            int idx28 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI1);
            int idx29 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI2);
            int idx30 = c.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI3);
            while (c.moveToNext()) {
                WatchConnectionCollectLogInfo info = new WatchConnectionCollectLogInfo();
                info.mId = c.getLong(idx0);
                info.mWatchId = c.getString(idx1);
                // The time is read back through setCollectTime, while
                // insertWatchConnectionCollectLog wrote the mCollectTimeMillis field directly.
                info.setCollectTime(c.getLong(idx2));
                info.mCityNo = c.getString(idx3);
                info.mDeviceBrand = c.getString(idx4);
                info.mDeviceManufacturer = c.getString(idx5);
                info.mDeviceModel = c.getString(idx6);
                info.mOSVersion = c.getString(idx7);
                info.mAppName = c.getString(idx8);
                info.mAppVersion = c.getString(idx9);
                info.mSimOperator = c.getString(idx10);
                info.mNetworkType = c.getString(idx11);
                info.mConnectionType = c.getString(idx12);
                info.mWiFiLinkSpeed = c.getString(idx13);
                info.mAirplaneMode = c.getString(idx14);
                info.mWiFiState = c.getString(idx15);
                info.mLogType = c.getString(idx16);
                info.mBatteryLevel = c.getString(idx17);
                info.mIsBatteryCharging = c.getString(idx18);
                info.mClearOSPairingFlag = c.getString(idx19);
                info.mAppState = c.getString(idx20);
                info.mClearAppPairingFlag = c.getString(idx21);
                info.mBLEWatchModel = c.getString(idx22);
                info.mBLEConnectType = c.getString(idx23);
                info.mBLEDisconnectedState = c.getString(idx24);
                info.mBLEConnectionTime = c.getString(idx25);
                info.mBLEDisconnectedReason = c.getString(idx26);
                info.mBLERssi0 = c.getString(idx27);
                info.mBLERssi1 = c.getString(idx28);
                info.mBLERssi2 = c.getString(idx29);
                info.mBLERssi3 = c.getString(idx30);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Deletes one row by id and logs how many rows went, 0 when the id is already gone.
     */
    public void deleteWatchConnectionCollectLog(long aId) {
        SQLiteDatabase db = getWritableDatabase();
        int deleteCount = db.delete(WatchConnectionCollectLogColumns.TABLE_NAME, WatchConnectionCollectLogColumns._ID + "=?", new String[] {String.valueOf(aId)});
        Log.d(Log.Tag.FILE, "deleteWatchConnectionCollectLog id=" + aId + " => deleted rows=" + deleteCount);
    }

    /**
     * A row at exactly aExpireTime stays, matching the strict comparison in
     * hasWatchConnectionCollectLogToSend.
     */
    public void deleteWatchConnectionCollectLogExpired(long aExpireTime) {
        SQLiteDatabase db = getWritableDatabase();
        int deleteCount = db.delete(WatchConnectionCollectLogColumns.TABLE_NAME, WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS + "<?", new String[] {String.valueOf(aExpireTime)});
        Log.d(Log.Tag.FILE, "deleteWatchConnectionCollectLogExpired aExpireTime=" + aExpireTime + " => deleted rows=" + deleteCount);
    }

    /**
     * Adds one log row, then keeps the table from growing past 100 rows by deleting the row with
     * the lowest _id. Only one row is removed per insert, so the table settles at 100 once it
     * reaches that size. Example: with 100 rows stored, the insert makes 101, the count exceeds
     * 100 and the earliest row is deleted, leaving 100.
     */
    public void insertAirDataDownloadLog(long aDownloadTimeMillis, int aResult, int aTrigger) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(AirDataDownloadLogColumns.DOWNLOAD_TIME_MILLIS, aDownloadTimeMillis);
        cv.put(AirDataDownloadLogColumns.RESULT, aResult);
        cv.put(AirDataDownloadLogColumns.TRIGGER, aTrigger);
        Cursor c = null;
        db.insert(AirDataDownloadLogColumns.TABLE_NAME, null, cv);
        try {
            // Only ids are fetched, in ascending order; the autoincrement key never reuses a
            // smaller id, so the first row is the earliest insert.
            c = db.query(AirDataDownloadLogColumns.TABLE_NAME, new String[] {AirDataDownloadLogColumns._ID}, null, null, null, null,
                    AirDataDownloadLogColumns._ID + " asc");
            // once more than 100 logs are stored, drop the oldest one
            if (c.getCount() > 100) {
                // Column 0 is _id, the only column requested.
                c.moveToFirst();
                long oldestId = c.getLong(0);
                db.delete(AirDataDownloadLogColumns.TABLE_NAME, AirDataDownloadLogColumns._ID + "=?", new String[] {String.valueOf(oldestId)});
                Log.d(Log.Tag.FILE, "insertAirDataDownloadLog: deleted oldest log id=" + oldestId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.d(Log.Tag.FILE, "insertAirDataDownloadLog: time=" + aDownloadTimeMillis + " result=" + aResult + " trigger=" + aTrigger);
    }

    /**
     * Returns every log sorted by the stored download time, newest first, rather than by insert
     * order.
     */
    public List<AirDataDownloadLogEntry> getAirDataDownloadLogs() {
        List<AirDataDownloadLogEntry> list = new ArrayList<AirDataDownloadLogEntry>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(AirDataDownloadLogColumns.TABLE_NAME, null, null, null, null, null,
                    AirDataDownloadLogColumns.DOWNLOAD_TIME_MILLIS + " desc");
            int idx0 = c.getColumnIndex(AirDataDownloadLogColumns.DOWNLOAD_TIME_MILLIS);
            int idx1 = c.getColumnIndex(AirDataDownloadLogColumns.RESULT);
            int idx2 = c.getColumnIndex(AirDataDownloadLogColumns.TRIGGER);
            while (c.moveToNext()) {
                long downloadTimeMillis = c.getLong(idx0);
                int result = c.getInt(idx1);
                int trigger = c.getInt(idx2);
                list.add(new AirDataDownloadLogEntry(downloadTimeMillis, result, trigger));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Value object returned by getAirDataDownloadLogs; its result and trigger constants have the
     * same values as those in AirDataDownloadLogColumns.
     */
    public static class AirDataDownloadLogEntry {
        public static final int RESULT_SUCCESS_UPDATE = 0;
        public static final int RESULT_SUCCESS_NO_UPDATE = 1;
        public static final int RESULT_FAILED = 2;

        public static final int TRIGGER_MANUAL = 0;
        public static final int TRIGGER_WORKER_SCHEDULED = 1;
        public static final int TRIGGER_WORKER_RETRY = 2;

        public final long downloadTimeMillis;
        public final int result;
        public final int trigger;

        public AirDataDownloadLogEntry(long downloadTimeMillis, int result, int trigger) {
            this.downloadTimeMillis = downloadTimeMillis;
            this.result = result;
            this.trigger = trigger;
        }
    }

    /**
     * The INDEX constants are 1-based bind positions that must match the column order _id, uri,
     * title in the CREATE statement, because saveMusicList inserts without a column list.
     */
    private static final class MusicList implements BaseColumns {
        public static final String TABLE_NAME = "music_list";
        public static final String URI = "uri";
        public static final String TITLE = "title";
        public static final int INDEX_ID = 1;
        public static final int INDEX_URI = 2;
        public static final int INDEX_TITLE = 3;
    }

    /**
     * These strings are the names stored in the database file, so changing one does not rename the
     * column in existing files and breaks reads and writes against them.
     */
    private static final class MailAccount implements BaseColumns {
        public static final String TABLE_NAME = "mail_account";
        public static final String ADDRESS = "address";
        public static final String ACCOUNT_NAME = "account_name";
        public static final String ACCOUNT_PASSWORD = "account_password";
        public static final String DESCRIPTION = "description";
        public static final String SERVER_NAME = "server_name";
        public static final String USE_SSL = "use_ssl";
        public static final String SERVER_PORT = "server_port";
        public static final String IS_IMAP = "is_imap";
        public static final String IS_ENABLED = "is_enabled";
        public static final String NEWEST_DATA = "newest_data";
    }

    /**
     * Columns shared by both SNS tables, which lets deleteSnsAccount delete by name in either one;
     * USER_NAME is stored as the column account_name.
     */
    private static class SnsAccountBaseColumns {
        public static final String USER_ID = "user_id";
        public static final String USER_NAME = "account_name";
        public static final String ACCESS_TOKEN = "oauth_access_token";
    }

    /**
     * The INDEX constants are bind positions for the column list in addTwitterAccount's insert
     * statement, not positions in the table.
     */
    public static final class TwitterAccount extends SnsAccountBaseColumns implements BaseColumns {
        public static final String TABLE_NAME = "twitter_account";
        public static final String ACCESS_TOKEN_SECRET = "oauth_access_token_secret";
        public static final int INDEX_USER_ID = 1;
        public static final int INDEX_USER_NAME = 2;
        public static final int INDEX_ACCESS_TOKEN = 3;
        public static final int INDEX_ACCESS_TOKEN_SECRET = 4;
    }

    /**
     * Bind positions for the column list in addFacebookAccount's insert, with EXPIRE_TIME last.
     */
    public static final class FacebookAccount extends SnsAccountBaseColumns implements BaseColumns {
        public static final String TABLE_NAME = "facebook_account";
        public static final String EXPIRE_TIME = "expire_time";
        public static final int INDEX_USER_ID = 1;
        public static final int INDEX_USER_NAME = 2;
        public static final int INDEX_ACCESS_TOKEN = 3;
        public static final int INDEX_EXPIRE_TIME = 4;
    }

    /**
     * REGISTED_TIME is spelled this way in the stored schema too, so the string must stay as it
     * is.
     */
    private static final class AppControl implements BaseColumns {
        public static final String TABLE_NAME = "app_control";
        public static final String PACKAGE_NAME = "package_name";
        public static final String APP_NAME = "app_name";
        public static final String OWNER = "owner";
        public static final String REGISTED_TIME = "registed_time";
    }

    /**
     * Column names plus the separators for the joined text columns; LIST_SEPARATOR splits the city
     * list, the auto-connect history and the time data, KEY_VALUE_SEPARATOR splits each time data
     * entry and the suffix marks a favorite city.
     */
    public static final class PairedWatch implements BaseColumns {
        public static final String TABLE_NAME = "paired_watch";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String DEVICE_NAME = "device_name";
        public static final String NAME = "name";
        public static final String WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
        public static final String CONNECTED_TIME = "connected_time";
        public static final String BUTTON_1_FUNCTION = "button_1_function";
        public static final String BUTTON_2_FUNCTION = "button_2_function";
        public static final String BUTTON_3_FUNCTION = "button_3_function";
        public static final String BUTTON_4_FUNCTION = "button_4_function";
        public static final String BUTTON_5_FUNCTION = "button_5_function";
        public static final String WT_CITY_LIST = "wt_city_list";
        public static final String WT_EXTRA_CITY = "wt_extra_city";
        public static final String AUTO_CONNECT_TIME = "auto_connect_time";
        public static final String AUTO_CONNECT_HISTORY = "auto_connect_history";
        public static final String SEND_ADOBE_LOCATION_ANALYTICS_TRY_COUNT = "send_adobe_location_analytics_try_count";
        public static final String TRANS_GOOGLE_ANALYTICS_TIME = "trans_google_analytics_time";
        public static final String BATTERY_LOG_HISTORY = "battery_log_history";
        public static final String TIME_DATA = "time_data";

        /**
         * TextUtils.split treats its separator as a regular expression; these characters have no
         * special meaning there, but a replacement that does would need escaping. Stored entries
         * must not contain the separator, or they split into extra entries on read.
         */
        public static final String LIST_SEPARATOR = ";";
        public static final String KEY_VALUE_SEPARATOR = "/";
        public static final String WT_CITY_LIST_FAVORITE_SUFFIX = "*";
    }

    /**
     * BaseColumns supplies the _id name used as the autoincrement primary key.
     */
    private static final class ConnectionHistoryColumns implements BaseColumns {
        public static final String TABLE_NAME = "connection_history";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String TIME_PROVIDER = "time_provider";
        public static final String TIME = "time";
        public static final String OFFSET = "offset";
        public static final String KINDS = "kinds";
        public static final String TZ_OFFSET = "tz_offset";
        public static final String DST_OFFSET = "dst_offset";
        public static final String TZ_PROVIDER = "tz_provider";
    }

    /**
     * The insert and read methods list these columns one by one, so a new column needs adding in
     * the create method, an add step in onUpgrade, insertAccurateTimeCollectLog and
     * getAccurateTimeCollectLogList.
     */
    private static final class AccurateTimeCollectLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "accurate_time_collect_log";
        public static final String GTS_CURRENT_TIME = "gts_current_time";
        public static final String GTS_CURRENT_TIME_MILLIS = "gts_current_time_millis";
        public static final String DEVICE_BRAND = "device_brand";
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String DEVICE_MODEL = "device_model";
        public static final String OS_VERSION = "os_version";
        public static final String APP_NAME = "app_name";
        public static final String APP_VERSION = "app_version";
        public static final String GTS_UPDATE_REASON = "gts_update_reason";
        public static final String SIM_OPERATOR = "sim_operator";
        public static final String NETWORK_TYPE = "network_type";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        public static final String IS_AUTO_TIME = "is_auto_time";
        public static final String IS_AUTO_TIME_ZONE = "is_auto_time_zone";
        public static final String TIME_ZONE_ID = "time_zone_id";
        public static final String CITY_NO = "city_no";
        public static final String OS_DIFF = "os_diff";
        public static final String LOCATION_PROVIDER = "location_provider";
        public static final String LOC_PAST_MINUTES = "loc_past_minutes";
        public static final String LOC_DIFF = "loc_diff";
        public static final String GTS_UPDATE_RESULT = "gts_update_result";
        public static final String OFFSET_PAST_MINUTES = "offset_past_minutes";
        public static final String NTP_DATA_LIST_NUM = "ntp_data_list_num";
        public static final String NTP1_RTT = "ntp1_rtt";
        public static final String NTP1_STRATUM = "ntp1_stratum";
        public static final String NTP2_RTT = "ntp2_rtt";
        public static final String NTP2_STRATUM = "ntp2_stratum";
        public static final String NTP3_RTT = "ntp3_rtt";
        public static final String NTP3_STRATUM = "ntp3_stratum";
        public static final String NTP4_RTT = "ntp4_rtt";
        public static final String NTP4_STRATUM = "ntp4_stratum";
        public static final String HAS_GPS_TIME = "has_gps_time";
        public static final String OS_TIME_OFFSET = "os_time_offset";
        public static final String CACHE_LOC_DIFF = "cache_loc_diff";
        public static final String IS_GTS_CURRENT_SUMMER_TIME = "is_gts_current_summer_time";
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";
    }

    /**
     * CITY_NO is text in this table while the accurate time log stores it as an integer, so the
     * two logs read it back with different getters.
     */
    private static final class WatchConnectionCollectLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "watch_connection_collect_log";
        public static final String WATCH_ID = "watch_id";
        public static final String COLLECT_TIME_MILLIS = "collect_time_millis";
        public static final String CITY_NO = "city_no";
        public static final String DEVICE_BRAND = "device_brand";
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String DEVICE_MODEL = "device_model";
        public static final String OS_VERSION = "os_version";
        public static final String APP_NAME = "app_name";
        public static final String APP_VERSION = "app_version";
        public static final String SIM_OPERATOR = "sim_operator";
        public static final String NETWORK_TYPE = "network_type";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        public static final String AIRPLANE_MODE = "airplane_mode";
        public static final String WIFI_STATE = "wifi_state";
        public static final String LOG_TYPE = "log_type";
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";
        public static final String CLEAR_OS_PAIRING_FLAG = "clear_os_pairing_flag";
        public static final String APP_STATE = "app_state";
        public static final String CLEAR_APP_PAIRING_FLAG = "clear_app_pairing_flag";
        public static final String BLE_WATCH_MODEL = "ble_watch_model";
        public static final String BLE_CONNECT_TYPE = "ble_connect_type";
        public static final String BLE_DISCONNECTED_STATE = "ble_disconnected_state";
        public static final String BLE_CONNECTION_TIME = "ble_connection_time";
        public static final String BLE_DISCONNECTED_REASON = "ble_disconnected_reason";
        public static final String BLE_RSSI0 = "ble_rssi0";
        public static final String BLE_RSSI1 = "ble_rssi1";
        public static final String BLE_RSSI2 = "ble_rssi2";
        public static final String BLE_RSSI3 = "ble_rssi3";
    }

    /**
     * TIME is text and, together with DEVICE_TYPE, forms the lookup key for insert, update and
     * delete.
     */
    private static final class Laptime implements BaseColumns {
        public static final String TABLE_NAME = "laptime";
        public static final String DEVICE_TYPE = "device_type";
        public static final String TIME = "time";
        public static final String TITLE = "title";
        public static final String DATA = "data";
        public static final String LENGTH = "length";
        public static final String LENGTH_UNIT = "length_unit";
        public static final String TARGET_TIME = "target_time";
        public static final String DISPLAY_TYPE = "display_type";
        public static final String PHOTO_ID = "photo_id";
    }

    /**
     * Same column names as the matching paired_watch columns, so both tables share device_address,
     * device_name and watch_id_for_collect_log.
     */
    private static final class PairedWatchHistory implements BaseColumns {
        public static final String TABLE_NAME = "paired_watch_history";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String DEVICE_NAME = "device_name";
        public static final String WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
    }

    /**
     * The stored column for TRIGGER is trigger_type; TRIGGER on its own is an SQLite keyword and
     * would need quoting in the CREATE statement.
     */
    private static final class AirDataDownloadLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "air_data_download_log";
        public static final String DOWNLOAD_TIME_MILLIS = "download_time_millis";
        public static final String RESULT = "result";
        public static final String TRIGGER = "trigger_type";

        public static final int RESULT_SUCCESS_UPDATE = 0;
        public static final int RESULT_SUCCESS_NO_UPDATE = 1;
        public static final int RESULT_FAILED = 2;

        public static final int TRIGGER_MANUAL = 0;
        public static final int TRIGGER_WORKER_SCHEDULED = 1;
        public static final int TRIGGER_WORKER_RETRY = 2;
    }

    /**
     * Table of photo blobs referred to by Laptime.PHOTO_ID; rows are added by insertPhoto and
     * removed by deletePhoto or through deleteLaptimeInfo.
     */
    private static final class Photo implements BaseColumns {
        public static final String TABLE_NAME = "photo";
        public static final String DATA = "data";
    }
}
