/*
 * Answers notifications from the watch's virtual server service by writing time or feature
 * characteristics back to the watch. The constructor registers the listener only if the service
 * exists, and close removes it. The current-time write uses mCurrentTimeType, which starts as AUTO
 * and is switched by setCurrentTimeDst. onFinishedConfiguration does nothing.
 */
package com.dradania.gshockplus.ble.client;

import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class BleConfigurationServer implements IGshockplusServer {

    /**
     * Only onChangedCasioANotWReqNot acts; the write-result callbacks are ignored.
     */
    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener =
            new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {

                @Override
                public void onChangedCasioANotWReqNot(int serviceId, byte requestType) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer#onChangedCasioANotWReqNot() serviceId=" + serviceId
                            + ", requestType=" + requestType);
                    // Service 2 with request type 0x01 writes the current time, but only for device
                    // types that ask for it. Request type 0x02 writes local time information. Service 7
                    // writes the virtual server feature. Every other value is ignored.
                    switch (serviceId) {
                        case RemoteCasioVirtualServerService.SERVICE_ID_CASIO_CURRENT_TIME_SERVICE:
                            if (requestType == RemoteCasioVirtualServerService.REQUEST_TYPE_CURRENT_TIME) {
                                GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
                                // A null device type means no connection type is known, so nothing
                                // is written.
                                if ((deviceType != null) && deviceType.isWriteCurrentTimeOnChangedCasioANotWReqNot()) {
                                    requestWriteCctsCt();
                                }
                            } else if (requestType == RemoteCasioVirtualServerService.REQUEST_TYPE_LOCAL_TIME) {
                                requestWriteCctsLti();
                            }
                            break;
                        case RemoteCasioVirtualServerService.SERVICE_ID_CASIO_VIRTUAL_SERVICE:
                            requestWriteCvssCvsf();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onWriteCasioANotWReqNotCcc(int status, boolean fromCallback) {
                    // nop.
                }

                @Override
                public void onWriteCasioANotComSetNotCcc(int status, boolean fromCallback) {
                    // nop.
                }

                @Override
                public void onWriteCasioVirtualServerFeature(int status) {
                    // nop.
                }
            };
    private GattClientService mGattClientService;
    private RemoteCasioVirtualServerService mCasioVirtualServerService;
    /**
     * Stays AUTO until setCurrentTimeDst is called, after which it is DST_ON or DST_OFF for the
     * rest of this object's life.
     */
    private RemoteCasioCurrentTimeService.CurrentTimeType mCurrentTimeType = RemoteCasioCurrentTimeService.CurrentTimeType.AUTO;

    public BleConfigurationServer(GattClientService service) {
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer");
        mGattClientService = service;

        mCasioVirtualServerService = mGattClientService.getCasioVirtualServerService();
        // Without the service no listener is added, and close finds the same null field and skips
        // removal.
        if (mCasioVirtualServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioVirtualServerService is null.");
            return;
        }
        mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        // nop.
    }

    @Override
    public void close() {
        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
        }
    }

    public void setCurrentTimeDst(boolean isDst) {
        mCurrentTimeType = isDst ? RemoteCasioCurrentTimeService.CurrentTimeType.DST_ON : RemoteCasioCurrentTimeService.CurrentTimeType.DST_OFF;
    }

    /**
     * Fetches the service again on each call rather than using the field, and skips the write if
     * it is now null.
     */
    private void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");

        RemoteCasioVirtualServerService service = mGattClientService.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            return;
        }
        service.writeCasioVirtualServerFeature();
    }

    /**
     * Triggered by request type 0x02 on service 2, with no device-type check.
     */
    private void requestWriteCctsLti() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");

        RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }
        service.writeLocalTimeInformation();
    }

    /**
     * Reads mCurrentTimeType at call time, so a setCurrentTimeDst call before the next
     * notification changes what is written.
     */
    void requestWriteCctsCt() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt() CurrentTimeType=" + mCurrentTimeType);

        RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }
        service.writeCurrentTime((byte) 1, 2, mCurrentTimeType);
    }
}
