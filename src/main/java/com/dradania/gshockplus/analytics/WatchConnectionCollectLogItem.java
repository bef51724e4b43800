/*
 * Flattens a WatchConnectionCollectLogInfo into Firebase-mapped fields v01 to v30; numeric text
 * fields are parsed into ints, with -1 for anything unparsable. The no-argument constructor lets
 * Firebase build instances when reading. IgnoreExtraProperties makes unknown keys in read data be
 * skipped. Exclude keeps vId and v02_long out of the stored data.
 */
package com.dradania.gshockplus.analytics;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

//[Firebase] Firebase でデータを読み込めるようにするには、このオブジェクトに引数なしのデフォルト コンストラクタが必要です。
@IgnoreExtraProperties
public class WatchConnectionCollectLogItem {
    /**
     * Local record id taken from mId; excluded from Firebase.
     */
    @Exclude
    public long vId;
    public String v01; // WatchId
    /**
     * Excluded from Firebase, so only the text form v02 of the collect time is stored there.
     */
    @Exclude
    public long v02_long; // CollectTime millis
    public String v02; // CollectTime char
    public String v03; // CityNo
    public String v04; // DeviceBrand
    public String v05; // DeviceManufacturer
    public String v06; // DeviceModel
    public String v07; // OSVersion
    public String v08; // AppName
    public String v09; // AppVersion
    public String v10; // SimOperator
    public int v11; // NetworkType
    public int v12; // ConnectionType
    public int v13; // WiFiLinkSpeed
    public int v14; // AirplaneMode
    public int v15; // WiFiState
    public int v16; // LogType
    public int v17; // BatteryLevel
    public int v18; // IsBatteryCharging
    public int v19; // ClearOSPairingFlag
    public int v20; // AppState
    public int v21; // ClearAppPairingFlag
    public String v22; // BLEWatchModel
    public String v23; // BLEConnectType
    public String v24; // BLEDisconnectedState
    public String v25; // BLEConnectionTime
    public String v26; // BLEDisconnectedReason
    public String v27; // BLERssi0
    public String v28; // BLERssi1
    public String v29; // BLERssi2
    public String v30; // BLERssi3

    /**
     * Needed by Firebase to create objects when reading.
     */
    public WatchConnectionCollectLogItem() {
    }

    /**
     * String fields are copied as they are, nulls included; each numeric field goes through
     * parseInt.
     */
    public WatchConnectionCollectLogItem( WatchConnectionCollectLogInfo info ) {
        this.vId = info.mId;
        this.v01 = info.mWatchId;
        this.v02_long = info.mCollectTimeMillis;
        this.v02 = info.mCollectTime;
        this.v03 = info.mCityNo;
        this.v04 = info.mDeviceBrand;
        this.v05 = info.mDeviceManufacturer;
        this.v06 = info.mDeviceModel;
        this.v07 = info.mOSVersion;
        this.v08 = info.mAppName;
        this.v09 = info.mAppVersion;
        this.v10 = info.mSimOperator;
        // A null or non-numeric source becomes -1. For example, mWiFiLinkSpeed left unset off
        // Wi-Fi gives v13 = -1.
        this.v11 = parseInt( info.mNetworkType );
        this.v12 = parseInt( info.mConnectionType );
        this.v13 = parseInt( info.mWiFiLinkSpeed );
        this.v14 = parseInt( info.mAirplaneMode );
        this.v15 = parseInt( info.mWiFiState );
        this.v16 = parseInt( info.mLogType );
        this.v17 = parseInt( info.mBatteryLevel );
        this.v18 = parseInt( info.mIsBatteryCharging );
        this.v19 = parseInt( info.mClearOSPairingFlag );
        this.v20 = parseInt( info.mAppState );
        this.v21 = parseInt( info.mClearAppPairingFlag );
        this.v22 = info.mBLEWatchModel;
        this.v23 = info.mBLEConnectType;
        this.v24 = info.mBLEDisconnectedState;
        this.v25 = info.mBLEConnectionTime;
        this.v26 = info.mBLEDisconnectedReason;
        this.v27 = info.mBLERssi0;
        this.v28 = info.mBLERssi1;
        this.v29 = info.mBLERssi2;
        this.v30 = info.mBLERssi3;
    }

    /**
     * Any exception, including a null or non-numeric input, yields -1, so "999" gives 999 and
     * "abc" gives -1. A genuine -1, such as an unknown battery level, is stored the same way.
     */
    private int parseInt( String loadStr ) {
        int ret = -1;
        try {
            ret = Integer.parseInt( loadStr );
        } catch( Exception e ) {
            // none process
        }
        return ret;
    }
}
