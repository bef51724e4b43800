/*
 * Runs GATT reads, writes and RSSI requests one at a time on a BluetoothGatt. Each request is
 * queued on a single-thread executor, and its task closes a shared ConditionVariable and records
 * what it is waiting for. The task then hands the real API call to a second single-thread executor
 * and blocks. It wakes when a matching on* method opens the condition, when the API call returns
 * false, when the timeout passes, or when close runs. The volatile waiting fields are written by
 * the queue thread and read by whichever thread calls the on* methods.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.ConditionVariable;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Instances come only from newInstance; the wrapper owns its two executors and shuts them down in
 * close.
 */
public final class BluetoothGattWrapper {

    /**
     * Upper bound on one queued operation's wait; once it passes, the next queued operation starts
     * even if no callback arrived.
     */
    private static final long WAITING_TIMEOUT = 10000; // [ms]
    /**
     * Chosen only when a write is queued with WRITE_APP_CONTROL, giving 20000 ms instead of the
     * usual 10000 ms.
     */
    private static final long WAITING_TIMEOUT_APP_CONTROL = 20000; // [ms]

    /**
     * Tags the operation currently being waited on; each on* method opens the condition only when
     * the tag matches its own kind.
     */
    public enum WaitingType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_REMOTE_RSSI,
        WRITE_APP_CONTROL,
    }

    /**
     * Null means nothing is awaited; it is reset after every wait ends, so a late callback for a
     * finished operation is ignored.
     */
    private volatile WaitingType mWaitingType = null;
    private volatile BluetoothGattCharacteristic mWaitingCharacteristic = null;
    private volatile BluetoothGattDescriptor mWaitingDescriptor = null;
    /**
     * Created open, so nothing blocks before the first queued task closes it.
     */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);

    private final BluetoothGatt mBluetoothGatt;
    /**
     * Runs one task at a time, so at most one GATT operation is outstanding.
     */
    private final ExecutorService mQueuingExecutor;
    /**
     * The API call runs here, while the queue thread goes straight to block; a false return opens
     * the condition from this thread.
     */
    private final ExecutorService mCallBluetoothApiExecutor;

    private BluetoothGattWrapper(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
        mQueuingExecutor = Executors.newSingleThreadExecutor();
        mCallBluetoothApiExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns null for a null gatt rather than throwing, so callers must check the result.
     */
    static BluetoothGattWrapper newInstance(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }

        return new BluetoothGattWrapper(gatt);
    }

    /**
     * Opening the condition after closing the gatt wakes a task that is blocked, so it does not
     * sit until its timeout; shutdownNow drops queued tasks, and later calls then return early
     * through isShutdown.
     */
    public void close() {
        mBluetoothGatt.close();
        mConditionVariable.open();// call readCharacteristic等を解放
        mQueuingExecutor.shutdownNow();
        mCallBluetoothApiExecutor.shutdownNow();
    }

    public boolean connect() {
        return mBluetoothGatt.connect();
    }

    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    public BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    public BluetoothGattService getService(UUID uuid) {
        return mBluetoothGatt.getService(uuid);
    }

    public boolean discoverServices() {
        return mBluetoothGatt.discoverServices();
    }

    /**
     * The method is looked up by reflection on every call; if the lookup or the invoke throws,
     * only a warning is logged.
     */
    public void refresh() {
        Log.d(Log.Tag.BLUETOOTH, "call refresh() API.");
        try {
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            refresh.invoke(mBluetoothGatt);
        }
        catch (Exception e) {
            Log.w(Log.Tag.BLUETOOTH, "not found BluetoothGatt#refresh() method.");
        }
    }

    public boolean requestConnectionPriority(int connectionPriority) {
        Log.d(Log.Tag.BLUETOOTH, "call requestConnectionPriority() API.");

        return mBluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    /**
     * GATT処理をキューイングして非同期に実行する。
     *
     * @param characteristic 読み込むキャラクタリスティック
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // The isShutdown check handles a closed wrapper quietly; the catch below covers a shutdown
        // that lands between the check and execute.
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown. characteristic=" + characteristic.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closing before the tag is set means an open from this operation's callback,
                    // which can only match after the tag is set, cannot be undone by this close.
                    mConditionVariable.close();
                    mWaitingType = WaitingType.READ_CHARACTERISTIC;
                    mWaitingCharacteristic = characteristic;

                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown. characteristic=" + characteristic.getUuid());
                        return;
                    }

                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A false return means no callback will follow, so the wait is
                            // released at once instead of running to the timeout.
                            if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to readCharacteristic. UUID=" + characteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }
                    });

                    // block returns false only on timeout; the task logs and moves on either way.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout readCharacteristic. UUID=" + characteristic.getUuid());
                    }

                    // Clearing the tag turns a late callback for this read into a no-op;
                    // mWaitingCharacteristic stays set but is not consulted until the tag is set
                    // again.
                    mWaitingType = null;
                }
            });
        }
        catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * GATT処理をキューイングして非同期に実行する。
     *
     * @param characteristic 書き込むキャラクタリスティック
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        writeCharacteristic(characteristic, WaitingType.WRITE_CHARACTERISTIC);
    }

    /**
     * The type picks the timeout and which callback releases the wait: WRITE_CHARACTERISTIC is
     * opened by onCharacteristicWrite, and any other type only by openWaitingOfType, a failed
     * call, the timeout or close.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final WaitingType type) {
        // The value is copied when the write is queued, so the caller can reuse the characteristic
        // object; for example, set {1} and queue, then set {2} and queue, and the two writes send
        // {1} then {2}. The characteristic must already hold a value, because Arrays.copyOf throws
        // on null before anything is queued.
        final byte[] src = characteristic.getValue();
        final byte[] value = Arrays.copyOf(src, src.length);

        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown. characteristic=" + characteristic.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConditionVariable.close();
                    mWaitingType = type;
                    mWaitingCharacteristic = characteristic;

                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown. characteristic=" + characteristic.getUuid());
                        return;
                    }

                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the snapshot just before writing, because the shared
                            // characteristic may have been given another value since this write
                            // was queued.
                            characteristic.setValue(value);
                            Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic. value=" + Arrays.toString(value));
                            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + characteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }
                    });

                    // WRITE_APP_CONTROL のときは待ち時間を長くする
                    final long timeoutMs = (type == WaitingType.WRITE_APP_CONTROL) ? WAITING_TIMEOUT_APP_CONTROL : WAITING_TIMEOUT;
                    Log.d(Log.Tag.BLUETOOTH,
                            "wait writeCharacteristic callback. type=" + type + ", timeoutMs=" + timeoutMs
                                    + ", serviceUuid=" + characteristic.getService().getUuid()
                                    + ", characteristicUuid=" + characteristic.getUuid());
                    // Uses the timeout picked above: 20000 ms for WRITE_APP_CONTROL, 10000 ms
                    // otherwise.
                    if (!mConditionVariable.block(timeoutMs)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeCharacteristic. type=" + type + ", timeoutMs=" + timeoutMs + ", UUID=" + characteristic.getUuid());
                    }

                    mWaitingType = null;
                }
            });
        }
        catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * GATT処理をキューイングして非同期に実行する。
     *
     * @param descriptor 書き込むディスクリプタ
     */
    public void writeDescriptor(final BluetoothGattDescriptor descriptor) {
        // Copies the descriptor's value when the write is queued, as writeCharacteristic does; a
        // null value throws here.
        final byte[] src = descriptor.getValue();
        final byte[] value = Arrays.copyOf(src, src.length);

        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown. descriptor=" + descriptor.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConditionVariable.close();
                    mWaitingType = WaitingType.WRITE_DESCRIPTOR;
                    mWaitingDescriptor = descriptor;

                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown. descriptor=" + descriptor.getUuid());
                        return;
                    }

                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // CCCへの書き込みのとき
                            if (BleConstants.GattUuid.CCC.getUuid().equals(descriptor.getUuid())) {
                                // Notification is turned off only when the value equals
                                // DISABLE_NOTIFICATION_VALUE byte for byte; any other value turns
                                // it on locally. The result is only logged, and the descriptor
                                // write goes ahead either way.
                                final boolean enable = !(Arrays.equals(BleConstants.DISABLE_NOTIFICATION_VALUE, value));
                                final boolean success = mBluetoothGatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable);
                                Log.d(Log.Tag.BLUETOOTH, "setCharacteristicNotification. success=" + success + ", enable=" + enable);
                            }

                            // Set after the notification call so the write sends the queued
                            // snapshot even if the shared descriptor was changed meanwhile.
                            descriptor.setValue(value);
                            Log.d(Log.Tag.BLUETOOTH, "writeDescriptor. value=" + Arrays.toString(value));
                            if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeDescriptor. UUID=" + descriptor.getUuid());
                                mConditionVariable.open();
                            }
                        }
                    });

                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeDescriptor. UUID=" + descriptor.getUuid());
                    }

                    mWaitingType = null;
                }
            });
        }
        catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * GATT処理をキューイングして非同期に実行する。
     */
    public void readRemoteRssi() {
        // Same queue-then-block pattern as the other operations, but nothing needs to be copied or
        // recorded.
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConditionVariable.close();
                    // No characteristic is recorded, because onReadRemoteRssi matches on the tag
                    // alone.
                    mWaitingType = WaitingType.READ_REMOTE_RSSI;

                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
                        return;
                    }

                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!mBluetoothGatt.readRemoteRssi()) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to readRemoteRssi.");
                                mConditionVariable.open();
                            }
                        }
                    });

                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout readRemoteRssi.");
                    }

                    mWaitingType = null;
                }
            });
        }
        catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    // GATTコールバックから待機を解除する

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // A read is matched by service UUID plus characteristic UUID, not by object identity, so
        // any characteristic with the same pair releases the wait.
        if (mWaitingType == WaitingType.READ_CHARACTERISTIC) {
            boolean isMatch = false;
            UUID srcServiceUuid = mWaitingCharacteristic.getService().getUuid();
            UUID srcCharacUuid = mWaitingCharacteristic.getUuid();
            UUID dstServiceUuid = characteristic.getService().getUuid();
            UUID dstCharacUuid = characteristic.getUuid();
            if (srcServiceUuid.equals(dstServiceUuid) && srcCharacUuid.equals(dstCharacUuid)) {
                isMatch = true;
            }
            if (isMatch) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * Only WRITE_CHARACTERISTIC waits are released here; a WRITE_APP_CONTROL write needs
     * openWaitingOfType, a failed call, the timeout or close.
     */
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        if (mWaitingType == WaitingType.WRITE_CHARACTERISTIC) {
            boolean isMatch = false;
            UUID srcServiceUuid = mWaitingCharacteristic.getService().getUuid();
            UUID srcCharacUuid = mWaitingCharacteristic.getUuid();
            UUID dstServiceUuid = characteristic.getService().getUuid();
            UUID dstCharacUuid = characteristic.getUuid();
            if (srcServiceUuid.equals(dstServiceUuid) && srcCharacUuid.equals(dstCharacUuid)) {
                isMatch = true;
            }
            // Logged before the match check, so writes that do not match the current wait also
            // appear in the log.
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWrite(wrapper). waitingType=" + mWaitingType + ", isMatch=" + isMatch + ", srcUuid=" + srcCharacUuid + ", dstUuid=" + dstCharacUuid);
            if (isMatch) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * The descriptor UUID is compared along with its characteristic and service, so two CCC
     * descriptors under different characteristics do not release each other.
     */
    void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (mWaitingType == WaitingType.WRITE_DESCRIPTOR) {
            boolean isMatch = false;
            UUID srcServiceUuid = mWaitingDescriptor.getCharacteristic().getService().getUuid();
            UUID srcCharacUuid = mWaitingDescriptor.getCharacteristic().getUuid();
            UUID srcDescUuid = mWaitingDescriptor.getUuid();
            UUID dstServiceUuid = descriptor.getCharacteristic().getService().getUuid();
            UUID dstCharacUuid = descriptor.getCharacteristic().getUuid();
            UUID dstDescUuid = descriptor.getUuid();
            if (srcServiceUuid.equals(dstServiceUuid) && srcCharacUuid.equals(dstCharacUuid) && srcDescUuid.equals(dstDescUuid)) {
                isMatch = true;
            }
            if (isMatch) {
                mConditionVariable.open();
            }
        }
    }

    void onReadRemoteRssi() {
        openWaitingOfType(WaitingType.READ_REMOTE_RSSI);
    }

    /**
     * Releases any wait of the given type without comparing a characteristic; onReadRemoteRssi
     * uses it, and it is also a way out of a WRITE_APP_CONTROL wait.
     */
    void openWaitingOfType(WaitingType waitingType) {
        if (mWaitingType == waitingType) {
            mConditionVariable.open();
        }
    }

}
