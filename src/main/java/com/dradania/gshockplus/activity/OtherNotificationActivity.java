/*
 * Edits the alert type for "other" notifications inside a BLE settings byte array passed in by the
 * caller. onCreate keeps the array and checks the matching row, but the row listeners are attached
 * only after the GATT service connects. A tap writes a modified copy through the watch features
 * service, and a write listener races a 20-second timeout message. Whichever runs first removes
 * the listener and shows the dialog. On success the copy becomes the current array and is returned
 * to the caller under EXTRA_BLE_VALUE.
 */
package com.dradania.gshockplus.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * その他通知画面.
 */
public class OtherNotificationActivity extends GshockplusActivityBase {

	/**
	 * BLE Value Intent Extra key.
	 */
	public static final String EXTRA_BLE_VALUE = "extra_ble_value";

	/**
	 * This dialog number is passed to the shared dialog helpers by the one-argument wrappers
	 * below.
	 */
	private static final int DEFAULT_DIALOG_NO = 0;

	/**
	 * The timeout is in milliseconds: 20 * 1000 = 20,000 ms, or 20 seconds.
	 */
	private static final int REQUEST_TIMEOUT = 20 * 1000;

	/**
	 * This is the settings array currently shown; it is replaced only after the watch confirms a
	 * write.
	 */
	private byte[] mBLEValue;

	/**
	 * コンストラクター.
	 */
	public OtherNotificationActivity() {
		super(ScreenType.OTHER_NOTIFICATION);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);
		// Without a settings array there is nothing to show or edit.
		if (mBLEValue == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_other_notification);
		updateBleSettingLayout();
		CheckedTextView tone_and_vibration = (CheckedTextView) findViewById(R.id.checkedtext_tone_and_vibration);
		// The combined label is built at runtime from two strings, for example tone text + "+" +
		// vibration text.
		tone_and_vibration.setText(getString(R.string.tone) + "+" + getString(R.string.vibration));
	}

	@Override
	protected void onServiceConnected(final GattClientService service) {
		// The listeners are attached only here, so taps made before the service binds do nothing.
		findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);
	}

	private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Log.d(Log.Tag.USER, "onClick " + v);

			// 0:表示のみ 1:トーン 2:バイブレーション 3:トーン+バイブレーション
			int alertType;
			// The alert codes follow the comment above, not the on-screen order: tone is 1 and
			// vibration is 2, even though the vibration row is listed first.
			switch (v.getId()) {
				case R.id.checkedtext_display_only:
					alertType = 0;
					break;

				case R.id.checkedtext_tone:
					alertType = 1;
					break;

				case R.id.checkedtext_vibration:
					alertType = 2;
					break;

				case R.id.checkedtext_tone_and_vibration:
					alertType = 3;
					break;

				default:
					// An unrecognised view sends nothing to the watch.
					return;
			}

			// The work is done on a copy, so mBLEValue keeps the confirmed setting if the write
			// fails or times out.
			byte[] ble = Arrays.copyOf(mBLEValue, mBLEValue.length);
			byte[] bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForOthers(ble, alertType);
			requestWriteWFSforBLE(bleValue);
		}
	};

	private void updateBleSettingLayout() {
		// The alert code read from the array is turned back into a row id. Any code outside 0–3
		// becomes -1, so no row is checked.
		int checkId = RemoteCasioWatchFeaturesService.getBLEAlertForOthers(mBLEValue);

		final int[] layouts = new int[] {
				R.id.checkedtext_display_only,
				R.id.checkedtext_vibration,
				R.id.checkedtext_tone,
				R.id.checkedtext_tone_and_vibration
		};

		switch (checkId) {
			case 0:
				checkId = R.id.checkedtext_display_only;
				break;

			case 1:
				checkId = R.id.checkedtext_tone;
				break;

			case 2:
				checkId = R.id.checkedtext_vibration;
				break;

			case 3:
				checkId = R.id.checkedtext_tone_and_vibration;
				break;

			default:
				checkId = -1;
				break;
		}

		for (final int layout : layouts) {
			CheckedTextView checkedText = (CheckedTextView) findViewById(layout);
			checkedText.setChecked(layout == checkId);
		}
	}

	private void showWriteErrorDialog(final int totalStatus) {
		showWriteErrorDialog(totalStatus, DEFAULT_DIALOG_NO);
	}

	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

	/**
	 * If the service or its watch features service is missing, an error dialog reports
	 * GATT_REQUEST_NOT_SUPPORTED and no progress is shown.
	 */
	private void requestWriteWFSforBLE(final byte[] aBleValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

		GattClientService service = getGattClientService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		final RemoteCasioWatchFeaturesService watchFeaturesService = service.getCasioWatchFeaturesService();
		if (watchFeaturesService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found Watch Features Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		showProgress(true);

		// タイムアウト設定
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				// A message with what 1 is the timeout and carries the listener in obj. Handling
				// it unregisters the listener, so a reply that arrives later is not delivered to
				// it.
				if (msg.what == 1) {
					watchFeaturesService.removeListener((RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
					showProgress(false);
					showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};

		// リスナ追加
		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForBLE(final int aStatus, final boolean aFromCallback) {
				// The listener unregisters itself first, so each write is handled only once.
				watchFeaturesService.removeListener(this);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the timeout message is no longer pending, the timeout already fired
						// and showed an error, so this late result is dropped. Removing the
						// message otherwise stops the timeout from firing.
						if (!handler.hasMessages(1)) {
							return;
						}
						handler.removeMessages(1);
						showProgress(false);

						if (aStatus == BluetoothGatt.GATT_SUCCESS) {
							// Only on success does the written copy become the current value,
							// which the refreshed rows then show.
							mBLEValue = aBleValue;
							updateBleSettingLayout();
							setResult(aBleValue);
							showWriteSuccessDialog();
						} else {
							showWriteErrorDialog(aStatus);
						}
					}
				});
			}
		};
		// The listener is registered and the timeout is queued before the write starts, so even a
		// fast callback finds the message pending.
		watchFeaturesService.addListener(listener);
		handler.sendMessageDelayed(handler.obtainMessage(1, listener), REQUEST_TIMEOUT);

		watchFeaturesService.writeCasioSettingForBLE(aBleValue);
	}

	/**
	 * The caller receives the new array under the same key it used to pass the original.
	 */
	private void setResult(final byte[] aBleValue) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_BLE_VALUE, aBleValue);
		setResult(Activity.RESULT_OK, intent);
	}

}
