package com.dradania.gshockplus.ble.client;

import com.dradania.gshockplus.application.DSTCityInfo;
import com.dradania.gshockplus.util.GshockplusUtil;

/**
 * Reads the watch's cities from the cached DST Watch State. The reading itself is done by
 * {@link DstWatchStateValuesCreator}; this picks its 5427 or 5429 form by the connected model, as
 * the configuration handlers do.
 */
public final class CityReaderWriter {

    private CityReaderWriter() {
    }

    /**
     * Home-time city of the connected watch.
     *
     * @param gattClientService GATT client
     * @return the home-time city, or null if no DST Watch State is cached
     */
    public static DSTCityInfo getHTCity(GattClientService gattClientService) {
        final GshockplusUtil.DeviceType deviceType = gattClientService.getConnectionDeviceType();
        if (deviceType != null && deviceType.isUseCityNameOnDstSettings()) {
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5427(gattClientService);
        }
        return DstWatchStateValuesCreator.getHTDSTCityInfoOn5429(gattClientService);
    }
}
