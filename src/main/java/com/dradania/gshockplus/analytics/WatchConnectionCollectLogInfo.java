/*
 * Gathers device, network, Bluetooth pairing, app and battery state into public string fields that
 * make up one connection log record. setFixedValueAndSave fills most fields at once and updates
 * the stored pairing preferences. It then registers a receiver for the battery broadcast; that
 * receiver fills the battery fields, logs everything and inserts the record into the database. The
 * sender service starts only if the insert succeeds. The watch id and BLE fields are not set here,
 * so whatever they hold when the broadcast arrives is what gets stored. Numeric facts are kept as
 * decimal strings and converted to ints by WatchConnectionCollectLogItem.
 */
package com.dradania.gshockplus.analytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusActivityLifecycleCallbacks;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Mutable record shared with its own battery receiver, so fields written after
 * setFixedValueAndSave returns but before the broadcast arrives end up in the stored row.
 */
public class WatchConnectionCollectLogInfo {
    /**
     * Not assigned here; copied into WatchConnectionCollectLogItem as vId.
     */
    public long mId;
    public String mWatchId;
    /**
     * UTC text form of mCollectTimeMillis, written together with it by setCollectTime.
     */
    public String mCollectTime;
    public long mCollectTimeMillis;
    public String mCityNo;
    public String mDeviceBrand;
    public String mDeviceManufacturer;
    public String mDeviceModel;
    public String mOSVersion;
    public String mAppName;
    public String mAppVersion;
    public String mSimOperator;
    public String mNetworkType;
    public String mConnectionType;
    public String mWiFiLinkSpeed;
    public String mAirplaneMode;
    public String mWiFiState;
    public String mLogType;
    public String mBatteryLevel;
    public String mIsBatteryCharging;
    public String mAppState;
    public String mClearOSPairingFlag;
    public String mClearAppPairingFlag;
    // BLE 関連
    public String mBLEWatchModel;
    public String mBLEConnectType;
    public String mBLEDisconnectedState;
    public String mBLEConnectionTime;
    public String mBLEDisconnectedReason;
    public String mBLERssi0;
    public String mBLERssi1;
    public String mBLERssi2;
    public String mBLERssi3;

    //log_type
    public final static int LOG_TYPE_BT_OFF = 0;
    public final static int LOG_TYPE_BT_ON = 1;
    /**
     * Passing LOG_TYPE_BLE stops the pairing preferences from being updated during collection and
     * resets them afterwards; the other two types persist what was found.
     */
    public final static int LOG_TYPE_BLE = 2;

    /**
     * Millisecond precision with slashes and a space, unlike the compact stamp in Analytics.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH );


    static {
        // UTC, so the stored text matches mCollectTimeMillis regardless of the device zone.
        SDF.setTimeZone( TimeCorrectInfo.getCommonTimeZoneUTC() );
    }

    /**
     * Keeps the millis and the text in step. For example, a time 1500 ms past a whole minute
     * formats with seconds part 01.500.
     */
    public void setCollectTime( long timeMillis ) {
        mCollectTimeMillis = timeMillis;

        Calendar cal = TimeCorrectInfo.getCommonCalendarUTC( timeMillis );
        mCollectTime = SDF.format( cal.getTime() );
    }

    public void setFixedValueAndSave( final Context context, final int logType ) {
        // Looks up the city for the device's current time zone; its number becomes mCityNo.
        CityInfo info = DstWatchStateValuesCreator.getHTCityInfo( context, TimeCorrectInfo.getDeviceTimeZone() );

        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final String appVersion = GshockplusUtil.getApplicationVersionName(context);

        //CollectTime
        setCollectTime( TimeCorrectInfo.getDeviceCurrentTimeMillis() );

        //CityNo
        mCityNo = String.valueOf( info.getCityNo() );

        //DeviceBrand
        mDeviceBrand = Build.BRAND;

        //DeviceManufacturer
        mDeviceManufacturer = Build.MANUFACTURER;

        //DeviceModel
        mDeviceModel = Build.MODEL;

        //OSVersion
        mOSVersion = Build.VERSION.RELEASE;

        //AppName
        mAppName = applicationInfo.packageName;

        mAppVersion = appVersion;

        // Both managers are read immediately below; no null check is made on the returned
        // services.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );

        // The operator code is read only when the SIM is ready; otherwise mSimOperator keeps its
        // previous value, null on a fresh object.
        if ( telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ) {
            // SimOperator
            mSimOperator = telephonyManager.getSimOperator();
        }

        // getDataNetworkType needs READ_PHONE_STATE. Without it the field records
        // NETWORK_TYPE_UNKNOWN (0) instead.
        if ( ContextCompat.checkSelfPermission( context, android.Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED ) {
            Log.d( Log.Tag.OTHER, "telephonyManager.getDataNetworkType()" );
            mNetworkType = String.valueOf( telephonyManager.getDataNetworkType() );
        } else {
            Log.d( Log.Tag.OTHER, "telephonyManager.NETWORK_TYPE_UNKNOWN" );
            mNetworkType = String.valueOf( TelephonyManager.NETWORK_TYPE_UNKNOWN );
        }

        // With no active network, mConnectionType and mWiFiLinkSpeed stay unset and later parse to
        // -1 in the item.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ( networkInfo != null ) {
            // ConnectionType
            int networkType = networkInfo.getType();
            mConnectionType = String.valueOf( networkType );

            // Link speed is recorded only on Wi-Fi; on mobile data mWiFiLinkSpeed stays unset.
            if ( networkType == ConnectivityManager.TYPE_WIFI ) {
                // WiFiLinkSpeed 単位:Mbps
                // 最大999を意味する 999 = 999+ Mbps
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
                int linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
                // Capped at 999. For example, 1200 Mbps stores 999, 433 stores 433, and the
                // platform's -1 for unknown passes through unchanged.
                mWiFiLinkSpeed = String.valueOf( Math.min( linkSpeed, 999 ) );
            }
        }

        //AirplaneMode 0:off 1:on
        mAirplaneMode = String.valueOf( Settings.Global.getInt( context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0 ));

        //WiFiState 0:off 1:on
        mWiFiState = String.valueOf( Settings.Global.getInt( context.getContentResolver(), Settings.Global.WIFI_ON, 0 ));

        //LogType
        mLogType = String.valueOf( logType );

        // Copied into a new HashSet so adding addresses below does not touch the set held by the
        // preferences.
        HashSet<String> deviceSet = new HashSet<>( GshockplusPrefs.getOsPairingDeviceSet( context ));
        // Starts from the stored flag. The loop below can only raise it to true, never clear it.
        boolean clearFlag = GshockplusPrefs.isClearOsPairing( context );
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off or permission missing, no comparison is made and the stored flag and
        // set are reported unchanged.
        if( bluetoothAdapter.isEnabled() ) {
            Set<BluetoothDevice> set;
            if (!GshockplusUtil.isSetBluetoothPermission( context ) ) {
                // 権限なし
                Log.d( Log.Tag.OTHER, "GattClientService BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission denied." );
            } else {
                //権限あり
                set = bluetoothAdapter.getBondedDevices();
                // Detection is skipped once the flag is already set. For example, stored {A,B} and
                // bonded {A} makes B missing, so the flag becomes true and is persisted unless
                // this is a BLE log.
                if( !clearFlag ) {
                    // 保存済みデバイスがOS側のペアリングから消えていればフラグを立てる
                    for (final String address : deviceSet) {
                        boolean isPaired = false;
                        for (final BluetoothDevice device : set) {
                            if (address.equals(device.getAddress())) {
                                isPaired = true;
                                break;
                            }
                        }
                        if (!isPaired) {
                            if( logType != LOG_TYPE_BLE ) {
                                // BLE接続時以外はフラグを保存
                                GshockplusPrefs.setClearOsPairing( context, true );
                            }
                            clearFlag = true;
                            // One missing address is enough to set the flag, so the scan stops
                            // there.
                            break;
                        }
                    }
                }
                // Merges the bonded addresses into the stored set; add returns true only for an
                // address not already present. Addresses are never removed here, so stored {A,B}
                // and bonded {A,C} gives {A,B,C}.
                boolean isAddDeviceAdd = false;
                for( final BluetoothDevice device : set ) {
                    String address = device.getAddress();
                    if( address != null ) {
                        isAddDeviceAdd |= deviceSet.add( address );
                    }
                }
                // The preference is written only when at least one new address appeared, and never
                // for a BLE log.
                if( isAddDeviceAdd ) {
                    if( logType != LOG_TYPE_BLE ) {
                        // BLE接続時以外はOS設定の情報変わっているとき更新
                        GshockplusPrefs.setOsPairingDeviceSet( context, deviceSet );
                    }
                }
            }
        }

        // ClearOSPairingFlag 0:Os側に未ペアリングデバイスなし 1:未ペアリングデバイス存在
        mClearOSPairingFlag = String.valueOf( (clearFlag) ? 1 : 0 );

        // BLE接続時は保存済みデバイスとフラグをリセット
        if( logType == LOG_TYPE_BLE ) {
            // After a BLE connection the baseline and flag are cleared, so the next non-BLE log
            // rebuilds the set from the bonded devices at that time.
            GshockplusPrefs.setOsPairingDeviceSet( context, Collections.<String>emptySet() );
            GshockplusPrefs.setClearOsPairing( context, false );
        }

        // mAppState is 0 with the screen off, 1 with it on and the app in background, and 2 with
        // it on and in foreground.
        PowerManager pm = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
        // ScreenOnの状態
        if( pm.isScreenOn() ) {
            int appState = 1; // application background:1 forground:2
            if( GshockplusActivityLifecycleCallbacks.isApplicationInForeground() ) {
                appState = 2;
            }
            mAppState = String.valueOf( appState );
        } else {
            // ScreenOffの場合は0
            mAppState = String.valueOf(0);
        }

        // Read before the reset below, so a BLE log still reports the flag as it stood before the
        // connection.
        int clearAppFlag = (GshockplusPrefs.isClearAppPairing( context )) ? 1 : 0;

        // ClearAppPairingFlag
        mClearAppPairingFlag = String.valueOf( clearAppFlag );

        // BLE接続時フラグ落とす
        if( logType == LOG_TYPE_BLE ) {
            GshockplusPrefs.setClearAppPairing( context, false );
        }

        // BatteryInfo 取得後にDB格納と送信を行う
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context batteryContext, Intent batteryIntent ) {
                // Unregistering first makes this run once per call; the battery-changed broadcast
                // is sticky, so registration delivers the current state straight away.
                batteryContext.unregisterReceiver( this );
                // Each extra falls back to -1 when absent, which the checks below map to a stored
                // -1.
                int rawLevel = batteryIntent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
                int scale = batteryIntent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
                int status = batteryIntent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );

                // BatteryLevel
                if( rawLevel >= 0 && scale >= 0 ) {
                    // The level is scaled to percent when the scale is not 100. For example, raw
                    // 45 with scale 50 gives 45*100/50 = 90.
                    int level = rawLevel;
                    if( scale != 100 ) {
                        level = rawLevel * 100 / scale;
                    }
                    mBatteryLevel = String.valueOf( level );
                } else {
                    mBatteryLevel = String.valueOf( -1 );
                }

                // IsBatteryCharging Charging:1 not Charging:0
                if( status >= 0 ) {
                    // Only BATTERY_STATUS_CHARGING counts as 1; full, discharging and the rest
                    // give 0.
                    int isCharging = 0;
                    if( status == BatteryManager.BATTERY_STATUS_CHARGING ) {
                        isCharging= 1;
                    }
                    mIsBatteryCharging = String.valueOf( isCharging );
                } else {
                    mIsBatteryCharging = String.valueOf( -1 );
                }

                // all value setted
                WatchConnectionCollectLogInfo.this.dumpStatus();
                // Assumes the application context is a GshockplusApplicationBase. The sender
                // service is started only when the insert returns a value greater than zero.
                final GshockplusApplicationBase gshockplusApplication = (GshockplusApplicationBase)batteryContext.getApplicationContext();
                //DB格納
                if ( gshockplusApplication.getDBHelper().insertWatchConnectionCollectLog( WatchConnectionCollectLogInfo.this ) > 0 ) {
                    //送信サービス起動
                    WatchConnectionCollectLogSenderService.startActionSend( gshockplusApplication );
                }
            }
        };
        //BatteryInfo 初期値をセット
        mBatteryLevel = String.valueOf( -1 );
        // Holds -1 for both battery fields until the receiver overwrites them.
        mIsBatteryCharging = String.valueOf( -1 );

        // Not exported, so only system and in-app senders can reach this receiver.
        ContextCompat.registerReceiver(
                context,
                receiver,
                new IntentFilter( Intent.ACTION_BATTERY_CHANGED ),
                ContextCompat.RECEIVER_NOT_EXPORTED );
    }

    // デバッグ用に出力
    private void dumpStatus() {
        // Called only from the receiver, after the battery fields are set, so every collected
        // field appears in the log.
        Log.d( Log.Tag.OTHER, "dump WatchConnectionCollectLogInfo status. WatchId=" + mWatchId );
        Log.d( Log.Tag.OTHER, "    CollectTime=" + mCollectTime + ", CityNo=" + mCityNo );
        Log.d( Log.Tag.OTHER, "    DeviceBrand=" + mDeviceBrand + ", DeviceManufacturer=" + mDeviceManufacturer + ", DeviceModel=" + mDeviceModel + ", OSVersion=" + mOSVersion );
        Log.d( Log.Tag.OTHER, "    AppName=" + mAppName + ", AppVersion=" + mAppVersion );
        Log.d( Log.Tag.OTHER, "    SimOperator=" + mSimOperator + ", NetworkType=" + mNetworkType + ", ConnectionType=" + mConnectionType + ", WiFiLinkSpeed=" + mWiFiLinkSpeed + ", AirplaneMode=" + mAirplaneMode + ", WiFiState=" + mWiFiState + ", LogType=" + mLogType );
        Log.d( Log.Tag.OTHER, "    BatteryLevel=" + mBatteryLevel + ", IsBatteryCharging=" + mIsBatteryCharging + ", ClearOSPairingFlag=" + mClearOSPairingFlag );
        Log.d( Log.Tag.OTHER, "    AppState=" + mAppState + ", ClearAppPairingFlag=" + mClearAppPairingFlag );
        Log.d( Log.Tag.OTHER, "    BLEWatchModel=" + mBLEWatchModel + ", BLEConnectType=" + mBLEConnectType + ", BLEDisconnectedState=" + mBLEDisconnectedState + ", BLEConnectionTime=" + mBLEConnectionTime + ", BLEDisconnectedReason=" + mBLEDisconnectedReason );
        Log.d( Log.Tag.OTHER, "    BLERssi0=" + mBLERssi0 + ", BLERssi1=" + mBLERssi1 + ", BLERssi2=" + mBLERssi2 + ", BLERssi3=" + mBLERssi3 );
    }
}
