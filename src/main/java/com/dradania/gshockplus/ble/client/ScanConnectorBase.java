/*
 * Scans for BLE watches, using either the legacy adapter scan or a filtered LE scanner, chosen
 * once from a preference when the object is built. startScan() schedules the repeating
 * "private/scan" task on the service; while the task exists and Bluetooth is on, each run restarts
 * the local scan, or leaves the scan to another app that is driven by broadcasts. Results from
 * either scanner, and from the other app, pass through onLeScanAndCallback(), which reports every
 * device to the callback and hands only devices with enabled names to the subclass. All scanner
 * start and stop calls run on the thread of mCallScanHandler.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;

abstract class ScanConnectorBase {
	/**
	 * The mode is kept by subclasses through getMode() and setMode().
	 */
	public enum Mode {
		STOP,
		SCAN_AND_RECONNECT,
		RECONNECT,
	}

	/**
	 * Delay in milliseconds before the first run of the periodic scan task.
	 */
	private static final long RECONNECTION_SCAN_RESTART_TIME = 3000;
	/**
	 * Period in milliseconds between runs of the task; each run in the SCAN state stops and
	 * restarts the scan.
	 */
	private static final long RECONNECTION_SCAN_RESTART_INTERVAL = 30000;

	/**
	 * When false, startScanCommand() and stopScanCommand() return at once, and startScan() sends
	 * no START_SCAN broadcast.
	 */
	private boolean mEnableScanCommand = true;
	private final BluetoothAdapter mBluetoothAdapter;
	protected final GattClientService mGattClientService;

	/**
	 * Derived each time by getScanState() from the scheduled task, the adapter state and the
	 * other-app setting.
	 */
	private enum ScanState {
		SCAN,
		BROADCAST,
		STOP,
	}

	/**
	 * If true and isNeedCallLeScan() is false, scanning is left to another app through broadcasts.
	 */
	private final boolean mEnableOtherAppScan;
	private final IScanCallback mCallback;

	/**
	 * Looper thread on which the scanner start and stop calls run and on which the wake lock is
	 * released.
	 */
	protected final Handler mCallScanHandler;

	private final IScanner mScanner;

	private interface IScanner {
		public void startScan();
		public void stopScan();
	}

	protected void setEnableScanCommand(boolean enable) {
		mEnableScanCommand = enable;
	}

	/**
	 * Unfiltered scan through BluetoothAdapter; stopLeScan needs the same callback instance that
	 * startLeScan was given.
	 */
	private class LegacyScanner implements IScanner {
		// ==== Implements IScanner. ================================

		@Override
		public void startScan() {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}

		@Override
		public void stopScan() {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		// ==== Implements IScanner. ================================

		private final BluetoothAdapter.LeScanCallback mLeScanCallback
				= new BluetoothAdapter.LeScanCallback()
		{
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				// Records without a device or without scan data are ignored.
				if ((device) != null && (scanRecord != null)) {
					onLeScanAndCallback(device, rssi, scanRecord);
				}
			}
		};
	}

	/**
	 * Scan through BluetoothLeScanner with one filter per service UUID, so a device is reported if
	 * it advertises any one of them.
	 */
	private class Scanner implements IScanner {
		// ==== Implements IScanner. ================================

		@Override
		public void startScan() {
			BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			// getBluetoothLeScanner() can return null, for example while Bluetooth is off; in that
			// case nothing is started.
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
			}
		}

		@Override
		public void stopScan() {
			BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.stopScan(mScanCallback);
			}
		}

		// ==== Implements IScanner. ================================

		private final ScanSettings mScanSettings;
		private List<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();

		private final ScanCallback mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(final int aCallbackType, final ScanResult aResult) {
				Log.d(Log.Tag.BLUETOOTH, "onScanResult() aCallbackType=" + aCallbackType);

				final BluetoothDevice device = aResult.getDevice();
				final int rssi = aResult.getRssi();
				ScanRecord scanRecord = aResult.getScanRecord();
				// The scan record can be null, and such results are dropped by the check below.
				final byte[] bytes = (scanRecord == null) ? null : scanRecord.getBytes();

				if (device != null && bytes != null) {
					onLeScanAndCallback(device, rssi, bytes);
				}
			}

			@Override
			public void onBatchScanResults(final List<ScanResult> aResults) {
				// Batch results are logged only and are not forwarded to onLeScanAndCallback().
				Log.d(Log.Tag.BLUETOOTH, "onBatchScanResults() result=" + aResults);
			}

			@Override
			public void onScanFailed(final int aErrorCode) {
				// A failure is logged only; the next periodic run in the SCAN state tries to start
				// the scan again.
				Log.w(Log.Tag.BLUETOOTH, "onScanFailed() error=" + aErrorCode);
			}
		};

		/**
		 * aScanMode is the preference value passed directly to ScanSettings.setScanMode().
		 */
		Scanner(final int aScanMode) {
			ScanSettings.Builder builder = new ScanSettings.Builder();
			builder.setScanMode(aScanMode);
			mScanSettings = builder.build();

			ScanFilter.Builder filterBuilder = null;
			filterBuilder = new ScanFilter.Builder();
			// Sixteen filters are added below, one for each service UUID, all built the same way.
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.GAP_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.ALERT_NOTIFICATION_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.LINK_LOSS_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.DEVICE_INFORMATION_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.CURRENT_TIME_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.PHONE_ALERT_STATUS_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.KEY_COMMANDER_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(new ParcelUuid(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid()));
			mScanFilters.add(filterBuilder.build());

			for (ScanFilter scanFilter : mScanFilters) {
				Log.d(Log.Tag.OTHER, "filter : " + scanFilter.getServiceUuid());
			}
		}
	}

	protected ScanConnectorBase(GattClientService gattClientService, IScanCallback callback,
								Handler aCallScanHandler, boolean enableOtherAppScan) {
		mGattClientService = gattClientService;
		mCallback = callback;
		mCallScanHandler = aCallScanHandler;
		mEnableOtherAppScan = enableOtherAppScan;

		mBluetoothAdapter = GshockplusUtil.getBluetoothAdapter(gattClientService);

		// The scanner is fixed here; a later change to the scan mode preference needs a new
		// instance to take effect.
		final int scanMode = GshockplusPrefs.getScanMode(gattClientService);
		// A scan mode of -2 selects the legacy BluetoothAdapter scanner.
		if (scanMode == -2) {
			mScanner = new LegacyScanner();
		} else {
			mScanner = new Scanner(scanMode);
		}

		Log.d(Log.Tag.BLUETOOTH, "Set scanner scanMode=" + scanMode);
	}

	public abstract Mode getMode();
	public abstract void setMode(Mode mode);

	interface IScanCallback {
		void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, boolean enabledDeviceName);
	}

	/**
	 * Start to scan to connectable devices.
	 */
	protected void startScan() {
		// If a scan task already exists, it is cancelled and any running scan is stopped before
		// the task is scheduled again.
		boolean scanCommand = isBluetoothAdapterEnabled();
		if (mGattClientService.hasTask("private/scan")) {
			mGattClientService.cancel("private/scan");

			if (scanCommand) {
				stopScanCommand();
			}
		}

		// Give the task to exchange the scan request and scan stop every scan restart interval.
		mGattClientService.schedule("private/scan", new Runnable() {
			@Override
			public void run() {
				// SCAN restarts the local scan; BROADCAST does nothing here; STOP stops the scan
				// and cancels this task, so the task ends itself once Bluetooth is off.
				ScanState state = getScanState();
				if(state == ScanState.SCAN){
					stopScanCommand();
					startScanCommand();
				} else if(state == ScanState.STOP){
					stopScanCommand();
					mGattClientService.cancel("private/scan");
				}

				// After each run, the wake lock is released through the handler thread.
				mCallScanHandler.post(new Runnable() {
					@Override
					public void run() {
						mGattClientService.releaseWakeLock();
					}
				});
			}
		}, RECONNECTION_SCAN_RESTART_TIME, RECONNECTION_SCAN_RESTART_INTERVAL);

		// startScan() does not start the local scan itself; that happens on the first task run
		// about 3000 ms later, when the state is SCAN. Only receivers holding the given permission
		// get this broadcast.
		if (isBluetoothAdapterEnabled() && !GshockplusUtil.isNeedCallLeScan(mGattClientService)) {
			if (mEnableScanCommand) {
				Intent intent = new Intent("com.dradania.gshockplus.intent.action.START_SCAN");
				mGattClientService.sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
			}
		}
	}

	/**
	 * Stop scan to detect connectable devices
	 */
	protected void stopScan() {
		// The local scan is stopped and the other app is told to stop; cancelling the task
		// afterwards makes getScanState() return STOP.
		if (isBluetoothAdapterEnabled()) {
			stopScanCommand();
			if (!GshockplusUtil.isNeedCallLeScan(mGattClientService)) {
				Intent intent = new Intent("com.dradania.gshockplus.intent.action.STOP_SCAN");
				mGattClientService.sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
			}
		}

		//	Cancels the periodic scan restart task
		mGattClientService.cancel("private/scan");
	}

	/**
	 * Restart the scan according to the scan mode
	 */
	public void restartScanIfNeeded() {
		// In the STOP state nothing is restarted.
		ScanState state = getScanState();

		// restart scan.
		if (state == ScanState.SCAN) {
			stopScanCommand();
			startScanCommand();

		// restart scan in other app.
		} else if (state == ScanState.BROADCAST) {
			Intent intent = new Intent("com.dradania.gshockplus.intent.action.RESTART_SCAN");
			mGattClientService.sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
		}
	}

	private ScanState getScanState() {
		// The state is STOP unless the task is scheduled and Bluetooth is on; BROADCAST also needs
		// other-app scanning enabled and isNeedCallLeScan() to be false.
		if (mGattClientService.hasTask("private/scan") && isBluetoothAdapterEnabled()) {
			if (mEnableOtherAppScan && !GshockplusUtil.isNeedCallLeScan(mGattClientService)){
				return ScanState.BROADCAST;
			} else {
				return ScanState.SCAN;
			}
		} else {
			return ScanState.STOP;
		}
	}

	private void startScanCommand() {
		if (!mEnableScanCommand) {
			return;
		}

		final Runnable startScan = new Runnable() {
			@Override
			public void run() {
				Log.d(Log.Tag.BLUETOOTH, "start scan.");
				// Checked again inside the runnable, because a posted start may run after
				// stopScan() has cancelled the task or after Bluetooth has turned off.
				if (mGattClientService.hasTask("private/scan") && isBluetoothAdapterEnabled()) {
					if (GshockplusUtil.isSetBluetoothPermission(mGattClientService)) {
						mScanner.startScan();
					} else {
						Log.d(Log.Tag.OTHER, "ScanConnectorBase BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission denied.");
					}
				}
			}
		};

		// Runs at once when already on the handler thread, or else posts the runnable, so scanner
		// calls always run on that thread in the order they were issued.
		if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
			startScan.run();
		} else {
			Log.d(Log.Tag.BLUETOOTH, "post start scan.");
			mCallScanHandler.post(startScan);
		}
	}

	private void stopScanCommand() {
		if (!mEnableScanCommand) {
			return;
		}

		Runnable stopScan = new Runnable() {
			@Override
			public void run() {
				Log.d(Log.Tag.BLUETOOTH, "stop scan.");
				// The task is not checked here, so a stop that was posted before stopScan()
				// cancelled the task still takes effect.
				if (isBluetoothAdapterEnabled()) {
					if (GshockplusUtil.isSetBluetoothPermission(mGattClientService)) {
						mScanner.stopScan();
					} else {
						Log.d(Log.Tag.OTHER, "ScanConnectorBase BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission denied.");
					}
				}
			}
		};


		if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
			stopScan.run();
		}else {
			Log.d(Log.Tag.BLUETOOTH, "post stop scan.");
			mCallScanHandler.post(stopScan);
		}
	}

	/**
	 * Call Scan callback from Other apps.
	 * @param device The BluetoothDevice to scan
	 * @param rssi The RSSI value for the remote device as reported by the Bluetooth hardware
	 * @param scanRecord The content of the advertisement record offered by the remote device
	 */
	public void onLeScanFromOtherApp(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Applies the same null guard as the scanner callbacks before joining the common path.
		if(device != null && scanRecord != null){
			onLeScanAndCallback(device, rssi, scanRecord);
		}
	}

	/**
	 * Whether Bluetooth is enabled, as judged by the service.
	 * @return true case Bluetooth state is ON
	 */
	protected boolean isBluetoothAdapterEnabled() {
		return mGattClientService.isBluetoothAdapterEnabled(mBluetoothAdapter);
	}

	/**
	 * (Bridge) Called from the scan callbacks with a scanned device
	 * @param device The BluetoothDevice to scan
	 * @param rssi The RSSI value for the remote device as reported by the Bluetooth hardware
	 * @param scanRecord The content of the advertisement record offered by the remote device
	 */
	private void onLeScanAndCallback(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		// The name may be null; whether it is enabled is up to isEnabledDeviceName().
		final String name = device.getName();
		final boolean enabledDeviceName = mGattClientService.isEnabledDeviceName(name);

		// Every scanned device reaches the callback with its flag, but only devices with enabled
		// names reach the subclass onLeScan().
		mCallback.onLeScan(device, rssi, scanRecord, enabledDeviceName);
		if (enabledDeviceName) {
			onLeScan(device, rssi, scanRecord);
		}
	}

	/**
	 * Does nothing here; subclasses override it to act on devices whose names are enabled.
	 */
	protected void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// stub, overridden by subclasses
	}

	public void cancelReconnect(BluetoothDevice device){
		// stub
	}

	/**
	 * Returns null here; subclasses override it.
	 */
	public BluetoothGatt getNewConnection(BluetoothDevice device) {
		// stub
		return null;
	}

}
