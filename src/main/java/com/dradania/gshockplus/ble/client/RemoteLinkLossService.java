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
 * {@link GattClientService}用リモートLink Lossサービス処理クラス。
 */
public class RemoteLinkLossService extends RemoteGattServiceBase {

    private final List<IRemoteLinkLossServiceListener> mListeners
        = new CopyOnWriteArrayList<IRemoteLinkLossServiceListener>();

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteLinkLossService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.LINK_LOSS_SERVICE );
    }

    /**
     * リスナを追加する。
     *
     * @param listener
     *            リスナ。
     */
    public void addListener( IRemoteLinkLossServiceListener listener ) {

        mListeners.add( listener );
    }

    /**
     * リスナを解除する。
     *
     * @param listener
     *            リスナ。
     */
    public void removeListener( IRemoteLinkLossServiceListener listener ) {

        mListeners.remove( listener );
    }

    /**
     * リスナに対してAlertLevelへの書き込み結果を通知。
     *
     * @param status
     *            書き込み処理のステータス。
     * @param fromCallback
     *            GATTのコールバックからの通知か。
     */
    private void notifyOnWriteAlertLevel( int status, boolean fromCallback ) {

        // The loop walks a copy, so a listener may remove itself during its callback.
        for( IRemoteLinkLossServiceListener listener : new ArrayList<IRemoteLinkLossServiceListener>( mListeners ) ) {

            listener.onWriteAlertLevel( status, fromCallback );
        }
    }

    /**
     * Characteristicへの書き込み時のコールバック。
     * Alert Level exists in several services, so the service is tested as well.
     */
    @Override
    boolean onCharacteristicWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status ) {

        if( serviceUuid == BleConstants.GattUuid.LINK_LOSS_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_LEVEL ) {

            notifyOnWriteAlertLevel( status, true );

            return true;
        }

        return false;
    }

    /**
     * Alert Levelの書き込み。結果は{@link IRemoteLinkLossServiceListener#onWriteAlertLevel(int, boolean)}で通知。
     *
     * @param level
     *            Alert Level。
     */
    public void writeAlertLevel( BleConstants.AlertLevel level ) {

        final byte[] value = new byte[] { level.getValue() };
        final boolean result = writeCharacteristic( BleConstants.GattUuid.ALERT_LEVEL, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            RemoteCasioAllFeaturesServer.CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL );

        Log.d( Log.Tag.BLUETOOTH, "writeAlertLevel() level=" + level + ", success=" + result );

        if( !result ) {

            // A write that could not be started is reported at once with status 6.
            notifyOnWriteAlertLevel( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false );
        }
    }

    /**
     * リモートLink Lossサービスのリスナ。
     */
    public interface IRemoteLinkLossServiceListener {

        /**
         * Alert Levelへの書き込み結果の通知。
         *
         * @param status
         *            ステータス。
         * @param fromCallback
         *            GATTのコールバックからの通知か（書き込みを開始できなかった場合はfalse）。
         */
        public void onWriteAlertLevel( int status, boolean fromCallback );
    }
}
