package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * Base for client-side access to one GATT service on the remote device. Every characteristic
 * lookup goes through mServiceUuid, so a subclass reaches only characteristics of the service it
 * was built with.
 */
abstract class RemoteGattServiceBase {
	/**
	 * BluetoothWrapper
	 */
	private final BluetoothGattWrapper mBluetoothGatt;

	/**
	 * BLE service UUID
	 */
	private final BleConstants.GattUuid mServiceUuid;

	/**
	 * Device type
	 */
	private final GshockplusUtil.DeviceType mDeviceType;

	/**
	 * Margin to wait for Write Command.
	 */
	protected final int WRITE_COMMAND_MARGIN = 100;

	/**
	 * All Features Server
	 */
	private volatile RemoteCasioAllFeaturesServer mAllFeaturesServer = null;


	/**
	 * Constructor.
	 * @param bluetoothGatt GATT through which this service is accessed
	 * @param deviceType Device type
	 * @param serviceUuid Service UUID
	 */
	public RemoteGattServiceBase(BluetoothGattWrapper bluetoothGatt, GshockplusUtil.DeviceType deviceType, BleConstants.GattUuid serviceUuid) {
		mBluetoothGatt = bluetoothGatt;
		mDeviceType = deviceType;
		mServiceUuid = serviceUuid;
	}


	/**
	 * Get the device type.
	 * @return Device type
	 */
	protected final GshockplusUtil.DeviceType getDeviceType() {
		return mDeviceType;
	}

	/**
	 * Get the BLE device to which it is connected.
	 * @return the remote device
	 */
	protected final BluetoothDevice getDevice() {
		return mBluetoothGatt.getDevice();
	}

	/**
	 * Get the GATT service corresponding to the specified UUID.
	 * @param serviceUuid the UUID of the GATT service
	 * @return GATT service corresponding to the UUID that matched GattUuid
	 */
	protected final BluetoothGattService getService(BleConstants.GattUuid serviceUuid) {
		return mBluetoothGatt.getService(serviceUuid.getUuid());
	}

	/**
	 * Get the GATT characteristic of this service corresponding to the specified UUID.
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @return GATT characteristic corresponding to the UUID that matched GattUuid. If it fails to match, return null
	 */
	protected final BluetoothGattCharacteristic getCharacteristic(BleConstants.GattUuid characteristicUuid) {
		// The service is looked up again on every call. It is null if the remote device lacks this
		// service, and the callers then return false.
		BluetoothGattService bluetoothGattService = getService(mServiceUuid);
		if (bluetoothGattService != null) {
			return bluetoothGattService.getCharacteristic(characteristicUuid.getUuid());
		}
		return null;
	}

	/**
	 * Set All Features Server. This makes possible use All Features Service
	 * @param allFeaturesServer All Features Server
	 */
	final void setAllFeaturesServer(RemoteCasioAllFeaturesServer allFeaturesServer) {
		// Volatile so that a server set on one thread is seen by writes and reads on another.
		// Passing null switches the afClass overloads back to direct GATT access.
		mAllFeaturesServer = allFeaturesServer;
	}

	/**
	 * All Features Server is used.
	 * @return true If All Features Server is used. False otherwise.
	 */
	protected final boolean isUsedAllFeatures() {
		return (mAllFeaturesServer != null);
	}
	/**
	 * Write the value to the GATT characteristic corresponding to the specified UUID.
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @param value Data to write
	 * @param writeType Write type
	 * @return {@code true} if the write operation was initiated successfully
	 */
	protected final boolean writeCharacteristic(BleConstants.GattUuid characteristicUuid, byte[] value, int writeType) {
		Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + characteristicUuid + ", value=" + Arrays.toString(value)
				+ ", writeType=" + writeType);

		BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid);
		if (characteristic == null) {
			Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
			return false;
		}

		// The value and write type are stored on the characteristic object itself, so they are set
		// just before the object is handed to the wrapper.
		characteristic.setValue(value);
		characteristic.setWriteType(writeType);
		// The wrapper's result is not checked. True means only that the request was handed on; the
		// outcome arrives later through onCharacteristicWrite.
		mBluetoothGatt.writeCharacteristic(characteristic);

		return true;
	}

	/**
	 * Write the value to the GATT characteristic corresponding to the specified UUID.
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @param value Data to write
	 * @param writeType Write type
	 * @param waitingType waiting type
	 * @return {@code true} if the write operation was initiated successfully
	 */
	protected final boolean writeCharacteristic(BleConstants.GattUuid characteristicUuid, byte[] value, int writeType, BluetoothGattWrapper.WaitingType waitingType) {
		Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + characteristicUuid + ", value=" + Arrays.toString(value)
				+ ", writeType=" + writeType + ", waitingType=" + waitingType);

		BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid);
		if (characteristic == null) {
			Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
			return false;
		}

		characteristic.setValue(value);
		characteristic.setWriteType(writeType);
		// Same as the plain write, but waitingType is passed on to the wrapper.
		mBluetoothGatt.writeCharacteristic(characteristic, waitingType);
	
		return true;
	}

	/**
	 * Writing to the GATT characteristic corresponding to the specified UUID
	 * <i>(Output when using All Features Server)</i>.
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @param value Data to write
	 * @param writeType Write type
	 * @param afClass Class when using All Features Server
	 * @return {@code true} if the write operation was initiated successfully
	 */
	protected final boolean writeCharacteristic(BleConstants.GattUuid characteristicUuid, byte[] value, int writeType,
			byte afClass) {
		// With no All Features Server set, this falls back to a plain GATT write. Otherwise the
		// characteristic UUID and writeType are only logged, and the request is routed by afClass
		// alone.
		if (mAllFeaturesServer == null) {
			return writeCharacteristic(characteristicUuid, value, writeType);
		} else {
			Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + characteristicUuid + ", value=" + Arrays.toString(value)
					+ ", writeType=" + writeType + ", allFeaturesClass=" + afClass);

			// No characteristic lookup is made on this path, so it returns true even if the
			// characteristic does not exist on the device.
			mAllFeaturesServer.writeRequest(afClass, value);
			return true;
		}
	}

	/**
	 * Read the value from the GATT characteristic corresponding to the specified UUID.
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @return {@code true} if the read operation was initiated successfully
	 */
	protected final boolean readCharacteristic(BleConstants.GattUuid characteristicUuid) {
		Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + characteristicUuid);

		BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid);
		if (characteristic == null) {
			Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
			return false;
		}

		// True means only that the read was requested; the value arrives through
		// onCharacteristicRead.
		mBluetoothGatt.readCharacteristic(characteristic);
			
		return true;
	}

	/**
	 * Read the value from the GATT characteristic corresponding to the specified UUID.
	 * <i>(Output when using All Features Server)</i>.
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @param afClass Class when using All Features Server
	 * @return {@code true} if the read operation was initiated successfully
	 */
	protected final boolean readCharacteristic(BleConstants.GattUuid characteristicUuid,
			byte afClass) {
		// Same routing as the afClass write: direct GATT read without a server, otherwise a read
		// request by afClass that always returns true.
		if (mAllFeaturesServer == null) {
			return readCharacteristic(characteristicUuid);
		} else {
			Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + characteristicUuid
					+ ", allFeaturesClass=" + afClass);

			mAllFeaturesServer.readRequest(afClass);
			return true;
		}
	}

	/**
	 * Initiate writing to the GATT descriptor corresponding to the specified UUID.
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @param descriptorUuid UUID of the descriptor
	 * @param value Value to write
	 * @return {@code true} if the write operation was initiated successfully.
	 */
	protected final boolean writeDescriptor(BleConstants.GattUuid characteristicUuid,
			BleConstants.GattUuid descriptorUuid, byte[] value) {
		Log.d(Log.Tag.BLUETOOTH, "post writeDescriptor() CharUUID=" + characteristicUuid + ", DescUUID=" + descriptorUuid
				+ ", value=" + Arrays.toString(value));

		BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid);
		if (characteristic == null) {
			Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
			return false;
		}
		// Both the characteristic and its descriptor must exist. Otherwise nothing is written and
		// false is returned.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid.getUuid());
		if (descriptor == null) {
			Log.w(Log.Tag.BLUETOOTH, "  descriptor is not found.");
			return false;
		}
		descriptor.setValue(value);
		mBluetoothGatt.writeDescriptor(descriptor);

		return true;
	}

	/**
	 * When responding to the callback Gatt.onCharacteristicChanged(),
	 * called by an inheritance class.
	 * @param serviceUuid UUID of the GATT service
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @param value Characteristic value
	 * @return true performed process.
	 * false If not executed the process.
	 */
	boolean onCharacteristicChanged(BleConstants.GattUuid serviceUuid,
			BleConstants.GattUuid characteristicUuid, byte[] value)
	{
		// These default handlers return false, meaning "not handled". Subclasses override the
		// callbacks they consume and return true.
		return false;
	}

	/**
	 * When responding to the callback Gatt.onCharacteristicRead(),
	 * called by an inheritance class.
	 * @param serviceUuid UUID of the GATT service
	 * @param characteristicUuid UUID Of the GATT characteristic
	 * @param status Reading status
	 * @param value Characteristic value
	 * @return true performed process.
	 * false If not executed the process.
	 */
	boolean onCharacteristicRead(BleConstants.GattUuid serviceUuid,
			BleConstants.GattUuid characteristicUuid, int status, byte[] value)
	{
		return false;
	}

	/**
	 * When responding to the callback Gatt.onCharacteristicWrite(),
	 * called by an inheritance class.
	 * @param serviceUuid UUID of the GATT service
	 * @param characteristicUuid UUID Of the GATT characteristic
	 * @param status Writing status
	 * @return true performed process.
	 * false If not executed the process.
	 */
	boolean onCharacteristicWrite(BleConstants.GattUuid serviceUuid,
			BleConstants.GattUuid characteristicUuid, int status)
	{
		return false;
	}

	/**
	 * When responding to the callback Gatt.onDescriptorWrite(),
	 * called by an inheritance class.
	 * @param serviceUuid UUID of the GATT service
	 * @param characteristicUuid UUID of the GATT characteristic
	 * @param descriptorUuid UUID of the GATT descriptor
	 * @param status Writing status
	 * @return true performed process.
	 * false If not executed the process.
	 */
	boolean onDescriptorWrite(BleConstants.GattUuid serviceUuid,
			BleConstants.GattUuid characteristicUuid,
			BleConstants.GattUuid descriptorUuid, int status)
	{
		return false;
	}
}
