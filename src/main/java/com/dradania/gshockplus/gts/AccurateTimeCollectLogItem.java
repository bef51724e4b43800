/*
 * A flat record of one time-collection log entry, filled field by field from an
 * AccurateTimeCollectLogInfo and stored in the Firebase Realtime Database, where each public field
 * name becomes a key. Fields marked @Exclude stay in memory only, and @IgnoreExtraProperties lets
 * a read skip stored keys that have no matching field. Booleans are stored as the ints 1 and 0.
 * One numeric value is rescaled to a double before it is stored.
 */
package com.dradania.gshockplus.gts;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

/**
 * データベースに保存するログ項目（フィールド名がそのまま保存キーになる）
 */
@IgnoreExtraProperties
public class AccurateTimeCollectLogItem {
    public String v15;
    /**
     * Kept in memory only: Firebase neither writes nor reads vId and v01_long, so they are lost
     * once the object goes through the database.
     */
    @Exclude
    public long vId;
    @Exclude
    public long v01_long;
    public String v01;
    public String v02;
    public String v03;
    public String v04;
    public String v05;
    public String v06;
    public String v07;
    public int v08;
    public String v09;
    public int v10;
    public int v11;
    public int v12;
    public int v13;// 0:false,1:true
    public int v14;// 0:false,1:true
    public String v16;
    public int v17;
    public long v18;
    public String v19;
    public int v20;
    public long v21;
    public int v22;
    public long v23;
    public int v24;
    public long v25;
    public int v26;
    public long v27;
    public int v28;
    public long v29;
    public int v30;
    public int v31;// 0:false,1:true
    public double v32;
    public String v33;
    public int v34;
    public int v35;
    public int v36;
    public int v37;

    /**
     * Firebase needs this public no-argument constructor to build instances when it reads stored
     * entries.
     */
    public AccurateTimeCollectLogItem() {
    }

    /**
     * Copies every value from the info object except v15, which this constructor never sets and so
     * stays null.
     */
    public AccurateTimeCollectLogItem(AccurateTimeCollectLogInfo info) {
        vId = info.mId;
        v01_long = info.mGtsCurrentTimeMillis;
        v01 = info.mGtsCurrentTime;
        v02 = info.mDeviceBrand;
        v03 = info.mDeviceManufacturer;
        v04 = info.mDeviceModel;
        v05 = info.mOSVersion;
        v06 = info.mAppName;
        v07 = info.mAppVersion;
        v08 = info.mGtsUpdateReason;
        v09 = info.mSimOperator;
        v10 = info.mNetworkType;
        v11 = info.mConnectionType;
        v12 = info.mWiFiLinkSpeed;
        // A boolean becomes 1 for true and 0 for false, as the field comments state; v31 follows
        // the same rule.
        v13 = info.mIsAutoTime ? 1 : 0;
        v14 = info.mIsAutoTimeZone ? 1 : 0;
        v16 = info.mOSDiff;
        v17 = info.mLocationProvider;
        v18 = info.mLocPastMinutes;
        v19 = info.mLocDiff;
        v20 = info.mGtsUpdateResult;
        v21 = info.mOffsetPastMinutes;
        v22 = info.mNtpDataListNum;
        v23 = info.mNtp1Rtt;
        v24 = info.mNtp1Stratum;
        v25 = info.mNtp2Rtt;
        v26 = info.mNtp2Stratum;
        v27 = info.mNtp3Rtt;
        v28 = info.mNtp3Stratum;
        v29 = info.mNtp4Rtt;
        v30 = info.mNtp4Stratum;
        v31 = info.mHasGpsTime ? 1 : 0;
        // The division is done in floating point, so fractions are kept: an offset of 1500 is
        // stored as 1.5 and -250 as -0.25.
        v32 = info.mOSTimeOffset / 1000.0;
        v33 = info.mCacheLocDiff;
        v34 = info.mCityNo;
        v35 = info.mIsGtsCurrentSummerTime;
        v36 = info.mBatteryLevel;
        v37 = info.mIsBatteryCharging;
    }
}
