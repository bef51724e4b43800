/*
 * Shows the watch's notification settings (call, mail, SNS, calendar, other notifications,
 * vibration type, alert duration) and opens a sub-screen for each row. Once the GATT service
 * connects, the connected device type picks the path. GSHOCK_TYPE_A_2KEY, GSHOCK_TYPE_A_3KEY and
 * GMIX_GBA_400 show only on/off states from preferences. Other models first read a settings array
 * from the watch features service with a 20-second timeout. That array is kept in mBLEValue,
 * handed to each sub-screen in the "extra_ble_value" extra, and replaced by what a sub-screen
 * returns with RESULT_OK, after which the labels are redrawn. A failed or timed-out read shows an
 * error dialog, and closing it ends the screen.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

/**
 * Implements the dialog callbacks so that closing the read error dialog, by its positive button or
 * by dismissal, finishes this screen. Each request code constant pairs one sub-screen launch with
 * its branch in onActivityResult.
 */
public class ServiceSettingsActivity extends GshockplusActivityBase
implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

	/**	読み込みエラーが発生した場合に表示するダイアログのNo. */
	private static final int READ_ERROR_DIALOG_NO = 1;
	/** リクエストコード 電話着信 */
	private static final int REQUEST_CODE_CALL = 1;
	/** リクエストコード メール着信 */
	private static final int REQUEST_CODE_MAIL = 2;
	/** リクエストコード SNS情報 */
	private static final int REQUEST_CODE_SNS = 3;
	/** リクエストコード スケジュール */
	private static final int REQUEST_CODE_CALENDAR = 4;
	/** リクエストコード その他の通知 */
	private static final int REQUEST_CODE_OTHER_NOTIFICATION = 5;
	/** リクエストコード 振動タイプ */
	private static final int REQUEST_CODE_VIBRATION_TYPE = 6;
	/** リクエストコード アラーム鳴動時間 */
	private static final int REQUEST_CODE_ALERT_DURATION = 7;
	/** 値を読み込み時のタイムアウト */
	private static final int REQUEST_TIMEOUT = 20000;
	/** デバイスタイプ */
	private GshockplusUtil.DeviceType mDeviceType;
	/** BLE値 */
	private byte[] mBLEValue;
	/** 読み込み要求先のサービス */
	private RemoteCasioWatchFeaturesService mWatchFeaturesService;
	/** 読み込み完了リスナー */
	private RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mReadListener;

	public ServiceSettingsActivity() {
		super(ScreenType.SERVICE_SETTINGS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_settings);

		// イベント登録
		findViewById(R.id.layout_call).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_mail).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_sns).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_calendar).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_other_notification).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_vibration_type).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_alert_duration).setOnClickListener(mOnClickListener);
		findViewById(R.id.button_phone_finder).setOnClickListener(mOnClickListener);
		// The spinner stays up until onServiceConnected has the device type, and for models that
		// read from the watch, until that read succeeds, fails or times out.
		showProgress(true);
	}

	/**
	 * Called with the GATT client once it is bound. A null device type means no known watch is
	 * connected, so the screen closes at once.
	 */
	@Override
	protected void onServiceConnected(GattClientService service) {
		mDeviceType = getConnectedDeviceType();
		if (mDeviceType == null) {
			finish();
			return;
		}
		// These models have no other-notification, vibration-type or alert-duration rows, so those
		// rows and their dividers are hidden and the labels come from preferences alone, without a
		// watch read.
		if (mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY
				|| mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY) {
			findViewById(R.id.divider_other_notification).setVisibility(View.GONE);
			findViewById(R.id.layout_other_notification).setVisibility(View.GONE);
			findViewById(R.id.divider_vibration_type).setVisibility(View.GONE);
			findViewById(R.id.layout_vibration_type).setVisibility(View.GONE);
			findViewById(R.id.divider_alert_duration).setVisibility(View.GONE);
			findViewById(R.id.layout_alert_duration).setVisibility(View.GONE);

			showProgress(false);
			updateLayout();

		} else if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
			// For GBA-400 the whole alert setting block is hidden and, as above, no read is made,
			// so mBLEValue stays null unless a sub-screen returns an array.
			findViewById(R.id.layout_alert_setting).setVisibility(View.GONE);
			showProgress(false);
			updateLayout();

		} else {
			// Other models need the watch's current settings array before the labels can be
			// filled. Progress stays on until the read listener or the timeout responds.
			requestReadWFSforBLE(service);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the read listener if a read was started, so a reply arriving after destruction
		// is not delivered to it.
		if (mWatchFeaturesService != null && mReadListener != null) {
			mWatchFeaturesService.removeListener(mReadListener);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are used. Every request code reads the same extra key;
		// SnsActivity.EXTRA_BLE_VALUE holds that same text.
		if (resultCode == RESULT_OK) {
			byte[] ble = null;
			if (requestCode == REQUEST_CODE_CALL) {
				ble = data.getByteArrayExtra("extra_ble_value");
			} else if (requestCode == REQUEST_CODE_MAIL) {
				ble = data.getByteArrayExtra("extra_ble_value");
			} else if (requestCode == REQUEST_CODE_SNS) {
				ble = data.getByteArrayExtra("extra_ble_value");
			} else if (requestCode == REQUEST_CODE_CALENDAR) {
				ble = data.getByteArrayExtra("extra_ble_value");
			} else if (requestCode == REQUEST_CODE_OTHER_NOTIFICATION) {
				ble = data.getByteArrayExtra("extra_ble_value");
			} else if (requestCode == REQUEST_CODE_VIBRATION_TYPE) {
				ble = data.getByteArrayExtra("extra_ble_value");
			} else if (requestCode == REQUEST_CODE_ALERT_DURATION) {
				ble = data.getByteArrayExtra("extra_ble_value");
			}
			// A result without the extra leaves the previous array in place. The layout is still
			// refreshed because the preference-based on/off states may have changed in the
			// sub-screen.
			if (ble != null) {
				mBLEValue = ble;
			}
			updateLayout();
		}
	}

	/**
	 * Fills each row's label from preference flags and, for models that read the watch, from
	 * fields taken out of mBLEValue. The SNS row counts as enabled when either the Twitter or the
	 * Facebook alert preference is on.
	 */
	private void updateLayout() {
		boolean incomingCallAlert = GshockplusPrefs.isEnabledIncomingCallAlertNotification(this);
		boolean incomingMailAlert = GshockplusPrefs.isEnabledIncomingMailAlertNotification(this);
		boolean snsAlert = GshockplusPrefs.getSnsAlertSetting(this, "twitter_alert_setting")
					|| GshockplusPrefs.getSnsAlertSetting(this, "facebook_alert_setting");
		boolean calendarAlert = GshockplusPrefs.isEnabledCalendarNotification(this);
		// Models without a watch read show plain on/off taken from preferences.
		if (mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY
				|| mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY
				|| mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
			((TextView) findViewById(R.id.text_notify_call)).setText(incomingCallAlert ? R.string.on : R.string.off);
			((TextView) findViewById(R.id.text_notify_mail)).setText(incomingMailAlert ? R.string.on : R.string.off);
			((TextView) findViewById(R.id.text_notify_sns)).setText(snsAlert ? R.string.on : R.string.off);
			((TextView) findViewById(R.id.text_notify_calendar)).setText(calendarAlert ? R.string.on : R.string.off);
		} else {
			// Here a row shows off when its local preference is off, and otherwise the alert mode
			// stored in the watch array.
			updateNotifySettingValue((TextView) findViewById(R.id.text_notify_call), incomingCallAlert, RemoteCasioWatchFeaturesService.getBLEAlertForCall(mBLEValue));
			updateNotifySettingValue((TextView) findViewById(R.id.text_notify_mail), incomingMailAlert, RemoteCasioWatchFeaturesService.getBLEAlertForMail(mBLEValue));
			updateNotifySettingValue((TextView) findViewById(R.id.text_notify_sns), snsAlert, RemoteCasioWatchFeaturesService.getBLEAlertForSNS(mBLEValue));
			updateNotifySettingValue((TextView) findViewById(R.id.text_notify_calendar), calendarAlert, RemoteCasioWatchFeaturesService.getBLEAlertForCalendar(mBLEValue));
			// Other notifications have no local preference, so true is passed and the label comes
			// from the array alone.
			updateNotifySettingValue((TextView) findViewById(R.id.text_notify_other_notification), true, RemoteCasioWatchFeaturesService.getBLEAlertForOthers(mBLEValue));
			// Vibration type and alarm duration are shown straight from the array, with no
			// preference check.
			updateVibrationValue((TextView) findViewById(R.id.text_vibration_type_value), RemoteCasioWatchFeaturesService.getBLEAlertForVibration(mBLEValue));
			updateAlermDurationValue((TextView) findViewById(R.id.text_alert_duration_value), RemoteCasioWatchFeaturesService.getBLEAlertForAlarm(mBLEValue));
		}
	}

	/**
	 * When the local flag is on, maps an alert mode code to its label: 0 display only, 1 tone, 2
	 * vibration, 3 tone plus vibration. For example, code 3 gives the tone and vibration strings
	 * joined by "+". Any other code leaves the text untouched.
	 */
	private void updateNotifySettingValue(TextView textView, boolean localAlert, int bleValue) {
		if (localAlert) {
			switch (bleValue) {
			case 0:
				textView.setText(R.string.display_indication_only);
				break;
			case 2:
				textView.setText(R.string.vibration);
				break;
			case 1:
				textView.setText(R.string.tone);
				break;
			case 3:
				textView.setText(getString(R.string.tone) + "+" + getString(R.string.vibration));
				break;
			}
		} else {
			textView.setText(R.string.off);
		}
	}

	/**
	 * Codes 0, 1 and 2 select vibration types A, B and C. Any other code leaves the previous text.
	 */
	private void updateVibrationValue(TextView textView, int bleValue) {
		switch (bleValue) {
			case 0:
				textView.setText(R.string.vibration_type_a);
				break;
			case 1:
				textView.setText(R.string.vibration_type_b);
				break;
			case 2:
				textView.setText(R.string.vibration_type_c);
				break;
		}
	}

	/**
	 * The code is itself the number of seconds. 2, 5 and 10 are formatted into the second_s
	 * string; for example, 5 passes "5". Other values leave the text as it is.
	 */
	private void updateAlermDurationValue(TextView textView, int bleValue) {
		switch (bleValue) {
			case 2:
				textView.setText(getString(R.string.second_s, "2"));
				break;
			case 5:
				textView.setText(getString(R.string.second_s, "5"));
				break;
			case 10:
				textView.setText(getString(R.string.second_s, "10"));
				break;
		}
	}

	/**
	 * 設定値読み込みを要求する。
	 *
	 * @param service
	 *            GATTクライアントサービス
	 */
	private void requestReadWFSforBLE(GattClientService service) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

		// Casio Watch Features Service取得
		final RemoteCasioWatchFeaturesService watchFeaturesService = service
				.getCasioWatchFeaturesService();
		// Without the features service no read is possible, so the same error path as a timeout is
		// taken.
		if (watchFeaturesService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestReadWFSforBLE() not found Watch Features Service.");
			showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		// 読込みのタイムアウトを設定
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// If message 1 is still delivered after REQUEST_TIMEOUT, no reply came in time.
				// The listener is detached so that a later reply is dropped, and then the error
				// dialog is shown.
				if (msg.what == 1) {
					watchFeaturesService.removeListener(mReadListener);
					showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};
		// The timeout is queued before the read is sent. Whether it is still in the queue is what
		// later marks a reply as arriving in time.
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
		// 値読み込み完了の通知を受けとる
		mWatchFeaturesService = watchFeaturesService;
		// Kept in a field together with the service so that onDestroy can detach it.
		mReadListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
					@Override
					public void onReadSettingForBLE(
							final int status, final byte[] value,
							boolean fromCallback) {
						// The listener removes itself on the first reply, so each read is handled
						// once.
						watchFeaturesService.removeListener(this);
						// View updates go through runOnUiThread, which runs them at once if
						// already on the UI thread and posts them otherwise.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Acts only while the timeout is still pending. If it already
								// fired, the error dialog is up and this reply is ignored.
								// Removing the message keeps the timeout from firing afterwards.
								if (handler.hasMessages(1)) {
									handler.removeMessages(1);
									// On success the returned array becomes mBLEValue and the
									// labels are drawn from it. Any other GATT status is shown in
									// the error dialog.
									if (status == BluetoothGatt.GATT_SUCCESS) {
										mBLEValue = value;
										showProgress(false);
										updateLayout();
									} else {
										showReadErrorDialog(status);
									}
								}
							}
						});
					}
				};
		// Registered before the read request is sent, so the reply cannot arrive with no listener
		// attached.
		watchFeaturesService.addListener(mReadListener);
		// 読み込み要求
		watchFeaturesService.readCasioSettingForBLE();
	}

	/**
	 * 読み込みエラーダイアログを表示する。
	 *
	 * @param status
	 *            ステータス
	 */
	private void showReadErrorDialog(final int status) {
		// Wrapped in runOnUiThread so it can be called from any thread. The dialog carries
		// READ_ERROR_DIALOG_NO, so closing it finishes the screen.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showProgress(false);
				showReadErrorDialog(status, READ_ERROR_DIALOG_NO);
			}
		});
	}

	/**
	 * Confirming the read error dialog leaves the screen, since there are no settings to show.
	 */
	@Override
	public void onClickPositiveButton(int dialogNumber) {
		// 読み込みエラーの場合
		if (dialogNumber == READ_ERROR_DIALOG_NO) {
			finish();
		}
	}

	/**
	 * Dismissing the dialog has the same effect, so the screen never stays open after a failed
	 * read.
	 */
	@Override
	public void onDismiss(int dialogNumber) {
		// 読み込みエラーの場合
		if (dialogNumber == READ_ERROR_DIALOG_NO) {
			finish();
		}
	}

	/**
	 * Each start method passes the current array, which is null for models that made no read, and
	 * uses its own request code so onActivityResult can tell the results apart.
	 */
	private void startCallActivity() {
		Intent intent = new Intent(this, CallActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		this.startActivityForResultUnMultiple(intent, REQUEST_CODE_CALL);
	}

	private void startMailActivity() {
		Intent intent = new Intent(this, MailActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		this.startActivityForResultUnMultiple(intent, REQUEST_CODE_MAIL);
	}

	private void startSnsActivity() {
		Intent intent = new Intent(this, SnsActivity.class);
		intent.putExtra(SnsActivity.EXTRA_BLE_VALUE, mBLEValue);
		this.startActivityForResultUnMultiple(intent, REQUEST_CODE_SNS);
	}

	private void startCalendarActivity() {
		Intent intent = new Intent(this, CalendarActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		this.startActivityForResultUnMultiple(intent, REQUEST_CODE_CALENDAR);
	}

	private void startOtherNotificationActivity() {
		Intent intent = new Intent(this, OtherNotificationActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		this.startActivityForResultUnMultiple(intent, REQUEST_CODE_OTHER_NOTIFICATION);
	}

	private void startVibrationTypeActivity() {
		Intent intent = new Intent(this, VibrationTypeActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		this.startActivityForResultUnMultiple(intent, REQUEST_CODE_VIBRATION_TYPE);
	}

	private void startAlertDurationActivity() {
		Intent intent = new Intent(this, AlertDurationActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		this.startActivityForResultUnMultiple(intent, REQUEST_CODE_ALERT_DURATION);
	}

	/**
	 * The phone finder screen returns no settings, so it is started without a request code.
	 */
	private void startPhoneFinderActivity() {
		Intent intent = new Intent(this, PhoneFinderActivity.class);
		this.startActivityUnMultiple(intent);
	}

	/**
	 * Shared by every row and by the phone finder button. Ids not listed are ignored.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_call:
				startCallActivity();
				break;
			case R.id.layout_mail:
				startMailActivity();
				break;
			case R.id.layout_sns:
				startSnsActivity();
				break;
			case R.id.layout_calendar:
				startCalendarActivity();
				break;
			case R.id.layout_other_notification:
				startOtherNotificationActivity();
				break;
			case R.id.layout_vibration_type:
				startVibrationTypeActivity();
				break;
			case R.id.layout_alert_duration:
				startAlertDurationActivity();
				break;
			case R.id.button_phone_finder:
				startPhoneFinderActivity();
				break;
			}
		}
	};
}
