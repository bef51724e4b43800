/*
 * Settings screen for incoming-mail alerts. It saves the mail-alert and contact-filtering switches
 * to preferences, shows the mail check interval, and lists mail accounts together with an SMS row
 * and at most one carrier-mail row. When it is started with a watch setting byte array, it also
 * lets the user pick how the watch alerts (display only, tone, vibration, or tone plus vibration)
 * and writes that choice over BLE. Once the GATT client service connects, it wires those alert
 * options, subscribes to mail server state to drive the reload or progress icon, and adds the SMS
 * and carrier rows. A BLE write races a 20-second Handler timeout against the write callback, and
 * the latest byte array is returned to the caller in the result intent.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.docomo.DocomoMailServer;
import com.dradania.gshockplus.email.MailServer;
import com.dradania.gshockplus.kddi.AuMailServer;
import com.dradania.gshockplus.softbank.SoftBankMailServer;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Arrays;
import java.util.List;

public class MailActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback {
	/**
	 * The carrier rows are mutually exclusive; onServiceConnected picks the first enabled server,
	 * checking docomo, then au, then SoftBank.
	 */
	private enum CarrierMail {
		DOCOMO, AU, SOFTBANK
	}

	/**
	 * The same key carries the watch setting bytes in the starting intent and in the result
	 * intent.
	 */
	public final static String EXTRA_BLE_VALUE = "extra_ble_value";

	/**
	 * Holds the watch alert setting bytes; it is null when the intent had no such extra, and in
	 * that case the notify options are hidden.
	 */
	private byte[] mBLEValue;

	private AccountListAdapter mAccountListAdapter;
	/**
	 * Set only between onServiceConnected and onServiceDisconnected; updateRenewButtonOnTitlebar
	 * treats null as no server and hides the icon.
	 */
	private MailServer mMailServer = null;

	private static final int REQUEST_CODE_INTERVAL = 1;
	private static final int REQUEST_CODE_ACCOUNT = 2;

	/**
	 * Timeout for a BLE setting write, in milliseconds (20 seconds).
	 */
	private static final int REQUEST_TIMEOUT = 20000;
	private static final int DIALOG_NUMBER_DOCOMO_MAIL = 1;
	/**
	 * Dialog number passed for success and error dialogs; onClickPositiveButton takes no action
	 * for it.
	 */
	private static final int DEFAULT_DIALOG_NO = 0;

	public MailActivity() {
		super(ScreenType.MAIL);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mBLEValue = intent.getByteArrayExtra(EXTRA_BLE_VALUE);

		setContentView(R.layout.activity_mail);

		// Without watch bytes there is nothing to show or write, so the whole alert-option block
		// is hidden.
		if (mBLEValue == null) {
			findViewById(R.id.layout_notify_option).setVisibility(View.GONE);
		} else {
			updateBleSettingLayout();
		}

		// サーバーからのメール着信通知の有効無効の取得
		boolean isEnabledMailAlert = GshockplusPrefs.isEnabledIncomingMailAlertNotification(this);
		Switch swtIsEnabledMail = (Switch) findViewById(R.id.switch_mail_setting);
		swtIsEnabledMail.setChecked(isEnabledMailAlert);
		swtIsEnabledMail.setOnCheckedChangeListener(mOnCheckedChangeListener);

		Switch swtFiteringContacts = (Switch) findViewById(R.id.switch_filtering_contacts);
		swtFiteringContacts.setChecked(GshockplusPrefs.isEnabledMailFilteringContacts(this));
		swtFiteringContacts.setOnCheckedChangeListener(mOnCheckedChangeListener);

		findViewById(R.id.layout_interval).setOnClickListener(mOnClickListener);
		setIntervalText();

		// The options block is visible only while mail alerts are on; the switch listener applies
		// the same rule on every toggle.
		findViewById(R.id.layout_option).setVisibility(isEnabledMailAlert ? View.VISIBLE : View.GONE);

		LinearLayout layoutBody = (LinearLayout) findViewById(R.id.layout_accounts);
		mAccountListAdapter = new AccountListAdapter(layoutBody);

		// The service is not connected yet, so this first build has no SMS or carrier row, only
		// stored accounts and the add row. mMailServer is still null, so the title bar icon is
		// removed.
		mAccountListAdapter.notifyDataSetChanged();
		((CheckedTextView) findViewById(R.id.checkedtext_tone_and_vibration)).setText(getString(R.string.tone) + "+"
				+ getString(R.string.vibration));
	}

	@Override
	protected void onServiceConnected(GattClientService service) {
		// Listeners for the alert options are attached only here, because a write needs the
		// connected service.
		findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);

		// The listener added here is removed in onServiceDisconnected.
		mMailServer = service.getMailServer();
		mMailServer.addListener(mOnStateChangedListener);
		updateRenewButtonOnTitlebar();

		// Order matters: the SMS row is set to position 0 first, so the next
		// setSupportedCarrierMail call puts the carrier row at 0 + 1 = 1.
		mAccountListAdapter.setEnabledSms(true);
		DocomoMailServer docomoServer = service.getDocomoMailServer();
		AuMailServer auServer = service.getAuMailServer();
		SoftBankMailServer softBankServer = service.getSoftBankMailServer();
		if (docomoServer != null && docomoServer.isEnabled()) {
			mAccountListAdapter.setSupportedCarrierMail(CarrierMail.DOCOMO);
		} else if (auServer != null && auServer.isEnabled()) {
			mAccountListAdapter.setSupportedCarrierMail(CarrierMail.AU);
		} else if (softBankServer != null && softBankServer.isEnabled()) {
			mAccountListAdapter.setSupportedCarrierMail(CarrierMail.SOFTBANK);
		}
		// Rebuilds the list so that the SMS and carrier rows now appear and the maximum count
		// grows to include them.
		mAccountListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onServiceDisconnected(GattClientService service) {
		mMailServer.removeListener(mOnStateChangedListener);
		mMailServer = null;
	}

	private void setIntervalText() {
		((TextView) findViewById(R.id.text_interval_value)).setText(IntervalActivity.getIntervalStr(this,
				GshockplusPrefs.getInterval(this, "mail_interval")));
	}

	/**
	 * Maps the watch value to one checked option. Value 1 is tone and value 2 is vibration, which
	 * is the reverse of their order in layoutIds.
	 */
	private void updateBleSettingLayout() {
		int setting = RemoteCasioWatchFeaturesService.getBLEAlertForMail(mBLEValue);
		int[] layoutIds = { R.id.checkedtext_display_only, R.id.checkedtext_vibration, R.id.checkedtext_tone,
				R.id.checkedtext_tone_and_vibration };

		int checkedLayoutId = R.id.checkedtext_display_only;
		switch (setting) {
		case 0:
			checkedLayoutId = R.id.checkedtext_display_only;
			break;
		case 1:
			checkedLayoutId = R.id.checkedtext_tone;
			break;
		case 2:
			checkedLayoutId = R.id.checkedtext_vibration;
			break;
		case 3:
			checkedLayoutId = R.id.checkedtext_tone_and_vibration;
			break;
		default:
			// unknown setting: nothing is checked
			checkedLayoutId = -1;
			break;
		}

		// At most one option ends up checked; for an unknown value none is checked.
		for (int id : layoutIds) {
			CheckedTextView cText = (CheckedTextView) findViewById(id);
			cText.setChecked(id == checkedLayoutId);
		}
	}

	/**
	 * The icon is shown only when the mail switch is on, at least one account is enabled, and a
	 * server is bound. The WAIT state shows the reload icon, CHECKING shows a progress icon, and
	 * any other state shows nothing.
	 */
	private void updateRenewButtonOnTitlebar() {

		boolean isEnableMailSetting = ((Switch) findViewById(R.id.switch_mail_setting)).isChecked();
		boolean hasEnabledAccuount = mAccountListAdapter.hasEnabledAccount();

		if (!isEnableMailSetting || !hasEnabledAccuount || mMailServer == null) {
			removeActonBarMenuIcon();
			return;
		}

		switch (mMailServer.getState()) {
		case WAIT:
			setActonBarMenuIcon(R.drawable.icn_reload_stated, R.string.receive_mail);
			break;

		case CHECKING:
			setActionBarProgressMenuIcon();
			break;

		default:
			removeActonBarMenuIcon();
			break;
		}
	}

	@Override
	protected void onClickedActionBarMenuIcon() {
		// The manual check is requested from the service through an intent action, not by calling
		// mMailServer directly.
		startService(new Intent("com.dradania.gshockplus.intent.action.REQUEST_MANUAL_MAIL_CHECK", null, this,
				GattClientService.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The resultCode is ignored; each child screen only triggers a refresh of what it may have
		// changed.
		if (requestCode == REQUEST_CODE_INTERVAL) {
			setIntervalText();
			return;
		} else if (requestCode == REQUEST_CODE_ACCOUNT) {
			mAccountListAdapter.notifyDataSetChanged();
			return;
		}
	}

	private void startMailIntervalActivity() {
		Intent intent = new Intent(this, IntervalActivity.class);
		intent.putExtra("extra_interval_pref_key", "mail_interval");
		startActivityForResultUnMultiple(intent, REQUEST_CODE_INTERVAL);
	}

	private void startMailAccountAddActivity() {
		Intent intent = new Intent(this, MailAccountActivity.class);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
	}

	private void startMailAccountEditActivity(String address) {
		Intent intent = new Intent(this, MailAccountActivity.class);
		intent.putExtra("extra_address", address);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
	}

	private void showWriteErrorDialog(int status) {
		showWriteErrorDialog(status, DEFAULT_DIALOG_NO);
	}

	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

	/**
	 * Writes the new bytes to the watch, showing progress until either the write callback or the
	 * timeout resolves the request; on success, mBLEValue and the result intent are updated.
	 */
	private void requestWriteWFSforBLE(final byte[] aBleValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

		GattClientService service = getGattClientService();
		if (service == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found GattClientService.");
			// A missing service or missing features service reports GATT_REQUEST_NOT_SUPPORTED
			// right away, before any progress indicator is shown.
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		final RemoteCasioWatchFeaturesService watchFeatureService = service.getCasioWatchFeaturesService();
		if (watchFeatureService == null) {
			Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found Watch Features Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		showProgress(true);

		// A one-element array lets the timeout Handler reach the listener, which is assigned after
		// the Handler is created.
		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
		// Message 1 is the timeout. When it fires, it detaches the listener, hides progress and
		// reports an error.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					watchFeatureService.removeListener(listener[0]);
					showProgress(false);
					showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};

		// The timeout is queued before the listener is added and the write is issued, so even a
		// very fast callback finds message 1 pending.
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
		watchFeatureService.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

			@Override
			public void onWriteSettingForBLE(final int aStatus, boolean aFromCallback) {

				// The listener removes itself, so it handles a single callback only.
				watchFeatureService.removeListener(this);

				MailActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Removing message 1 claims the outcome, so only one of the two paths ever
						// runs. For example, a callback arriving after 20 seconds finds no pending
						// message and is ignored.
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
							MailActivity.this.showProgress(false);
							if (aStatus == BluetoothGatt.GATT_SUCCESS) {
								// The new bytes are adopted only after a successful write, so the
								// screen and the result intent reflect what the watch accepted.
								mBLEValue = aBleValue;
								updateBleSettingLayout();
								setResult(aBleValue);
								showWriteSuccessDialog();
							} else {
								showWriteErrorDialog(aStatus);
							}
						}
					}
				});
			}
		});

		watchFeatureService.writeCasioSettingForBLE(aBleValue);
	}

	private final MailServer.IOnStateChangedListener mOnStateChangedListener = new MailServer.IOnStateChangedListener() {
		@Override
		public void onStateChanged(MailServer.State oldState) {
			// State changes may be reported off the UI thread, so the title bar update is posted
			// to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateRenewButtonOnTitlebar();
				}
			});
		}
	};

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(Log.Tag.USER, "onClick view=" + v);
			switch (v.getId()) {
			case R.id.layout_interval:
				startMailIntervalActivity();
				break;
			default:
				break;
			}
		}
	};

	private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(Log.Tag.USER, "onClick " + v);

			// This is the inverse of the mapping in updateBleSettingLayout: display only is 0,
			// tone is 1, vibration is 2, and both is 3.
			int setting = 0;
			switch (v.getId()) {
			case R.id.checkedtext_display_only:
				setting = 0;
				break;
			case R.id.checkedtext_tone:
				setting = 1;
				break;
			case R.id.checkedtext_vibration:
				setting = 2;
				break;
			case R.id.checkedtext_tone_and_vibration:
				setting = 3;
				break;
			default:
				return;
			}
			// The edit is made on a copy, so mBLEValue stays unchanged until requestWriteWFSforBLE
			// sees a successful write.
			final byte[] value = RemoteCasioWatchFeaturesService.setBLEAlertForMail(Arrays.copyOf(mBLEValue,
					mBLEValue.length), setting);

			requestWriteWFSforBLE(value);
		}
	};

	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.d(Log.Tag.USER, "onCheckedChanged " + buttonView + ", " + isChecked);

			switch (buttonView.getId()) {
			case R.id.switch_mail_setting:
				GshockplusPrefs.setEnabledIncomingMailAlertNotification(MailActivity.this, isChecked);
				findViewById(R.id.layout_option).setVisibility(isChecked ? View.VISIBLE : View.GONE);

				updateRenewButtonOnTitlebar();

				// Toggling the mail switch sets RESULT_OK with the current bytes, which may be
				// null, even when nothing was written to the watch.
				MailActivity.this.setResult(mBLEValue);

				break;
			case R.id.switch_filtering_contacts:
				GshockplusPrefs.setEnabledMailFilteringContacts(MailActivity.this, isChecked);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fills a plain LinearLayout by hand, with a divider after each row. The row order is the SMS
	 * row, the carrier row, stored accounts, then a trailing add row, capped by mMaxCount.
	 */
	private class AccountListAdapter {
		private final LayoutInflater mInflater;
		private final LinearLayout mAccountsView;
		private List<MailAccountInfo> mAccounts;

		private final GshockplusDBHelper mDbHelper;
		/**
		 * Recomputed on every notifyDataSetChanged call.
		 */
		private int mMaxCount = 0;

		/**
		 * A position of -1 means that row is absent; otherwise it is the row index.
		 */
		private int mSmsPosition = -1;
		private int mCarrierMailPosition = -1;
		private CarrierMail mSupportedCarrierMail = null;

		public AccountListAdapter(LinearLayout accountsView) {
			mAccountsView = accountsView;
			mInflater = LayoutInflater.from(MailActivity.this);
			mDbHelper = ((GshockplusApplication) getApplication()).getDBHelper();
			mAccounts = mDbHelper.getMailAccountDescriptionList();
		}

		public boolean hasEnabledAccount() {
			for (MailAccountInfo info : mAccounts) {
				if (info.isEnabled()) {
					return true;
				}
			}
			return false;
		}

		public void setEnabledSms(boolean isEnabled) {
			if (isEnabled) {
				mSmsPosition = 0;
			} else {
				mSmsPosition = -1;
			}
			// The carrier row always sits right after the SMS row. If SMS is disabled it moves to
			// -1 + 1 = 0.
			if (mSupportedCarrierMail != null) {
				mCarrierMailPosition = mSmsPosition + 1;
			}
		}

		public void setSupportedCarrierMail(CarrierMail mail) {
			mSupportedCarrierMail = mail;
			if (mSupportedCarrierMail == null) {
				mCarrierMailPosition = -1;
			} else {
				mCarrierMailPosition = mSmsPosition + 1;
			}
		}

		public void notifyDataSetChanged() {
			// Each special row raises the cap by one, so SMS and carrier rows never use up account
			// slots from the resource limit.
			mMaxCount = getResources().getInteger(R.integer.max_mail_account_size);
			if (0 <= mSmsPosition) {
				mMaxCount++;
			}
			if (0 <= mCarrierMailPosition) {
				mMaxCount++;
			}

			// The list is re-read from the database each time, so adds and edits made in the
			// account screen appear.
			mAccounts = mDbHelper.getMailAccountDescriptionList();

			mAccountsView.removeAllViews();
			for (int i = 0; i < getCount(); i++) {
				View account = getView(i);
				mAccountsView.addView(account);

				View border = getBorderView();
				mAccountsView.addView(border);
			}
			// Requests a layout pass on the content view after its children were replaced.
			findViewById(android.R.id.content).requestLayout();

			updateRenewButtonOnTitlebar();
		}

		/**
		 * Counts stored accounts plus the add row plus the special rows, capped at mMaxCount.
		 * Example: with a limit of 3 and both special rows, the cap is 5; with 3 accounts, 3+1+2=6
		 * is cut to 5, so the add row is dropped.
		 */
		public int getCount() {
			int result = mAccounts.size() + 1; // add a account

			if (0 <= mSmsPosition) {
				result++;
			}
			if (0 <= mCarrierMailPosition) {
				result++;
			}
			if (mMaxCount < result) {
				return mMaxCount;
			}

			return result;
		}

		/**
		 * Special rows and any index past the accounts return null. Index shifts by one for each
		 * special row present, so with both present, index 4 maps to account 2.
		 */
		public MailAccountInfo getItem(int i) {
			if (i == mSmsPosition) {
				return null;
			}
			if (i == mCarrierMailPosition) {
				return null;
			}
			if (0 <= mSmsPosition) {
				i--;
			}
			if (0 <= mCarrierMailPosition) {
				i--;
			}
			if ((0 <= i) && (i < mAccounts.size())) {
				return mAccounts.get(i);
			}
			return null;
		}

		public View getView(int i) {
			final MailAccountInfo info = getItem(i);
			if (i == mSmsPosition) {
				ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
				Switch switcher = (Switch) view.findViewById(R.id.switch_non_mail_account);
				switcher.setText(R.string.sms);
				boolean isEnabled = GshockplusPrefs.isEnabledSmsAlertNotification(MailActivity.this);
				switcher.setChecked(isEnabled);
				switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						GshockplusPrefs.setEnabledSmsAlertNotification(MailActivity.this, isChecked);

					}
				});
				return view;
			}
			// A carrier row is built only for the selected carrier and only at
			// mCarrierMailPosition.
			if (mSupportedCarrierMail == CarrierMail.DOCOMO && i == mCarrierMailPosition) {
				ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
				Switch switcher = (Switch) view.findViewById(R.id.switch_non_mail_account);
				switcher.setText(R.string.docomo_mail);
				boolean isEnabled = GshockplusPrefs.isEnabledDocomoMailAlertNotification(MailActivity.this);
				switcher.setChecked(isEnabled);
				switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Turning docomo on needs confirmation: the switch is reset to off and the
						// dialog is shown. The preference is set only in onClickPositiveButton,
						// whose rebuild then shows the switch as on.
						if (isChecked) {
							boolean isEnabled = GshockplusPrefs.isEnabledDocomoMailAlertNotification(getActivity());
							if (!isEnabled) {
								buttonView.setChecked(false);
								showDialog(R.string.docomo_mail_message, true, DIALOG_NUMBER_DOCOMO_MAIL);
							}
						} else {
							GshockplusPrefs.setEnabledDocomoMailAlertNotification(getActivity(), false);
						}
					}

				});
				return view;
			}
			if (mSupportedCarrierMail == CarrierMail.AU && i == mCarrierMailPosition) {
				ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
				Switch switcher = (Switch) view.findViewById(R.id.switch_non_mail_account);
				switcher.setText(R.string.kddi_mail);
				boolean isEnabled = GshockplusPrefs.isEnabledAuMailAlertNotification(MailActivity.this);
				switcher.setChecked(isEnabled);
				switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						GshockplusPrefs.setEnabledAuMailAlertNotification(MailActivity.this, isChecked);

					}
				});
				return view;
			}
			if (mSupportedCarrierMail == CarrierMail.SOFTBANK && i == mCarrierMailPosition) {
				ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
				Switch switcher = (Switch) view.findViewById(R.id.switch_non_mail_account);
				switcher.setText(R.string.softbank_mail);
				boolean isEnabled = GshockplusPrefs.isEnabledSoftBankMailAlertNotification(MailActivity.this);
				switcher.setChecked(isEnabled);
				switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						GshockplusPrefs.setEnabledSoftBankMailAlertNotification(MailActivity.this, isChecked);

					}
				});
				return view;
			}
			// After the special rows, a null item can only be the trailing add row.
			if (info == null) {
				ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.mail_add_account_list_item, null);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startMailAccountAddActivity();
					}
				});
				return view;
			} else {
				ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.mail_account_list_item, null);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startMailAccountEditActivity(info.getAddress());
					}
				});

				TextView nameView = ((TextView) view.findViewById(R.id.text_mail_account));
				Switch switcher = ((Switch) view.findViewById(R.id.switch_mail_enabled));

				String description = info.getDescription();
				// Falls back to the address when no description is stored.
				nameView.setText(TextUtils.isEmpty(description) ? info.getAddress() : description);
				switcher.setChecked(info.isEnabled());
				switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Updates both the cached item and the database. The icon is then
						// re-evaluated because hasEnabledAccount may have changed.
						info.setIsEnabled(isChecked);
						mDbHelper.updateIsEnabledMailAccount(info.getAddress(), isChecked);
						updateRenewButtonOnTitlebar();
					}
				});
				return view;
			}
		}

		public View getBorderView() {
			return mInflater.inflate(R.layout.divider, null);
		}

		final MailActivity getActivity() {
			return MailActivity.this;
		}
	}

	/**
	 * Returns the given bytes to the caller with RESULT_OK.
	 */
	private void setResult(byte[] bleValue) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_BLE_VALUE, bleValue);
		setResult(RESULT_OK, resultIntent);
	}

	@Override
	public void onClickPositiveButton(int dialogNumber) {
		// Only the docomo confirmation acts: it enables the preference and rebuilds the list so
		// the switch shows as on.
		switch (dialogNumber) {
		case DIALOG_NUMBER_DOCOMO_MAIL:
			GshockplusPrefs.setEnabledDocomoMailAlertNotification(MailActivity.this, true);
			mAccountListAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

}
