package com.dradania.gshockplus.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;

/**
 * Told by GattClientService about the watch link, the Bluetooth adapter and watch advertising.
 */
public interface IOnConnectionStateChangeListener {
    /**
     * @param device the watch (null if none)
     * @param status GATT status of the change
     * @param state the new connection state
     * @param featureKinds the watch features reported with the connection, or -1
     */
    void onConnectionStateChange(BluetoothDevice device, int status,
            GattClientService.ConnectionState state, int featureKinds);

    /**
     * @param bluetoothAdapterState BluetoothAdapter.STATE_*
     */
    void onBluetoothStateChange(int bluetoothAdapterState);

    /**
     * A paired watch started or stopped advertising.
     */
    void onChangedAdvertiseState(WatchInfo info);
}
