package com.dradania.gshockplus.analytics;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;

/**
 * Per-connection analytics of GattClientService. The app sends no per-connection analytics of its
 * own, so this keeps nothing: it has only the members that GattClientService calls, and its
 * server in the connection's server map has nothing to do.
 */
public class AnalyticsServer {
    private final IGshockplusServer mGshockplusServer = new IGshockplusServer() {
        @Override
        public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        }

        @Override
        public void close() {
        }
    };

    public AnalyticsServer(GattClientService service, Handler handler) {
    }

    public void close() {
    }

    public void onConnected(BluetoothDevice device) {
    }

    public void setDisconnectedFromUser() {
    }

    public void setDisableAnalyticsOnCurrentConnection() {
    }

    public IGshockplusServer getGshockplusServer() {
        return mGshockplusServer;
    }
}
