package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;

import android.support.v4.content.WakefulBroadcastReceiver;
import com.dradania.gshockplus.util.Log;

/**
 * Turns ACTION_AIRPLANE_MODE_CHANGED into a GTS_COMMAND for GattClientService; the "state"
 * extra travels with it.
 */
public class AirplaneModeChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "AirplaneModeChangedReceiver#onReceive() action=" + intent.getAction());

        startWakefulService(context, TimeChangedReceiver.toGtsCommand(context, intent));
    }
}
