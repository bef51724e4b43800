/*
 * Handles the watch's virtual server service. Incoming notifications on CASIO_A_NOT_W_REQ_NOT are
 * decoded into a service ID and a request type and passed to listeners. Two public methods toggle
 * notifications through CCC descriptor writes. writeCasioVirtualServerFeature reports which
 * related services getService finds. Each write reports its outcome in one of two ways: with
 * GATT_REQUEST_NOT_SUPPORTED at once when it cannot start, or later through the matching GATT
 * callback.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link GattClientService}用リモートCasio Virtual server特殊Serviceサービス処理クラス。
 */
public class RemoteCasioVirtualServerService extends RemoteGattServiceBase {

    /**
     * Copy-on-write, and each notify method iterates over a snapshot, so listeners may register or
     * unregister from within a callback.
     */
    private final List<IRemoteCasioVirtualServerServiceListener> mListeners
        = new CopyOnWriteArrayList<IRemoteCasioVirtualServerServiceListener>();
    /**
     * One bit per related service, bits 0 to 3, ORed into the first byte of the feature value when
     * that service is found.
     */
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CCTS = 1 << 0;
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CANS = 1 << 1;
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CPASS = 1 << 2;
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CIAS = 1 << 3;

    /**
     * Public IDs that listeners can compare with the serviceId decoded from a notification; this
     * class only decodes the number and does not check it.
     */
    public static final int SERVICE_ID_CASIO_ALERT_NOTIFICATION_SERVICE = 0;
    public static final int SERVICE_ID_CASIO_CURRENT_TIME_SERVICE = 2;
    public static final int SERVICE_ID_CASIO_VIRTUAL_SERVICE = 7;
    public static final int SERVICE_ID_CASIO_DST = 8;

    /**
     * Request type values that listeners can compare with the third byte of a notification.
     */
    public static final byte REQUEST_TYPE_CURRENT_TIME = 1;
    public static final byte REQUEST_TYPE_LOCAL_TIME = 2;

    /**
     * Minimum notification length: two service-ID bytes plus one request-type byte.
     */
    private static final int CASIO_A_NOT_W_REQ_NOT_VALUE_SIZE = 3;

    /**
     * Shifts and mask for rebuilding the little-endian 16-bit service ID from two unsigned bytes.
     */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_BIT_SHIFT = 8 * 0;
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_BIT_SHIFT = 8 * 1;
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK = 0xFF;

    /**
     * The service ID occupies bytes 0 and 1, and the request type is byte 2.
     */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_INDEX = 0;
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_INDEX = 1;
    private static final int CASIO_A_NOT_W_REQ_NOT_REQUEST_TYPE = 2;

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteCasioVirtualServerService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE );
    }

    /**
     * Characteristicへの通知書き込み時のコールバック。
     */
    @Override
    boolean onCharacteristicChanged( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value ) {

        // Only notifications on CASIO_A_NOT_W_REQ_NOT of this service are decoded; any other
        // characteristic returns false.
        if( serviceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
            && characteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT ) {

            onCasioANotWReqNotChanged( value );

            return true;
        }

        return false;
    }

    /**
     * Characteristicへの書き込み時のコールバック。
     * 本サービスのVirtualServerFeatureが書き込まれた場合、
     * {@link #notifyOnWriteCasioVirtualServerFeature(int)}
     * が呼び出されリスナに通知。
     */
    @Override
    boolean onCharacteristicWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status ) {

        // Write callbacks for the feature characteristic are forwarded with their GATT status; all
        // other writes return false.
        if( serviceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
                && characteristicUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE ) {

                notifyOnWriteCasioVirtualServerFeature( status );

                return true;
            }

        return false;
    }

    /**
     * Descriptorへの書き込み時のコールバック。
     * 本サービスのCCCDが書き込まれた場合、
     * {@link #notifyOnWriteCasioANotWReqNotCcc(int, boolean)}
     * または
     * {@link #notifyOnWriteCasioANotComSetNotCcc(int, boolean)}
     * が呼び出されリスナに通知。
     */
    @Override
    boolean onDescriptorWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid, int status ) {

        // Each CCC write is routed to its own listener method by characteristic, so listeners can
        // tell which notification was toggled.
        if( serviceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
            && characteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT
            && descriptorUuid == BleConstants.GattUuid.CCC ) {

            notifyOnWriteCasioANotWReqNotCcc( status, true );

            return true;

        } else if( serviceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
                && characteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_COM_SET_NOT
                && descriptorUuid == BleConstants.GattUuid.CCC ) {

            notifyOnWriteCasioANotComSetNotCcc( status, true );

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
    public void addListener( IRemoteCasioVirtualServerServiceListener listener ) {

        mListeners.add( listener );
    }

    /**
     * リスナを解除する。
     *
     * @param listener
     *            リスナ。
     */
    public void removeListener( IRemoteCasioVirtualServerServiceListener listener ) {

        mListeners.remove( listener );
    }

    /**
     * リスナに対してVirtualServerFeatureへの書き込み結果を通知。
     *
     * @param status
     *            書き込み処理のステータス。
     */
    private void notifyOnWriteCasioVirtualServerFeature( int status ) {

        for( IRemoteCasioVirtualServerServiceListener listener : new ArrayList<IRemoteCasioVirtualServerServiceListener>( mListeners ) ) {

            listener.onWriteCasioVirtualServerFeature( status );
        }
    }

    /**
     * リスナに対してA Notification With Request NOTに対する設定結果のCCC書き込み通知。
     *
     * @param status
     *            書き込み処理のステータス。
     * @param fromCallback
     *            GATTのコールバックからの通知か。
     */
    private void notifyOnWriteCasioANotWReqNotCcc( int status, boolean fromCallback ) {

        for( IRemoteCasioVirtualServerServiceListener listener : new ArrayList<IRemoteCasioVirtualServerServiceListener>( mListeners ) ) {

            listener.onWriteCasioANotWReqNotCcc( status, fromCallback );
        }
    }

    /**
     * リスナに対してA NOTIFICATION COMMAND SET NOTに対する設定結果のCCC書き込み通知。
     *
     * @param status
     *            書き込み処理のステータス。
     * @param fromCallback
     *            GATTのコールバックからの通知か。
     */
    private void notifyOnWriteCasioANotComSetNotCcc( int status, boolean fromCallback ) {

        for( IRemoteCasioVirtualServerServiceListener listener : new ArrayList<IRemoteCasioVirtualServerServiceListener>( mListeners ) ) {

            listener.onWriteCasioANotComSetNotCcc( status, fromCallback );
        }
    }

    /**
     * リスナに対してA Notification Without Request NOTが変化したことを通知。
     *
     * @param serviceId
     *            サービスID。
     * @param requestType
     *            リクエストタイプ。
     */
    private void notifyOnChangedCasioANotWReqNot( int serviceId, byte requestType ) {

        for( IRemoteCasioVirtualServerServiceListener listener : new ArrayList<IRemoteCasioVirtualServerServiceListener>( mListeners ) ) {

            listener.onChangedCasioANotWReqNot( serviceId, requestType );
        }
    }


    /**
     * A Notification Without Request NOTキャラクタリスティックの変化を解析し、{@link #notifyOnChangedCasioANotWReqNot(int, byte)}でリスナに通知。
     *
     * @param value
     *            A Notification Without Request NOTキャラクタリスティックの変後の値。
     */
    private void onCasioANotWReqNotChanged( byte[] value ) {

        Log.d( Log.Tag.BLUETOOTH, "onCasioANotWReqNotChanged() value=" + Arrays.toString( value ) );

        // Values shorter than 3 bytes are dropped silently, and any bytes after the third are
        // ignored.
        if( value.length < CASIO_A_NOT_W_REQ_NOT_VALUE_SIZE ) {

            return;
        }

        // サービスIDはリトルエンディアンの2バイト
        final int serviceId = ( value[CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_INDEX] & CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK ) +
                      ( ( value[CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_INDEX] & CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK ) << CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_BIT_SHIFT );
        // Masking with 0xFF stops sign extension; for example, {0x02, 0x00, 0x01} decodes to
        // serviceId 2 and requestType 1, and 0xFF in byte 0 gives 255 instead of -1.
        notifyOnChangedCasioANotWReqNot( serviceId, value[CASIO_A_NOT_W_REQ_NOT_REQUEST_TYPE] );
    }

    /**
     * A Notification With Request NOTに対して、通知の許可または不許可を記述するDESCRIPTORの設定処理。
     *
     * @param isEnableNotify
     *            notificationを許可するかどうか。
     */
    public void writeEnabledCasioANotWReqNotNotification( boolean isEnableNotify ) {

        // Chooses the standard CCC enable or disable bytes; the same method handles both
        // directions.
        final byte[] value = ( isEnableNotify ) ? BleConstants.ENABLE_NOTIFICATION_VALUE :
            BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean result = writeDescriptor( BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT, BleConstants.GattUuid.CCC, value );

        Log.d( Log.Tag.BLUETOOTH, "writeEnabledCasioANotWReqNotNotification() success=" + result );

        // If the descriptor write cannot start, listeners get GATT_REQUEST_NOT_SUPPORTED with
        // fromCallback false instead of waiting for onDescriptorWrite.
        if( !result ) {

            notifyOnWriteCasioANotWReqNotCcc( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false );
        }
    }

    /**
     * A NOTIFICATION COMMAND SET NOTに対して、通知の許可または不許可を記述するDESCRIPTORの設定処理。
     *
     * @param isEnableNotify
     *            notificationを許可するかどうか。
     */
    public void writeEnabledCasioANotComSetNotNotification( boolean isEnableNotify ) {

        // Same pattern as the other CCC method, applied to CASIO_A_NOT_COM_SET_NOT.
        final byte[] value = ( isEnableNotify ) ? BleConstants.ENABLE_NOTIFICATION_VALUE :
            BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean result = writeDescriptor( BleConstants.GattUuid.CASIO_A_NOT_COM_SET_NOT, BleConstants.GattUuid.CCC, value );

        Log.d( Log.Tag.BLUETOOTH, "writeEnabledCasioANotComSetNotNotification() success=" + result );

        // An immediate failure goes to onWriteCasioANotComSetNotCcc so the two CCC outcomes stay
        // separate.
        if( !result ) {

            notifyOnWriteCasioANotComSetNotCcc( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false );
        }
    }

    /**
     * {@link BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE}キャラクタリスティックの設定。
     */
    public void writeCasioVirtualServerFeature() {

        // Each flag is set only when getService returns non-null for that service UUID; if none
        // are found, the feature byte stays 0.
        byte feature = 0;

        if( getService( BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE ) != null ) {

            feature |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CCTS;
        }

        if( getService( BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE ) != null ) {

            feature |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CANS;
        }

        if( getService( BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE ) != null ) {

            feature |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CPASS;
        }

        if( getService( BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE ) != null ) {

            feature |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CIAS;
        }

        // The second byte is always 0; for example, with the time and immediate-alert services
        // found, the value is {0x09, 0x00}.
        final byte[] value = new byte[2];

        value[0] = feature;
        value[1] = 0;

        // Passes the feature class constant along with WRITE_TYPE_DEFAULT, which is Android's
        // write-with-response type, so onCharacteristicWrite delivers the status.
        final boolean result = writeCharacteristic( BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES );

        Log.d( Log.Tag.BLUETOOTH, "writeCasioVirtualServerFeature() success=" + result );

        // A write that cannot be started is reported with GATT_REQUEST_NOT_SUPPORTED; this
        // listener method has no fromCallback flag to mark the immediate case.
        if( !result ) {

            notifyOnWriteCasioVirtualServerFeature( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED );
        }
    }

    /**
     * リモートCasio Virtual specific control serviceのリスナ。
     */
    public interface IRemoteCasioVirtualServerServiceListener {

        /**
         * VirtualServerFeatureに対する書き込み結果の通知。
         *
         * @param status
         *            ステータス。
         */
        public void onWriteCasioVirtualServerFeature( int status );

        /**
         * A Notification Without Request NOTが変化したことを通知。
         *
         * @param serviceId
         *            サービスID。
         * @param requestType
         *            リクエストタイプ。
         */
        public void onChangedCasioANotWReqNot( int serviceId, byte requestType );

        /**
         * A Notification With Request NOTに対する設定結果のCCC書き込み通知。
         *
         * @param status
         *            ステータス。
         * @param fromCallback
         *            GATTのコールバックからの通知か（書き込みを開始できなかった場合はfalse）。
         */
        public void onWriteCasioANotWReqNotCcc( int status, boolean fromCallback );

        /**
         * A NOTIFICATION COMMAND SET NOTに対する設定結果のCCC書き込み通知。
         *
         * @param status
         *            ステータス。
         * @param fromCallback
         *            GATTのコールバックからの通知か（書き込みを開始できなかった場合はfalse）。
         */
        public void onWriteCasioANotComSetNotCcc( int status, boolean fromCallback );
    }
}
