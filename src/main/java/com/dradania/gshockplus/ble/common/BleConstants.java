package com.dradania.gshockplus.ble.common;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * BLE関連の定数を格納するクラス
 */
@SuppressWarnings({"unused", "IntFormatShouldBeLong"})
public final class BleConstants {
    /** プライベートコンストラクタ */
    private BleConstants() {}

    /** Status が 0x00 = OK となる */
    public static final int STATUS_OK = 0x00;

    /** Status が 0x05 = Pairing Error となる */
    public static final int STATUS_ERR_PAIRING = 0x05;

    /** Status が 0x06 = NOT OK となる */
    public static final int STATUS_NOT_OK = 0x06;

    /** Status が 0x81 = UNSUPPORTED となる */
    public static final int STATUS_ERR_UNSUPPORTED = 0x81;

    /** Status が 0x82 = MOVE HAND となる */
    public static final int STATUS_ERR_MOVE_HAND = 0x82;

    /** Status が 0xF0 = CORRECT STATE となる */
    public static final int STATUS_ERR_CORRECT_STATE = 0xF0;

    /** 旧版の Status が 0xF1 = Move Hand となる */
    public static final int STATUS_ERR_MOVE_HAND_LEGACY = 0xF1;


    /**
     * GATTのUUIDを列挙するenum
     */
    public enum GattUuid {
        // GAP (Generic Access Service)
        GAP_SERVICE(0x1800),

        // アラート通知サービス
        ALERT_NOTIFICATION_SERVICE(0x1811),

        // 即時アラートサービス
        IMMEDIATE_ALERT_SERVICE(0x1802),

        // 接続断通知サービス
        LINK_LOSS_SERVICE(0x1803),

        // Tx電力値サービス
        TX_POWER_SERVICE(0x1804),

        // Device Information
        DEVICE_INFORMATION_SERVICE(0x180A),

        // 現在時刻
        CURRENT_TIME_SERVICE(0x1805),

        // Phone Alert status service
        PHONE_ALERT_STATUS_SERVICE(0x180E),


        // 以下、独自のサービス

        // 独自 鍵コマンダーサービス
        KEY_COMMANDER_SERVICE(0x26EB0018),

        // 独自 拡張アラートサービス
        MORE_ALERT_NOTIFICATION_SERVICE(0x26EB001A),

        // 独自 アラート通知サービス
        CASIO_ALERT_NOTIFICATION_SERVICE(0x26EB0000),

        // 独自 アラートステータスサービス
        CASIO_PHONE_ALERT_STATUS_SERVICE(0x26EB0001),

        // 独自 現在時刻通知サービス
        CASIO_CURRENT_TIME_SERVICE(0x26EB0002),

        // 独自 即時アラートサービス
        CASIO_IMMEDIATE_ALERT_SERVICE(0x26EB0005),

        // 独自 バーチャルサーバサービス
        CASIO_VIRTUAL_SERVER_SERVICE(0x26EB0007),

        // 独自 機能通知サービス
        CASIO_WATCH_FEATURES_SERVICE(0x26EB000D),


        // 以下、各種Characteristic

        // Device Name
        DEVICE_NAME(0x2A00),

        // Supported New Alert Category
        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),

        // New Alert
        NEW_ALERT(0x2A46),

        // Supported Unread Alert Category
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),

        // Unread Alert Status
        UNREAD_ALERT_STATUS(0x2A45),

        // Alert Notification Control Point
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        // Alert Level
        ALERT_LEVEL(0x2A06),

        // Tx Power Level
        TX_POWER_LEVEL(0x2A07),

        // Firmware Revision String
        FIRMWARE_REVISION_STRING(0x2A26),

        // Current Time
        CURRENT_TIME(0x2A2B),

        // Local Time Information
        LOCAL_TIME_INFORMATION(0x2A0F),

        // Alert Status
        ALERT_STATUS(0x2A3F),

        // Ringer Setting
        RINGER_SETTING(0x2A41),

        // Ringer Control Point
        RINGER_CONTROL_POINT(0x2A40),


        // 以下、独自の Characteristic

        // 独自 鍵コンテナ characteristic
        KEY_CONTAINER(0x26EB0019),

        // 独自 アプリ名characteristic
        NAME_OF_APPLICATION(0x26EB001D),

        // 独自 拡張アラートcharacteristic
        MORE_ALERT(0x26EB001B),

        // 独自 拡張アラートcharacteristic (長いもの)
        MORE_ALERT_FOR_LONG(0x26EB001C),

        // 独自 鍵返信先
        CASIO_DESTINATION_OF_KEY_COMMANDER(0x26EB001E),

        // 独自 アラート通知 characteristic
        CASIO_A_NOT_W_REQ_NOT(0x26EB0009),

        // 独自 アラート通知 コマンド設定 characteristic
        CASIO_A_NOT_COM_SET_NOT(0x26EB000A),

        // 独自 バーチャルサーバ機能 characteristic
        CASIO_VIRTUAL_SERVER_FEATURE(0x26EB0008),

        // 独自 BLE Features characteristic
        CASIO_BLE_FEATURES(0x26EB000E),

        // 独自 設定情報（BLE）characteristic
        CASIO_SETTING_FOR_BLE(0x26EB000F),

        // 独自 設定情報（アラーム）characteristic
        CASIO_SETTING_FOR_ALM(0x26EB0013),

        // 独自 設定情報（タイマー）characteristic
        CASIO_SETTING_FOR_TMR(0x26EB0015),

        // 独自 夏時間フラグ
        CASIO_DST_FLAG(0x26EB0017),

        // 独自 設定情報（基本）characteristic
        CASIO_SETTING_FOR_BASIC(0x26EB0011),

        // 独自 hand set の characteristic
        CASIO_SETTING_FOR_HAND_SET(0x26EB0020),

        // 独自 設定情報（ストップウォッチ）characteristic
        CASIO_SETTING_FOR_STW(0x26EB0022),

        // 独自 機能要求SPcharacteristic
        CASIO_DATA_REQUEST_SP(0x26EB0023),

        // 独自 Convoy characteristic
        CASIO_CONVOY(0x26EB0024),

        // 独自 DST watch状態characteristic
        CASIO_DST_WATCH_STATE(0x26EB0025),

        // 独自 DST SETTINGcharacteristic
        CASIO_DST_SETTING(0x26EB0026),

        // 独自 City名Characteristic
        CASIO_CITY_NAME(0x26EB0027),

        // 独自 DST バージョンCharacteristic
        CASIO_DST_VERSION(0x26EB0028),

        // 独自 DST  transactionCharacteristic
        CASIO_DST_TRANSACTION(0x26EB0029),

        // 独自 Application InformationCharacteristic
        CASIO_APP_INFORMATION(0x26EB002A),

        // 独自 Watch NameCharacteristic
        CASIO_WATCH_NAME(0x26EB002B),

        // 独自 一括取得 read requestCharacteristic
        CASIO_READ_REQUEST_FOR_ALL_FEATURES(0x26EB002C),

        // 独自 一括取得 responseCharacteristic
        CASIO_ALL_FEATURES(0x26EB002D),
        
        // 独自 Module IDCharacteristic
        CASIO_MODULE_ID(0xFFFFFF26),


        // 以下、他
        CCC(0x2902);

        /**
         * Full 128-bit UUID, compared by value in getGattUuidFromUuid.
         */
        private final UUID mUuid;

        /**
         * Takes the full textual UUID form. UUID.fromString throws IllegalArgumentException if the
         * string is malformed.
         */
        GattUuid(final String uuidStr) {
            mUuid = UUID.fromString(uuidStr);
        }

        GattUuid(final int shortUuid) {
            // Values with 0x26EB in the upper 16 bits use the vendor base UUID; all others use the
            // Bluetooth base UUID. The unsigned shift keeps a top-bit value from matching. For
            // example, 0xFFFFFF26 >>> 16 is 0xFFFF, so it becomes
            // ffffff26-0000-1000-8000-00805f9b34fb. %08x zero-pads, so 0x2A2B becomes
            // 00002a2b-0000-1000-8000-00805f9b34fb.
            if (0x26EB == shortUuid >>> 16) {
                // 固有のUUID
                // e.g.  26 EB 0001 の場合は 26EB0001-b012-49a8-b1f8-394fb2032b0f
                mUuid = UUID.fromString(String.format("%08x-b012-49a8-b1f8-394fb2032b0f", shortUuid));
            } else {
                // 短縮仕様のUUID
                // e.g.  24AB の場合は 000024AB-0000-1000-8000-00805F9B34FB
                mUuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
            }
        }

        public UUID getUuid() {
            return mUuid;
        }

        /**
         * Linear scan over every constant. Returns null for an unknown or null uuid. If two
         * constants ever shared a UUID, the one declared first would win.
         */
        public static GattUuid getGattUuidFromUuid(UUID uuid) {
            // GattUuid型へ一つずつ変換しながら比較する
            for (GattUuid gattUuid : values()) {
                if (gattUuid.getUuid().equals(uuid)) {
                    return gattUuid;
                }
            }

            // いずれのGattUuid型にも該当しないなら、nullを返す。
            return null;
        }
    }

    // Taken from the platform so descriptor writes use exactly the values BluetoothGattDescriptor
    // defines.
    public static final byte[] ENABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor
            .ENABLE_NOTIFICATION_VALUE;
    public static final byte[] ENABLE_INDICATION_VALUE = BluetoothGattDescriptor
            .ENABLE_INDICATION_VALUE;
    public static final byte[] DISABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor
            .DISABLE_NOTIFICATION_VALUE;
    // Client Characteristic Configuration value, little-endian. Bit 0 enables notifications and
    // bit 1 enables indications, so 0x0003 turns both on.
    public static final byte[] DEFAULT_CCC_VALUE = {0x03, 0x00};

    // Values of the standard Alert Level characteristic (0x2A06).
    public enum AlertLevel {
        NO_ALERT((byte) 0x00),
        MILD_ALERT((byte) 0x01),
        HIGH_ALERT((byte) 0x02);

        private final byte mValue;

        /**
         * AlertLevel
         * @param value 0,1,2
         */
        AlertLevel(final int value) {
            // Only 0 to 2 are passed here; a larger int would be cut to its low byte.
            mValue = (byte) value;
        }

        public byte getValue() {
            return mValue;
        }
    }
}
