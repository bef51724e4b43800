/*
 * Each scheduled-task broadcast re-arms a partial wake lock for a fixed timeout and then restarts
 * the configured service with a copy of the incoming intent, so the service's onStartCommand can
 * run the task. The wake lock is passed in by the creator and is shared, under one guard object,
 * between onReceive and releaseWakeLock, so the service can drop it early. The start is skipped
 * when the app is not in the foreground, GattClientService is not in the foreground, and the
 * package is still subject to battery optimizations.
 */
package com.dradania.gshockplus.ble.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dradania.gshockplus.application.GshockplusActivityLifecycleCallbacks;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * ScheduledTaskService のスケジュールタスクのブロードキャストを受け取り、
 * WakeLock を取得してサービスを起動するブロードキャストレシーバ
 */
public class ScheduledTaskReceiver extends BroadcastReceiver {
    /**
     * Concrete Service class to restart; the intent copy is made explicit with this class.
     */
    private final Class<? extends Service> mServiceClass;
    private final PowerManager.WakeLock mWakeLock;
    private final long mWakeLockTimeout;
    private final Object mWakeLockLock = new Object();

    public ScheduledTaskReceiver(final Class<? extends Service> serviceClass, final PowerManager.WakeLock wakeLock, final long wakeLockTimeout) {
        mServiceClass = serviceClass;
        mWakeLock = wakeLock;
        mWakeLockTimeout = wakeLockTimeout;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(Log.Tag.OTHER, "ScheduledTaskReceiver#onReceive() action=" + intent.getAction()
                + ", type=" + intent.getType());

        PowerManager.WakeLock wakeLock;
        // Releasing a held lock before acquiring it again leaves one acquisition after overlapping
        // broadcasts, and restarts the timeout from this broadcast.
        synchronized (mWakeLockLock) {
            wakeLock = mWakeLock;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock.acquire(mWakeLockTimeout);
        }
        boolean isAppForeground = GshockplusActivityLifecycleCallbacks.isApplicationInForeground();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoreBatteryOptimizations = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        // アプリも GattClientService も前面化されておらず、バッテリー最適化の対象であれば startService しない。
        if (!isAppForeground && !GattClientService.mIsForeground && !isIgnoreBatteryOptimizations ) {
            Log.w(Log.Tag.OTHER, "ScheduledTaskReceiver.onReceive() does not call startService().");
            return;
        }

        // The copy keeps the action and MIME type, and the service uses that type as the key for
        // looking up its task.
        final Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, mServiceClass);
        Log.d(Log.Tag.OTHER, "ScheduledTaskReceiver.onReceive() call startService(). serviceIntent="
                + serviceIntent
                + ", isApplicationInForeground=" + isAppForeground
                + ", GattClientService.mIsForeground=" + GattClientService.mIsForeground
                + ", isIgnoringBatteryOptimizations=" + isIgnoreBatteryOptimizations);
        context.startService(serviceIntent);
    }

    /**
     * WakeLock をタイムアウトを待たずに解放する
     */
    public void releaseWakeLock() {
        synchronized (mWakeLockLock) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}
