package com.dradania.gshockplus.gts;

/**
 * One row of the accurate_time_collect_log table: the state of one time-correction update, as
 * GTSClock records it and the log upload reads it back.
 */
public class AccurateTimeCollectLogInfo {
    public long mId;

    /** Local date and time of the corrected clock in the home city; "" without a city. */
    public String mGtsCurrentTime = "";
    public long mGtsCurrentTimeMillis;
    /** 1: summer time, 0: standard time, -1: unknown. */
    public int mIsGtsCurrentSummerTime = -1;

    public String mDeviceBrand;
    public String mDeviceManufacturer;
    public String mDeviceModel;
    public String mOSVersion;
    public String mAppName;
    public String mAppVersion;

    public int mGtsUpdateReason;
    public String mSimOperator;
    public int mNetworkType;
    public int mConnectionType;
    public int mWiFiLinkSpeed;
    public boolean mIsAutoTime;
    public boolean mIsAutoTimeZone;
    public String mTimeZoneID;
    public int mCityNo;
    public String mOSDiff;
    public int mLocationProvider;
    public long mLocPastMinutes;
    public String mLocDiff;
    public int mGtsUpdateResult;
    public long mOffsetPastMinutes;

    public int mNtpDataListNum;
    public long mNtp1Rtt;
    public int mNtp1Stratum;
    public long mNtp2Rtt;
    public int mNtp2Stratum;
    public long mNtp3Rtt;
    public int mNtp3Stratum;
    public long mNtp4Rtt;
    public int mNtp4Stratum;

    public boolean mHasGpsTime;
    public long mOSTimeOffset;
    public String mCacheLocDiff;

    /** Battery level of the phone, -1: unknown. */
    public int mBatteryLevel = -1;
    /** 1: charging, 0: not charging, -1: unknown. */
    public int mIsBatteryCharging = -1;

    public AccurateTimeCollectLogInfo() {
    }
}
