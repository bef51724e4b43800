/*
 * Abstract Application base that owns process-wide helpers: lifecycle callbacks, the find-me
 * handler, analytics, optional Firebase, a lazily made database helper and lazily loaded DST data.
 * onCreate builds them in order from the GshockplusConfig passed by the subclass constructor, then
 * reports the app version and checks the air data access time. The five DST objects are cached
 * under one lock, and onReplaceDstFile drops all of them so each getter reloads on next use.
 * Subclasses provide the overlay methods.
 */
package com.dradania.gshockplus.application;

import android.app.Application;

import com.dradania.gshockplus.airdata.AirDataDownloadWorker;
import com.dradania.gshockplus.analytics.Analytics;
import com.dradania.gshockplus.firebase.Firebase;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GshockplusApplicationBase extends Application {
    /**
     * Set by the subclass constructor before onCreate reads it, and never replaced.
     */
    private final GshockplusConfig mConfig;

    protected GshockplusApplicationBase(GshockplusConfig aConfig) {
        mConfig = aConfig;
    }

    private GshockplusActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private Analytics mAnalytics;
    private Firebase mFirebase;

    @Override
    public void onCreate() {
        super.onCreate();

        if (mConfig.mEnableAWSAnalytics) {
            // The first boot date is stored only when AWS analytics is enabled.
            GshockplusPrefs.setFirstTimeBootDate(this);
        }

        // No GATT client is given to the callbacks here; it has to be set on the instance returned
        // by getActivityLifecycleCallbacks.
        mActivityLifecycleCallbacks = new GshockplusActivityLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

        // showFindMe and hideFindMe use this handler without a null check, so they need onCreate
        // to have run.
        mFindMeHandler = new FindMeHandler(this, mConfig.mDefaultSoundFileName);

        // Built before sendApplicationVersionForAnalytics, which sends through it.
        mAnalytics = new Analytics(this);
        mAnalytics.init(mConfig.mGoogleAnalyticsConfigResId, mConfig.mEnableAdobeAnalytics);

        // A resource id of -1 leaves getFirebase returning null; an empty key string leaves
        // Firebase constructed but never initialised.
        if (mConfig.mFirebaseApiKeyResId != -1) {
            mFirebase = new Firebase(this);
            final String apiKey = getString(mConfig.mFirebaseApiKeyResId);
            if (!apiKey.isEmpty()) {
                String appId = getString(mConfig.mFirebaseApplicationIdResId);
                String databaseUrl = getString(mConfig.mFirebaseDatabaseUrlResId);

                // The long literals make every number a Long, e.g. 60 * 24 * 14L is 20,160 and 60
                // * 24 * 1L is 1,440.
                Map<String, Object> defaultValues = new HashMap<>();
                defaultValues.put("accurate_time_collect_enabled", true);
                defaultValues.put("accurate_time_collect_delay", 180L);
                defaultValues.put("accurate_time_collect_hold", 60 * 24 * 14L);
                defaultValues.put("accurate_time_collect_period", 180L);
                defaultValues.put("accurate_time_collect_send", 60 * 24 * 7L);

                defaultValues.put("watch_connection_collect_enabled", true);
                defaultValues.put("watch_connection_collect_hold", 60 * 24 * 2L);
                defaultValues.put("watch_connection_collect_send", 60 * 24 * 1L);

                mFirebase.init(apiKey, appId, databaseUrl, defaultValues);
            }
        }

        // Sent on each process start.
        sendApplicationVersionForAnalytics();

        AirDataDownloadWorker.checkAccessTime(this);
    }

    private void sendApplicationVersionForAnalytics() {
        Map<String, Object> contextData = new HashMap<>();
        contextData.put("Version", GshockplusUtil.getApplicationVersionName(this));
        getAnalytics().sendAdobeTrackAction(Analytics.AdobeAction.APP_VERSION, contextData);
    }

    private final Object mGshockplusDBHelperLock = new Object();
    private GshockplusDBHelper mGshockplusDBHelper = null;

    /**
     * Created on first use under its own lock, so concurrent callers share one helper.
     */
    public GshockplusDBHelper getDBHelper() {
        synchronized (mGshockplusDBHelperLock) {
            if (mGshockplusDBHelper == null) {
                mGshockplusDBHelper = new GshockplusDBHelper(this);
            }
        }
        return mGshockplusDBHelper;
    }

    /**
     * Wipes all data, then drops the helper so the next getDBHelper builds a new one; the nested
     * getDBHelper call takes the same reentrant lock.
     */
    void deleteDBData() {
        synchronized (mGshockplusDBHelperLock) {
            GshockplusDBHelper db = getDBHelper();
            db.deleteAllData();
            mGshockplusDBHelper = null;
        }
    }

    private FindMeHandler mFindMeHandler = null;

    public FindMeHandler getFindMeHandler() {
        return mFindMeHandler;
    }

    public void showFindMe(boolean isStop) {
        mFindMeHandler.showFindMe(isStop);
    }

    public void hideFindMe() {
        mFindMeHandler.hideFindMe();
    }

    public GshockplusConfig getConfig() {
        return mConfig;
    }

    private final Object mDstFileLock = new Object();
    private DstVersion mDstVersion = null;
    private CityInfo.Loader mCityListLoader = null;
    private DstRules mDstRules = null;
    private DstSelections mDstSelections = null;
    private DstRamadan mDstRamadan = null;

    /**
     * Exposed so other code can synchronise on the same lock as the DST getters and
     * onReplaceDstFile.
     */
    public Object getDstFileLockObject() {
        return mDstFileLock;
    }

    /**
     * All five caches are cleared together; each is reloaded by its getter on next use.
     */
    public void onReplaceDstFile() {
        synchronized (mDstFileLock) {
            mDstVersion = null;
            mCityListLoader = null;
            mDstRules = null;
            mDstSelections = null;
            mDstRamadan = null;
        }
    }

    public DstVersion getDstVersion() {
        synchronized (mDstFileLock) {
            if (mDstVersion == null) {
                mDstVersion = DstVersion.loadDstVersion(this);
            }
            return mDstVersion;
        }
    }

    /**
     * The loader is created and loaded under the lock but read outside it, so a concurrent
     * onReplaceDstFile leaves this call on the loader it already took.
     */
    public List<CityInfo> getCityInfoList() {
        CityInfo.Loader loader;
        synchronized(mDstFileLock) {
            if (mCityListLoader == null) {
                mCityListLoader = new CityInfo.Loader(this);
                mCityListLoader.loadCityList();
            }
            loader = mCityListLoader;
        }
        return loader.getCityInfoList();
    }

    /**
     * Shares one loader with getCityInfoList, so the city file is loaded at most once per cache
     * lifetime.
     */
    public CityInfo getUtcCityInfo() {
        CityInfo.Loader loader;
        synchronized (mDstFileLock) {
            if (mCityListLoader == null) {
                mCityListLoader = new CityInfo.Loader(this);
                mCityListLoader.loadCityList();
            }
            loader = mCityListLoader;
        }
        return loader.getUtcCityInfo();
    }

    public DstRules getDstRules() {
        synchronized(mDstFileLock) {
            if (mDstRules == null) {
                mDstRules = DstRules.loadDstRules(this);
            }
            return mDstRules;
        }
    }

    public DstSelections getDstSelections() {
        synchronized(mDstFileLock) {
            if (mDstSelections == null) {
                mDstSelections = DstSelections.loadDstSelections(this);
            }
            return mDstSelections;
        }
    }

    public DstRamadan getDstRamadan() {
        synchronized(mDstFileLock) {
            if (mDstRamadan == null) {
                mDstRamadan = DstRamadan.loadDstRamadan(this);
            }
            return mDstRamadan;
        }
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public Firebase getFirebase() {
        return mFirebase;
    }

    public GshockplusActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return mActivityLifecycleCallbacks;
    }

    /**
     * Overlay control is left to subclasses; GshockplusApplication supplies the window code.
     */
    public abstract void closeOverlay();
    public abstract void showOverlay();
    public abstract void updateOverlayCloseTime();
}
