/*
 * Tracks whether the system location setting allows positioning and tells registered listeners
 * when that answer flips. The constructor registers a broadcast receiver on the given context, and
 * close must be called to unregister it. Each broadcast re-reads the current setting through
 * isEnabled. The receiver remembers the last state it reported and skips repeats. Listeners live
 * in a copy-on-write list, so they may be added or removed while a notification is running.
 */
package com.dradania.gshockplus.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 位置情報使用設定の管理クラス.
 */
public class LocationSettings {
    /** コンテキスト. */
    private final Context mContext;
    /** 設定変更リスナー. */
    private final List<IOnStateChangeListener> mListeners;

    /**
     * コンストラクタ.
     *
     * @param aContext コンテキスト
     */
    public LocationSettings(Context aContext) {
        mContext = aContext;
        // Iteration in the receiver works on a snapshot of this list, so a listener that removes
        // itself during onSettingsStateChange does not disturb the loop.
        mListeners = new CopyOnWriteArrayList<>();

        // isUseLocationProvidersAllowed returns false, so the receiver listens for
        // MODE_CHANGED_ACTION. The receiver is registered without a handler, so onReceive runs on
        // the main thread, matching the UI-thread note on the listener interface.
        ContextCompat.registerReceiver(aContext, mModeChangedReceiver,
                isUseLocationProvidersAllowed() ? new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
                        : new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                ContextCompat.RECEIVER_EXPORTED
        );
    }

    /**
     * 終了.
     */
    public void close() {
        // Must be paired with the constructor's registration. Calling close twice makes
        // unregisterReceiver throw IllegalArgumentException.
        mContext.unregisterReceiver(mModeChangedReceiver);
    }

    /**
     * リスナーを追加.
     *
     * @param aListener リスナー
     */
    public void addListener(IOnStateChangeListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * リスナーを削除.
     *
     * @param aListener リスナー
     */
    public void removeListener(IOnStateChangeListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * GPSが使用出来るかどうか.
     *
     * @return true:GPSが使用できる
     */
    public boolean isEnabled() {
        if (isUseLocationProvidersAllowed()) {
            final String value = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Substring check on the comma-separated provider list. Only reached when
            // isUseLocationProvidersAllowed is true, which the shown code never is.
            return !TextUtils.isEmpty(value) && value.contains(LocationManager.GPS_PROVIDER);
        }
        else {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(
                        mContext.getContentResolver(),
                        Settings.Secure.LOCATION_MODE
                );
            } catch (Settings.SettingNotFoundException e) {
                // A device with no LOCATION_MODE entry counts as disabled rather than failing.
                return false;
            }
            // Any mode other than these three, such as LOCATION_MODE_OFF, yields false.
            return locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                    || locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING
                    || locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }
    }

    /**
     * Secure.LOCATION_PROVIDERS_ALLOWED が使用可能なビルドタイプか.
     *
     * @return 使用可能な場合はtrue
     */
    private boolean isUseLocationProvidersAllowed() {
        // see: android.provider.Settings.Secure#LOCATION_PROVIDERS_ALLOWED
        return false;
    }

    /**
     * 最後に通知した状態.
     *
     */
    private enum LastNotifyState {
        /** 未通知.　*/
        NONE,
        /** 使用可能状態.　*/
        ENABLED,
        /** 使用不可能状態.　*/
        DISABLED
    }

    /** 位置情報設定の変更を受信. */
    private final BroadcastReceiver mModeChangedReceiver = new BroadcastReceiver() {
        // Starts as NONE, so the first broadcast always notifies, whether enabled or disabled. The
        // state lives in the receiver instance and is not reset by close.
        private LastNotifyState mLastNotifyState = LastNotifyState.NONE;

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            final boolean enabled = isEnabled();
            // 前回の通知と同じであれば何もしない
            if (mLastNotifyState == LastNotifyState.ENABLED && enabled) {
                return;
            }
            else if (mLastNotifyState == LastNotifyState.DISABLED && !enabled) {
                return;
            }
            // Updated before the listener loop, so a broadcast arriving during notification
            // already sees the new state.
            mLastNotifyState = enabled ? LastNotifyState.ENABLED : LastNotifyState.DISABLED;

            // 設定変更リスナーへの通知
            for (IOnStateChangeListener listener : mListeners) {
                listener.onSettingsStateChange(enabled);
            }
        }
    };

    /**
     * 設定変更リスナー.
     *
     */
    public interface IOnStateChangeListener {
        /**
         * 設定変更通知[UIスレッド].
         *
         * @param aEnabled 使用できるかどうか
         */
        void onSettingsStateChange(boolean aEnabled);
    }
}
