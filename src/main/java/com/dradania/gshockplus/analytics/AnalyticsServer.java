package com.dradania.gshockplus.analytics;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;

/**
 * Per-connection analytics state of GattClientService. It keeps, for the current connection, the
 * watch, whether the user ended the link and whether analytics are off for it (after an Ai
 * mismatch); onConnected starts a new connection. The app sends no per-connection analytics of
 * its own, so its server in the connection's server map only records the configuration.
 */
public class AnalyticsServer {
    private final GattClientService mService;
    private final Handler mHandler;
    private BluetoothDevice mDevice;
    private boolean mDisconnectedFromUser;
    private boolean mDisableAnalyticsOnCurrentConnection;
    private GattClientService.ConnectType mConnectType;

    private final IGshockplusServer mGshockplusServer = new IGshockplusServer() {
        @Override
        public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
            mConnectType = connectType;
        }

        @Override
        public void close() {
            mConnectType = null;
        }
    };

    public AnalyticsServer(GattClientService service, Handler handler) {
        mService = service;
        mHandler = handler;
    }

    public void close() {
        mDevice = null;
    }

    public void onConnected(BluetoothDevice device) {
        mDevice = device;
        mDisconnectedFromUser = false;
        mDisableAnalyticsOnCurrentConnection = false;
    }

    public void setDisconnectedFromUser() {
        mDisconnectedFromUser = true;
    }

    public void setDisableAnalyticsOnCurrentConnection() {
        mDisableAnalyticsOnCurrentConnection = true;
    }

    public IGshockplusServer getGshockplusServer() {
        return mGshockplusServer;
    }
}
