/*
 * Wraps one GATT service of a connected watch. Public read, write and CCC-enable methods start
 * requests through the base class, and the on* router methods turn the resulting GATT callbacks
 * into calls on registered RemoteWatchFeatureServiceListenerBase objects. When a request cannot be
 * started, the method reports it to the same listener callback with
 * BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, so callers wait on one callback path for both success
 * and failure. Static helpers read and write single fields inside the raw characteristic byte
 * arrays using fixed offsets, bit masks, little-endian byte order and BCD digits. State spans
 * calls in two places: mConvoyWriteType carries the Convoy write type from
 * writeEnabledCasioConvoyNotification to onDescriptorWrite, and writeConvoyData chains a start
 * request, the data chunks and an end request through a temporary listener.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.ble.common.BleUtil;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * One instance is built per connection from the GATT wrapper, the device type, the owning
 * GattClientService and a Handler. The base class is given the watch features service UUID, and
 * every router method below acts only on callbacks for that UUID and returns false for anything
 * else.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    private static final int BITS_PER_BYTE = 8;

    /**
     * Fallback destination that writeCasioDestinationOfKeyCommander writes when the caller passes
     * null.
     */
    public static final String DKC_NAP         = "NAP";
    public static final String DKC_NOT_FOUND   = "Not Found";

    /**
     * The DST Transaction value built by writeCasioDstTransaction is two bytes: the transaction
     * code (START or END) at offset 0 and one of these command codes at offset 1.
     */
    private static final int WFS_DST_TRAN_COMMAND_OFFSET = 1;
    public static final byte WFS_DST_TRAN_COMMAND_CONNECTION = 0x00;
    public static final byte WFS_DST_TRAN_COMMAND_WT = 0x01;
    public static final byte WFS_DST_TRAN_COMMAND_REPLACE = 0x02;
    public static final byte WFS_DST_TRAN_COMMAND_HT_DST = 0x03;
    private static final int WFS_DST_TRAN_TRANSACTION_OFFSET = 0;
    public static final byte WFS_DST_TRAN_TRANSACTION_START = 0x00;
    public static final byte WFS_DST_TRAN_TRANSACTION_END = 0x01;
    /**
     * Command codes for byte 0 of the Data Request SP value; writeConvoyData sends START (0)
     * before the first Convoy chunk and END (4) after the last one.
     */
    public static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0;
    public static final byte WFS_DRSP_COMMANDS_ABORT_TRANSACTION = 3;
    public static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 4;
    /**
     * Data Request SP layout: byte 0 command, byte 1 category, bytes 2 to 4 a 24-bit little-endian
     * length, and in notifications bytes 5 and 6 a 16-bit little-endian unit.
     */
    private static final int WFS_DRSP_COMMANDS_OFFSET = 0;
    public static final byte WFS_DRSP_CATEGORIES_STOP_WATCH_DATA = 0;
    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 2;
    public static final byte WFS_DRSP_CATEGORIES_RF_CONFIG_PARAMETER = 4;
    public static final byte WFS_DRSP_CATEGORIES_GOOGLE_ANALYTICS = 5;
    private static final int WFS_DRSP_CATEGORIES_OFFSET = 1;
    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0x000000FF;

    /**
     * These shifts put the length bytes in little-endian order: a length of 0x012345 is written as
     * 0x45 at offset 2, 0x23 at offset 3 and 0x01 at offset 4, and it is read back the same way.
     */
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;

    /**
     * The unit is read from offset 5 (low byte) and offset 6 (high byte): bytes 0x10 and 0x02 give
     * 0x0210, which is 528.
     */
    private static final int WFS_DRSP_UNIT_BIT_MASK = 0x000000FF;

    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;
    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5;

    public static final int WFS_BASIC_2ND_CITY_DST_OFFSET_STANDARD_TIME = 0;
    public static final int WFS_BASIC_2ND_CITY_DST_OFFSET_DAYLIGHT_TIME = 4;

    /**
     * Values that getBLEFKindsOfConnection returns from byte 7 of the BLE Features value. That
     * method returns PAIRING, not UNKNOWN, when the array is too short.
     */
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN = -1;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_PAIRING = 0;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT = 1;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME = 2;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION = 3;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME = 4;
    private static final int WFS_BLEF_KINDS_OF_CONNECTION_OFFSET = 7;
    private static final int WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK = 0xFF;

    /**
     * In the Basic value, the on/off flags below all share byte 0, each on its own bit, and byte 1
     * holds the light duration.
     */
    public static final int WFS_BASIC_OFFSET_BEEP			= 0;
    public static final int WFS_BASIC_OFFSET_OPERATION_SOUND= 0;
    public static final int WFS_BASIC_OFFSET_POWER_SAVING   = 0;
    public static final int WFS_BASIC_OFFSET_AUTO_LIGHT		= 0;
    public static final int WFS_BASIC_OFFSET_VIBRATION      = 0;
    public static final int WFS_BASIC_OFFSET_24_HOUR_DISPLAY= 0;
    public static final int WFS_BASIC_OFFSET_SECONDS_FOR_LIGHT = 1;

    public static final int WFS_BASIC_BIT_BEEP              = 0x20;
    public static final int WFS_BASIC_BIT_OPERATION_SOUND   = 0x02;
    public static final int WFS_BASIC_BIT_POWER_SAVING      = 0x10;
    public static final int WFS_BASIC_BIT_AUTO_LIGHT        = 0x04;
    public static final int WFS_BASIC_BIT_VIBRATION         = 0x40;
    public static final int WFS_BASIC_BIT_24_HOUR_DISPLAY   = 0x01;
    /**
     * writeCasioSettingForBasic forces byte 1 to VALUE1 (3) for device types flagged
     * isFixedLightTimeForBasicValue.
     */
    public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE1 = 3;
    public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE2 = 6;

	/**
	 * The second-city helpers further down act only when the Basic value is at least 11 bytes
	 * long. Otherwise getters return 0 and setters leave the array alone.
	 */
	public static final int WFS_BASIC_MANDATORY_VALUE_LENGTH = 2;
	public static final int WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH = 11;

	/**
	 * Timer value offsets: hour, minute and second in bytes 0 to 2, and a state byte at offset 6.
	 */
	public static final int WFS_TMR_HOUR_OFFSET = 0;
	public static final int WFS_TMR_MINUTE_OFFSET = 1;
	public static final int WFS_TMR_SECOND_OFFSET = 2;
    public static final int WFS_TMR_STATE_OFFSET = 6;
    public static final byte WFS_TMR_STATE_RESET_TMR1 = (byte)0xFC;

	/**
	 * Every alert getter and setter below needs at least 10 bytes. With a shorter array, getters
	 * return their default and setters return the array unchanged.
	 */
	public static final int WFS_BLE_VALUE_LENGTH	= 10;

	/**
	 * Alert fields are two bits wide; the alarm and vibration fields are four bits wide.
	 */
	public static final int WFS_BLE_VALUE_MASK	= 0x03;
	public static final int WFS_BLE_ALARM_MASK	= 0x0F;
	public static final int WFS_BLE_VIBRATION_MASK	= 0x0F;

	/**
	 * Alert codes. A two-bit mask can only yield 0 to 3, so checkBLEAlertValue always finds one of
	 * these four and never needs its fallback.
	 */
	public static final int WFS_BLE_VALUE_ONLY_DISPLAY	= 0;
	public static final int WFS_BLE_VALUE_ELECTRONIC_SOUND	= 1;
	public static final int WFS_BLE_VALUE_VIBRATION	= 2;
	public static final int WFS_BLE_VALUE_VIBRATION_AND_ELECTRONIC_SOUND = 3;

	/**
	 * Alarm codes that checkBLEAlarmValue accepts; any other nibble read from the array is
	 * reported as 2.
	 */
	public static final int WFS_BLE_ALARM_2_SECONDS = 0x02;
	public static final int WFS_BLE_ALARM_5_SECONDS = 0x05;
	public static final int WFS_BLE_ALARM_10_SECONDS = 0x0A;


	/**
	 * Vibration codes that checkBLEVibrationValue accepts; nibble values 3 to 15 are reported as
	 * A.
	 */
	public static final int WFS_BLE_VIBRATION_A = 0;
	public static final int WFS_BLE_VIBRATION_B = 1;
	public static final int WFS_BLE_VIBRATION_C = 2;

    /**
     * writeCasioSettingForBLEForDisconnect puts 0x00 into byte 9 of a copy of the BLE setting
     * before sending it.
     */
    public static final int WFS_BLE_TERMINATE_REQUEST_OFFSET	= 9;
    public static final int WFS_BLE_TERMINATE_REQUEST = 0x00;

    /**
     * Slave latency occupies byte 7 (low) and byte 8 (high). A latency of 1 counts as high
     * performance and 4 as normal.
     */
    private static final int WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET     = 7;
    private static final int WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET    = 8;
    private static final int WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT  = 0;
    private static final int WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT = 8;
    private static final int WFS_BLE_SLAVE_LATENCY_BIT_MASK         = 0xFF;
    private static final int WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE = 1;
    private static final int WFS_BLE_SLAVE_LATENCY_NORMAL = 4;

    /**
     * Connection intervals are stored in 1.25 ms units at byte 5 (low) and byte 6 (high), so 300
     * ms is 240 units and 100 ms is 80 units. The high-performance and normal intervals are both
     * 300, so only the latency tells the two modes apart.
     */
    private static final float WFS_BLE_CONNECTION_INTERVAL_COLLECTION = 1.25f;
    private static final int WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE = 300;
    private static final int WFS_BLE_CONNECTION_INTERVAL_NORMAL = 300;
    private static final int WFS_BLE_CONNECTION_INTERVAL_SHORT = 100;

    private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET   = 5;
    private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET  = 6;
    private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT  = 0;
    private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT = 8;
    private static final int WFS_BLE_CONNECTION_INTERVAL_BIT_MASK         = 0xFF;

    /**
     * Byte 10 of the BLE setting holds two flags: availability confirmation (0x40), which
     * onCasioSettingForBLEChanged checks, and confirmation data (0x80).
     */
    private static final int WFS_BLE_AVAILABILITY_OFFSET = 10;
    private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK = 0x40;
    private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK = 0x80;

    /**
     * Two flags in byte 4: setBLESpecificateValue always clears 0x04 and sets 0x08 only for some
     * device types.
     */
    private static final int WFS_BLE_AVAILABILITY_2_OFFSET = 4;
    private static final int WFS_BLE_AVAILABILITY_2_ENABLE_IBEACON_ADV_BIT_MASK = 0x04;
    private static final int WFS_BLE_AVAILABILITY_2_DISABLE_MTU_REQ_BIT_MASK = 0x08;

    /**
     * The connecting period is one byte at offset 19, or at offset 13 for device types that use
     * the all-features layout. The public values are in minutes.
     */
    private static final int WFS_BLE_CONNECTING_PERIOD_OFFSET = 19;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_FIVE_MINUTE = 5;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TEN_MINUTE = 10;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_THREE_MINUTE = 3;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_HOUR = 60;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_AND_HALF_HOURS = 90;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TWO_HOURS = 120;

    /**
     * The default auto reconnect time is 00:30, or 05:00 for device types flagged
     * isLegacyDefaultAutoReconnectTime. These defaults fill in when a stored hour or minute is out
     * of range or 0xFF.
     */
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT = 0;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT_LEGACY = 5;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT = 30;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT_LEGACY = 0;

    /**
     * Alert field positions: call in bits 6-7, mail in bits 2-3 and others in bits 0-1 of byte 0;
     * calendar in bits 6-7 of byte 1; SNS in bits 4-5 of byte 2; vibration in the low nibble and
     * alarm in the high nibble of byte 3; the animation bit in byte 4.
     */
    public static final int WFS_BLE_OFFSET_CALL	= 0;
    public static final int WFS_BLE_OFFSET_MAIL	= 0;
    public static final int WFS_BLE_OFFSET_CALENDAR	= 1;
    public static final int WFS_BLE_OFFSET_SNS	= 2;
    public static final int WFS_BLE_OFFSET_OTHERS	= 0;
    public static final int WFS_BLE_OFFSET_VIBRATION	= 3;
    public static final int WFS_BLE_OFFSET_ALARM	= 3;
    public static final int WFS_BLE_OFFSET_ANIMATION	= 4;

    public static final int WFS_BLE_SHIFT_CALL	= 6;
    public static final int WFS_BLE_SHIFT_MAIL	= 2;
    public static final int WFS_BLE_SHIFT_CALENDAR	= 6;
    public static final int WFS_BLE_SHIFT_SNS	= 4;
    public static final int WFS_BLE_SHIFT_OTHERS	= 0;
    public static final int WFS_BLE_SHIFT_ALARM	= 4;

    /**
     * This flag is inverted: bit 6 of byte 4 set means animation is off, and clear means it is on.
     */
    public static final int WFS_BLE_BIT_ANIMATION = (1 << 6);

    /* Daylight Saving Time Feature */
    public static final int WFS_DF_SIZE_OF_CITYCODE                     = 3;
    /**
     * DST Flag layout, which needs at least 17 bytes: city code text in bytes 0 to 2, a signed
     * time zone in quarter hours at byte 3 with -128 meaning unknown, and from byte 4 onward one
     * summer-time bit per city number.
     */
    public static final int WFS_DF_OFFSET_CITYCODE                      = 0;
    public static final int WFS_DF_OFFSET_TIMEZONE                      = 3;
    public static final int WFS_DF_OFFSET_DST_OF_CITY                   = 4;
    public static final int WFS_DF_TIMEZONE_UNKNOWN                     = -128;
    public static final int WFS_DF_VALUE_LENGTH                         = 17;
    /**
     * DST Version is one unsigned byte; the mask keeps the low 8 bits of the int.
     */
    private static final int WFS_DST_VER_VERSION_MASK                   = 0x00FF;
    private static final int WFS_DST_VER_VERSION_OFFSET                 = 0;
    /**
     * App Information is 11 bytes: a 10-byte app ID, kept in preferences as 20 hex characters,
     * followed by an OS byte at offset 10, which is 0x02 for Android.
     */
    private static final int WFS_APP_INFO_APP_ID_LENGTH                 = 10;
    public static final int WFS_APP_INFO_OS_ANDROID                     = 0x02;
    private static final int WFS_APP_INFO_OS_OFFSET                     = 10;
    private static final int WFS_APP_INFO_OS_BIT_MASK                   = 0xFF;
    
    /* Setting for ALM */
    private static final byte WFS_ALM_SET_ALARM_ON_CONDITION 			= 1 << 6;
    /**
     * Each alarm takes 4 bytes of the ALM value, up to 5 alarms. Byte 0 holds the condition bits
     * (0x40 alarm on, 0x20 one-time), byte 2 the hour and byte 3 the minute; nothing here touches
     * byte 1.
     */
    private static final byte WFS_ALM_SET_ONE_TIME_ON_CONDITION 		= 1 << 5;
    /**
     * ~(0x40 | 0x20) as a byte is 0x9F, the mask that clears both condition bits and keeps the
     * other six.
     */
    private static final byte WFS_ALM_CLEAR_SET_ALARM_ON_CONDITION 		= (byte) (~(WFS_ALM_SET_ALARM_ON_CONDITION | WFS_ALM_SET_ONE_TIME_ON_CONDITION));
    private static final int WFS_ALM_ONE_ALARM_BYTE_SIZE                = 4;
    private static final int WFS_ALM_CONDITION_OFFSET_ALARM		        = 0;
    private static final int WFS_ALM_HOUR_OFFSET_ALARM		            = 2;
    private static final int WFS_ALM_MINUTE_OFFSET_ALARM		        = 3;
    private static final byte WFS_ALM_ALARM_BITMASK_ON_CONDITION 		= 0x40;
    private static final byte WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION 	= 0x20;
    private static final int WFS_ALM_MAX_ALARM_SIZE                     = 5;


    /**
     * A Hand Set value is a length byte followed by 4-byte commands. In each command, the low
     * nibble of the first byte is the command ID, the high nibble is the motor, and the next three
     * bytes are a 24-bit little-endian counter.
     */
    private static final int WFS_HAND_SET_A_COMMAND_BYTE_SIZE                   = 4;
    private static final int WFS_HAND_SET_COMMAND_ID_BIT_MASK                   = 0x0F;

    private static final int WFS_HAND_SET_MOTOR_BIT_SHIFT                       = 4;
    private static final int WFS_HAND_SET_MOTOR_BIT_MASK                        = 0xF0;

    private static final int WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT               = 16;
    private static final int WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT              = 8;
    private static final int WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT               = 0;
    private static final int WFS_HAND_SET_COUNTER_BIT_MASK                      = 0xFF;

    /**
     * Byte 8 of the STW value holds flags: bit 0 is adapt fastest time and bit 1 is beep for goal.
     */
    private static final int WFS_STW_COMMON_OFFSET                              = 8;

    /**
     * Distance is three BCD bytes of two digits each, least significant first.
     */
    private static final int WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET       = 0;
    private static final int WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET         = 1;
    private static final int WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET              = 2;

    /**
     * Target time is in BCD: bytes 3 and 4 hold sub-second digits, and bytes 5, 6 and 7 hold
     * seconds, minutes and hours.
     */
    private static final int WFS_STW_TARGET_TIME_SECOND_THIRD_DECIMAL_OFFSET    = 3;
    private static final int WFS_STW_TARGET_TIME_FIRST_DECIMAL_OFFSET           = 4;
    private static final int WFS_STW_TARGET_TIME_SECOND_OFFSET                  = 5;
    private static final int WFS_STW_TARGET_TIME_MINUTE_OFFSET                  = 6;
    private static final int WFS_STW_TARGET_TIME_HOUR_OFFSET                    = 7;

    /* Basic Setting For Home2 City */
    private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET   = 7;
    private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET  = 8;
    private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET = 9;
    private static final int WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET = 10;

    private static final int WFS_BASIC_2ND_CITY_CODE_BIT_MASK    = 0x000000FF;
    private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK = 0x000000FF;

    private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_BIT_SHIFT   = 0;
    private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT  = 8;

    /* Setting for BLE */
    private static final int WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK = 0x80;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK = 0x7F;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_OFFSET = 17;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_ON_ALL_FEATURES_OFFSET = 11;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK = 0xFF;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_OFFSET = 18;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_ON_ALL_FEATURES_OFFSET = 12;
    private static final int WFS_BLE_CONNECTING_PERIOD_BIT_MASK = 0xFF;
    private static final int WFS_BLE_CONNECTING_PERIOD_ON_ALL_FEATURES_OFFSET = 13;
    /**
     * 0xFF in the hour or minute byte marks an unset value, which the replace...IfInvalid helpers
     * overwrite with the defaults.
     */
    private static final byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID = (byte) 0xFF;
    private static final byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID = (byte) 0xFF;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MIN = 0;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MAX = 23;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN = 0;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MAX = 59;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN_EDIFICE = 5;

    /**
     * Supplies the connection device type, the WatchInfo, the application's DB helper and the
     * more-alert service, and serves as the Context for preferences.
     */
    private final GattClientService mGattClientService;
    /**
     * Runs the 100 ms delayed steps between Convoy chunks in writeConvoyData.
     */
    private final Handler mServiceHandler;

    /**
     * Copy-on-write lets a listener add or remove listeners while callbacks are being dispatched,
     * as writeConvoyData's listener does when it removes itself.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
        new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

    /**
     * The Convoy write type saved before its CCC write; -1 means nothing is saved.
     */
    private int mConvoyWriteType = -1;

    public RemoteCasioWatchFeaturesService(BluetoothGattWrapper bluetoothGattWrapper,
                                           DeviceType connectionDeviceType,
                                           GattClientService gattClientService, Handler serviceHandler) {
        super(bluetoothGattWrapper, connectionDeviceType, BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mGattClientService = gattClientService;
        mServiceHandler = serviceHandler;
    }

    /**
     * Routes write completions for this service to the matching listener callback and returns
     * true. Anything else returns false and is left unhandled here. Setting for BLE and
     * Destination of Key Commander completions always pass fromCallback true, and the status carries
     * the result.
     */
    protected boolean onCharacteristicWrite(GattUuid serviceUuid, GattUuid characteristicUuid, int status) {
        // Only characteristics this class writes have a branch. BLE Features and Module ID are
        // only read here, so their write completions fall through and return false.
        if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (characteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                notifyOnWriteWfsDestinationOfKeyCommander(status, true);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_FLAG) {
                notifyOnWriteWfsDstFlag(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnWriteWfsSettingForBLE(status, true);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnWriteWfsSettingForALM(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnWriteWfsSettingForTMR(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnWriteWfsSettingForBasic(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                notifyOnWriteWfsSettingForHandSet(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                notifyOnWriteWfsSettingForSTW(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSP(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_CONVOY) {
                notifyOnWriteWfsConvoy(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_WATCH_STATE){
                notifyOnWriteWfsDstWatchState(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_SETTING) {
                notifyOnWriteWfsDstSetting(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_CITY_NAME) {
                notifyOnWriteWfsCityName(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_VERSION) {
                notifyOnWriteWfsDstVersion(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_TRANSACTION) {
                notifyOnWriteWfsDstTransaction(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_APP_INFORMATION) {
                notifyOnWriteWfsAppInformation(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_WATCH_NAME) {
                notifyOnWriteWfsWatchName(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsReadRequestForAllFeatures(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                notifyOnWriteWfsAllFeatures(status);
                return true;
            }
        }
        return false;
    }

    /**
     * Routes read completions. Destination of Key Commander bytes become a String, with null kept
     * as null. DST Version, App Information and Watch Name are decoded by private helpers before
     * listeners see them, and the rest pass the raw bytes on. Characteristics this class only
     * writes, such as City Name and DST Transaction, return false.
     */
    protected boolean onCharacteristicRead(GattUuid serviceUuid, GattUuid characteristicUuid, int status, byte[] value) {
        if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (characteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                notifyOnReadWfsDestinationOfKeyCommander(status,
                    value == null ? null : GshockplusUtil.toString(value), true);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_FLAG) {
                notifyOnReadWfsDstFlag(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_BLE_FEATURES) {
                notifyOnReadWfsBLEFeatures(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnReadWfsSettingForBLE(status, value, true);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnReadWfsSettingForALM(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnReadWfsSettingForTMR(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnReadWfsSettingForBasic(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                notifyOnReadWfsSettingForSTW(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnReadWfsDstWatchState(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_SETTING) {
                notifyOnReadWfsDstSetting(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DST_VERSION) {
                onReadWfsDstVersion(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_APP_INFORMATION) {
                onReadWfsAppInformation(status, value);
                return true;
            }  else if (characteristicUuid == GattUuid.CASIO_WATCH_NAME) {
                onReadWfsWatchName(status, value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_MODULE_ID) {
                notifyOnReadWfsModuleId(status, value);
                return true;
            }
        }
        return false;
    }

    /*package*/ boolean onCharacteristicChanged(GattUuid serviceUuid, GattUuid characteristicUuid, byte[] value) {
        if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (characteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                notifyOnChangeDestinationOfKeyCommander(
                    value == null ? null : GshockplusUtil.toString(value));
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                onCasioSettingForBLEChanged(value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                onCasioSettingForHandSetChanged(value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                onCasioDataRequestSPChanged(value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_CONVOY) {
                notifyOnChangeWfsConvoy(value);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                notifyOnChangeWfsAllFeatures(value);
                return true;
            }
        }
        return false;
    }

    /**
     * Routes descriptor-write completions. Most branches require the CCC descriptor and otherwise
     * fall through to false, but the Data Request SP and Convoy branches accept any descriptor on
     * their characteristic.
     */
    protected boolean onDescriptorWrite(GattUuid serviceUuid, GattUuid characteristicUuid, GattUuid descriptor, int status) {
        if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (characteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                if (descriptor == GattUuid.CCC) {
                    notifyOnWriteDestinationOfKeyCommanderCcc(status, true);
                    return true;
                }
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                if (descriptor == GattUuid.CCC) {
                    notifyOnWriteWfsSettingForBLECcc(status, true);
                    return true;
                }
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                if (descriptor == GattUuid.CCC) {
                    notifyOnWriteWfsSettingForHandSetCcc(status, true);
                    return true;
                }
            } else if (characteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSPCcc(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_CONVOY) {
                // A write type is saved only after writeEnabledCasioConvoyNotification forced
                // WRITE_TYPE_DEFAULT. It is restored before listeners run, so any Convoy write
                // they start uses the original type, and then it is cleared so a later descriptor
                // callback leaves the type alone.
                if (mConvoyWriteType != -1) {
                    BluetoothGattService service = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic =
                                service.getCharacteristic(GattUuid.CASIO_CONVOY.getUuid());
                        if (characteristic != null) {
                            characteristic.setWriteType(mConvoyWriteType);
                        }
                    }
                    mConvoyWriteType = -1;
                }
                notifyOnWriteWfsConvoyCcc(status);
                return true;
            } else if (characteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                if (descriptor == GattUuid.CCC) {
                    notifyOnWriteWfsAllFeaturesCcc(status);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list allows duplicates, so a listener added twice receives every callback twice; each
     * removeListener call removes one occurrence.
     */
    public void addListener(RemoteWatchFeatureServiceListenerBase listener) {
        mListeners.add(listener);
    }

    public void removeListener(RemoteWatchFeatureServiceListenerBase listener) {
        mListeners.remove(listener);
    }

    /**
     * Each notify method first copies the listener list and iterates over the copy, so listeners
     * added or removed during dispatch only affect later events. fromCallback is true when called
     * from the GATT router and false when the write could not be started.
     */
    private void notifyOnWriteWfsDestinationOfKeyCommander(int status, boolean fromCallback) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDestinationOfKeyCommander(status, fromCallback);
        }
    }

    private void notifyOnReadWfsDestinationOfKeyCommander(int status, String value, boolean fromCallback) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadDestinationOfKeyCommander(status, value, fromCallback);
        }
    }

    private void notifyOnWriteDestinationOfKeyCommanderCcc(int status, boolean fromCallback) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDestinationOfKeyCommanderCcc(status, fromCallback);
        }
    }

    private void notifyOnChangeDestinationOfKeyCommander(String value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onChangedDestinationOfKeyCommander(value);
        }
    }

    private void notifyOnWriteWfsDstFlag(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDstFlag(status);
        }
    }

    private void notifyOnReadWfsDstFlag(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadDstFlag(status, value);
        }
    }

    private void notifyOnReadWfsBLEFeatures(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadBLEFeatures(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBLE(int status, boolean fromCallback) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteSettingForBLE(status, fromCallback);
        }
    }

    private void notifyOnReadWfsSettingForBLE(int status, byte[] value, boolean fromCallback) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadSettingForBLE(status, value, fromCallback);
        }
    }

    private void notifyOnWriteWfsSettingForBLECcc(int status, boolean fromCallback) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteWfsSettingForBLECcc(status, fromCallback);
        }
    }

    /**
     * Called only from onCasioSettingForBLEChanged, after its confirmation handling.
     */
    private void notifyOnChangeSettingForBLE(byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onChangedSettingForBLE(value);
        }
    }

    private void notifyOnWriteWfsSettingForALM(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteSettingForALM(status);
        }
    }

    private void notifyOnReadWfsSettingForALM(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadSettingForALM(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForTMR(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteSettingForTMR(status);
        }
    }

    private void notifyOnReadWfsSettingForTMR(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadSettingForTMR(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBasic(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteSettingForBasic(status);
        }
    }

    private void notifyOnReadWfsSettingForBasic(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadSettingForBasic(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForHandSetCcc(int status, boolean fromCallback) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteWfsSettingForHandSetCcc(status, fromCallback);
        }
    }

    /**
     * Receives the commands decoded by onCasioSettingForHandSetChanged; malformed notifications
     * never reach this method.
     */
    private void notifyOnChangeWfsSettingForHandSet(List<HandSetCommand> commands) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onChangedWfsSettingForHandSet(commands);
        }
    }

    private void notifyOnWriteWfsSettingForHandSet(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteSettingForHandSet(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTW(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteSettingForSTW(status);
        }
    }

    private void notifyOnReadWfsSettingForSTW(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadSettingForSTW(status, value);
        }
    }

    private void notifyOnWriteWfsDataRequestSPCcc(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDataRequestSPCcc(status);
        }
    }

    /**
     * The parameters are the fields decoded by onCasioDataRequestSPChanged, with 0 for length or
     * unit when the notification was too short to hold them.
     */
    private void notifyOnChangeWfsDataRequestSP(byte command, byte category, int length, int unit) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onChangedDataRequestSP(command, category, length, unit);
        }
    }

    private void notifyOnWriteWfsDataRequestSP(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDataRequestSP(status);
        }
    }

    private void notifyOnWriteWfsConvoyCcc(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteConvoyCcc(status);
        }
    }

    private void notifyOnChangeWfsConvoy(byte[] newValue) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onChangedConvoy(newValue);
        }
    }

    private void notifyOnWriteWfsConvoy(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteConvoy(status);
        }
    }

    private void notifyOnWriteWfsDstWatchState(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDstWatchState(status);
        }
    }

    private void notifyOnReadWfsDstWatchState(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadDstWatchState(status, value);
        }
    }

    private void notifyOnWriteWfsDstSetting(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for(RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDstSetting(status);
        }
    }

    private void notifyOnReadWfsDstSetting(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for(RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadDstSetting(status, value);
        }
    }

    private void notifyOnWriteWfsCityName(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for(RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteCityName(status);
        }
    }

    private void notifyOnWriteWfsDstVersion(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for(RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDstVersion(status);
        }
    }

    /**
     * value is the unsigned version byte. It is 0 when the read returned no bytes and -1 when
     * readCasioDstVersion could not start the read.
     */
    private void notifyOnReadWfsDstVersion(int status, int value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadDstVersion(status, value);
        }
    }

    private void notifyOnWriteWfsDstTransaction(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteDstTransaction(status);
        }
    }

    /**
     * isExactly is true only when the app ID and OS byte stored on the watch match this app's, as
     * decided by onReadWfsAppInformation.
     */
    private void notifyOnReadWfsAppInformation(int status, boolean isExactly) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadAppInformation(status, isExactly);
        }
    }

    private void notifyOnWriteWfsAppInformation(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteAppInformation(status);
        }
    }

    private void notifyOnWriteWfsWatchName(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteWatchName(status);
        }
    }

    private void notifyOnReadWfsWatchName(int status, String value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadWatchName(status, value);
        }
    }

    private void notifyOnWriteWfsReadRequestForAllFeatures(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteReadRequestForAllFeatures(status);
        }
    }

    private void notifyOnWriteWfsAllFeaturesCcc(int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteAllFeaturesCcc(status);
        }
    }

    /**
     * Byte 0 of the notification is the feature type and the rest is its payload. For example,
     * [0x05, 0x01, 0x02] gives type 5 and payload [0x01, 0x02]. A null or empty value is reported
     * as type 0xFF with an empty payload.
     */
    private void notifyOnChangeWfsAllFeatures(byte[] newValue) {
        byte featureType = (byte) 0xFF;
        byte[] selectedFeature = new byte[0];
        if (newValue != null && 0 < newValue.length) {
            featureType = newValue[0];
            selectedFeature = Arrays.copyOfRange(newValue, 1, newValue.length);
        }
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onChangedAllFeatures(featureType, selectedFeature);
        }
    }

    /**
     * The written data is read back from the characteristic's cached value rather than taken from
     * the callback, with the leading type byte dropped. A missing characteristic or an empty value
     * gives an empty array.
     */
    private void notifyOnWriteWfsAllFeatures(int status) {
        BluetoothGattCharacteristic allFeatures = getCharacteristic(GattUuid.CASIO_ALL_FEATURES);
        byte[] writtenFeature = (allFeatures != null) ? allFeatures.getValue() : null;
        if (writtenFeature != null && 0 < writtenFeature.length) {
            writtenFeature = Arrays.copyOfRange(writtenFeature, 1, writtenFeature.length);
        } else {
            writtenFeature = new byte[0];
        }
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onWriteAllFeatures(status, writtenFeature);
        }
    }

    private void notifyOnReadWfsModuleId(int status, byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener : listeners) {
            listener.onReadModuleId(status, value);
        }
    }

    /**
     * Writes Destination of Key Commander.
     * 
     * @param destination
     *            Destination of Key Commander. {@link #DKC_NAP} is used if null.
     */
    public void writeCasioDestinationOfKeyCommander(String destination, boolean isReturnIfAppControlFailed) {
        if (destination == null) {
            destination = DKC_NAP;
        }
        byte[] value = GshockplusUtil.getBytes(destination);
        boolean success = false;
        // The flag chooses WaitingType.WRITE_APP_CONTROL as the last argument instead of the
        // all-features class constant. Either way, a failed start is reported with fromCallback
        // false.
        if (isReturnIfAppControlFailed) {
            success = writeCharacteristic(
                GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
        } else {
            success = writeCharacteristic(
                GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER);
        }
        Log.d(Tag.BLUETOOTH, "writeWfsDestinationOfKeyCommander() success="
            + success + ", value=" + destination);
        if (!success) {
            notifyOnWriteWfsDestinationOfKeyCommander(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Reads Destination of Key Commander.
     */
    public void readCasioDestinationOfKeyCommander() {
        // If the read cannot start, listeners get a null value with fromCallback false.
        boolean success = readCharacteristic(
            GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDestinationOfKeyCommander() success=" + success);

        if (!success) {
            notifyOnReadWfsDestinationOfKeyCommander(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null, false);
        }
    }

    public void writeEnabledCasioDestinationOfKeyCommanderIndication(boolean enabled) {
        // This enables indications. Disabling writes the shared disable value, which in the
        // standard CCC descriptor turns off both notifications and indications.
        byte[] value = (enabled
            ? BleConstants.ENABLE_INDICATION_VALUE
            : BleConstants.DISABLE_NOTIFICATION_VALUE);
        boolean success = writeDescriptor(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledCasioDestinationOfKeyCommanderIndication() success=" + success);
        if (!success) {
            notifyOnWriteDestinationOfKeyCommanderCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Writes DST Flag Characteristic.
     * @param value DST flag data to write.
     */
    public void writeCasioDstFlag(byte[] value) {
        // Uses the three-argument writeCharacteristic, without the extra class argument that most
        // writes here pass.
        boolean success = writeCharacteristic(GattUuid.CASIO_DST_FLAG, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Tag.BLUETOOTH, "writeCasioDstFlag() success=" + success);
        if(!success) {
            notifyOnWriteWfsDstFlag(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads DST Flag Characteristic.
     */
    public void readCasioDstFlag() {
        boolean success = readCharacteristic(GattUuid.CASIO_DST_FLAG);
        Log.d(Tag.BLUETOOTH, "readCasioDstFlag() success=" + success);
        if(!success) {
            // A failed start reports an empty array, not null.
            notifyOnReadWfsDstFlag(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Acts only when the watch reports availability confirmation and the connection is the single
     * device type checked. If the imported helper reports its companion application installed, it
     * sends a broadcast through that helper. Otherwise it writes a "*FAILED" long alert through
     * the more-alert service, if that service exists. Listeners are notified afterwards in every
     * case, including when the bit is clear.
     */
    private void onCasioSettingForBLEChanged(byte[] value) {
        Log.d(Tag.BLUETOOTH,
            "onCasioSettingForBLEChanged " + Arrays.toString(value));
        if (isBLEAvailabilityConfirmationEnable(value)
            && mGattClientService.getConnectionDeviceType() == DeviceType.GMIX_GBA_400) {
            boolean isInstalledApplication = GMix.isInstalledApplication(mGattClientService);
            if (isInstalledApplication) {
                GMix.sendGMixBroadcast(mGattClientService, getDevice(), 2);
            } else {
                RemoteMoreAlertNotificationService moreService =
                        mGattClientService.getMoreAlertNotificationService();
                if (moreService != null) {
                    moreService.writeMoreAlertForLong((byte) 10,
                        (byte) 1, "*FAILED");
                }
            }
        }
        notifyOnChangeSettingForBLE(value);
    }

    public void writeEnabledCasioSettingForBLEIndication(boolean enabled) {
        byte[] value = (enabled
            ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE);
        boolean success = writeDescriptor(GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledCasioSettingForBLEIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLECcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Reads BLE Features Characteristic.
     */
    public void readCasioBLEFeatures() {
        boolean success = readCharacteristic(
                GattUuid.CASIO_BLE_FEATURES, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE);
        Log.d(Tag.BLUETOOTH, "readCasioBLEFeatures() success=" + success);
        if (!success) {
            // A failed start reports an empty array, not null.
            notifyOnReadWfsBLEFeatures(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     *  Writes Setting for BLE after adjusting the auto reconnect time.
     * @param value The value to Write.
     */
    public void writeCasioSettingForBLE(byte[] value) {
        // The copy keeps the caller's array unchanged while the auto reconnect time is adjusted;
        // value must not be null.
        byte[] newExecuteValue = Arrays.copyOf(value, value.length);
        // May move the hour and minute so this watch's reconnect instants do not coincide with
        // those of another paired watch, and records the result in the WatchInfo.
        setEnableAutoReconnectTime(newExecuteValue, mGattClientService.getConnectionDeviceType());
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, newExecuteValue,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForBLE() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Works in minutes since midnight. It reads the enable bit and the time from the value and
     * gathers every reconnect instant of the other paired watches. It then moves this watch's time
     * forward in 2-minute steps until none of its instants collide, writes hour and minute back
     * into newExecuteValue, and stores the time in the WatchInfo. Without a device or a WatchInfo
     * it returns early, leaving both the value and storage untouched.
     */
    private void setEnableAutoReconnectTime(byte[] newExecuteValue, DeviceType deviceType) {
        // Paired watches and their stored times come from the database, not from live connections.
        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper();

        BluetoothDevice writeDevice = getDevice();
        if (writeDevice == null) {
            return;
        }

        WatchInfo watchInfo = mGattClientService.getWatchInfo(writeDevice);
        if (watchInfo == null) {
            return;
        }

        // The stored WatchInfo type decides how many instants per day this watch has, while the
        // live deviceType parameter chooses byte offsets and the midnight rule.
        DeviceType writeWatchType = watchInfo.getDeviceType();

        // Stays -1 when auto reconnect is disabled. That -1 is stored in the WatchInfo, and it
        // makes other watches skip this one in their own collision scans.
        int writeTime = -1;
        if (isBLEAutoReconnectEnable(newExecuteValue, deviceType)) {
            // Example: an hour byte of 0x00 and a minute byte of 30 give 0 * 60 + 30 = 30.
            writeTime = getBLEAutoReconnectHour(newExecuteValue, deviceType) * 60 + getBLEAutoReconnectMinute(newExecuteValue, deviceType);

            List<Integer> times = new ArrayList<Integer>();
            for (WatchInfo pairedWatch : dbHelper.getPairedWatchInfoList()) {
                // Skips the watch being written and any watch whose stored time is -1.
                if (!writeDevice.equals(pairedWatch.getDevice()) && pairedWatch.getAutoConnectTime() != -1) {
                    for (int time : getAllAutoConnectTime(pairedWatch.getDeviceType(), pairedWatch.getAutoConnectTime())) {
                        times.add(time);
                    }
                }
            }
            // For device types that move their hands at day change, 00:00 to 00:04 becomes 00:05
            // before the collision check.
            writeTime = getEnableAutoReconnectTimeOnMoveHand(writeTime, deviceType);
            int[] allWriteTimes = getAllAutoConnectTime(writeWatchType, writeTime);
            int originTime = writeTime;
            // Example: another watch with one instant per day at 30 collides with this watch at 30
            // with one instant, so writeTime becomes 32. The scan restarts, finds no match, and
            // 00:32 is written.
            checkAlreadyWriteTimes:
            for (int i = 0; i < times.size(); i++) {
                int time = times.get(i);
                for (int writeTime2 : allWriteTimes) {
                    if (writeTime2 == time) {
                        // detect exist same auto conntime in pairing watch
                        writeTime += 2;
                        // Keeps the time within one day: 1439 + 2 = 1441 becomes 1.
                        writeTime %= TimeUnit.DAYS.toMinutes(1);
                        writeTime = getEnableAutoReconnectTimeOnMoveHand(writeTime, deviceType);
                        allWriteTimes = getAllAutoConnectTime(writeWatchType, writeTime);
                        // Stops after a full lap back to the starting minute and keeps that time,
                        // even though it still collides.
                        if (originTime == writeTime) {
                            // went around the whole day
                            break checkAlreadyWriteTimes;
                        }
                        // check times again
                        i = -1;
                        // Leaves the inner loop, whose allWriteTimes belonged to the old time;
                        // together with i = -1, the outer loop restarts from its first entry.
                        break;
                    }
                }
            }

            // The minutes are split back into hour and minute, so 32 gives hour 0 and minute 32.
            // setBLEAutoReconnectHour keeps the enable bit already in the byte.
            setBLEAutoReconnectHour(newExecuteValue, writeTime / 60, deviceType);
            setBLEAutoReconnectMinute(newExecuteValue, writeTime % 60, deviceType);
        }
        // The time is stored even when disabled, as -1; the database is updated only for paired
        // watches.
        watchInfo.setAutoConnectTime(writeTime);
        if (watchInfo.isPaired()) {
            dbHelper.insertOrUpdatePairedWatchInfo(watchInfo);
        }
    }

    /**
     * Spreads the watch type's reconnect instants evenly across the day, starting from time. For
     * example, a count of 4 and a time of 30 give a gap of 360 and instants 30, 390, 750 and 1110.
     * A null type gives just {time}. getTimeAdjustmentCount must be positive because the gap
     * divides by it.
     */
    public static int[] getAllAutoConnectTime(DeviceType watchType, int time) {
        if (watchType == null) {
            return new int[] {time};
        }
        int[] allWriteTimes = new int[watchType.getTimeAdjustmentCount()];
        int dayMinutes = (int) TimeUnit.DAYS.toMinutes(1);
        int gap = dayMinutes / allWriteTimes.length;
        for (int i = 0; i < allWriteTimes.length; i++) {
            allWriteTimes[i] = (gap * i + time) % dayMinutes;
        }
        return allWriteTimes;
    }

    /**
     * Changes only the first five minutes after midnight, and only for device types flagged
     * isMoveHandOnChangeDay: 3 becomes 5. A time of 65, or any time for other types, is returned
     * unchanged.
     */
    private int getEnableAutoReconnectTimeOnMoveHand(int time, DeviceType deviceType) {
        int hour = time / 60;
        int minute = time % 60;
        if (deviceType != null && deviceType.isMoveHandOnChangeDay() && (hour == 0) && (minute >= 0) && (minute < 5)) {
            return 5;
        }
        return time;
    }

    /**
     * Copies the value, sets byte 9 to WFS_BLE_TERMINATE_REQUEST and writes it, without the auto
     * reconnect adjustment that writeCasioSettingForBLE applies. The array must hold at least 10
     * bytes.
     */
    public void writeCasioSettingForBLEForDisconnect(byte[] value) {
        byte[] newExecuteValue = Arrays.copyOf(value, value.length);
        newExecuteValue[WFS_BLE_TERMINATE_REQUEST_OFFSET] = WFS_BLE_TERMINATE_REQUEST;
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, newExecuteValue,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForBLEForDisconnect() success="
            + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    public void readCasioSettingForBLE() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE);
        Log.d(Tag.BLUETOOTH, "readCasioSettingForBLE() success=" + success);
        if (!success) {
            // A failed start reports an empty array with fromCallback false.
            notifyOnReadWfsSettingForBLE(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0], false);
        }
    }

    /**
     * Writes ALM Characteristic.
     * @param value The value to write.
     */
    public void writeCasioSettingForALM(byte[] value) {
        // For two-part ALM devices with at least 20 bytes, alarm 1 (bytes 0 to 3) and alarms 2 to
        // 5 (bytes 4 to 19) go out as two writes with different class arguments, and bytes past 20
        // are dropped. The second write is tried only if the first one started, so a failed start
        // produces a single failure callback. Shorter arrays, and all other devices, write the
        // whole array at once.
        boolean success;
        if (isUseSettingForALM2() && value.length >= 20) {
            byte[] value1 = Arrays.copyOfRange(value, 0, 4);
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, value1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM1() success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
            if (success) {
                byte[] value2 = Arrays.copyOfRange(value, 4, 20);
                success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, value2, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2);
                Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM2() success=" + success);
                if (!success) {
                    notifyOnWriteWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    return;
                }
            }
        } else {
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM() success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
        }
    }

    /**
     * Reads ALM Characteristic.
     */
    public void readCasioSettingForALM() {
        // In two-part mode, each read completion is routed separately to onReadSettingForALM, so
        // listeners receive the two halves in separate callbacks. The second read starts only if
        // the first one did.
        boolean success;
        if (isUseSettingForALM2()) {
            success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Tag.BLUETOOTH, "readCasioSettingForALM1() success=" + success);
            if (!success) {
                notifyOnReadWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
            }
            if (success) {
                success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2);
                Log.d(Tag.BLUETOOTH, "readCasioSettingForALM2() success=" + success);
                if (!success) {
                    notifyOnReadWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
                }
            }
        } else {
            success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Tag.BLUETOOTH, "readCasioSettingForALM() success=" + success);
            if (!success) {
                notifyOnReadWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
            }
        }
    }

    /**
     * Needs both the base class's isUsedAllFeatures() and a device type flagged isUse5AlmSetting;
     * a null device type gives false.
     */
    public boolean isUseSettingForALM2() {
        DeviceType deviceType = getDeviceType();
        return isUsedAllFeatures() && (deviceType != null && deviceType.isUse5AlmSetting());
    }

    /**
     * Writes TMR Characteristic.
     * @param value The value to write.
     */
    public void writeCasioSettingForTMR(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTMR(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads TMR Characteristic.
     */
    public void readCasioSettingForTMR() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR);
        Log.d(Tag.BLUETOOTH, "readCasioSettingForTMR() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForTMR(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Writes Basic Characteristic.
     * @param value The value to write.
     */
    public void writeCasioSettingForBasic(byte[] value) {
        // Changes the caller's array in place before writing. getDeviceType() is used without a
        // null check, so the device type must be known before calling.
        if (getDeviceType().isFixedLightTimeForBasicValue() && value.length > WFS_BASIC_OFFSET_SECONDS_FOR_LIGHT) {
            value[WFS_BASIC_OFFSET_SECONDS_FOR_LIGHT] = WFS_BASIC_SECONDS_FOR_LIGHT_VALUE1;
        }
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForBasic() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBasic(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads Basic Characteristic. 
     */
    public void readCasioSettingForBasic() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC);
        Log.d(Tag.BLUETOOTH, "readCasioSettingForBasic() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForBasic(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    public void writeEnabledCasioSettingForHandSetIndication(boolean enabled) {
        byte[] value = (enabled
            ? BleConstants.ENABLE_INDICATION_VALUE
            : BleConstants.DISABLE_NOTIFICATION_VALUE);
        boolean success = writeDescriptor(GattUuid.CASIO_SETTING_FOR_HAND_SET, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledCasioSettingForHandSetIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForHandSetCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Parses a notification as a length byte followed by 4-byte commands. For example, [4, 0x32,
     * 0x10, 0x00, 0x00] gives one command with ID 2, motor 3 and counter 16. A length that is not
     * a multiple of 4, or that is more than the bytes received, is logged and dropped without
     * notifying listeners. Null or empty values are ignored without a log entry.
     */
    private void onCasioSettingForHandSetChanged(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }

        Log.d(Tag.BLUETOOTH, "onCasioSettingForHandSetChanged() value="
                + Arrays.toString(value));

        int len = value[0];
        if ((len % WFS_HAND_SET_A_COMMAND_BYTE_SIZE) != 0) {
            Log.w(Tag.BLUETOOTH,
                    "WFS/Setting for Hand Set/Invalid len. len=" + len);
            return;
        }

        // The count includes the length byte itself, so a len of 8 needs at least 9 bytes.
        int totalSize = len + 1;
        if (totalSize > value.length) {
            Log.w(Tag.BLUETOOTH,
                    "WFS/Setting for Hand Set/Invalid value size. len=" + len
                            + ", size=" + value.length);
            return;
        }

        List<HandSetCommand> commands = new ArrayList<HandSetCommand>();
        for (int i = 1; i < totalSize;) {
            int commandByte = value[i++];
            // Little-endian: bytes 0x10, 0x27, 0x00 give 0x002710, which is 10000.
            int counter = (value[i++] & WFS_HAND_SET_COUNTER_BIT_MASK)
                    | ((value[i++] & WFS_HAND_SET_COUNTER_BIT_MASK) << WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT)
                    | (value[i++] << WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT);

            // detect command
            int commandId = commandByte & WFS_HAND_SET_COMMAND_ID_BIT_MASK;
            HandSetCommand command = new HandSetCommand(commandId);

            // create motor
            int motor = (commandByte & WFS_HAND_SET_MOTOR_BIT_MASK) >>> WFS_HAND_SET_MOTOR_BIT_SHIFT;
            command.setMotor(motor);

            // create counter
            command.setCounter(counter);

            // add to list
            commands.add(command);
        }

        notifyOnChangeWfsSettingForHandSet(commands);
    }

    /**
     * Writes Hand Set Characteristic.
     * @param commands Hand Set command list to be written.
     */
    public void writeCasioSettingForHandSet(List<HandSetCommand> commands) {
        // Accepts 1 to 4 commands. A null, empty or longer list is rejected with an immediate
        // failure callback, and nothing is written.
        if (commands == null || commands.size() == 0
                || commands.size() > 4) {
            Log.w(Tag.BLUETOOTH, "Invalid Hand Set commands. " + commands);
            notifyOnWriteWfsSettingForHandSet(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        int commandSize = commands.size() * WFS_HAND_SET_A_COMMAND_BYTE_SIZE;
        // Example: one command with ID 2, motor 3 and counter 300 (0x12C) encodes as [4, 0x32,
        // 0x2C, 0x01, 0x00]. Four commands give 17 bytes.
        byte[] value = new byte[commandSize + 1]; // +1 for command size

        // len
        value[0] = (byte) commandSize;

        // commands
        int index = 1;
        for (HandSetCommand command : commands) {
            int commandId = command.getCommandId();
            int motor = command.getMotor();
            int counter = command.getCounter();

            // param
            value[index++] = (byte) ((commandId & WFS_HAND_SET_COMMAND_ID_BIT_MASK)
                    | ((motor << WFS_HAND_SET_MOTOR_BIT_SHIFT) & WFS_HAND_SET_MOTOR_BIT_MASK));

            // counter
            value[index++] = (byte) (counter & WFS_HAND_SET_COUNTER_BIT_MASK);
            value[index++] = (byte) ((counter >>> WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);
            value[index++] = (byte) ((counter >>> WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);
        }

        // write
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_HAND_SET, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForHandSet() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForHandSet(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Writes Stop Watch Characteristic.
     * @param value The value to write.
     */
    public void writeCasioSettingForSTW(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTW() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTW(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads Stop Watch Characteristic.
     */
    public void readCasioSettingForSTW() {
        boolean success = readCharacteristic(GattUuid.CASIO_SETTING_FOR_STW, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW);
        Log.d(Tag.BLUETOOTH, "readCasioSettingForSTW() success=" + success);
        if (!success) {
            // Unlike most reads here, a failed start passes null instead of an empty array.
            notifyOnReadWfsSettingForSTW(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
        }
    }

    public void writeEnabledCasioDataRequestSPIndication(boolean enabled) {
        byte[] value = (enabled
            ? BleConstants.ENABLE_INDICATION_VALUE
            : BleConstants.DISABLE_NOTIFICATION_VALUE);
        boolean success = writeDescriptor(GattUuid.CASIO_DATA_REQUEST_SP, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsDataRequestSPCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Fields are decoded only when present: category needs 2 bytes, length 5 and unit 7. A missing
     * category is -1, and a missing length or unit is 0. For example, [0, 2, 0x10, 0x00, 0x00]
     * gives command 0, category 2, length 16 and unit 0.
     */
    private void onCasioDataRequestSPChanged(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        byte command = (value.length >= 0) ? value[0] : -1;
        byte category = (value.length > 1) ? value[1] : -1;
        int length = (value.length > 4) ? (value[WFS_DRSP_LENGTH_FIRST_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) |
                ((value[WFS_DRSP_LENGTH_SECOND_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) << WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) |
                ((value[WFS_DRSP_LENGTH_THIRD_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) << WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) : 0;
        int unit = (value.length > 6) ? (value[WFS_DRSP_UNIT_FIRST_OFFSET] & WFS_DRSP_UNIT_BIT_MASK) |
                ((value[WFS_DRSP_UNIT_SECOND_OFFSET] & WFS_DRSP_UNIT_BIT_MASK) << WFS_DRSP_UNIT_SECOND_BIT_SHIFT) : 0;

        notifyOnChangeWfsDataRequestSP(command, category, length, unit);
    }

    /**
     * Writes Data Request SP Characteristic. 
     * @param command Command to write.
     * @param category Category to write.
     * @param length Length to write.
     */
    public void writeCasioDataRequestSP(byte command, byte category, int length) {
        // Five bytes: command, category and the length cut to 24 bits in little-endian order, so a
        // length of 300 becomes 0x2C, 0x01, 0x00.
        byte[] value = new byte[5];
        Arrays.fill(value, (byte)0);
        value[WFS_DRSP_COMMANDS_OFFSET] = command;
        value[WFS_DRSP_CATEGORIES_OFFSET] = category;
        value[WFS_DRSP_LENGTH_FIRST_OFFSET] = (byte) (length & WFS_DRSP_LENGTH_BIT_MASK);
        value[WFS_DRSP_LENGTH_SECOND_OFFSET] = (byte) ((length >>> WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);
        value[WFS_DRSP_LENGTH_THIRD_OFFSET] = (byte) ((length >>> WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);

        // Written without the class argument. The completion comes back through
        // onCharacteristicWrite as onWriteDataRequestSP, which writeConvoyData's listener depends
        // on.
        boolean success = writeCharacteristic(GattUuid.CASIO_DATA_REQUEST_SP, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
        if (!success) {
            notifyOnWriteWfsDataRequestSP(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    public void writeEnabledCasioConvoyNotification(boolean enabled) {
        // Force write type to 'Write Default' while writing the descriptor;
        // the original type is restored in onDescriptorWrite
        BluetoothGattCharacteristic ch = getCharacteristic(GattUuid.CASIO_CONVOY);
        // If the characteristic is missing, nothing is saved and onDescriptorWrite leaves the
        // write type alone.
        if (ch != null) {
            mConvoyWriteType = ch.getWriteType();
            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        // Convoy uses notifications, unlike the indications enabled for the characteristics above.
        byte[] value = (enabled
            ? BleConstants.ENABLE_NOTIFICATION_VALUE
            : BleConstants.DISABLE_NOTIFICATION_VALUE);
        boolean success = writeDescriptor(GattUuid.CASIO_CONVOY, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledCasioConvoyNotification() success=" + success);
        if (!success) {
            notifyOnWriteWfsConvoyCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Writes Convoy Characteristic. 
     * @param data Data to write.
     */
    public void writeCasioConvoy(byte[] data) {
        // Writes without response. The routed completion still arrives as onWriteConvoy, which
        // drives the next chunk in writeConvoyData.
        boolean success = writeCharacteristic(GattUuid.CASIO_CONVOY, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.d(Tag.BLUETOOTH, "writeCasioConvoy() success=" + success);
        if (!success) {
            notifyOnWriteWfsConvoy(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Writes Convoy Data.
     * @param category   Category written by setting the feature.
     * @param dataList   List of Data to write.
     * @param listener   Listener to write data.
     */
    public void writeConvoyData(final byte category, final List<byte[]> dataList,
            final IWriteConvoyDataListener listener) {

        // total length
        int tmpTotalLength = 0;
        // totalLength is the sum of all chunk sizes and is sent in both the start and end
        // requests: chunks of 20 and 7 bytes give 27. A null dataList or chunk throws here, before
        // anything is sent.
        for (byte[] data : dataList) {
            tmpTotalLength += data.length;
        }
        final int totalLength = tmpTotalLength;

        // add listener
        addListener(new RemoteWatchFeatureServiceListenerBase() {
            // flag
            boolean bBefoerWriteConvoy = true;

            // index
            private int mDataIndex = 0;

            // The listener is added before the start request, because that request's completion
            // triggers the first chunk. It reacts to every Data Request SP and Convoy write
            // completion, so only one transfer should run at a time.
            @Override
            public void onWriteDataRequestSP(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Tag.BLUETOOTH, "Failed to write Data Request SP.");
                    removeListener(this);
                    listener.onWriteConvoyData(false);
                    return;
                }

                // The first successful Data Request SP completion belongs to the start request and
                // triggers chunk 0; the next one belongs to the end request and finishes the
                // transfer. With an empty dataList, the start completion finishes at once with
                // success and no end request is sent.
                if (bBefoerWriteConvoy && dataList.size() > 0) {
                    // convoy: data 0
                    bBefoerWriteConvoy = false;
                    mDataIndex = 0;
                    writeCasioConvoy(dataList.get(mDataIndex));

                } else {
                    // finished
                    removeListener(this);
                    listener.onWriteConvoyData(true);
                }
            }

            @Override
            public void onWriteConvoy(int status) {
                // Any failed status ends the transfer: the listener removes itself and reports
                // false, and no end request is sent.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Tag.BLUETOOTH, "Failed to write Convoy.");
                    removeListener(this);
                    listener.onWriteConvoyData(false);
                    return;
                }

                // Each next step runs 100 ms after the previous chunk's completion on
                // mServiceHandler. After the last chunk the end request is sent, and its
                // completion comes back to onWriteDataRequestSP.
                mServiceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDataIndex++;
                        if (mDataIndex < dataList.size()) {
                            // next: data
                            writeCasioConvoy(dataList.get(mDataIndex));
                        } else {
                            // next: end
                            writeCasioDataRequestSP(
                                WFS_DRSP_COMMANDS_END_TRANSACTION,
                                category, totalLength);
                        }
                    }
                }, 100);
            }
        });

        // start
        writeCasioDataRequestSP(WFS_DRSP_COMMANDS_START_TRANSACTION,
            category, tmpTotalLength);
    }

    /**
     * Writes DST Watch State Characteristic.
     * @param value DST watch state data to write.
     */
    public void writeCasioDstWatchState(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_DST_WATCH_STATE, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE);
        Log.d(Tag.BLUETOOTH, "writeCasioDstWatchState() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstWatchState(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads DST Watch State Characteristic.
     */
    public void readCasioDstWatchState() {
        boolean success = readCharacteristic(GattUuid.CASIO_DST_WATCH_STATE, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE);
        Log.d(Tag.BLUETOOTH, "readCasioDstWatchState() success=" + success);
        if (!success) {
            notifyOnReadWfsDstWatchState(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Writes DST setting Characteristic.
     * @param value DST setting data to write.
     */
    public void writeCasioDstSetting(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_DST_SETTING, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_SETTING);
        Log.d(Tag.BLUETOOTH, "writeCasioDstSetting() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstSetting(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads DST Setting Characteristic. 
     */
    public void readCasioDstSetting() {
        boolean success = readCharacteristic(GattUuid.CASIO_DST_SETTING, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_SETTING);
        Log.d(Tag.BLUETOOTH, "readCasioDstSetting() success=" + success);
        if (!success) {
            notifyOnReadWfsDstSetting(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Writes City Name Characteristic.
     * @param data Name to be written.
     */
    public void writeCasioCityName(byte[] data) {
        boolean success = writeCharacteristic(GattUuid.CASIO_CITY_NAME, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_CITY_NAME);
        Log.d(Tag.BLUETOOTH, "writeCasioCityName() success=" + success);
        if (!success) {
            notifyOnWriteWfsCityName(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Only the low 8 bits are sent, so 0x1234 becomes 0x34.
     */
    public void writeCasioDstVersion(int dstVersion) {
        byte[] value = new byte[1];
        value[0] = (byte) (dstVersion & WFS_DST_VER_VERSION_MASK);

        boolean success = writeCharacteristic(GattUuid.CASIO_DST_VERSION, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_VERSION);
        Log.d(Tag.BLUETOOTH, "writeCasioDstVersion() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstVersion(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads DST Version Characteristic. 
     */
    public void readCasioDstVersion() {
        boolean success = readCharacteristic(GattUuid.CASIO_DST_VERSION, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_VERSION);
        Log.d(Tag.BLUETOOTH, "readCasioDstVersion() success=" + success);
        if (!success) {
            // -1 marks a read that could not start and is distinct from any decoded byte, which
            // ranges from 0 to 255.
            notifyOnReadWfsDstVersion(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, -1);
        }
    }

    /**
     * Decodes byte 0 as unsigned, so 0xFF gives 255. A null or empty value gives 0, whatever the
     * status.
     */
    private void onReadWfsDstVersion(int status, byte[] value) {
        int dstVersion = 0;
        if (value != null && value.length > 0)
        {
            dstVersion = value[0] & WFS_DST_VER_VERSION_MASK;
        }
        notifyOnReadWfsDstVersion(status, dstVersion);
    }

    /**
     * For example, transaction START with command WT gives the value [0x00, 0x01].
     */
    public void writeCasioDstTransaction(byte transaction, byte command) {
        byte[] value = new byte[2];
        Arrays.fill(value, (byte)0);
        value[WFS_DST_TRAN_TRANSACTION_OFFSET] = transaction;
        value[WFS_DST_TRAN_COMMAND_OFFSET] = command;

        boolean success = writeCharacteristic(GattUuid.CASIO_DST_TRANSACTION, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION);
        Log.d(Tag.BLUETOOTH, "writeCasioDstTransaction() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstTransaction(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Gets App Information App ID. 
     * @param context The Context to load the InfoApp ID.
     * @return The App Information App ID.
     */
    public static String getAppInfoAppId(Context context) {
        String appInfoAppId = GshockplusPrefs.getAppInfoAppId(context);
        // The stored ID is reused only if it has exactly 20 characters. Otherwise a new 10-byte
        // random ID is generated, hex-encoded and saved, replacing whatever was stored.
        if (null != appInfoAppId && appInfoAppId.length() == WFS_APP_INFO_APP_ID_LENGTH * 2) {
            return appInfoAppId;
        }

        StringBuilder sb = new StringBuilder(WFS_APP_INFO_APP_ID_LENGTH * 2);
        byte[] rawAppId = new byte[WFS_APP_INFO_APP_ID_LENGTH];
        Random random = new Random();
        random.nextBytes(rawAppId);
        for (int i = 0; i < rawAppId.length; ++i) {
            byte b = rawAppId[i];
            // The high nibble is masked after the shift so that negative bytes encode correctly:
            // 0xA5 (-91) shifted right by 4 gives -6, masking gives 0xA, and the pair becomes
            // "a5".
            sb.append(Integer.toHexString((b >> 4) & 0x0F));
            sb.append(Integer.toHexString(b & 0x0F));
        }
        appInfoAppId = sb.toString();

        GshockplusPrefs.setAppInfoAppId(context, appInfoAppId);
        return appInfoAppId;
    }

    /**
     * Turns the stored hex ID back into 10 bytes and appends the OS byte. Each pair parses to 0
     * through 255 and is cast to a byte, so "a5" gives 165, which is stored as 0xA5.
     */
    public void writeCasioAppInformation() {
        String appId = getAppInfoAppId(mGattClientService);

        // value ([10]AppID + [1]Android)
        byte[] value = new byte[WFS_APP_INFO_APP_ID_LENGTH + 1];
        Arrays.fill(value, (byte)0);
        for (int i = 0; i < WFS_APP_INFO_APP_ID_LENGTH; i++) {
            int index = i * 2;
            value[i] = (byte)Integer.parseInt(appId.substring(index, index + 2), 16);
        }
        value[WFS_APP_INFO_APP_ID_LENGTH] = WFS_APP_INFO_OS_ANDROID;

        boolean success = writeCharacteristic(GattUuid.CASIO_APP_INFORMATION, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION);
        Log.d(Tag.BLUETOOTH, "writeCasioAppInformation() success=" + success);
        if (!success) {
            notifyOnWriteWfsAppInformation(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    public void readCasioAppInformation() {
        boolean success = readCharacteristic(GattUuid.CASIO_APP_INFORMATION, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION);
        Log.d(Tag.BLUETOOTH, "readCasioAppInformation() success=" + success);
        if (!success) {
            notifyOnReadWfsAppInformation(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * isExactly is true only if the read succeeded, the value has more than 10 bytes, the OS byte
     * is 0x02, and the first 10 bytes hex-encode to the stored ID. If no ID was stored,
     * getAppInfoAppId creates and stores a new random one here, which the watch's ID will almost
     * never match.
     */
    private void onReadWfsAppInformation(int status, byte[] values) {
        boolean isExactly = false;
        if (status == BluetoothGatt.GATT_SUCCESS && values != null && WFS_APP_INFO_APP_ID_LENGTH < values.length) {

            StringBuilder sb = new StringBuilder(WFS_APP_INFO_APP_ID_LENGTH * 2);

            for (int i = 0; i < WFS_APP_INFO_APP_ID_LENGTH; ++i) {
                byte v = values[i];
                sb.append(Integer.toHexString((v >> 4) & 0x0F));
                sb.append(Integer.toHexString(v & 0x0F));
            }

            String remoteAppId = sb.toString();

            if ((values[WFS_APP_INFO_OS_OFFSET] & WFS_APP_INFO_OS_BIT_MASK) == WFS_APP_INFO_OS_ANDROID &&
                getAppInfoAppId(mGattClientService).equals(remoteAppId)) {
                isExactly = true;
            }
        }

        notifyOnReadWfsAppInformation(status, isExactly);
    }

    /**
     * The name is cut or padded with zero bytes to the device type's limit: with a limit of 8, a
     * 3-byte name is followed by five zeros.
     */
    public void writeCasioWatchName(String name) {
        byte nameBytes[] = GshockplusUtil.getBytes(name);
        int length = GshockplusUtil.getLimitedWatchNameLength(getDeviceType());
        byte[] value = Arrays.copyOf(nameBytes, length);
        boolean success = writeCharacteristic(GattUuid.CASIO_WATCH_NAME, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME);
        Log.d(Tag.BLUETOOTH, "writeCasioWatchName() success=" + success);
        if (!success) {
            notifyOnWriteWfsWatchName(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    public void readCasioWatchName() {
        boolean success = readCharacteristic(GattUuid.CASIO_WATCH_NAME, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME);
        Log.d(Tag.BLUETOOTH, "readCasioWatchName() success=" + success);
        if (!success) {
            notifyOnReadWfsWatchName(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
        }
    }

    /**
     * Removes every zero byte, wherever it appears, before converting, so padding written by
     * writeCasioWatchName is dropped. A null value is reported as null.
     */
    private void onReadWfsWatchName(int status, byte[] values) {
        String value = null;
        if (values != null) {
            int countNull = 0;
            for (byte v : values) {
                if (v == (byte) 0x00) {
                    countNull++;
                }
            }
            byte[] filteredValues = new byte[values.length - countNull];
            int index = 0;
            for (byte v : values) {
                if (v != (byte) 0x00) {
                    filteredValues[index++] = v;
                }
            }
            value = GshockplusUtil.toString(filteredValues);
        }
        notifyOnReadWfsWatchName(status, value);
    }

    /**
     * Package-private. Sends the one-byte feature type without response, and the completion is
     * routed to onWriteReadRequestForAllFeatures.
     */
    void writeReadRequestForAllFeatures(byte featureType) {
        byte[] value = new byte[1];
        value[0] = featureType;

        boolean success = writeCharacteristic(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.d(Tag.BLUETOOTH, "writeReadRequestForAllFeatures() success=" + success);
        if (!success) {
            notifyOnWriteWfsReadRequestForAllFeatures(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * All Features uses notifications rather than indications.
     */
    public void writeEnabledAllFeaturesNotification(boolean enabled) {
        byte[] value = (enabled
            ? BleConstants.ENABLE_NOTIFICATION_VALUE
            : BleConstants.DISABLE_NOTIFICATION_VALUE);
        boolean success = writeDescriptor(GattUuid.CASIO_ALL_FEATURES, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledAllFeaturesNotification() success=" + success);
        if (!success) {
            notifyOnWriteWfsAllFeaturesCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * The total length is capped at 20 bytes, which is the type byte plus up to 19 payload bytes,
     * so a 25-byte payload loses its last 6 bytes. selectedFeature must not be null.
     * onWriteAllFeatures reports the payload read back from the characteristic.
     */
    void writeAllFeatures(byte featureType, byte[] selectedFeature) {
        int length = Math.min(1 + selectedFeature.length, 20);
        byte[] value = new byte[length];
        value[0] = featureType;
        System.arraycopy(selectedFeature, 0, value, 1, length - 1);

        boolean success = writeCharacteristic(GattUuid.CASIO_ALL_FEATURES, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Tag.BLUETOOTH, "writeAllFeatures() success=" + success);
        if (!success) {
            notifyOnWriteWfsAllFeatures(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Reads Module ID Characteristic.
     */
    public void readCasioModuleId() {
        boolean success = readCharacteristic(GattUuid.CASIO_MODULE_ID, RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_MODULE_ID);
        Log.d(Tag.BLUETOOTH, "readCasioModuleId() success=" + success);
        if (!success) {
            notifyOnReadWfsModuleId(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
        }
    }

    /**
     * Reads byte 7 as unsigned; arrays of 7 bytes or fewer return PAIRING.
     */
    public static int getBLEFKindsOfConnection(byte[] value) {
        int kinds = WFS_BLEF_KINDS_OF_CONNECTION_PAIRING;
        if (WFS_BLEF_KINDS_OF_CONNECTION_OFFSET < value.length) {
            kinds = value[WFS_BLEF_KINDS_OF_CONNECTION_OFFSET] & WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK;
        }
        return kinds;
    }

    /**
     * Masking after the signed shift removes sign extension. Byte 0 = 0xC6 gives call (0xC6 >> 6)
     * & 3 = 3, mail 1 and others 2.
     */
    public static int getBLEAlertForCall(byte[] value) {
        int result = 0;

        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_CALL];
            result = (data >> WFS_BLE_SHIFT_CALL) & WFS_BLE_VALUE_MASK;
            result = checkBLEAlertValue(result);
        }

        return result;
    }
    /**
     * Clears the field's two bits and ORs in the masked alert, leaving the other fields in the
     * byte alone: alert 2 into 0x00 gives 0x80. The same array is returned, changed in place.
     */
    public static byte[] setBLEAlertForCall(byte[] value, int alert) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            value[WFS_BLE_OFFSET_CALL] &= ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_CALL);
            value[WFS_BLE_OFFSET_CALL] |= ((alert & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_CALL);
        }
        return value;
    }

    /**
     * Bits 2 and 3 of byte 0, which it shares with the call and others fields.
     */
    public static int getBLEAlertForMail(byte[] value) {
        int result = 0;

        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_MAIL];
            result = (data >> WFS_BLE_SHIFT_MAIL) & WFS_BLE_VALUE_MASK;
            result = checkBLEAlertValue(result);
        }

        return result;
    }
    public static byte[] setBLEAlertForMail(byte[] value, int alert) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            value[WFS_BLE_OFFSET_MAIL] &= ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_MAIL);
            value[WFS_BLE_OFFSET_MAIL] |= ((alert & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_MAIL);
        }
        return value;
    }

    /**
     * Bits 4 and 5 of byte 2.
     */
    public static int getBLEAlertForSNS(byte[] value) {
        int result = 0;

        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_SNS];
            result = (data >> WFS_BLE_SHIFT_SNS) & WFS_BLE_VALUE_MASK;
            result = checkBLEAlertValue(result);
        }

        return result;
    }
    public static byte[] setBLEAlertForSNS(byte[] value, int alert) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            value[WFS_BLE_OFFSET_SNS] &= ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_SNS);
            value[WFS_BLE_OFFSET_SNS] |= ((alert & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_SNS);
        }
        return value;
    }

    /**
     * Bits 6 and 7 of byte 1.
     */
    public static int getBLEAlertForCalendar(byte[] value) {
        int result = 0;

        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_CALENDAR];
            result = (data >> WFS_BLE_SHIFT_CALENDAR) & WFS_BLE_VALUE_MASK;
            result = checkBLEAlertValue(result);
        }

        return result;
    }
    public static byte[] setBLEAlertForCalendar(byte[] value, int alert) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            value[WFS_BLE_OFFSET_CALENDAR] &= ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_CALENDAR);
            value[WFS_BLE_OFFSET_CALENDAR] |= ((alert & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_CALENDAR);
        }
        return value;
    }

    /**
     * Bits 0 and 1 of byte 0.
     */
    public static int getBLEAlertForOthers(byte[] value) {
        int result = 0;

        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_OTHERS];
            result = (data >> WFS_BLE_SHIFT_OTHERS) & WFS_BLE_VALUE_MASK;
            result = checkBLEAlertValue(result);
        }

        return result;
    }
    public static byte[] setBLEAlertForOthers(byte[] value, int alert) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            value[WFS_BLE_OFFSET_OTHERS] &= ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_OTHERS);
            value[WFS_BLE_OFFSET_OTHERS] |= ((alert & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_OTHERS);
        }
        return value;
    }

    /**
     * Low nibble of byte 3; values other than 0, 1 or 2 read as A.
     */
    public static int getBLEAlertForVibration(byte[] value) {
        int vibration = WFS_BLE_VIBRATION_A;

        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_VIBRATION];
            vibration = data & WFS_BLE_VIBRATION_MASK;
            vibration = checkBLEVibrationValue(vibration);
        }

        return vibration;
    }

    /**
     * Writes only the low nibble and keeps the alarm in the high nibble.
     */
    public static byte[] setBLEAlertForVibration(byte[] value, int vibration) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            value[WFS_BLE_OFFSET_VIBRATION] &= ~WFS_BLE_VIBRATION_MASK;
            value[WFS_BLE_OFFSET_VIBRATION] |= (vibration & WFS_BLE_VIBRATION_MASK);
        }
        return value;
    }

    /**
     * High nibble of byte 3, so 0x51 gives alarm 5 while the vibration nibble is 1.
     */
    public static int getBLEAlertForAlarm(byte[] value) {
        int result = 0;

        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_ALARM];
            result = (data >> WFS_BLE_SHIFT_ALARM) & WFS_BLE_ALARM_MASK;
            result = checkBLEAlarmValue(result);
        }

        return result;
    }

    public static byte[] setBLEAlertForAlarm(byte[] value, int alarm) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            value[WFS_BLE_OFFSET_ALARM] &= ~(WFS_BLE_ALARM_MASK << WFS_BLE_SHIFT_ALARM);
            value[WFS_BLE_OFFSET_ALARM] |= ((alarm & WFS_BLE_ALARM_MASK) << WFS_BLE_SHIFT_ALARM);
        }
        return value;
    }

    /**
     * Returns true when bit 6 is clear, and also when the array is shorter than 10 bytes.
     */
    public static boolean isBLEAlertForAnimation(byte[] value) {
        boolean result = true;
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            byte data = value[WFS_BLE_OFFSET_ANIMATION];
            result = ((data & WFS_BLE_BIT_ANIMATION) == 0x00);
        }

        return result;
    }

    /**
     * Enabling clears bit 6 and disabling sets it, the reverse of the usual flag sense.
     */
    public static byte[] setBLEAlertForAnimation(byte[] value, boolean bIsEnable) {
        if (value.length >= WFS_BLE_VALUE_LENGTH) {
            if (bIsEnable) {
                value[WFS_BLE_OFFSET_ANIMATION] &= (~WFS_BLE_BIT_ANIMATION);
            } else {
                value[WFS_BLE_OFFSET_ANIMATION] |= WFS_BLE_BIT_ANIMATION;
            }
        }
        return value;
    }

    /**
     * Acts only on arrays longer than 4 bytes. Bytes 0 to 2 become 15 or 10, depending on a
     * platform check in the shared utility class, and byte 3 becomes 6. Bit 0x04 of byte 4 is
     * cleared, and bit 0x08 is set only for device types flagged isUseDisableMtuReqBitForBLEValue.
     */
    public static void setBLESpecificateValue(byte[] value, DeviceType deviceType) {
        if (value != null && value.length > 4) {
            if (GshockplusUtil.isNeedCorrectQualcommBT5_0()) {
                value[0] = 15;
                value[1] = 15;
                value[2] = 15;
            } else {
                value[0] = 10;
                value[1] = 10;
                value[2] = 10;
            }
            value[3] = 6;
            value[4] &= ~WFS_BLE_AVAILABILITY_2_ENABLE_IBEACON_ADV_BIT_MASK;
            // Disable mtu req bit
            if (deviceType != null && deviceType.isUseDisableMtuReqBitForBLEValue()) {
                value[4] |= WFS_BLE_AVAILABILITY_2_DISABLE_MTU_REQ_BIT_MASK;
            }
        }
    }

    /**
     * Needs more than 8 bytes. The interval is converted from units to ms and rounded: bytes 5 and
     * 6 of 0xF0, 0x00 give 240 × 1.25 = 300. With latency bytes of 1 and 0 the result is true; a
     * latency of 4 gives false.
     */
    public static boolean isBLEHighPerformanceMode(byte[] value) {
        boolean ret = false;
        if (value != null && value.length > WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET) {
            int connectionInterval = Math.round(((value[WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET] & 0xFF) << 8 | (value[WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET] & 0xFF)) * WFS_BLE_CONNECTION_INTERVAL_COLLECTION);
            int slaveLatency = (((value[WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET] & 0xFF) << 8) | (value[WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET] & 0xFF));
            if (connectionInterval == WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE && slaveLatency == WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Always writes 240 units (300 / 1.25) and varies only the latency: 1 for high performance and
     * 4 otherwise.
     */
    public static void setBLEHighPerformanceMode(byte[] value, boolean isHighPerformanceMode) {
        if (value != null && value.length > WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET) {
            int connectionInterval = Math.round((WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE / WFS_BLE_CONNECTION_INTERVAL_COLLECTION));
            int slaveLatency = (isHighPerformanceMode == true) ? WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE : WFS_BLE_SLAVE_LATENCY_NORMAL;
            value[WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            value[WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            value[WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
            value[WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
        }
    }

    /**
     * Writes 100 / 1.25 = 80 units (0x50, 0x00) with latency 4.
     */
    public static void setBLEShortConnectionInterval(byte[] value) {
        if (value != null && value.length > WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET) {
            int connectionInterval = Math.round((WFS_BLE_CONNECTION_INTERVAL_SHORT / WFS_BLE_CONNECTION_INTERVAL_COLLECTION));
            int slaveLatency = WFS_BLE_SLAVE_LATENCY_NORMAL;
            value[WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            value[WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            value[WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
            value[WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
        }
    }

    /**
     * Needs more than 10 bytes; null or shorter arrays read as disabled.
     */
    public static boolean isBLEAvailabilityConfirmationEnable(byte[] value) {
        return (value != null && value.length > WFS_BLE_AVAILABILITY_OFFSET
                && (value[WFS_BLE_AVAILABILITY_OFFSET] & WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK) != 0);
    }

    /**
     * Sets or clears bit 0x40 of byte 10 only; null or short arrays are left alone.
     */
    public static void setBLEAvailabilityConfirmationEnable(byte[] value, boolean isEnable) {
        if (value != null && value.length > WFS_BLE_AVAILABILITY_OFFSET) {
            if (isEnable) {
                value[WFS_BLE_AVAILABILITY_OFFSET] |= WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK;
            } else {
                value[WFS_BLE_AVAILABILITY_OFFSET] &= ~WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK;
            }
        }
    }

    /**
     * Same rules as the confirmation flag, but for bit 0x80 of the same byte.
     */
    public static void setBLEAvailabilityConfirmationData(byte[] value, boolean isEnable) {
        if (value != null && value.length > WFS_BLE_AVAILABILITY_OFFSET) {
            if (isEnable) {
                value[WFS_BLE_AVAILABILITY_OFFSET] |= WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK;
            } else {
                value[WFS_BLE_AVAILABILITY_OFFSET] &= ~WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK;
            }
        }
    }

    /**
     * Device types flagged isUseAllFeatures use offsets 11 and 12; all others, including a null
     * type, use 17 and 18.
     */
    private static int getBleAutoReconnectHourOffset(DeviceType deviceType) {
        return (deviceType != null && deviceType.isUseAllFeatures())
                ? WFS_BLE_AUTO_RECONNECT_HOUR_ON_ALL_FEATURES_OFFSET
                : WFS_BLE_AUTO_RECONNECT_HOUR_OFFSET;
    }

    private static int getBleAutoReconnectMinuteOffset(DeviceType deviceType) {
        return (deviceType != null && deviceType.isUseAllFeatures())
                ? WFS_BLE_AUTO_RECONNECT_MINUTE_ON_ALL_FEATURES_OFFSET
                : WFS_BLE_AUTO_RECONNECT_MINUTE_OFFSET;
    }

    /**
     * An hour of 0xFF becomes the default hour with auto reconnect enabled. The order matters:
     * setBLEAutoReconnectHour keeps bit 7, so for hour 0 the byte first becomes 0x80, and only
     * setBLEAutoReconnectEnable then clears it to 0x00.
     */
    public static void replaceBLEAutoReconnectHourIfInvalid(byte[] bytes, DeviceType deviceType) {
        int offset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length > offset && bytes[offset] == WFS_BLE_AUTO_RECONNECT_HOUR_INVALID) {
            setBLEAutoReconnectHour(bytes, getBLEAutoReconnectHourDefault(deviceType), deviceType);
            setBLEAutoReconnectEnable(bytes, true, deviceType);
        }
    }

    /**
     * Reads the low 7 bits whether or not reconnect is enabled, so 0x85 gives 5. Values 24 to 127,
     * or an array too short for the offset, give the default.
     */
    public static int getBLEAutoReconnectHour(byte[] bytes, DeviceType deviceType) {
        int defaultValue = getBLEAutoReconnectHourDefault(deviceType);
        int offset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length > offset) {
            int value = (bytes[offset] & WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK);
            if (WFS_BLE_AUTO_RECONNECT_HOUR_MIN <= value && value <= WFS_BLE_AUTO_RECONNECT_HOUR_MAX) {
                return value;
            }
        }
        return defaultValue;
    }

    private static int getBLEAutoReconnectHourDefault(DeviceType deviceType) {
        return (deviceType != null && deviceType.isLegacyDefaultAutoReconnectTime())
                ? WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT_LEGACY
                : WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT;
    }

    /**
     * Keeps bit 7, the disable flag, and writes the hour's low 7 bits without a range check, so an
     * hour of 30 would be stored as 30.
     */
    public static byte[] setBLEAutoReconnectHour(byte[] bytes, int hour, DeviceType deviceType) {
        int offset = getBleAutoReconnectHourOffset(deviceType);
        if (bytes.length > offset) {
            bytes[offset] = (byte) ((bytes[offset] & ~WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK)
                    | (hour & WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK));
        }
        return bytes;
    }

    /**
     * Enabled means bit 7 is clear; arrays too short for the offset read as disabled.
     */
    public static boolean isBLEAutoReconnectEnable(byte[] bytes, DeviceType deviceType) {
        int offset = getBleAutoReconnectHourOffset(deviceType);
        return ((bytes.length > offset)
                && ((bytes[offset] & WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK) == 0));
    }

    public static void setBLEAutoReconnectEnable(byte[] value, boolean enabled, DeviceType deviceType) {
        int offset = getBleAutoReconnectHourOffset(deviceType);
        if (value != null && value.length > offset) {
            if (enabled) {
                value[offset] &= ~WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK;
            } else {
                value[offset] |= WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK;
            }
        }
    }

    /**
     * A minute of 0xFF becomes the default (30, or 0 for legacy types). The enable state lives in
     * the hour byte and is not touched here.
     */
    public static void replaceBLEAutoReconnectMinuteIfInvalid(byte[] bytes, DeviceType deviceType) {
        int offset = getBleAutoReconnectMinuteOffset(deviceType);
        if ((bytes.length > offset) && bytes[offset] == WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID) {
            setBLEAutoReconnectMinute(bytes, getBLEAutoReconnectMinuteDefault(deviceType), deviceType);
        }
    }

    /**
     * Values 60 to 255, or an array too short for the offset, give the default.
     */
    public static int getBLEAutoReconnectMinute(byte[] bytes, DeviceType deviceType) {
        int defaultValue = getBLEAutoReconnectMinuteDefault(deviceType);
        int offset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length > offset) {
            int value = (bytes[offset] & WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK);
            if (WFS_BLE_AUTO_RECONNECT_MINUTE_MIN <= value && value <= WFS_BLE_AUTO_RECONNECT_MINUTE_MAX) {
                return value;
            }
        }
        return defaultValue;
    }

    private static int getBLEAutoReconnectMinuteDefault(DeviceType deviceType) {
        return (deviceType != null && deviceType.isLegacyDefaultAutoReconnectTime())
                ? WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT_LEGACY
                : WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT;
    }

    /**
     * Overwrites the whole byte with the low 8 bits of minute, without a range check.
     */
    public static byte[] setBLEAutoReconnectMinute(byte[] bytes, int minute, DeviceType deviceType) {
        int offset = getBleAutoReconnectMinuteOffset(deviceType);
        if (bytes.length > offset) {
            bytes[offset] = (byte) (minute & WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK);
        }
        return bytes;
    }

    /**
     * Copies both raw bytes, so the enable bit moves together with the hour. Both arrays must be
     * longer than the larger offset, or nothing is copied.
     */
    public static void setBLEAutoReconnectValue(
            byte[] fromBytes, byte[] toBytes, DeviceType deviceType) {
        int hourOffset = getBleAutoReconnectHourOffset(deviceType);
        int minuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (fromBytes != null && fromBytes.length > Math.max(hourOffset, minuteOffset) &&
                toBytes != null && toBytes.length > Math.max(hourOffset, minuteOffset)) {
            toBytes[hourOffset] = fromBytes[hourOffset];
            toBytes[minuteOffset] = fromBytes[minuteOffset];
        }
    }

    /**
     * Device types flagged isCountUpConnectingPeriodValue store the minutes plus one, so a stored
     * 6 reads as 5. Null or short arrays give -1.
     */
    public static int getBLEConnectingPeriod(byte[] bytes, DeviceType deviceType) {
        int offset = getBleConnectingPeriodOffset(deviceType);
        if (bytes != null && bytes.length > offset) {
            int value = bytes[offset] & WFS_BLE_CONNECTING_PERIOD_BIT_MASK;
            if (deviceType != null && deviceType.isCountUpConnectingPeriodValue()) {
                value--;
            }
            return value;
        }
        return -1;
    }

    /**
     * Reverse of the getter: on those device types 5 minutes is stored as 6, cut to one byte.
     */
    public static void setBLEConnectingPeriod(byte[] bytes, DeviceType deviceType, int minutes) {
        int offset = getBleConnectingPeriodOffset(deviceType);
        if (bytes != null && bytes.length > offset) {
            int value = minutes;
            if (deviceType != null && deviceType.isCountUpConnectingPeriodValue()) {
                value++;
            }
            bytes[offset] = (byte) (value & WFS_BLE_CONNECTING_PERIOD_BIT_MASK);
        }
    }

    private static int getBleConnectingPeriodOffset(DeviceType deviceType) {
        return (deviceType != null && deviceType.isUseAllFeatures())
                ? WFS_BLE_CONNECTING_PERIOD_ON_ALL_FEATURES_OFFSET
                : WFS_BLE_CONNECTING_PERIOD_OFFSET;
    }

    /**
     * Each byte holds two BCD digits: bytes 0x45, 0x23, 0x01 give 45 + 100 × 23 + 10000 × 1 =
     * 12345. Missing bytes add nothing, and null gives 0.
     */
    public static int getSTWDistance(byte[] value) {
        int distance = 0;

        if (value != null) {
            if (value.length > WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET) {
                distance += BleUtil.toIntFromBCD(
                    value[WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET]);
            }

            if (value.length > WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET) {
                distance += 100 * BleUtil.toIntFromBCD(
                    value[WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET]);
            }

            if (value.length > WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET) {
                distance += 10000 * BleUtil.toIntFromBCD(
                    value[WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET]);
            }
        }

        return distance;
    }

    /**
     * Splits the number into two-digit groups, so 12345 gives 45, 23 and 1; digits above the sixth
     * are lost.
     */
    public static void setSTWDistance(byte[] value, int distance) {
        if (value != null) {
            if (value.length > WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET) {
                value[WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET] =
                    BleUtil.toBCDFromInt(distance % 100);
            }

            if (value.length > WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET) {
                value[WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET] =
                    BleUtil.toBCDFromInt((distance / 100) % 100);
            }

            if (value.length > WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET) {
                value[WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET] =
                    BleUtil.toBCDFromInt((distance / 10000) % 100);
            }
        }
    }

    /**
     * Returns milliseconds. Byte 3 adds its BCD value, byte 4 adds 100 times its value, and bytes
     * 5 to 7 add seconds, minutes and hours converted to ms. For example, 50, 4, 30, 2 and 1 give
     * 50 + 400 + 30000 + 120000 + 3600000 = 3750450.
     */
    public static int getSTWTargetTime(byte[] value) {
        int targetTime = 0;

        if (value != null) {
            if (value.length > WFS_STW_TARGET_TIME_SECOND_THIRD_DECIMAL_OFFSET) {
                targetTime +=
                    BleUtil.toIntFromBCD(value[WFS_STW_TARGET_TIME_SECOND_THIRD_DECIMAL_OFFSET]);
            }

            if (value.length > WFS_STW_TARGET_TIME_FIRST_DECIMAL_OFFSET) {
                targetTime += 100 * BleUtil.toIntFromBCD(value[WFS_STW_TARGET_TIME_FIRST_DECIMAL_OFFSET]);
            }

            if (value.length > WFS_STW_TARGET_TIME_SECOND_OFFSET) {
                targetTime += TimeUnit.SECONDS.toMillis(BleUtil.toIntFromBCD(
                    value[WFS_STW_TARGET_TIME_SECOND_OFFSET]));
            }

            if (value.length > WFS_STW_TARGET_TIME_MINUTE_OFFSET) {
                targetTime += TimeUnit.MINUTES.toMillis(BleUtil.toIntFromBCD(
                    value[WFS_STW_TARGET_TIME_MINUTE_OFFSET]));
            }

            if (value.length > WFS_STW_TARGET_TIME_HOUR_OFFSET) {
                targetTime += TimeUnit.HOURS.toMillis(BleUtil.toIntFromBCD(
                    value[WFS_STW_TARGET_TIME_HOUR_OFFSET]));
            }
        }

        return targetTime;
    }

    /**
     * Reverse of getSTWTargetTime: 3750450 gives byte 3 = 50, byte 4 = 37504 % 10 = 4, seconds
     * 3750 % 60 = 30, minutes 62 % 60 = 2 and hours 1. Hours wrap at 24.
     */
    public static void setSTWTargetTime(byte[] value, int targetTime) {
        if (value != null) {
            if (value.length > WFS_STW_TARGET_TIME_SECOND_THIRD_DECIMAL_OFFSET) {
                value[WFS_STW_TARGET_TIME_SECOND_THIRD_DECIMAL_OFFSET] =
                    BleUtil.toBCDFromInt(targetTime % 100);
            }

            if (value.length > WFS_STW_TARGET_TIME_FIRST_DECIMAL_OFFSET) {
                value[WFS_STW_TARGET_TIME_FIRST_DECIMAL_OFFSET] =
                    BleUtil.toBCDFromInt((targetTime / 100) % 10);
            }

            if (value.length > WFS_STW_TARGET_TIME_SECOND_OFFSET) {
                value[WFS_STW_TARGET_TIME_SECOND_OFFSET] =
                    BleUtil.toBCDFromInt((int) (TimeUnit.MILLISECONDS.toSeconds(targetTime) % 60));
            }
            if (value.length > WFS_STW_TARGET_TIME_MINUTE_OFFSET) {
                value[WFS_STW_TARGET_TIME_MINUTE_OFFSET] =
                    BleUtil.toBCDFromInt((int) (TimeUnit.MILLISECONDS.toMinutes(targetTime) % 60));
            }

            if (value.length > WFS_STW_TARGET_TIME_HOUR_OFFSET) {
                value[WFS_STW_TARGET_TIME_HOUR_OFFSET] =
                    BleUtil.toBCDFromInt((int) (TimeUnit.MILLISECONDS.toHours(targetTime) % 24));
            }
        }
    }

    /**
     * Bit 0 of byte 8. value must not be null, and arrays of 8 bytes or fewer read as false.
     */
    public static boolean isSTWAdaptFastestTime(byte[] value) {
        return value.length > WFS_STW_COMMON_OFFSET && (value[WFS_STW_COMMON_OFFSET] & 1) != 0;
    }

    /**
     * Changes only bit 0 of byte 8; shorter arrays are left alone.
     */
    public static void setSTWAdaptFastestTime(byte[] value, boolean adaptFastestTime) {
        if (value.length > WFS_STW_COMMON_OFFSET) {
            if (adaptFastestTime) {
                value[WFS_STW_COMMON_OFFSET] |= 1;
            } else {
                value[WFS_STW_COMMON_OFFSET] &= ~1;
            }
        }
    }

    /**
     * Bit 1 of byte 8, with the same length and null rules as the fastest-time flag.
     */
    public static boolean isSTWEnableBeepForGoal(byte[] value) {
        return value.length > WFS_STW_COMMON_OFFSET && (value[WFS_STW_COMMON_OFFSET] & 2) != 0;
    }

    public static void setSTWEnableBeepForGoal(byte[] value, boolean enableBeepForGoal) {
        if (value.length > WFS_STW_COMMON_OFFSET) {
            if (enableBeepForGoal) {
                value[WFS_STW_COMMON_OFFSET] |= 2;
            } else {
                value[WFS_STW_COMMON_OFFSET] &= ~2;
            }
        }
    }

    /**
     * Takes bytes 0 to 2 as text through the shared utility's toString. Values shorter than 17
     * bytes give an empty string.
     */
    public static String getDstFlagCityCode(byte[] value) {
        if (value.length >= WFS_DF_VALUE_LENGTH) {
            byte[] cityCodeBytes = new byte[3];
            for (int byteIndex = 0; byteIndex < WFS_DF_SIZE_OF_CITYCODE; ++byteIndex) { 
            	// parse city code from high-byte
                cityCodeBytes[byteIndex] = value[WFS_DF_OFFSET_CITYCODE + byteIndex];
            }
            return GshockplusUtil.toString(cityCodeBytes);
        }
        return new String(); // Unknown
    }

    /**
     * Writes only when the array holds 17 bytes and the code has exactly 3 characters, copying the
     * first three bytes that getBytes returns.
     */
    public static void setDstFlagCityCode(byte[] value, String cityCode) {
        if (value.length >= WFS_DF_VALUE_LENGTH && cityCode.length() == WFS_DF_SIZE_OF_CITYCODE) {
            byte[] cityCodeBytes = GshockplusUtil.getBytes(cityCode);
            for (int byteIndex = 0; byteIndex < WFS_DF_SIZE_OF_CITYCODE; ++byteIndex) { 
            	// set city code from high-byte
                value[WFS_DF_OFFSET_CITYCODE + byteIndex] = cityCodeBytes[byteIndex];
            }
        }
    }

    /**
     * Integer division truncates the result, so 330 becomes 22 and 335 also becomes 22.
     */
    public static int getTimeZone(String time) { 
    	// timezone in quarter hours
        return GshockplusUtil.getTimeZone(time) / 15;
    }

    /**
     * Multiplies by 15 again before formatting, so 22 becomes 330.
     */
    public static String getTimeZone(int quarterHours) { 
    	// timezone in quarter hours
        return GshockplusUtil.getTimeZone(quarterHours * 15);
    }

    /**
     * Reads byte 3 as a signed byte, so 0xDC gives -36. Both -128 and arrays shorter than 17 bytes
     * give 0.
     */
    public static int getDstFlagTimeZone(byte[] value) { // int8, 0x80 is unknown
        if (value.length >= WFS_DF_VALUE_LENGTH) {
            int tz = value[WFS_DF_OFFSET_TIMEZONE];
            if (tz == WFS_DF_TIMEZONE_UNKNOWN) {
                tz = 0;
            }
            return tz;
        }
        return 0;
    }

    /**
     * Stores the low 8 bits, so -36 becomes 0xDC.
     */
    public static void setDstFlagTimeZone(byte[] value, int tz) {
        if (value.length >= WFS_DF_VALUE_LENGTH) {
            value[WFS_DF_OFFSET_TIMEZONE] =  (byte) tz;
        }
    }

    /**
     * City n's flag is bit n % 8 of byte 4 + n / 8, so city 10 is bit 2 of byte 5. cityNumber must
     * be non-negative and keep 4 + n / 8 inside the array, which means 0 to 103 for a 17-byte
     * value.
     */
    public static boolean getDstFlagSummerTime(byte[] value, int cityNumber) {
        if (value.length >= WFS_DF_VALUE_LENGTH) {
            int offset = cityNumber / 8;						// one bit per city
            int bitPattern = (cityNumber % 8);					// check 0-7 bit
            int marginOffset = WFS_DF_OFFSET_DST_OF_CITY;		// margin header 4byte
            int bitNumber = 1 << bitPattern | 0x00000000;
            
            if ((value[offset + marginOffset] & bitNumber) != 0x00) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets or clears only that city's bit and leaves the other cities in the same byte alone.
     */
    public static void setDstFlagSummerTime(byte[] value, int cityNumber, boolean isSummerTime) {
        if (value.length >= WFS_DF_VALUE_LENGTH) {
            int offset = cityNumber / 8;
            int bitPattern = cityNumber % 8;
            int marginOffset = WFS_DF_OFFSET_DST_OF_CITY;	// 4byte
            
            if (isSummerTime) {
                value[offset + marginOffset] |= 1 << bitPattern;
            } else {
                value[offset + marginOffset] &= ~(1 << bitPattern);
            }
        }
    }

    /**
     * Little-endian: byte 7 = 0x34 and byte 8 = 0x12 give 0x1234.
     */
    public static int getBasic2ndCityCode(byte[] value) { // uint16
        int ret = 0;
        if (value != null && value.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            int cityCode1 = value[WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET] & WFS_BASIC_2ND_CITY_CODE_BIT_MASK;
            int cityCode2 = value[WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET] & WFS_BASIC_2ND_CITY_CODE_BIT_MASK;
            ret = (cityCode1 << WFS_BASIC_2ND_CITY_CODE_FIRST_BIT_SHIFT) | (cityCode2 << WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT);
        }
        return ret;
    }

    /**
     * Reverse of the getter; bits above 16 are dropped.
     */
    public static void setBasic2ndCityCode(byte[] value, int cityCode) { // uint16
        if (value != null && value.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            int cityCode1 = cityCode & WFS_BASIC_2ND_CITY_CODE_BIT_MASK;
            int cityCode2 = (cityCode >>> WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT) & WFS_BASIC_2ND_CITY_CODE_BIT_MASK;
            value[WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET] = (byte) cityCode1;
            value[WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET] = (byte) cityCode2;
        }
    }

    /**
     * Unsigned, so the result ranges from 0 to 255.
     */
    public static int getBasic2ndCityDstOffset(byte[] value) {  // uint8
        int ret = 0;
        if (value != null && value.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            ret = value[WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET] & WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK;
        }
        return ret;
    }

    public static void setBasic2ndCityDstOffset(byte[] value, int dstOffset) {    // uint8
        if (value != null && value.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            value[WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET] = (byte) (dstOffset & WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK);
        }
    }

    /**
     * Signed, so 0xF0 gives -16; short or null arrays give 0.
     */
    public static int getBasic2ndCityTimeZone(byte[] value) {    // int8
        int dst = 0;
        if (value != null && value.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            dst = value[WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET];
        }
        return dst;
    }

    public static void setBasic2ndCityTimeZone(byte[] value, int timeZone) {    // int8
        if (value != null && value.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            value[WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET] = (byte) timeZone;
        }
    }

    /**
     * id is clamped to 1 through 5 and selects a 4-byte slot, so id 3 starts at byte 8. Condition
     * 0x60 maps to ONETIME, 0x40 to DAILY, and anything without 0x40 to OFF. Hour and minute are
     * copied as signed bytes, and value must reach the last byte of the slot.
     */
    public static void getAlmToAlarmInfo(byte[] value, AlarmInfo info, int id) {
        int almOffset = getSettingForAlmAlarmOffset(id);
        byte condition = value[almOffset + WFS_ALM_CONDITION_OFFSET_ALARM];
        if ((condition & WFS_ALM_ALARM_BITMASK_ON_CONDITION)
            == WFS_ALM_ALARM_BITMASK_ON_CONDITION) { // alarm set
            if ((condition & WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION)
                == WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION) { // one-time
                info.setCondition(AlarmInfo.Condition.ONETIME);
            } else { // daily
                info.setCondition(AlarmInfo.Condition.DAILY);
            }
        } else { // alarm not set
            info.setCondition(AlarmInfo.Condition.OFF);
        }
        info.setHour(value[almOffset + WFS_ALM_HOUR_OFFSET_ALARM]);
        info.setMinute(value[almOffset + WFS_ALM_MINUTE_OFFSET_ALARM]);
    }

    /**
     * Clears only the two condition bits and keeps the rest of byte 0, then sets 0x60 for ONETIME
     * or 0x40 for DAILY. Byte 1 of the slot is untouched, and hour and minute are cut to one byte
     * each.
     */
    public static void setAlmFromAlarmInfo(byte[] value, AlarmInfo info, int id) {
        int almOffset = getSettingForAlmAlarmOffset(id);
        value[almOffset + WFS_ALM_CONDITION_OFFSET_ALARM] &= ~(WFS_ALM_SET_ALARM_ON_CONDITION
            | WFS_ALM_SET_ONE_TIME_ON_CONDITION);
        switch (info.getCondition()) {
        case OFF:
            break;
        case ONETIME:
            value[almOffset + WFS_ALM_CONDITION_OFFSET_ALARM] |= (WFS_ALM_SET_ALARM_ON_CONDITION
                | WFS_ALM_SET_ONE_TIME_ON_CONDITION);
            break;
        case DAILY:
            value[almOffset + WFS_ALM_CONDITION_OFFSET_ALARM] |= WFS_ALM_SET_ALARM_ON_CONDITION;
            break;
        default:
            break;
        }
        value[almOffset + WFS_ALM_HOUR_OFFSET_ALARM] = (byte) info.getHour();
        value[almOffset + WFS_ALM_MINUTE_OFFSET_ALARM] = (byte) info.getMinute();
    }

    // common function
    private static int checkBLEAlarmValue(int value) {
        switch (value) {
            case WFS_BLE_ALARM_2_SECONDS:
            case WFS_BLE_ALARM_5_SECONDS:
            case WFS_BLE_ALARM_10_SECONDS:
                break;
            default:
                value = WFS_BLE_ALARM_2_SECONDS;
                break;
        }
        return value;
    }

    private static int checkBLEAlertValue(int value) {
        switch (value) {
            case WFS_BLE_VALUE_ONLY_DISPLAY:
            case WFS_BLE_VALUE_ELECTRONIC_SOUND:
            case WFS_BLE_VALUE_VIBRATION:
            case WFS_BLE_VALUE_VIBRATION_AND_ELECTRONIC_SOUND:
                break;
            default:
                value = WFS_BLE_VALUE_ONLY_DISPLAY;
                break;
        }
        return value;
    }

    private static int checkBLEVibrationValue(int value) {
        switch (value) {
            case WFS_BLE_VIBRATION_A:
            case WFS_BLE_VIBRATION_B:
            case WFS_BLE_VIBRATION_C:
                break;
            default:
                value = WFS_BLE_VIBRATION_A;
                break;
        }
        return value;
    }

    /**
     * Clamps out-of-range ids instead of failing, so 0 maps to offset 0 and 7 maps to offset 16.
     */
    private static int getSettingForAlmAlarmOffset(int id) {
        if (id < 1) {
            id = 1;
        } else if (WFS_ALM_MAX_ALARM_SIZE < id) {
            id = WFS_ALM_MAX_ALARM_SIZE;
        }
        return WFS_ALM_ONE_ALARM_BYTE_SIZE * (id - 1);
    }

    /**
     * SETTING_FOR_HAND_SET/HandSet command,
     * 
     */
    public static class HandSetCommand {

        /**
         * Command IDs carried in the low nibble of a command's first byte; each fits in 4 bits.
         */
        public static final int COMMAND_ID_SET_POSITION = 0x02;
        public static final int COMMAND_ID_NORMAL_POSITION = 0x04;
        public static final int COMMAND_ID_ADD_STEP = 0x03;
        public static final int COMMAND_ID_HAND_SET_IN = 0x06;
        public static final int COMMAND_ID_HAND_SET_OUT = 0x07;
        public static final int COMMAND_ID_SEND_SET_POSITION = 0x08;
        public static final int COMMAND_ID_SEND_NORMAL_POSITION = 0x09;
        public static final int COMMAND_ID_SEND_SET_POSITION_FOR_CURRENT = 0x0E;

        // The commandId is 4bit
        private final int mCommandId;

        // The motor is 4bit
        private int mMotor = 0;

        // The counter is 24bit
        private int mCounter = 0;

        /**
         * The ID is stored as given; writeCasioSettingForHandSet masks it to 4 bits when encoding.
         */
        public HandSetCommand(int commandId) {
            mCommandId = commandId;
        }

        public int getCommandId() {
            return mCommandId;
        }

        public void setMotor(int motor) {
            mMotor = motor;
        }

        public int getMotor() {
            return mMotor;
        }

        public void setCounter(int counter) {
            mCounter = counter;
        }

        public int getCounter() {
            return mCounter;
        }

        @Override
        public String toString() {
            return "HandSetCommand id=" + mCommandId
                    + ", motor=" + mMotor
                    + ", counter=" + mCounter;
        }
    }

    /**
     * Listener that will be notified when events of write data.
     */
    public static interface IWriteConvoyDataListener {

        /**
         * Called back when write of Convoy data will complete.
         * 
         * @param success True if write data was success.
         */
        void onWriteConvoyData(boolean success);
    }

    /**
     * Base class for remote watch-feature-service callbacks.
     */
    public static abstract class RemoteWatchFeatureServiceListenerBase {

        /**
         * Called back when write of destination of key commander will
         * complete.
         * 
         * @param status
         *            Status of Gatt Client.
         * @param fromCallback
         *            True if it came from the GATT callback, false if the write could not be started.
         */
        public void onWriteDestinationOfKeyCommander(int status, boolean fromCallback) {}

        /**
         * Called back when read of destination of key commander will
         * complete.
         * 
         * @param status
         *            Status of Gatt Client.
         * @param value
         *            The value of Key Commander read.
         * @param fromCallback
         *            True if it came from the GATT callback, false if the read could not be started.
         */
        public void onReadDestinationOfKeyCommander(int status, String value, boolean fromCallback) {}

        /**
         * Called back when the value of casio Destination Of Key Commander has
         * been notified.
         * 
         * @param value
         *            Notified value.
         */
        public void onChangedDestinationOfKeyCommander(String value) {}
        /**
         * fromCallback is false when the CCC write could not be started, in which case status is
         * GATT_REQUEST_NOT_SUPPORTED.
         */
        public void onWriteDestinationOfKeyCommanderCcc(int status, boolean fromCallback) {}

        /**
         * Call backed when write of casio DST Flag will complete.
         * @param status Status of Gatt.
         */
        public void onWriteDstFlag(int status) {}

        /**
         * Called back when the value of casio DST Flag read.
         * @param status Status of Gatt.
         * @param value The value of DST Flag read.
         */
        public void onReadDstFlag(int status, byte[] value) {}

        /**
         * value is an empty array when the read could not be started.
         */
        public void onReadBLEFeatures(int status, byte[] value) {}

        /**
         * fromCallback is false only for requests that could not be started, and their status is
         * GATT_REQUEST_NOT_SUPPORTED.
         */
        public void onWriteSettingForBLE(int status, boolean fromCallback) {}
        public void onReadSettingForBLE(int status, byte[] value, boolean fromCallback) {}
        /**
         * Called for every BLE setting notification, after the confirmation handling in
         * onCasioSettingForBLEChanged.
         */
        public void onChangedSettingForBLE(byte[] value) {}
        public void onWriteWfsSettingForBLECcc(int status, boolean fromCallback) {}

        /**
         * On two-part ALM devices, one request can produce two write completions or two read
         * callbacks, one for each half.
         */
        public void onWriteSettingForALM(int status) {}
        public void onReadSettingForALM(int status, byte[] value) {}

        public void onWriteSettingForTMR(int status) {}
        public void onReadSettingForTMR(int status, byte[] value) {}

        public void onWriteSettingForBasic(int status) {}
        public void onReadSettingForBasic(int status, byte[] value) {}

        /**
         * The Hand Set command write complete.
         *
         * @param status result of writing to Rx characteristic.
         */
        public void onWriteSettingForHandSet(int status) {}

        public void onWriteWfsSettingForHandSetCcc(int status, boolean fromCallback) {}
        /**
         * Only well-formed notifications produce this call, and the list is never null.
         */
        public void onChangedWfsSettingForHandSet(List<HandSetCommand> commands) {}

        public void onWriteSettingForSTW(int status) {}
        public void onReadSettingForSTW(int status, byte[] value) {}

        public void onWriteDataRequestSPCcc(int status) {}
        /**
         * length and unit are 0 when the notification was too short to contain them, and category
         * is -1 when only one byte arrived.
         */
        public void onChangedDataRequestSP(byte command, byte category, int length, int unit) {}
        /**
         * writeConvoyData's temporary listener depends on this callback for both its start and end
         * requests.
         */
        public void onWriteDataRequestSP(int status) {}

        public void onWriteConvoyCcc(int status) {}
        public void onChangedConvoy(byte[] newValue) {}
        public void onWriteConvoy(int status) {}

        public void onWriteDstWatchState(int status) {}
        public void onReadDstWatchState(int status, byte[] value) {}

        public void onWriteDstSetting(int status) {}
        public void onReadDstSetting(int status, byte[] value) {}

        public void onWriteCityName(int status) {}
        public void onWriteDstVersion(int status) {}
        /**
         * value is -1 when the read could not start, and 0 to 255 otherwise.
         */
        public void onReadDstVersion(int status, int value) {}
        public void onWriteDstTransaction(int status) {}
        /**
         * isExactly is also false when the read could not start.
         */
        public void onReadAppInformation(int status, boolean isExactly) {}
        public void onWriteAppInformation(int status) {}
        public void onWriteWatchName(int status) {}
        /**
         * value is null when the read could not start or returned no bytes.
         */
        public void onReadWatchName(int status, String value) {}
        public void onWriteReadRequestForAllFeatures(int status) {}
        public void onWriteAllFeaturesCcc(int status) {}
        /**
         * A featureType of 0xFF with an empty array means the notification carried no bytes.
         */
        public void onChangedAllFeatures(byte featureType, byte[] selectedFeatures) {}
        /**
         * writtenFeatures is the payload read back from the characteristic without its type byte,
         * and empty when that value is unavailable.
         */
        public void onWriteAllFeatures(int status, byte[] writtenFeatures) {}
        /**
         * value is null when the read could not start.
         */
        public void onReadModuleId(int status, byte[] value) {}
    }

    /**
     * Alarm information.
     */
    public static final class AlarmInfo {
        /**
         * Formats hour 7 and minute 5 as "7:05".
         */
        private static final String TIME_FORMAT = "%d:%02d";

        /** Alarm conditions. OFF is no alarm. */
        public static enum Condition {
            OFF, ONETIME, DAILY
        }

        /** Time of alarm. */
        private int mHour = 0;

        /** Time of alarm. */
        private int mMinute = 0;

        /** Alarm condition.*/
        private Condition mCondition = Condition.OFF;

        /** True if snooze mode exists.*/
        private final boolean mSnooze;

        /**
         * Instantiate.
         * 
         * @param snooze is true if snooze mode exists.
         */
        public AlarmInfo(boolean snooze) {
            // Whether the alarm has snooze is fixed at construction and cannot be changed later.
            mSnooze = snooze;
        }

        /**
         * Returns hour of alarm.
         */
        public int getHour() {
            return mHour;
        }

        /**
         * Sets hour of alarm.
         */
        public void setHour(int hour) {
            mHour = hour;
        }

        /**
         * Returns minute of alarm.
         */
        public int getMinute() {
            return mMinute;
        }

        /**
         * Sets minute of alarm.
         */
        public void setMinute(int minute) {
            mMinute = minute;
        }

        /**
         * Returns alarm condition.
         */
        public Condition getCondition() {
            return mCondition;
        }

        /**
         * Sets alarm condition.
         */
        public void setCondition(Condition condition) {
            mCondition = condition;
        }

        /**
         * Returns true if snooze functionality exists for this Alarm.
         */
        public boolean isSnooze() {
            return mSnooze;
        }

        /**
         * Gets time string of hour:minute.
         */
        public String getTimeString() {
            // Formats with the default locale, so the digits follow the device's locale settings.
            return String.format(Locale.getDefault(), TIME_FORMAT, getHour(), getMinute());
        }
    }
}
