/*
 * Receives Alert Level notifications from the watch and controls whether they are enabled.
 * Notifications arrive through onCharacteristicChanged. The first byte is mapped to a
 * BleConstants.AlertLevel and passed to listeners. writeEnabledAlertLevelNotification writes the
 * CCC descriptor. Its outcome reaches listeners either at once with fromCallback false, when the
 * write cannot start, or later from onDescriptorWrite with fromCallback true.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link GattClientService}用リモートCasio Immediate Alertサービス処理クラス。
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase {

    /**
     * Copy-on-write, and each notify method iterates over a snapshot, so registration changes made
     * during a callback do not disturb the loop in progress.
     */
    private final List<IRemoteCasioImmediateAlertServiceListener> mListeners
        = new CopyOnWriteArrayList<IRemoteCasioImmediateAlertServiceListener>();

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteCasioImmediateAlertService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE );
    }

    /**
     * リスナを追加する。
     *
     * @param listener
     *            リスナ。
     */
    public void addListener( IRemoteCasioImmediateAlertServiceListener listener ) {

        mListeners.add( listener );
    }

    /**
     * リスナを解除する。
     *
     * @param listener
     *            リスナ。
     */
    public void removeListener( IRemoteCasioImmediateAlertServiceListener listener ) {

        mListeners.remove( listener );
    }

    /**
     * リスナに対してAlertLevelの変化を通知。
     *
     * @param level
     *            Alert Level。
     */
    private void notifyOnChangedAlertLevel( BleConstants.AlertLevel level ) {

        for( IRemoteCasioImmediateAlertServiceListener listener : new ArrayList<IRemoteCasioImmediateAlertServiceListener>( mListeners ) ) {

            listener.onChangedAlertLevel( level );
        }
    }

    /**
     * リスナに対してAlertLevelに対する設定結果のCCC書き込み通知。
     *
     * @param status
     *            書き込み処理のステータス。
     * @param fromCallback
     *            GATTのコールバックからの通知か。
     */
    private void notifyOnWriteAlertLevelCcc( int status, boolean fromCallback ) {

        for( IRemoteCasioImmediateAlertServiceListener listener : new ArrayList<IRemoteCasioImmediateAlertServiceListener>( mListeners ) ) {

            listener.onWriteAlertLevelCcc( status, fromCallback );
        }
    }

    /**
     * Characteristicへの通知書き込み時のコールバック。
     * AlertLevelの場合、値を解析し{@link #notifyOnChangedAlertLevel(BleConstants.AlertLevel)}を呼び出す。
     */
    @Override
    boolean onCharacteristicChanged( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value ) {

        // Claims only ALERT_LEVEL notifications of this service and returns false for everything
        // else so they can be handled elsewhere.
        if( serviceUuid == BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_LEVEL ) {

            onAlertLevelNotified( value );

            return true;
        }

        return false;
    }

    /**
     * Descriptorへの書き込み時のコールバック。
     * 本サービスのCCCDが書き込まれた場合、{@link #notifyOnWriteAlertLevelCcc(int,boolean)}が呼び出されリスナに通知。
     */
    @Override
    boolean onDescriptorWrite( BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid, int status ) {

        // All three UUIDs must match, so CCC writes on other characteristics are not reported as
        // Alert Level results.
        if( serviceUuid == BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
            && characteristicUuid == BleConstants.GattUuid.ALERT_LEVEL
            && descriptorUuid == BleConstants.GattUuid.CCC ) {

            notifyOnWriteAlertLevelCcc( status, true );

            return true;
        }

        return false;
    }

    /**
     * 本サービスのAlertLevelキャラクタリスティックの変化を解析し、{@link #notifyOnChangedAlertLevel(BleConstants.AlertLevel)}でリスナに通知。
     *
     * @param value
     *            AlertLevelキャラクタリスティックの変化後の値。
     */
    private void onAlertLevelNotified( byte[] value ) {

        // An empty value is dropped without notifying listeners, which also keeps value[0] from
        // throwing.
        if( value.length == 0 ) {

            return;
        }

        // The first byte is compared with each AlertLevel value in declaration order. The first
        // match is reported, and a byte that matches no level produces no notification.
        for( BleConstants.AlertLevel level : BleConstants.AlertLevel.values() ) {

            if( level.getValue() == value[0] ) {

                notifyOnChangedAlertLevel( level );

                return;
            }
        }
    }

    /**
     * AlertLevelに対して、通知の許可または不許可を記述するDESCRIPTORの設定処理。
     *
     * @param isEnableNotify
     *            notificationを許可するかどうか。
     */
    public void writeEnabledAlertLevelNotification( boolean isEnableNotify ) {

        // The same method both enables and disables notifications; only the CCC bytes written
        // differ.
        final byte[] value = ( isEnableNotify ) ? BleConstants.ENABLE_NOTIFICATION_VALUE :
            BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean result = writeDescriptor( BleConstants.GattUuid.ALERT_LEVEL, BleConstants.GattUuid.CCC, value );

        Log.d( Log.Tag.BLUETOOTH, "writeEnabledAlertLevelNotification() success=" + result );

        // If the descriptor write cannot be started, listeners hear about it immediately with
        // GATT_REQUEST_NOT_SUPPORTED and fromCallback false.
        if( !result ) {

            notifyOnWriteAlertLevelCcc( BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false );
        }
    }

    /**
     * リモートCasio Immediate Alertサービスのリスナ。
     */
    public interface IRemoteCasioImmediateAlertServiceListener {

        /**
         * AlertLevelキャラクタリスティックの変化を受け取る。
         *
         * @param level
         *            Alert Level。
         */
        public void onChangedAlertLevel( BleConstants.AlertLevel level );

        /**
         * AlertLevelに対する設定結果のCCC書き込み通知。
         *
         * @param status
         *            ステータス。
         * @param fromCallback
         *            GATTのコールバックからの通知か（書き込みを開始できなかった場合はfalse）。
         */
        public void onWriteAlertLevelCcc( int status, boolean fromCallback );
    }
}
