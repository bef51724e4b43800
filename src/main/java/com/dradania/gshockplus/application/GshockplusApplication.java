/*
 * Concrete application class: a static block fills one GshockplusConfig with asset paths, resource
 * ids, the device name filter, the default sound and GATT server settings, and the constructor
 * passes it to the base class. onCreate registers a second lifecycle listener that remembers which
 * app activity is in front and, when one starts after at least a second in the background, calls
 * its checkDisconnectOtherApp. The class also shows the find-me alert by launching
 * FindMeAlertActivity, hiding the alert if it is not on top three seconds later. It shows a
 * full-screen pairing overlay with a countdown whose view and close time are guarded by
 * mOverlayLock and refreshed through a handler made in onCreate.
 */
package com.dradania.gshockplus.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.activity.FindMeAlertActivity;
import com.dradania.gshockplus.activity.GshockplusActivityBase;
import com.dradania.gshockplus.activity.SplashActivity;
import com.dradania.gshockplus.activity.TopActivity;
import com.dradania.gshockplus.ble.server.GattServerService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class GshockplusApplication extends GshockplusApplicationBase {
    /**
     * Filled once in the static block, before any constructor runs, so the base class receives the
     * finished config.
     */
    private static final GshockplusConfig sGshockplusConfig;

    static {
        sGshockplusConfig = new GshockplusConfig();
        sGshockplusConfig.mHTCityListFilePath = "Texts/dst_city_ht.txt";
        sGshockplusConfig.mWTCityListFilePath = "Texts/dst_city_wt.txt";
        sGshockplusConfig.mMapPointListFilePath = "Texts/dst_map_point.txt";
        sGshockplusConfig.mDstRuleFilePath = "Texts/dst_rule.txt";
        sGshockplusConfig.mDstSelectionFilePath = null;
        sGshockplusConfig.mDstRamadanFilePath = "Texts/dst_ramadan.txt";
        sGshockplusConfig.mDstVersionFilePath = "Texts/dst_version.txt";
        sGshockplusConfig.mTopClass = TopActivity.class;
        sGshockplusConfig.mEnableDeviceNameFilter = new String[] { "gba-400" };
        sGshockplusConfig.mNameOfApplicationResId = R.string.gatt_name_of_application;
        sGshockplusConfig.mSnsAccessErrMessageResId = R.string.sns_access_err_message_s;
        sGshockplusConfig.mNetworkConnectionErrMessageResId = R.string.network_connection_err_message;
        sGshockplusConfig.mFacebookResId = R.string.facebook;
        sGshockplusConfig.mTwitterConsumerKeyResId = R.string.tw_consumer_key;
        sGshockplusConfig.mTwitterConsumerSecretResId = R.string.tw_consumer_secret;
        sGshockplusConfig.mDocomoMailCertificates = new String[] { "Certificates/docomomail_201512220000097.cer", "Certificates/docomomail_legacy.cer" };
        sGshockplusConfig.mDefaultSoundFileName = "Alternative Future.mp3";
        sGshockplusConfig.mDefaultSoundTitle = "Alternative Future";
        sGshockplusConfig.mOpenGattServerDelay = 1000;
        sGshockplusConfig.mUseGattService = new GattServerService.GattService[] { GattServerService.GattService.KEY_COMMANDER_SERVICE };
        sGshockplusConfig.mNotificationSmallIconResId = R.drawable.launchericon;
    }

    public GshockplusApplication() {
        super(sGshockplusConfig);
    }

    /**
     * Guards mOverlayView and mOverlayCloseTime between showOverlay, the posted update runnable
     * and closeOverlay.
     */
    private final Object mOverlayLock = new Object();
    private View mOverlayView = null;
    /**
     * Absolute deadline on the elapsedRealtime clock, in milliseconds.
     */
    private long mOverlayCloseTime = 0;
    /**
     * Created in onCreate, so it posts to the main thread's looper; updateOverlayCloseTime needs
     * onCreate to have run first.
     */
    private Handler mOverlayHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        mOverlayHandler = new Handler();
        // Registered in addition to the callbacks that super.onCreate registers; both receive
        // every event.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        // Global time sync is switched off at each process start.
        GshockplusPrefs.setGlobalTimeSyncEnabled(this, false);
    }

    /**
     * Show "Find Me" alert.
     */
    @Override
    public void showFindMe(boolean isStop) {
        super.showFindMe(isStop);
        Intent i = new Intent(this, FindMeAlertActivity.class);
        // NEW_TASK is needed to start an activity from an application context; CLEAR_TOP brings an
        // existing alert forward by clearing the activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // CHECK_SHOW_FIND_ME_DELAY is 3000 ms; if the alert activity has not reached the top by
        // then, the find-me state is torn down through hideFindMe.
        getFindMeHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isTop = GshockplusUtil.isTopActivity(getApplicationContext(), FindMeAlertActivity.class);
                Log.d(Log.Tag.OTHER, "showFindMe() isTop=" + isTop);
                if (!isTop) {
                    // the alert did not come to the top; time out
                    hideFindMe();
                }
            }
        }, CHECK_SHOW_FIND_ME_DELAY);
    }

    private static final long CHECK_SHOW_FIND_ME_DELAY = 3000;

    private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // -1 marks that no tracked activity is currently started.
        private static final int BACKGROUND_HASH_CODE = -1;
        private int mForegroundHashCode = BACKGROUND_HASH_CODE;
        // Uptime at the moment the tracked foreground activity stopped; the starting value -1 lets
        // the first start pass the margin check once uptime reaches 999 ms.
        private long mBackgroundTime = -1;
        private static final long CHECK_DISCONNECT_OTHER_APP_MARGIN = 1000;

        @Override
        public void onActivityCreated(Activity aActivity, Bundle aBundle) {
        }

        @Override
        public void onActivityStarted(final Activity aActivity) {
            Log.d(Log.Tag.USER, "onActivityStarted " + aActivity.getClass().getSimpleName() + ", hash=" + aActivity.hashCode());
            // Splash, find-me alert and activities not derived from GshockplusActivityBase are
            // ignored completely: they neither trigger the check nor become the tracked activity.
            if (!(aActivity instanceof GshockplusActivityBase)
                    || aActivity instanceof SplashActivity
                    || aActivity instanceof FindMeAlertActivity) {
                return;
            }
            if (mForegroundHashCode == BACKGROUND_HASH_CODE) {
                // Runs only on a return from background after the margin, e.g. stopped at uptime
                // 50,000 and started again at 50,400 gives 400 < 1000 and is skipped, while 51,200
                // gives 1,200 and runs.
                if (SystemClock.uptimeMillis() - mBackgroundTime >= CHECK_DISCONNECT_OTHER_APP_MARGIN) {
                    // Called from the main thread, runOnUiThread runs the check at once instead of
                    // posting it.
                    aActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((GshockplusActivityBase)aActivity).checkDisconnectOtherApp();
                        }
                    });
                }
            }
            // Recorded even when the check was skipped, so the most recently started tracked
            // activity is the one whose stop counts.
            mForegroundHashCode = aActivity.hashCode();
        }

        @Override
        public void onActivityStopped(Activity aActivity) {
            Log.d(Log.Tag.USER, "onActivityStopped " + aActivity.getClass().getSimpleName() + ", hash=" + aActivity.hashCode());
            // Only the stop of the recorded activity means background; an older activity stopping
            // after a newer one started leaves the state as is.
            if (mForegroundHashCode == aActivity.hashCode()) {
                mForegroundHashCode = BACKGROUND_HASH_CODE;
                mBackgroundTime = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void onActivityDestroyed(Activity aActivity) {
        }

        @Override
        public void onActivityResumed(Activity aActivity) {
        }

        @Override
        public void onActivityPaused(Activity aActivity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity aActivity, Bundle aOutState) {
        }
    };

    @Override
    public void showOverlay() {
        Log.d(Log.Tag.USER, "showOverlay");

        // The value is added to elapsedRealtime and compared with milliseconds in
        // updateOverlayCloseTimeOnUiThread, so it is used as milliseconds; zero or less means no
        // overlay is shown.
        long delaySecond = GshockplusUtil.getWaitTimeForPairing(GshockplusApplication.this);
        if (delaySecond <= 0L) {
            return;
        }

        // overlayの許可が無い場合は、表示は不可
        if (!Settings.canDrawOverlays(this)) {
            return;
        }

        synchronized (mOverlayLock) {
            // Any overlay already attached is removed first, so at most one is on screen.
            if (mOverlayView != null) {
                closeOverlay();
            }

            LayoutInflater inflater = LayoutInflater.from(GshockplusApplication.this);

            // Full-screen translucent window; NOT_FOCUSABLE keeps key focus away from it and
            // NOT_TOUCH_MODAL passes touches outside it to the windows behind.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // The wrapper centres the inflated alert; mOverlayView holds the wrapper, which is
            // what addView and removeView receive.
            LinearLayout layout = new LinearLayout(GshockplusApplication.this);
            mOverlayView = layout;
            layout.setGravity(Gravity.CENTER);
            layout.addView(inflater.inflate(R.layout.overlay_alert, null));

            wm.addView(mOverlayView, params);
            mOverlayCloseTime = SystemClock.elapsedRealtime() + delaySecond;
            // Called while the lock is held, which works because Java monitors are reentrant; it
            // fills in the countdown text at once.
            updateOverlayCloseTimeOnUiThread();
        }
    }

    @Override
    public void updateOverlayCloseTime() {
        synchronized (mOverlayLock) {
            // Posting lets callers on any thread refresh the countdown, while the view work runs
            // on the handler's thread; each call refreshes once.
            mOverlayHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateOverlayCloseTimeOnUiThread();
                }
            });
        }
    }

    private void updateOverlayCloseTimeOnUiThread() {
        Log.d(Log.Tag.OTHER, "updateOverlayCloseTime");
        synchronized (mOverlayLock) {
            if (mOverlayView == null) {
                return;
            }

            long millis = mOverlayCloseTime - SystemClock.elapsedRealtime();
            if (millis <= 0L) {
                // Once the deadline has passed the overlay removes itself here.
                closeOverlay();
            } else {
                // The whole-second count gets one added below the full wait time, e.g. with a
                // 30,000 ms wait: 29,400 ms left shows 30, 400 ms shows 1, and exactly 30,000 ms
                // shows 30.
                long second = millis / 1000L;
                if (millis < GshockplusUtil.getWaitTimeForPairing(this)) {
                    ++second;
                }

                TextView tv = (TextView) mOverlayView.findViewById(R.id.text_alert_message);
                tv.setText("Please wait for the pairing... " + String.valueOf(second));
            }
        }
    }

    @Override
    public void closeOverlay() {
        Log.d(Log.Tag.USER, "closeOverlay");
        synchronized (mOverlayLock) {
            // With no overlay attached this does nothing, so repeated calls do no harm.
            if (mOverlayView != null) {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.removeView(mOverlayView);
                // Clearing the field stops later updates from touching the removed view and keeps
                // showOverlay from removing it a second time.
                mOverlayView = null;
            }
        }
    }
}
