/*
 * Starts the app's foreground service after the device finishes booting. It ignores null intents
 * and any action other than ACTION_BOOT_COMPLETED, logging the reason. It then passes the action
 * and a set of flags to GshockplusUtil.startForegroundService, marking the start as coming from
 * boot.
 */
package com.dradania.gshockplus.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver
{
    // extends BroadcastReceiver

    @SuppressWarnings("synthetic-access")
    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        Log.d(Log.Tag.OTHER, "BootCompletedReceiver.onReceive() aIntent=" + aIntent);
        // Returning early here keeps the getAction() call below from running on a null intent.
        if (aIntent == null) {
            Log.e(Log.Tag.OTHER, "onReceive() ignored because intent is null.");
            return;
        }
        String action = aIntent.getAction();
        // The receiver may be called with other actions; only boot completion starts the service.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.w(Log.Tag.OTHER, "BootCompletedReceiver.onReceive() ignored unexpected action=" + action);
            return;
        }

        Log.d(Log.Tag.OTHER, "WAC-11062 Case=B startForegroundService()");
        boolean isViaBootCompleted = true;
        boolean isForbackground = false;
        // True on Android 10 (API 29) and later, where the start is flagged as coming from the
        // background.
        boolean startFromBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        GshockplusUtil.startForegroundService(
                aContext, 
                action,
                isViaBootCompleted,
                isForbackground,
                false,
                startFromBackground
                );
    }

}
