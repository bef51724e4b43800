/*
 * Reads and stores the user's privacy consent (a mandatory flag plus separate Google and Adobe
 * analytics options) in GshockplusPrefs, and applies it to the app's analytics objects.
 * getSettings builds a snapshot, first clearing the answered flag whenever the stored settings
 * version differs from VERSION. setSettings applies a new snapshot: with the mandatory flag off it
 * asks for server-side deletion (per-watch Firebase requests run one after another), then wipes
 * local data, and only after success writes the new flags. With the flag on it just toggles the
 * trackers. Both paths end in finishSettings, which reports the result through the caller's
 * callback.
 */
package com.dradania.gshockplus.application;

import android.content.Context;

import com.dradania.gshockplus.airdata.FileUploader;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.firebase.Firebase;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.IOnResultCallback;
import com.dradania.gshockplus.util.Log;

import java.util.Iterator;
import java.util.List;

public class PrivacySettings {

	/**
	 * プライバシー設定バージョン.
	 */
	private static final int VERSION = 2;

	private PrivacySettings() {}

	/**
	 * プライバシー設定を生成します.
	 * @param aContext アプリケーションコンテキスト.
	 * @return プライバシー設定.
	 */
	public static Settings getSettings(final Context aContext) {
		// A stored version different from VERSION (for example 1 against 2) clears the answered
		// flag so consent is asked again; the new version is saved at once, so the reset happens
		// once per version change.
		if (GshockplusPrefs.getPrivacySettingVersion(aContext) != VERSION) {
			GshockplusPrefs.setPrivacySettingAnswered(aContext, false);
			GshockplusPrefs.setPrivacySettingVersion(aContext, VERSION);
		}
		final Settings settings = new Settings();
		// Unset flags read as false, because every private getter below passes false as the
		// default.
		settings.mIsAnswered = GshockplusPrefs.isPrivacySettingAnswered(aContext);
		settings.mMandatory = isEnableMandatorySettings(aContext);
		settings.mOptionGoogleAnalytics = isEnableOptionGoogleAnalyticsSettings(aContext);
		settings.mOptionAdobeAnalytics = isEnableOptionAdobeAnalyticsSettings(aContext);
		return settings;
	}

	/**
	 * Mandatory項目の設定状態を取得します.
	 * @param aContext コンテキスト.
	 * @return 設定状態.
	 */
	private static boolean isEnableMandatorySettings(final Context aContext) {
		return GshockplusPrefs.isEnablePrivacySettingMandatory(aContext, false);
	}

	/**
	 * Option Googleアナリティクス項目の設定状態を取得します.
	 * @param aContext コンテキスト.
	 * @return 設定状態.
	 */
	private static boolean isEnableOptionGoogleAnalyticsSettings(final Context aContext) {
		return GshockplusPrefs.isEnablePrivacySettingOptionGoogleAnalytics(aContext, false);
	}

	/**
	 * Option Adobeアナリティクス項目の設定状態を取得します.
	 * @param aContext コンテキスト.
	 * @return 設定状態.
	 */
	private static boolean isEnableOptionAdobeAnalyticsSettings(final Context aContext) {
		return GshockplusPrefs.isEnablePrivacySettingOptionAdobeAnalytics(aContext, false);
	}

	/**
	 * プライバシー設定を格納します.
	 * @param aService GATT Clientサービス
	 * @param aSettings プライバシー設定
	 * @param aCallback コールバック
	 */
	public static void setSettings(final GattClientService aService, final Settings aSettings,
			final IOnResultCallback aCallback) {
		Log.d(Log.Tag.OTHER, "PrivacySettings setSettings() settings=" + aSettings);
		// This branch returns early, so the Firebase and Adobe option lines below do not run for
		// it; the Adobe tracker is switched off only when deletion succeeds.
		if (!aSettings.mMandatory) {
			/** 必須項目を有効にしない場合しサーバ上のデータを削除する */
			deleteRequestForServerData(aService, new IOnResultCallback() {
					@Override
					public void onResult(final boolean aSuccess) {
						if (aSuccess) {
							((GshockplusApplicationBase) aService.getApplicationContext()).getAnalytics().setEnableAdobePrivacyTracker(false);
							// Local data is wiped only after the server deletion reported success;
							// on failure local data and stored flags stay as they were.
							deleteLibraryAllData(aService);
						}
						// Runs after deleteLibraryAllData, so the new flags are written to prefs
						// after the prefs wipe and survive it.
						finishSettings(aService, aSettings, aCallback, aSuccess);
					}
				});
			return;
		}
		// getFirebase may return null, in which case only the Adobe tracker is updated.
		final Firebase firebase = ((GshockplusApplicationBase) aService.getApplicationContext()).getFirebase();
		if (firebase != null) {
			firebase.setAnalyticsCollectionEnabled(aSettings.mOptionGoogleAnalytics);
		}
		((GshockplusApplicationBase) aService.getApplicationContext()).getAnalytics().setEnableAdobePrivacyTracker(aSettings.mOptionAdobeAnalytics);
		finishSettings(aService, aSettings, aCallback, true);
	}

	/**
	 * プライバシー設定の格納を完了します.
	 * @param aContext アプリケーションコンテキスト.
	 * @param aSettings プライバシー設定.
	 * @param aCallback 終了コールバック.
	 * @param aSuccess 成否.
	 */
	private static void finishSettings(final Context aContext, final Settings aSettings, final IOnResultCallback aCallback, final boolean aSuccess) {
		Log.d(Log.Tag.OTHER, "PrivacySettings finishSetting() settings=" + aSettings + ", aSuccess=" + aSuccess);
		// On failure nothing is stored, so the previous choice remains and the callback receives
		// false.
		if (aSuccess) {
			// The answered flag follows the mandatory flag: declining the mandatory item leaves
			// the settings unanswered, so getSettings then reports mIsAnswered as false.
			GshockplusPrefs.setPrivacySettingAnswered(aContext, aSettings.mMandatory);
			GshockplusPrefs.setEnablePrivacySettingMandatory(aContext, aSettings.mMandatory);
			GshockplusPrefs.setEnablePrivacySettingOptionGoogleAnalytics(aContext, aSettings.mOptionGoogleAnalytics);
			GshockplusPrefs.setEnablePrivacySettingOptionAdobeAnalytics(aContext, aSettings.mOptionAdobeAnalytics);
		}
		aCallback.onResult(aSuccess);
	}

	/**
	 * Googleアナリティクスを有効にするかどうかを取得します.
	 * @param aContext コンテキスト.
	 * @return 有効にする場合はtrue.
	 */
	public static boolean isEnableSendGoogleAnalytics(final Context aContext) {
		return isEnableOptionGoogleAnalyticsSettings(aContext);
	}

	/**
	 * AWSアナリティクスを有効にするかどうかを取得します.
	 * @param aContext コンテキスト.
	 * @return 有効にする場合はtrue.
	 */
	public static boolean isEnableSendAWSAnalytics(final Context aContext) {
		// AWS and Firebase sending are both gated by the mandatory flag, not by an option flag.
		return isEnableMandatorySettings(aContext);
	}

	/**
	 * Firebaseを有効にするかどうかを取得します.
	 * @param aContext コンテキスト.
	 * @return 有効にする場合はtrue.
	 */
	public static boolean isEnableSendFirebase(final Context aContext) {
		return isEnableMandatorySettings(aContext);
	}

	/**
	 * Adobeアナリティクスを有効にするかどうかを取得します.
	 * @param aContext コンテキスト.
	 * @return 有効にする場合はtrue.
	 */
	public static boolean isEnableSendAdobeAnalytics(final Context aContext) {
		return isEnableOptionAdobeAnalyticsSettings(aContext);
	}

	/**
	 * ライブラリ内のデータをすべてクリアします.
	 * @param aContext コンテキスト.
	 */
	private static void deleteLibraryAllData(final Context aContext) {
		((GshockplusApplicationBase) aContext.getApplicationContext()).deleteDBData();
		// Clears all stored prefs, including the privacy flags, which finishSettings writes again
		// afterwards.
		GshockplusPrefs.deleteAllData(aContext);
		FileUploader.deleteAllData(aContext);
	}

	/**
	 * サーバデータの削除要求をします.
	 * @param aCallback コールバック.
	 */
	private static void deleteRequestForServerData(final GattClientService aService, final IOnResultCallback aCallback) {
		final GshockplusApplicationBase application = (GshockplusApplicationBase) aService.getApplicationContext();
		final List<WatchInfo> watchInfoList = application.getDBHelper().getPairedWatchHistoryInfoList();
		Log.d(Log.Tag.OTHER, "deleteRequestForServerData() size=" + watchInfoList.size());
		// Network is required only when there is at least one paired watch; with an empty history
		// the request goes ahead and the Firebase loop finishes at once with success.
		if (!watchInfoList.isEmpty() && !GshockplusUtil.isEnableNetwork(aService)) {
			aCallback.onResult(false);
			return;
		}
		// The AWS step gets one iterator and the Firebase step a fresh one from the same list, so
		// each step walks all paired watches.
		deleteAWSServerData(aService, watchInfoList.iterator(), new IOnResultCallback() {
				@Override
				public void onResult(final boolean aSuccess) {
					if (aSuccess) {
						final Firebase firebase = application.getFirebase();
						// Without a Firebase instance the Firebase step is skipped and the whole
						// request counts as successful.
						if (firebase == null) {
							Log.d(Log.Tag.OTHER, "deleteRequestForServerData() firebase is null.");
							aCallback.onResult(true);
							return;
						}
						deleteFirebaseServerData(firebase, watchInfoList.iterator(), aCallback);
					} else {
						aCallback.onResult(false);
					}
				}
			});
	}

	/**
	 * AWSサーバ上のデータ削除をします.
	 * @param aIterator WatchIdイテレータ
	 * @param aCallback コールバック.
	 */
	private static void deleteAWSServerData(final GattClientService aService, final Iterator<WatchInfo> aIterator,
			final IOnResultCallback aCallback) {
		/** 削除処理は行わず常に成功を返す */
		aCallback.onResult(true);
	}

	/**
	 * FirebaseサーバーデータGoogle Accountごとの削除をします.
	 * @param aFirebase Firebaseオブジェクト.
	 * @param aIterator WatchIdイテレータ
	 * @param aCallback コールバック.
	 */
	private static void deleteFirebaseServerData(final Firebase aFirebase, final Iterator<WatchInfo> aIterator,
			final IOnResultCallback aCallback) {
		// Requests run one at a time: the next watch is sent only from the success callback of the
		// previous one, and an exhausted iterator yields true. Example: with two watches, if the
		// first deletion succeeds and the second fails, the callback gets false and the first
		// deletion is not undone.
		if (aIterator.hasNext()) {
			final WatchInfo watchInfo = aIterator.next();
			aFirebase.requestDeleteWatchidData(watchInfo.getWatchIdForCollectLog(), new IOnResultCallback() {
					@Override
					public void onResult(final boolean aSuccess) {
						Log.d(Log.Tag.OTHER, "deleteFirebaseServerData() device=" + watchInfo.getDevice() + ", result=" + aSuccess);
						if (aSuccess) {
							deleteFirebaseServerData(aFirebase, aIterator, aCallback);
						} else {
							aCallback.onResult(false);
						}
					}
				});
		} else {
			aCallback.onResult(true);
		}
	}

	/**
	 * プライバシー設定.
	 */
	public static class Settings {
		/** Mandatoryオプションのステータス */
		public boolean mMandatory;
		/** Googleアナリティクスのステータス */
		public boolean mOptionGoogleAnalytics;
		/** Adobeアナリティクのステータス */
		public boolean mOptionAdobeAnalytics;
		/** 回答済み化どうか */
		public boolean mIsAnswered;
		/**
		 * Used in the debug log lines of setSettings and finishSettings; mIsAnswered is not
		 * printed.
		 */
		@Override
		public String toString() {
			String str = "{";
			str += "Mandatory=" + mMandatory;
			str += ", GoogleAnalytics=" + mOptionGoogleAnalytics;
			str += ", AdobeAnalytics=" + mOptionAdobeAnalytics;
			str += "}";
			return str;
		}
	}
}
