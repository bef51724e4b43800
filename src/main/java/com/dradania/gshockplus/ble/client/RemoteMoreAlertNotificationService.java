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
 * {@link GattClientService}用リモート拡張アラート（More Alert Notification）サービス処理クラス。
 */
public class RemoteMoreAlertNotificationService extends RemoteGattServiceBase {

    private final List<IRemoteMoreAlertNotificationServiceListener> mListeners
        = new CopyOnWriteArrayList<IRemoteMoreAlertNotificationServiceListener>();

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteMoreAlertNotificationService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE );
    }

    /**
     * リスナを追加する。
     *
     * @param listener
     *            リスナ。
     */
    public void addListener( IRemoteMoreAlertNotificationServiceListener listener ) {

        mListeners.add( listener );
    }

    /**
     * リスナを解除する。
     *
     * @param listener
     *            リスナ。
     */
    public void removeListener( IRemoteMoreAlertNotificationServiceListener listener ) {

        mListeners.remove( listener );
    }

    /**
     * リスナに対してMore Alert For Longへの書き込み結果を通知。
     *
     * @param status
     *            書き込み処理のステータス。
     */
    private void notifyOnWriteMoreAlertForLong( int status ) {

        // The loop walks a copy, so a listener may remove itself during its callback.
        for( IRemoteMoreAlertNotificationServiceListener listener : new ArrayList<IRemoteMoreAlertNotificationServiceListener>( mListeners ) ) {

            listener.onWriteMoreAlertForLong( status );
        }
    }

    /**
     * Characteristicへの書き込み時のコールバック。
     */
    @Override
    boolean onCharacteristicWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status ) {

        if( serviceUuid == BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE
            && characteristicUuid == BleConstants.GattUuid.MORE_ALERT_FOR_LONG ) {

            notifyOnWriteMoreAlertForLong( status );

            return true;
        }

        return false;
    }

    /**
     * More Alert For Longの書き込み。値はカテゴリ、件数、UTF-8の文字列の順。
     * 結果は{@link IRemoteMoreAlertNotificationServiceListener#onWriteMoreAlertForLong(int)}で通知。
     *
     * @param category
     *            カテゴリ。
     * @param count
     *            件数。
     * @param text
     *            表示文字列。
     */
    public void writeMoreAlertForLong( byte category, byte count, String text ) {

        final byte[] textBytes = GshockplusUtil.getBytes( text );
        final byte[] value = new byte[2 + textBytes.length];
        value[0] = category;
        value[1] = count;
        System.arraycopy( textBytes, 0, value, 2, textBytes.length );

        final boolean result = writeCharacteristic( BleConstants.GattUuid.MORE_ALERT_FOR_LONG, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG );

        Log.d( Log.Tag.BLUETOOTH, "writeMoreAlertForLong() success=" + result );

        if( !result ) {

            // A write that could not be started is reported at once with status 6.
            notifyOnWriteMoreAlertForLong( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED );
        }
    }

    /**
     * More Alertの書き込み。値はUTF-8の文字列のみ（nullは空で、表示の消去）。
     *
     * @param text
     *            表示文字列。
     */
    public void writeMoreAlert( String text ) {

        final boolean result = writeCharacteristic( BleConstants.GattUuid.MORE_ALERT, GshockplusUtil.getBytes( text ),
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT );

        Log.d( Log.Tag.BLUETOOTH, "writeMoreAlert() success=" + result );
    }

    /**
     * リモート拡張アラートサービスのリスナ。
     */
    public interface IRemoteMoreAlertNotificationServiceListener {

        /**
         * More Alert For Longへの書き込み結果の通知。
         *
         * @param status
         *            ステータス。
         */
        public void onWriteMoreAlertForLong( int status );
    }
}
