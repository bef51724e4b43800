/*
 * Gets a device location for a caller through one asynchronous IOnGpsLoadListener callback.
 * loadLocation reuses a supplied fix if it is at most 600 seconds old. Otherwise it asks the
 * network provider for updates with a 5 second timeout. If that times out or the provider is
 * disabled, it switches to the GPS provider with a 180 second timeout. The listener receives null
 * when there is no LocationManager, when permission is missing, or when GPS times out or is
 * disabled. Location callbacks and timeout Runnables both run on the given Handler's looper. On
 * each success or failure path the pending timeout is cancelled or the listener is unregistered
 * before onLoad is called. The static getLastKnownLocation helper finds the newest non-mock cached
 * fix, which a caller can pass into loadLocation.
 */
package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GpsClient {
    /**
     * 経過時間の上限 nano秒
     */
    private static final long TZ_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(600);
    /**
     * Network-Based Location、GPS のタイムアウト時間 デフォルトNetwork 5秒
     */
    private static final long Network_MES_TimeOUT = TimeUnit.SECONDS.toMillis(5);
    /**
     * Network-Based Location、GPS のタイムアウト時間 デフォルトGPS 3分
     */
    private static final long GPS_MES_TimeOUT = TimeUnit.SECONDS.toMillis(180);
    /**
     * キャッシュロケーションのとして有効な経過時間 nano秒
     */
    private static final long LOC_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(600);
    /**
     * Used only to decide whether the UseType.GTS messages below go anywhere; holding it keeps
     * permission checks possible from callbacks.
     */
    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * Its looper both receives the location updates and runs the timeout tasks, so a fix and a
     * timeout for the same attempt are handled one after the other on that one thread.
     */
    private final Handler mHandler;

    /**
     * ログ出力のタイプ
     */
    public enum UseType {
        /**
         * GTS writes debug logs under the GTS tag and also appends each step to the
         * TimeCorrectInfo flow log. OTHER writes debug logs only and drops flow-log messages.
         */
        GTS {
            @Override
            void log(final String aMessage) {
                Log.d(Log.Tag.GTS, aMessage);
            }

            @Override
            void addFlowLog(String aMessage) {
                TimeCorrectInfo.getInstance().addFlowLog(aMessage);
            }
        },
        OTHER {
            @Override
            void log(final String aMessage) {
                Log.d(Log.Tag.OTHER, aMessage);
            }

            @Override
            void addFlowLog(String aMessage) {
                // 取得処理の時系列ログファイルに出力しない
            }
        };

        abstract void log(final String aMessage);

        abstract void addFlowLog(String aMessage);
    }

    /**
     * ロケーション取得の完了リスナー
     */
    public interface IOnGpsLoadListener {
        /**
         * 取得完了通知
         *
         * @param aLocation 取得したロケーション（失敗の場合はnull）
         */
        void onLoad(Location aLocation);
    }

    /**
     * Chosen once in the constructor; every log and flow-log call in this instance goes through
     * it.
     */
    private final UseType mUseType;

    /**
     * コンストラクタ
     *
     * @param aContext コンテキスト
     * @param aHandler ハンドラ
     * @param aUseType ログ出力のタイプ
     */
    public GpsClient(Context aContext, Handler aHandler, UseType aUseType) {
        mContext = aContext;
        // getSystemService may return null here, which loadLocation checks before doing anything
        // else.
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mHandler = aHandler;
        mUseType = aUseType;
    }

    /**
     * ロケーション取得を行う
     *
     * @param aGpsLoadListener 取得完了リスナー
     * @param aLocation        取得済みのロケーション
     */
    public void loadLocation(IOnGpsLoadListener aGpsLoadListener, Location aLocation) {
        // With no LocationManager, the listener is called at once on the caller's thread with
        // null.
        if (mLocationManager == null) {
            aGpsLoadListener.onLoad(null);
            return;
        }
        mUseType.addFlowLog("Location from Cache=" + (aLocation != null));
        //  LOCATION_UPDATE を起動してロケーションを取得
        if (aLocation == null) {
            startNetworkLocation(aGpsLoadListener);
            return;
        }
        // nanos秒取得
        long locPassedTime = SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos();
        mUseType.addFlowLog("check locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
        // The limit is inclusive: 600 s old still uses the cache, while 601 s starts a network
        // request. A fix from the future would have a negative age and also pass.
        if (locPassedTime <= LOC_PASS_TIME_LIMIT) {
            // キャッシュロケーションで通知
            aGpsLoadListener.onLoad(aLocation);
        } else {
            //  LOCATION_UPDATE を起動してロケーションを取得
            startNetworkLocation(aGpsLoadListener);
        }
    }

    /**
     * Either fine or coarse location permission is enough for both the cached lookup and the
     * update requests.
     */
    private static boolean checkSelfPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Convenience overload that looks up the LocationManager itself and returns null when the
     * system provides none.
     */
    public static Location getLastKnownLocation(Context context, UseType useType) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        return getLastKnownLocation(context, locationManager, useType);
    }

    /**
     * LocationManager#getLastKnownLocation(String)でロケーション情報を取得する
     * 全ロケーションプロバイダから取得したロケーションのうち、最新のロケーションを返す
     * キャッシュロケーションがない場合、nullを返す
     * モックプロバイダのロケーションは除外する
     *
     * @param locationManager ロケーションマネージャ
     * @param useType         ログ出力のタイプ
     * @return 取得したロケーション（ない場合はnull）
     */
    public static Location getLastKnownLocation(Context context, final LocationManager locationManager, UseType useType) {
        useType.log("getLastKnownLocation()");
        useType.addFlowLog("Start to get Location from Cache.");
        // Missing permission gives the same null result as having no cached fix, apart from the
        // log line.
        if (!checkSelfPermission(context)) {
            useType.log("getLastKnownLocation permission is denied.");
            return null;
        }
        // getProviders(true) lists only enabled providers, so cached fixes from disabled providers
        // are never considered.
        List<String> providers = locationManager.getProviders(true);
        List<Location> locations = new ArrayList<>();
        for (String provider : providers) {
            Location result = locationManager.getLastKnownLocation(provider);
            useType.log("getLastKnownLocation(" + provider + ")=" + result);
            // Null results and fixes reported by a mock provider are dropped before sorting.
            if (result != null && !result.isFromMockProvider()) {
                locations.add(result);
            }
        }
        Location location = null;
        if (!locations.isEmpty()) {
            // 時間の新しい順にする
            Collections.sort(locations, new Comparator<Location>() {
                @Override
                public int compare(Location lhs, Location rhs) {
                    // nano秒取得。新しい方を前にする
                    long lhsTime = lhs.getElapsedRealtimeNanos();
                    long rhsTime = rhs.getElapsedRealtimeNanos();
                    // The comparator sorts in descending order of timestamp. For lhs at 5e9 ns and
                    // rhs at 7e9 ns it returns 1, so rhs comes first. Comparing with branches
                    // instead of subtracting avoids overflow of the long difference.
                    if (lhsTime < rhsTime) {
                        return 1;
                    }
                    if (lhsTime == rhsTime) {
                        return 0;
                    }
                    return -1;
                }
            });
            // Collections.sort is stable, so when two providers report the same timestamp, the one
            // listed first by getProviders wins.
            location = locations.get(0);
        }
        if (location == null) {
            useType.addFlowLog("Cached location not found.");
        } else {
            useType.addFlowLog("Cached location found from " + location.getProvider());
        }
        return location;
    }

    /**
     * Network-Based Location についての情報を取得する。<br>
     * タイムアウト時はGPSでの取得に切り替える
     *
     * @param aGpsLoadListener 取得完了リスナー
     */
    private void startNetworkLocation(IOnGpsLoadListener aGpsLoadListener) {
        // Runs the network stage. It ends by calling onLoad with a fix, by falling through to
        // startGPSLocation on timeout or provider disable, or by calling onLoad with null when
        // permission is missing.
        mUseType.log("startNetworkLocation()");
        mUseType.addFlowLog("Start to get location by Network.");
        if (!checkSelfPermission(mContext)) {
            mUseType.log("startNetworkLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }
        // This value is only logged; updates are requested whether or not the provider is enabled.
        final boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        mUseType.log("providerEnabled=" + providerEnabled);
        // A new timeout task is created for each attempt. It is made before the listener so the
        // listener can cancel this exact instance, and it is linked to the listener afterwards
        // because each refers to the other.
        final NetworkLocationTimeoutTask timeoutTask = new NetworkLocationTimeoutTask();
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mUseType.log("LocationListener[NW]|onLocationChanged");
                // タイムアウトタスク開放
                mHandler.removeCallbacks(timeoutTask);
                // mLocationUpdateListener解除
                mLocationManager.removeUpdates(this);
                // 取得したロケーションで通知
                aGpsLoadListener.onLoad(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                mUseType.log("LocationListener[NW]|onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                mUseType.log("LocationListener[NW]|onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                // A disabled network provider skips the rest of the 5 second wait and goes
                // straight to GPS.
                mUseType.log("LocationListener[NW]|onProviderDisabled");
                mUseType.addFlowLog("Disabled");
                // タイムアウトタスク解放
                mHandler.removeCallbacks(timeoutTask);
                // mLocationUpdateListener解除
                mLocationManager.removeUpdates(this);
                // いきなりGPSに切り替え
                startGPSLocation(aGpsLoadListener);
            }
        };
        // タイムアウト時にListenerを解除するためLocationListener、IOnGpsLoadListenerの参照を設定する
        timeoutTask.setLocationListenerAndCallback(locationListener, aGpsLoadListener);
        // LOCATION_UPDATE を起動してロケーションを取得
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener, mHandler.getLooper());
        // タイムアウトを登録
        mHandler.postDelayed(timeoutTask, Network_MES_TimeOUT);
    }

    /**
     * GPS についての情報を取得する。<br>
     * タイムアウト時はnullで通知する
     *
     * @param aGpsLoadListener 取得完了リスナー
     */
    private void startGPSLocation(IOnGpsLoadListener aGpsLoadListener) {
        // The final stage: it either delivers a fix or calls onLoad with null on timeout, provider
        // disable or missing permission, and it has no further fallback.
        mUseType.log("startGPSLocation()");
        mUseType.addFlowLog("Start to get location by GPS.");
        if (!checkSelfPermission(mContext)) {
            mUseType.log("startGPSLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }
        final boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mUseType.log("providerEnabled=" + providerEnabled);
        final GPSLocationTimeoutTask timeoutTask = new GPSLocationTimeoutTask();
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mUseType.log("LocationListener[GPS]|onLocationChanged");
                // タイムアウトタスク解放
                mHandler.removeCallbacks(timeoutTask);
                // mLocationUpdateListener解除
                mLocationManager.removeUpdates(this);
                // 取得したロケーションで通知
                aGpsLoadListener.onLoad(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                mUseType.log("LocationListener[GPS]|onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                mUseType.log("LocationListener[GPS]|onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                mUseType.log("LocationListener[GPS]|onProviderDisabled");
                mUseType.addFlowLog("Disabled");
                // タイムアウトタスク解放
                mHandler.removeCallbacks(timeoutTask);
                // mLocationUpdateListener解除
                mLocationManager.removeUpdates(this);
                // 通知する
                aGpsLoadListener.onLoad(null);
            }
        };
        // タイムアウト時にListenerを解除するためLocationListener、IOnGpsLoadListenerの参照を設定する
        timeoutTask.setLocationListenerAndCallback(locationListener, aGpsLoadListener);
        // LOCATION_UPDATE を起動してロケーションを取得
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, mHandler.getLooper());
        // タイムアウトを登録
        mHandler.postDelayed(timeoutTask, GPS_MES_TimeOUT);
    }

    /**
     * Network-Based Locationのタイムアウトタスク
     */
    private class NetworkLocationTimeoutTask implements Runnable {
        /**
         * Filled in by setLocationListenerAndCallback before the task is posted; run relies on
         * both fields being set.
         */
        private LocationListener mLocationListener;
        private IOnGpsLoadListener mGpsLoadListener;

        @Override
        public void run() {
            mUseType.log("NetworkLocationTimeoutTask#run()");
            mUseType.addFlowLog("Timeout.");
            // mLocationUpdateListener解除
            mLocationManager.removeUpdates(mLocationListener);
            // GPSでの取得を行う
            startGPSLocation(mGpsLoadListener);
        }

        /**
         * コールバックの設定
         *
         * @param locationListener LocationListener
         * @param gpsLoadListener  IOnGpsLoadListener
         */
        public void setLocationListenerAndCallback(LocationListener locationListener, IOnGpsLoadListener gpsLoadListener) {
            mLocationListener = locationListener;
            mGpsLoadListener = gpsLoadListener;
        }
    }

    /**
     * GPSのタイムアウトタスク
     */
    private class GPSLocationTimeoutTask implements Runnable {
        /**
         * Same linking as the network task, but on timeout it ends the lookup with null instead of
         * falling back.
         */
        private LocationListener mLocationListener;
        private IOnGpsLoadListener mGpsLoadListener;

        /**
         * コールバックの設定
         *
         * @param locationListener LocationListener
         * @param gpsLoadListener  IOnGpsLoadListener
         */
        public void setLocationListenerAndCallback(LocationListener locationListener, IOnGpsLoadListener gpsLoadListener) {
            mLocationListener = locationListener;
            mGpsLoadListener = gpsLoadListener;
        }

        @Override
        public void run() {
            mUseType.log("GPSLocationTimeoutTask#run()");
            mUseType.addFlowLog("Timeout.");
            // mLocationUpdateListener解除
            mLocationManager.removeUpdates(mLocationListener);
            // 通知する
            mGpsLoadListener.onLoad(null);
        }
    }
}
