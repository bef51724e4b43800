package com.dradania.gshockplus.ble.client;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;

/**
 * {@link GattClientService}用リモートTx Powerサービス処理クラス。
 * The Tx Power Level poll of {@link GattClientService} reads the characteristic itself; this
 * wrapper only marks the service as present.
 */
public class RemoteTxPowerService extends RemoteGattServiceBase {

    /**
     * コンストラクタ。
     *
     * @param wrapper
     *            Bluetooth LE GATTライブラリ呼び出しをラップしたオブジェクト。
     * @param deviceType
     *            接続デバイスのタイプ。
     */
    public RemoteTxPowerService( BluetoothGattWrapper wrapper, GshockplusUtil.DeviceType deviceType ) {

        super( wrapper, deviceType, BleConstants.GattUuid.TX_POWER_SERVICE );
    }
}
