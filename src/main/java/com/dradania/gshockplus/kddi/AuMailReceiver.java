/*
 * Declares the intent extra keys that AuMailServer reads from new-mail intents. The receiver
 * itself only logs each broadcast it gets.
 */
package com.dradania.gshockplus.kddi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.util.Log;

public class AuMailReceiver extends BroadcastReceiver {
    /**
     * Key under which AuMailServer reads the sender address. It is also the address used for
     * contact lookups and as a display fallback.
     */
    public static final String EXTRA_ADDRESS = "fromAddress";
    public static final String EXTRA_NAME = "fromName";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_DATE = "date";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(Log.Tag.OTHER, "AuMailReceiver.onReceive");
    }
}
