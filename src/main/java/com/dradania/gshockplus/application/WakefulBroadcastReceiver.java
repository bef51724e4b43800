package com.dradania.gshockplus.application;

/**
 * A receiver that starts a service while holding a partial wake lock, so the device stays awake
 * until the service hands the intent back to {@code completeWakefulIntent(Intent)}: the support
 * library's receiver (support-v4), under the name the app's receivers and GTSClock use.
 */
public abstract class WakefulBroadcastReceiver extends android.support.v4.content.WakefulBroadcastReceiver {
}
