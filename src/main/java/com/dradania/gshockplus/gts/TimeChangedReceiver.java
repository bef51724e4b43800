package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;

import android.support.v4.content.WakefulBroadcastReceiver;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * Turns ACTION_TIME_CHANGED (the device clock was set) into a GTS_COMMAND for
 * GattClientService.
 */
public class TimeChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "TimeChangedReceiver#onReceive() action=" + intent.getAction());

        startWakefulService(context, toGtsCommand(context, intent));
    }

    /** The GTS_COMMAND for GattClientService that carries a received broadcast and its extras. */
    static Intent toGtsCommand(Context context, Intent intent) {
        Intent newIntent = new Intent(GattClientService.ACTION_GTS_COMMAND);
        newIntent.setClass(context, GattClientService.class);
        newIntent.putExtras(intent);
        // The new intent has its own action, so the received one travels as the "action" extra.
        newIntent.putExtra("action", intent.getAction());
        return newIntent;
    }
}
