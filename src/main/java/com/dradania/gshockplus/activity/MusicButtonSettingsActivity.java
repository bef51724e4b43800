/*
 * Lets the user choose which music-control function one watch button performs. onCreate reads the
 * button from the Intent, sets the title and screen type, and clears the watch figure and options
 * row. Once the GATT service connects, onServiceConnected finds the connected device and its
 * WatchInfo, and initLayout draws the button figure for the device type and checks the current
 * function. Each tap on a function row re-checks the list and stores the choice in WatchInfo; for
 * a paired watch it also writes WatchInfo to the database. mDevice is set in onServiceConnected
 * and read by initLayout and the click listener.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * MUSIC BUTTON_n画面.
 */
public class MusicButtonSettingsActivity extends GshockplusActivityBase {

	/** Intentで渡されるボタンを示すKey. */
	public static final String KEY_BUTTON = "KEY_BUTTON";

	/**
	 * The button numbers NO_1 to NO_5 are inserted into the button_s string to build the screen
	 * title.
	 */
	private static final String NO_1 = "1";

	private static final String NO_2 = "2";

	private static final String NO_3 = "3";

	private static final String NO_4 = "4";

	private static final String NO_5 = "5";

	/**
	 * This is the button being edited, read from the KEY_BUTTON extra in onCreate; when it is
	 * null, onCreate finishes the activity.
	 */
	private WatchInfo.Button mSelectButton;

	/** 接続中のBluetoothデバイス. */
	private BluetoothDevice mDevice = null;

	/**
	 * コンストラクター.
	 */
	public MusicButtonSettingsActivity() {
		// NO_DATA is only the initial type; onCreate replaces it through setScreenType once the
		// button is known.
		super(ScreenType.NO_DATA);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra must be a serialized WatchInfo.Button, because the cast would fail for any
		// other type.
		mSelectButton = (WatchInfo.Button) getIntent().getSerializableExtra(KEY_BUTTON);
		if (mSelectButton == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_music_button_settings);
		((ImageView) findViewById(R.id.image_watch)).setImageDrawable(null);
		// The options row stays hidden until initLayout knows the device type and decides whether
		// to show it.
		findViewById(R.id.layout_options_display).setVisibility(View.GONE);

		// Only BUTTON2 to BUTTON5 are matched explicitly, so any other value gets the button 1
		// title and screen type.
		if (mSelectButton == WatchInfo.Button.BUTTON2) {
			setTitle(getString(R.string.button_s, NO_2));
			setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON2);
		} else if (mSelectButton == WatchInfo.Button.BUTTON3) {
			setTitle(getString(R.string.button_s, NO_3));
			setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON3);
		} else if (mSelectButton == WatchInfo.Button.BUTTON4) {
			setTitle(getString(R.string.button_s, NO_4));
			setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON4);
		} else if (mSelectButton == WatchInfo.Button.BUTTON5) {
			setTitle(getString(R.string.button_s, NO_5));
			setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON5);
		} else {
			setTitle(getString(R.string.button_s, NO_1));
			setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON1);
		}
	}

	@Override
	protected void onServiceConnected(final GattClientService service) {
		// 接続中のWatchのデバイス情報を取得する。
		mDevice = service.getConnectionDevice();
		// WatchInfo is looked up per device, so without a connected device there is nothing to
		// edit.
		if (mDevice == null) {
			finish();
			return;
		}

		// 接続中のWatchのWatchInfoを取得する。
		WatchInfo watchInfo = service.getWatchInfo(mDevice);
		if (watchInfo == null) {
			finish();
			return;
		}

		// 画面表示の種類
		GshockplusUtil.DeviceType deviceType = null;
		if (mDevice != null) {
			deviceType = watchInfo.getDeviceType();
		}

		if (deviceType == null) {
			finish();
			return;
		}

		// The layout depends on the device type, so it can only be built here, after connection,
		// and not in onCreate.
		initLayout(deviceType);
	}

	/**
	 * 画面に表示するBTN種類に応じたレイアウトの初期化.
	 *
	 * @param deviceType デバイスタイプ
	 */
	private void initLayout(final GshockplusUtil.DeviceType deviceType) {
		// All seven rows share one listener, which tells them apart by view id.
		findViewById(R.id.checkedtext_play).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_next).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_back).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_volume_plus).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_volume_minus).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_options_display).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_music_cancel).setOnClickListener(mOnClickListener);

		ImageView imageView = (ImageView) findViewById(R.id.image_watch);
		// Two-key watches have only two figures, so any button other than BUTTON2 shows the btn1
		// figure. The GBA-400 has five figures. Other types have three, so BUTTON4 and BUTTON5
		// show the btn1 figure there.
		if (deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_2KEY) {
			if (mSelectButton == WatchInfo.Button.BUTTON2) {
				imageView.setImageResource(R.drawable.fig_watch2btn_btn2);
			} else {
				imageView.setImageResource(R.drawable.fig_watch2btn_btn1);
			}
		} else if (deviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
			if (mSelectButton == WatchInfo.Button.BUTTON2) {
				imageView.setImageResource(R.drawable.fig_watchgmix_btn2);
			} else if (mSelectButton == WatchInfo.Button.BUTTON3) {
				imageView.setImageResource(R.drawable.fig_watchgmix_btn3);
			} else if (mSelectButton == WatchInfo.Button.BUTTON4) {
				imageView.setImageResource(R.drawable.fig_watchgmix_btn4);
			} else if (mSelectButton == WatchInfo.Button.BUTTON5) {
				imageView.setImageResource(R.drawable.fig_watchgmix_btn5);
			} else {
				imageView.setImageResource(R.drawable.fig_watchgmix_btn1);
			}
		} else {
			if (mSelectButton == WatchInfo.Button.BUTTON2) {
				imageView.setImageResource(R.drawable.fig_watch3btn_btn2);
			} else if (mSelectButton == WatchInfo.Button.BUTTON3) {
				imageView.setImageResource(R.drawable.fig_watch3btn_btn3);
			} else {
				imageView.setImageResource(R.drawable.fig_watch3btn_btn1);
			}
		}
		View optionsDisplayView = findViewById(R.id.layout_options_display);
		// The options display row is offered only when the device type reports isWorkSpeedServer.
		optionsDisplayView.setVisibility(deviceType.isWorkSpeedServer() ? View.VISIBLE : View.GONE);

		// The function currently stored in WatchInfo for this button decides which row starts out
		// checked.
		GattClientService service = getGattClientService();
		if (service != null) {
			WatchInfo watchInfo = service.getWatchInfo(mDevice);
			if (watchInfo != null) {
				WatchInfo.ButtonFunction buttonFunction = watchInfo.getButtonFunction(mSelectButton);
				updateFunctionLayout(buttonFunction);
			}
		}
	}

	/**
	 * All seven rows are cleared first and then exactly one is checked. Any function outside the
	 * six listed ones, such as NONE, checks the cancel row.
	 */
	private void updateFunctionLayout(final WatchInfo.ButtonFunction buttonFunction) {
		CheckedTextView playPause = (CheckedTextView) findViewById(R.id.checkedtext_play);
		CheckedTextView next = (CheckedTextView) findViewById(R.id.checkedtext_next);
		CheckedTextView back = (CheckedTextView) findViewById(R.id.checkedtext_back);
		CheckedTextView volumePlus = (CheckedTextView) findViewById(R.id.checkedtext_volume_plus);
		CheckedTextView volumeMinus = (CheckedTextView) findViewById(R.id.checkedtext_volume_minus);
		CheckedTextView optionsDisplay = (CheckedTextView) findViewById(R.id.checkedtext_options_display);
		CheckedTextView cancel = (CheckedTextView) findViewById(R.id.checkedtext_music_cancel);

		playPause.setChecked(false);
		next.setChecked(false);
		back.setChecked(false);
		volumePlus.setChecked(false);
		volumeMinus.setChecked(false);
		optionsDisplay.setChecked(false);
		cancel.setChecked(false);

		switch (buttonFunction) {
			case PLAY_PAUSE:
				playPause.setChecked(true);
				break;

			case NEXT:
				next.setChecked(true);
				break;

			case BACK:
				back.setChecked(true);
				break;

			case VOLUME_PLUS:
				volumePlus.setChecked(true);
				break;

			case VOLUME_MINUS:
				volumeMinus.setChecked(true);
				break;

			case OPTIONS_DISPLAY:
				optionsDisplay.setChecked(true);
				break;

			default:
				cancel.setChecked(true);
				break;
		}

	}

	/**
	 * The screen is updated first and the change is saved afterwards, so the checked row follows
	 * the tap even when the WatchInfo lookup returns null.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Log.d(Log.Tag.USER, "onClick view=" + v);
			GattClientService service = getGattClientService();
			// Without the service the tap is ignored, and neither the rows nor the stored function
			// change.
			if (service == null) {
				return;
			}

			WatchInfo.ButtonFunction buttonFunction;
			switch (v.getId()) {
				case R.id.checkedtext_play:
					buttonFunction = WatchInfo.ButtonFunction.PLAY_PAUSE;
					break;

				case R.id.checkedtext_next:
					buttonFunction = WatchInfo.ButtonFunction.NEXT;
					break;

				case R.id.checkedtext_back:
					buttonFunction = WatchInfo.ButtonFunction.BACK;
					break;

				case R.id.checkedtext_volume_plus:
					buttonFunction = WatchInfo.ButtonFunction.VOLUME_PLUS;
					break;

				case R.id.checkedtext_volume_minus:
					buttonFunction = WatchInfo.ButtonFunction.VOLUME_MINUS;
					break;

				case R.id.checkedtext_options_display:
					buttonFunction = WatchInfo.ButtonFunction.OPTIONS_DISPLAY;
					break;

				case R.id.checkedtext_music_cancel:
				// The cancel row and any unrecognised view both map to NONE.
				default:
					buttonFunction = WatchInfo.ButtonFunction.NONE;
					break;
			}

			updateFunctionLayout(buttonFunction);

			WatchInfo watchInfo = service.getWatchInfo(mDevice);
			if (watchInfo != null) {
				// The change is always applied to the in-memory WatchInfo, but it is written to
				// the database only for a paired watch.
				watchInfo.setButtonFunction(mSelectButton, buttonFunction);

				// 保存
				if (watchInfo.isPaired()) {
					((GshockplusApplicationBase) getApplication()).getDBHelper()
							.insertOrUpdatePairedWatchInfo(watchInfo);
				}
			}
		}
	};
}
