/*
 * Runs the phone-side GATT server inside the lifecycle of a GattClientService. onCreate registers
 * a connection-state listener and opens the server if Bluetooth is already on. Later, Bluetooth
 * turning on schedules a delayed reopen, turning off cancels that pending task, and onDestroy
 * closes everything. readyGattServer first tears down any previous server, then builds only the
 * GATT services named in the app config, gives each the same server instance and Handler, and asks
 * each to register. Incoming read and write requests are offered to each service in turn; the
 * first that returns true owns the request, otherwise the request is answered with
 * GATT_REQUEST_NOT_SUPPORTED. mGattServerServiceLock guards both the services map and the server
 * reference.
 */
package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * GATT Server service class.
 */
public class GattServerService {
	/** {@link GattServerService} refrection <code>GattService</code>. */
	public enum GattService {
		/** {@link KeyCommanderService} refrection. */
		KEY_COMMANDER_SERVICE,
		/** {@link WatchFeaturesService} refrection. */
		WATCH_FEATURES_SERVICE
		;
	}

	/** {@link GattClientService} insatnce. */
	private final GattClientService mGattClientService;
	/** {@link BluetoothAdapter} instance. */
	private BluetoothAdapter mBluetoothAdapter = null;
	/** {@link BluetoothGattServer} instance. */
	private BluetoothGattServer mBluetoothGattServer = null;
	/** Own {@link Handler} instance. */
	private Handler mServiceHandler;
	/** Map {@link GattServiceBase} instance. */
	private final Map<GattService, GattServiceBase> mGattServicesMap;
	/** Shared instance locker. */
	private final Object mGattServerServiceLock = new Object();

	/**
	 * {@link IOnConnectionStateChangeListener} instance.
	 */
	private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

		/**
		 * called callback Bluetooth state.
		 * @param state called {@link BluetoothAdapter} state.
		 */
		@Override
		public void onBluetoothStateChange(int state) {
			// Only the fully OFF and fully ON adapter states act; transitional states fall through
			// the switch and are ignored.
			switch (state) {
			case BluetoothAdapter.STATE_OFF:
				// Uses the same key as the schedule call in the STATE_ON branch, so a delayed open
				// that has not yet run is dropped once Bluetooth goes off.
				mGattClientService.cancel("private/open_gatt_server");
				break;
			case BluetoothAdapter.STATE_ON:
			{
				GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplication();
				// The open is deferred by the configured mOpenGattServerDelay rather than run at
				// once when the adapter reports ON.
				mGattClientService.schedule("private/open_gatt_server", new Runnable() {
					@Override
					public void run() {
						// The adapter is checked again when the task fires because Bluetooth may
						// have been switched off during the delay.
						if (mBluetoothAdapter.isEnabled()) {
							readyGattServer();
						}
					}
				}, application.getConfig().mOpenGattServerDelay);
			}
			break;
			}
		}

		/**
		 * called callback connection state.
		 * @param device {@link BluetoothDevice} instance.
		 * @param status connection status.
		 * @param newState called connection state.
		 */
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, ConnectionState newState, int error) {
			// When the client side reports a device as DISCONNECTED, the server-side link to the
			// same device is also cancelled; nothing happens while no server is open.
			if (mBluetoothGattServer != null && newState == ConnectionState.DISCONNECTED) {
				Log.d(Tag.BLUETOOTH, "disconnect from server.");
				mBluetoothGattServer.cancelConnection(device);
			}
		}

		// Advertise-state changes do not affect the server.
		@Override
		public void onChangedAdvertiseState(WatchInfo watchInfo) {
			// do nothing.
		}
	};

	/**
	 * Constructor method.
	 * @param context {@link GattClientService} instance.
	 */
	public GattServerService(GattClientService context) {
		// The client service doubles as the Context for system services, permissions and the
		// Application object.
		mGattClientService = context;
		// Keyed by GattService, so the map holds at most one service per constant.
		mGattServicesMap = new HashMap<GattServerService.GattService, GattServiceBase>();
	}

	/**
	 * call Service callback #onCreate().
	 */
	public void onCreate() {
		Log.d(Tag.BLUETOOTH, "onCreate() GattServerService");

		// With no adapter, the object stays inert: no Handler, no listener and no server, and
		// tryRegistBluetoothGattServer later returns early.
		mBluetoothAdapter = GshockplusUtil.getBluetoothAdapter(mGattClientService);
		if (mBluetoothAdapter == null) {
			return;
		}

		// Created on the thread that calls onCreate, and shared by every service built in
		// readyGattServer.
		mServiceHandler = new Handler();
		// Registered before the first open so Bluetooth on/off changes from this point on reach
		// the listener.
		mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

		if (mBluetoothAdapter.isEnabled()) {
			readyGattServer();
		}
	}

	/**
	 * call Service callback #onDestroy().
	 */
	public void onDestroy() {
		Log.d(Tag.BLUETOOTH, "onDestroy() GattServerService");
		// The listener is removed before teardown so state callbacks stop reaching this object
		// while it closes.
		mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		closeServices();
	}

	/**
	 * close Gatt Services.
	 */
	private void closeServices() {
		// Java monitors are reentrant, so readyGattServer can call this while already holding the
		// same lock.
		synchronized (mGattServerServiceLock) {
			Log.d(Tag.BLUETOOTH, "closeServices()");

			Iterator<Entry<GattService, GattServiceBase>> it = mGattServicesMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<GattService, GattServiceBase> gattService = it.next();
				// Each service is closed before the map is emptied, while the server it was built
				// with is still open.
				gattService.getValue().close();
			}
			mGattServicesMap.clear();

			if (mBluetoothGattServer != null) {
				// Services are cleared before the server is closed, and the field is then nulled
				// so every null check elsewhere treats the server as gone.
				mBluetoothGattServer.clearServices();
				mBluetoothGattServer.close();
				mBluetoothGattServer = null;
			}
		}
	}

	/**
	 * Open Gatt Services.
	 */
	private void readyGattServer() {
		synchronized(mGattServerServiceLock) {
			// Clearing first means a repeat call replaces the earlier server and services instead
			// of stacking a second set on top.
			closeServices();

			Log.d(Tag.BLUETOOTH, "readyGattServer()");

			// Without the Bluetooth permission the field stays null from closeServices, and the
			// null check below ends the method.
			if(GshockplusUtil.isSetBluetoothPermission(mGattClientService)) {
				// openGattServer can return null, which is handled by the check that follows.
				mBluetoothGattServer = ((BluetoothManager) mGattClientService.getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(mGattClientService, mGattServerCallbacks);
			}
			if (mBluetoothGattServer == null) {
				Log.d(Tag.OTHER, "openGattServer Not executed");
				Log.w(Tag.BLUETOOTH, "BluetoothGattServer is null.");
				return;
			}
			Log.d(Tag.BLUETOOTH, "open Gatt Server.");
			// Add the configured Gatt Services, then request their registration.
			GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplication();
			// A null config array leaves the server open with an empty map, so every request gets
			// the not-supported reply.
			if (application.getConfig().mUseGattService != null) {
				// Search use Gatt Service config.
				List<GattService> useGattService =  Arrays.asList(application.getConfig().mUseGattService);
				if (useGattService.contains(GattService.KEY_COMMANDER_SERVICE)) {
					mGattServicesMap.put(GattService.KEY_COMMANDER_SERVICE, new KeyCommanderService(mBluetoothGattServer, this, mServiceHandler));
				}
				if (useGattService.contains(GattService.WATCH_FEATURES_SERVICE)) {
					mGattServicesMap.put(GattService.WATCH_FEATURES_SERVICE, new WatchFeaturesService(mBluetoothGattServer, this, mServiceHandler));
				}
			}

			// Registration is requested only after every configured service is in the map.
			Iterator<Entry<GattService, GattServiceBase>> it = mGattServicesMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<GattService, GattServiceBase> gattService = it.next();
				gattService.getValue().requestRegisterService();
			}
		}
	}

	/**
	 * {@link BluetoothManager#openGattServer(Context, BluetoothGattServerCallback)} retry.
	 */
	public void tryRegistBluetoothGattServer() {
		// Acts only when no server is open, so repeated calls while one exists do nothing.
		if (mBluetoothGattServer == null) {
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
					|| mGattClientService == null) {
				return;
			}
			// The permission is checked here and again inside readyGattServer.
			if(GshockplusUtil.isSetBluetoothPermission(mGattClientService)) {
				readyGattServer();
			}
		}
	}

	/**
	 * Called {@link GattClientService} instance.
	 * @return {@link #mGattClientService}
	 */
	public GattClientService getGattClientService() {
		return mGattClientService;
	}

	/**
	 * Called {@link KeyCommanderService} instance.
	 * @return {@link KeyCommanderService}
	 */
	public KeyCommanderService getKeyCommanderService() {
		synchronized (mGattServerServiceLock) {
			// Returns null when this service is not configured or the server has been closed.
			return (KeyCommanderService)mGattServicesMap.get(GattService.KEY_COMMANDER_SERVICE);
		}
	}

	/**
	 * Called {@link WatchFeaturesService} instance.
	 * @return {@link WatchFeaturesService}
	 */
	public WatchFeaturesService getWatchFeaturesService() {
		synchronized (mGattServerServiceLock) {
			// Returns null when this service is not configured or the server has been closed.
			return (WatchFeaturesService)mGattServicesMap.get(GattService.WATCH_FEATURES_SERVICE);
		}
	}

	/**
	 * {@link BluetoothGattServerCallback} instance.
	 */
	private final BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {
		// Server-side connection changes are only logged; disconnects are handled by the client
		// listener above.
		@Override
		public void onConnectionStateChange(BluetoothDevice device,
				final int status, int newState) {
			Log.d(Tag.BLUETOOTH,
					"onConnectionStateChange - server device=" + device
							+ ", status=" + status + ", newState=" + newState);
		}

		/**
		 * called characteristic read request.
		 * @param device called {@link BluetoothDevice} instance.
		 * @param requestId
		 * @param offset
		 * @param characteristic called {@link BluetoothGattCharacteristic} instance.
		 */
		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device,
				int requestId, int offset, BluetoothGattCharacteristic characteristic) {
			Log.d(Tag.BLUETOOTH, "onCharacteristicReadRequest " + "UUID=" + characteristic.getUuid());

			// Gatt UUID.
			GattUuid gattServiceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
			GattUuid gattCharacteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());

			// get {@link GattServiceBase} instance map
			Map<GattService, GattServiceBase> gattServiceMap = null;
			synchronized(mGattServerServiceLock) {
				// A copy is taken under the lock so the services run their handlers without
				// holding it, and a concurrent close or reopen cannot alter the map mid-iteration;
				// HashMap order is unspecified, so if two services claimed the same UUIDs, which
				// one answers is not fixed.
				gattServiceMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
			}

			Iterator<Entry<GattService, GattServiceBase>> it = gattServiceMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<GattService, GattServiceBase> gattService = it.next();
				// A service returns true when it owns the service/characteristic pair; the loop
				// stops at the first such service.
				if (gattService.getValue().onCharacteristicReadRequest(gattServiceUuid, gattCharacteristicUuid, device, requestId)) {
					return;
				}
			}

			// unknown characteristic.
			Log.w(Tag.BLUETOOTH, "unknown characteristic read request. UUID=" + characteristic.getUuid());
			// The server is read under the lock and may be null if it was closed after the copy
			// was taken, in which case no reply is sent.
			BluetoothGattServer gattServer = null;
			synchronized (mGattServerServiceLock) {
				gattServer = mBluetoothGattServer;
			}
			if (gattServer != null) {
				// An unclaimed read gets an error status with offset 0 and an empty value.
				gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, new byte[0]);
			}
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device,
				int requestId, BluetoothGattCharacteristic characteristic,
				boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			Log.d(Tag.BLUETOOTH, "onCharacteristicWriteRequest " + "UUID=" + characteristic.getUuid() + ", "
					+ "responseNeeded=" + responseNeeded + ", value=" + Arrays.toString(value));

			// Gatt UUID.
			GattUuid gattServiceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
			GattUuid gattCharacteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());

			// get {@link GattServiceBase} instance map
			Map<GattService, GattServiceBase> gattServiceMap = null;
			synchronized(mGattServerServiceLock) {
				gattServiceMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
			}

			Iterator<Entry<GattService, GattServiceBase>> it = gattServiceMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<GattService, GattServiceBase> gattService = it.next();
				if (gattService.getValue().onCharacteristicWriteRequest(gattServiceUuid, gattCharacteristicUuid, device, requestId, responseNeeded, offset, value)) {
					return;
				}
			}

			// unknown characteristic.
			Log.w(Tag.BLUETOOTH, "unknown characteristic write request. UUID=" + characteristic.getUuid());
			// An unclaimed write is answered only when the client asked for a response; otherwise
			// it is just logged.
			if (responseNeeded) {
				BluetoothGattServer gattServer = null;
				synchronized (mGattServerServiceLock) {
					gattServer = mBluetoothGattServer;
				}
				if (gattServer != null) {
					// The error reply echoes the request's offset and value.
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, value);
				}
			}
		}

		/**
		 * called descriptor read request.
		 * @param device {@link BluetoothDevice} instance.
		 * @param requestId
		 * @param offset
		 * @param descriptor {@link BluetoothGattDescriptor} instance.
		 */
		@Override
		public void onDescriptorReadRequest(BluetoothDevice device,
				int requestId, int offset, BluetoothGattDescriptor descriptor) {
			Log.d(Tag.BLUETOOTH, "onDescriptorReadRequest "	+ "UUID=" + descriptor.getUuid());
			// A descriptor's parent characteristic supplies the service and characteristic UUIDs
			// that services match on, along with the descriptor UUID.
			BluetoothGattCharacteristic gattCharacteristic = descriptor.getCharacteristic();

			// Gatt UUID.
			GattUuid gattService = GattUuid.getGattUuidFromUuid(gattCharacteristic.getService().getUuid());
			GattUuid gattCharacteristicUuid = GattUuid.getGattUuidFromUuid(gattCharacteristic.getUuid());
			GattUuid gattDescriptorUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());

			// get {@link GattServiceBase} instance map
			Map<GattService, GattServiceBase> gattServiceMap = null;
			synchronized(mGattServerServiceLock) {
				gattServiceMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
			}

			Iterator<Entry<GattService, GattServiceBase>> it = gattServiceMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<GattService, GattServiceBase> gattServiceBase = it.next();
				// Same first-true-wins dispatch as for characteristics, with the descriptor UUID
				// added.
				if (gattServiceBase.getValue().onDescriptorReadRequest(gattService, gattCharacteristicUuid, gattDescriptorUuid, device, requestId)) {
					return;
				}
			}

			// unknown request uuid.
			Log.w(Tag.BLUETOOTH, "unknown descriptor read request. UUID=" + descriptor.getUuid());
			BluetoothGattServer gattServer = null;
			synchronized (mGattServerServiceLock) {
				gattServer = mBluetoothGattServer;
			}
			if (gattServer != null) {
				// An unclaimed descriptor read gets an error status with offset 0 and an empty
				// value.
				gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, new byte[0]);
			}
		}

	@Override
	public void onDescriptorWriteRequest(BluetoothDevice device,
	int requestId, BluetoothGattDescriptor descriptor,
	boolean preparedWrite, boolean responseNeeded, int offset,
	byte[] value) {
	Log.d(Tag.BLUETOOTH, "onDescriptorWriteRequest " + "UUID=" + descriptor.getUuid() + ", "
	+ "responseNeeded=" + responseNeeded + ", "
	+ "value=" + Arrays.toString(value));

	// The owning characteristic provides the service and characteristic UUIDs used in the dispatch
	// below.
	BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

	// Gatt UUID.
	GattUuid gattServiceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
	GattUuid gattCharacteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
	GattUuid gattDescriptorUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());

	// get {@link GattServiceBase} instance map
	Map<GattService, GattServiceBase> gattServiceMap = null;
	synchronized(mGattServerServiceLock) {
	gattServiceMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
	}

	Iterator<Entry<GattService, GattServiceBase>> it = gattServiceMap.entrySet().iterator();
	while (it.hasNext()) {
	Entry<GattService, GattServiceBase> gattServiceBase = it.next();
	// Each service gets the three UUIDs plus the raw request, and returns true only when it owns
	// that descriptor.
	if (gattServiceBase.getValue().onDescriptorWriteRequest(
	gattServiceUuid, gattCharacteristicUuid, gattDescriptorUuid,
	device, requestId, responseNeeded, offset, value)) {
	return;
	}
	}

	// unknown request descriptor.
	Log.w(Tag.BLUETOOTH, "unknown descriptor write request. UUID=" + descriptor.getUuid());
	// As with characteristic writes, an unclaimed descriptor write gets a reply only when one was
	// requested.
	if (responseNeeded) {
	BluetoothGattServer gattServer = null;
	synchronized (mGattServerServiceLock) {
	gattServer = mBluetoothGattServer;
	}
	if (gattServer != null) {
	// The error reply echoes the offset and value the client sent.
	gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, value);
	}
	}
	}
	};
}
