package com.dradania.gshockplus.application;

import android.app.Activity;

import com.dradania.gshockplus.ble.server.GattServerService;

/**
 * Fixed settings the concrete application hands to {@link GshockplusApplicationBase}: asset paths
 * of the city/DST data, the top screen, resource ids and feature switches. A null path switches
 * that data off; a resource id of -1 (Firebase) means "not configured".
 */
public class GshockplusConfig {
    public String mHTCityListFilePath = null;
    public String mWTCityListFilePath = null;
    public String mMapPointListFilePath = null;
    public String mDstRuleFilePath = null;
    public String mDstSelectionFilePath = null;
    public String mDstRamadanFilePath = null;
    public String mDstVersionFilePath = null;
    public String mConfigParameterVersionFilePath = null;
    public String mConfigParameterDataFilePath = null;

    public Class<? extends Activity> mTopClass = null;

    /** Lower-case parts of the device names this app connects to. */
    public String[] mEnableDeviceNameFilter = new String[0];

    public int mNameOfApplicationResId = 0;
    public int mSnsAccessErrMessageResId = 0;
    public int mNetworkConnectionErrMessageResId = 0;
    public int mFacebookResId = 0;
    public int mTwitterConsumerKeyResId = 0;
    public int mTwitterConsumerSecretResId = 0;
    /** 0 uses the application icon. */
    public int mNotificationSmallIconResId = 0;
    public int mGoogleAnalyticsConfigResId = 0;

    /** -1: Firebase is not configured. */
    public int mFirebaseApiKeyResId = -1;
    public int mFirebaseApplicationIdResId = -1;
    public int mFirebaseDatabaseUrlResId = -1;

    public boolean mEnableAWSAnalytics = false;
    public boolean mEnableAdobeAnalytics = false;

    public String[] mDocomoMailCertificates = null;
    public String mDefaultSoundFileName = null;
    public String mDefaultSoundTitle = null;

    /** Delay (ms) before the GATT server is opened. */
    public long mOpenGattServerDelay = 0;
    /** Server services to offer; null offers none. */
    public GattServerService.GattService[] mUseGattService = null;
}
