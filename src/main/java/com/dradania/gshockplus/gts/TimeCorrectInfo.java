/*
 * Keeps one shared, synchronized record of how the app corrects device time and picks a time zone
 * for the watch, and builds a text dump of that record. Callers feed in NTP and GPS samples with
 * their elapsed-realtime stamps, then mark one source as the applied offset; currentTime()
 * extrapolates from whichever source mOSTime currently matches, else falls back to the device
 * clock. City and time-zone choices follow a fixed precedence: a snapshot taken while connected,
 * then a stored city if its update did not fail, then the device default. Static helpers wrap
 * Calendar, Date and TimeZone creation, and three bounded log lists record events.
 */
package com.dradania.gshockplus.gts;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/*
 * Information about time correction.
 */
public class TimeCorrectInfo {

    /**
     * Created eagerly and reached only through getInstance(), because the constructor is private;
     * every caller shares this one set of fields.
     */
    private static final TimeCorrectInfo INSTANCE = new TimeCorrectInfo();

    /**
     * The application launch time.
     */
    private long mLaunchRealtime;

    /**
     * NTP time offset correction.
     */
    private long mNtpTime;
    /**
     * Elapsed-realtime stamp taken when mNtpTime was sampled; currentTime() adds the realtime
     * passed since this stamp to mNtpTime.
     */
    private long mNtpReference;
    /**
     * Offset handed to setOSTimeOffsetByNTP; it is also copied into mOSTimeOffset there.
     */
    private long mNtpOffset;
    /**
     * Elapsed-realtime stamp of the last NTP offset application, as passed by the caller.
     */
    private long mNtpOffsetRealtime;

    /**
     * GPS time offset correction.
     */
    private long mGpsTime;
    /**
     * GPS offset stored by setGpsTimeAndOffset and copied into mOSTimeOffset by
     * setOSTimeOffsetByGps.
     */
    private long mGpsOffset;
    /**
     * Elapsed-realtime stamp of the GPS sample; currentTime() extrapolates GPS time from this
     * value.
     */
    private long mGpsOffsetRealtime;
    /**
     * Last reported location, kept only for the dump text; reset() clears it to null.
     */
    private Location mLastLocation;

    /*
     * OS time offset correction.
     */
    private long mOSTime;
    /**
     * Copy of mNtpTime or mGpsTime made when that source's offset is applied; currentTime() picks
     * its branch by testing which source value this equals.
     */
    private long mOSTimeOffset;
    /**
     * Offset of the source most recently applied, in the same units as the NTP or GPS offset it
     * came from.
     */
    private long mOSTimeOffsetRealtime;
    /**
     * The value mOSTimeOffsetRealtime held before the latest apply, so the interval between two
     * applies can be computed.
     */
    private long mOSTimeOffsetRealtimePrevious;
    /**
     * When true and the last apply is older than the updater's limit, currentTime() ignores NTP
     * and GPS and returns the device clock.
     */
    private boolean mOSTimeOffsetFailed;

    /*
     * TimeZone information.
     */
    private CityInfo mCityInfo;
    /**
     * Elapsed-realtime of the last setCityInfo call; getTzDSTUpdateRealtime() returns this same
     * value.
     */
    private long mCityInfoRealtime;
    /**
     * Chooses the provider label, DEVICE/APP_OS or TZLIB/APP_TZ_LIB, for both the stored city and
     * the connected snapshot.
     */
    private boolean mCityInfoByOsTimezone;
    private String mSimOperator;

    /**
     * TimeZone settings.
     */
    private boolean mTzDSTUpdateFailed;
    /**
     * Only stored, reported and printed here; no selection in this class reads it.
     */
    private boolean mTimeZoneManually;
    private TimeZone mOSTimeZone;
    /**
     * Set only by setOSTimeZoneWithUpdateTime; setOSTimeZone leaves it unchanged.
     */
    private long mOSTimeZoneRealtime;

    /**
     * TimeZone Settings stored while connected.
     */
    private boolean mTimeZoneChangedWhileConnected;
    /**
     * When non-null, this snapshot overrides mCityInfo and the failure flag in getGtsTimeZone()
     * and getGtsCityInfo().
     */
    private CityInfo mCityInfoWhileConnected;

    public synchronized boolean isTimeZoneChangedWhileConnected() {
        return mTimeZoneChangedWhileConnected;
    }

    public synchronized void setTimeZoneChangedWhileConnected(boolean changed) {
        mTimeZoneChangedWhileConnected = changed;
    }

    public synchronized CityInfo getCityInfoWhileConnected() {
        return mCityInfoWhileConnected;
    }

    public synchronized void setCityInfoWhileConnected(CityInfo cityInfo) {
        mCityInfoWhileConnected = cityInfo;
    }

    /**
     * Each list drops its oldest entry once it grows past its cap: 100 for the log and flow log,
     * 50 for uploads.
     */
    private final List<String> mLogList = new ArrayList<String>();
    private final List<String> mFlowLogList = new ArrayList<String>();
    private final List<String> mUploadLogList = new ArrayList<String>();

    /**
     * Fields not set here start at Java defaults, so both failure flags begin false, while reset()
     * sets them to true.
     */
    private TimeCorrectInfo() {
        mCityInfoByOsTimezone = true;
        mOSTimeZone = TimeZone.getDefault();
    }

    public static TimeCorrectInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the current time in milliseconds.
     */
    public static long getDeviceCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Gets a 'Date' object set to the specified time in milliseconds.
     */
    public static Date getCommonDate(long timeInMillis) {
        return new Date(timeInMillis);
    }

    /**
     * Gets a 'Calendar' using current time in device's time zone.
     */
    public static Calendar getDeviceCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Gets a 'Calendar' set to the specified time in milliseconds and the device's time zone.
     */
    public static Calendar getDeviceCalendar(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    /**
     * Gets a 'Calendar' using the default time zone and current time.
     */
    public static Calendar getCommonCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Gets a 'Calendar' using the specified time zone and current time.
     */
    public static Calendar getCommonCalendar(TimeZone timeZone) {
        return Calendar.getInstance(timeZone);
    }

    /**
     * Gets a 'Calendar' using 'UTC' time zone and current time.
     */
    public static Calendar getCommonCalendarUTC() {
        return Calendar.getInstance(getCommonTimeZoneUTC());
    }

    /**
     * Gets a 'Calendar' setted to the specified time in milliseconds and 'UTC' time
     * zone.
     */
    public static Calendar getCommonCalendarUTC(long timeInMillis) {
        Calendar calendar = getCommonCalendarUTC();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    /**
     * Gets a 'Calendar' using the specified time zone and setted to the specified
     * time in milliseconds.
     */
    public static Calendar getCommonCalendar(TimeZone timeZone, long timeInMillis) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    /**
     * Gets the default 'TimeZone' of the host.
     */
    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * Gets a 'TimeZone' using the 'UTC' time zone.
     */
    public static TimeZone getCommonTimeZoneUTC() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Gets a 'TimeZone' using the 'GMT' time zone with the specified id.
     */
    public static TimeZone getCommonTimeZoneGMT(String id) {
        // The id is appended directly, so an id of "+09:00" asks TimeZone for "GMT+09:00"; an id
        // TimeZone cannot parse yields plain GMT.
        return TimeZone.getTimeZone("GMT" + id);
    }

    /**
     * Gets a 'TimeZone' using the specified time zone ID.
     */
    public static TimeZone getCommonTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }

    /**
     * Returns every field to its cleared state under the lock, so readers never see a half-reset
     * record. Both failure flags become true, so until a source is applied again, currentTime()
     * and the zone and city getters fall back to device values.
     */
    public synchronized void reset(boolean timeZoneManually) {
        mLogList.clear();
        mFlowLogList.clear();
        mUploadLogList.clear();

        mLaunchRealtime = 0;

        mNtpTime = 0;
        mNtpReference = 0;
        mNtpOffset = 0;
        mNtpOffsetRealtime = 0;

        mGpsTime = 0;
        mGpsOffset = 0;
        mGpsOffsetRealtime = 0;
        mLastLocation = null;

        mOSTime = 0;
        mOSTimeOffset = 0;
        mOSTimeOffsetRealtime = 0;
        mOSTimeOffsetRealtimePrevious = 0;
        mOSTimeOffsetFailed = true;

        mCityInfo = null;
        mCityInfoRealtime = 0;
        mCityInfoByOsTimezone = true;
        mSimOperator = null;

        mTzDSTUpdateFailed = true;
        mTimeZoneManually = timeZoneManually;
        mOSTimeZone = TimeZone.getDefault();
        mOSTimeZoneRealtime = 0;

        mTimeZoneChangedWhileConnected = false;
        mCityInfoWhileConnected = null;
    }

    public synchronized void setLaunchRealtimeNow() {
        // Uses elapsed realtime, which keeps counting through sleep and ignores wall-clock
        // changes.
        mLaunchRealtime = SystemClock.elapsedRealtime();
    }

    public synchronized long getLaunchRealtime() {
        return mLaunchRealtime;
    }

    /**
     * The comparison is strict: with launch at 10,000 and now 15,000, a pastTime of 5,000 gives
     * false and 4,999 gives true. If launch was never set, the result measures time since boot.
     */
    public synchronized boolean isLaunchRealtimePast(long pastTime) {
        return (SystemClock.elapsedRealtime() - mLaunchRealtime) > pastTime;
    }

    public synchronized long getNtpTime() {
        return mNtpTime;
    }

    public synchronized long getNtpReference() {
        return mNtpReference;
    }

    public synchronized long getNtpOffset() {
        return mNtpOffset;
    }

    public synchronized long getNtpOffsetRealtime() {
        return mNtpOffsetRealtime;
    }

    public synchronized long getGpsOffset() {
        return mGpsOffset;
    }

    public synchronized long getGpsOffsetRealtime() {
        return mGpsOffsetRealtime;
    }

    public synchronized long getOSTime() {
        return mOSTime;
    }

    public synchronized long getOSTimeOffset() {
        return mOSTimeOffset;
    }

    public synchronized long getOSTimeOffsetRealtime() {
        return mOSTimeOffsetRealtime;
    }

    public synchronized long getOSTimeOffsetRealtimePrevious() {
        return mOSTimeOffsetRealtimePrevious;
    }

    public synchronized boolean isOSTimeOffsetFailed() {
        return mOSTimeOffsetFailed;
    }

    public synchronized void setOSTimeOffsetFailed(boolean failed) {
        mOSTimeOffsetFailed = failed;
    }

    public synchronized Location getLastLocation() {
        return mLastLocation;
    }

    public synchronized void setLastLocation(Location location) {
        mLastLocation = location;
    }

    public synchronized CityInfo getCityInfo() {
        return mCityInfo;
    }

    public synchronized boolean isCityInfoByOsTimezone() {
        return mCityInfoByOsTimezone;
    }

    /**
     * Compares only the time zone, DST rule and DST difference, each fetched with a null argument;
     * two different cities with the same three values count as equal. Both arguments must be
     * non-null, since methods are called on each.
     */
    public static boolean isCityInfoEquals(CityInfo cityInfo1, CityInfo cityInfo2) {
        return (cityInfo1.getTimeZone(null) == cityInfo2.getTimeZone(null)) && (cityInfo1.getDstRule(null) == cityInfo2.getDstRule(null)) &&
                (cityInfo1.getDstDiff(null) == cityInfo2.getDstDiff(null));
    }

    /**
     * Returns true only when a city was already stored and the new one differs; the first
     * assignment after reset returns false. The city, its timestamp and the OS-timezone flag are
     * stored whether or not the city changed.
     */
    public synchronized boolean setCityInfoByOsTimezone(CityInfo cityInfo) {

        // Check if the information of the current city has changed.
        boolean isChanged = false;
        if ((mCityInfo != null) && !isCityInfoEquals(mCityInfo, cityInfo)) {
            isChanged = true;
        }

        // Store city information.
        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;

        return isChanged;
    }

    /**
     * Same stores as setCityInfoByOsTimezone but with no change check, for use when no earlier
     * city should be compared.
     */
    public synchronized void setCityInfoByOsTimezoneAtInitialize(CityInfo cityInfo) {

        // Store city information.
        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;
    }

    /**
     * Like setCityInfoByOsTimezone, but clears the OS-timezone flag so later lookups report the
     * TZLIB or APP_TZ_LIB provider.
     */
    public synchronized boolean setCityInfoByTzLib(CityInfo cityInfo) {

        // Check if the information of the current city has changed.
        boolean isChanged = false;
        if ((mCityInfo != null) && !isCityInfoEquals(mCityInfo, cityInfo)) {
            isChanged = true;
        }

        // Store city information.
        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = false;

        return isChanged;
    }

    public synchronized long getCityInfoRealtime() {
        return mCityInfoRealtime;
    }

    public synchronized long getGpsTime() {
        return mGpsTime;
    }

    /**
     * Delegates to currentTime(realtime) so the millisecond result and the chosen provider come
     * from one decision.
     */
    private synchronized long currentTimeMillis(long realtime) {

        return currentTime(realtime).getTime();
    }

    public synchronized long getTzDSTUpdateRealtime() {
        return getCityInfoRealtime();
    }

    /**
     * Zero marks "no GPS sample", so a real GPS time of exactly zero cannot be told apart from
     * absence.
     */
    public synchronized boolean hasGpsTime() {
        return mGpsTime != 0;
    }

    public synchronized boolean isTzDSTUpdateFailed() {
        return mTzDSTUpdateFailed;
    }

    public synchronized void setTzDSTUpdateFailed(boolean failed) {
        mTzDSTUpdateFailed = failed;
    }

    public synchronized boolean isTimeZoneManually() {
        return mTimeZoneManually;
    }

    public synchronized void setTimeZoneManually(boolean manual) {
        mTimeZoneManually = manual;
    }

    public synchronized TimeZone getOSTimeZone() {
        return mOSTimeZone;
    }

    public synchronized void setOSTimeZone(TimeZone timeZone) {
        mOSTimeZone = timeZone;
    }

    /**
     * Unlike setOSTimeZone, this also stamps mOSTimeZoneRealtime with the current elapsed
     * realtime.
     */
    public synchronized void setOSTimeZoneWithUpdateTime(TimeZone timeZone) {
        mOSTimeZone = timeZone;
        mOSTimeZoneRealtime = SystemClock.elapsedRealtime();
    }

    public synchronized long getOSTimeZoneRealtime() {
        return mOSTimeZoneRealtime;
    }

    /**
     * Immutable result of currentTime(): the source used, the corrected epoch milliseconds, and
     * that source's offset, which is 0 for DEVICE.
     */
    public static class GtsTime {
        private final TimeProvider mTimeProvider;
        private final long mTime;
        private final long mOffset;

        public GtsTime(TimeProvider timeProvider, long time, long offset) {
            mTimeProvider = timeProvider;
            mTime = time;
            mOffset = offset;
        }

        public TimeProvider getTimeProvider() {
            return mTimeProvider;
        }

        public long getTime() {
            return mTime;
        }

        public long getOffset() {
            return mOffset;
        }

        public enum TimeProvider {
            NTP(0), GPS(1), DEVICE(2);

            private final int mValue;

            private TimeProvider(int value) {
                mValue = value;
            }

            /**
             * Linear search over the constants; an unmatched value such as 3 returns null, so
             * callers must handle null.
             */
            public static TimeProvider getTimeProvider(int value) {
                for (TimeProvider object : TimeProvider.values()) {
                    if (object.getValue() == value) return object;
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * Immutable pair of a chosen TimeZone and where it came from; built only by getGtsTimeZone()
     * for flow-log formatting.
     */
    public static class GtsTimeZone {
        private final TimeZoneProvider mTimeZoneProvider;
        private final TimeZone mTimeZone;

        public GtsTimeZone(TimeZoneProvider timeZoneProvider, TimeZone timeZone) {
            mTimeZoneProvider = timeZoneProvider;
            mTimeZone = timeZone;
        }

        public TimeZoneProvider getTimeZoneProvider() {
            return mTimeZoneProvider;
        }

        public TimeZone getTimeZone() {
            return mTimeZone;
        }

        public enum TimeZoneProvider {
            DEVICE(0), TZLIB(1);

            private final int mValue;

            private TimeZoneProvider(int value) {
                mValue = value;
            }

            /**
             * Returns null for any value other than 0 or 1.
             */
            public static TimeZoneProvider getTimeZoneProvider(int value) {
                for (TimeZoneProvider object : TimeZoneProvider.values()) {
                    if (object.getValue() == value) return object;
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * Immutable pair of a CityInfo and its source, as chosen by getGtsCityInfo().
     */
    public static class GtsCityInfo {
        private final CityInfoProvider mCityInfoProvider;
        private final CityInfo mCityInfo;

        public GtsCityInfo(CityInfoProvider cityInfoProvider, CityInfo cityInfo) {
            mCityInfoProvider = cityInfoProvider;
            mCityInfo = cityInfo;
        }

        public CityInfoProvider getCityInfoProvider() {
            return mCityInfoProvider;
        }

        public CityInfo getCityInfo() {
            return mCityInfo;
        }

        /**
         * Provider Information.
         */
        public enum CityInfoProvider {
            DEVICE(0), APP_OS(1), APP_TZ_LIB(2);

            private final int mValue;

            private CityInfoProvider(int value) {
                mValue = value;
            }

            /**
             * Returns null for any value outside 0 to 2.
             */
            public static CityInfoProvider getCityInfoProvider(int value) {
                for (CityInfoProvider object : CityInfoProvider.values()) {
                    if (object.getValue() == value) return object;
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * The connected snapshot wins outright; otherwise the stored city is used only if the tz/DST
     * update has not failed, else the device default zone is labelled DEVICE. For a stored or
     * snapshot city, the OS-timezone flag decides DEVICE versus TZLIB.
     */
    private synchronized GtsTimeZone getGtsTimeZone() {
        if (mCityInfoWhileConnected == null) {
            if (!mTzDSTUpdateFailed && (mCityInfo != null)) {
                TimeZone timeZone = TimeZone.getTimeZone(mCityInfo.getTimeZoneId());
                if (mCityInfoByOsTimezone) {
                    return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
                } else {
                    return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
                }
            } else {
                TimeZone timeZone = TimeZone.getDefault();
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
            }
        } else {
            TimeZone timeZone = TimeZone.getTimeZone(mCityInfoWhileConnected.getTimeZoneId());
            if (mCityInfoByOsTimezone) {
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
            } else {
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
            }
        }
    }

    /**
     * Follows the same precedence as getGtsTimeZone(), but returns the CityInfo itself, labelled
     * APP_OS or APP_TZ_LIB. In the fallback branch it builds a city from the device default zone
     * through DstWatchStateValuesCreator, which is why a Context is needed.
     */
    public synchronized GtsCityInfo getGtsCityInfo(Context context) {
        Log.d(Log.Tag.GTS, "getGtsCityInfo()");
        Log.d(Log.Tag.GTS, "mTzDSTUpdateFailed=" + mTzDSTUpdateFailed);
        Log.d(Log.Tag.GTS, "mCityInfo=" + mCityInfo);
        Log.d(Log.Tag.GTS, "mCityInfoByOsTimezone=" + mCityInfoByOsTimezone);
        if (mCityInfoWhileConnected == null) {
            if (!mTzDSTUpdateFailed && (mCityInfo != null)) {
                if (mCityInfoByOsTimezone) {
                    return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, mCityInfo);
                } else {
                    return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, mCityInfo);
                }
            } else {
                CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(context, TimeZone.getDefault());
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.DEVICE, cityInfo);
            }
        } else {
            if (mCityInfoByOsTimezone) {
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, mCityInfoWhileConnected);
            } else {
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, mCityInfoWhileConnected);
            }
        }
    }

    /**
     * The stale-failure check comes first: if the last apply failed and is older than
     * TimeCorrectInfoUpdater.OffsetTimer_LIMIT, the device clock is used. Otherwise the source
     * whose time equals mOSTime is extrapolated: with mNtpTime 1,000,000, mNtpReference 500 and
     * realtime 2,500, the result is 1,002,000. NTP is tested before GPS, and a zero source time
     * never matches.
     */
    private synchronized GtsTime currentTime(long realtime) {
        if (mOSTimeOffsetFailed &&
                ((realtime - mOSTimeOffsetRealtime) > TimeCorrectInfoUpdater.OffsetTimer_LIMIT)) {
            return new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0);
        }

        if ((mNtpTime != 0) && (mOSTime == mNtpTime)) {
            return new GtsTime(GtsTime.TimeProvider.NTP, mNtpTime + realtime - mNtpReference, mNtpOffset);
        } else if ((mGpsTime != 0) && (mOSTime == mGpsTime)) {
            return new GtsTime(GtsTime.TimeProvider.GPS, mGpsTime + realtime - mGpsOffsetRealtime, mGpsOffset);
        } else {
            return new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0);
        }
    }

    /**
     * Samples elapsed realtime once, so the provider choice and the extrapolation use the same
     * instant.
     */
    public synchronized GtsTime currentTime() {
        return currentTime(SystemClock.elapsedRealtime());
    }

    /**
     * Gets the current time in milliseconds.
     */
    public synchronized long currentTimeMillis() {
        return currentTimeMillis(SystemClock.elapsedRealtime());
    }

    /**
     * Gets a 'Date' object set to the current time in milliseconds.
     */
    public synchronized Date currentDate() {
        long currentTimeMillisNow = currentTimeMillis();
        return new Date(currentTimeMillisNow);
    }

    /**
     * Gets a 'Calendar' setted to the current time and device's time zone.
     */
    public synchronized Calendar currentCalendar() {
        // The calendar takes the device default zone, not the stored city's zone; only its instant
        // is corrected.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }

    /**
     * Gets a 'Calendar' setted to the current time and 'UTC' time zone.
     */
    public synchronized Calendar currentCalendarUTC() {
        Calendar calendar = getCommonCalendarUTC();
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }

    /**
     * Uses the stored city's zone id whenever one is present, without checking the failure flag or
     * the connected snapshot, unlike getGtsTimeZone().
     */
    public synchronized TimeZone getDefaultTimeZone() {
        if ((mCityInfo != null) && (mCityInfo.getTimeZoneId() != null)) {
            return TimeZone.getTimeZone(mCityInfo.getTimeZoneId());
        }
        return TimeZone.getDefault();
    }

    /**
     * Copies mNtpTime into mOSTime, so setNtpTimeAndReference must run first; otherwise mOSTime
     * holds a stale or zero time and currentTime() will not take the NTP branch. It also clears
     * the failure flag.
     */
    public synchronized void setOSTimeOffsetByNTP(long ntpOffset, long ntpOffsetRealtime) {
        mNtpOffset = ntpOffset;
        mNtpOffsetRealtime = ntpOffsetRealtime;

        // Store integrated OS time.
        mOSTime = mNtpTime;
        mOSTimeOffset = ntpOffset;
        // Shifts the old apply stamp into the previous slot before overwriting it, so the dump can
        // show both applies.
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = ntpOffsetRealtime;
        mOSTimeOffsetFailed = false;
    }

    /**
     * Copies mGpsTime and mGpsOffset, so setGpsTimeAndOffset must run first. The argument becomes
     * the new apply stamp, and the failure flag is cleared.
     */
    public synchronized void setOSTimeOffsetByGps(long gpsOffsetReference) {

        // Store integrated OS time.
        mOSTime = mGpsTime;
        mOSTimeOffset = mGpsOffset;
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = gpsOffsetReference;
        mOSTimeOffsetFailed = false;
    }

    /**
     * Only records the sample; currentTime() does not use it until setOSTimeOffsetByNTP copies
     * mNtpTime into mOSTime.
     */
    public synchronized void setNtpTimeAndReference(long ntpTime, long ntpReference) {
        mNtpTime = ntpTime;
        mNtpReference = ntpReference;
    }

    /**
     * A gpsTime of 0 makes hasGpsTime() false and keeps the GPS branch of currentTime() from being
     * chosen.
     */
    public synchronized void setGpsTimeAndOffset(long gpsTime, long gpsOffset, long gpsOffsetRealtime) {

        mGpsTime = gpsTime;
        mGpsOffset = gpsOffset;
        mGpsOffsetRealtime = gpsOffsetRealtime;
    }

    public void clearGpsTimeAndOffset() {
        // Locks explicitly, then reenters the synchronized setter; Java monitors are reentrant, so
        // this does not block.
        synchronized(this) {
            setGpsTimeAndOffset(0, 0, 0);
        }
    }


    public synchronized String getSimOperator() {
        return mSimOperator;
    }

    public synchronized void setSimOperator(String simOperator) {
        mSimOperator = simOperator;
    }

    /**
     * Trims from the front, so the list keeps the newest 100 entries in arrival order.
     */
    public synchronized void addLog(String log) {
        mLogList.add(log);
        if (mLogList.size() > 100) {
            mLogList.remove(0);
        }
    }

    /**
     * Returns the internal list itself, so callers see later additions and any changes they make
     * affect this record.
     */
    public synchronized List<String> getLogList() {
        return mLogList;
    }

    /**
     * Prefixes each entry with the time source, the corrected time formatted in the chosen zone,
     * and the zone source. For example, an NTP time in a TzLib zone gives "[N]<MM/dd HH:mm:ssZ>[L]
     * message". The entry is stored, capped at 100 and also written to the debug log.
     */
    public synchronized void addFlowLog(String log) {
        GtsTime gtsTime = currentTime();
        GtsTimeZone gtsTimeZone = getGtsTimeZone();

        // A new formatter is made per call, and English locale keeps digits and the offset sign
        // fixed whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ssZ", Locale.ENGLISH);
        format.setTimeZone(gtsTimeZone.getTimeZone());

        StringBuilder sb = new StringBuilder(256);
        // Each TimeProvider constant has its own tag, so every entry carries exactly one source
        // tag.
        switch (gtsTime.getTimeProvider()) {
            case NTP:
                sb.append("[N]");
                break;
            case GPS:
                sb.append("[G]");
                break;
            case DEVICE:
                sb.append("[D]");
                break;
        }
        sb.append(format.format(gtsTime.getTime()));
        switch(gtsTimeZone.getTimeZoneProvider()) {
            case DEVICE:
                sb.append("[D]");
                break;
            case TZLIB:
                sb.append("[L]");
                break;
        }
        sb.append(" ").append(log);

        mFlowLogList.add(sb.toString());
        if (mFlowLogList.size() > 100) {
            mFlowLogList.remove(0);
        }

        Log.d(Log.Tag.GTS, sb.toString());
    }

    public synchronized List<String> getFlowLogList() {
        return mFlowLogList;
    }

    /**
     * Cap is 50 here, half that of the other two lists.
     */
    public synchronized void addUploadLogList(String uploadLog) {
        mUploadLogList.add(uploadLog);
        if (mUploadLogList.size() > 50) {
            mUploadLogList.remove(0);
        }
    }

    public synchronized List<String> getUploadLogList() {
        return mUploadLogList;
    }

    /**
     * Builds a multi-line report of corrected and device time, all stored fields and the flow log.
     * Every getter is synchronized on this same instance, so the nested calls reenter the lock
     * already held and the report reflects one consistent state.
     */
    public synchronized String getDumpText(Context appContext) {
        SimpleDateFormat deviceDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        deviceDF.setTimeZone(getDeviceTimeZone());
        SimpleDateFormat utcDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        utcDF.setTimeZone(getCommonTimeZoneUTC());

        // Wall clock, elapsed realtime and its nanosecond form are read once up front, so every
        // relative value below shares the same reference instant.
        long deviceCurrnetTimeMillisNow = getDeviceCurrentTimeMillis();
        long elapsedRealtimeNow = SystemClock.elapsedRealtime();
        long elapsedRealtimeNanosNow = SystemClock.elapsedRealtimeNanos();
        GtsTime gtsTimeNow = currentTime(elapsedRealtimeNow);
        GtsCityInfo gtsCityInfo = getGtsCityInfo(appContext);
        SimpleDateFormat appDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        // The App line uses the zone of the chosen city, which may differ from the device zone
        // shown on the Dev line.
        appDF.setTimeZone(TimeCorrectInfo.getCommonTimeZone(gtsCityInfo.getCityInfo().getTimeZoneId()));

        {
            StringBuilder sb = new StringBuilder(256);
            sb.append("Time of Global Time Sync:\n");
            sb.append("Time Provider=").append(gtsTimeNow.getTimeProvider()).append("\n");
            sb.append("TzDST Provider=").append(gtsCityInfo.getCityInfoProvider()).append("\n");
            sb.append("UTC=").append(utcDF.format(getCommonDate(gtsTimeNow.getTime()))).append("\n");
            sb.append("Dev=").append(deviceDF.format(getCommonDate(gtsTimeNow.getTime()))).append("\n");
            sb.append("App=").append(appDF.format(getCommonDate(gtsTimeNow.getTime()))).append("\n");
            sb.append("\n");
            sb.append("Time of Device:\n");
            sb.append("UTC=").append(utcDF.format(getCommonDate(deviceCurrnetTimeMillisNow))).append("\n");
            sb.append("Dev=").append(deviceDF.format(getCommonDate(deviceCurrnetTimeMillisNow))).append("\n");
            sb.append("\n");

            long launchRealtime = getLaunchRealtime();
            long ntpTime = getNtpTime();
            long ntpRerefece = getNtpReference();
            long ntpOffset = getNtpOffset();
            long ntpOffsetRealtime = getNtpOffsetRealtime();
            long gpsTime = getGpsTime();
            long gpsOffset = getGpsOffset();
            long gpsOffsetRealtime = getGpsOffsetRealtime();
            Location lastLocation = getLastLocation();
            long osTime = getOSTime();
            long osTimeOffset = getOSTimeOffset();
            long osTimeOffsetRealtime = getOSTimeOffsetRealtime();
            long osTimeOffsetRealtimePrevious = getOSTimeOffsetRealtimePrevious();
            boolean osTimeOffsetFailed = isOSTimeOffsetFailed();
            CityInfo cityInfo = getCityInfo();
            long cityInfoRealtime = getCityInfoRealtime();
            boolean cityInfoByOsTimezone = isCityInfoByOsTimezone();
            String simOperator = getSimOperator();
            List<String> flowLogList = getFlowLogList();
            getUploadLogList();

            sb.append("TimeCorrectInfo:\n");
            // Past stamps print with a minus sign as their distance from now; a never-set stamp of
            // 0 prints as minus the time since boot.
            sb.append("LaunchRealtime=").append(convertMillisString(launchRealtime - elapsedRealtimeNow)).append(" (").append(launchRealtime).append(")\n");
            sb.append("\n");

            sb.append("NtpTime=").append(utcDF.format(getCommonDate(ntpTime))).append(" (").append(ntpTime).append(")\n");
            sb.append("NtpReference=").append(convertMillisString(ntpRerefece - elapsedRealtimeNow)).append(" (").append(ntpRerefece).append(")\n");
            sb.append("NtpOffset=").append(convertMillisString(ntpOffset)).append(" (").append(ntpOffset).append(")\n");
            sb.append("NtpOffsetRealtime=").append(convertMillisString(ntpOffsetRealtime - elapsedRealtimeNow)).append(" (").append(ntpOffsetRealtime).append(")\n");
            sb.append("\n");

            sb.append("Corrected Time by NtpOffset=\n");
            // Adds the stored NTP offset to the raw device clock, which differs from
            // currentTime(), where NTP time is extrapolated from its reference stamp.
            long correctTimeMillisByNtp = deviceCurrnetTimeMillisNow + ntpOffset;
            sb.append(utcDF.format(getCommonDate(correctTimeMillisByNtp))).append(" (").append(correctTimeMillisByNtp).append(")\n");
            sb.append("---\n");

            sb.append("GpsTime=").append(utcDF.format(getCommonDate(gpsTime))).append(" (").append(gpsTime).append(")\n");
            sb.append("GpsOffset=").append(convertMillisString(gpsOffset)).append(" (").append(gpsOffset).append(")\n");
            sb.append("GpsOffsetRealtime=").append(convertMillisString(gpsOffsetRealtime - elapsedRealtimeNow)).append(" (").append(gpsOffsetRealtime).append(")\n");
            sb.append("\n");

            sb.append("Corrected Time by GpsOffset=\n");
            long correctTimeMillisByGps = deviceCurrnetTimeMillisNow + gpsOffset;
            sb.append(utcDF.format(getCommonDate(correctTimeMillisByGps))).append(" (").append(correctTimeMillisByGps).append(")\n");
            sb.append("---\n");

            // Each location field, including accuracy, is printed only when present, and mock
            // locations are tagged next to the provider.
            if (lastLocation == null) {
                sb.append("LastLocation=").append("(NA)\n");
            } else {
                sb.append("LastLocation=").append("\n");
                sb.append("    Provider=").append(lastLocation.getProvider());
                if (lastLocation.isFromMockProvider()) {
                    sb.append("(Mock)");
                }
                sb.append("\n");

                sb.append("    Latitude=").append(lastLocation.getLatitude()).append("\n");
                sb.append("    Longitude=").append(lastLocation.getLongitude()).append("\n");

                sb.append("    Accuracy=");
                if (lastLocation.hasAccuracy()) {
                    sb.append(lastLocation.getAccuracy()).append("\n");
                } else {
                    sb.append("(NA)").append("\n");
                }

                sb.append("    Time=").append(utcDF.format(getCommonDate(lastLocation.getTime()))).append("\n");

                // Age is computed in nanoseconds and then truncated to milliseconds, so a fix
                // 1,500,000 ns old prints as -1 ms.
                long elapsedRealtimeNanos = lastLocation.getElapsedRealtimeNanos();
                long elapsedRealtimeNanosWF = elapsedRealtimeNanos - elapsedRealtimeNanosNow;
                long elapsedRealtimeWF = TimeUnit.NANOSECONDS.toMillis(elapsedRealtimeNanosWF);
                sb.append("    ERT=").append(convertMillisString(elapsedRealtimeWF)).append(" (").append(elapsedRealtimeNanos).append("ns)\n");
            }
            sb.append("---\n");

            sb.append("OSTime=").append(utcDF.format(getCommonDate(osTime))).append(" (").append(osTime).append(")\n");
            sb.append("OSTimeOffset=").append(convertMillisString(osTimeOffset)).append(" (").append(osTimeOffset).append(")\n");
            sb.append("OSTimeOffsetRealtime=").append(convertMillisString(osTimeOffsetRealtime - elapsedRealtimeNow)).append(" (").append(osTimeOffsetRealtime).append(")\n");
            sb.append("OSTimeOffsetRealtimePrevious=").append(convertMillisString(osTimeOffsetRealtimePrevious - elapsedRealtimeNow)).append(" (").append(osTimeOffsetRealtimePrevious).append(")\n");
            sb.append("OSTimeOffsetFailed=").append(osTimeOffsetFailed).append("\n");
            sb.append("---\n");

            sb.append("TimeZoneManually=").append(mTimeZoneManually).append("\n");
            if (mOSTimeZone == null) {
                sb.append("OSTimeZone=null").append("\n");
            } else {
                sb.append("OSTimeZone=").append(mOSTimeZone.getID()).append("\n");
            }

            sb.append("TzDSTUpdateFailed=").append(mTzDSTUpdateFailed).append("\n");
            sb.append("---\n");

            if (cityInfo == null) {
                sb.append("CityInfo=null").append("\n");
            } else {
                sb.append("CityInfo=").append("\n");
                if (cityInfoByOsTimezone) {
                    sb.append("    By OS Timezone").append("\n");
                } else {
                    sb.append("    By TzLib").append("\n");
                }
                // City number is printed as zero-padded hex of at least four digits, e.g. 26
                // becomes 0x001a.
                sb.append("    CityNo=").append(String.format("0x%04x", cityInfo.getCityNo())).append("\n");
                sb.append("    DisplayCity=").append(cityInfo.getDisplayCityForApp()).append("\n");
                sb.append("    CityType=").append(cityInfo.getCityType()).append("\n");
                sb.append("    TimeZoneId=").append(cityInfo.getTimeZoneId()).append("\n");
                sb.append("    TimeZone=").append(cityInfo.getTimeZone(null)).append("min").append("\n");
                sb.append("    DstRule=").append(cityInfo.getDstRule(null)).append("\n");
                sb.append("    DstDiff=").append(cityInfo.getDstDiff(null)).append("min").append("\n");
            }
            // Printed whether or not a city is stored, so it can show the time since boot when no
            // city was ever set.
            sb.append("CityInfoRealtime=").append(convertMillisString(cityInfoRealtime - elapsedRealtimeNow)).append(" (").append(cityInfoRealtime).append(")\n");
            sb.append("SimOperator=").append(simOperator).append("\n");

            sb.append("TimeZoneChangedWhileConnected=").append(mTimeZoneChangedWhileConnected).append("\n");
            // A null snapshot appends the word null; otherwise only the number, name, zone id and
            // zone value are printed, not the DST fields shown for the main city.
            if (mCityInfoWhileConnected == null) {
                sb.append("CityInfoWhileConected=").append(mCityInfoWhileConnected).append("\n");
            } else {
                sb.append("CityInfoWhileConected=").append("\n");
                sb.append("    CityNo=").append(String.format("0x%04x", mCityInfoWhileConnected.getCityNo())).append("\n");
                sb.append("    DisplayCity=").append(mCityInfoWhileConnected.getDisplayCityForApp()).append("\n");
                sb.append("    TimeZoneId=").append(mCityInfoWhileConnected.getTimeZoneId()).append("\n");
                sb.append("    TimeZone=").append(mCityInfoWhileConnected.getTimeZone(null)).append("min").append("\n");
            }

            sb.append("\n");
            sb.append("--- Logs ---").append("\n");
            // Appends flow-log entries oldest first, matching the order addFlowLog kept them in.
            for (String flowLog : flowLogList) {
                sb.append(flowLog).append("\n");
            }

            return sb.toString();
        }
    }

    /**
     * Writes a signed duration: under one second as plain milliseconds, e.g. 250 gives "+250".
     * Otherwise it uses h:mm:ss.SSS, and past one day it adds a day count. For example, -3,723,004
     * gives "-1:02:03.004" and 90,061,001 gives "+1 days and 01:01:01.001".
     */
    private String convertMillisString(long millisWF) {
        // Works on the magnitude so the unit breakdown stays non-negative; the sign is restored
        // from the original value.
        long millis = Math.abs(millisWF);
        StringBuilder stringBuilder = new StringBuilder(32);
        if (millisWF < 0) {
            stringBuilder.append("-");
        } else {
            stringBuilder.append("+");
        }

        if (millis < TimeUnit.SECONDS.toMillis(1)) {
            stringBuilder.append(String.valueOf(millis));
        } else {
            long days = TimeUnit.MILLISECONDS.toDays(millis);
            long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
            long ms = millis % 1000;
            // Hours are taken modulo 24 only when days are printed; under a day the hours field is
            // at most 23, so the short form loses nothing.
            if (days > 0) {
                stringBuilder.append(String.format("%d days and %02d:%02d:%02d.%03d", days, hours, minutes, seconds, ms));
            } else {
                stringBuilder.append(String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, ms));
            }
        }
        return stringBuilder.toString();
    }
}
