/*
 * Counts activity lifecycle events in static counters to tell whether any activity is started
 * (visible) or resumed (foreground), and runs a hook each time the app crosses between hidden and
 * visible. On becoming visible it stamps the elapsed-realtime clock, turns auto-connect off when
 * the auto-update-connect preference is on, and has the GATT client service reload its scan
 * connector and start country-judgment updates. On becoming hidden it sends an analytics action
 * with the visible period's start date, end date and duration, then turns auto-connect back on.
 * The GATT client must be injected through setGattClientService before the hooks can reach it.
 */
package com.dradania.gshockplus.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.adobe.mobile.Config;
import com.dradania.gshockplus.analytics.Analytics;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class GshockplusActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * These counters only grow and are shared by every instance; state comes from comparing pairs,
     * e.g. 3 starts and 2 stops means one activity is still started.
     */
    private static int mResumed;
    private static int mPaused;
    private static int mStarted;
    private static int mStopped;

    /**
     * Null until setGattClientService is called; each use checks for null, so hooks that fire
     * earlier skip the service calls.
     */
    private GattClientService mGattClientService = null;
    private final GshockplusApplicationBase mApplication;

    /**
     * Elapsed-realtime stamp of the last hidden-to-visible change; 0 means no visible period is
     * pending, and onApplicationInvisible then reports nothing.
     */
    private long mOnAppVisibleElapsedTime = 0;

    public GshockplusActivityLifecycleCallbacks(GshockplusApplicationBase aApplication) {
        mApplication = aApplication;
    }

    public void setGattClientService(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
    }

    /**
     * @return true:show on display, false:hidden
     */
    public static boolean isApplicationVisible() {
        return mStarted > mStopped;
    }

    /**
     * @return true=foreground, false=background
     */
    public static boolean isApplicationInForeground() {
        return mResumed > mPaused;
    }

    @Override
    public void onActivityCreated(Activity aActivity, Bundle aSavedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++mPaused;
        if (mApplication.getConfig().mEnableAdobeAnalytics) {
            Config.pauseCollectingLifecycleData();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++mResumed;
        if (mApplication.getConfig().mEnableAdobeAnalytics) {
            Config.collectLifecycleData(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity aActivity, Bundle aOutState) {

    }

    @Override
    public void onActivityStarted(Activity aActivity) {
        // Reading the state before the increment makes the hook fire only on the change from none
        // started to one started, e.g. 4 starts and 4 stops becoming 5 and 4 fires it, while a
        // further start (6 and 4) does not.
        boolean applicationWasInvisible = !isApplicationVisible();
        ++mStarted;
        if (applicationWasInvisible && isApplicationVisible()) {
            onApplicationVisible();
        }
    }

    @Override
    public void onActivityStopped(Activity aActivity) {
        // Mirror of onActivityStarted: the hook fires only when the last started activity stops,
        // e.g. 5 starts and 4 stops becoming 5 and 5.
        boolean applicationWasVisible = isApplicationVisible();
        ++mStopped;
        if (applicationWasVisible && !isApplicationVisible()) {
            onApplicationInvisible();
        }
    }

    private void onApplicationVisible() {
        Log.d(Log.Tag.USER, "onApplicationVisible()");
        // elapsedRealtime does not follow wall-clock changes, so the duration measured later holds
        // even if the clock is changed meanwhile.
        mOnAppVisibleElapsedTime = SystemClock.elapsedRealtime();

        if (GshockplusPrefs.isEnableAutoUpdateConnectMode(mApplication)) {
            GshockplusPrefs.setUseAutoConnect(mApplication, false);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }

        // country check
        if (mGattClientService != null) {
            mGattClientService.getCountryJudgmentServer().startAlwaysUpdateIfNeeded();
        }
    }

    private void onApplicationInvisible() {
        Log.d(Log.Tag.USER, "onApplicationInvisible()");

    	if(mOnAppVisibleElapsedTime != 0) {
			// Whole seconds, truncated: 125,700 ms elapsed gives 125, and the start time is then
			// 125,000 ms before the corrected current time.
			long durationSecond = (SystemClock.elapsedRealtime() - mOnAppVisibleElapsedTime) / 1000;
			long endTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
			long startTimeMillis = endTimeMillis - (1000 * durationSecond);
			Map<String, Object> variables = new HashMap<String, Object>();
            // One calendar serves both dates; each date string is built before the time is set
            // again.
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
            calendar.setTimeInMillis(startTimeMillis);
            variables.put("StartDate", Analytics.getDateString(calendar));
            calendar.setTimeInMillis(endTimeMillis);
            variables.put("EndDate", Analytics.getDateString(calendar));
            variables.put("Duration", String.valueOf(durationSecond));
            mApplication.getAnalytics().sendAdobeTrackAction(Analytics.AdobeAction.APP_FOREGROUND, variables);
			// Cleared so that a later hidden transition without a new visible stamp reports
			// nothing.
			mOnAppVisibleElapsedTime = 0;

            // Restores the auto-connect setting that onApplicationVisible turned off.
            if (GshockplusPrefs.isEnableAutoUpdateConnectMode(mApplication)) {
                GshockplusPrefs.setUseAutoConnect(mApplication, true);
                if (mGattClientService != null) {
                    mGattClientService.reloadScanConnector();
                }
            }
		}
    }
}
