/*
 * Plays a looping "find my phone" sound, taken from a content URI or from a file in the bundled
 * Sounds asset folder. It raises the music stream volume while playing and restores it afterwards.
 * playSound saves the current stream volume and sets a new one from the stored preference, starts
 * playback, and posts a delayed stop message. reset stops playback and puts the saved volume back.
 * The static helpers list the bundled sounds and turn a sound name or URI into a display title.
 */
package com.dradania.gshockplus.phonefinder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.IOException;

/**
 * 「スマートフォンを探す」音声プレイヤー.
 */
@SuppressWarnings("ConstantConditions")
public final class PhoneFinderSoundPlayer {
    private static final String SOUND_FOLDER_NAME = "Sounds";
    /**
     * The preference volume scale: 0 maps to the lowest raised stream level and 1000 to the stream
     * maximum.
     */
    public static final int VOLUME_TOTAL_COUNT = 1000;

    /** メッセージ. Stop Sound. */
    private static final int MSG_STOPSOUND = 2;

    /** Mediaplayer. */
    private MediaPlayer mMediaPlayer = null;

    /** Asset manager. */
    private AssetManager mAssetManager = null;

    /** ハンドラ. */
    private final Handler mHandler;

    /**　システムの音量（再生終了後に元に戻す）. */
    private int mSystemVolume = -1;

    /**
     * コンストラクタ.
     *
     * @param aContext application context
     * @param aAssetManager asset manager
     */
    public PhoneFinderSoundPlayer(final Context aContext, AssetManager aAssetManager) {
        mMediaPlayer = new MediaPlayer();
        mAssetManager = aAssetManager;

        // Built with the no-argument Handler constructor, so it binds to the constructing thread's
        // Looper. That thread needs a Looper for the delayed stop to be delivered.
        mHandler = new Handler() {
            public void handleMessage(Message aMsg) {
                if ((aMsg.what == MSG_STOPSOUND) && (mMediaPlayer != null)) {
                    reset(aContext);
                }
            }
        };
    }

    /**
     * 再生.
     *
     * @param aContext application context
     * @param aSoundName sound name or uri string
     * @param aDurationMs duration msec
     * @return 再生に成功した場合はtrue
     */
    public boolean playSound(Context aContext, String aSoundName, long aDurationMs) {
        AudioManager am = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        boolean result = false;

        // Cancels a stop still pending from an earlier playback, so the old timer cannot cut this
        // sound short.
        mHandler.removeMessages(MSG_STOPSOUND);

        // reset must run before the volume is read again. It restores the volume saved by any
        // earlier playback, so mSystemVolume captures the user's level, not the raised one.
        reset(aContext);

        mMediaPlayer.setVolume(1.0f, 1.0f);
        mMediaPlayer.setLooping(true);

        mSystemVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        final int minVolume = GshockplusPrefs.getPhoneFinderVolume(aContext);
        // Clamps the preference into 0..1000. For example, a stored 1500 becomes 1000 and -5
        // becomes 0.
        final int volume = Math.min(Math.max(minVolume, 0), VOLUME_TOTAL_COUNT);
        final int maxStreamVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int defaultLowerVolumeStep = GshockplusUtil.isLargePhoneFinderVolume() ? (maxStreamVolume * 2 / 3) : (maxStreamVolume / 2);
        // Maps 0..1000 linearly onto the upper part of the stream range. With a maximum of 15 and
        // the default split, the floor is 7, so a value of 500 gives 500*8/1000+7 = 11. In the
        // large mode the floor is 10, giving 12. A value of 0 gives the floor and 1000 gives 15.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (volume * (maxStreamVolume - defaultLowerVolumeStep) / VOLUME_TOTAL_COUNT) + defaultLowerVolumeStep, 0);

        try {

            // check if the path a Uri or not
            if (GshockplusUtil.isUri(aSoundName)) {
                mMediaPlayer.setDataSource(aContext, Uri.parse(aSoundName));
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                result = true;
            } else {
                AssetFileDescriptor afd = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(SOUND_FOLDER_NAME).append("/").append(aSoundName);
                    // Asset names are relative to the Sounds folder, so "bell.mp3" opens
                    // "Sounds/bell.mp3".
                    afd = mAssetManager.openFd(sb.toString());
                    mMediaPlayer.setDataSource(
                            afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    result = true;
                } catch (IOException ignored) {
                    Log.e(Log.Tag.OTHER, "catch exception.", ignored);
                } finally {
                    try {
                        if (afd != null) {
                            // Closing the descriptor after prepare is fine, because setDataSource
                            // has already taken what it needs from the file descriptor.
                            afd.close();
                        }
                    } catch (IOException ignored) {
                        Log.e(Log.Tag.OTHER, "catch exception.", ignored);
                    }
                }
            }
        } catch (IOException ignored) {
            Log.e(Log.Tag.OTHER, "catch exception.", ignored);
        }
        if (result) {
            // On success, playback loops until the stop message fires after aDurationMs. The
            // handler then calls reset, which also restores the volume.
            mHandler.sendEmptyMessageDelayed(MSG_STOPSOUND, aDurationMs);
        } else {
            // On any failure the raised volume is restored at once, so a failed play leaves the
            // stream as it was.
            reset(aContext);
        }
        return result;
    }

    /**
     * Sound一覧を取得.
     *
     * @return sound list
     */
    public String[] getSoundList() {
        return getSoundList(mAssetManager);
    }

    /**
     * Sound一覧を取得.
     *
     * @param aAssetManager asset manager
     * @return sound list
     */
    private static String[] getSoundList(AssetManager aAssetManager) {
        // The empty array is the fallback when listing fails, so callers can iterate without a
        // null check.
        String[] list = new String[0];
        try {
            list = aAssetManager.list(SOUND_FOLDER_NAME);
        } catch (IOException ignored) {
            Log.e(Log.Tag.OTHER, "catch exception.", ignored);
        }
        return list;
    }

    /**
     * ファイル（アプリに含まれる音声ファイルもしくはユーザー指定の音声ファイル）の名前を取得.
     *
     * @param aContext application context
     * @param aSoundNameOrUri sound name or uri string
     * @param aCheckSoundList If the argument is true, check sound list at first
     * @return file name. If cannot get name, return empty String.
     */
    public static String getSoundName(Context aContext, String aSoundNameOrUri, boolean aCheckSoundList) {

        // check if the path a Uri or not
        if (GshockplusUtil.isUri(aSoundNameOrUri)) {
            String[] store = {MediaStore.MediaColumns.TITLE};
            Uri uri = Uri.parse(aSoundNameOrUri);
            Cursor cursor = null;
            try {
                ContentResolver resolver = aContext.getContentResolver();
                cursor = resolver.query(uri, store, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Returns the media TITLE column, not a file name. A URI that yields no rows,
                    // or a query that throws, falls through to the empty-string return.
                    return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                }
            } catch (Exception ignored) {
                Log.e(Log.Tag.OTHER, "catch exception.", ignored);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            if (aCheckSoundList) {
                String[] list = getSoundList(aContext.getAssets());
                boolean isPreSetSound = false;
                for (String preSetSound : list) {
                    if (preSetSound.equals(aSoundNameOrUri)) {
                        isPreSetSound = true;
                        break;
                    }
                }

                // When checking, a name not found among the bundled assets gives "", which lets
                // callers tell missing presets apart from real titles.
                return isPreSetSound ? removeFileExtension(aSoundNameOrUri) : "";
            } else {
                return removeFileExtension(aSoundNameOrUri);
            }
        }

        return "";
    }

    /**
     * 再生を停止し、元の状態に戻す.
     * @param aContext context
     */
    public void reset(Context aContext) {
        AudioManager am = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        // Only resets the player, so the same MediaPlayer is reused by the next playSound. After
        // release it is null, and this call must not be made.
        mMediaPlayer.reset();
        if (mSystemVolume >= 0) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVolume, 0);
            mSystemVolume = -1;
        }
    }

    /**
     * 再生状態問い合わせ.
     *
     * @return　再生しているかどうか
     */
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * 終了.
     */
    public void release() {
        mMediaPlayer.release();
        // Must be the last call on this instance. playSound, reset and isPlaying all dereference
        // the player.
        mMediaPlayer = null;
    }

    /**
     * ファイル名から拡張子を外す.
     * @param aFileName ファイルネーム
     * @return 拡張子を外したファイルネーム
     */
    private static String removeFileExtension(String aFileName) {
        final int i = aFileName.lastIndexOf('.');
        // Strips from the last dot, so "alarm.tone.mp3" becomes "alarm.tone". A name with no dot,
        // or whose only dot is at index 0 such as ".wav", is returned unchanged.
        return i <= 0 ? aFileName : aFileName.substring(0, i);
    }
}
