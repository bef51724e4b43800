package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * {@link GattClientService}用リモートImmediate Alertサービス処理クラス。
 * The Alert Level is written without response and nobody waits for its result, so this service
 * has no listener.
 */
public class RemoteImmediateAlertService extends RemoteGattServiceBase {

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteImmediateAlertService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE );
    }

    /**
     * Alert Levelの書き込み。
     *
     * @param level
     *            Alert Level。
     */
    public void writeAlertLevel( BleConstants.AlertLevel level ) {

        writeAlertLevel( level.getValue() );
    }

    /**
     * Alert Levelの書き込み。標準外の値（探索要求など）もそのまま書き込む。
     *
     * @param level
     *            Alert Levelの値。
     */
    public void writeAlertLevel( byte level ) {

        final byte[] value = new byte[] { level };
        final boolean result = writeCharacteristic( BleConstants.GattUuid.ALERT_LEVEL, value,
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
            RemoteCasioAllFeaturesServer.CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL );

        Log.d( Log.Tag.BLUETOOTH, "writeAlertLevel() level=" + level + ", success=" + result );
    }
}
