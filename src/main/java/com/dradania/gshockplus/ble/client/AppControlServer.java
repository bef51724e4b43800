/*
 * Keeps the watch's key-commander destination, the App control name, in step with the phone and
 * with other apps that register for it. Changes reported by RemoteCasioWatchFeaturesService arrive
 * in mWatchFeatureServiceListener, which filters banned names, stores the name in prefs and passes
 * it to every IAppControlServerListener. switchAppControl goes the other way: it writes a new
 * destination to the watch directly, or asks the registered app by broadcast to do so. The static
 * onReceiveActionRegisterAppControl handles registration intents from other apps: it validates the
 * name, stores an AppControlInfo in the database, optionally switches to it, and answers failures
 * with an error broadcast carrying a cause code. Every action and extra key is the app's package
 * name followed by a fixed suffix.
 */
package com.dradania.gshockplus.ble.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dradania.gshockplus.application.AppControlInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppControlServer implements IGshockplusServer {

	/**
	 * Service -> アプリ Intent ACTION Appコントロール変更通知.
	 */
	private static final String ACTION_APP_CONTROL_CHANGED = ".intent.action.APP_CONTROL_CHANGED";

	/**
	 * Service -> アプリ Intent ACTION エラーAppコントロール登録通知.
	 */
	private static final String ACTION_ERROR_REGISTER_APP_CONTROL = ".intent.action.ERROR_REGISTER_APP_CONTROL";

	/**
	 * Service -> アプリ Intent ACTION Appコントロール登録通知.
	 */
	private static final String ACTION_REQUEST_REGISTER_APP_CONTROL = ".intent.action.REQUEST_REGISTER_APP_CONTROL";

	/**
	 * Service -> アプリ Intent ACTION Appコントロール変更要求通知.
	 */
	private static final String ACTION_REQUEST_CHANGE_CONTROL = ".intent.action.REQUEST_CHANGE_CONTROL";

	/**
	 * アプリ -> Service Intent ACTION Appコントロール登録要求.
	 */
	private static final String ACTION_REGISTER_APP_CONTROL = ".intent.action.REGISTER_APP_CONTROL";

	/**
	 * Intent Extra Key 対象のパッケージ名.
	 */
	private static final String EXTRA_PACKAGE_NAME = ".intent.extra.PACKAGE_NAME";

	/**
	 * Intent Extra Key AppコントロールName.
	 */
	private static final String EXTRA_APP_COTROL_NAME = ".intent.extra.APP_COTROL_NAME";

	/**
	 * Intent Extra Key Controlの状態変更有無.
	 */
	private static final String EXTAR_CHANGE_CONTROL = ".intent.extra.CHANGE_CONTROL";

	/**
	 * Intent Extra Key エラー原因.
	 */
	private static final String EXTAR_CAUSE = ".intent.extra.CAUSE";

	/**
	 * エラー原因 不正Appコントロール名.
	 */
	private static final int CAUSE_INVALID_APP_CONTROL_NAME = 1;

	/**
	 * エラー原因 登録済みの他アプリ.
	 */
	private static final int CAUSE_ALREADY_REGISTERD_OTHER_APP = 2;

	/**
	 * エラー原因 コントロール変更時にウォッチが未接続.
	 */
	private static final int CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH = 3;

	/**
	 * アプリ名が有効な文字種(ASCII).
	 */
	private static final int APP_NAME_ENABLE_LOWER_CHRACODE = 0x0020;

	/**
	 * アプリ名が有効な文字種(ASCII).
	 */
	private static final int APP_NAME_ENABLE_UPPER_CHRACODE = 0x007e;

	/**
	 * アプリ名の最大長.
	 */
	private static final int APP_NAME_MAX_LENGTH = 18;

	/**
	 * 禁止する文字列.
	 */
	private static final String[] BAN_APP_NAMES = { "NAP", "Not Found", "Music", "MUSIC", "-----" };

	/**
	 * onChangedAppControlName receives the already filtered name, which may be null.
	 */
	public interface IAppControlServerListener {

		/**
		 * Appコントロール名が変更されたことを通知します.
		 * @param aAppName 対象のApp名
		 */
		void onChangedAppControlName(final String aAppName);

		/**
		 * Appコントロールが登録されたことを通知します.
		 * @param aAppName 対象のApp名
		 */
		void onRegisterAppControl(final String aAppName);

	}

	private final Handler mHandler;

	/**
	 * Not synchronized; the notify methods iterate over a copy of it.
	 */
	private final List<IAppControlServerListener> mListeners;
	private final GshockplusDBHelper mDbHelper;
	/**
	 * May be null when the GATT client has no such service; every use checks for null first.
	 */
	private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
	private final GattClientService mGattClientService;
	/**
	 * Read once at construction, so a server object keeps the device type that was connected at
	 * that time.
	 */
	private final GshockplusUtil.DeviceType mDeviceType;
	private final Runnable mNotifyOnChangedDestinationOfKeyCommanderTask = null;
	private final BluetoothGattWrapper mBluetoothGatt;

	/** CASIO Watch Features Serviceからの通知を受けるリスナ */
	private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener
		= new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onChangedDestinationOfKeyCommander(final String aText) {
				Log.d(Log.Tag.BLUETOOTH, "onChangedDestinationOfKeyCommander CWFS/DKC=" + aText);
				mBluetoothGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
				String appName = aText;
				// A banned name is replaced by null unless it equals this app's own name or
				// "G'MIX". Example: text "Music" with an own name other than "Music" becomes null,
				// so null is stored and passed to listeners.
				if (!GshockplusPrefs.getNameOfApplication(mGattClientService).equals(appName) && !"G'MIX".equals(appName)) {
					for (final String ban_app_name : BAN_APP_NAMES) {
						if (ban_app_name.equals(appName) == true) {
							appName = null;
						}
					}
				}
				if (mDeviceType != GshockplusUtil.DeviceType.GMIX_GBA_400) {
					/** GMIX-GBA-400ではApp名を保存しない */
					GshockplusPrefs.setAppControlName(mGattClientService, null, appName);
				}
				// Listeners are notified for every device type, including GMIX_GBA_400 where
				// nothing is saved.
				notifyOnChangedAppControlName(appName);
			}
		};

	/**
	 * コンストラクタ.
	 * @param aGattClientService GATT Client Service.
	 */
	public AppControlServer(final GattClientService aGattClientService, final BluetoothGattWrapper aBluetoothGatt, final Handler aHandler) {
		mGattClientService = aGattClientService;
		mBluetoothGatt = aBluetoothGatt;
		mDbHelper = ((GshockplusApplicationBase) aGattClientService.getApplication()).getDBHelper();
		mCasioWatchFeaturesService = aGattClientService.getCasioWatchFeaturesService();
		// The listener is registered only when the service exists; close removes it under the same
		// check.
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
		mDeviceType = aGattClientService.getConnectionDeviceType();
		mListeners = new ArrayList<IAppControlServerListener>();
		mHandler = aHandler;
	}

	/*
	 *  (非 Javadoc)
	 * @see com.dradania.gshockplus.ble.common.IGshockplusServer#onFinishedConfiguration(com.dradania.gshockplus.ble.client.GattClientService.ConnectType)
	 */
	@Override
	public void onFinishedConfiguration(final GattClientService.ConnectType aType) {
	}

	/**
	 * Detaches from the features service so this object stops receiving destination changes after
	 * close.
	 */
	@Override
	public void close() {
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		}
		if (mNotifyOnChangedDestinationOfKeyCommanderTask != null) {
			mHandler.removeCallbacks(mNotifyOnChangedDestinationOfKeyCommanderTask);
		}
	}

	/**
	 * GattServerのListenerを登録します.
	 * @param aListener 登録するlistener.
	 */
	public void addListener(final IAppControlServerListener aListener) {
		// Duplicates are not checked: a listener added twice is called twice, and each
		// removeListener call removes one entry.
		mListeners.add(aListener);
	}

	/**
	 * GattServerのListenerを解除します.
	 * @param aListener 解除するListener.
	 */
	public void removeListener(final IAppControlServerListener aListener) {
		mListeners.remove(aListener);
	}

	/**
	 * Appコントロールを切替えたことを各Listenerへ通知します.
	 * Appコントロールが切替わった際に実施します。
	 * @param aAppName 対象のアプリ名
	 */
	private void notifyOnChangedAppControlName(final String aAppName) {
		// Iterates a copy so a listener may add or remove listeners during the callback without a
		// ConcurrentModificationException.
		for (final IAppControlServerListener l : new ArrayList<IAppControlServerListener>(mListeners)) {
			l.onChangedAppControlName(aAppName);
		}
	}

	/**
	 * Appコントロールを登録したことを各Listenerへ通知します.
	 * Appコントロールの登録に成功した際に実施します。
	 * @param aAppName 対象のアプリ名
	 */
	private void notifyOnRegisterAppControl(final String aAppName) {
		for (final IAppControlServerListener l : new ArrayList<IAppControlServerListener>(mListeners)) {
			l.onRegisterAppControl(aAppName);
		}
	}

	/**
	 * Appコントロールを切替えます.
	 * nullか自アプリ名かG'MIXであれば直接切替え、それ以外は登録済みのアプリ情報に従い
	 * 直接切替えるか、切替先アプリへ切替要求のBroadcastを送信します.
	 *
	 * @param aNewAppName 対象のアプリ名
	 */
	public void switchAppControl(final String aNewAppName) {
		// Three names bypass the database: null, this app's own name and "G'MIX".
		if (aNewAppName == null
			|| aNewAppName.equals(GshockplusPrefs.getNameOfApplication(mGattClientService))
			|| aNewAppName.equals("G'MIX")) {

			switchAppControlDirect(aNewAppName);
		} else {
			final AppControlInfo info = mDbHelper.getAppControlInfo(aNewAppName);
			if (info != null) {
				// Owner is 1 when the app registered with the change-control extra set and 0
				// otherwise; apps with 0 are asked by broadcast to switch themselves, others are
				// switched directly. A name missing from the database is ignored.
				if (info.getOwner() == 0) {
					sendBroadcastRequestChangeControl(info);
				} else {
					switchAppControlDirect(aNewAppName);
				}
			}
		}
	}

	/**
	 * Appコントロールを対象のAppに切替えます.
	 * @param aNewAppName App名
	 */
	private void switchAppControlDirect(final String aNewAppName) {
		// Without the features service nothing is written and the caller is not told.
		if (mCasioWatchFeaturesService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			return;
		}
		mCasioWatchFeaturesService.writeCasioDestinationOfKeyCommander(aNewAppName, true);
	}

	/**
	 * AppコントロールをDBに登録します.
	 * @param aGattClientService GattClientService
	 * @param aInfo 登録するAppコントロール
	 */
	private static boolean registerAppControl(final GattClientService aGattClientService, final AppControlInfo aInfo) {
		// Static so the intent handler can use it even when no AppControlServer exists; a false
		// result from insertOrUpdateAppControlInfo is reported by the caller as
		// CAUSE_ALREADY_REGISTERD_OTHER_APP.
		final GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) aGattClientService.getApplication()).getDBHelper();
		return dbHelper.insertOrUpdateAppControlInfo(aInfo);
	}

	/**
	 * Appコントロール登録要求の処理を実施します.
	 * @param aGattClientService GattClientService
	 * @param aData サポートアプリからの受信データ
	 */
	public static void onReceiveActionRegisterAppControl(final GattClientService aGattClientService, final Intent aData) {
		// Both string extras may be absent; the boolean defaults to false.
		final String pkgName = aData.getStringExtra(getExtraKeyPackageName(aGattClientService));
		final String name = aData.getStringExtra(getExtraKeyAppControlName(aGattClientService));
		final boolean changeControl = aData.getBooleanExtra(getExtraKeyChangeControl(aGattClientService), false);
		// Without a package name there is no target for an error broadcast, so the intent is
		// dropped silently.
		if (pkgName != null) {
			// The name is checked before any database write, so an invalid name leaves the
			// database untouched and is answered with cause 1.
			if (!isEnableAppName(name)) {
				sendBroadcastErrorRegisterAppControl(aGattClientService, pkgName, CAUSE_INVALID_APP_CONTROL_NAME);
				return;
			}

			// 登録情報を作成
			final AppControlInfo info = new AppControlInfo();
			info.setPackageName(pkgName);
			info.setAppName(name);
			info.setOwner(changeControl ? 1 : 0);

			// アプリ登録を試みる
			if (!registerAppControl(aGattClientService, info)) {
				sendBroadcastErrorRegisterAppControl(aGattClientService, pkgName, CAUSE_ALREADY_REGISTERD_OTHER_APP);
				return;
			}

			// getAppControlServer may return null; that case is reported as cause 3, the watch not
			// being connected.
			final AppControlServer server = aGattClientService.getAppControlServer();

			// 変更要求があれば AppControlを切替える（サーバがなければエラー通知）
			if (changeControl) {
				// The registration is already stored at this point, so cause 3 reports only that
				// the switch could not be made.
				if (null == server) {
					sendBroadcastErrorRegisterAppControl(aGattClientService, pkgName, CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH);
				} else {
					server.switchAppControlDirect(name);
				}
			}

			// Listeners hear of the registration whenever a server exists, after the switch when
			// one was requested.
			if (null != server) {
				server.notifyOnRegisterAppControl(name);
			}
		}
	}

	/**
	 * 使用可能なアプリ名かどうかを判断します.
	 * 以下を満たないアプリ名を「使用不可」とします.
	 * ・アプリ名がヌルである場合
	 * ・アプリ名が「半角スペース」から「~」の範囲内の文字列で構成されていない場合
	 * ・アプリ名が18文字を超えている場合
	 * ・アプリ名が禁止文字援護に含まれる場合
	 * @param aAppName 対象のアプリ名
	 * @return
	 */
	private static boolean isEnableAppName(final String aAppName) {
		if (aAppName == null) {
			return false;
		}
		final int length = aAppName.length();
		// Length counts UTF-16 units: an empty name or one longer than 18 (for example 19
		// characters) is rejected.
		if (length <= 0 || APP_NAME_MAX_LENGTH < length) {
			return false;
		}
		// Walks by code point; any code outside 0x20 to 0x7e, such as a full-width letter or an
		// emoji, fails, so only printable ASCII passes. "ABC 1" passes this loop.
		for (int i = 0; i < length; i = aAppName.offsetByCodePoints(i, 1)) {
			final int code = aAppName.codePointAt(i);
			if (code < APP_NAME_ENABLE_LOWER_CHRACODE || APP_NAME_ENABLE_UPPER_CHRACODE < code) {
				return false;
			}
		}
		// Exact, case-sensitive match against BAN_APP_NAMES: "Music" and "MUSIC" are rejected, but
		// "music" is accepted.
		for (final String ban_app_name : BAN_APP_NAMES) {
			if (ban_app_name.equals(aAppName) == true) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appコントなるの切替先アプリに切替要求のBroadcastを送信します.
	 *
	 * @param aInfo 対象のアプリ情報
	 */
	private void sendBroadcastRequestChangeControl(final AppControlInfo aInfo) {
		// The app name goes in as a category, and setPackage limits delivery to the registered
		// package.
		final Intent intent = new Intent(getActionRequestChangeControl(mGattClientService));
		intent.addCategory(aInfo.getAppName());
		intent.setPackage(aInfo.getPackageName());
		mGattClientService.sendBroadcast(intent);
	}

	/**
	 * AppコントロールをがAppが切替ったことを通知するBroadcastを送信します.
	 *
	 * @param aNewAppName 切替後のApp名
	 */
	private void sendBroadcastAppControlChanged(final String aNewAppName) {
		// No package is set, so any receiver of this action gets the new name in the extra.
		final Intent intent = new Intent(getActionAppControlChanged(mGattClientService));
		intent.putExtra(getExtraKeyAppControlName(mGattClientService), aNewAppName);
		mGattClientService.sendBroadcast(intent);
	}

	/**
	 * Apコントロールの登録要求(自アプリの登録も含む)をするBroadcastを送信します.
	 *
	 * @param aAppName アプリ名
	 */
	private void sendBroadcastRequestRegisterAppControl(final String aAppName) {
		// Also sent without a package; the app name is carried as a category.
		final Intent intent = new Intent(getActionRequestRegisterAppControl(mGattClientService));
		intent.addCategory(aAppName);
		mGattClientService.sendBroadcast(intent);
	}

	/**
	 * Apコントロールの登録に失敗した際にエラーを通知するBroadcastを送信します.
	 *
	 * @param aContext コンテキスト
	 * @param aPackageName 対象アプリのパッケージ名
	 * @param aCause
	 */
	private static void sendBroadcastErrorRegisterAppControl(final Context aContext, final String aPackageName, final int aCause) {
		// Sent only to the package that asked; the receiver reads cause code 1, 2 or 3 from the
		// extra.
		final Intent intent = new Intent(getActionErrorRegisterAppControl(aContext));
		intent.setPackage(aPackageName);
		intent.putExtra(getExtraKeyCause(aContext), aCause);
		aContext.sendBroadcast(intent);
	}

	/**
	 * Appコントロール登録要求 ACTIONを取得します.
	 * @param aContext アプリケーション・コンテキスト.
	 * @return ACTION
	 */
	public static String getActionRegisterAppControl(final Context aContext) {
		return getIntentString(aContext, ACTION_REGISTER_APP_CONTROL);
	}

	/**
	 * Appコントロール切替要求ACTIONを取得します.
	 * このACTIONは、サポートAppが受信するためのActionです。
	 * @param aContext アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getActionRequestChangeControl(final Context aContext) {
		return getIntentString(aContext, ACTION_REQUEST_CHANGE_CONTROL);
	}

	/**
	 * Appコントロール変更通知ACTIONを取得します.
	 * このACTIONは、サポートAppが受信するためのActionです。
	 * @param aContext アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getActionAppControlChanged(final Context aContext) {
		return getIntentString(aContext, ACTION_APP_CONTROL_CHANGED);
	}

	/**
	 * Appコントロール登録要求ACTION(自サポートアプリ宛)を取得します.
	 * @param aContext アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getActionRequestRegisterAppControl(final Context aContext) {
		return getIntentString(aContext, ACTION_REQUEST_REGISTER_APP_CONTROL);
	}

	/**
	 * エラーAppコントロール登録通知ACTIONを取得します.
	 * このACTIONは、サポートAppが受信するためのActionです。
	 * @param aContext アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getActionErrorRegisterAppControl(final Context aContext) {
		return getIntentString(aContext, ACTION_ERROR_REGISTER_APP_CONTROL);
	}

	/**
	 * 対象のパッケージ名を格納するextra keyを取得します.
	 * @param context アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getExtraKeyPackageName(final Context context) {
		return getIntentString(context, EXTRA_PACKAGE_NAME);
	}

	/**
	 * Appコントロール名を格納するextra keyを取得します.
	 * @param context アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getExtraKeyAppControlName(final Context context) {
		return getIntentString(context, EXTRA_APP_COTROL_NAME);
	}

	/**
	 * Appコントロールの変更を行うか否かを格納するextra keyを取得します.
	 *
	 * @param context アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getExtraKeyChangeControl(final Context context) {
		return getIntentString(context, EXTAR_CHANGE_CONTROL);
	}

	/**
	 * エラー原因を格納するExtraKeyを取得します.
	 * @param context アプリケーション・コンテキスト.
	 * @return
	 */
	private static String getExtraKeyCause(final Context context) {
		return getIntentString(context, EXTAR_CAUSE);
	}

	/**
	 * パッケージ名を付加したIntentActionを取得します.
	 * @param context アプリケーション・コンテキスト.
	 * @param val 元となる文字列
	 * @return
	 */
	private static String getIntentString(final Context context, final String val) {
		// Prefixes the suffix with the context's package name, for example the package name
		// followed by ".intent.extra.CAUSE"; sender and receiver must build the strings from the
		// same package name for actions and keys to match.
		return context.getPackageName() + val;
	}
}
