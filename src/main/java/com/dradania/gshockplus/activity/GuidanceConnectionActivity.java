/*
 * Guides the user through connecting a watch over Bluetooth LE, driven by the GattClientService
 * that the base class supplies. The intent gives the starting device type, whether to adopt the
 * service's current connection, and an optional single device to connect to. Once the service is
 * bound, a connection-state listener is registered; then the activity either adopts the existing
 * link or drops existing connections and walks the service's watch list through connectIfNeeded.
 * Listener reports update mConnectionState and mConnectingDevice on the UI thread, which switch
 * the screen among disconnected, connecting and connected layouts with their wave animations. The
 * activity finishes with RESULT_START, with RESULT_DISCONNECTED, or after a failure dialog is
 * dismissed.
 */
package com.dradania.gshockplus.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

import java.util.List;

/**
 * Guidance of connection.
 */
public class GuidanceConnectionActivity extends GshockplusActivityBase {

	/**
	 * This intent key is device type.
	 */
	public static final String KEY_DEVICE_TYPE = "KEY_DEVICE_TYPE";

	/**
	 * This intent key is the connection use state.
	 */
	public static final String KEY_USE_CURRENT_CONNECTION = "KEY_USE_CURRENT_CONNECTION";

	/**
	 * This intent key is connect device.
	 */
	public static final String KEY_CONNECT_DEVICE = "KEY_CONNECT_DEVICE";

	/**
	 * Result type of start the application.
	 */
	public static final int RESULT_START = 1;

	/**
	 * Result type of Disconnected
	 */
	public static final int RESULT_DISCONNECTED = 2;

	/**
	 * Timeout(msec) after connection is established until automatic start.
	 */
	private static final long CONNECTED_TIMEOUT = 30 * 1000;

	/**
	 * Device type.
	 */
	private DeviceType mDeviceType;

	/**
	 * Need to use the current connection.
	 */
	private boolean mUseCurrentConnection;

	/**
	 * Connect device.(from KEY_CONNECT_DEVICE)
	 */
	private BluetoothDevice mConnectDevice = null;

	/**
	 * Connecting device.
	 */
	private BluetoothDevice mConnectingDevice = null;

	/**
	 * Connection state.
	 */
	private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

	/**
	 * Callback for changes of the connection state.
	 */
	private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

		// Each report is handled inside runOnUiThread, so the fields and views are only touched on
		// the UI thread.
		@Override
		public void onConnectionStateChange(final BluetoothDevice device, final int gattStatus, final ConnectionState connectionState, final int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Once CONNECTED, a DISCONNECTED report ends the activity without comparing
					// devices. Every other report in the CONNECTED state is ignored.
					if (mConnectionState == ConnectionState.CONNECTED && connectionState == ConnectionState.DISCONNECTED) {
						// Disconnect after connection
						disconnectAfterConnected();
						return;
					}
					else if (mConnectionState != ConnectionState.CONNECTED && !(mConnectionState == ConnectionState.DISCONNECTED && connectionState == ConnectionState.DISCONNECTED)) {
						// Reached only before CONNECTED, and never for a DISCONNECTED report while
						// already DISCONNECTED. That repeat is skipped so a second failure dialog
						// cannot open.
						if (device != null) {
							// A CONNECTING report adopts the reported device as mConnectingDevice,
							// replacing any earlier one, and takes the device type from the
							// service's WatchInfo. The report is dropped if there is no WatchInfo.
							if (connectionState == ConnectionState.CONNECTING) {
								// After the connection attempted
								final GattClientService service = getGattClientService();
								final WatchInfo watchInfo = service.getWatchInfo(device);
								if (watchInfo == null) {
									return;
								}
								mDeviceType = watchInfo.getDeviceType();
								mConnectingDevice = device;
							}
							// Reports for any other device are ignored. While mConnectingDevice is
							// null, only a CONNECTING report can begin tracking.
							if (device.equals(mConnectingDevice)) {
								// Keeping the old state lets updateLayout run only on a real
								// change, so a repeated CONNECTING report does not restart the
								// discovery animations.
								final ConnectionState oldConnectionState = mConnectionState;
								mConnectionState = connectionState;
								// Connection failed
								if (connectionState == ConnectionState.DISCONNECTED) {
									// DISCONNECTED here means the attempt ended before CONNECTED.
									// Because mConnectionState is now DISCONNECTED, later
									// DISCONNECTED reports fall into the skipped repeat case.
									showFailedToConnectDialog();
								} else if (oldConnectionState != mConnectionState) {
									updateLayout();
								}
								if (connectionState == ConnectionState.CONNECTED) {
									// The Handler is created on the UI thread, so the runnable
									// runs there after CONNECTED_TIMEOUT, 30 * 1000 = 30000 ms. If
									// the activity is already finishing by then, start() is not
									// called.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!isFinishing()) {
												start();
											}
										}
									}, CONNECTED_TIMEOUT);
								}
							}
						}
					}
				}
			});
		}

		@Override
		public void onChangedAdvertiseState(final WatchInfo watchInfo) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(Log.Tag.OTHER, "onChangedAdvertiseState isForeground=" + isForeground() + ", device=" + watchInfo.getDevice() + ", isAdvertising=" + watchInfo.isAdvertising() + ", isPaired=" + watchInfo.isPaired());
					// Advertising changes only lead to a connection attempt while the activity is
					// in the foreground. connectIfNeeded itself ignores them once
					// mConnectingDevice is set.
					if (isForeground()) {
						connectIfNeeded(watchInfo);
					}
				}
			});
		}

		@Override
		public void onBluetoothStateChange(int state) {
			// Re-evaluates whether the progress indicator is shown each time the Bluetooth state
			// changes.
			updateProgressDialog();
		}

	};

	/**
	 * The wave of the left animation.
	 */
	private final WaveLeftAnimation mWaveLeftAnimation = new WaveLeftAnimation();

	/**
	 * The wave of the right animation.
	 */
	private final WaveRightAnimation mWaveRightAnimation = new WaveRightAnimation();

	/**
	 * Inner class that manages animation the wave on the left.
	 */
	private final class WaveLeftAnimation implements AnimationListener {

		/**
		 * Layout of the wave of Animation.
		 */
		private Animation mLayoutAnimation = null;

		/**
		 * Layout of the wave of fade-out animation.
		 */
		private Animation mLayoutFadeOutAnimation = null;

		/**
		 * Animation of wave 1.
		 */
		private Animation mWave1Animation = null;

		/**
		 * Animation of wave 2.
		 */
		private Animation mWave2Animation = null;

		/**
		 * Animation of wave 3.
		 */
		private Animation mWave3Animation = null;

		/**
		 * Whether repeat.
		 */
		private boolean mRepeat;

		/**
		 * Load animation resources.
		 */
		private void loadAnimation() {
			// All five animations are assigned together, so checking one for null keeps loading to
			// the first call. Only the fade-out layout animation gets this listener.
			if (mLayoutAnimation == null) {
				mLayoutAnimation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_left);
				mLayoutFadeOutAnimation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_left_fade_out);
				mWave1Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_1);
				mWave2Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_2);
				mWave3Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_3);
				mLayoutFadeOutAnimation.setAnimationListener(this);
			}
		}

		/**
		 * Start the animation.
		 * 
		 * @param repeat True if repeat animation.
		 */
		public void startAnimation(boolean repeat) {
			loadAnimation();
			// mRepeat picks the looping fade-out layout animation or the one-shot layout
			// animation. It also decides whether onAnimationEnd restarts the set.
			mRepeat = repeat;
			startAnimation();
		}

		/**
		 * Start the animation.
		 */
		private void startAnimation() {
			if (mRepeat) {
				findViewById(R.id.layout_wave_left).startAnimation(mLayoutFadeOutAnimation);
			} else {
				findViewById(R.id.layout_wave_left).startAnimation(mLayoutAnimation);
			}
			findViewById(R.id.image_wave_left_1).startAnimation(mWave1Animation);
			findViewById(R.id.image_wave_left_2).startAnimation(mWave2Animation);
			findViewById(R.id.image_wave_left_3).startAnimation(mWave3Animation);
		}

		/**
		 * Release animation.
		 */
		public void clearAnimation() {
			// mRepeat is cleared before the views are cleared, because clearing a running
			// animation can deliver onAnimationEnd, which would otherwise restart the loop.
			mRepeat = false;
			findViewById(R.id.layout_wave_left).clearAnimation();
			findViewById(R.id.image_wave_left_1).clearAnimation();
			findViewById(R.id.image_wave_left_2).clearAnimation();
			findViewById(R.id.image_wave_left_3).clearAnimation();
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// While mRepeat is true, each end of the fade-out restarts all four left animations.
			// This gives the endless connecting waves.
			if (mRepeat) {
				startAnimation();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

	/**
	 * Inner class that manages animation the wave on the right.
	 */
	private final class WaveRightAnimation {

		/**
		 * Layout of the wave of Animation.
		 */
		private Animation mLayoutAnimation = null;

		/**
		 * Animation of wave 1.
		 */
		private Animation mWave1Animation = null;

		/**
		 * Animation of wave 2.
		 */
		private Animation mWave2Animation = null;

		/**
		 * Animation of wave 3.
		 */
		private Animation mWave3Animation = null;

		/**
		 * Load animation resources.
		 */
		private void loadAnimation() {
			// The right side has no listener, so its animations run once per startAnimation call.
			if (mLayoutAnimation == null) {
				mLayoutAnimation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_right);
				mWave1Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_1);
				mWave2Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_2);
				mWave3Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_3);
			}
		}

		/**
		 * Start the animation.
		 */
		public void startAnimation() {
			loadAnimation();
			findViewById(R.id.layout_wave_right).startAnimation(mLayoutAnimation);
			findViewById(R.id.image_wave_right_1).startAnimation(mWave1Animation);
			findViewById(R.id.image_wave_right_2).startAnimation(mWave2Animation);
			findViewById(R.id.image_wave_right_3).startAnimation(mWave3Animation);
		}
	}

	/**
	 * Constructor.
	 */
	public GuidanceConnectionActivity() {
		// The screen and activity types are handed to the base class, which uses them outside this
		// file.
		super(ScreenType.GUIDANCE_CONNECTION, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get device type from Intent
		final Intent intent = getIntent();
		// Class.cast returns null when the extra is missing, and the activity then finishes before
		// setting a layout. An extra of another type would throw ClassCastException.
		mDeviceType = DeviceType.class.cast(intent.getSerializableExtra(KEY_DEVICE_TYPE));
		if (mDeviceType == null) {
			finish();
			return;
		}

		// Do we use the current connection?
		mUseCurrentConnection = intent.getBooleanExtra(KEY_USE_CURRENT_CONNECTION, false);
		// When present, only this device is connected by connectIfNeeded. Its presence also
		// decides whether the service's auto connection is switched off while the activity is
		// shown.
		mConnectDevice = intent.getParcelableExtra(KEY_CONNECT_DEVICE);

		// Layout
		setContentView(R.layout.activity_guidance_connection);
		findViewById(R.id.layout_start).setOnClickListener(mOnClickListener);

		// mConnectionState is still DISCONNECTED here, so the Bluetooth-on guide is shown for the
		// device type taken from the intent.
		updateLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final GattClientService service = getGattClientService();
		// With a target device, auto connection is off while the activity is resumed. onPause
		// turns it back on, so the two calls must stay paired.
		if(service != null && mConnectDevice != null){
			service.setEnabledAutoConnection(false);
		}
	}

	@Override
	protected void onPause() {
		// Auto connection is turned back on before super.onPause, using the same condition as
		// onResume.
		final GattClientService service = getGattClientService();
		if(service != null && mConnectDevice != null){
			service.setEnabledAutoConnection(true);
		}
		super.onPause();
	}

	/**
	 * Callback function when the GattService Service connection is complete.
	 */
	@Override
	protected void onServiceConnected(final GattClientService service) {
		Log.d(Log.Tag.OTHER, "onServiceConnected mUseCurrentConnection=" + mUseCurrentConnection);
		// The service may be bound after onResume has run with no service, so the switch-off is
		// repeated here. The isForeground guard prevents switching it off while paused.
		if (isForeground() && mConnectDevice != null) {
			service.setEnabledAutoConnection(false);
		}
		// The listener is registered before the connect calls below, so it can see the state
		// reports they cause.
		service.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		if (mUseCurrentConnection) {
			// Detect the current connection
			mConnectingDevice = service.getConnectionDevice();
			// The service's current device and state are adopted. WatchInfo's type replaces the
			// intent's type when available. With no current device, the state stays DISCONNECTED.
			if (mConnectingDevice != null) {
				mConnectionState = service.getConnectionState();
				WatchInfo watchInfo = service.getWatchInfo(mConnectingDevice);
				if (watchInfo != null) {
					mDeviceType = watchInfo.getDeviceType();
				}
			}
		}
		// An adopted CONNECTED link shows the connected layout, but the 30-second timer is only
		// scheduled by the listener. In this path the user must tap start.
		updateLayout();
		if (!mUseCurrentConnection) {
			// Drop existing connections and connect to an advertising watch
			updateProgressDialog();
			// connectIfNeeded only connects while the service reports DISCONNECTED, so any
			// existing link is dropped first.
			if (service.getConnectionState() != ConnectionState.DISCONNECTED) {
				service.disconnectCompatible();
			}
			service.disconnectAllApps();
			List<WatchInfo> watchInfos = service.getAndUpdateWatchInfoList();
			// The loop stops at the first watch for which connectIfNeeded returns true. For
			// example, with no target device, a paired advertising watch first in the list stops
			// the loop without a connection. A later advertising change can still trigger one.
			for (WatchInfo watchInfo : watchInfos) {
				if (connectIfNeeded(watchInfo)) {
					break;
				}
			}
		}
	}

	/**
	 * Callback function when disconnected the Service.
	 */
	@Override
	protected void onServiceDisconnected(GattClientService service) {
		// Unregisters the listener added in onServiceConnected, so no further reports reach this
		// activity.
		service.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation returns to model selection instead of the previous screen, and plays
			// the slide animation in reverse.
			case android.R.id.home: {
				startGuidanceSelectModelActivityActivity();
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Connect to the watch if it is advertising.
	 * 
	 * @param watchInfo WatchInfo.
	 * 
	 * @return true:Stop searching further watches, false:Continue.
	 */
	private boolean connectIfNeeded(WatchInfo watchInfo) {
		Log.d(Log.Tag.OTHER, "connectIfNeeded device=" + watchInfo.getDevice() + ", isAdvertising=" + watchInfo.isAdvertising() + ", isPaired=" + watchInfo.isPaired());
		// Nothing happens, and false lets the caller keep searching, once a device is being
		// connected, when the watch is not advertising, or when the service is absent or not
		// DISCONNECTED.
		if (mConnectingDevice == null && watchInfo.isAdvertising()) {
			GattClientService service = getGattClientService();
			if (service != null && service.getConnectionState() == ConnectionState.DISCONNECTED) {
				// With no target device, only an unpaired watch is connected. Any advertising
				// watch still returns true and ends the search.
				if (mConnectDevice == null) {
					if (!watchInfo.isPaired()) {
						mConnectingDevice = watchInfo.getDevice();
						service.connect(mConnectingDevice);
					}
					return true;
				} else if (mConnectDevice.equals(watchInfo.getDevice())) {
					// With a target device, only the matching watch is connected. Non-matching
					// watches fall through to false.
					mConnectingDevice = watchInfo.getDevice();
					service.connect(mConnectingDevice);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Update a progress dialog.
	 */
	private void updateProgressDialog() {
		BluetoothAdapter adapter = GshockplusUtil.getBluetoothAdapter(this);
		// The progress indicator is shown only while nothing is being connected, the adapter
		// reports disabled, and GattClientService.isBluetoothEnabled reports enabled.
		showProgress(mConnectingDevice == null && !adapter.isEnabled() && GattClientService.isBluetoothEnabled(this));
	}

	/**
	 * Update layout.
	 */
	private void updateLayout() {
		// Any other state leaves the views unchanged.
		if (mConnectionState == ConnectionState.DISCONNECTED) {
			updateDisconnectedLayout();
		} else if (mConnectionState == ConnectionState.CONNECTING) {
			updateConnectingLayout();
		} else if (mConnectionState == ConnectionState.CONNECTED) {
			updateConnectedLayout();
		}
	}

	/**
	 * Update the layout of disconnected state.
	 */
	private void updateDisconnectedLayout() {
		findViewById(R.id.layout_bluetooth_on).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_connecting).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting_state_message).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_start).setVisibility(View.GONE);

		// The button image follows the device type: one image for the two 2KEY types, one for
		// GMIX_GBA_400, and the default for all others.
		switch (mDeviceType) {
			case GSHOCK_TYPE_A_2KEY:
			case GSHOCK_TYPE_B_2KEY:
				((ImageView) findViewById(R.id.image_guide_connect_btn)).setImageResource(R.drawable.fig_guide_connect_btn_2btn);
				break;
			case GMIX_GBA_400:
				((ImageView) findViewById(R.id.image_guide_connect_btn)).setImageResource(R.drawable.fig_guide_connect_btn_gmix);
				break;
			default:
				((ImageView) findViewById(R.id.image_guide_connect_btn)).setImageResource(R.drawable.fig_guide_connect_btn_3btn);
				break;
		}

		// Only GMIX_GBA_400 gets its own guide text.
		switch (mDeviceType) {
			case GMIX_GBA_400:
				((TextView) findViewById(R.id.text_guide_connect_btn)).setText(R.string.watch_bluetooth_on_guide_gmix);
				break;
			default:
				((TextView) findViewById(R.id.text_guide_connect_btn)).setText(R.string.watch_bluetooth_on_guide);
				break;
		}

		((TextView) findViewById(R.id.text_connecting_state_message)).setText(R.string.scanning_for_watch);
	}

	/**
	 * Update of layout connecting state.
	 */
	private void updateConnectingLayout() {
		findViewById(R.id.layout_bluetooth_on).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_wave_left).setVisibility(View.GONE);
		findViewById(R.id.space_wave).setVisibility(View.GONE);
		findViewById(R.id.layout_wave_right).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting_state_message).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_start).setVisibility(View.GONE);

		// mConnectingDevice is non-null here, because every path that sets CONNECTING assigns it
		// first.
		String deviceName = mConnectingDevice.getName();
		((TextView) findViewById(R.id.text_connect_state_message)).setText(R.string.done_discover_watch);
		TextView textDeviceName = (TextView) findViewById(R.id.text_device_name);
		textDeviceName.setText(deviceName);
		((TextView) findViewById(R.id.text_connecting_state_message)).setText(R.string.connecting);

		// Watch discovery animation
		Animation guidance_discover_watch = AnimationUtils.loadAnimation(this, R.anim.guidance_discover_watch);
		// The watch and device-name animations are reloaded each time the CONNECTING layout is
		// shown.
		findViewById(R.id.image_watch).startAnimation(guidance_discover_watch);

		// Device name discovered animation
		Animation guidance_device_name = AnimationUtils.loadAnimation(this, R.anim.guidance_device_name);
		guidance_device_name.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The left waves start looping only if the state is still CONNECTING when the name
				// animation ends. If the link completed first, the connected layout has already
				// started its own waves.
				if (mConnectionState == ConnectionState.CONNECTING) {
					findViewById(R.id.layout_wave_left).setVisibility(View.VISIBLE);
					mWaveLeftAnimation.startAnimation(true);
				}
			}
		});
		textDeviceName.startAnimation(guidance_device_name);
	}

	/**
	 * Update of layout connected state.
	 */
	private void updateConnectedLayout() {
		findViewById(R.id.layout_bluetooth_on).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_wave_left).setVisibility(View.VISIBLE);
		findViewById(R.id.space_wave).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_wave_right).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_connecting_state_message).setVisibility(View.GONE);
		findViewById(R.id.layout_start).setVisibility(View.VISIBLE);

		// Stops connecting animation
		mWaveLeftAnimation.clearAnimation();

		String deviceName = mConnectingDevice.getName();
		((TextView) findViewById(R.id.text_connect_state_message)).setText(R.string.done_connected);
		TextView textDeviceName = (TextView) findViewById(R.id.text_device_name);
		textDeviceName.setText(deviceName);

		// Animation starts connection
		mWaveLeftAnimation.startAnimation(false);
		// The right waves appear only in the connected state, alongside a single run of the left
		// waves.
		mWaveRightAnimation.startAnimation();
	}

	/**
	 * Show dialog of connection failed.
	 */
	private void showFailedToConnectDialog() {
		// The OK button has no listener of its own. Dismissing the dialog by any means runs
		// onDismiss, which finishes the activity without setting a result here.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.set_watch_alert_dialog_theme);
		builder.setTitle(R.string.failed_to_connect);
		builder.setMessage(R.string.failed_to_connect_message);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	/**
	 * OnClickListener.
	 */
	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Tapping start leads to the same result as the 30-second timer after connection.
				case R.id.layout_start: {
					start();
					break;
				}
			}
		}
	};

	/**
	 * Start the GuidanceSelectModelActivity.
	 */
	private void startGuidanceSelectModelActivityActivity() {
		Log.d(Log.Tag.USER, "startGuidanceSelectModelActivityActivity");
		Intent intent = new Intent(this, GuidanceSelectModelActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing model-selection screen
		// in the task instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityUnMultiple(intent);
	}

	/**
	 * Start the application.
	 */
	private void start() {
		// RESULT_START (1) tells the caller to go on into the application.
		setResult(RESULT_START);
		finish();
	}

	/**
	 * Finishes when disconnected after the connection was made.
	 */
	private void disconnectAfterConnected() {
		// RESULT_DISCONNECTED (2) tells the caller that a link made on this screen was lost.
		setResult(RESULT_DISCONNECTED);
		finish();
	}
}
