package com.dradania.gshockplus.application;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dradania.gshockplus.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.gshockplus.util.GshockplusPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Find me handler.
 *
 */
public class FindMeHandler extends Handler {

	/** Show FIND ME. (30 sec.) */
	private static final int MSG_SHOW_FIND_ME_30SEC = 30 * 1000;

	/** Show FIND ME. (60 sec.) */
	private static final int MSG_SHOW_FIND_ME_60SEC = 60 * 1000;

	/** Hide FIND ME. */
	private static final int MSG_HIDE_FIND_ME = 0;

	/**
	 * Built with no explicit looper, so messages run on the constructing thread's looper. The
	 * playing flag is changed only from handleMessage.
	 */
	private final Context mContext;
	private final PhoneFinderSoundPlayer mSoundPlayer;
	private final String mDefaultSoundFileName;
	private final List<IFindMeStateListener> mListeners;

	private boolean mFindMePlaying;

	public interface IFindMeStateListener {
		void onChangedFindMeState(boolean isPlaying);
	}

	public FindMeHandler(Context context, String defaultSoundFileName) {
		super();
		mFindMePlaying = false;
		mContext = context;
		mDefaultSoundFileName = defaultSoundFileName;
		mListeners = new ArrayList<IFindMeStateListener>();
		mSoundPlayer = new PhoneFinderSoundPlayer(context, context.getAssets());
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.what doubles as the play duration in milliseconds; zero or less hides.
		if (msg.what <= MSG_HIDE_FIND_ME) {
			hideFindMeInternal();
		} else {
			showFindMeInternal(msg.what);
		}
	}

	public void addListener(IFindMeStateListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(IFindMeStateListener listener) {
		mListeners.remove(listener);
	}

	private void notifyOnChangedFindMeState(boolean isPlaying) {
		// Iterates a copy so listeners can add or remove themselves during the callback.
		List<IFindMeStateListener> listeners = new ArrayList<IFindMeStateListener>(mListeners);
		for (IFindMeStateListener listner : listeners) {
			listner.onChangedFindMeState(isPlaying);
		}
	}

	/**
	 *
	 * @return Find Me state.
	 */
	public boolean isPlaysoud() {
		return mFindMePlaying;
	}

	/**
	 * Show FIND ME.
	 *
	 * @param isChannel input channel.
	 */
	void showFindMe(boolean isChannel) {
		// The flag is set only once the show message is handled. Calls made before then are not
		// filtered, and each queues its own timed hide.
		if (isPlaysoud()) {
			return;
		}

		int periodTime = isChannel ? MSG_SHOW_FIND_ME_60SEC : MSG_SHOW_FIND_ME_30SEC;
		sendEmptyMessage(periodTime);
		sendEmptyMessageDelayed(MSG_HIDE_FIND_ME, periodTime);
	}

	/**
	 * Hide FIND ME.
	 */
	void hideFindMe() {
		// Remove pending Hide FIND ME message
		removeMessages(MSG_HIDE_FIND_ME);
		// Hide FIND ME
		sendEmptyMessage(MSG_HIDE_FIND_ME);
	}

	/**
	 * Show FIND ME.
	 *
	 * @param periodTime Period time.
	 */
	private void showFindMeInternal(int periodTime) {
		// play sound
		playPhoneFinderSound(periodTime);
		mFindMePlaying = true;
		notifyOnChangedFindMeState(true);
	}

	/**
	 * Hide FIND ME.
	 */
	private void hideFindMeInternal() {
		stopPhoneFinderSound();
		mFindMePlaying = false;
		notifyOnChangedFindMeState(false);
	}

	/**
	 * Play Phone Finder Sound(Find me)
	 *
	 * @param periodTime Period time.
	 **/
	private void playPhoneFinderSound(int periodTime){
		String fileName = GshockplusPrefs.getPhoneFinderSoundName(mContext);
		if(fileName == null){
			fileName = mDefaultSoundFileName;
		}
		// Falls back to the default sound once if the chosen one fails. The retry result is
		// ignored, and the state still becomes playing.
		if(!mSoundPlayer.playSound(mContext, fileName, periodTime)){
			// if play failure
			mSoundPlayer.playSound(mContext, mDefaultSoundFileName, periodTime);
		}
	}

	/**
	 * Stop Phone Finder Sound
	 */
	private void stopPhoneFinderSound() {
		mSoundPlayer.reset(mContext);
	}
}
