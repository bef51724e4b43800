/*
 * Caches the last known values of remote GATT characteristics, keyed by the service and
 * characteristic UUID pair and held in concurrent maps. DST setting values are kept in a separate
 * map, keyed by their first byte, so several such records can be held at once. Getters return
 * copies of the stored arrays, and clear() empties both maps.
 */
package com.dradania.gshockplus.ble.client;

import com.dradania.gshockplus.ble.common.BleConstants;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteValueCache {
	/**
	 * Keyed by the service/characteristic pair, so the same characteristic UUID under two
	 * different services gives two separate entries.
	 */
	private final Map<Characteristic, byte[]> mCache = new ConcurrentHashMap<Characteristic, byte[]>();
	/**
	 * Holds one entry per first byte of a DST setting value; the same first byte again replaces
	 * the earlier entry.
	 */
	private final Map<Byte, byte[]> mDstSettingCache = new ConcurrentHashMap<Byte, byte[]>();

	void clear() {
		mCache.clear();
		mDstSettingCache.clear();
	}

	void put(BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, byte[] value) {
		// DST setting values are routed by service and characteristic, then keyed by value[0]; for
		// example {2, 9, 9} is stored under key 2. Null or empty values are dropped because they
		// have no key byte.
		if (isDstSetting(serviceUuid, characteristicUuid)) {
			if ((value != null) && (value.length > 0)) {
				mDstSettingCache.put(value[0], value);
			}
		} else {
			Characteristic characteristic = new Characteristic(serviceUuid, characteristicUuid);
			mCache.put(characteristic, (value == null) ? null : Arrays.copyOf(value, value.length));
		}
	}

	public byte[] get(BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid) {
		Characteristic characteristic = new Characteristic(serviceUuid, characteristicUuid);
		final byte[] value = mCache.get(characteristic);
		// Returns a copy, so a caller changing the array does not change the cached value.
		return value == null ? null : Arrays.copyOf(value, value.length);
	}

	public byte[] getDstSettingValue(byte resistrationNo) {
		// The lookup key is the first byte that put() used when it stored the value.
		final byte[] value = mDstSettingCache.get(resistrationNo);
		return value == null ? null : Arrays.copyOf(value, value.length);
	}

	private static boolean isDstSetting(BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid) {
		// Compares both UUIDs by identity against the two constants; any other pair goes to the
		// general cache.
		return (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) && (characteristicUuid == BleConstants.GattUuid.CASIO_DST_SETTING);
	}

	/**
	 * Map key for the general cache; equals() and hashCode() both use the same two fields, which
	 * keeps map lookups consistent.
	 */
	private static final class Characteristic {
		private static final int HASHCODE_DEFAULT_VALUE = 17;
		private static final int HASHCODE_TIMES_NUMBER = 31;
		private final BleConstants.GattUuid mServiceUuid;
		private final BleConstants.GattUuid mCharacteristicUuid;

		public Characteristic(BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid) {
			mServiceUuid = serviceUuid;
			mCharacteristicUuid = characteristicUuid;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (!(object instanceof Characteristic)) {
				return false;
			}

			Characteristic that = (Characteristic) object;
			return (this.mServiceUuid == that.mServiceUuid) && (this.mCharacteristicUuid == that.mCharacteristicUuid);
		}

		@Override
		public int hashCode() {
			int hashCode = HASHCODE_DEFAULT_VALUE;

			// Standard 17/31 combination, with a null UUID contributing 0.
			hashCode = hashCode * HASHCODE_TIMES_NUMBER + ((mServiceUuid == null) ? 0 : mServiceUuid.hashCode());
			hashCode = hashCode * HASHCODE_TIMES_NUMBER + ((mCharacteristicUuid == null) ? 0 : mCharacteristicUuid.hashCode());
			return hashCode;
		}
	}
}
