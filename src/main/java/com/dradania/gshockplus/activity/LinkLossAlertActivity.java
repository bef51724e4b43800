/*
 * Lets the user pick how the watch alerts when the link is lost (silent, vibration or alert),
 * starting from the level saved in preferences. The chosen level is written to the connected
 * watch's link loss service over BLE. The option listeners are attached only in
 * onServiceConnected. The choice is saved to preferences only after the watch confirms the write.
 * Leaving with an unwritten change while connected first asks whether to write it or discard it.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteLinkLossService;
import com.dradania.gshockplus.ble.common.BleConstants.AlertLevel;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public final class LinkLossAlertActivity extends GshockplusActivityBase {

	/**
	 * This is the time in milliseconds to wait for the write callback before the handler reports
	 * the request as failed.
	 */
	private static final int REQUEST_TIMEOUT = 20000;
	private static final int DEFAULT_DIALOG_NO = 0;

	private AlertLevel	mSelectedAlertLevel;
	/**
	 * Any option click sets this flag, and only a successful write clears it. finish() reads it to
	 * decide whether to prompt before closing.
	 */
	private boolean		mIsChanged = false;

	public LinkLossAlertActivity() {
		super(ScreenType.LINK_LOSS_ALERT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_link_loss_alert);

		// Any stored level other than MILD_ALERT or HIGH_ALERT is shown as silent.
		mSelectedAlertLevel = GshockplusPrefs.getLinkLossAlertLevel(this.getApplicationContext());

		if (mSelectedAlertLevel == AlertLevel.MILD_ALERT) {
			setCheckedTextView(R.id.checkedtext_link_loss_vibration);
		} else if (mSelectedAlertLevel == AlertLevel.HIGH_ALERT) {
			setCheckedTextView(R.id.checkedtext_link_loss_alert);
		} else {
			setCheckedTextView(R.id.checkedtext_link_loss_silent);
		}
	}

	@Override
	protected void onServiceConnected(GattClientService clientService) {

		// Until these listeners are set, taps on the options and the done button do nothing.
		CheckedTextView ctvSilent = (CheckedTextView)findViewById(R.id.checkedtext_link_loss_silent);
		ctvSilent.setOnClickListener(mOnClickListener);

		CheckedTextView ctvVibration = (CheckedTextView)findViewById(R.id.checkedtext_link_loss_vibration);
		ctvVibration.setOnClickListener(mOnClickListener);

		CheckedTextView ctvAlert = (CheckedTextView)findViewById(R.id.checkedtext_link_loss_alert);
		ctvAlert.setOnClickListener(mOnClickListener);

		View btnDone = findViewById(R.id.button_done);
		btnDone.setOnClickListener(mOnClickListener);

		//GBA-400 has no vibration, so hide that option.
		if (getConnectedDeviceType() == GshockplusUtil.DeviceType.GMIX_GBA_400) {
			findViewById(R.id.divider_link_loss_alert).setVisibility(View.GONE);
			findViewById(R.id.checkedtext_link_loss_vibration).setVisibility(View.GONE);

			// A saved vibration level is downgraded here in memory only. mIsChanged stays false,
			// so the stored preference keeps MILD_ALERT unless a write later succeeds.
			if (mSelectedAlertLevel == AlertLevel.MILD_ALERT) {
				mSelectedAlertLevel = AlertLevel.NO_ALERT;
				setCheckedTextView(R.id.checkedtext_link_loss_silent);
			}
		}
	}

	@Override
	public void finish() {
		GattClientService clientService = getGattClientService();
		// With no service or no live connection nothing can be written, so the screen closes
		// without prompting.
		if (clientService == null
				|| clientService.getConnectionState() != GattClientService.ConnectionState.CONNECTED) {
			//finish() only
			super.finish();

			return;
		}

		if (mIsChanged) {
			// The set button writes the level and keeps the screen open to show the result. The
			// destruct button closes and drops the change. Any other id does nothing.
			showSetWatchAlertDialog(new View.OnClickListener() {

				@Override
					public void onClick(View v) {
					switch(v.getId()) {
						case R.id.button_set:
							requestWriteLlsAlertLevel();
							break;

						case R.id.button_destruct:
							//finish()
							LinkLossAlertActivity.super.finish();
							break;

						default:
							break;
					}
				}
			});
		} else {
			super.finish();
		}
	}

	/*
	 * Listeners
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.button_done) {
				requestWriteLlsAlertLevel();
			} else {
				// Any clicked id other than vibration or alert maps to NO_ALERT.
				setCheckedTextView(id);

				if(id == R.id.checkedtext_link_loss_vibration) {
					mSelectedAlertLevel = AlertLevel.MILD_ALERT;
				} else if(id == R.id.checkedtext_link_loss_alert) {
					mSelectedAlertLevel = AlertLevel.HIGH_ALERT;
				} else {
					mSelectedAlertLevel = AlertLevel.NO_ALERT;
				}

				mIsChanged = true;
			}
		}
	};

	/**
	 * Checks only the view whose id matches and unchecks the other two. An id outside these three
	 * leaves all of them unchecked.
	 */
	private void setCheckedTextView(int id) {
		final int[] IDS_ALL = {
			R.id.checkedtext_link_loss_silent,
			R.id.checkedtext_link_loss_vibration,
			R.id.checkedtext_link_loss_alert
		};

		CheckedTextView checkedTextView;

		for (int itemId : IDS_ALL) {
			checkedTextView = (CheckedTextView)findViewById(itemId);
			checkedTextView.setChecked(itemId == id);
		}
	}

	/*
	 * BLE
	 */
	private void requestWriteLlsAlertLevel() {
		// The outcome comes either from the listener callback or from the timeout message,
		// whichever arrives first. Both paths hide the progress indicator.
		Log.d(Log.Tag.BLUETOOTH, "start requestWriteLlsAlertLevel");

		GattClientService clientService = getGattClientService();
		if (clientService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteLlsAlertLevel() not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		RemoteLinkLossService llsInterface = clientService.getLinkLossService();
		if (llsInterface == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteLlsAlertLevel() not found Link Loss Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		//show progress dialog
		showProgress(true);

		final RemoteLinkLossService remoteLinkLossService = llsInterface;

		// The one-element array lets the handler, which is created first, reach the listener later
		// so it can remove it when the timeout fires.
		final RemoteLinkLossService.IRemoteLinkLossServiceListener[] listener = new RemoteLinkLossService.IRemoteLinkLossServiceListener[1];
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 1: {
						remoteLinkLossService.removeListener(listener[0]);
						showProgress(false);
						showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
						break;
					}
					default:
						break;
				}
			}
		};

		// The timeout is posted before the listener is added and the write is started, so even an
		// immediate callback finds the message still pending.
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		remoteLinkLossService.addListener(listener[0] = new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
			public void onWriteAlertLevel(final int status, boolean fromCallback) {
				remoteLinkLossService.removeListener(this);
				runOnUiThread(new Runnable() {
					public void run() {
						// The pending message works as a once-only flag. If the timeout has
						// already fired, a late result is ignored; otherwise removing the message
						// cancels the timeout error.
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
							showProgress(false);
							if (status == BluetoothGatt.GATT_SUCCESS) {
								// On any non-success status the stored level stays unchanged and
								// mIsChanged stays true.
								GshockplusPrefs.setLinkLossAlertLevel(getApplicationContext(), mSelectedAlertLevel);
								mIsChanged = false;
								showWriteSuccessDialog();
							} else {
								showWriteErrorDialog(status);
							}
						}
					}
				});
			}
		});
		remoteLinkLossService.writeAlertLevel(mSelectedAlertLevel);
	}

	/*
	 * Dialog Functions
	 */
	private void showWriteErrorDialog(int errorCode) {
		// Every dialog on this screen uses dialog number 0.
		showWriteErrorDialog(errorCode, DEFAULT_DIALOG_NO);
	}

	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}
}
