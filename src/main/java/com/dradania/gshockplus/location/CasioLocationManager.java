package com.dradania.gshockplus.location;

import com.dradania.gshockplus.ble.client.GattClientService;

/**
 * The service's location manager. GattClientService only creates it in onCreate and closes it in
 * onDestroy; no other member is used, so it holds no location work of its own.
 */
public class CasioLocationManager {
    public CasioLocationManager(GattClientService service) {
    }

    public void close() {
    }
}
