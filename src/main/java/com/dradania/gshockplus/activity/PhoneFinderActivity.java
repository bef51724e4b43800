/*
 * Settings screen for the phone finder's sound and volume, both kept in GshockplusPrefs. The
 * volume seek bar is loaded from preferences and saves its value when a drag ends. The sound row
 * opens SoundListActivity, and when that returns, the sound label is read again from preferences.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

/**
 * Phone Finder設定画面.
 */
public final class PhoneFinderActivity extends GshockplusActivityBase {

	private static final int REQUEST_SOUND_LIST = 1;

	/**
	 * コンストラクター.
	 */
	public PhoneFinderActivity() {
		super(ScreenType.PHONE_FINDER);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_finder);
		findViewById(R.id.layout_sound_list).setOnClickListener(mOnClickListener);

		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_volume);
		// Progress runs from 0 to VOLUME_TOTAL_COUNT.
		seekBar.setMax(PhoneFinderSoundPlayer.VOLUME_TOTAL_COUNT);

		//SeekBarにおける値の不正値チェック
		int nowSeekValue = GshockplusPrefs.getPhoneFinderVolume(getApplicationContext());
		// The stored volume is clamped into the seek bar range, so for example -3 becomes 0, and
		// any value above the maximum becomes VOLUME_TOTAL_COUNT.
		if(nowSeekValue < 0 )	nowSeekValue = 0;
		if(nowSeekValue > PhoneFinderSoundPlayer.VOLUME_TOTAL_COUNT)		nowSeekValue = PhoneFinderSoundPlayer.VOLUME_TOTAL_COUNT;
		seekBar.setProgress(nowSeekValue);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				Log.d(Log.Tag.USER, "onStopTrackingTouch seekBar=" + seekBar);
				// The volume is saved only when the drag ends, not on every progress change.
				int volume = seekBar.getProgress();
				GshockplusPrefs.setPhoneFinderVolume(getApplicationContext(), volume);
			}
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {}
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {}
		});

		updateLayout();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(Log.Tag.USER, "onActivityResult " + getClass().getSimpleName());
		// The label is refreshed whatever the result code, because it is read from preferences
		// rather than from the returned Intent.
		if (requestCode == REQUEST_SOUND_LIST) {
			updateLayout();
		}
	}

	private void updateLayout() {
		TextView textView = (TextView) findViewById(R.id.text_sound_name);

		// The default title is shown both when no sound is stored and when no name can be found
		// for the stored one.
		String soundUri = GshockplusPrefs.getPhoneFinderSoundName(getApplicationContext());
		String DefaultUri = ((GshockplusApplication)getApplication()).getConfig().mDefaultSoundTitle;
		if (soundUri != null) {
			String soundName = PhoneFinderSoundPlayer.getSoundName(this, soundUri, true);

			// サウンド名が取得できない場合はデフォルトのタイトルを表示する。
			if(TextUtils.isEmpty(soundName)){
				soundName = DefaultUri;
			}
			textView.setText(soundName);
		} else {
			textView.setText(DefaultUri);
		}
	}

	private void startSoundListActivity() {
		Intent intent = new Intent(this, SoundListActivity.class);
		// The request code ties the return to the refresh in onActivityResult.
		startActivityForResultUnMultiple(intent, REQUEST_SOUND_LIST);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Log.d(Log.Tag.USER, "onClick view=" + v);
			switch (v.getId()) {
				case R.id.layout_sound_list:
					startSoundListActivity();
					break;

				default:
					break;
			}
		}
	};

}
