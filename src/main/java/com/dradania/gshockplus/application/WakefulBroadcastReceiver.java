package com.dradania.gshockplus.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * A receiver that starts a service while holding a partial wake lock, so the device stays awake
 * until the service has handled the intent. The lock is keyed by an id put into the intent; the
 * service hands the intent back to {@link #completeWakefulIntent(Intent)} when done (the lock
 * also times out after a minute).
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "com.dradania.gshockplus.wakelockid";
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<>();
    private static int sNextId = 1;

    /**
     * Starts the service named by the intent with a wake lock held for it.
     *
     * @return the started service, or null if there is no such service (no lock is then held)
     */
    public static ComponentName startWakefulService(Context aContext, Intent aIntent) {
        synchronized (sActiveWakeLocks) {
            int id = sNextId;
            sNextId++;
            if (sNextId <= 0) {
                sNextId = 1;
            }

            aIntent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = aContext.startService(aIntent);
            if (comp == null) {
                return null;
            }

            PowerManager pm = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "gshockplus:wake:" + comp.flattenToShortString());
            wl.setReferenceCounted(false);
            wl.acquire(WAKE_LOCK_TIMEOUT);
            sActiveWakeLocks.put(id, wl);
            return comp;
        }
    }

    /**
     * Releases the wake lock taken for this intent by {@link #startWakefulService}.
     *
     * @return false if the intent was not started through startWakefulService (nothing to
     *         release), true otherwise
     */
    public static boolean completeWakefulIntent(Intent aIntent) {
        final int id = aIntent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock wl = sActiveWakeLocks.get(id);
            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                }
                sActiveWakeLocks.remove(id);
            }
            return true;
        }
    }
}
