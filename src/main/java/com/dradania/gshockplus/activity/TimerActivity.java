package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.NumberPicker.OnValueChangeListener;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Locale;

/**
 * Timer screen.
 *
 */
public class TimerActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

	/**
	 * This number matches no case in the dialog callbacks, so such dialogs never finish the
	 * screen.
	 */
	private static final int DEFAULT_DIALOG_NO = 0;

	/** DialogNo of read error */
	private static final int READ_ERROR_DIALOG_NO = 1;

	/**
	 * Hour offset of Setting for Timer value.
	 */
	private static final int HOUR_OFFSET_SETTING_FOR_TIMER_VALUE = 0;

	/**
	 * Minutes offset of Setting for Timer value.
	 */
	private static final int MINUTE_OFFSET_SETTING_FOR_TIMER_VALUE = 1;

	/**
	 * Seconds offset of Setting for Timer value.
	 */
	private static final int SECOND_OFFSET_SETTING_FOR_TIMER_VALUE = 2;

	/**
	 * State offset of Setting for Timer value.
	 */
	private static final int STATE_OFFSET_SETTING_FOR_TIMER_VALUE = 6;

	/**
	 * Mask that clears the low two bits of the TMR1 state.
	 *
	 * 0b11111100
	 */
	private static final byte RESET_TMR1_ON_STATE = (byte) 0xFC;

	/**
	 * Request Timeout in ms.
	 */
	private static final int REQUEST_TIMEOUT = 20000;

	/**
	 * Minimum value of NumberPicker(Hour).
	 */
	private static final int HOUR_MIN_VALUE = 0;

	/**
	 * Maximum value of NumberPicker(Hour).
	 */
	private static final int HOUR_MAX_VALUE = 99;

	/**
	 * Minimum value of NumberPicker(Minute).
	 */
	private static final int MINUTE_MIN_VALUE = 0;

	/**
	 * Maximum value of NumberPicker(Minute).
	 */
	private static final int MINUTE_MAX_VALUE = 59;

	/**
	 * Minimum value of NumberPicker(Second).
	 */
	private static final int SECOND_MIN_VALUE = 0;

	/**
	 * Maximum value of NumberPicker(Second).
	 */
	private static final int SECOND_MAX_VALUE = 59;

	/** Setting for Timer value read from the watch. */
	private byte[] mSettingForTimerValue = null;

	/** Flag: is changed. */
	private boolean mIsChanged = false;

	/** NumberPicker(Hour). */
	private NumberPicker mHourPicker = null;

	/** NumberPicker(Minute). */
	private NumberPicker mMinutePicker = null;

	/** NumberPicker(Second). */
	private NumberPicker mSecondPicker = null;

	public TimerActivity() {
		super(ScreenType.TIMER);
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);

		mHourPicker = (NumberPicker) findViewById(R.id.numberpicker_hour);
		mHourPicker.setMinValue(HOUR_MIN_VALUE);
		mHourPicker.setMaxValue(HOUR_MAX_VALUE);
		mHourPicker.setOnValueChangedListener(mOnValueChangeListener);
		updatePickerView(mHourPicker);

		mMinutePicker = (NumberPicker) findViewById(R.id.numberpicker_minute);
		mMinutePicker.setMinValue(MINUTE_MIN_VALUE);
		mMinutePicker.setMaxValue(MINUTE_MAX_VALUE);
		mMinutePicker.setOnValueChangedListener(mOnValueChangeListener);
		updatePickerView(mMinutePicker);
		mMinutePicker.setFormatter(mFormatter);

		mSecondPicker = (NumberPicker) findViewById(R.id.numberpicker_second);
		mSecondPicker.setMinValue(SECOND_MIN_VALUE);
		mSecondPicker.setMaxValue(SECOND_MAX_VALUE);
		mSecondPicker.setOnValueChangedListener(mOnValueChangeListener);
		updatePickerView(mSecondPicker);
		mSecondPicker.setFormatter(mFormatter);

		findViewById(R.id.button_done).setOnClickListener(mOnClickListener);

		// Progress stays visible until the read succeeds, fails or times out.
		showProgress(true);
	}

	/** {@inheritDoc} */
	@Override
	protected void onServiceConnected(final GattClientService aService) {
		// The read starts only once the service is bound, not in onCreate.
		requestReadWFSforTMR(aService);
	}

	/**
	 * {@inheritDoc}
	 * Only the read error dialog finishes this screen.
	 */
	@Override
	public void onClickPositiveButton(final int aDialogNo) {
		switch(aDialogNo) {
			case READ_ERROR_DIALOG_NO:
				finish();
				break;
			default: break;
		}
	}

	/**
	 * {@inheritDoc}
	 * Only the read error dialog finishes this screen.
	 */
	@Override
	public void onDismiss(final int aDialogNo) {
		switch(aDialogNo) {
			case READ_ERROR_DIALOG_NO:
				finish();
				break;
			default: break;
		}
	}

	/** {@inheritDoc}
	 * If connected and value has changed, show dialogue of the <code>Set Watch</code>.
	 * */
	@Override
	public void finish() {
		// The prompt appears only while connected. Otherwise the screen closes and unsaved picker
		// values are lost.
		GattClientService service = getGattClientService();
		if (service != null && service.getConnectionState() ==
				GattClientService.ConnectionState.CONNECTED) {
			if (mIsChanged) {
				showSetWatchAlertDialog(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						switch (v.getId()) {
							case R.id.button_set:
								onClickDone();
								return;
							case R.id.button_destruct:
								// This calls the base finish directly; calling this class's finish
								// would show the dialog again.
								TimerActivity.super.finish();
								return;
							default:
								return;
						}
					}
				});
			} else {
				super.finish();
			}
		} else {
			super.finish();
		}
	}

	/**
	 * Update settingForTimer value.
	 */
	private void updateSettingForTimerValue() {
		if (mSettingForTimerValue != null) {
			// Picker ranges are at most 0 to 99, so each value fits in a byte.
			mSettingForTimerValue[HOUR_OFFSET_SETTING_FOR_TIMER_VALUE] = (byte) mHourPicker.getValue();
			mSettingForTimerValue[MINUTE_OFFSET_SETTING_FOR_TIMER_VALUE] = (byte) mMinutePicker.getValue();
			mSettingForTimerValue[SECOND_OFFSET_SETTING_FOR_TIMER_VALUE] = (byte) mSecondPicker.getValue();
		}
	}

	/**
	 * Process when Done button has been clicked.
	 */
	private void onClickDone() {
		// The buffer is updated only here and after a read, so the pickers must be copied in
		// before the write.
		updateSettingForTimerValue();
		requestWriteWFSforTMR();
	}

	/**
	 * Process of request Read SettingForTMR.
	 * @param aService the GattClientService
	 */
	private void requestReadWFSforTMR(final GattClientService aService) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforTMR");

		final RemoteCasioWatchFeaturesService service = aService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestReadWFSforTMR() not found Watch Features Service.");
			showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener =
				new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];

		// Request timeout.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message aMessage) {
				if (aMessage.what == 1) {
					service.removeListener(listener[0]);
					showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
        };
        // Timeout is 20000 ms, that is 20 s; message 1 is the only one this handler acts on.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForTMR(final int aStatus, final byte[] aValue) {
				// The listener removes itself on its first callback, so it handles exactly one
				// response.
				service.removeListener(this);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A pending timeout message means the watch answered in time. Once the
						// timeout has fired the message is gone, so a late answer is dropped and
						// only one of error or result is reported.
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
							if (aStatus == BluetoothGatt.GATT_SUCCESS) {
								showProgress(false);

								// check data.
								mSettingForTimerValue = aValue;
								// The state bits are cleared in the stored buffer, so every later
								// write sends them cleared. The received array is kept and changed
								// in place; no copy is made.
								mSettingForTimerValue[STATE_OFFSET_SETTING_FOR_TIMER_VALUE] &= RESET_TMR1_ON_STATE;
								byte hour = mSettingForTimerValue[HOUR_OFFSET_SETTING_FOR_TIMER_VALUE];
								byte minute = mSettingForTimerValue[MINUTE_OFFSET_SETTING_FOR_TIMER_VALUE];
								byte second = mSettingForTimerValue[SECOND_OFFSET_SETTING_FOR_TIMER_VALUE];

								// The bytes are signed, so raw values above 127 read as negative.
								// Any value outside the picker range falls back to the minimum;
								// for example, 0x80 reads as -128 and shows as 0.
								mHourPicker.setValue(hour < HOUR_MIN_VALUE || hour > HOUR_MAX_VALUE ? HOUR_MIN_VALUE : hour);
								mMinutePicker.setValue(minute < MINUTE_MIN_VALUE || minute > MINUTE_MAX_VALUE ? MINUTE_MIN_VALUE : minute);
								mSecondPicker.setValue(second < SECOND_MIN_VALUE || second > SECOND_MAX_VALUE ? SECOND_MIN_VALUE : second);

								// The sanitised picker values are written back into the buffer, so
								// it matches the screen before anything is written.
								updateSettingForTimerValue();
								// Loading values does not count as a user change.
								mIsChanged = false;
							} else {
								showReadErrorDialog(aStatus);
							}
						}
					}
				});
			}
		});

        // The listener is registered before the read is sent, so an early response is not missed.
        service.readCasioSettingForTMR();
	}

	/**
	 * show error dialog, invoked when fail to read characteristic.
	 * @param aStatus Gatt status
	 */
	private void showReadErrorDialog(final int aStatus) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				// The read error number makes both dialog callbacks close the screen.
				showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
			}
		});
	}

	/**
	 * Send the write command to watch features service.
	 */
	private void requestWriteWFSforTMR() {
		Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforTMR");

		GattClientService aService = getGattClientService();
		if (aService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforTMR() not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		final RemoteCasioWatchFeaturesService service = aService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforTMR() not found Watch Features Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		showProgress(true);

		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener =
				new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];

		// Request timeout.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message aMessage) {
				if (aMessage.what == 1) {
					service.removeListener(listener[0]);
					showProgress(false);
					showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForTMR(final int aStatus) {
				service.removeListener(this);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
							showProgress(false);
							if (aStatus == BluetoothGatt.GATT_SUCCESS) {
								// Clearing the flag lets a later finish close without prompting.
								mIsChanged = false;
								showWriteSuccessDialog();
							} else {
								showWriteErrorDialog(aStatus);
							}
						}
					}
				});
			}
		});
		// This runs after the listener is added, for the same reason as the read.
		service.writeCasioSettingForTMR(mSettingForTimerValue);
	}

	/**
	 * show error dialog, invoked when fail to write characteristic.
	 * @param aStatus GATT write status
	 */
	private void showWriteErrorDialog(final int aStatus) {
		// The default number matches no callback case, so closing this dialog keeps the screen
		// open.
		showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
	}

	/**
	 * show success dialog, invoked when to write characteristic success.
	 */
	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

	/**
	 * Marks the setting as changed when a picker value changes.
	 */
	private final OnValueChangeListener mOnValueChangeListener = new OnValueChangeListener() {
		@Override
		public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
			// Any movement marks a change, even if the picker returns to its loaded value.
			mIsChanged = true;
		}
	};

	/**
	 * Click listener for the Done button.
	 */
	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.button_done:
					onClickDone();
					return;
				default:
					return;
			}
		}
	};

	/**
	 * Two-digit formatter for the minute and second pickers.
	 */
	private final Formatter mFormatter = new Formatter() {
		// Gives two digits, for example 5 becomes "05". The hour picker has no formatter and shows
		// plain numbers.
		private static final String FORMAT = "%02d";
		@Override
		public String format(int value) {
			return String.format(Locale.getDefault(), FORMAT, value);
		}
	};
}
