package com.dradania.gshockplus.ble.common;

import com.dradania.gshockplus.ble.client.GattClientService;

/**
 * A feature server living for one watch connection: told when the connection is configured and
 * closed when it ends.
 */
public interface IGshockplusServer {
    /**
     * The connection to the watch is configured and ready for this feature.
     *
     * @param connectType how the connection came about
     */
    void onFinishedConfiguration(GattClientService.ConnectType connectType);

    /**
     * The connection is gone or the service ends; release everything.
     */
    void close();
}
