/*
 * Runs the app's top screen, which shows whether a watch is connected over Bluetooth LE, which
 * menu rows are available and the signal strength, and sends taps to other screens. A
 * GattClientService supplies the connection state, the watch list and RSSI values.
 * onServiceConnected registers the connection and RSSI listeners, and every connection or adapter
 * event passes into updateLayout, which re-reads the adapter state and toggles views on the UI
 * thread. mAddRemoteRssiChangedListener records whether the RSSI listener is currently registered,
 * and onResume, onPause and the service callbacks share it. Preference changes and returns from
 * child screens refresh the label naming the app-control target.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.RadioFieldStrengthView;

import java.util.List;

/**********************************************************************************************************************************
 * Top画面。
 **********************************************************************************************************************************/
public class TopActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback,
		AlertDialogFragment.IDismissListener {

	/**
	 * Dialog numbers passed to showDialog; the dialog callbacks below compare against them to tell
	 * which dialog fired.
	 */
	private static final int DIALOG_NUMBER_GSHOCK_SITE = 2;
	private static final int DIALOG_NUMBER_INSTALL_GMIX_APP = 3;

	/**
	 * Request codes for onActivityResult, which acts only on the first two.
	 */
	private static final int REQUEST_CODE_MANAGEMENT_WATCHES = 1;
	private static final int REQUEST_CODE_APP_CONTROL = 2;
	private static final int REQUEST_CODE_OTHER = 99;

	/**
	 * BライブラリのBLE接続イベントリスナ。
	 */
	private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

		@Override
		public void onConnectionStateChange(final BluetoothDevice aDevice, final int aStatus, final ConnectionState aConnectionState,
				final int aConnectionErrorStatus) {
			// The layout depends only on the device and state. updateLayout posts its work to the
			// UI thread itself, so this may run on any thread.
			TopActivity.this.updateLayout(aDevice, aConnectionState);
		}

		@Override
		public void onBluetoothStateChange(final int aState) {
			final GattClientService service = getGattClientService();
			// When Bluetooth turns on, the state is re-read from the service, and a null device
			// counts as disconnected whatever the service reports. With any other adapter state,
			// or no bound service, the layout is drawn as disconnected.
			if (service != null && aState == BluetoothAdapter.STATE_ON) {
				final BluetoothDevice device = service.getConnectionDevice();
				final ConnectionState connectionState = device == null ? ConnectionState.DISCONNECTED : service.getConnectionState();
				TopActivity.this.updateLayout(device, connectionState);
			} else {
				TopActivity.this.updateLayout(null, ConnectionState.DISCONNECTED);
			}
		}

		@Override
		public void onChangedAdvertiseState(final WatchInfo wi) {
			// Advertising changes only affect which watch-list icon the action bar shows.
			TopActivity.this.updateWatchlistButtonOnActionBar();
		}
	};

	/**
	 * BライブラリのBLE接続イベントリスナ。
	 */
	private final IOnRemoteRssiChangedListener mOnRemoteRssiChangedListener = new IOnRemoteRssiChangedListener() {

		@Override
		public void onChangedRemoteRssi(final int[] aRssiArray) {
			// Posted to the UI thread because it updates a view; the array is handed to the view
			// as received.
			TopActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((RadioFieldStrengthView) findViewById(R.id.radio_field_strength)).setRssiArray(aRssiArray);
					return;
				}
			});

		}
	};

	/**
	 * {@link #mOnRemoteRssiChangedListener}を登録したかどうか。
	 */
	private boolean mAddRemoteRssiChangedListener = false;

	/**
	 * SharedPerfenceのイベントリスナ。
	 */
	private final OnSharedPreferenceChangeListener mSharedPerfenceListener = new OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// Only the app control name key triggers a refresh, and it is posted to the UI thread
			// because it sets a TextView.
			if ("app_control_name".equals(key)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateAppControlName();
					}
				});

			}

		}
	};

	/**
	 * コンストラクタ。
	 */
	public TopActivity() {
		super(ScreenType.TOP, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar hides the title and up navigation and shows the custom top layout with
		// the home icon instead.
		final ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(false);

		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.actionbar_top);

		setContentView(R.layout.activity_top);

		// All six menu rows share one listener that dispatches on the view id.
		findViewById(R.id.layout_app_control).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_watch_settings).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_service_settings).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_help_site).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_gshock_site).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_about).setOnClickListener(mOnClickListener);

		// Registered here and unregistered only in onDestroy, so label refreshes also arrive while
		// the screen is stopped.
		final SharedPreferences sp = GshockplusPrefs.getSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);

		// 権限をリクエスト
		requestPermissions();
		return;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The label is recomputed on every start, so a change made while the screen was hidden,
		// such as the target app being uninstalled, is reflected.
		updateAppControlName();

		//サービスを開始
		GshockplusUtil.startForegroundService(this, "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND", false, false, false, false);
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		final GattClientService service = getGattClientService();
		// The service may not be bound yet on the first resume. In that case onServiceConnected
		// registers the listener instead.
		if (service != null && !mAddRemoteRssiChangedListener) {
			service.addOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
			mAddRemoteRssiChangedListener = true;
		}
		return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		final GattClientService service = getGattClientService();
		// The flag is cleared so the next onResume adds the listener again.
		if (mAddRemoteRssiChangedListener && service != null) {
			service.removeOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
			mAddRemoteRssiChangedListener = false;
		}
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		final SharedPreferences sp = GshockplusPrefs.getSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);
		return;
	}

	@Override
	protected void onServiceConnected(final GattClientService aService) {
		// The layout is drawn once right after binding, because no connection event may arrive for
		// a state that already holds.
		aService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		final BluetoothDevice device = aService.getConnectionDevice();
		updateLayout(device, device == null ? ConnectionState.DISCONNECTED : aService.getConnectionState());
		aService.addOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
		mAddRemoteRssiChangedListener = true;
		return;
	}

	@Override
	protected void onServiceDisconnected(final GattClientService aService) {
		// The connection listener is removed unconditionally; the RSSI listener only if the flag
		// says it is registered.
		aService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		if (mAddRemoteRssiChangedListener) {
			aService.removeOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
			mAddRemoteRssiChangedListener = false;
		}
		return;
	}

	/**
	 * アクションバーの表示を更新
	 */
	private void updateWatchlistButtonOnActionBar() {
		final GattClientService service = getGattClientService();
		// With no service or Bluetooth off, the plain icon is shown. Otherwise any watch in the
		// list that is not paired switches to the alternate icon. For example, one paired and one
		// unpaired watch gives the alternate icon, and an empty list gives the plain one.
		if (service == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			setActonBarMenuIcon(R.drawable.icn_watchlist, R.string.management_watches);
			return;
		}
		boolean isRemainder = false;
		final List<WatchInfo> watchList = service.getAndUpdateWatchInfoList();
		for (final WatchInfo info : watchList) {
			if (info.isPaired() == false) {
				isRemainder = true;
				break;
			}
		}

		if (isRemainder) {
			setActonBarMenuIcon(R.drawable.icn_watchlist_new, R.string.management_watches);
		} else {
			setActonBarMenuIcon(R.drawable.icn_watchlist, R.string.management_watches);
		}
	}

	@Override
	protected void onClickedActionBarMenuIcon() {
		// The action bar icon always opens the watch management screen.
		startManagementWatchesActivity();
		return;
	}

	@Override
	protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		// After returning from watch management, the connected watch's name is re-read into the
		// header, and a connection is attempted if nothing is connected.
		if (aRequestCode == REQUEST_CODE_MANAGEMENT_WATCHES) {
			final GattClientService service = getGattClientService();
			if (service == null) {
				return;
			}
			final BluetoothDevice device = service.getConnectionDevice();
			if (device != null) {
				final WatchInfo watchInfo = service.getWatchInfo(device);
				if (watchInfo != null) {
					((TextView) findViewById(R.id.text_device_name)).setText(watchInfo.getName());
				}
			}
			connectIfNeeded(service);
		} else if (aRequestCode == REQUEST_CODE_APP_CONTROL) {
			updateAppControlName();
		}
	}

	/**
	 * 接続する必要があれば接続を開始する。
	 * @param aService {@link GattClientService}
	 */
	private void connectIfNeeded(final GattClientService aService) {
		// Acts only when fully disconnected, so CONNECTING or CONNECTED leaves things alone. The
		// first watch in list order that is both paired and advertising is connected and the rest
		// are skipped. If none qualifies, nothing happens.
		if (aService.getConnectionState() == ConnectionState.DISCONNECTED) {
			final List<WatchInfo> watchList = aService.getAndUpdateWatchInfoList();
			for (final WatchInfo info : watchList) {
				if (info.isPaired() && info.isAdvertising()) {
					aService.connect(info.getDevice());
					break;
				}
			}
		}
		return;
	}

	/**
	 * 接続状態に応じて画面表示を更新する。<br>
	 * @param aDevice 接続デバイス。
	 * @param aConnectionState ConnectionState。
	 */
	private void updateLayout(final BluetoothDevice aDevice, final ConnectionState aConnectionState) {
		// Everything runs inside the posted Runnable, so the service and adapter are read when it
		// runs, not when updateLayout was called.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final GattClientService service = getGattClientService();
				if (service == null) {
					Log.e(Log.Tag.USER, "updateLayout() service is null.");
					return;
				}
				updateWatchlistButtonOnActionBar();
				// Bluetooth being off overrides the given state. For example, CONNECTED with the
				// adapter off hides the icon, signal view and watch menus, and the status shows
				// the bluetooth_on string.
				final boolean isBluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
				final ConnectionState state = isBluetoothOn == false ? ConnectionState.DISCONNECTED : aConnectionState;

				// Bluetooth画像
				findViewById(R.id.image_bluetooth).setVisibility(state == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);

				// BLEの電界強度
				findViewById(R.id.radio_field_strength).setVisibility(state == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);

				// 接続中のプログレス
				final boolean isConnecting = isBluetoothOn && state == ConnectionState.CONNECTING;
				// The spinner and the link image exclude each other: at most one of them is
				// visible.
				findViewById(R.id.progress_device).setVisibility(isConnecting ? View.VISIBLE : View.GONE);

				// リンク画像
				final ImageView connectionImage = (ImageView) findViewById(R.id.image_link_device);
				// Hidden while the adapter is off. The link drawable shows only when connected,
				// and the app icon otherwise.
				connectionImage.setVisibility(isBluetoothOn && !isConnecting ? View.VISIBLE : View.GONE);
				connectionImage.setImageResource(state == ConnectionState.CONNECTED ? R.drawable.icn_link : R.drawable.gshockplus_icon_0512);

				// デバイス名
				findViewById(R.id.text_device_name).setVisibility(state != ConnectionState.DISCONNECTED ? View.VISIBLE : View.GONE);

				// 各メニューの背景
				final boolean precondition = state == ConnectionState.CONNECTED;
				findViewById(R.id.space_watch_menu).setVisibility(precondition ? View.VISIBLE : View.GONE);
				// The app-control row is hidden first, then shown only when connected, the device
				// is known, its WatchInfo exists and its type allows app control. This way a row
				// from an earlier connection never lingers.
				findViewById(R.id.divider_app_control).setVisibility(View.GONE);
				findViewById(R.id.layout_app_control).setVisibility(View.GONE);
				if (precondition && aDevice != null) {
					final WatchInfo watchInfo = service.getWatchInfo(aDevice);
					if (watchInfo != null) {
						final DeviceType deviceType = watchInfo.getDeviceType();
						if (deviceType != null && deviceType.isEnableAppControl()) {
							findViewById(R.id.divider_app_control).setVisibility(View.VISIBLE);
							findViewById(R.id.layout_app_control).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.text_app_control))
									.setText(deviceType == DeviceType.GMIX_GBA_400 ? R.string.app_control_gmix : R.string.app_control_other);
							// The label is filled in only when the row becomes visible.
							updateAppControlName(deviceType);
						}
					}
				}
				// The watch settings and service settings rows, with their dividers, appear only
				// in the CONNECTED state.
				findViewById(R.id.divider_watch_settings).setVisibility(state == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
				findViewById(R.id.layout_watch_settings).setVisibility(state == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
				findViewById(R.id.divider_service_settings).setVisibility(state == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
				findViewById(R.id.layout_service_settings).setVisibility(state == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);

				// デバイス名
				if (state != ConnectionState.DISCONNECTED && aDevice != null) {
					final WatchInfo watchInfo = service.getWatchInfo(aDevice);
					if (watchInfo != null) {
						((TextView) findViewById(R.id.text_device_name)).setText(watchInfo.getName());
					}
				}

				// 接続のステータス
				final TextView textConnectionStatus = (TextView) findViewById(R.id.text_device_state);

				textConnectionStatus.setTextColor(getResources().getColor(state == ConnectionState.CONNECTED ? R.color.text_ok : R.color.text_device_state));
				textConnectionStatus.setTypeface(state == ConnectionState.CONNECTED ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

				// With Bluetooth on, the status shows one of three strings for connected,
				// connecting or waiting. With it off, it shows the bluetooth_on string.
				if (isBluetoothOn) {
					textConnectionStatus.setText(state == ConnectionState.CONNECTED ? R.string.connected : state == ConnectionState.CONNECTING ? R.string.connecting
							: R.string.lib_waiting_for_connection);
				} else {
					textConnectionStatus.setText(R.string.bluetooth_on);
				}
			}
		});
		return;
	}

	/**
	 * 接続中の時計に応じてアプリ連動の対象アプリ名を表示。<br>
	 */
	private void updateAppControlName() {
		final GattClientService service = getGattClientService();
		if (service == null) {
			return;
		}
		// A null type leaves the label as it was.
		final DeviceType type = service.getConnectionDeviceType();
		if (type != null) {
			updateAppControlName(type);
		}
		return;
	}

	/**
	 * アプリ連動の対象アプリ名を表示。<br>
	 * @param aType DeviceType
	 */
	private void updateAppControlName(final DeviceType aType) {
		CharSequence name = null;
		// These two device types always show one fixed app name and ignore the preferences. Other
		// types use the stored name: null gives the off text, and the special companion-app name
		// gives the off text when that app is not installed. Any other name is replaced by the
		// installed app's label, found through the stored id.
		if (aType == DeviceType.GSHOCK_TYPE_B_2KEY || aType == DeviceType.GSHOCK_TYPE_B_3KEY) {
			name = getString(R.string.gatt_name_of_application);
		} else {
			name = GshockplusPrefs.getAppControlName(this);
			if (name == null) {
				name = getString(R.string.app_control_off);
			} else if ("G'MIX".equals(name) && GMix.isInstalledApplication(this) == false) {
				name = getString(R.string.app_control_off);
			} else if ("G'MIX".equals(name) == false) {
				final String id = GshockplusPrefs.getAppControlAppId(this);
				if (id != null) {
					try {
						final PackageManager pm = getPackageManager();
						final ApplicationInfo info = pm.getApplicationInfo(id, PackageManager.GET_META_DATA);
						name = info.loadLabel(pm);
					} catch (PackageManager.NameNotFoundException e) {
						// The stored name stays in place, so for example a stored name "Player"
						// whose package is gone is still displayed.
						Log.d(Log.Tag.OTHER, "Application is not found. app:" + id);
					}
				}
			}
		}
		((TextView) findViewById(R.id.text_app_control_name)).setText(name);
		return;
	}

	@Override
	public void onClickPositiveButton(final int aDialogNumber) {
		// Positive on the site dialog opens the site, and positive on the install dialog opens the
		// download site.
		if (aDialogNumber == DIALOG_NUMBER_GSHOCK_SITE) {
			goToGshockSite();
		} else if (aDialogNumber == DIALOG_NUMBER_INSTALL_GMIX_APP) {
			startExMusicAppDownloadSiteActivity();
		}
		return;
	}

	@Override
	public void onDismiss(final int aDialogNumber) {
		// Dismissing the install dialog opens the app control screen.
		if (aDialogNumber == DIALOG_NUMBER_INSTALL_GMIX_APP) {
			startAppControlActivity();
		}
		return;
	}

	/**
	 * 管理画面へ。
	 */
	private void startManagementWatchesActivity() {
		Log.d(Log.Tag.USER, "startManagementWatchesActivity");
		// The result goes to onActivityResult, which refreshes the device name and may start a
		// connection.
		startActivityForResultUnMultiple(new Intent(this, ManagementWatchesActivity.class), REQUEST_CODE_MANAGEMENT_WATCHES);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
	}

	/**
	 * アプリ連動画面へ。
	 */
	private void startAppControlActivity() {
		Log.d(Log.Tag.USER, "startAppControlActivity");
		// On return, onActivityResult refreshes the app-control label.
		startActivityForResultUnMultiple(new Intent(this, AppControlActivity.class), REQUEST_CODE_APP_CONTROL);
		return;
	}

	/**
	 * 時計設定画面へ。
	 */
	private void startWatchSettingsActivity() {
		Log.d(Log.Tag.USER, "startWatchSettingsActivity");
		startActivityUnMultiple(new Intent(TopActivity.this, WatchSettingsActivity.class));
		return;
	}

	/**
	 * サービス設定画面へ。
	 */
	private void startServiceSettingsActivity() {
		Log.d(Log.Tag.USER, "startServiceSettingsActivity");
		startActivityUnMultiple(new Intent(TopActivity.this, ServiceSettingsActivity.class));
		return;
	}

	/**
	 * G-SHOCKサイトへ。
	 */
	private void goToGshockSite() {
		Log.d(Log.Tag.USER, "goToGshockSite");
		// The address comes from a string resource and is opened with ACTION_VIEW by whichever app
		// handles it.
		final Uri uri = Uri.parse(getResources().getString(R.string.uri_gshock_site));
		startActivityUnMultiple(new Intent(Intent.ACTION_VIEW, uri));
		return;
	}

	/**
	 * バージョン情報画面へ。
	 */
	private void startAboutActivity() {
		Log.d(Log.Tag.USER, "startAboutActivity");
		startActivityUnMultiple(new Intent(this, AboutActivity.class));
	}

	/**
	 * 各ボタンへのClickListener。
	 */
	private final OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(final View aView) {
			Log.d(Log.Tag.USER, "onClick view=" + aView);
			// Any other id is ignored.
			switch (aView.getId()) {
			case R.id.layout_app_control:
				startAppControlActivity();
				break;
			case R.id.layout_watch_settings:
				startWatchSettingsActivity();
				break;
			case R.id.layout_service_settings:
				startServiceSettingsActivity();
				break;
			case R.id.layout_help_site:
				startHelpActivity();
				break;
			case R.id.layout_gshock_site:
				// The site opens only after the user confirms the dialog, through
				// onClickPositiveButton.
				showDialog(R.string.open_gshock_site_message, true, DIALOG_NUMBER_GSHOCK_SITE);
				break;
			case R.id.layout_about:
				startAboutActivity();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ヘルプ画面へ。
	 */
	public void startHelpActivity() {
		Log.d(Log.Tag.USER, "startHelpActivity");
		// REQUEST_CODE_OTHER has no branch in onActivityResult, so returning from help changes
		// nothing here.
		startActivityForResultUnMultiple(new Intent(this, HelpTopActivity.class), REQUEST_CODE_OTHER);
		return;
	}
}
