package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;

import android.support.v4.content.WakefulBroadcastReceiver;
import com.dradania.gshockplus.util.Log;

/**
 * Turns the update request broadcast (from GTSClock's own requests and its interval alarm) into a
 * GTS_COMMAND for GattClientService; the "reason" extra travels with it.
 */
public class TimeCorrectInfoUpdateRequestReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "TimeCorrectInfoUpdateRequestReceiver#onReceive() action=" + intent.getAction());

        startWakefulService(context, TimeChangedReceiver.toGtsCommand(context, intent));
    }
}
