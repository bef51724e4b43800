/*
 * Sends a small GATT operation every 2 s to watches that use a limited random address. The
 * periodic task runs only when the phone reports a random address, the device type asks for
 * special support, and the last byte of the cached BLE features value is 0xff. Each run either
 * reads the Tx Power Level characteristic, for the two GSHOCK_TYPE_B device types, or writes alert
 * level 4 to the Immediate Alert service. The task is scheduled once configuration finishes and is
 * cancelled by close. A missing GATT object, service or characteristic only skips that run and is
 * logged.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.UUID;

/**
 * Inhibit Service Discovery<br>
 *
 * <p>
 *   機能概要:
 * </p>
 * <ul>
 *   <li>
 *     リミテッドランダムアドレスの時計に対して、定期的にAlertLevelの書き込みまたはTxPowerの読み取りを行う。
 *   </li>
 * </ul>
 *
 */
public class InhibitServiceDiscoveryServer implements IGshockplusServer{

    /**
     * Alert level written on each run for device types other than the two TYPE_B types.
     */
    private static final byte INHIBIT_DISCOVER_AL_VALUE = 4;
    /**
     * Used for both timing arguments passed to schedule.
     */
    private static final int WRITE_INTERVAL = 2000;

    private final GattClientService mGattClientService;
    private final RemoteImmediateAlertService mImmediateAlertService;
    private final GshockplusUtil.DeviceType mDeviceType;

    public InhibitServiceDiscoveryServer(GattClientService aGattClientService){
        mGattClientService = aGattClientService;
        mImmediateAlertService = aGattClientService.getImmediateAlertService();
        mDeviceType = aGattClientService.getConnectionDeviceType();
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType type) {
        // リミテッドランダムアドレスの時計のみ、定期的に通信を行う
        if(this.isLimitedRandomAddress()){
            // The named task is cancelled in close; any connect type qualifies as long as the
            // address check passes.
            mGattClientService.schedule(
                    "private/inhibit_service_discovery",
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.BLUETOOTH, "run inhibit service discovery.");

                            // GSHOCK_TYPE_B_2KEY and GSHOCK_TYPE_B_3KEY read Tx Power, and every
                            // other type, null included, writes the alert level.
                            if(mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_2KEY
                                    || mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_3KEY){

                                readTxPower();
                            } else {

                                writeAlertLevel();
                            }
                        }
                    },
                    WRITE_INTERVAL, WRITE_INTERVAL);
        }
    }

    @Override
    public void close() {
        mGattClientService.cancel("private/inhibit_service_discovery");
    }

    /**
     *
     * @return true リミテッドランダムアドレスのFeatureを持っている
     */
    public boolean isLimitedRandomAddress(){

        // Both the random-address check and the device-type flag must hold before the cached
        // features are even looked at.
        boolean isNoConnect = GshockplusUtil.isRandomAddress(mGattClientService) && mDeviceType != null && mDeviceType.isSpecialSupportForRandomAddress();

        // Feature のチェック。
        if(isNoConnect){
            final byte[] featureByte = mGattClientService.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_BLE_FEATURES);

            // A missing or empty cached value counts as false; otherwise only a last byte of 0xff
            // counts as true.
            isNoConnect = featureByte != null && featureByte.length > 0 && (featureByte[featureByte.length - 1] & 0xff) == 0xff;
        }

        Log.d(Log.Tag.BLUETOOTH, "isLimitedRandomAddress() ret=" + isNoConnect);
        return isNoConnect;
    }

    /**
     * TxPowerを読み取る。
     */
    private void readTxPower(){
        // TxPower Serviceを見つける。
        final BluetoothGattWrapper gatt = mGattClientService.getBluetoothGatt();

        // Each failed lookup returns quietly, and the next periodic run tries again.
        if(gatt == null){
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
            return;
        }

        BluetoothGattService service = gatt.getService(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid());

        if(service == null){
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
            return;
        }

        // TxPower Levelを見つける
        final UUID CharacteristicId = BleConstants.GattUuid.TX_POWER_LEVEL.getUuid();
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(CharacteristicId);

        if (characteristic == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
            return;
        }

        // 読み取り
        gatt.readCharacteristic(characteristic);
    }

    /**
     * AlertLevelを書き込む。
     */
    private void writeAlertLevel(){
        // Without the Immediate Alert service, the write is skipped on every run.
        if(mImmediateAlertService != null){
            mImmediateAlertService.writeAlertLevel(INHIBIT_DISCOVER_AL_VALUE);
        }
    }
}
