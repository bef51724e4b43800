/*
 * Works out which country the phone is in, as a CountryType, and passes each new result to
 * registered listeners. start runs a location check at once and then every hour. It also registers
 * a network-provider location listener when a location permission is held, and close undoes all
 * three. Each location is judged first with TzLibApi; on UNKNOWN it falls back to
 * GeoPluginCountryAccessor on a single worker thread, then to MaxmindCountryAccessor, then to the
 * OS time zone. setCountryType applies every result on the UI handler.
 */
package com.dradania.gshockplus.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.gts.GpsClient;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.casio.tzlibandroid.TzLibApi;

public class CountryJudgmentServer {
    // Update 60 minute interval.
    private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(60);
    // The location that is not older than this is available as a location.( 15 minutes )
    private static final long LOCATION_PASSED_TIME_NANOS = TimeUnit.MINUTES.toNanos(15);

    /**
     * Minimum time (3 hours) and distance (10000 metres, the unit LocationManager uses) between
     * updates delivered to the always-on listener.
     */
    private static final long ALWAYS_UPDATE_MIN_TIME = TimeUnit.HOURS.toMillis(3);
    private static final long ALWAYS_UPDATE_MIN_DISTANCE = 10000;

    // Latitude/longitude bounds of the area deemed to be China
    private static final double DEEMED_CHINA_JUDGE_NORTH = 54;
    private static final double DEEMED_CHINA_JUDGE_SOUTH = 18;
    /**
     * isDeemedChina uses this as the lower longitude bound and the next constant as the upper
     * bound, so the box spans longitudes 72 to 135.
     */
    private static final double DEEMED_CHINA_JUDGE_EAST = 72;
    private static final double DEEMED_CHINA_JUDGE_WEST = 135;

    /**
     * Each constant carries the code string that getCountryTypeFromCountryCode matches against.
     */
    public enum CountryType {
        CN("CN"),
        TW("TW"),
        KR("KR"),
        OTH("OTH"),
        // Cannot distinguish.
        UNKNOWN("99");

        private final String mCountryCode;

        private CountryType(String countryCode) {
            mCountryCode = countryCode;
        }

        public String getCountryCode() {
            return mCountryCode;
        }

        /**
         * Linear search over all constants by exact code; a null or unmatched code returns
         * defaultValue. For example, "KR" gives KR and "JP" gives defaultValue.
         */
        public static CountryType getCountryTypeFromCountryCode(String countryCode, CountryType defaultValue) {
            for (CountryType type : CountryType.values()) {
                if (type.getCountryCode().equals(countryCode)) {
                    return type;
                }
            }
            return defaultValue;
        }
    }

    public interface IOnCountryTypeResultListener {
        public void onCountryTypeResult(CountryType type);
    }

    /**
     * Receives network-provider updates registered in startAlwaysUpdateIfNeeded, on the UI
     * handler's looper.
     */
    private class AlwaysUpdateLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onLocationChanged location=" +  location);
            // Same rule as the one-shot GPS path: a definite TzLibApi answer is applied directly;
            // otherwise the web lookup chain runs.
            CountryType countryType = getCountryTypeFromTZLib(location);
            if (countryType == CountryType.UNKNOWN) {
                loadFromWebAPI();
            } else {
                setCountryType(countryType);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderDisabled");
        }
    }

    /**
     * Volatile because getCountryType can read it from any thread, while writes happen on the UI
     * handler.
     */
    private volatile CountryType mCurrentCountryType;
    private final GattClientService mService;
    private AlwaysUpdateLocationListener mAlwaysUpdateLocationListener = null;
    private final LocationManager mLocationManager;
    private final ExecutorService mExecutor;
    private final Handler mUiHandler;
    /**
     * Synchronized so that adding or removing listeners from other threads does not corrupt the
     * set.
     */
    private final Set<IOnCountryTypeResultListener> mUpdateCountryTypeCallback = Collections.synchronizedSet(new HashSet<IOnCountryTypeResultListener>());

    public CountryJudgmentServer(GattClientService service, Handler uiHandler) {
        mService = service;
        mExecutor = Executors.newSingleThreadExecutor();
        mUiHandler = uiHandler;
        mLocationManager = (LocationManager)service.getSystemService(Context.LOCATION_SERVICE);
        // Seeded from the OS time zone so that getCountryType has a value before any location
        // result arrives.
        mCurrentCountryType = getCountryTypeFromOsTimeZone(service);
    }

    public void start() {
        update();

        // This key must match the one cancelled in close. The first repeat runs one full interval
        // (60 minutes) after the immediate update above.
        mService.schedule("private/country_judgment", new Runnable() {
            @Override
            public void run() {
                update();
            }
        }, UPDATE_INTERVAL, UPDATE_INTERVAL);

        startAlwaysUpdateIfNeeded();
    }

    public void close() {
        mService.cancel("private/country_judgment");
        // After shutdown, loadFromLocation and loadFromWebAPI return at once, so scheduled or
        // listener-driven checks stop starting new work.
        mExecutor.shutdown();
        stopAlwaysUpdate();
    }

    public void addOnUpdateCountryTypeCallback(IOnCountryTypeResultListener callback) {
        mUpdateCountryTypeCallback.add(callback);
    }

    public void removeOnUpdateCountryTypeCallback(IOnCountryTypeResultListener callback) {
        mUpdateCountryTypeCallback.remove(callback);
    }

    /**
     * Runs on the UI handler, so the current value and every listener callback are updated on that
     * one thread, in posting order.
     */
    private void setCountryType(final CountryType type) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.OTHER, "CountryJudgmentServer setCountryType() type=" + type);
                mCurrentCountryType = type;
                for (IOnCountryTypeResultListener callback : mUpdateCountryTypeCallback) {
                    callback.onCountryTypeResult(type);
                }
            }
        });
    }

    public void notifyUpdateCountryTypeForTest() {
        // Runs on the caller's thread and passes getCountryType, so a test country code set in
        // preferences is what listeners get.
        for (IOnCountryTypeResultListener callback : mUpdateCountryTypeCallback) {
            callback.onCountryTypeResult(getCountryType());
        }
    }

    public CountryType getCountryType() {
        // When the test preference is on, the stored test country replaces the detected one.
        boolean isUseTestCountryCode = GshockplusPrefs.isUseTestCountryCode(mService);
        CountryType ret;
        if (isUseTestCountryCode) {
            ret = GshockplusPrefs.getTestCountryCode(mService);
        } else {
            ret = mCurrentCountryType;
        }

        Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() isUseTestCountryCode=" + isUseTestCountryCode + ", current=" + mCurrentCountryType + ", ret = " + ret);

        return ret;
    }

    /**
     * Synchronous lookup for a given position. It may make a network request, so callers should
     * not run it on the UI thread.
     */
    public static CountryType getCountryType(Context context, double latitude, double longitude) {
        /* 1. Use the TZLib library to find the country. */
        CountryType countryType = getCountryTypeFromTZLib(latitude, longitude, false);
        Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() TZ Lib=" + countryType);

        if (countryType == CountryType.UNKNOWN) {
            // Outside the latitude 18 to 54, longitude 72 to 135 box, an undecided position is
            // taken as OTH without any network lookup.
            if (!isDeemedChina(latitude, longitude)) {
                Log.d(Log.Tag.OTHER, "CountryJudgmentServer isDeemedChina is false.");
                return CountryType.OTH;
            }

            countryType = CountryType.UNKNOWN;
            /* 2. Use the geoPlugin API to find the country. */
            if (GshockplusUtil.isEnableNetwork(context)) {
                // Unlike loadFromWebAPI, this asks GeoPluginCountryAccessor about the given
                // coordinates and has no MaxmindCountryAccessor step.
                countryType = GeoPluginCountryAccessor.requestCountry(latitude, longitude);
                Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() geoPlugin=" + countryType);
            } else {
                Log.d(Log.Tag.OTHER, "CountryJudgmentServer isEnableNetwork is false.");
            }

            /* 3. If it cannot be found, use the OS time zone to find the country. */
            if (countryType == CountryType.UNKNOWN) {
                // A network failure or a disabled network falls through to the device time zone,
                // which never yields UNKNOWN.
                countryType = getCountryTypeFromOsTimeZone(context);
            }
        }

        return countryType;
    }

    private void update() {
        loadFromLocation();
    }

    private void loadFromLocation() {
        // Stops new location requests once close has shut the executor down.
        if (mExecutor.isShutdown()) return;

        Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation()");
        Location lastKnownLocation = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.OTHER);
        GpsClient gpsClient = new GpsClient(mService, mService.getServiceHandler(), GpsClient.UseType.OTHER);
        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
            @Override
            public void onLoad(Location location) {
                Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation() onLoad location=" + location);
                // Locations that are null, stale or whose time zone disagrees with the device come
                // back UNKNOWN and fall through to the web lookups.
                CountryType countryType = getCountryTypeFromTZLib(location);
                if (countryType == CountryType.UNKNOWN) {
                    loadFromWebAPI();
                } else {
                    setCountryType(countryType);
                }
            }
        }, lastKnownLocation);
    }

    /**
     * Location variant: it refuses positions older than 15 minutes and turns on the device time
     * zone check.
     */
    private static CountryType getCountryTypeFromTZLib(Location location) {
        if (location == null) return CountryType.UNKNOWN;

        // Check if the acquired location is not older than 15 minutes.
        long locPassedTime = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        Log.d(Log.Tag.OTHER, "CountryJudgmentServer checkAvailableLocation() locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
        // For example, a fix taken 20 minutes ago gives a passed time above 15 minutes and returns
        // UNKNOWN; a fix 5 minutes old goes on to TzLibApi.
        if (LOCATION_PASSED_TIME_NANOS < locPassedTime) {
            return CountryType.UNKNOWN;
        }

        return getCountryTypeFromTZLib(location.getLatitude(), location.getLongitude(), true);
    }

    /**
     * Returns UNKNOWN when TzLibApi fails, when the device offset differs (if checked), or for
     * UTC+9 with radio id 2. Otherwise it returns CN, TW or OTH.
     */
    private static CountryType getCountryTypeFromTZLib(double latitude, double longitude, boolean checkDeviceTimeZone) {
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        Date commonDate = TimeCorrectInfo.getInstance().currentDate();
        // The lookup uses TimeCorrectInfo's current date in a UTC calendar rather than the raw
        // system clock.
        calendar.setTime(commonDate);

        TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(latitude, longitude, calendar);
        if (!tzInfo.isSuccess) {
            Log.d(Log.Tag.OTHER, "CountryJudgmentServer checkAvailableLocation() cannot access tzlib.");
            return CountryType.UNKNOWN;
        }

        int timezone = tzInfo.timezoneCorrectMin;
        if (checkDeviceTimeZone) {
            TimeZone tz = TimeCorrectInfo.getDeviceTimeZone();
            // getRawOffset leaves out daylight saving. For example, UTC+8 is 28,800,000 ms, which
            // is 480 minutes, and is compared with TzLibApi's offset in minutes.
            int osOffsetMin = (int)TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset());
            Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromTZLib() timezone os=" + osOffsetMin + ", tzlib=" + timezone + ", radioId=" + tzInfo.radioId);

            // Compare the device timezone with that calculated from lat/lon by tzlib package.
            // If they differ, the country cannot be judged from the location.
            if (osOffsetMin != timezone) {
                return CountryType.UNKNOWN;
            }
        } else {
            Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromTZLib() timezone  tzlib=" + timezone + ", radioId=" + tzInfo.radioId);
        }

        // Radio id 3 means CN at any offset. Radio id 2 at 480 minutes means TW, and at 540
        // minutes it is undecided. Every other case is OTH.
        if (tzInfo.radioId == 3) {
            return CountryType.CN;
        } else if (timezone == TimeUnit.HOURS.toMinutes(8) && tzInfo.radioId == 2) {
            return CountryType.TW;
        } else if (timezone == TimeUnit.HOURS.toMinutes(9) && tzInfo.radioId == 2) {
            // UTC+9 with radio id 2 cannot be distinguished here.
            return CountryType.UNKNOWN;
        }
        return CountryType.OTH;
    }

    /**
     * GeoPluginCountryAccessor runs on the worker thread. On UNKNOWN, MaxmindCountryAccessor is
     * started from the UI handler, and its UNKNOWN falls back to the OS time zone.
     */
    private void loadFromWebAPI() {
        // A shut-down executor would reject execute, so the method returns instead.
        if (mExecutor.isShutdown()) return;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CountryType geoPluginCountryType = GeoPluginCountryAccessor.requestCountry();
                if (geoPluginCountryType == CountryType.UNKNOWN) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MaxmindCountryAccessor.requestCountry(mService, new IOnCountryTypeResultListener() {
                                @Override
                                public void onCountryTypeResult(CountryType maxmindCountryType) {
                                    if (maxmindCountryType == CountryType.UNKNOWN) {
                                        CountryType osCountryType = getCountryTypeFromOsTimeZone(mService);
                                        setCountryType(osCountryType);
                                    } else {
                                        setCountryType(maxmindCountryType);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    setCountryType(geoPluginCountryType);
                }
            }
        });
    }

    /**
     * Matches the time zone id of the city info that DstWatchStateValuesCreator resolves for the
     * device zone, including legacy aliases such as "PRC", "ROC" and "ROK". Any other id gives
     * OTH, never UNKNOWN.
     */
    private static CountryType getCountryTypeFromOsTimeZone(final Context context) {
        TimeZone tz = TimeCorrectInfo.getDeviceTimeZone();
        String osTimeZoneId = DstWatchStateValuesCreator.getHTCityInfo(context, tz).getTimeZoneId();
        CountryType countryType = CountryType.OTH;
        if ("Asia/Chongqing".equals(osTimeZoneId)
                || "Asia/Chungking".equals(osTimeZoneId)
                || "Asia/Harbin".equals(osTimeZoneId)
                ||  "Asia/Kashgar".equals(osTimeZoneId)
                || "Asia/Shanghai".equals(osTimeZoneId)
                || "Asia/Urumqi".equals(osTimeZoneId)
                || "PRC".equals(osTimeZoneId)
            ) {
            countryType = CountryType.CN;
        } else if ("Asia/Taipei".equals(osTimeZoneId) || "ROC".equals(osTimeZoneId)) {
            countryType = CountryType.TW;
        } else if ("Asia/Seoul".equals(osTimeZoneId) || "ROK".equals(osTimeZoneId)) {
            countryType = CountryType.KR;
        }
        Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromOsTimeZone() osTimeZoneId=" + osTimeZoneId + ", countryType=" + countryType);
        return countryType;
    }

    /**
     * Registers the listener at most once and does nothing without a location manager. Either fine
     * or coarse location permission is enough.
     */
    public void startAlwaysUpdateIfNeeded() {
        if (mLocationManager == null)return;

        // A listener is already registered, so a second call would add duplicate updates.
        if (mAlwaysUpdateLocationListener != null) return;

        if (ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(Log.Tag.OTHER, "CountryJudgmentServer startAlwaysUpdateIfNeeded()");
        mAlwaysUpdateLocationListener = new AlwaysUpdateLocationListener();
        // Updates come from the network provider only and are delivered on the UI handler's
        // looper.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ALWAYS_UPDATE_MIN_TIME, ALWAYS_UPDATE_MIN_DISTANCE, mAlwaysUpdateLocationListener, mUiHandler.getLooper());
    }

    /**
     * Clearing the field after removal lets startAlwaysUpdateIfNeeded register again later.
     */
    private void stopAlwaysUpdate() {
        if (mLocationManager != null && mAlwaysUpdateLocationListener != null) {
            mLocationManager.removeUpdates(mAlwaysUpdateLocationListener);
            mAlwaysUpdateLocationListener = null;
        }
    }

    /**
     * Inclusive box check: latitude 30, longitude 100 is inside; longitude 140 or latitude 10 is
     * outside.
     */
    private static boolean isDeemedChina(double latitude, double longitude) {
        // Judgment of the location located in China
        return (DEEMED_CHINA_JUDGE_NORTH >= latitude && latitude >= DEEMED_CHINA_JUDGE_SOUTH)
                && (DEEMED_CHINA_JUDGE_EAST  <= longitude && longitude <= DEEMED_CHINA_JUDGE_WEST);
    }

}
