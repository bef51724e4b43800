package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import android.support.v4.content.WakefulBroadcastReceiver;
import com.dradania.gshockplus.util.Log;

/**
 * Turns ACTION_TIMEZONE_CHANGED and GTSClock's TIMEZONE_CHANGED_WHILE_CONNECTED into a
 * GTS_COMMAND for GattClientService. The "time-zone" and "time-zone-before" extras travel with
 * it, and "isAutoTimeZone" tells whether the zone is set automatically (taken as on when the
 * setting is missing).
 */
public class TimezoneChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "TimezoneChangedReceiver#onReceive() action=" + intent.getAction());

        Intent newIntent = TimeChangedReceiver.toGtsCommand(context, intent);
        newIntent.putExtra("isAutoTimeZone",
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1) == 1);
        startWakefulService(context, newIntent);
    }
}
