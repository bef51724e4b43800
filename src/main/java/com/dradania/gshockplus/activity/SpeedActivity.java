/*
 * Shows live speed data from the SpeedServer held by the GATT client service. Server callbacks are
 * moved onto the UI thread. There, setSpeedValue draws the speed text as digit images and
 * setSpeedMeter picks a bar image. Choosing a unit saves the preference and asks the server to
 * send a fresh update. The seek bar sets the auto-stop timer in minutes, with progress equal to
 * minutes minus 1. The listener is added when the service connects and removed when it
 * disconnects, and a CLOSED state finishes the activity.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

public class SpeedActivity extends GshockplusActivityBase{

	/**
	 * Ordered from the rightmost character to the leftmost. Entries below
	 * SPEED_VALUE_DECIMAL_POINT take the small digit images and the rest take the large ones.
	 */
	private static final int[] SPEED_VALUE_VIEW = {
			R.id.image_speed_decimal_point_value2,
			R.id.image_speed_decimal_point_value1,
			R.id.image_speed_value1,
			R.id.image_speed_value2,
			R.id.image_speed_value3,
			R.id.image_speed_value4,
	};

	/**
	 * Index in SPEED_VALUE_VIEW at which views switch from small to large digit images.
	 */
	private static final int SPEED_VALUE_DECIMAL_POINT = 2;

	private static final int[] SPEED_VALUE_BIG_SEG = {
		R.drawable.fig_speed_number_large_0,
		R.drawable.fig_speed_number_large_1,
		R.drawable.fig_speed_number_large_2,
		R.drawable.fig_speed_number_large_3,
		R.drawable.fig_speed_number_large_4,
		R.drawable.fig_speed_number_large_5,
		R.drawable.fig_speed_number_large_6,
		R.drawable.fig_speed_number_large_7,
		R.drawable.fig_speed_number_large_8,
		R.drawable.fig_speed_number_large_9,
	};

	private static final int[] SPEED_VALUE_SMALL_SEG = {
		R.drawable.fig_speed_number_small_0,
		R.drawable.fig_speed_number_small_1,
		R.drawable.fig_speed_number_small_2,
		R.drawable.fig_speed_number_small_3,
		R.drawable.fig_speed_number_small_4,
		R.drawable.fig_speed_number_small_5,
		R.drawable.fig_speed_number_small_6,
		R.drawable.fig_speed_number_small_7,
		R.drawable.fig_speed_number_small_8,
		R.drawable.fig_speed_number_small_9,
	};

	/**
	 * Lower bounds paired by index with SPEEDMETER_IMAGE, so both arrays must keep the same length
	 * (18 each). A speed below the first bound shows no bar.
	 */
	private static final float[] SPEEDMETER_THRESHOLD = {
		1f, 10f, 20f, 30f, 40f, 50f, 60f, 70f, 80f, 90f, 100f, 120f, 150f, 200f, 300f, 500f, 1000f, 1999f
	};
	private static final int[] SPEEDMETER_IMAGE = {
		R.drawable.fig_speed_bar_1,
		R.drawable.fig_speed_bar_2,
		R.drawable.fig_speed_bar_3,
		R.drawable.fig_speed_bar_4,
		R.drawable.fig_speed_bar_5,
		R.drawable.fig_speed_bar_6,
		R.drawable.fig_speed_bar_7,
		R.drawable.fig_speed_bar_8,
		R.drawable.fig_speed_bar_9,
		R.drawable.fig_speed_bar_10,
		R.drawable.fig_speed_bar_11,
		R.drawable.fig_speed_bar_12,
		R.drawable.fig_speed_bar_13,
		R.drawable.fig_speed_bar_14,
		R.drawable.fig_speed_bar_15,
		R.drawable.fig_speed_bar_16,
		R.drawable.fig_speed_bar_17,
		R.drawable.fig_speed_bar_18,
	};

	/**
	 * While this is true, setSeekbar updates only the label, so server pushes do not move the
	 * thumb under the user's finger.
	 */
	private boolean mOperatingSeekbar = false;

	public SpeedActivity() {
		super(ScreenType.SPEED);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed);

		setSpeedValue("---");
		setSpeedMeter(0f, SpeedServer.State.WAIT);

		findViewById(R.id.checkedtext_kilometers_per_hour).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_miles_per_hour).setOnClickListener(mOnClickListener);
		setSpeedUnit(GshockplusPrefs.getSpeedUnit(this));

		initSeekbar();
	}

	private void initSeekbar() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_auto_stop_time);
		// Progress 0..max stands for 1..max+1 minutes. For example, a resource value of 60 gives
		// progress 0..59, which is shown as 1..60.
		int max = getResources().getInteger(R.integer.speed_auto_stop_max_time) - 1;
		seekBar.setMax(max);
		int defaultValue = getResources().getInteger(R.integer.speed_auto_stop_default_time);
		// Converts the default from minutes to progress and clamps it into 0..max.
		defaultValue = Math.max(defaultValue - 1, 0);
		defaultValue = Math.min(defaultValue, max);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView autoStopTimeText = (TextView) findViewById(R.id.text_auto_stop_time);
				autoStopTimeText.setText(getString(R.string.minute_s,
						String.valueOf(progress + 1)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mOperatingSeekbar = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(Log.Tag.USER, "onStopTrackingTouch progress=" + seekBar.getProgress());
				GattClientService service = getGattClientService();
				if (service != null) {
					SpeedServer speedServer = service.getSpeedServer();
					if (speedServer != null) {
						// Converts progress back to minutes. If there is no service or server, the
						// choice stays only in the UI.
						speedServer.setAutoStopTimer(seekBar.getProgress() + 1);
					}
				}
				mOperatingSeekbar = false;
			}
		});
		setSeekbar(defaultValue);
	}

	/**
	 * Takes a progress value, which is minutes minus 1, and clamps negative values to 0 for the
	 * bar. The label is updated even while the user is dragging.
	 */
	private void setSeekbar(int time) {
		if (!mOperatingSeekbar) {
			SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_auto_stop_time);
			seekBar.setProgress(time < 0 ? 0 : time);
		}
		TextView autoStopTimeText = (TextView) findViewById(R.id.text_auto_stop_time);
		String minuteS = getString(R.string.minute_s, String.valueOf(time + 1));
		autoStopTimeText.setText(minuteS);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.checkedtext_kilometers_per_hour:
				setSpeedUnit(GshockplusPrefs.SpeedUnit.KILOMETERS_PER_HOUR);
				break;
			case R.id.checkedtext_miles_per_hour:
				setSpeedUnit(GshockplusPrefs.SpeedUnit.MILES_PER_HOUR);
				break;
			}
		}
	};

	/**
	 * Each callback posts its work with runOnUiThread so that views are touched only on the UI
	 * thread.
	 */
	private final SpeedServer.IOnStateChangedListener mOnSpeedListener = new SpeedServer.IOnStateChangedListener() {
		@Override
		public void onUpdate(final SpeedServer speedServer, final String text, final float speed, final SpeedServer.State state) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setSpeedValue(text);
					setSpeedMeter(speed, state);
				}
			});
		}

		@Override
		public void onStateChanged(final SpeedServer.State state, SpeedServer.ClosedReason reason) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any other state is ignored here.
					if (state == SpeedServer.State.CLOSED) {
						finish();
					}
				}
			});
		}

		@Override
		public void onAutoStopTimeChanged(final int time) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The server reports minutes, and subtracting 1 gives the seek bar progress.
					setSeekbar(time - 1);
				}
			});
		}
	};

	@Override
	protected void onServiceConnected(GattClientService service) {
		Log.d(Log.Tag.BLUETOOTH, "onServiceConnected");
		SpeedServer speedServer = service.getSpeedServer();
		if (speedServer != null) {
			speedServer.addListener(mOnSpeedListener);
			// Brings the slider in line with the server's current timer as soon as the listener is
			// attached.
			setSeekbar(speedServer.getAutoStopTimerTime() - 1);
		}
	}

	@Override
	protected void onServiceDisconnected(GattClientService service) {
		Log.d(Log.Tag.BLUETOOTH, "onServiceDisconnected");
		SpeedServer speedServer = service.getSpeedServer();
		if (speedServer != null) {
			speedServer.removeListener(mOnSpeedListener);
		}
	}

	/**
	 * Saves the unit, updates the badge and both check marks, then calls notifyOnUpdate so that a
	 * fresh onUpdate redraws the speed.
	 */
	private void setSpeedUnit(GshockplusPrefs.SpeedUnit speedUnit) {
		GshockplusPrefs.setSpeedUnit(this, speedUnit);
		final ImageView unitImage = (ImageView) findViewById(R.id.image_unit);
		unitImage.setImageResource(speedUnit == GshockplusPrefs.SpeedUnit.KILOMETERS_PER_HOUR
				? R.drawable.badge_speed_unit_kmh : R.drawable.badge_speed_unit_mph);

		final CheckedTextView kmhView = (CheckedTextView)findViewById(R.id.checkedtext_kilometers_per_hour);
		final CheckedTextView mphView = (CheckedTextView)findViewById(R.id.checkedtext_miles_per_hour);
		kmhView.setChecked(speedUnit == GshockplusPrefs.SpeedUnit.KILOMETERS_PER_HOUR);
		mphView.setChecked(speedUnit == GshockplusPrefs.SpeedUnit.MILES_PER_HOUR);

		GattClientService service = getGattClientService();
		if (service != null) {
			SpeedServer speedServer = service.getSpeedServer();
			if (speedServer != null) {
				speedServer.notifyOnUpdate();
			}
		}
	}

	private void setSpeedValue(String speedValue) {
		// The index j walks the characters from the end while i walks the views. For example,
		// "12.5" puts '5' in view 0 (small), hides view 1 for '.', puts '2' and '1' in views 2 and
		// 3 (large), and hides views 4 and 5. Characters beyond six are ignored.
		int j = speedValue.length() - 1;
		char[] values = new char[speedValue.length()];
		speedValue.getChars(0, speedValue.length(), values, 0);

		// Each view shows one character, filled from the last character backwards
		for (int i = 0; i < SPEED_VALUE_VIEW.length; i++, j--) {
			ImageView valueView = (ImageView) findViewById(SPEED_VALUE_VIEW[i]);
			valueView.setVisibility(View.INVISIBLE);
			if (j < 0) {
				continue;
			}
			char c = values[j];
			if (c < '0' || c > '9') {
				continue;
			}
			int index = c - '0';
			int resId = (i >= SPEED_VALUE_DECIMAL_POINT) ? SPEED_VALUE_BIG_SEG[index] : SPEED_VALUE_SMALL_SEG[index];
			valueView.setVisibility(View.VISIBLE);
			valueView.setImageResource(resId);
		}

		ImageView baseView = (ImageView) findViewById(R.id.image_base);
		// Any '-' selects the inactive base image, as with the initial "---", which hides every
		// digit.
		baseView.setImageResource(speedValue.contains("-") ? R.drawable.fig_speed_base_inactive : R.drawable.fig_speed_base_active);
	}

	private void setSpeedMeter(float speed, SpeedServer.State state) {
		ImageView imageView = (ImageView) findViewById(R.id.image_meter);
		imageView.setVisibility(View.INVISIBLE);
		// The bar is hidden unless the state is MEASURING.
		if (state != SpeedServer.State.MEASURING) {
			return;
		}
		// Scans from the highest bound down, so the first match is the largest bound not above the
		// speed. For example, 125 matches 120 at index 11 and shows fig_speed_bar_12, while speeds
		// below 1 or NaN leave the bar hidden.
		for (int i = SPEEDMETER_THRESHOLD.length - 1; i >= 0; i--) {
			if (speed >= SPEEDMETER_THRESHOLD[i]) {
				int resId = SPEEDMETER_IMAGE[i];
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(resId);
				return;
			}
		}
	}

}
