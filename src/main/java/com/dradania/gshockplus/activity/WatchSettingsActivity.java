/*
 * Shows the watch settings screen, where five tappable views share one click listener that opens
 * the matching sub-screen through startActivityUnMultiple. Both menu containers start hidden in
 * onCreate. Once the base class reports the GATT service connection, onServiceConnected shows
 * either the link-loss alert layout, for the two type-A device types, or the general settings menu
 * for any other type. Opening world time needs the connected device type, so that path reads it
 * from the service and passes it on as an intent extra.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class WatchSettingsActivity extends GshockplusActivityBase {

	/**
	 * One listener shared by every registered view; it dispatches on the view id, and any id not
	 * listed does nothing.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Log.d(Log.Tag.USER, "onClick view=" + v);
			switch (v.getId()) {
			case R.id.button_link_loss_alert:
				startLinkLossAlertActivity();
				break;
			case R.id.layout_world_time:
				startWorldTimeActivity();
				break;
			case R.id.layout_alarm:
				startAlarmActivity();
				break;
			case R.id.layout_timer:
				startTimerActivity();
				break;
			case R.id.layout_basic_settings:
				startBasicSettingsActivity();
				break;
			default:
				break;
			}
		}
	};

	public WatchSettingsActivity() {
		super(ScreenType.WATCH_SETTINGS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_watch_settings);

		findViewById(R.id.button_link_loss_alert).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_world_time).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_alarm).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_timer).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_basic_settings).setOnClickListener(mOnClickListener);

		// Both containers stay hidden until the device type is known, so neither menu is shown
		// before onServiceConnected picks one.
		findViewById(R.id.layout_link_loss_alert).setVisibility(View.GONE);
		findViewById(R.id.layout_watch_settings_menu).setVisibility(View.GONE);
	}

	@Override
	protected void onServiceConnected(GattClientService gattService) {
		final GshockplusUtil.DeviceType deviceType = gattService.getConnectionDeviceType();
		// Only the two type-A key variants get the link-loss layout; any other type, including a
		// null type, gets the full menu.
		if (deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY
				|| deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY) {
			findViewById(R.id.layout_link_loss_alert).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_watch_settings_menu).setVisibility(View.VISIBLE);
		}
	}

	private void startLinkLossAlertActivity() {
		Intent intent = new Intent(this, LinkLossAlertActivity.class);
		startActivityUnMultiple(intent);
	}

	/**
	 * Returns without opening anything when the service is not bound or reports no device type,
	 * because WorldTimeActivity finishes itself when its device type extra is missing.
	 */
	private void startWorldTimeActivity() {
		final GattClientService gattClientService = getGattClientService();
		if (gattClientService == null) {
			return;
		}
		final GshockplusUtil.DeviceType deviceType = gattClientService.getConnectionDeviceType();
		if (deviceType == null) {
			return;
		}
		final Intent intent = new Intent(this, WorldTimeActivity.class);
		intent.putExtra(WorldTimeActivity.EXTRA_DEVICE_TYPE, deviceType);
		startActivityUnMultiple(intent);
	}

	private void startAlarmActivity() {
		Intent intent = new Intent(this, AlarmActivity.class);
		startActivityUnMultiple(intent);
	}

	private void startTimerActivity() {
		Intent intent = new Intent(this, TimerActivity.class);
		startActivityUnMultiple(intent);
	}
	private void startBasicSettingsActivity() {
		Intent intent = new Intent(this, BasicSettingsActivity.class);
		startActivityUnMultiple(intent);
	}
}
