/*
 * Scan connector driven by explicit mode changes. Setting a mode starts or stops BLE scanning. A
 * scan hit triggers a GATT connection only when auto connection is enabled and the service already
 * knows the device and reports it as paired.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.util.Log;

public class ManualScanConnector extends ScanConnectorBase {

    private Mode mMode = Mode.STOP;

    public ManualScanConnector(GattClientService gattClientService,
                               IScanCallback scanCallback, Handler handler) {
        super(gattClientService, scanCallback, handler, true);
    }

    @Override
    public void setMode(Mode mode) {
        mMode = mode;
        // Only STOP, SCAN_AND_RECONNECT and RECONNECT act on the scanner; any other mode is just
        // stored and returned by getMode.
        if (mode == Mode.STOP) {
            stopScan();
        } else if (mode == Mode.SCAN_AND_RECONNECT
                || mode == Mode.RECONNECT) {
            startScan();
        }
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    protected void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (mGattClientService.isEnabledAutoConnection()
                && device != null) {
            WatchInfo watchInfo = mGattClientService.getWatchInfo(device);
            // Devices without stored watch info are ignored silently; known but unpaired ones are
            // logged with their bond state and not connected.
            if (watchInfo != null) {
                if (watchInfo.isPaired()) {
                    mGattClientService.connect(device);
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "not connect because not paired. bondState="
                            + device.getBondState());
                }
            }
        }
    }

}
