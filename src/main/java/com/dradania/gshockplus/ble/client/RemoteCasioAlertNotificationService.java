package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link GattClientService}用リモートCasio Alert Notificationサービス処理クラス。
 */
public class RemoteCasioAlertNotificationService extends RemoteGattServiceBase {

    /**
     * Longest text of a New Alert in bytes: with category and count the value fills a 20-byte ATT
     * payload.
     */
    private static final int NEW_ALERT_TEXT_MAX_BYTES = 18;

    private final List<IRemoteCasioAlertNotificationServiceListener> mListeners
        = new CopyOnWriteArrayList<IRemoteCasioAlertNotificationServiceListener>();

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteCasioAlertNotificationService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE );
    }

    /**
     * リスナを追加する。
     *
     * @param listener
     *            リスナ。
     */
    public void addListener( IRemoteCasioAlertNotificationServiceListener listener ) {

        mListeners.add( listener );
    }

    /**
     * リスナを解除する。
     *
     * @param listener
     *            リスナ。
     */
    public void removeListener( IRemoteCasioAlertNotificationServiceListener listener ) {

        mListeners.remove( listener );
    }

    /**
     * リスナに対してAlert Notification Control PointのCCC書き込み結果を通知。
     *
     * @param status
     *            書き込み処理のステータス。
     * @param fromCallback
     *            GATTのコールバックからの通知か。
     */
    private void notifyOnWriteAlertNotificationControlPointCcc( int status, boolean fromCallback ) {

        // The loop walks a copy, so a listener may remove itself during its callback.
        for( IRemoteCasioAlertNotificationServiceListener listener : new ArrayList<IRemoteCasioAlertNotificationServiceListener>( mListeners ) ) {

            listener.onWriteAlertNotificationControlPointCcc( status, fromCallback );
        }
    }

    /**
     * Descriptorへの書き込み時のコールバック。
     */
    @Override
    boolean onDescriptorWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid, int status ) {

        if( serviceUuid == BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_NOTIFICATION_CONTROL_POINT
            && descriptorUuid == BleConstants.GattUuid.CCC ) {

            notifyOnWriteAlertNotificationControlPointCcc( status, true );

            return true;
        }

        return false;
    }

    /**
     * Alert Notification Control Pointに対して、indicationの許可または不許可を記述するDESCRIPTORの設定処理。
     *
     * @param isEnableIndication
     *            indicationを許可するかどうか。
     */
    public void writeEnabledAlertNotificationControlPointIndication( boolean isEnableIndication ) {

        final byte[] value = ( isEnableIndication ) ? BleConstants.ENABLE_INDICATION_VALUE :
            BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean result = writeDescriptor( BleConstants.GattUuid.ALERT_NOTIFICATION_CONTROL_POINT, BleConstants.GattUuid.CCC, value );

        Log.d( Log.Tag.BLUETOOTH, "writeEnabledAlertNotificationControlPointIndication() success=" + result );

        if( !result ) {

            // A write that could not be started is reported at once with status 6 and false.
            notifyOnWriteAlertNotificationControlPointCcc( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false );
        }
    }

    /**
     * New Alertの書き込み。値はカテゴリID、件数、UTF-8の文字列（18バイトまで、文字の途中では切らない）の順。
     *
     * @param categoryId
     *            カテゴリID（1:メール、5:SMSなど）。
     * @param count
     *            件数。
     * @param text
     *            表示文字列。
     */
    public void writeNewAlert( byte categoryId, byte count, String text ) {

        final byte[] textBytes = GshockplusUtil.getBytes( text, NEW_ALERT_TEXT_MAX_BYTES );
        final byte[] value = new byte[2 + textBytes.length];
        value[0] = categoryId;
        value[1] = count;
        System.arraycopy( textBytes, 0, value, 2, textBytes.length );

        final boolean result = writeCharacteristic( BleConstants.GattUuid.NEW_ALERT, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_C_ALERT_NOTIFICATION_NEW_ALERT );

        Log.d( Log.Tag.BLUETOOTH, "writeNewAlert() categoryId=" + categoryId + ", success=" + result );
    }

    /**
     * リモートCasio Alert Notificationサービスのリスナ。
     */
    public interface IRemoteCasioAlertNotificationServiceListener {

        /**
         * Alert Notification Control PointのCCC書き込み結果の通知。
         *
         * @param status
         *            ステータス。
         * @param fromCallback
         *            GATTのコールバックからの通知か（書き込みを開始できなかった場合はfalse）。
         */
        public void onWriteAlertNotificationControlPointCcc( int status, boolean fromCallback );
    }
}
