/*
 * Runs a GATT server service with two characteristics: a request channel that the peer writes to
 * and that this side indicates on, and a data channel that this side notifies in chunks. The
 * subscription (CCC) values for both are held in two static volatile arrays, shared by every
 * instance. Each write to the request channel is parsed into commands, categories, length and unit
 * and passed to all registered listeners. sendConvoyData runs its steps on the handler: indicate a
 * start record with the total length, then after 300 ms notify each chunk 100 ms apart, then
 * indicate an end record and wait up to 5000 ms for the peer's next request write.
 */
package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchFeaturesService extends GattServiceBase {

    public static interface IWatchFeatureServiceListener {
        /**
         * Receives the fields parsed from a peer write. A command or category byte missing from a
         * short write arrives as 0xFF, and a missing length or unit arrives as 0.
         */
        void onWriteRequestDataRequestSP(byte commands,byte categories,int length,int unit);
    }

    public static interface ISendConvoyDataListener {
        /**
         * Receives true only when a request write arrives after the end record. Receives false if
         * an indication or notification fails, or if the wait times out.
         */
        void onSendConvoyData(boolean result);
    }

    /**
     * Joins the listener and Runnable types so that one object can be both registered as a
     * listener and posted as the timeout. Whichever path runs first cancels the other.
     */
    private interface IDataRequestSPCallback extends
            IWatchFeatureServiceListener, Runnable {
    }

    /**
     * The wait in milliseconds after the end indication, before the send is reported as failed.
     */
    private static final int WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP = 5000;

    /**
     * Static, so every instance shares it. It holds the last CCC value the client wrote and is
     * reset to the default each time the service is registered.
     */
    private static volatile byte[] sDataRequestSPCccDescVal = { 0x00, 0x00 };

    private static volatile byte[] sConvoyCccDescVal = { 0x00, 0x00 };

    /**
     * A copy-on-write list lets a callback remove itself while a notification is in progress
     * without upsetting the loop.
     */
    private final List<IWatchFeatureServiceListener> mListeners = new CopyOnWriteArrayList<>();

    private final GattServerService mGattServerService;

    final private Handler mServiceHandler;

    public static final int CONVOY_ONE_DATA_MAX_LENGTH = 20;

    /**
     * The first byte of the indicated record marks the start of a transfer (0x00) or its end
     * (0x04).
     */
    private static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0x00;

    private static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 0x04;

    /**
     * The request record layout is: byte 0 command, byte 1 category, bytes 2 to 4 length as 24-bit
     * little-endian, bytes 5 and 6 unit as 16-bit little-endian.
     */
    private static final int WFS_DRSP_COMMANDS_OFFSET = 0x00;

    private static final int WFS_DRSP_CATEGORIES_OFFSET = 0x01;

    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;

    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 0x02;
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 0x03;
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 0x04;

    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;

    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xFF;

    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 0x05;
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 0x06;

    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;

    private static final int WFS_DRSP_UNIT_BIT_MASK = 0xFF;

    /**
     * mainHandler does all the delayed stepping of sendConvoyData. aService supplies the connected
     * device used as the target for indications and notifications.
     */
    public WatchFeaturesService(final BluetoothGattServer aServer,
                                final GattServerService aService,
                                final Handler mainHandler) {
        super(aServer);
        mGattServerService = aService;
        mServiceHandler = mainHandler;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    protected void close() {
    }

    @Override
    void requestRegisterService() {

        BluetoothGattService watchService = new BluetoothGattService(
                GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // The request characteristic accepts writes and sends indications. It starts with an empty
        // value until indicateDataRequestSP fills it.
        final BluetoothGattCharacteristic dataRequestSP = new BluetoothGattCharacteristic(
                GattUuid.CASIO_DATA_REQUEST_SP.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_INDICATE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor desc = new BluetoothGattDescriptor(
                GattUuid.CCC.getUuid(),
                BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE);
        dataRequestSP.setValue(new byte[] {});

        // Resetting here means a new registration forgets any subscription the client made
        // earlier.
        sDataRequestSPCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        desc.setValue(sDataRequestSPCccDescVal);
        dataRequestSP.addDescriptor(desc);

        // The data characteristic is notify-only with no permissions, so the client can only
        // subscribe through its CCC and cannot read or write the value directly.
        BluetoothGattCharacteristic convoy = new BluetoothGattCharacteristic(
                GattUuid.CASIO_CONVOY.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0);
        desc = new BluetoothGattDescriptor(
                GattUuid.CCC.getUuid(),
                BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE);
        sConvoyCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        desc.setValue(sConvoyCccDescVal);
        convoy.addDescriptor(desc);

        watchService.addCharacteristic(dataRequestSP);
        watchService.addCharacteristic(convoy);
        addService(watchService);

    }

    @Override
    boolean onCharacteristicWriteRequest(final GattUuid aServiceUuid,
                                         final GattUuid aCharacteristicUuid, final BluetoothDevice aDevice,
                                         final int aRequestId, final boolean aNeedResponse, final int aOffset,
                                         final byte[] aValue) {

        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                // Listeners run before the response is sent, so a waiting send callback sees the
                // write first.
                onWriteRequestDataRequestSP(aValue);

                if (aNeedResponse) {
                    // The response echoes the offset and the bytes that were written.
                    sendResponse(aDevice, aRequestId,
                            BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
                }
                return true;
            }
        }
        // Returning false leaves the request for other services to handle.
        return false;
    }

    @Override
    boolean onDescriptorReadRequest(final GattUuid aServiceUuid,
                                    final GattUuid aCharacteristicUuid, final GattUuid aDescriptorUuid,
                                    final BluetoothDevice aDevice, final int aRequestId) {

        // Stays null unless one of the two CCC descriptors matched, and in that case the request
        // is not claimed.
        byte[] value = null;
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP
                && aDescriptorUuid == GattUuid.CCC) {
            value = sDataRequestSPCccDescVal;
        } else if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_CONVOY
                && aDescriptorUuid == GattUuid.CCC) {
            value = sConvoyCccDescVal;
        }

        if (value == null) {
            return false;
        }

        sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0,
                value);
        return true;
    }

    @Override
    boolean onDescriptorWriteRequest(final GattUuid aServiceUuid,
                                     final GattUuid aCharacteristicUuid, final GattUuid aDescriptorUuid,
                                     final BluetoothDevice aDevice, final int aRequestId,
                                     final boolean aNeedResponse, final int aOffset, final byte[] aValue) {

        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP
                && aDescriptorUuid == GattUuid.CCC) {
            // The stored value is whatever GshockplusUtil.getSubByteArray returns for the write
            // offset and bytes. It is returned as-is by later descriptor reads.
            sDataRequestSPCccDescVal = GshockplusUtil.getSubByteArray(aOffset,
                    aValue);
        } else if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_CONVOY
                && aDescriptorUuid == GattUuid.CCC) {
            sConvoyCccDescVal = GshockplusUtil.getSubByteArray(aOffset,
                    aValue);
        } else {
            return false;
        }
        if (aNeedResponse) {

            sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS,
                    aOffset, aValue);
        }
        return true;
    }

    public void addListener(final IWatchFeatureServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(final IWatchFeatureServiceListener aListener) {
        mListeners.remove(aListener);
    }

    private void notifyOnWriteRequestDataRequestSP(final byte aCommand,
                                                   final byte aCategories, final int aLength, final int aUnit) {

        // Iterates over a snapshot, so listeners added or removed during the loop do not change
        // this notification.
        final ArrayList<IWatchFeatureServiceListener> listeners = new ArrayList<>(
                mListeners);
        for (final IWatchFeatureServiceListener listener : listeners) {
            listener.onWriteRequestDataRequestSP(aCommand, aCategories, aLength, aUnit);
        }
    }

    private boolean indicateDataRequestSP(final byte aCommands,
                                          final byte aCategories, final int aLength, final int aUnit) {
        Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() commands="
                + aCommands + ", categories=" + aCategories + ", length="
                + aLength + ", unit=" + aUnit);
        // The target is the client service's current connection. With no connection, nothing is
        // sent and the method returns false.
        BluetoothDevice device = mGattServerService.getGattClientService()
                .getConnectionDevice();
        if (device == null) {
            Log.e(Log.Tag.BLUETOOTH,
                    "indicateDataRequestSP() Connected device is not found.");
            return false;
        }

        BluetoothGattService watchFeatures = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (watchFeatures == null) {
            Log.e(Log.Tag.BLUETOOTH,
                    "indicateDataRequestSP() Watch Feature Service is not found.");
            return false;
        }
        final BluetoothGattCharacteristic dataRequestSP = watchFeatures
                .getCharacteristic(GattUuid.CASIO_DATA_REQUEST_SP.getUuid());
        if (dataRequestSP == null) {
            Log.e(Log.Tag.BLUETOOTH,
                    "indicateDataRequestSP() WFS/Data Request SP is not found.");
            return false;
        }

        // Splits length and unit into little-endian bytes. For example, length 300 (0x12C) becomes
        // 0x2C, 0x01, 0x00 and unit 0 becomes 0x00, 0x00. Bits above 24 of length and above 16 of
        // unit are dropped.
        byte[] temp = { aCommands,
                aCategories,
                (byte) ((aLength >>> (WFS_DRSP_LENGTH_FIRST_BIT_SHIFT)) & (WFS_DRSP_LENGTH_BIT_MASK)),
                (byte) ((aLength >>> (WFS_DRSP_LENGTH_SECOND_BIT_SHIFT)) & (WFS_DRSP_LENGTH_BIT_MASK)),
                (byte) ((aLength >>> (WFS_DRSP_LENGTH_THIRD_BIT_SHIFT)) & (WFS_DRSP_LENGTH_BIT_MASK)),
                (byte) ((aUnit >>> (WFS_DRSP_UNIT_FIRST_BIT_SHIFT)) & (WFS_DRSP_UNIT_BIT_MASK)),
                (byte) ((aUnit >>> (WFS_DRSP_UNIT_SECOND_BIT_SHIFT)) & (WFS_DRSP_UNIT_BIT_MASK)) };
        dataRequestSP.setValue(temp);

        // Passing true asks for an indication, which the client must confirm. notificationConvoy
        // passes false for an unconfirmed notification.
        final boolean ret = notifyCharacteristicChanged(device, dataRequestSP,
                true);
        Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() ret=" + ret);
        return ret;
    }

    private void onWriteRequestDataRequestSP(final byte[] aValue) {
        // An empty or null write reaches no listener, so a pending send callback keeps waiting.
        if (aValue == null || aValue.length == 0) {
            return;
        }

        // Each field is read only if the buffer reaches its last byte. For example, {04, 02, 2C,
        // 01, 00} gives commands 4, categories 2 and length 300, but unit 0, because the unit
        // needs 7 bytes.
        final byte commands = aValue.length >= (WFS_DRSP_COMMANDS_OFFSET + 1) ? aValue[WFS_DRSP_COMMANDS_OFFSET]
                : (byte) 0xFF;
        final byte categories = aValue.length >= (WFS_DRSP_CATEGORIES_OFFSET + 1) ? aValue[WFS_DRSP_CATEGORIES_OFFSET]
                : (byte) 0xFF;
        final int length = aValue.length >= (WFS_DRSP_LENGTH_THIRD_OFFSET + 1) ? (aValue[WFS_DRSP_LENGTH_FIRST_OFFSET] & 0xFF)
                | ((aValue[WFS_DRSP_LENGTH_SECOND_OFFSET] & 0xFF) << (WFS_DRSP_LENGTH_SECOND_BIT_SHIFT))
                | ((aValue[WFS_DRSP_LENGTH_THIRD_OFFSET] & 0xFF) << (WFS_DRSP_LENGTH_THIRD_BIT_SHIFT))
                : 0;
        final int unit = aValue.length >= (WFS_DRSP_UNIT_SECOND_OFFSET + 1) ? (aValue[WFS_DRSP_UNIT_FIRST_OFFSET] & 0xFF)
                | ((aValue[WFS_DRSP_UNIT_SECOND_OFFSET] & 0xFF) << (WFS_DRSP_UNIT_SECOND_BIT_SHIFT))
                : 0;

        notifyOnWriteRequestDataRequestSP(commands, categories, length, unit);

    }

    /**
     * Sends one chunk as the data characteristic's value to the connected device. It returns false
     * if the device, service or characteristic cannot be found, or if the send fails.
     */
    private boolean notificationConvoy(final byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() value="
                + Arrays.toString(aValue));
        BluetoothDevice device = mGattServerService.getGattClientService()
                .getConnectionDevice();

        if (device == null) {
            Log.e(Log.Tag.BLUETOOTH,
                    "notificationConvoy() Connected device is not found.");
            return false;
        }

        BluetoothGattService watchFeatures = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (watchFeatures == null) {
            Log.e(Log.Tag.BLUETOOTH,
                    "notificationConvoy() Watch Feature Service is not found.");
            return false;
        }
        final BluetoothGattCharacteristic convoy = watchFeatures
                .getCharacteristic(GattUuid.CASIO_CONVOY.getUuid());

        if (convoy == null) {
            Log.e(Log.Tag.BLUETOOTH,
                    "notificationConvoy() WFS/Convoy is not found.");
            return false;
        }

        convoy.setValue(aValue);

        final boolean ret = notifyCharacteristicChanged(device, convoy, false);
        Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() ret=" + ret);
        return ret;
    }

    public void sendConvoyData(final byte aCategories,
                               final List<byte[]> aData, final ISendConvoyDataListener aListener) {
        // Totals the bytes of all chunks for the length field. aData and each of its entries must
        // be non-null.
        int length = 0;
        for (byte[] data : aData) {
            length += data.length;
        }

        // If the start indication fails, the result is reported at once on the caller's thread and
        // no chunks are sent.
        if (!indicateDataRequestSP(WFS_DRSP_COMMANDS_START_TRANSACTION,
                aCategories, length, 0)) {
            Log.w(Log.Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
            aListener.onSendConvoyData(false);
            return;
        }

        final int finalLength = length;

        // The first step runs 300 ms after the start indication. Each later step is posted from
        // inside the Runnable.
        mServiceHandler.postDelayed(new Runnable() {
            // The progress index lives in this anonymous Runnable, which posts itself again every
            // 100 ms until all chunks are sent. With an empty list it goes straight to the end
            // record.
            private int mDataIndex = 0;

            @Override
            public void run() {
                if (mDataIndex < aData.size()) {
                    // A failed chunk ends the transfer with false. The remaining chunks and the
                    // end indication are skipped.
                    if (!notificationConvoy(aData.get(mDataIndex))) {
                        Log.w(Log.Tag.BLUETOOTH,
                                "Failed to notification Convoy.");
                        aListener.onSendConvoyData(false);
                        return;
                    }

                    mDataIndex++;
                    mServiceHandler.postDelayed(this, 100);
                    return;
                }

                final IDataRequestSPCallback dataRequestSPCallback = new IDataRequestSPCallback() {
                    @Override
                    public void onWriteRequestDataRequestSP(
                            final byte aCommands, final byte aCategories,
                            final int aLength, final int aUnit) {
                        // Any request write, whatever its contents, counts as success. The pending
                        // timeout and this listener are removed first, so the timeout cannot
                        // report false later.
                        mServiceHandler.removeCallbacks(this);
                        removeListener(this);

                        Log.d(Log.Tag.BLUETOOTH,
                                "onWriteRequestDataRequestSP. commands="
                                        + aCommands + ", categories="
                                        + aCategories + ", length=" + aLength
                                        + ", aUnit=" + aUnit);
                        aListener.onSendConvoyData(true);
                    }

                    @Override
                    public void run() {
                        Log.w(Log.Tag.BLUETOOTH,
                                "Timeout from write request Data Request SP.");
                        // Cleans up the same way as the success path, so a late request write no
                        // longer reaches this callback.
                        mServiceHandler.removeCallbacks(this);
                        removeListener(this);
                        aListener.onSendConvoyData(false);
                    }
                };

                // The listener is registered before the end indication, so a reply that arrives
                // quickly is not missed.
                addListener(dataRequestSPCallback);

                if (!indicateDataRequestSP(WFS_DRSP_COMMANDS_END_TRANSACTION,
                        aCategories, finalLength, 0)) {
                    Log.w(Log.Tag.BLUETOOTH,
                            "Failed to indicate Data Request SP.");
                    // Unregisters the listener because no timeout was posted to remove it.
                    removeListener(dataRequestSPCallback);
                    aListener.onSendConvoyData(false);
                    return;
                }

                // The timeout is armed only after the end indication succeeds. A request write
                // within 5000 ms cancels it.
                mServiceHandler.postDelayed(dataRequestSPCallback,
                        WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP);
            }
        }, 300);
    }
}
