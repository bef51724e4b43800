/*
 * Handles a broadcast by logging its action, null for a null intent, and passing the context to
 * AirDataDownloadWorker.checkAccessTime.
 */
package com.dradania.gshockplus.airdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.util.Log;

public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent==null? null: intent.getAction();
        Log.d(Log.Tag.OTHER, "TimeChangeReceiver#onReceive() action=" + action);
        AirDataDownloadWorker.checkAccessTime(context);
    }
}
