/*
 * Turns connectivity broadcasts into a GTS command for GattClientService. The command carries the
 * broadcast's action and two flags: whether the mobile network is available and connected, and
 * whether it is roaming. The service is started through startWakefulService so a wake lock is held
 * while it starts. The static helpers compute the same two flags on demand, using the same lookup
 * of the first mobile-type network entry.
 */
package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.support.v4.content.WakefulBroadcastReceiver;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

public class ConnectivityChangedReceiver extends WakefulBroadcastReceiver {
    /**
     * インテントの受け取り処理
     *
     * @param context コンテキスト
     * @param intent  インテント
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "ConnectivityChangedReceiver#onReceive() action=" + intent.getAction());

        // networkTypeが付いている場合はモバイルネットワークの場合以外は処理しない
        if (intent.hasExtra("networkType")) {
            int networkType = intent.getIntExtra("networkType", 8);
            if (networkType != ConnectivityManager.TYPE_MOBILE) {
                completeWakefulIntent(intent);
                return;
            }
        }

        // The new intent targets GattClientService by class, and the original broadcast action
        // goes in the "action" extra.
        Intent newIntent = new Intent("com.dradania.gshockplus.intent.action.GTS_COMMAND");
        newIntent.setClass(context, GattClientService.class);
        newIntent.putExtra("action", intent.getAction());
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        // Only the first entry of mobile type is used. If there is none, info stays null and both
        // flags below remain false.
        for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                info = networkInfo;
                break;
            }
        }
        boolean isInside = false;
        boolean isRoaming = false;
        if (info != null) {
            // isInside is true only when the mobile network is both available and connected. Being
            // available without a connection counts as outside.
            isInside = info.isAvailable() && info.isConnected();
            isRoaming = info.isRoaming();
        }
        newIntent.putExtra("isInside", isInside);
        newIntent.putExtra("isRoaming", isRoaming);
        // Holds a wake lock while the service is started, so the device does not sleep between
        // this broadcast and the service handling the command.
        startWakefulService(context, newIntent);
    }

    /**
     * Returns the same value onReceive puts in "isInside". It returns false when the device
     * reports no mobile-type network.
     */
    public static boolean isMobileNetworkAreaInside(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                info = networkInfo;
                break;
            }
        }
        if (info == null) {
            return false;
        }
        return info.isAvailable() && info.isConnected();
    }

    /**
     * Returns the same value onReceive puts in "isRoaming". It returns false when no mobile-type
     * network entry exists.
     */
    public static boolean isMobileNetworkRoaming(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                info = networkInfo;
                break;
            }
        }
        if (info == null) {
            return false;
        }
        return info.isRoaming();
    }
}
