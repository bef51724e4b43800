/*
 * Shows the Twitter and Facebook alert on/off states from preferences. When a settings array was
 * passed in, it also lets the user pick the SNS alert mode stored on the watch. A pick copies the
 * array, changes the SNS field and writes it through the watch features service with a 20-second
 * timeout. On success the copy becomes the current array, the check marks are redrawn and the
 * array is set as this screen's result. The mode options receive their click handlers only after
 * the GATT service connects.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

public class SnsActivity extends GshockplusActivityBase {

	public SnsActivity() {
		super(ScreenType.SNS);
	}

	/** intentに設定されたBLE値のkey */
	public static final String EXTRA_BLE_VALUE = "extra_ble_value";

	/** 値を書き込み時のタイムアウト */
	private static final int REQUEST_TIMEOUT = 20000;

	/** ダイアログのデフォルトNo. */
	private static final int DEFAULT_DIALOG_NO = 0;

	/** BLE値 */
	private byte[] mBLEValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BLE値取得
		Intent intent = getIntent();
		// Null when the caller had no array, as for models that skip the watch read. The mode
		// options are then hidden.
		mBLEValue = intent.getByteArrayExtra(EXTRA_BLE_VALUE);
        // レイアウト設定
		setContentView(R.layout.activity_sns);
		if (mBLEValue == null) {
			findViewById(R.id.layout_option).setVisibility(View.GONE);
		} else {
			updateBleSettingLayout();
		}

		// イベント設定
		findViewById(R.id.layout_twitter).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_facebook).setOnClickListener(mOnClickListener);
		((CheckedTextView)findViewById(R.id.checkedtext_tone_and_vibration)).setText(
				getString(R.string.tone) + "+" + getString(R.string.vibration));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start, so changes made in the Twitter or Facebook screens show on
		// return.
		updateNotifySettingValue();
	}

	/**
	 * Mode clicks need the GATT service to write, so they are wired only once it is connected.
	 */
	@Override
	protected void onServiceConnected(GattClientService service) {
		// イベント設定
		findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);
	}

	private void updateNotifySettingValue() {
		// 表示更新
		boolean twitterAlert = GshockplusPrefs.getSnsAlertSetting(this,
				"twitter_alert_setting");
		boolean faceBookAlert = GshockplusPrefs.getSnsAlertSetting(this,
				"facebook_alert_setting");
		((TextView)findViewById(R.id.text_notify_twitter)).setText(twitterAlert ? R.string.on : R.string.off);
		((TextView)findViewById(R.id.text_notify_facebook)).setText(faceBookAlert ? R.string.on : R.string.off);
		if (mBLEValue == null) {
			findViewById(R.id.layout_option).setVisibility(View.GONE);
		} else {
			// Modes are offered only when at least one SNS alert is on. For example, Twitter off
			// and Facebook on gives VISIBLE.
			findViewById(R.id.layout_option).setVisibility(twitterAlert || faceBookAlert ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks exactly the option that matches the array's SNS code; for example, code 2 checks
	 * vibration and clears the other three. An unknown code leaves current at -1, which matches no
	 * id, so nothing is checked.
	 */
	private void updateBleSettingLayout() {
		int bleValue = RemoteCasioWatchFeaturesService.getBLEAlertForSNS(mBLEValue);
		int[] textIds = new int[] {
				R.id.checkedtext_display_only,
				R.id.checkedtext_vibration,
				R.id.checkedtext_tone,
				R.id.checkedtext_tone_and_vibration };
		int current = -1;
		switch (bleValue) {
		case 0:
			current = R.id.checkedtext_display_only;
			break;
		case 2:
			current = R.id.checkedtext_vibration;
			break;
		case 1:
			current = R.id.checkedtext_tone;
			break;
		case 3:
			current = R.id.checkedtext_tone_and_vibration;
			break;
		}
		for (int i = 0; i < textIds.length; ++i) {
			int textId = textIds[i];
			((CheckedTextView)findViewById(textId)).setChecked(textId == current);
		}
	}

	/**
	 * 書き込みエラーダイアログを表示する。
	 *
	 * @param status
	 *            ステータス
	 */
	private void showWriteErrorDialog(int status) {
		showWriteErrorDialog(status, DEFAULT_DIALOG_NO);
	}

	/**
	 * 書き込み成功ダイアログを表示する。
	 */
	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

	private void startTwitterActivity() {
		// The current array is set as the result before leaving, so the caller receives it even if
		// this screen is later closed with back.
		setResult(mBLEValue);
		Intent intent = new Intent(this, TwitterActivity.class);
		this.startActivityUnMultiple(intent);
	}

	private void startFacebookActivity() {
		setResult(mBLEValue);
		Intent intent = new Intent(this, FacebookActivity.class);
		this.startActivityUnMultiple(intent);
	}

	/**
	 * 設定値書き込みを要求する。
	 *
	 * @param bleValue
	 *            BLE値
	 */
	private void requestWriteWFSforBLE(final byte[] bleValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");
		GattClientService service = getGattClientService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH,
					"requestWriteWFSforBLE() not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		// Casio Watch Features Service取得
		final RemoteCasioWatchFeaturesService watchFeaturesService = service
				.getCasioWatchFeaturesService();
		if (watchFeaturesService == null) {
			Log.e(Log.Tag.BLUETOOTH,
					"requestWriteWFSforBLE() not found Watch Features Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		showProgress(true);
		// A one-element array lets the timeout handler, which is built first, reach the listener
		// that is created afterwards.
		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener =
				new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
		// 書き込みのタイムアウトを設定
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// On timeout the listener is detached so a late reply is ignored, progress is
				// hidden and failure is reported.
				if (msg.what == 1) {
					watchFeaturesService.removeListener(listener[0]);
					showProgress(false);
					showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
		// 値書き込み完了の通知を受けとる
		listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
					@Override
					public void onWriteSettingForBLE(
							final int status, boolean fromCallback) {
						// The listener is removed on the first reply, and the reply is then
						// handled on the UI thread.
						watchFeaturesService.removeListener(this);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Acts only while the timeout is pending, so a reply that comes
								// after the error dialog is dropped.
								if (handler.hasMessages(1)) {
									handler.removeMessages(1);
									showProgress(false);
									if (status == BluetoothGatt.GATT_SUCCESS) {
										// The written copy becomes the current array only after
										// the watch confirms the write, so a failed write leaves
										// the shown selection unchanged.
										mBLEValue = bleValue;
										updateBleSettingLayout();
										setResult(bleValue);
										showWriteSuccessDialog();
									} else {
										showWriteErrorDialog(status);
									}
								}
							}
						});
					}
				};
		watchFeaturesService.addListener(listener[0]);
		// 書き込み要求
		watchFeaturesService.writeCasioSettingForBLE(bleValue);
	}

	private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(Log.Tag.USER, "onClick " + v);
			int notifySetting = 0;
			// Uses the same codes as updateBleSettingLayout: display only 0, tone 1, vibration 2,
			// tone plus vibration 3. Other views are ignored.
			switch (v.getId()) {
			case R.id.checkedtext_display_only:
				notifySetting = 0;
				break;
			case R.id.checkedtext_vibration:
				notifySetting = 2;
				break;
			case R.id.checkedtext_tone:
				notifySetting = 1;
				break;
			case R.id.checkedtext_tone_and_vibration:
				notifySetting = 3;
				break;
			default:
				return;
			}
			// Works on a copy so that mBLEValue still matches the watch until the write succeeds.
			byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
			bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForSNS(bleValue, notifySetting);
			requestWriteWFSforBLE(bleValue);
		}
	};


	/**
	 * Resultを設定する。
	 *
	 * @param bleValue
	 *            BLE値
	 */
	private void setResult(byte[] bleValue) {
		// Puts the array under the same extra key the settings screen reads and sets RESULT_OK.
		Intent extras = new Intent();
		extras.putExtra(SnsActivity.EXTRA_BLE_VALUE, bleValue);
		setResult(RESULT_OK, extras);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_twitter:
				startTwitterActivity();
				break;
			case R.id.layout_facebook:
				startFacebookActivity();
				break;
			}
		}
	};

}
