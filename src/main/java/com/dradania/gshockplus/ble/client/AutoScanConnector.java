/*
 * Keeps background auto-connect GATT handles open to each paired watch whenever the mode is not
 * STOP, and hands them over on request. setMode stores the mode, closes every held handle, adjusts
 * scanning and, unless stopping, posts mReconnectTask to run one second later. That task opens an
 * autoConnect connection for each paired watch and collects the handles in mBluetoothGattList.
 * getNewConnection removes a handle from that list and returns it, while cancelReconnect closes
 * it. The mode and the list are shared across threads and guarded by mLock, and a scheduled task
 * can reload the connector one second after the point ten minutes before the earliest watch
 * auto-connect time.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;

import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoScanConnector extends ScanConnectorBase {

    /**
     * Address passed to getRemoteDevice by requestConnectToDummy; the connection made to it only
     * logs its state changes.
     */
    private static final String DUMMY_DEVICE_ADDRESS = "FF:FF:FF:FF:FF:FF";

    /**
     * Every handle this connector opened and still owns; it leaves the list on handover, cancel or
     * closeAllBluetoothGatt, and is read or changed only under mLock.
     */
    private final List<BluetoothGatt> mBluetoothGattList = new ArrayList<>();
    private final Object mLock = new Object();
    /**
     * Starts as STOP, so the reconnect task returns at once until setMode selects another mode.
     */
    private Mode mMode = Mode.STOP;
    /**
     * Posted on mCallScanHandler by setMode and runs under mLock, so it cannot interleave with a
     * mode change or a handover.
     */
    private final Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                // The mode may have become STOP, or the adapter may have been turned off, between
                // posting and running.
                if ((getMode() == Mode.STOP) || !isBluetoothAdapterEnabled()) {
                    return;
                }
                List<WatchInfo> wiList = mGattClientService.getAndUpdateWatchInfoList();
                boolean isSetBluetoothPermission = GshockplusUtil.isSetBluetoothPermission(mGattClientService);
                if (isSetBluetoothPermission) {
                    Log.d(Log.Tag.OTHER, "AutoScanConnector closeAllBluetoothGatt()");
                    // Closing first means a repeated run does not keep a second handle for the
                    // same device; it also cancels the pending reset task, which is rescheduled
                    // below.
                    closeAllBluetoothGatt();
                    // The dummy connection is only requested when at least one watch is
                    // registered, paired or not.
                    if (GshockplusUtil.isNeedConnectToDummyOnConnectAuto() && !wiList.isEmpty()) {
                        requestConnectToDummy();
                    }
                    for (WatchInfo wi : wiList) {
                        if (!wi.isPaired()) {
                            continue;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "connectGatt() auto. device=" + wi.getDevice());
                        // autoConnect is true, so the stack waits in the background for the watch
                        // to appear instead of failing after a timeout.
                        BluetoothGatt bluetoothGatt = wi.getDevice().connectGatt(mGattClientService, true, mGattCallback);
                        if (bluetoothGatt != null) {
                            mBluetoothGattList.add(bluetoothGatt);
                        }
                    }
                }
                // Runs whether or not the Bluetooth permission check passed.
                if (GshockplusUtil.isNeedResetConnectAutoForAutoConnectTime() && !wiList.isEmpty()) {
                    resetConnectAutoForAutoConnectTimeTask(wiList);
                }
            }
        }

        // Its handle is kept in mBluetoothGattList so that closeAllBluetoothGatt closes it with
        // the watch handles.
        private void requestConnectToDummy() {
            Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [in]");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() adapter is null.");
                return;
            }
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(DUMMY_DEVICE_ADDRESS);
            if (bluetoothDevice == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() device is null.");
                return;
            }
            BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(mGattClientService, true, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy - " +
                            "onConnectionStateChange() device=" + gatt.getDevice() +
                            ", status=" + status + ", newState=" + newState);
                }
            });
            if (bluetoothGatt == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() bluetoothGatt is null.");
                return;
            }
            mBluetoothGattList.add(bluetoothGatt);
            Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [out]");
        }
    };
    private final BluetoothGattCallback mGattCallback;

    public AutoScanConnector(GattClientService service, IScanCallback callback, Handler handler, BluetoothGattCallback gattCallback) {
        super(service, callback, handler, true);
        mGattCallback = gattCallback;
    }

    /**
     * Every call closes all held handles and turns the scan command back on before applying the
     * new mode. Removing the pending task before reposting means two quick calls produce one run,
     * one second after the later call.
     */
    @Override
    public void setMode(Mode mode) {
        synchronized (mLock) {
            mMode = mode;
            closeAllBluetoothGatt();
            setEnableScanCommand(true);

            if (mode == Mode.STOP) {
                stopScan();
            } else if (mode == Mode.SCAN_AND_RECONNECT || mode == Mode.RECONNECT) {
                if (mode == Mode.RECONNECT) {
                    // In RECONNECT the scan command stays on only if LE scan broadcasts are sent
                    // and another app needs the scan.
                    setEnableScanCommand(GshockplusUtil.isSenderBroadcastLeScan(mGattClientService) && mGattClientService.isNeedScanForOtherApp());
                }
                startScan();
            }

            mCallScanHandler.removeCallbacks(mReconnectTask);
            if (mode != Mode.STOP) {
                mCallScanHandler.postDelayed(mReconnectTask, 1000);
            }
        }
    }

    @Override
    public Mode getMode() {
        synchronized (mLock) {
            return mMode;
        }
    }

    /**
     * Ownership moves to the caller: the returned handle is no longer closed by this connector.
     * Returns null if no handle for the device is held.
     */
    @Override
    public BluetoothGatt getNewConnection(BluetoothDevice device) {
        synchronized (mLock) {
            BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
            if (bluetoothGatt != null) {
                mBluetoothGattList.remove(bluetoothGatt);
            }
            return bluetoothGatt;
        }
    }

    @Override
    public void cancelReconnect(BluetoothDevice device) {
        synchronized (mLock) {
            BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                mBluetoothGattList.remove(bluetoothGatt);
            }
        }
    }

    /**
     * Linear search returning the first handle whose device equals the argument; callers hold
     * mLock.
     */
    private BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
        for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
            if (bluetoothGatt.getDevice().equals(device)) {
                return bluetoothGatt;
            }
        }
        return null;
    }

    /**
     * The reset task is cancelled in both branches. disconnect is skipped while the adapter is
     * off, but close always runs.
     */
    private void closeAllBluetoothGatt() {
        if (mBluetoothGattList.isEmpty()) {
            mGattClientService.cancel("private/reset_connect_auto_for_auto_connect_time");
            return;
        }
        boolean isBluetoothAdapterEnabled = isBluetoothAdapterEnabled();
        for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
            if (isBluetoothAdapterEnabled) {
                bluetoothGatt.disconnect();
            }
            bluetoothGatt.close();
        }
        mBluetoothGattList.clear();
        mGattClientService.cancel("private/reset_connect_auto_for_auto_connect_time");
    }

    /**
     * Treats each auto-connect time as minutes of the day. For example, 615 gives 605, which is
     * 10:05. At 11:00 that has passed, so the target is 10:05 tomorrow, and the reload fires one
     * second after it.
     */
    private void resetConnectAutoForAutoConnectTimeTask(List<WatchInfo> wiList) {
        Calendar current = TimeCorrectInfo.getInstance().currentCalendar();
        // Scratch calendar reused for each candidate; only the date is copied from current.
        Calendar autoConnectBefore10MinTime = TimeCorrectInfo.getInstance().currentCalendar();

        Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() current=" + GshockplusUtil.toString(current));

        // -1 means no candidate found, so nothing is scheduled.
        long resetTime = -1;
        for (WatchInfo wi : wiList) {
            // An auto-connect time of -1 means none is set for that watch.
            if (!wi.isPaired() || wi.getAutoConnectTime() == -1) {
                continue;
            }
            int[] autoConnectTimes = RemoteCasioWatchFeaturesService.getAllAutoConnectTime(wi.getDeviceType(), wi.getAutoConnectTime());
            for (int autoConnectTime : autoConnectTimes) {
                // 10 minutes before the auto connect time
                int autoConnectBefore10Min = autoConnectTime - 10;
                // Wraps values past one day, for example 1450 minus 10 is 1440, which becomes 0,
                // that is 00:00.
                int autoConnectTimeIn24Hours = (int) (autoConnectBefore10Min % TimeUnit.DAYS.toMinutes(1));
                autoConnectBefore10MinTime.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                        current.get(Calendar.DAY_OF_MONTH), autoConnectTimeIn24Hours / 60, autoConnectTimeIn24Hours % 60, 0);
                // A time equal to now is not moved, which gives a delay of just the extra 1000 ms.
                if (autoConnectBefore10MinTime.before(current)) {
                    autoConnectBefore10MinTime.add(Calendar.DATE, 1);
                }

                Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() device=" + wi.getDevice()
                        + ", autoConnectBefore10MinTime=" + GshockplusUtil.toString(autoConnectBefore10MinTime));

                // Keeps the earliest time across all watches and all their auto-connect times.
                if (resetTime < 0 || autoConnectBefore10MinTime.getTimeInMillis() < resetTime) {
                    Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() update resetTime.");
                    resetTime = autoConnectBefore10MinTime.getTimeInMillis();
                }
            }
        }

        // reload the scan connector one second after the earliest reset time
        if (resetTime >= 0) {
            // Uses the same key that closeAllBluetoothGatt cancels, so each setMode or reconnect
            // run drops the earlier schedule.
            mGattClientService.schedule("private/reset_connect_auto_for_auto_connect_time", new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask - run()");
                    mGattClientService.reloadScanConnector();
                }
            }, (resetTime - current.getTimeInMillis()) + 1000);
        }
    }
}
