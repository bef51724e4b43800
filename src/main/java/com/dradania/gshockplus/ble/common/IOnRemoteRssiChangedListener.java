package com.dradania.gshockplus.ble.common;

/**
 * Told by GattClientService about newly read signal strengths of the connected watch.
 */
public interface IOnRemoteRssiChangedListener {
    /**
     * @param rssiArray the recent RSSI readings (dBm)
     */
    void onChangedRemoteRssi(int[] rssiArray);
}
