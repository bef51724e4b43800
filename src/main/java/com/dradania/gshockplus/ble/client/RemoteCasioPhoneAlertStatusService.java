package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link GattClientService}用リモートCasio Phone Alert Statusサービス処理クラス。
 */
public class RemoteCasioPhoneAlertStatusService extends RemoteGattServiceBase {

    private final List<IRemoteCasioPhoneAlertStatusServiceListener> mListeners
        = new CopyOnWriteArrayList<IRemoteCasioPhoneAlertStatusServiceListener>();

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteCasioPhoneAlertStatusService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE );
    }

    /**
     * リスナを追加する。
     *
     * @param listener
     *            リスナ。
     */
    public void addListener( IRemoteCasioPhoneAlertStatusServiceListener listener ) {

        mListeners.add( listener );
    }

    /**
     * リスナを解除する。
     *
     * @param listener
     *            リスナ。
     */
    public void removeListener( IRemoteCasioPhoneAlertStatusServiceListener listener ) {

        mListeners.remove( listener );
    }

    /**
     * リスナに対してRinger Control PointのCCC書き込み結果を通知。
     */
    private void notifyOnWriteRingerControlPointCcc( int status, boolean fromCallback ) {

        // The loop walks a copy, so a listener may remove itself during its callback.
        for( IRemoteCasioPhoneAlertStatusServiceListener listener : new ArrayList<IRemoteCasioPhoneAlertStatusServiceListener>( mListeners ) ) {

            listener.onWriteRingerControlPointCcc( status, fromCallback );
        }
    }

    /**
     * リスナに対してRinger Control Pointの変化を通知。
     */
    private void notifyOnChangedRingerControlPoint( byte value ) {

        for( IRemoteCasioPhoneAlertStatusServiceListener listener : new ArrayList<IRemoteCasioPhoneAlertStatusServiceListener>( mListeners ) ) {

            listener.onChangedRingerControlPoint( value );
        }
    }

    /**
     * Characteristicへの通知時のコールバック。Ringer Control Pointの先頭バイトをリスナに通知。
     */
    @Override
    boolean onCharacteristicChanged( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value ) {

        if( serviceUuid == BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE
            && characteristicUuid == BleConstants.GattUuid.RINGER_CONTROL_POINT ) {

            Log.d( Log.Tag.BLUETOOTH, "onChangedRingerControlPoint() value=" + Arrays.toString( value ) );

            // An empty value is claimed but not passed on.
            if( value != null && value.length > 0 ) {

                notifyOnChangedRingerControlPoint( value[0] );
            }

            return true;
        }

        return false;
    }

    /**
     * Descriptorへの書き込み時のコールバック。
     */
    @Override
    boolean onDescriptorWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid, int status ) {

        if( serviceUuid == BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE
            && characteristicUuid == BleConstants.GattUuid.RINGER_CONTROL_POINT
            && descriptorUuid == BleConstants.GattUuid.CCC ) {

            notifyOnWriteRingerControlPointCcc( status, true );

            return true;
        }

        return false;
    }

    /**
     * Ringer Control Pointに対して、notificationの許可または不許可を記述するDESCRIPTORの設定処理。
     *
     * @param isEnableNotify
     *            notificationを許可するかどうか。
     */
    public void writeEnabledRingerControlPointNotification( boolean isEnableNotify ) {

        final byte[] value = ( isEnableNotify ) ? BleConstants.ENABLE_NOTIFICATION_VALUE :
            BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean result = writeDescriptor( BleConstants.GattUuid.RINGER_CONTROL_POINT, BleConstants.GattUuid.CCC, value );

        Log.d( Log.Tag.BLUETOOTH, "writeEnabledRingerControlPointNotification() success=" + result );

        if( !result ) {

            // A write that could not be started is reported at once with status 6 and false.
            notifyOnWriteRingerControlPointCcc( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false );
        }
    }

    /**
     * リモートCasio Phone Alert Statusサービスのリスナ。
     */
    public interface IRemoteCasioPhoneAlertStatusServiceListener {

        /**
         * Ringer Control PointのCCC書き込み結果の通知。
         *
         * @param status
         *            ステータス。
         * @param fromCallback
         *            GATTのコールバックからの通知か（書き込みを開始できなかった場合はfalse）。
         */
        public void onWriteRingerControlPointCcc( int status, boolean fromCallback );

        /**
         * 時計からのRinger Control Pointの変化（着信音の消音要求など）の通知。
         *
         * @param value
         *            Ringer Control Pointの値。
         */
        public void onChangedRingerControlPoint( byte value );
    }
}
