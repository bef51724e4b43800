/*
 * Receiver that, after this app's package has been replaced by an update, starts the foreground
 * service through GshockplusUtil.startForegroundService with a fixed start action and flag set;
 * any other action is only logged as a warning.
 */
package com.dradania.gshockplus.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        Log.d(Log.Tag.OTHER, "MyPackageReplacedReceiver.onReceive() intent=" + aIntent);

        String action = aIntent.getAction();
        // Calling equals on the constant handles a null action without throwing; that case falls
        // to the warning branch.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.d(Log.Tag.OTHER, "WAC-11062 Case=C startForegroundService()");
            GshockplusUtil.startForegroundService(aContext,
                                                  "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND",
                                                  true,
                                                  false,
                                                  false,
                                                  true);
        } else {
            Log.w(Log.Tag.OTHER, "MyPackageReplacedReceiver.onReceive() unexpected action=" + action);
        }
    }
}
