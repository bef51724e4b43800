/*
 * Builds the watch's Current Time and Local Time Information characteristic values and writes
 * them, then reports each write's outcome to registered listeners. The time source depends on two
 * checks. If the current city's number equals DstWatchStateValuesCreator.CITY_NO_UNSUPPORT and
 * TimeCorrectInfo reports OS-timezone mode, the phone calendar is used. Otherwise the time is
 * computed in the city's timezone with its summer-time difference. A write that cannot start is
 * reported at once with GATT_REQUEST_NOT_SUPPORTED and fromCallback false. A write that starts is
 * reported later through onCharacteristicWrite with fromCallback true.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.format.DateFormat;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * {@link GattClientService}用リモートCasio Current Timeサービス処理クラス。
 */
public class RemoteCasioCurrentTimeService extends RemoteGattServiceBase {

    /**
     * Selects how daylight saving is applied to Current Time. AUTO follows the city's summer-time
     * check, or leaves the phone calendar unchanged in OS-timezone mode. DST_ON adds the city's
     * DST difference when it is not already applied. DST_OFF removes an active OS DST offset, and
     * in the city branch it adds nothing.
     */
    public static enum CurrentTimeType { AUTO, DST_ON, DST_OFF };

    /**
     * Day-of-week codes run from Monday = 1 to Sunday = 7, and 0 is written when the Calendar day
     * cannot be mapped.
     */
    private static final byte CT_DAY_OF_WEEK_MONDAY = 1;
    private static final byte CT_DAY_OF_WEEK_TUESDAY = 2;
    private static final byte CT_DAY_OF_WEEK_WEDNESDAY = 3;
    private static final byte CT_DAY_OF_WEEK_THURSDAY = 4;
    private static final byte CT_DAY_OF_WEEK_FRIDAY = 5;
    private static final byte CT_DAY_OF_WEEK_SATURDAY = 6;
    private static final byte CT_DAY_OF_WEEK_SUNDAY = 7;

    /**
     * Byte positions in the Current Time value: the year takes bytes 0 and 1 in little-endian
     * order, and the adjust reason is last.
     */
    private static final int CT_YEAR_FIRST_INDEX = 0;
    private static final int CT_YEAR_SECOND_INDEX = 1;
    private static final int CT_MONTH_INDEX = 2;
    private static final int CT_DAY_INDEX = 3;
    private static final int CT_HOURS_INDEX = 4;
    private static final int CT_MINUTES_INDEX = 5;
    private static final int CT_SECONDS_INDEX = 6;
    private static final int CT_DAY_OF_WEEK_INDEX = 7;
    private static final int CT_FRACTIONS_INDEX = 8;
    private static final int CT_ADJUST_REASON_INDEX = 9;

    /**
     * Single-bit flags for the last byte of Current Time; they can be ORed together because each
     * occupies its own bit, and writeCurrentTime copies the caller's byte into that position
     * unchanged.
     */
    public static final byte ADJUST_REASON_NONE = 0;
    public static final byte ADJUST_REASON_MANUAL_TIME_UPDATE = 1 << 0;
    public static final byte ADJUST_REASON_CHANGE_OF_TIMEZONE = 1 << 2;
    public static final byte ADJUST_REASON_DAYLIGHT_SAVINGS_TIME = 1 << 3;

    /**
     * The value length is derived from the last index, so it is 10 bytes; adding a field past the
     * adjust reason means moving this base index.
     */
    private static final int CT_VALUE_SIZE = ( CT_ADJUST_REASON_INDEX + 1 );

    private static final int CT_YEAR_BIT_MASK = 0xFF;
    private static final int CT_YEAR_FIRST_BIT_SHIFT = 8 * 0;
    private static final int CT_YEAR_SECOND_BIT_SHIFT = 8 * 1;
    /**
     * Milliseconds are scaled to 1/256-second units; for example, 500 ms gives 500 * 256 = 128000,
     * and converting that to seconds gives 128.
     */
    private static final int CT_FRACTIONS_DEVISION_NUMBER = 256;

    /**
     * Local Time Information counts offsets in 15-minute units; for example, 540 minutes becomes
     * 36 and a 60-minute DST becomes 4.
     */
    private static final int LTI_DEVISION_NUMBER = 15;

    /**
     * Supplies the per-device WatchInfo, the application context, and the GTS city lookup used
     * when building both values.
     */
    private final GattClientService mService;

    /**
     * Copy-on-write lets listeners be added or removed while a notification loop runs, without a
     * ConcurrentModificationException.
     */
    private final List<IRemoteCasioCurrentTimeServiceListener> mListeners
        = new CopyOnWriteArrayList<IRemoteCasioCurrentTimeServiceListener>();

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     * @param service
     *            {@link GattClientService}のインスタンス。
     */
    public RemoteCasioCurrentTimeService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType, GattClientService service ) {

        super( wrapper, deviceType, BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE );

        mService = service;
    }

    /**
     * Characteristicが書き込まれた際のコールバック。
     * Local Time InformationまたはCurrent Timeが書き込まれた場合、リスナに書き込み結果を通知。
     */
    @Override
    boolean onCharacteristicWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status ) {

        // Returns true only for writes to this service's LTI or Current Time characteristic, so
        // that other services' writes fall through with false.
        if( serviceUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE
                && characteristicUuid == BleConstants.GattUuid.LOCAL_TIME_INFORMATION ) {

            notifyOnWriteLocalTimeInformation( status );

            return true;

        } else if( serviceUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE
                && characteristicUuid == BleConstants.GattUuid.CURRENT_TIME ) {

            // Connection history is saved only after a successful Current Time write; a failed
            // status skips straight to notifying listeners.
            if( status == BluetoothGatt.GATT_SUCCESS ) {

                // 書き込み成功時は接続履歴を保存する
                BluetoothDevice device = getDevice();

                // With no device or no WatchInfo, the method returns false before notifying, so
                // listeners never hear about this successful write.
                if( device == null ) {
                    return false;
                }

                WatchInfo watchInfo = mService.getWatchInfo( device );

                if( watchInfo == null ) {
                    return false;
                }

                // The final argument is passed as -1 exactly as given; its meaning lives in
                // WatchInfo.
                watchInfo.saveConnectionHistory( mService.getApplicationContext(), -1 );
            }

            // fromCallback is true here because the status comes from the GATT write callback,
            // unlike the immediate-failure path in writeCurrentTime.
            notifyOnWriteCurrentTime( status, true );

            return true;
        }

        return false;
    }

    /**
     * リスナを追加する。
     *
     * @param listener
     *            リスナ。
     */
    public void addListener( IRemoteCasioCurrentTimeServiceListener listener ) {

        mListeners.add( listener );
    }

    /**
     * リスナを解除する。
     *
     * @param listener
     *            リスナ。
     */
    public void removeListener( IRemoteCasioCurrentTimeServiceListener listener ) {

        mListeners.remove( listener );
    }

    /**
     * リスナに対してlocal time informationに対する書き込み結果を通知。
     *
     * @param status
     *            書き込み処理のステータス。
     */
    private void notifyOnWriteLocalTimeInformation( int status ) {

        // Iterates over a snapshot so a listener that unregisters during its callback does not
        // change which listeners receive this status.
        for( IRemoteCasioCurrentTimeServiceListener listener : new ArrayList<IRemoteCasioCurrentTimeServiceListener>( mListeners ) ) {

            listener.onWriteLocalTimeInformation( status );
        }
    }

    /**
     * リスナに対してCurrent Timeに対する書き込み結果を通知。
     *
     * @param status
     *            書き込み処理のステータス。
     * @param fromCallback
     *            書き込みコールバックからの通知ならtrue、書き込み要求の失敗ならfalse。
     */
    private void notifyOnWriteCurrentTime( int status, boolean fromCallback) {

        for( IRemoteCasioCurrentTimeServiceListener listener : new ArrayList<IRemoteCasioCurrentTimeServiceListener>( mListeners ) ) {

            listener.onWriteCurrentTime( status, fromCallback );
        }
    }

    /**
     * Picks the clock and applies the DST choice. In OS-timezone mode with a DST offset of 0,
     * DST_ON with a 60-minute city difference adds 3,600,000 ms. With an active offset of
     * 3,600,000 ms, DST_OFF subtracts it. In that mode, AUTO and the already-matching cases leave
     * the calendar untouched.
     */
    private byte[] createCurrentTimeValue( byte adjustReason, CurrentTimeType dst) {

        GshockplusUtil.DeviceType deviceType = getDeviceType();
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        CityInfo currentCity = timeCorrectInfo.getGtsCityInfo( mService ).getCityInfo();
        boolean isCityInfoByOsTimezoneInAutoCorrectTimeMode = timeCorrectInfo.isCityInfoByOsTimezone();
        Calendar time = timeCorrectInfo.currentCalendar();

        if ( currentCity.getCityNo() == DstWatchStateValuesCreator.CITY_NO_UNSUPPORT && isCityInfoByOsTimezoneInAutoCorrectTimeMode ) {
            // OSのタイムゾーンに従う場合は端末時刻を基に、DST指定に応じて夏時間オフセットを加減する
            int dstOffset = time.get( Calendar.DST_OFFSET );

            if( dstOffset == TimeUnit.MINUTES.toMillis( 0 ) && dst == CurrentTimeType.DST_ON ) {

                // getDstDiff is treated as minutes and converted to milliseconds before being
                // added to the instant.
                long newTime = time.getTimeInMillis() +  TimeUnit.MINUTES.toMillis( currentCity.getDstDiff( deviceType ) );

                time.setTimeInMillis( newTime );

            } else if( dstOffset != TimeUnit.MINUTES.toMillis( 0 ) && dst == CurrentTimeType.DST_OFF ) {

                // DST_OFFSET is already in milliseconds, so it is subtracted directly with no unit
                // conversion.
                long newTime = time.getTimeInMillis() -  dstOffset;

                time.setTimeInMillis( newTime );
            }

        } else {
            // Current Cityのタイムゾーンで時刻を求め、DST_ON、またはAUTOで夏時間中なら夏時間オフセットを加算する
            time.setTimeZone( TimeCorrectInfo.getCommonTimeZoneGMT( currentCity.getTimeZoneString( deviceType ) ) );

            // The Calendar's zone is now the city's zone, so shifting the instant by the DST
            // difference makes the encoded fields read as city summer time. AUTO's summer-time
            // check uses timeCorrectInfo.currentTimeMillis(), not the Calendar's own time.
            if(  dst == CurrentTimeType.DST_ON
                    || ( dst == CurrentTimeType.AUTO && currentCity.isSummerTime( mService, timeCorrectInfo.currentTimeMillis(), deviceType )
                        )
                   ) {

                long newTime = time.getTimeInMillis() +  TimeUnit.MINUTES.toMillis( currentCity.getDstDiff( deviceType ) );

                time.setTimeInMillis( newTime );
            }
        }

        return createCurrentTimeValue( adjustReason, time );
    }

    /**
     * Encodes the fields in whatever timezone the Calendar carries, so callers must set the zone
     * and any DST shift before calling.
     */
    private static byte[] createCurrentTimeValue( byte adjustReason, Calendar time ) {

        final byte[] value = new byte[CT_VALUE_SIZE];

        Log.d( Log.Tag.BLUETOOTH, "createCurrentTimeValue() " + "time=" + DateFormat.format( FORMAT, time ) );

        final int currentYear = time.get( Calendar.YEAR );
        // The mask and shifts split the year little-endian; for example, 2024 = 0x07E8 gives byte
        // 0 = 0xE8 and byte 1 = 0x07.
        value[CT_YEAR_FIRST_INDEX] = (byte)( ( currentYear >>> CT_YEAR_FIRST_BIT_SHIFT ) & CT_YEAR_BIT_MASK );
        value[CT_YEAR_SECOND_INDEX] = (byte)( ( currentYear >>> CT_YEAR_SECOND_BIT_SHIFT ) & CT_YEAR_BIT_MASK );

        // Calendar.MONTH is zero-based, so +1 stores January as 1 and December as 12.
        value[CT_MONTH_INDEX] = (byte)( time.get( Calendar.MONTH ) + 1 );
        value[CT_DAY_INDEX] = (byte)time.get( Calendar.DAY_OF_MONTH );
        value[CT_HOURS_INDEX] = (byte)time.get( Calendar.HOUR_OF_DAY );
        value[CT_MINUTES_INDEX] = (byte)time.get( Calendar.MINUTE );
        value[CT_SECONDS_INDEX] = (byte)time.get( Calendar.SECOND );

        // Calendar numbers Sunday as 1 and Saturday as 7, so this switch maps each day onto the
        // Monday-first codes instead of copying the value.
        switch( time.get( Calendar.DAY_OF_WEEK ) ) {

        case Calendar.MONDAY:

            value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_MONDAY;
            break;

        case Calendar.TUESDAY:

            value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_TUESDAY;
            break;

        case Calendar.WEDNESDAY:

            value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_WEDNESDAY;
            break;

        case Calendar.THURSDAY:

            value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_THURSDAY;
            break;

        case Calendar.FRIDAY:

            value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_FRIDAY;
            break;

        case Calendar.SATURDAY:

            value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SATURDAY;
            break;

        case Calendar.SUNDAY:

            value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SUNDAY;
            break;

        default:

            // 不明な曜日
            value[CT_DAY_OF_WEEK_INDEX] = 0;
            break;
        }

        final int time_ms = time.get( Calendar.MILLISECOND );
        // Truncating division keeps the result within 0 to 255; for example, 999 ms gives 255744 /
        // 1000 = 255, which fits one unsigned byte.
        value[CT_FRACTIONS_INDEX] = (byte)( TimeUnit.MILLISECONDS.toSeconds( time_ms * CT_FRACTIONS_DEVISION_NUMBER ) );

        value[CT_ADJUST_REASON_INDEX] = adjustReason;

        return value;
    }

    /**
     * Date pattern used only for the debug log of the encoded time.
     */
    private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

    /**
     * Builds the 2-byte LTI value with the same branch test as Current Time. In OS-timezone mode,
     * the zone and DST offsets come from the phone calendar. Otherwise they come from the city,
     * with the DST part set to 0 outside summer time. As a side effect, it also records the
     * offsets and their provider on the device's WatchInfo.
     */
    private byte[] createLocalTimeInformationValue() {

        GshockplusUtil.DeviceType deviceType = getDeviceType();
        final byte[] value = new byte[2];

        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();

        CityInfo currentCity = timeCorrectInfo.getGtsCityInfo( mService ).getCityInfo();

        boolean isCityInfoByOsTimezoneInAutoCorrectTimeMode = timeCorrectInfo.isCityInfoByOsTimezone();

        int offsetToGmt;
        int dayLightSaving;
        if ( currentCity.getCityNo() == DstWatchStateValuesCreator.CITY_NO_UNSUPPORT && isCityInfoByOsTimezoneInAutoCorrectTimeMode ) {
            final Calendar cal = timeCorrectInfo.currentCalendar();
            // Converts from milliseconds to minutes; for example, 32,400,000 ms becomes 540.
            offsetToGmt = (int)TimeUnit.MILLISECONDS.toMinutes( cal.get( Calendar.ZONE_OFFSET ) );
            dayLightSaving = (int)TimeUnit.MILLISECONDS.toMinutes( cal.get( Calendar.DST_OFFSET ) );
        } else {
            offsetToGmt = currentCity.getTimeZone( deviceType );

            if (currentCity.isSummerTime( mService, timeCorrectInfo.currentTimeMillis(), deviceType )) {

                // 夏時間中なら、CITYに応じた夏時間オフセットを利用
                dayLightSaving = currentCity.getDstDiff( deviceType );

            } else {

                dayLightSaving = 0;
            }
        }

        // Integer division truncates toward zero, and the byte cast keeps the sign; for example,
        // -300 minutes becomes -20.
        value[0] = (byte)( offsetToGmt / LTI_DEVISION_NUMBER ); // Time_Zone
        value[1] = (byte)( dayLightSaving / LTI_DEVISION_NUMBER );  // DST_Offset

        // Recording is skipped when the device or WatchInfo is missing, but the encoded value is
        // still returned and written.
        BluetoothDevice device = getDevice();

        if( device != null ) {

            WatchInfo watchInfo = mService.getWatchInfo( device );

            if( watchInfo != null ) {

                // 書き込むタイムゾーンとDSTの値、およびその取得元を記録する
                watchInfo.setCtsLtiDataOnConnect( offsetToGmt, dayLightSaving, ( isCityInfoByOsTimezoneInAutoCorrectTimeMode ) ? WatchInfo.TzProvider.DEVICE : WatchInfo.TzProvider.TZ_LIB );
            }
        }

        return value;
    }

    /**
     * Current Timeキャラクタリスティックへの時刻書き込み処理。DSTは自動で判定する。
     */
    public void writeCurrentTime( byte additionalValue, int requestId ) {

        // Delegates with AUTO so that DST follows the city's summer-time state or the phone's
        // calendar.
        writeCurrentTime(additionalValue, requestId, CurrentTimeType.AUTO);
    }

    /**
     * DSTの扱いを指定してCurrent Timeキャラクタリスティックへ時刻を書き込む処理。
     * @param dst DSTの扱い（AUTO/DST_ON/DST_OFF）。
     */
    public void writeCurrentTime( byte additionalValue, int requestId, CurrentTimeType dst) {

        // The value is computed at call time, so the encoded time is the time when this method
        // ran, not when the write completes.
        final byte[] value = createCurrentTimeValue( additionalValue, dst );

        final boolean result = writeCharacteristic( BleConstants.GattUuid.CURRENT_TIME, value, requestId, RemoteCasioAllFeaturesServer.CLASS_C_TIME_CURRENT_TIME );

        Log.d( Log.Tag.BLUETOOTH, "writeCurrentTime() success=" + result + ", dst_type="+dst);

        // If the write cannot be started, listeners are told at once with
        // GATT_REQUEST_NOT_SUPPORTED and fromCallback false.
        if( !result ) {

            notifyOnWriteCurrentTime( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false );
        }
    }

    /**
     * Local Time Informationキャラクタリスティックへの情報書き込み処理。
     */
    public void writeLocalTimeInformation() {

        // LTI(Local Time Information)の書き込み
        final byte[] value = createLocalTimeInformationValue();

        // WRITE_TYPE_DEFAULT is Android's write-with-response type, so a later
        // onCharacteristicWrite delivers the outcome.
        final boolean result = writeCharacteristic( BleConstants.GattUuid.LOCAL_TIME_INFORMATION, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );

        Log.d( Log.Tag.BLUETOOTH, "writeLocalTimeInformation() success=" + result );

        if( !result ) {

            // An immediate failure is reported with the same status code used for Current Time
            // failures.
            notifyOnWriteLocalTimeInformation( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED );
        }
    }

    /**
     * リモートCasio Current Timeサービスのリスナ。
     */
    public interface IRemoteCasioCurrentTimeServiceListener {

        /**
         * Local Time Informationキャラクタリスティックへの書き込み結果の通知。
         *
         * @param status
         *            ステータス。
         */
        public void onWriteLocalTimeInformation( int status );

        /**
         * Current Timeキャラクタリスティックへの書き込み結果の通知。
         *
         * @param status
         *            ステータス。
         */
        public void onWriteCurrentTime( int status, boolean fromCallback );
    }
}
