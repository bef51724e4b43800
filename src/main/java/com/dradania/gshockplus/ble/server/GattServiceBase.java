package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

/**
 * Base for one GATT service offered by this phone's GATT server, the server-side twin of the
 * client's RemoteGattServiceBase. {@link GattServerService} hands every request to each service in
 * turn; a service that answers it returns true, the defaults here return false.
 */
abstract class GattServiceBase {

	/** The GATT server this service is registered on. */
	private final BluetoothGattServer mBluetoothGattServer;

	/**
	 * Constructor.
	 * @param gattServer the opened GATT server
	 */
	GattServiceBase(BluetoothGattServer gattServer) {
		mBluetoothGattServer = gattServer;
	}

	/**
	 * Builds the service with its characteristics and adds it to the server.
	 */
	abstract void requestRegisterService();

	/**
	 * Releases what the service holds; called when the server closes.
	 */
	protected void close() {
	}

	/**
	 * Adds a service to the GATT server.
	 * @param service service to add
	 * @return true if the service is being added
	 */
	protected final boolean addService(BluetoothGattService service) {
		final boolean ret = mBluetoothGattServer.addService(service);
		Log.d(Tag.BLUETOOTH, "addService() UUID=" + service.getUuid() + ", ret=" + ret);
		return ret;
	}

	/**
	 * Gets a service registered on the GATT server.
	 * @param serviceUuid UUID of the service
	 * @return the service, or null if it is not registered
	 */
	protected final BluetoothGattService getService(GattUuid serviceUuid) {
		return mBluetoothGattServer.getService(serviceUuid.getUuid());
	}

	/**
	 * Answers a read or write request of the remote device.
	 * @param device remote device
	 * @param requestId id of the request
	 * @param status GATT status
	 * @param offset value offset
	 * @param value response value
	 * @return true if the response was sent
	 */
	protected final boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
		return mBluetoothGattServer.sendResponse(device, requestId, status, offset, value);
	}

	/**
	 * Sends a notification (confirm false) or indication (confirm true) of a characteristic.
	 * @param device remote device
	 * @param characteristic characteristic holding the value to send
	 * @param confirm true for an indication
	 * @return true if it was sent
	 */
	protected final boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
		return mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, confirm);
	}

	/**
	 * A characteristic read request of the remote device.
	 * @return true if this service handled it
	 */
	boolean onCharacteristicReadRequest(GattUuid serviceUuid, GattUuid charUuid, BluetoothDevice device, int requestId) {
		return false;
	}

	/**
	 * A characteristic write request of the remote device.
	 * @return true if this service handled it
	 */
	boolean onCharacteristicWriteRequest(GattUuid serviceUuid, GattUuid charUuid, BluetoothDevice device,
			int requestId, boolean needResponse, int offset, byte[] value) {
		return false;
	}

	/**
	 * A descriptor read request of the remote device.
	 * @return true if this service handled it
	 */
	boolean onDescriptorReadRequest(GattUuid serviceUuid, GattUuid charUuid, GattUuid descUuid,
			BluetoothDevice device, int requestId) {
		return false;
	}

	/**
	 * A descriptor write request of the remote device.
	 * @return true if this service handled it
	 */
	boolean onDescriptorWriteRequest(GattUuid serviceUuid, GattUuid charUuid, GattUuid descUuid,
			BluetoothDevice device, int requestId, boolean needResponse, int offset, byte[] value) {
		return false;
	}
}
