/*
 * Shows the world-time screen: a header with the selected city and its clock, above a list of the
 * cities stored on the connected watch plus a trailing "other city" row. The activity keeps a
 * 17-byte DST flag value that drives the header through updateCityInfoLayout. That value is first
 * seeded with the UTC city's code, then replaced by the watch's read reply or by the value that
 * CityActivity or CitySettingActivity returns. When the GATT service connects, the device type is
 * checked against the intent extra, the list is filled from WatchInfo, and a DST flag read starts
 * with a 20-second timeout. A timeout or a failed read shows an error dialog, and confirming or
 * dismissing it finishes the activity.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.DigitalClockView;

import java.util.ArrayList;
import java.util.List;

public class WorldTimeActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback,
		AlertDialogFragment.IDismissListener {

	/**
	 * Key for the GshockplusUtil.DeviceType extra; onCreate finishes the activity at once if it is
	 * absent.
	 */
	public static final String EXTRA_DEVICE_TYPE = "device_type";

	private static final int REQUEST_CODE_CITY = 1;
	private static final int REQUEST_CODE_CITY_SETTING = 2;
	private static final int READ_ERROR_DIALOG_NO = 1;
	/**
	 * Delay in milliseconds before the timeout message fires: 20000 ms is 20 seconds.
	 */
	private static final int REQUEST_TIMEOUT = 20000;

	private GshockplusUtil.DeviceType mDeviceType;
	private BluetoothDevice mDevice;
	private CityListAdapter mCityListAdapter;
	/**
	 * Current DST flag bytes; they are handed to the city screens, and the value those screens
	 * return replaces them.
	 */
	private byte[] mDstFlagValue;
	private Handler mRequestHandler;
	private RemoteCasioWatchFeaturesService mWfsService;
	private RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mDstFlagListener;

	public WorldTimeActivity() {
		super(ScreenType.WORLD_TIME);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceType = (GshockplusUtil.DeviceType) getIntent().getSerializableExtra(EXTRA_DEVICE_TYPE);
		if (mDeviceType == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_world_time);

		final View CityInfoLayout = findViewById(R.id.layout_city_info);
		DigitalClockView clockView = (DigitalClockView) CityInfoLayout.findViewById(R.id.degitalclock_city_time);
		clockView.setDstImage(CityInfoLayout.findViewById(R.id.image_dst));
		clockView.setUtcValueView((TextView) CityInfoLayout.findViewById(R.id.text_utc_value));
		// Seeded with only the UTC city's code, so before the watch replies the header is resolved
		// from that code.
		mDstFlagValue = new byte[17];
		GshockplusApplication application = (GshockplusApplication) getApplication();
		CityInfo utcCityInfo = application.getUtcCityInfo();
		RemoteCasioWatchFeaturesService.setDstFlagCityCode(mDstFlagValue, utcCityInfo.getCode(mDeviceType));

		mCityListAdapter = new CityListAdapter();
		ListView cityList = (ListView) findViewById(R.id.list_city);
		cityList.setAdapter(mCityListAdapter);
		cityList.setOnItemClickListener(mOnItemClickListener);
		cityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The list is still empty here; onServiceConnected fills it once WatchInfo is available.
		updateCityInfoLayout();

		// Progress stays visible until the DST flag read succeeds or an error dialog replaces it.
		showProgress(true);
	}

	@Override
	protected void onServiceConnected(GattClientService gattService) {
		mDevice = gattService.getConnectionDevice();
		if (mDevice == null) {
			finish();
			return;
		}

		final WatchInfo watchInfo = gattService.getWatchInfo(mDevice);
		if (watchInfo == null) {
			finish();
			return;
		}

		final GshockplusUtil.DeviceType deviceType = (mDevice == null ? null : watchInfo.getDeviceType());
		// A connected watch whose type differs from the passed-in type ends the screen, since city
		// codes and time zones are looked up per device type.
		if (mDevice == null || deviceType != mDeviceType) {
			finish();
			return;
		}
		
		updateCityList();
		// The list, including the extra city, is filled before the read starts, so the header
		// computed from the reply can fall back to the extra city.
		requestReadWfsDstFlag(gattService);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the pending timeout and unregistering the listener stops a late timeout or
		// read reply from acting on a destroyed activity.
		if (mRequestHandler != null) {
			mRequestHandler.removeMessages(READ_ERROR_DIALOG_NO);
		}
		if (mWfsService != null && mDstFlagListener != null) {
			mWfsService.removeListener(mDstFlagListener);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		byte[] dstFlagValue = null;
		// Both city screens return the new value under the same key. A cancelled result or a
		// missing value leaves the current value unchanged.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case REQUEST_CODE_CITY:
				dstFlagValue = data.getByteArrayExtra("extra_dst_flag_value");
				break;
			case REQUEST_CODE_CITY_SETTING:
				dstFlagValue = data.getByteArrayExtra("extra_dst_flag_value");
				break;
			}
			if (dstFlagValue != null) {
				mDstFlagValue = dstFlagValue;
				updateCityList();
				updateCityInfoLayout();
			}
		}
	}

	/**
	 * Picks the header city from the DST flag value. A code other than "APP" is matched against
	 * WT_APP cities by their device-specific code. If nothing matches, the watch's extra city is
	 * used when its time zone equals the flag's time zone, otherwise the UTC city. For example, a
	 * code that no WT_APP city uses, with a zone equal to the extra city's zone, shows the extra
	 * city.
	 */
	private void updateCityInfoLayout() {
		GshockplusApplication application = (GshockplusApplication) getApplication();
		List<CityInfo> cityInfoList = application.getCityInfoList();
		String code = RemoteCasioWatchFeaturesService.getDstFlagCityCode(mDstFlagValue);
		Log.d(Log.Tag.USER, "updateCityInfoLayout() code=" + code);
		CityInfo cityInfo = null;
		if (!code.equals("APP")) {
			for (CityInfo l_cityInfo : cityInfoList) {
				if (l_cityInfo.getCityType() == CityInfo.CityType.WT_APP) {
					if (code.equals(l_cityInfo.getCode(mDeviceType))) {
						cityInfo = l_cityInfo;
						break;
					}
				}
			}
		}

		if (cityInfo == null) {
			cityInfo = application.getUtcCityInfo();

			CityInfo extraCityInfo = mCityListAdapter.getExtraCity();
			if (extraCityInfo != null) {
				int dstFlagZone = RemoteCasioWatchFeaturesService.getDstFlagTimeZone(mDstFlagValue);
				int extraCityTimeZone = RemoteCasioWatchFeaturesService.getTimeZone(extraCityInfo
						.getTimeZoneString(mDeviceType));
				if (dstFlagZone == extraCityTimeZone) {
					cityInfo = extraCityInfo;
				}
			}
		}

		final View cityInfoView = findViewById(R.id.layout_city_info);
		((TextView) cityInfoView.findViewById(R.id.text_city)).setText(cityInfo.getCity());
		((TextView) cityInfoView.findViewById(R.id.text_country)).setText(cityInfo.getCountry());
		((DigitalClockView) cityInfoView.findViewById(R.id.degitalclock_city_time)).setCityInfo(cityInfo, mDeviceType);
	}

	/**
	 * Rebuilds the list in the watch's order. Each stored name is matched to the first WT_APP city
	 * whose toString equals it, and names with no match are dropped. Returns silently if the
	 * service, the device or WatchInfo is missing.
	 */
	private void updateCityList() {
		final GattClientService gattClientService = getGattClientService();
		if (gattClientService == null) {
			return;
		}
		if (mDevice == null) {
			return;
		}
		final WatchInfo watchInfo = gattClientService.getWatchInfo(mDevice);
		if (watchInfo == null) {
			return;
		}

		final List<String> watchCityList = watchInfo.getWTCityList();
		final List<CityInfo> cityInfoList = ((GshockplusApplication) getApplication()).getCityInfoList();
		final List<CityInfo> recentlyCityList = new ArrayList<CityInfo>();
		for (String watchCity : watchCityList) {
			for (CityInfo cityInfo : cityInfoList) {
				if (cityInfo.getCityType() != CityInfo.CityType.WT_APP) {
					continue;
				}
				if (watchCity.equals(cityInfo.toString())) {
					recentlyCityList.add(cityInfo);
					break;
				}
			}
		}
		mCityListAdapter.setCityInfoList(recentlyCityList);

		// A null extra city name leaves the adapter's previous extra city in place; a name with no
		// match sets it to null.
		final String watchExtraCityName = watchInfo.getWTExtraCity();
		if (watchExtraCityName != null) {
			CityInfo watchExtraCityInfo = null;
			for (CityInfo l_cityInfo : cityInfoList) {
				if (l_cityInfo.getCityType() != CityInfo.CityType.WT_APP) {
					continue;
				}
				if (watchExtraCityName.equals(l_cityInfo.toString())) {
					watchExtraCityInfo = l_cityInfo;
					break;
				}
			}
			mCityListAdapter.setExtraCity(watchExtraCityInfo);
		}
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final CityInfo cityInfo = mCityListAdapter.getItem(position);
			Log.d(Log.Tag.USER, "onClick city=" + (cityInfo == null ? null : cityInfo.getCity()));
			// A null item is the trailing "other city" row, which opens CityActivity to choose a
			// city; a real city opens its settings screen.
			if (cityInfo == null) {
				startCityActivity();
			} else {
				startCitySettingActivity(cityInfo);
			}
		}
	};

	/**
	 * Lists the watch's cities plus one trailing row at position size(), for which getItem returns
	 * null. For example, three cities give a count of 4, and position 3 is the "other city" row.
	 * The extra city is kept only for the header and is never a list row.
	 */
	private class CityListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final List<CityInfo> mCityList;
		private CityInfo mExtraCityInfo = null;

		public CityListAdapter() {
			mInflater = LayoutInflater.from(WorldTimeActivity.this);
			mCityList = new ArrayList<CityInfo>();
		}
		
		public void setCityInfoList(List<CityInfo> cities) {
			mCityList.clear();
			mCityList.addAll(cities);
			notifyDataSetChanged();
		}

		public void setExtraCity(CityInfo cityInfo) {
			mExtraCityInfo = cityInfo;
		}

		public CityInfo getExtraCity() {
			return mExtraCityInfo;
		}

		@Override
		public int getCount() {
			return mCityList.size() + 1;
		}

		@Override
		public CityInfo getItem(int position) {
			if (position < mCityList.size()) {
				return mCityList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.city_list_item, null);
			}
			final TextView city = (TextView) convertView.findViewById(R.id.text_city);
			final TextView country = (TextView) convertView.findViewById(R.id.text_country);

			final CityInfo cityInfo = getItem(position);
			if (cityInfo == null) {
				// Recycled views may arrive with the country hidden, so each branch sets its
				// visibility.
				city.setText(R.string.other_city);
				country.setVisibility(View.GONE);
				return convertView;
			}

			city.setText(cityInfo.getCity());
			country.setVisibility(View.VISIBLE);
			country.setText(cityInfo.getCountry());

			return convertView;
		}
	};

	private void startCityActivity() {
		final Intent intent = new Intent(this, CityActivity.class);
		intent.putExtra("extra_dst_flag_value", mDstFlagValue);
		intent.putExtra("extra_device_type", mDeviceType);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_CITY);
	}

	private void startCitySettingActivity(CityInfo cityInfo) {
		final Intent intent = new Intent(this, CitySettingActivity.class);
		intent.putExtra("extra_city_info", cityInfo);
		intent.putExtra("extra_dst_flag_value", mDstFlagValue);
		intent.putExtra("extra_device_type", mDeviceType);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_CITY_SETTING);
	}

	/**
	 * Confirming or dismissing the read error dialog closes the screen; other request codes are
	 * ignored.
	 */
	@Override
	public void onClickPositiveButton(int requestCode) {
		switch (requestCode) {
		case READ_ERROR_DIALOG_NO:
			finish();
			break;
		}
	}

	@Override
	public void onDismiss(int requestCode) {
		switch (requestCode) {
		case READ_ERROR_DIALOG_NO:
			finish();
			break;
		}
	}

	/**
	 * Hides the progress bar and shows the error dialog under READ_ERROR_DIALOG_NO, so confirming
	 * or dismissing it reaches the handlers above. It posts through runOnUiThread so it can be
	 * called from any thread.
	 */
	private void showReadErrorDialog(int aStatus) {
		runOnUiThread(new Runnable() {
			public void run() {
				showProgress(false);
				showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
			}
		});
	}

	/**
	 * Handles only the timeout message: reaching it means no reply came within REQUEST_TIMEOUT,
	 * and it is reported as GATT_REQUEST_NOT_SUPPORTED.
	 */
	private class RequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READ_ERROR_DIALOG_NO:
				// read timed out
				showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Arms the timeout, registers a one-shot listener, then starts the read; registering before
	 * readCasioDstFlag keeps a fast reply from being missed.
	 */
	private void requestReadWfsDstFlag(GattClientService gattService) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWfsDstFlag");
		final RemoteCasioWatchFeaturesService service = gattService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestReadWfsDstFlag() not found Watch Features Service.");
			showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		final Handler handler = new RequestHandler();
		mRequestHandler = handler;
		// The pending timeout message also marks that the screen is still waiting; the reply
		// callback checks it.
		handler.sendEmptyMessageDelayed(READ_ERROR_DIALOG_NO, REQUEST_TIMEOUT);

		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener =
				new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadDstFlag(final int aStatus, final byte[] aValue) {
				// Unregisters itself on the first reply, so later DST flag reads do not reach this
				// screen.
				service.removeListener(this);
				runOnUiThread(new Runnable() {
					public void run() {
						// If the timeout has already fired, or onDestroy removed it, the late
						// reply is dropped and cannot override the error dialog.
						if (!handler.hasMessages(READ_ERROR_DIALOG_NO)) {
							return;
						}
						handler.removeMessages(READ_ERROR_DIALOG_NO);
						if (aStatus == BluetoothGatt.GATT_SUCCESS) {
							// On success the reply replaces the seeded value and the header is
							// recomputed; the list is not rebuilt here.
							mDstFlagValue = aValue;
							updateCityInfoLayout();
							showProgress(false);
						} else {
							showReadErrorDialog(aStatus);
						}
					}
				});
			}
		};
		// Kept so that onDestroy can remove the listener if no reply ever arrives.
		mWfsService = service;
		mDstFlagListener = listener;
		service.addListener(listener);

		service.readCasioDstFlag();
	}
}
