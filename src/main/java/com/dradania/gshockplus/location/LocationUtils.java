/*
 * Provides a location to a listener, taking the last-known location when GpsClient has one.
 * Otherwise it starts a fresh GPS load on the given handler. In the first case the listener is
 * called synchronously on the caller's thread; in the second it is called later by GpsClient.
 */
package com.dradania.gshockplus.location;

import android.location.Location;
import android.os.Handler;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.gts.GpsClient;

/**
 * 位置情報利用.
 */
public class LocationUtils {
    private LocationUtils() {
    }

    /**
     * 位置情報を取得.
     *
     * @param aService サービス
     * @param aListener 位置情報取得完了リスナー
     * @param handler ハンドラ
     */
    public static void loadLocation(final GattClientService aService, final GpsClient.IOnGpsLoadListener aListener, Handler handler) {
        // キャッシュ可能か
        Location location = GpsClient.getLastKnownLocation(aService, GpsClient.UseType.OTHER);
        // With a cached location, onLoad runs before loadLocation returns. Callers must be ready
        // for either a synchronous or an asynchronous callback.
        if (location == null) {
            // サービスで位置情報を取得し直す
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loader is built on the handler's thread but takes the service's own
                    // handler for its internal work. The null second argument is passed to
                    // loadLocation as given.
                    final GpsClient loader = new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER);
                    loader.loadLocation(aListener, null);

                }
            });
        }
        else {
            // キャッシュから取得
            aListener.onLoad(location);
        }
    }
}
