/*
 * Relays reads and writes of watch characteristics, each named by a one-byte class, through the
 * watch features service, and hands the results to the matching remote GATT service. readRequest
 * and writeRequest queue tasks on a single worker thread. Each task records the type and class it
 * waits for, sends the request and blocks on a ConditionVariable for up to ten seconds. The
 * listener callbacks open that condition when the matching reply arrives. notifyReadResult or
 * notifyWriteResult then merge the two alarm settings where needed, cache successful values and
 * dispatch through getClassTargetInfo.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.ConditionVariable;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class RemoteCasioAllFeaturesServer implements IGshockplusServer {

    /**
     * Class bytes name a characteristic in the all-features exchange, and getClassTargetInfo maps
     * each one to its service and UUID pair. Gaps such as 0x02 or 0x12 have no constant and
     * resolve to no target.
     */
    public static final byte CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL = (byte) 0x00;
    public static final byte CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL = (byte) 0x01;
    public static final byte CLASS_C_PHONE_ALERT_STATUS_RINGER_CP = (byte) 0x03;
    public static final byte CLASS_C_ALERT_NOTIFICATION_NEW_ALERT = (byte) 0x07;
    public static final byte CLASS_C_TIME_CURRENT_TIME = (byte) 0x09;
    public static final byte CLASS_C_FIND_ME_ALERT_LEVEL = (byte) 0x0A;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES = (byte) 0x0B;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT = (byte) 0x0C;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT = (byte) 0x0D;

    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT = (byte) 0x0E;
    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG = (byte) 0x0F;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE = (byte) 0x10;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE = (byte) 0x11;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC = (byte) 0x13;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1 = (byte) 0x15;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2 = (byte) 0x16;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR = (byte) 0x18;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER = (byte) 0x19;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET = (byte) 0x1A;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW = (byte) 0x1C;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE = (byte) 0x1D;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_SETTING = (byte) 0x1E;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CITY_NAME = (byte) 0x1F;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_VERSION = (byte) 0x20;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION = (byte) 0x21;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION = (byte) 0x22;

    public static final byte CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME = (byte) 0x23;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_MODULE_ID = (byte) 0x26;

    /**
     * 0xFF serves twice: as the waiting class when nothing is pending, and as the class reported
     * for a failed read, whose first value byte then carries the error code.
     */
    public static final byte CLASS_FAILED = (byte) 0xFF;

    /**
     * Milliseconds a queued request waits in ConditionVariable.block for its reply before it is
     * reported as GATT_REQUEST_NOT_SUPPORTED.
     */
    private static final long WAITING_TIMEOUT = 10000;

    /**
     * Kind of reply the worker thread is blocked on; null while no request is in flight.
     */
    private enum WaitingType {
        READ,
        WRITE,
    }

    /**
     * Resolved destination of a class: the remote service object that receives the callback, plus
     * the service and characteristic UUIDs used for that callback and for the value cache.
     */
    private static class ClassTargetInfo {
        public final RemoteGattServiceBase mRemoteGattService;
        public final BleConstants.GattUuid mServiceUuid;
        public final BleConstants.GattUuid mCharacteristicUuid;
        public ClassTargetInfo(RemoteGattServiceBase remoteGattService,
                               BleConstants.GattUuid serviceUuid,
                               BleConstants.GattUuid characteristicUuid) {
            mRemoteGattService = remoteGattService;
            mServiceUuid = serviceUuid;
            mCharacteristicUuid = characteristicUuid;
        }
    }

    private final GattClientService mGattClientService;
    private final RemoteValueCache mRemoteValueCache;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final ExecutorService mQueuingExecutor;
    /**
     * Starts open so nothing blocks before the first request; each task closes it before sending,
     * and the listener reopens it on a matching reply.
     */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);
    /**
     * Written by the worker thread and read on the callback thread, hence volatile; the listener
     * compares both fields with each reply to decide whether that reply answers the pending
     * request.
     */
    private volatile WaitingType mWaitingType = null;
    private volatile byte mWaitingClass = CLASS_FAILED;
    /**
     * Holds the first four bytes of a successful ALM 1 result until the ALM 2 result arrives, so
     * the two can be delivered together.
     */
    private byte[] mWatchFeatureServiceSettingForAlm1Cache = null;

    private RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
        new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteReadRequestForAllFeatures(int result) {
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    final byte waitingClass = mWaitingClass;
                    openWaitingOfType(WaitingType.READ, waitingClass);
                    notifyReadResult(waitingClass, result, null);
                }
            }
            @Override
            public void onChangedAllFeatures(byte characteristicCls, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onChangedAllFeatures() class=" + characteristicCls
                        + ", value=" + Arrays.toString(value));
                // The waiting class is copied before the condition is opened, because once it is
                // open the worker thread resets mWaitingClass to CLASS_FAILED. Without the copy,
                // the comparisons below could see that reset value.
                final byte waitingClass = mWaitingClass;
                // A CLASS_FAILED reply releases whatever read is pending, since it carries no
                // class of its own.
                openWaitingOfType(WaitingType.READ, characteristicCls == CLASS_FAILED ? waitingClass : characteristicCls);
                // Example: a failed reply with value {0x06} while class 0x10 waits reports status
                // 6 for 0x10; an empty or null value reports GATT_REQUEST_NOT_SUPPORTED. With
                // nothing waiting, such a reply matches the next branch and is dropped, because
                // CLASS_FAILED has no target.
                if (characteristicCls == CLASS_FAILED && waitingClass != CLASS_FAILED) {
                    final int errorCode = (value == null || value.length <= 0)
                            ? BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED : (value[0] & 0xFF);
                    notifyReadResult(waitingClass, errorCode, null);
                } else if (waitingClass == characteristicCls) {
                    notifyReadResult(waitingClass, BluetoothGatt.GATT_SUCCESS, value);
                } else {
                    notifyCharacteristicChanged(characteristicCls, value);
                }
            }
            @Override
            public void onWriteAllFeatures(int result, byte[] value) {
                final WaitingType waitingType = mWaitingType;
                final byte waitingClass = mWaitingClass;
                // Write completions carry no class, so any pending write is released whatever its
                // class; a completion arriving while a read or nothing is pending is ignored.
                openWaitingOfType(WaitingType.WRITE);
                if (waitingType == WaitingType.WRITE) {
                    notifyWriteResult(waitingClass, result, value);
                }
            }
        };

    /**
     * The listener is registered only when the watch features service exists; without it every
     * queued request fails at once with GATT_REQUEST_NOT_SUPPORTED. The single-thread executor
     * runs requests one at a time in submission order, so only one reply is awaited at any moment.
     */
    public RemoteCasioAllFeaturesServer(GattClientService gattClientService) {
        mGattClientService = gattClientService;
        mRemoteValueCache = gattClientService.getRemoteValueCache();
        mWatchFeaturesService = gattClientService.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        mQueuingExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Stops queued and running tasks, and opens the condition so that a worker blocked on a reply
     * returns at once instead of waiting out the timeout. Requests made afterwards are dropped
     * with a log line.
     */
    @Override
    public void close() {
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        mQueuingExecutor.shutdownNow();
        mConditionVariable.open();
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
    }

    /**
     * Queues a read of one class and returns immediately; the result arrives later through the
     * target service's onCharacteristicRead, including on timeout. If the executor is shut down or
     * rejects the task, nothing is reported at all.
     */
    public void readRequest(final byte charcteristicClass) {
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readRequest() executor is shutdown. class=" + charcteristicClass);
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Without the watch features service no request can be sent, so the failure is
                    // reported at once and the condition is left untouched.
                    if (mWatchFeaturesService == null) {
                        notifyReadResult(charcteristicClass, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
                        return;
                    }
                    // The condition is closed and the waiting fields are set before the request
                    // goes out, so a reply that comes back very quickly still finds the waiting
                    // state and its open is not lost.
                    mConditionVariable.close();
                    mWaitingType = WaitingType.READ;
                    mWaitingClass = charcteristicClass;
                    mWatchFeaturesService.writeReadRequestForAllFeatures(charcteristicClass);
                    // block returns false only on timeout; no callback has reported this request,
                    // so the failure is reported here.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout readRequest. class=" + charcteristicClass);
                        notifyReadResult(charcteristicClass, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
                    }
                    // Clearing the waiting state afterwards makes a late reply for this class
                    // count as an unsolicited change rather than a read result, unless a later
                    // request is waiting for the same class.
                    mWaitingType = null;
                    mWaitingClass = CLASS_FAILED;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Same queued pattern as readRequest, except that the watch features service writes value and
     * the outcome reaches the target service through onCharacteristicWrite.
     */
    public void writeRequest(final byte charcteristicClass, final byte[] value) {
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeRequest() executor is shutdown. class=" + charcteristicClass);
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mWatchFeaturesService == null) {
                        notifyWriteResult(charcteristicClass, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
                        return;
                    }
                    mConditionVariable.close();
                    mWaitingType = WaitingType.WRITE;
                    mWaitingClass = charcteristicClass;
                    mWatchFeaturesService.writeAllFeatures(charcteristicClass, value);
                    // On timeout the failure carries a null value, so no ALM merging or caching
                    // happens for it.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeRequest. class=" + charcteristicClass);
                        notifyWriteResult(charcteristicClass, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
                    }
                    mWaitingType = null;
                    mWaitingClass = CLASS_FAILED;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Opens the condition only if the pending request is of the given type; used for writes, whose
     * completions carry no class.
     */
    private void openWaitingOfType(WaitingType type) {
        if (mWaitingType == type) {
            mConditionVariable.open();
        }
    }

    /**
     * Opens the condition only when both type and class match the pending request, so replies for
     * other classes do not release the worker.
     */
    private void openWaitingOfType(WaitingType type, byte charcteristicClass) {
        if (mWaitingType == type && mWaitingClass == charcteristicClass) {
            mConditionVariable.open();
        }
    }

    /**
     * Successful reads are cached in RemoteValueCache before the target service is told, so the
     * cache already holds the value when its callback runs. Failures reach the service with no
     * cache update, and classes without a target are dropped.
     */
    private void notifyReadResult(byte charcteristicClass, int status, byte[] value) {

        // When the watch splits alarm settings over ALM 1 and ALM 2, the two successful results
        // are delivered as one value. A failed ALM 2 result skips this block and leaves any cached
        // ALM 1 in place.
        if (status == BluetoothGatt.GATT_SUCCESS && mWatchFeaturesService != null
                && mWatchFeaturesService.isUseSettingForALM2()) {
            if (charcteristicClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1) {
                // ALM 1が読み込まれたのでキャッシュ
                mWatchFeatureServiceSettingForAlm1Cache = Arrays.copyOf(value, 4);
                return; // ALM 2の読み込みが終わったら一緒に通知
            } else if (charcteristicClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2) {
                if (mWatchFeatureServiceSettingForAlm1Cache == null) {
                    Log.w(Log.Tag.BLUETOOTH, "read Setting for ALM 2. ALM 1 value is null.");
                    // ALM 2 without a preceding ALM 1 is turned into a failure, and its own value
                    // is passed on unmerged.
                    status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                } else {
                    // Example: a cached ALM 1 of four bytes and an ALM 2 value of four bytes give
                    // an eight-byte array with ALM 1 first; the cache is then cleared so the next
                    // pair starts fresh.
                    byte[] temp = new byte[mWatchFeatureServiceSettingForAlm1Cache.length + value.length];
                    System.arraycopy(mWatchFeatureServiceSettingForAlm1Cache, 0,
                            temp, 0, mWatchFeatureServiceSettingForAlm1Cache.length);
                    System.arraycopy(value, 0, temp, mWatchFeatureServiceSettingForAlm1Cache.length, value.length);
                    mWatchFeatureServiceSettingForAlm1Cache = null;
                    value = temp;
                }
            }
        }
        final ClassTargetInfo target = getClassTargetInfo(charcteristicClass);
        if (target != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(target.mServiceUuid, target.mCharacteristicUuid, value);
            }
            target.mRemoteGattService.onCharacteristicRead(
                    target.mServiceUuid, target.mCharacteristicUuid, status, value);
        }
    }

    /**
     * Mirrors notifyReadResult for write results: the written ALM 1 value is held back and merged
     * with ALM 2, the combined value is cached on success, and onCharacteristicWrite reports only
     * the status.
     */
    private void notifyWriteResult(byte charcteristicClass, int status, byte[] value) {

        if (status == BluetoothGatt.GATT_SUCCESS && mWatchFeaturesService != null
                && mWatchFeaturesService.isUseSettingForALM2()) {
            if (charcteristicClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1) {
                // ALM 1が書き込まれたのでキャッシュ
                mWatchFeatureServiceSettingForAlm1Cache = Arrays.copyOf(value, 4);
                return; // ALM 2の書き込みが終わったら一緒に通知
            } else if (charcteristicClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2) {
                if (mWatchFeatureServiceSettingForAlm1Cache == null) {
                    Log.w(Log.Tag.BLUETOOTH, "write Setting for ALM 2. ALM 1 value is null.");
                    status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                } else {
                    byte[] temp = new byte[mWatchFeatureServiceSettingForAlm1Cache.length + value.length];
                    System.arraycopy(mWatchFeatureServiceSettingForAlm1Cache, 0,
                            temp, 0, mWatchFeatureServiceSettingForAlm1Cache.length);
                    System.arraycopy(value, 0, temp, mWatchFeatureServiceSettingForAlm1Cache.length, value.length);
                    mWatchFeatureServiceSettingForAlm1Cache = null;
                    value = temp;
                }
            }
        }

        final ClassTargetInfo target = getClassTargetInfo(charcteristicClass);
        if (target != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(target.mServiceUuid, target.mCharacteristicUuid, value);
            }
            target.mRemoteGattService.onCharacteristicWrite(
                    target.mServiceUuid, target.mCharacteristicUuid, status);
        }
    }

    /**
     * Forwards a value the watch pushed on its own to the target service. Unlike read and write
     * results, it does not update RemoteValueCache, and unknown classes are dropped.
     */
    public void notifyCharacteristicChanged(byte charcteristicClass, byte[] value) {
        final ClassTargetInfo target = getClassTargetInfo(charcteristicClass);
        if (target != null) {
            target.mRemoteGattService.onCharacteristicChanged(
                    target.mServiceUuid, target.mCharacteristicUuid, value);
        }
    }

    /**
     * Returns null when the class has no case or when the GattClientService getter returns null
     * for it; callers treat a null as "drop the result".
     */
    private ClassTargetInfo getClassTargetInfo(byte charcteristicClass) {
        final RemoteGattServiceBase gattService;
        final BleConstants.GattUuid serviceUuid;
        final BleConstants.GattUuid characteristicUuid;
        switch (charcteristicClass) {
            case CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL:
                gattService = mGattClientService.getLinkLossService();
                serviceUuid = BleConstants.GattUuid.LINK_LOSS_SERVICE;
                characteristicUuid = BleConstants.GattUuid.ALERT_LEVEL;
                break;
            case CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL:
                gattService = mGattClientService.getImmediateAlertService();
                serviceUuid = BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE;
                characteristicUuid = BleConstants.GattUuid.ALERT_LEVEL;
                break;
            case CLASS_C_PHONE_ALERT_STATUS_RINGER_CP:
                gattService = mGattClientService.getCasioPhoneAlertStatusService();
                serviceUuid = BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE;
                characteristicUuid = BleConstants.GattUuid.RINGER_CONTROL_POINT;
                break;
            case CLASS_C_ALERT_NOTIFICATION_NEW_ALERT:
                gattService = mGattClientService.getCasioAlertNotificationService();
                serviceUuid = BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE;
                characteristicUuid = BleConstants.GattUuid.NEW_ALERT;
                break;
            case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT:
                gattService = mGattClientService.getMoreAlertNotificationService();
                serviceUuid = BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
                characteristicUuid = BleConstants.GattUuid.MORE_ALERT;
                break;
            case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG:
                gattService = mGattClientService.getMoreAlertNotificationService();
                serviceUuid = BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
                characteristicUuid = BleConstants.GattUuid.MORE_ALERT_FOR_LONG;
                break;
            case CLASS_C_TIME_CURRENT_TIME:
                gattService = mGattClientService.getCasioCurrentTimeService();
                serviceUuid = BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CURRENT_TIME;
                break;
            case CLASS_C_FIND_ME_ALERT_LEVEL:
                gattService = mGattClientService.getCasioImmediateAlertService();
                serviceUuid = BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE;
                characteristicUuid = BleConstants.GattUuid.ALERT_LEVEL;
                break;
            case CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES:
                gattService = mGattClientService.getCasioVirtualServerService();
                serviceUuid = BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE;
                break;
            case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT:
                gattService = mGattClientService.getCasioVirtualServerService();
                serviceUuid = BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT;
                break;
            case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT:
                gattService = mGattClientService.getCasioVirtualServerService();
                serviceUuid = BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_A_NOT_COM_SET_NOT;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_BLE_FEATURES;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_SETTING_FOR_BLE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC;
                break;
            // ALM 1 and ALM 2 share one characteristic, which is why their halves are merged
            // before delivery.
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1:
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_SETTING_FOR_ALM;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_SETTING_FOR_TMR;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_SETTING_FOR_STW;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_DST_WATCH_STATE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DST_SETTING:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_DST_SETTING;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_CITY_NAME:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_CITY_NAME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DST_VERSION:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_DST_VERSION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_DST_TRANSACTION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_APP_INFORMATION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_WATCH_NAME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_MODULE_ID:
                gattService = mGattClientService.getCasioWatchFeaturesService();
                serviceUuid = BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = BleConstants.GattUuid.CASIO_MODULE_ID;
                break;
            // CLASS_FAILED and any unlisted class end here.
            default:
                gattService = null;
                serviceUuid = null;
                characteristicUuid = null;
                break;
        }
        if (gattService == null) {
            return null;
        }
        return new ClassTargetInfo(gattService, serviceUuid, characteristicUuid);
    }

}
