/*
 * Runs the setup of a BLE watch after it connects, as a message-driven state machine on its own
 * HandlerThread. runAsync registers shared listeners on the remote services, takes a timed partial
 * wake lock and creates a ConfigurationHandlerBase subclass chosen by device type and connect
 * type; the base handler checks the required services and passes every other message to the
 * subclass's onHandleMessage. Most request methods issue one read or write and answer with a
 * MSG_FINISH_* message, or with MSG_FAILED on an error or after a delayed timeout. Runnables poll
 * the bond state every 300 ms while pairing is pending. notifyOnFinishIfNeeded reports the
 * outcome, then quits the looper, removes the shared listeners and releases the wake lock.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dradania.gshockplus.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.DstSelections;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.server.GattServerService;
import com.dradania.gshockplus.ble.server.WatchFeaturesService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockpluslib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth 接続構成.
 *
 */
public class BleConfiguration {
	/**
	 * 1 × 60 × 1000 = 60,000 ms, the cap passed to WakeLock.acquire in init; a run that lasts
	 * longer carries on with the lock already expired.
	 */
	private static final long WAKE_LOCK_TIMEOUT = 1 * 60 * 1000;	// 1分
	/**
	 * WriteCwfsSBLEListener calls createBond only on the poll whose count equals this value. The
	 * first poll runs at 300 ms with count 0, so this is the fourth poll, about 1.2 s after the
	 * write.
	 */
	private static final int WAIT_PAIRING_COUNT = 3;				// ペアリング開始待ち(300 * 3)
	/**
	 * Delay in ms before the first poll and between polls in every bond-wait runnable here.
	 */
	private static final int WAIT_BONDING_INTERVAl = 300;			// ペアリング中待ち(300)
	static final String CWFS_CDKC_CTRL = "CTRL";				// 鍵コマ指令先のコードのFind Me Alert指定用
	/**
	 * 20,000 ms delay for the MSG_FAILED timeout armed after most reads and writes.
	 */
	private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
	/**
	 * 15,000 ms timeout used only for the Setting for BLE read and for its rewrite after bonding.
	 */
	private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(15);
	/**
	 * Poll cap for the bond-wait tasks: 30 polls × 300 ms is about 9 s. The cap is honoured only
	 * once the state is no longer BOND_BONDING.
	 */
	private static final int WAIT_BOND_COUNT = 30;
	/**
	 * Written by requestWriteIasAl with no listener and no timeout.
	 */
	private static final byte IAS_AL_REQUEST_DISCOVER = (byte)0xf4;		//!< Immediate Alert Service のAlert Level指定用(Discover:探索要求)

	/**
	 * Source of the remote service objects, the GATT wrapper, system services, strings and the
	 * application object used throughout.
	 */
	private final GattClientService mGattClientService;
	/**
	 * Passed to onFinish on both success and failure. Written from listener callbacks as well as
	 * from the handler thread, hence volatile. checkPrimaryServices sets NOT_FOUND_SERVICE,
	 * setNoResponseFailedMessage sets NO_RESPONSE, and onChangedCasioANotWReqNot restores UNKNWON.
	 */
	private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
	/**
	 * These three flags are fixed for the run. Handlers read them through isPairingConnect and
	 * isWaitOnFirstWrite, and the connect type picks the handler in runAsync.
	 */
	private final boolean mIsPairingConnect;
	private final boolean mIsWaitOnFirstWrite;
	private final GattClientService.ConnectType mConnectType;
	private final IOnBleConfigurationListener mListener;
	/**
	 * Watch record for this run. init clears its CTS/LTI data, and the Google Analytics and
	 * battery helpers read and update its timestamps.
	 */
	private final WatchInfo mWatchInfo;
	/**
	 * Read from mWatchInfo once. requestCreateBondIfNeeded does nothing when it is null.
	 */
	private final BluetoothDevice mDevice;
	/**
	 * Model traits. They select the handler subclass and shape updateCwfsSBLE, the DST and Basic
	 * helpers, and how the Setting for BLE write completes.
	 */
	private final GshockplusUtil.DeviceType mDeviceType;

	/**
	 * Assigned in runAsync. Every callback, request method and runnable here posts to it, so none
	 * of them may run before runAsync and cancel must follow it.
	 */
	private ConfigurationHandlerBase mHandler;
	/**
	 * The four service references are kept so that notifyOnFinishIfNeeded removes the shared
	 * listeners from the same instances init added them to.
	 */
	private RemoteCasioVirtualServerService mCasioVirtualServerService;
	private RemoteCasioCurrentTimeService mCasioCurrentTimeService;
	private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
	private RemoteCasioImmediateAlertService mCasioImmediateAlertService;
	/**
	 * Partial wake lock, held from init until notifyOnFinishIfNeeded releases it or its one-minute
	 * timeout expires.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Guards mWakeLock between init, which runs on the thread that calls runAsync, and
	 * notifyOnFinishIfNeeded on the handler thread.
	 */
	private final Object mWakeLockLock = new Object();
	/**
	 * Set by MSG_FAILED. From then on handleMessage drops every message, so only the first failure
	 * is reported.
	 */
	private boolean mIsClosed;
	/**
	 * Set by finishWriteSetting or finishAllSettings. Success is reported only when this flag and
	 * mIsFinishedNotifiedSetting are both true.
	 */
	private boolean mIsFinishedWriteSetting;
	private boolean mIsFinishedNotifiedSetting;
	/**
	 * True once createBond has returned true. It stops later calls from asking for bonding again
	 * and sends requestReadCwfsSBLE down the bond-wait path for the rest of the run.
	 */
	private boolean mRequestedCreateBond;
	/**
	 * -1 until a handler calls setWfsBlefKindsOfConnection. The value is passed unchanged to
	 * onFinish.
	 */
	private int mWfsBlefKindsOfConnection = -1;

	/**
	 * コンストラクタ.
	 *
	 * @param aGattClientService	Bluetooth通信に使用する GattClientService
	 * @param aIsPairingConnect		true:ペアリング接続
	 * @param aIsWaitOnFirstWrite	true:初回書き込み待ち
	 * @param aConnectType			接続種別
	 * @param aWatchInfo			時計情報
	 * @param aListener				設定処理結果受信用listener
	 */
	public BleConfiguration(GattClientService aGattClientService, boolean aIsPairingConnect, boolean aIsWaitOnFirstWrite, GattClientService.ConnectType aConnectType, WatchInfo aWatchInfo, IOnBleConfigurationListener aListener) {
		mGattClientService = aGattClientService;
		mIsPairingConnect = aIsPairingConnect;
		mIsWaitOnFirstWrite = aIsWaitOnFirstWrite;
		mConnectType = aConnectType;
		mListener = aListener;
		mWatchInfo = aWatchInfo;
		// aWatchInfo must be non-null, because the device and the device type are read from it
		// here.
		mDevice = mWatchInfo.getDevice();
		mDeviceType = mWatchInfo.getDeviceType();
	}

	/**
	 * 非同期処理実行.
	 */
	public void runAsync() {
		Log.d(Log.Tag.BLUETOOTH, "start config.");
		// init runs on the caller's thread before any handler exists. It returns true on every
		// path, so the start message below is the one that gets sent.
		boolean isOK = init();
		// 接続状態に応じた処理を実行するハンドラーを作成し、処理を開始する。
		HandlerThread handlerThread = new HandlerThread("configuration-handler");
		// A new thread per run. Quitting its looper in notifyOnFinishIfNeeded lets the thread end.
		handlerThread.start();
		// The factory picks the handler subclass from device type and connect type. That
		// subclass's getPrimaryServiceUuids and onHandleMessage define the steps of this run.
		ConfigurationHandlerBase handler = BleConfigurationHandlers.createHandler(mDeviceType, mConnectType, handlerThread.getLooper(), this);
		mHandler = handler;
		if (isOK) {
			// The base handler turns this message into checkPrimaryServices, which then sends
			// MSG_START_CONFIGURATION on to the subclass.
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_START_CHECK_PRIMARY_SERVICES);
		} else {
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
		}
	}

	/**
	 * 初期化.
	 *
	 * @return 初期化に成功したかどうか
	 */
	private boolean init() {
		// Resets the four per-run flags before any message is handled. mFailureCause is not reset
		// here.
		mIsClosed = false;
		mIsFinishedWriteSetting = false;
		mIsFinishedNotifiedSetting = false;
		mRequestedCreateBond = false;

		mWatchInfo.clearCtsLtiDataOnConnect();

		// システムサービスのリモートオブジェクト取得
		mCasioVirtualServerService = mGattClientService.getCasioVirtualServerService();	// Casio Virtual Server Service
		mCasioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();		// Casio Current Time Service
		mCasioWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService(); // Casio Watch Features Service
		mCasioImmediateAlertService = mGattClientService.getCasioImmediateAlertService();// Casio Immediate Alert Service

		if(mCasioVirtualServerService != null) {
			mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
		}
		if(mCasioCurrentTimeService != null) {
			mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
		}
		if(mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
		if(mCasioImmediateAlertService != null) {
			mCasioImmediateAlertService.addListener(mCasioImmediateAlertServiceListener);
		}

		PowerManager pm = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);

		// 途中で処理が止まった場合でも解放されるよう、タイムアウト付きで取得する。
		synchronized (mWakeLockLock) {
			// A new lock per run; the tag string only labels it.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleConfiguration");
			mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
		}

		// アプリケーション名の保存値をクリアする。
		GshockplusPrefs.setNameOfApplication(mGattClientService, null);

		// A false result would make runAsync send MSG_FAILED instead of starting the run.
		return true;
	}

	/**
	 * ペアリング未だ（Unpaired）だった場合にCreate Bondを呼び出す。
	 * 既に呼び出していた場合や、既にPaired済だった場合は何もしない。
	 *
	 * @param aCallerName 呼び出し元
	 */
	private void requestCreateBondIfNeeded(String aCallerName) {
		// At most one accepted createBond per run. A false return from createBond leaves the flag
		// false, so a later call may try again.
		if (!mRequestedCreateBond && mDevice != null) {
			// When the API call is disabled, nothing is requested and the flag stays false.
			// requestReadCwfsSBLE then reads at once unless the system is already bonding.
			if (GshockplusUtil.isEnableCallCreateBondApi() == false) {
				Log.d(Log.Tag.BLUETOOTH, "skip createBond(). API disabled. reason=" + aCallerName);
				return;
			}
			int bondState = mDevice.getBondState();
			// Covers both BOND_BONDING and BOND_BONDED; bonding is started only from BOND_NONE.
			if (bondState != BluetoothDevice.BOND_NONE) {
				Log.d(Log.Tag.BLUETOOTH, "skip createBond(). bondState=" + bondState + ", reason=" + aCallerName);
				return;
			}
			try {
				mRequestedCreateBond = mDevice.createBond();
				Log.d(Log.Tag.BLUETOOTH, "createBond() in " + aCallerName + ", started=" + mRequestedCreateBond);
			} catch (SecurityException e) {
				Log.w(Log.Tag.BLUETOOTH, "createBond() SecurityException. reason=" + aCallerName);
			}
		}
	}

	/**
	 * 設定処理キャンセル.
	 */
	public void cancel() {
		Log.w(Log.Tag.BLUETOOTH, "BleConfiguration#cancel()");
		// Queues MSG_FAILED, so the run ends with onFinish(false, ...) on the handler thread. Once
		// the run has closed or its looper has quit, the message has no effect.
		mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
	}

	/**
	 * 完了時状態の設定
	 *
	 * @return true:設定処理が成功で完了した
	 */
	boolean notifyOnFinishIfNeeded() {
		// Can be called after every step. While neither branch applies it changes nothing and
		// returns false, and the run keeps going.
		boolean notify = false;
		boolean success = false;
		// Failure takes priority: once closed, the run reports false even if both finish flags are
		// set.
		if(mIsClosed) {
			// 設定処理失敗
			mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection);
			notify = true;
		} else if(mIsFinishedWriteSetting && mIsFinishedNotifiedSetting) {
			// 設定処理完了
			mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection);
			// The success report also carries mFailureCause, which stays UNKNWON unless a step set
			// another cause that nothing reset.
			notify = true;
			success = true;
		}

		// Teardown runs only together with a report.
		if (notify) {
			// After quit, pending and later messages are dropped, so no further step or delayed
			// MSG_FAILED runs for this configuration.
			mHandler.getLooper().quit();
			// Removes the shared listeners added in init. The one-shot listeners of individual
			// requests remove themselves when their result arrives.
			if(mCasioVirtualServerService != null) {
				mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
			}
			if(mCasioCurrentTimeService != null) {
				mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
			}
			if(mCasioWatchFeaturesService != null) {
				mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
			}
			if(mCasioImmediateAlertService != null) {
				mCasioImmediateAlertService.removeListener(mCasioImmediateAlertServiceListener);
			}

			// isHeld prevents releasing a lock whose one-minute timeout has already expired, since
			// release on an unheld lock throws.
			synchronized (mWakeLockLock) {
				if(mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}

		Log.d(Log.Tag.BLUETOOTH, "configuration - isClosed=" + mIsClosed + ", WriteSetting=" + mIsFinishedWriteSetting + ", NotifiedSetting=" + mIsFinishedNotifiedSetting);
		return success;
	}

	/**
	 * サービスの確認
	 */
	private void checkPrimaryServices() {
		// 確実に存在するServiceを確認
		for (BleConstants.GattUuid uuid : mHandler.getPrimaryServiceUuids()) {
			// Stops at the first missing service, records NOT_FOUND_SERVICE and ends the run. An
			// empty UUID list passes straight to MSG_START_CONFIGURATION.
			if (!mGattClientService.hasService(uuid)) {
				Log.w(Log.Tag.BLUETOOTH, "config is failed. not found service:" + uuid.getUuid());
				mFailureCause = FailureCause.NOT_FOUND_SERVICE;
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}
		}

		// Runs on the handler thread. The subclass starts its own sequence when this message
		// arrives.
		mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_START_CONFIGURATION);
	}

	//------------------------------------------------------
	// 設定処理中に常時登録しておくリスナー
	//------------------------------------------------------
	private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {

		@Override
		public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
			// Any notification of this kind from the watch cancels every pending MSG_FAILED,
			// including a no-response timeout. The cause is reset as well, so a later failure is
			// not reported as NO_RESPONSE unless the cause is set again.
			mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
			mFailureCause = FailureCause.UNKNWON;

			// Only service ID 2 with request type 1 advances the configuration. Any other pair only
			// clears the timeouts above.
			if (aServiceId == RemoteCasioVirtualServerService.SERVICE_ID_CASIO_CURRENT_TIME_SERVICE && aRequestType == RemoteCasioVirtualServerService.REQUEST_TYPE_CURRENT_TIME) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT);
			}
		}

		@Override
		public void onWriteCasioVirtualServerFeature(int aStatus) {
			// The shared listener answers every Virtual Server Feature write.
			// requestWriteCvssCvsf's one-shot listener sends MSG_FINISH_WRITE_CVSS_CVSF for the
			// same write, so the handler can receive both finish messages.
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VSF);

			} else {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
			}
		}

		// CCC write results are handled by the one-shot listeners in the request methods, so the
		// shared listener leaves them alone.
		@Override
		public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFromCallback) {
		}

		@Override
		public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFromCallback) {
		}
	};

	//------------------------------------------------------
	private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
		@Override
		public void onWriteCurrentTime(int aStatus, boolean aFromCallback) {
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				// This is the completion path for both requestWriteCctsCt and
				// requestWriteCctsCtNoWaitResponse. aFromCallback is not checked; only the status
				// decides between completion and failure.
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);

			} else {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
			}
		}

		// LTI write results are handled by the one-shot listener in requestWriteCctsLti.
		@Override
		public void onWriteLocalTimeInformation(int aStatus) {
		}
	};

	//------------------------------------------------------
	private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
		// The changed destination string travels as the message object for the subclass.
		@Override
		public void onChangedDestinationOfKeyCommander(String aDestination) {
			Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_CDKC, aDestination);
			mHandler.sendMessage(message);
		}

		@Override
		public void onChangedSettingForBLE(byte[] aValue) {
			// The new bytes are not forwarded; only the fact that the value changed reaches the
			// handler.
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_SBLE);
		}
	};

	//------------------------------------------------------
	private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mCasioImmediateAlertServiceListener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
		@Override
		public void onChangedAlertLevel(BleConstants.AlertLevel aLevel) {
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_IAS_AL);	//!< アラート解除通知
		}

		@Override
		public void onWriteAlertLevelCcc(int aStatus, boolean aFromCallback) {
		}
	};

	//------------------------------------------------------
	/**
	 * 設定処理完了状態
	 */
	public enum FailureCause
	{
		/**
		 * Initial cause, and the cause restored by onChangedCasioANotWReqNot.
		 */
		UNKNWON,							//!< 不明
		NOT_FOUND_SERVICE,					//!< サービス不明
		NO_RESPONSE,						//!< 無応答
		MISMATCH_AI,						//!< 接続中のアプリケーション不一致
		FORCE_BT_REBOOT,					//!< システム再起動
		FORCE_BT_REBOOT_ON_DISCONNECT,		//!< システム再起動(切断検知)
		SUCCESS_FINDME,						//!< FindMeから正常設定完了(登録未)
		SUCCESS_AND_DISCONNECT,				//！< 登録済時計に接続後Find Meで正常設定完了（切断要求）
	}

	/**
	 * 設定完了時通知用リスナー
	 */
	public interface IOnBleConfigurationListener
	{
		/**
		 * 設定完了通知
		 * @param aIsSuccess				成功ステータスを受け取る
		 * @param aFailureCause				failure時のFailureCause
		 * @param aWfsBlefKindsOfConnection	WfsBlef 接続種別
		 */
		public void onFinish(boolean aIsSuccess, FailureCause aFailureCause, int aWfsBlefKindsOfConnection);
	}

	//--------------------------------------------------
	/**
	 * 接続状態に応じた処理を実行する処理ハンドラー
	 */
	static abstract class ConfigurationHandlerBase extends Handler
	{
		/**
		 * Handled in the base class, which runs checkPrimaryServices; subclasses never receive it.
		 */
		protected static final int MSG_START_CHECK_PRIMARY_SERVICES = 1;		//!< 必須のサービスの確認開始
		protected static final int MSG_START_CONFIGURATION = 2;					//!< 設定処理開始
		/**
		 * Every code other than the start check and MSG_FAILED is passed to onHandleMessage, which
		 * includes all MSG_FINISH_* and MSG_CHANGED_* values. Codes are matched by equality, so
		 * the gaps in the numbering have no effect.
		 */
		protected static final int MSG_FINISH_WRITE_IAS_AL = 3;					//!< Immediate Alert Service のAlert Levelへの書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_SBLE = 4;				//!< CASIO Watch Features Service のSetting for BLEの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE = 5;				//!< CASIO Watch Features Service のSetting for BLEの書き込み完了
		protected static final int MSG_FINISH_WRITE_LLS_AL = 6;					//!< Link Loss Service のAlert Levelへの書き込み完了
		protected static final int MSG_FINISH_WRITE_CIAS_AL_CCC = 7;			//!< CASIO Immediate Alert Service のCCC書き込み完了
		protected static final int MSG_FINISH_WRITE_CANS_ANCP_CCC = 8;			//!< CASIO Alert Notification Service のANCP CCC書き込み完了
		protected static final int MSG_FINISH_WRITE_CPASS_RCP_CCC = 9;			//!< CASIO Phone Alert Status Service のRCP CCC書き込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_SHS_CCC = 10;			//!< CASIO Watch Features Service のSHS CCC書き込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE_CCC = 11;			//!< CASIO Watch Features Service のSBLE CCC書き込み完了
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC = 12;	//!< CASIO Virtual Server Service のANotWReqNot CCC書き込み完了
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC = 13;	//!< CASIO Virtual Server Service のANotComSetNot CCC書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_SALM = 14;				//!< CASIO Watch Features Service のSetting for ALMの読み込み完了
		protected static final int MSG_FINISH_WRITE_CVSS_CVSF = 15;				//!< CASIO Virtual Server Service のCasio Virtual Server Featureの書き込み完了
		protected static final int MSG_FINISH_WRITE_CCTS_LTI = 16;				//!< CASIO Current Time Service のLTIの書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_BLEF = 17;				//!< CASIO Watch Features Service のBLE featuresの読み込み完了
		protected static final int MSG_FINISH_READ_CWFS_CDKC = 20;				//!< CASIO Watch Features Service のDestination of Key Commanderの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC = 21;				//!< CASIO Watch Features Service のDestination of Key Commanderの書き込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC_CCC = 22;			//!< CASIO Watch Features Service のDestination of Key Commander CCC書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_WN = 23;				//!< CASIO Watch Features Service のWatch Nameの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_WN = 24;				//!< CASIO Watch Features Service のWatch Nameの書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_AI = 25;				//!< CASIO Watch Features Service のApp Informationの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_AI = 26;				//!< CASIO Watch Features Service のApp Informationの書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_DF = 30;				//!< CASIO Watch Features Service のDST Flagの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_DF = 31;				//!< CASIO Watch Features Service のDST Flagの書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_SBASIC = 32;			//!< CASIO Watch Features Service のSetting for Basicの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_SBASIC = 33;			//!< CASIO Watch Features Service のSetting for Basicの書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_DWS = 34;				//!< CASIO Watch Features Service のDST Watch Stateの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_DWSV = 35;				//!< CASIO Watch Features Service のDST Watch State Valuesの書き込み完了
		protected static final int MSG_FINISH_READ_CWFS_DV = 36;				//!< CASIO Watch Features Service のDST Versionの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_DV = 37;				//!< CASIO Watch Features Service のDST Versionの書き込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_AF_CCC = 38;			//!< CASIO Watch Features Service のAll Features CCCの書き込み完了
		protected static final int MSG_FINISH_SEND_DST_DATA = 40;				//!< コンボイデータ（DST）送信に成功した
		protected static final int MSG_FINISH_WRITE_DST_DATA = 41;				//!< コンボイデータ（DST）書き込みに成功した
		protected static final int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA = 42;	//!< Google Analyticsデータ転送が終了した
		protected static final int MSG_FINISH_WRITE_CONFIG_PARAMETER = 43;		//!< Config Parameter書き込みが終了した
		protected static final int MSG_FINISH_READ_CWFS_MI = 44;				//!< CASIO Watch Features Service のモジュールIDの読み込み完了
		protected static final int MSG_FINISH_WRITE_CWFS_VSF = 52;				//!< CASIO Virtual Server Service のVirtual Server Featureの書き込み完了
		protected static final int MSG_FINISH_NOTIFIED_SETTING = 50;			//!< 通知をしたい設定の通知登録 or 接続に必要な設定の通知登録で期待通りの応答を受けた
		protected static final int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 51;	//!< 通知をしたい設定の通知登録で期待通りの応答を受けたが、CTの書き込みはしない
		protected static final int MSG_CHANGED_CWFS_CDKC = 53;					//!< CASIO Watch Features Service のDestination of Key Commanderの通知を受けた
		protected static final int MSG_CHANGED_CWFS_SBLE = 54;					//!< CASIO Watch Features Service のSettings for BLEの通知を受けた
		protected static final int MSG_CHANGED_IAS_AL = 55;						//!< CASIO Immediate Alert Service 検索解除通知
		/**
		 * Handled only in the base class, which closes the run and reports failure. A closed run
		 * ignores any further MSG_FAILED.
		 */
		protected static final int MSG_FAILED = 99;								//!< MSG_FINISH_NOTIFIED_SETTING の期待外や無応答の場合の処理用

		/**
		 * Link back to the run this handler drives. The protected helpers below read and write its
		 * fields directly, since this nested class is static.
		 */
		private final BleConfiguration mConfiguration;

		/**
		 * コンストラクタ
		 * @param aLooper		{@link HandlerThread#getLooper()}
		 * @param aConfiguration	管理クラス
		 */
		public ConfigurationHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
			// Bound to the HandlerThread looper from runAsync, so every message and posted
			// runnable runs on that one thread, one at a time.
			super(aLooper);
			mConfiguration = aConfiguration;
		}


		//--------------------------------------------------
		// サブクラス用 設定処理関連
		//--------------------------------------------------

		/**
		 * 読み込み/書き込み系処理で必須となるサービスUUIDを返す。
		 * @return GattUuid配列
		 */
		abstract protected BleConstants.GattUuid[] getPrimaryServiceUuids();

		/**
		 * 設定処理を行う。
		 * @param aWhat		Message#what
		 * @param aObj		Message#obj
		 */
		abstract protected void onHandleMessage(int aWhat, Object aObj);

		/**
		 *	レスポンスが無かった場合、失敗のメッセージを登録する
		 *  @param aDelay		応答待ち時間(ms)
		 */
		protected void setNoResponseFailedMessage(long aDelay) {
			// The cause is set at scheduling time and stays NO_RESPONSE for any later failure
			// until onChangedCasioANotWReqNot resets it. A response in time must clear the delayed
			// MSG_FAILED with removeMessages.
			sendEmptyMessageDelayed(MSG_FAILED, aDelay);
			setFailureCause(FailureCause.NO_RESPONSE);
		}

		//--------------------------------------------------
		// 派生クラス用ユーティリティ
		//--------------------------------------------------
		protected BleConfiguration getConfiguration() {
			return mConfiguration;
		}

		protected GattClientService getGattClientService() {
			// Gives subclasses the service the request methods also use, for checks such as
			// hasService.
			return mConfiguration.mGattClientService;
		}

		//--------------------------------------------------
		// 設定処理ハンドラー
		//--------------------------------------------------
		@Override
		public final void handleMessage(Message aMessage) {
			// A closed run drops every message, so duplicate MSG_FAILED and late completions after
			// a failure do nothing.
			if (mConfiguration.mIsClosed) {
				return;
			}

			switch (aMessage.what) {
			case MSG_START_CHECK_PRIMARY_SERVICES:
				mConfiguration.checkPrimaryServices();
				break;

			case MSG_FAILED:
				Log.w(Log.Tag.BLUETOOTH, "config is failed.");
				// Closing first makes notifyOnFinishIfNeeded take the failure branch.
				mConfiguration.mIsClosed = true;
				mConfiguration.notifyOnFinishIfNeeded();
				break;

			default:
				onHandleMessage(aMessage.what, aMessage.obj);
				break;
			}
		}

		/**
		 * ペアリング接続かどうか返す
		 * @return true:ペアリング接続
		 */
		protected boolean isPairingConnect() {
			Log.d(Log.Tag.BLUETOOTH, "isPairingConnect() ret=" + mConfiguration.mIsPairingConnect);
			return mConfiguration.mIsPairingConnect;
		}

		/**
		 * 初時書き込み待ちかどうか返す
		 * @return true:初時書き込み待ち
		 */
		protected boolean isWaitOnFirstWrite() {
			Log.d(Log.Tag.BLUETOOTH, "isWaitOnFirstWrite() ret=" + mConfiguration.mIsWaitOnFirstWrite);
			return mConfiguration.mIsWaitOnFirstWrite;
		}

		/**
		 * WatchInfo が登録済かどうか返す
		 * @return true: WatchInfo が登録済
		 */
		protected boolean isRegisteredWatchInfo() {
			// Comes from WatchInfo.isPaired, not from BluetoothDevice.getBondState, which the
			// bond-wait tasks read.
			boolean ret = mConfiguration.mWatchInfo.isPaired();
			Log.d(Log.Tag.BLUETOOTH, "isRegisteredWatchInfo() ret=" + ret);
			return ret;
		}

		/**
		 * 設定値の書き込み完了
		 */
		protected void finishWriteSetting() {
			// Sets only the write flag. Success is reported when notifyOnFinishIfNeeded next runs
			// with both flags true.
			mConfiguration.mIsFinishedWriteSetting = true;
		}

		/**
		 * 登録したい通知の通知設定完了
		 */
		protected void finishWriteNotifiedSetting() {
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}

		/**
		 * 全ての設定を完了とする
		 */
		protected void finishAllSettings() {
			// Sets both flags at once, so the next notifyOnFinishIfNeeded call reports success.
			mConfiguration.mIsFinishedWriteSetting = true;
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}

		/**
		 * 登録したい通知の通知設定完了判定
		 * @return true:設定完了
		 */
		protected boolean isFinishedNotifiedSetting() {
			return mConfiguration.mIsFinishedNotifiedSetting;
		}

		/**
		 * 設定処理失敗時の理由を設定する
		 * @param aFailureCause		理由
		 */
		protected void setFailureCause(FailureCause aFailureCause) {
			// The cause is read only when onFinish is called; the last value set before then is
			// the one reported.
			mConfiguration.mFailureCause = aFailureCause;
		}
	}

	/**
	 * Serves both as the one-shot listener for the Setting for BLE write and as a Runnable polled
	 * every 300 ms on the handler thread. The write can be refused before the link is bonded, so
	 * the poll watches the bond state, asks for bonding if none starts, and rewrites the value
	 * once bonded. onWriteSettingForBLE stops the polling when a usable result arrives.
	 */
	private class WriteCwfsSBLEListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase implements Runnable {
		private final RemoteCasioWatchFeaturesService mService;
		/**
		 * The value from the first write, reused unchanged for the rewrite after bonding.
		 */
		private final byte[] mBLEValue;
		/**
		 * Bond state when the write was issued. Any later difference marks that pairing happened
		 * during this wait.
		 */
		private final int mFirstBondState;
		/**
		 * Counts polls. It drives the createBond trigger at WAIT_PAIRING_COUNT and the give-up at
		 * WAIT_BOND_COUNT.
		 */
		private int mWaitCount = 0;
		private boolean mDoPairing;

		public WriteCwfsSBLEListener(RemoteCasioWatchFeaturesService aService, byte[] aBLEValue) {
			mService = aService;
			mBLEValue = aBLEValue;
			mFirstBondState = mDevice.getBondState();
			mDoPairing = false;
		}
		//------------------------------------------------------
		// ペアリング処理と設定の再送信処理用Runnale
		//------------------------------------------------------
		@Override
		public void run() {
			boolean next = true;

			GattClientService.ConnectionState state = mGattClientService.getConnectionState();
			// The link must still be in the CONNECTING state used during setup. Anything else ends
			// the run and detaches this listener, so a late write result cannot act.
			if (state != GattClientService.ConnectionState.CONNECTING) {
				Log.w(Log.Tag.BLUETOOTH, "WriteCwfsSBLE: connection lost. state=" + state);
				mService.removeListener(this);
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}

			int bondState = mDevice.getBondState();
			if (mDoPairing == false) {
				// 開始時からボンド状態が変化したらペアリング実施とみなす
				if (mFirstBondState != bondState) {
					mDoPairing = true;
				}
			}

			Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState + ", doPairing=" + mDoPairing + ", waitCount=" + mWaitCount);
			// Trace: the polls at 300, 600 and 900 ms see counts 0, 1 and 2. At 1200 ms the count
			// is 3, and if the state is still BOND_NONE, bonding is requested on that poll only.
			if (bondState == BluetoothDevice.BOND_NONE && mWaitCount == WAIT_PAIRING_COUNT) {
				// ペアリングを要求
				doPairing();

			} else if (bondState == BluetoothDevice.BOND_BONDED && mDoPairing) {
				// ペアリング完了
				long waitTime = GshockplusUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
				if (waitTime > 0) {
					Log.d(Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
					// Sleeps on the handler thread, so no other message or runnable is handled
					// during the wait.
					SystemClock.sleep(waitTime);
				}
				Log.d(Log.Tag.BLUETOOTH, "WriteCwfsSBLE: Bond completed, proceeding to write");
				requestWriteCwfsSBLE();
				// Polling stops here. The rewrite's result arrives through onWriteSettingForBLE,
				// guarded by a 15 s MSG_FAILED.
				next = false;

			} else if (bondState != BluetoothDevice.BOND_BONDING && mWaitCount >= WAIT_BOND_COUNT) {
				// ボンドが完了しない場合は失敗とする
				Log.w(Log.Tag.BLUETOOTH, "WriteCwfsSBLE: bond wait timeout (bondState=" + bondState + "). Failing.");
				// Reached after at least 30 polls, about 9 s, with the state not BOND_BONDING.
				// While bonding is still in progress the loop keeps going past the cap.
				mService.removeListener(this);
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}

			// The count also advances on the rewrite path, where it no longer matters because
			// polling has stopped.
			++mWaitCount;
			if(next) {
				Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
				mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
			}
		}

		/**
		 * ペアリング完了後の Setting for BLE 再書き込み
		 */
		private void requestWriteCwfsSBLE() {
			BluetoothGattWrapper bGatt = mGattClientService.getBluetoothGatt();
			if (bGatt != null) {
				bGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
			}
			mService.writeCasioSettingForBLE(mBLEValue);
			// If the write result already queued the finish message during the call, no timeout is
			// armed. Otherwise a MSG_FAILED left behind after success would fail a later step.
			if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
				mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
			}
		}

		/**
		 * ペアリング要求
		 */
		private void doPairing() {
			// Bonding is requested only when the API call is enabled; otherwise the task just
			// keeps polling for a bond-state change.
			if (GshockplusUtil.isEnableCallCreateBondApi()) {
				Log.d(Log.Tag.BLUETOOTH, "create bond from API");
				mDevice.createBond();
			}
		}

		//------------------------------------------------------
		@Override
		public void onWriteSettingForBLE(int aStatus, boolean aFromCallback) {
			// 認証不足の場合はボンディング待ちを継続する
			if (aStatus == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				return;
			}
			// Any other result ends the wait. The listener, the polling runnable and every pending
			// MSG_FAILED, including the 15 s rewrite timeout, are removed.
			mService.removeListener(this);
			mHandler.removeCallbacks(this);
			mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

			// A failure ends the run only when aFromCallback is true. A failure not from the callback
			// continues as if the write had succeeded.
			if (aStatus != BluetoothGatt.GATT_SUCCESS && aFromCallback) {
				Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}

			// Completes at once for models that skip pairing, or when a bond exists or is in
			// progress. Otherwise a PairingTask asks for bonding and sends
			// MSG_FINISH_WRITE_CWFS_SBLE once the bond completes.
			if ((mDeviceType != null && mDeviceType.isNoPairing()) || mDevice.getBondState() != BluetoothDevice.BOND_NONE) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
			} else {
				mHandler.postDelayed(new PairingTask(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE), WAIT_BONDING_INTERVAl);
			}
		}
	}

	/**
	 * 書き込みに対して、応答を待たずに設定完了とさせる処理用リスナーインターフェイス
	 */
	private interface WriteCctsCtNoWaitResponseCallbackTask extends RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable {
	}

	/**
	 * ペアリング処理用 Runnale
	 */
	private class PairingTask implements Runnable {
		/**
		 * Bond state at construction; a later difference marks that pairing took place.
		 */
		private final int mFirstBondState;
		/**
		 * Sent once bonding completes, after pending MSG_FAILED messages are cleared.
		 */
		private final int mFinishMsg;
		private int mWaitCount = 0;
		private boolean mDoPairing;

		/**
		 * コンストラクタ
		 * @param aFinishMsg	終了時に通知する message.what
		 */
		public PairingTask(int aFinishMsg) {
			mFinishMsg = aFinishMsg;
			mFirstBondState = mDevice.getBondState();
			mDoPairing = false;
		}

		@Override
		public void run() {
			boolean next = true;

			// Fails the run as soon as the link leaves the CONNECTING state used during setup.
			if(mGattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTING) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}

			int bondStage = mDevice.getBondState();
			if (mDoPairing == false) {
				// 開始時からボンド状態が変化したらペアリング実施とみなす
				if (mFirstBondState != bondStage) {
					mDoPairing = true;
				}
			}

			Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondStage);
			// Unlike WriteCwfsSBLEListener, bonding is requested on the very first poll, 300 ms
			// after the task is posted, when no bond exists.
			if (bondStage == BluetoothDevice.BOND_NONE && mWaitCount == 0) {
				// ペアリングを要求
				doPairing();
			} else if (bondStage == BluetoothDevice.BOND_BONDED && mDoPairing == true) {
				// ペアリング完了
				long waitTime = GshockplusUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
				if (waitTime > 0) {
					Log.d(Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
					SystemClock.sleep(waitTime);
				}

				// Clears any pending timeout so it cannot fire after this step has completed.
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				mHandler.sendEmptyMessage(mFinishMsg);
				next = false;
			} else if (bondStage != BluetoothDevice.BOND_BONDING && mWaitCount >= WAIT_BOND_COUNT) {
				// ボンドが完了しない場合は失敗とする
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				// Gives up after at least 30 polls once the state is not BOND_BONDING. A bond seen
				// without any change from the starting state also ends here, because mDoPairing
				// never turns true.
				return;
			}

			++mWaitCount;
			if(next) {
				Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
				mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
			}
		}

		/**
		 * ペアリング要求
		 */
		private void doPairing() {
			if (GshockplusUtil.isEnableCallCreateBondApi()) {
				Log.d(Log.Tag.BLUETOOTH, "create bond from API");
				mDevice.createBond();
			}
		}
	}

	//--------------------------------------------------
	// APIコールバック代替処理
	//--------------------------------------------------
	WatchInfo getWatchInfo() {
		return mWatchInfo;
	}

	// 現在の情報を保存
	void saveWatchInfo() {
		mGattClientService.saveWatchInfo(mWatchInfo);
	}

	// 現在の情報を削除
	void deleteWatchInfo() {
		mGattClientService.deleteWatchInfo(mWatchInfo);
	}

	/**
	 * The last value set before the run ends is the one passed to onFinish.
	 */
	void setWfsBlefKindsOfConnection(int aKindsOfConnection) {
		mWfsBlefKindsOfConnection = aKindsOfConnection;
	}

	// SBLE 側で必要なデータを設定する。
	void updateCwfsSBLE(byte[] aBleValues) {
		// Edits aBleValues in place; the copy only feeds the before/after log lines. A null array
		// returns with nothing done.
		if (aBleValues == null) {
			return;
		}
		byte[] sourceArray = Arrays.copyOf(aBleValues, aBleValues.length);

		// With a null device type the bytes stay unchanged.
		if (mDeviceType != null) {
			// Connection-interval bits are set only for models that do not use the interval read
			// from the watch.
			if (!mDeviceType.isUseReadConnectionInterval()) {
				// Trace for such a model: short-interval models get the short setting. Others have
				// high-performance mode forced off, unless the model supports that mode and the
				// read bytes already have it on, in which case the bytes are kept.
				if (mDeviceType.isUseShortConnectionInterval()) {
					// ShortConnectionInterval --> [Closed]をセット
					RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(aBleValues);
				} else if ((!mDeviceType.isEnableHighPerformanceMode()) || (RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(aBleValues) == false)) {
					// ShortConnectionInterval --> [Closed], HighPerformanceMode -> [Closed]をセット
					// HighPerformanceMode対応機種で既に[Open]設定の場合は、そのまま設定する。
					RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(aBleValues, false);
				}
			}
			// Reconnect hour and minute go through the replace-if-invalid helpers with this device
			// type; other bytes are untouched by these calls.
			if (mDeviceType.isPartTimeLink()) {
				// 定時接続
				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(aBleValues, mDeviceType);
				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(aBleValues, mDeviceType);
			}
			// Model-specific values are applied last, so they override the edits above wherever
			// they touch the same bytes.
			if (mDeviceType.isUseSpecificateSettingForBLEValue()) {
				RemoteCasioWatchFeaturesService.setBLESpecificateValue(aBleValues, mDeviceType);
			}
		}
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE before value:" + Arrays.toString(sourceArray));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE after  value:" + Arrays.toString(aBleValues));
	}

	/**
	 * DST Flagのサマータイム情報を更新する。
	 *
	 * @param aDstFlagValues		DST Flagの値
	 * @return true:更新あり
	 */
	boolean checkAndUpdateCwfsDf(byte[] aDstFlagValues) {
		boolean ret = false;
		// Null input or input shorter than 17 bytes reports no update, and the bytes are not
		// touched.
		if ((aDstFlagValues == null) || (aDstFlagValues.length < 17)) {
			Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:" + Arrays.toString(aDstFlagValues));
			return false;
		}

		// This snapshot, taken before any edit, decides the return value: true only if some byte
		// changed.
		byte[] sourceArray = Arrays.copyOf(aDstFlagValues, aDstFlagValues.length);
		GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplication();
		List<CityInfo> cityList = application.getCityInfoList();
		// The extra-city pass below runs only when the city code read from the flag bytes equals
		// the string APP.
		boolean doSetInnerData = "APP".equals(RemoteCasioWatchFeaturesService.getDstFlagCityCode(aDstFlagValues));
		// Compared against CityInfo.toString to find the extra city.
		String extraString = mWatchInfo.getWTExtraCity();

		CityInfo extraCityInfo = null;
		// Each non-extra city gets its summer-time state written at its own DST-flag index. Extra
		// cities are only matched here, and if several match, the last one wins.
		for (CityInfo aCityInfo : cityList) {
			if (aCityInfo.isExtra(mDeviceType) == false) {
				RemoteCasioWatchFeaturesService.setDstFlagSummerTime(aDstFlagValues, aCityInfo.getCityNoOnDstFlag(mDeviceType), aCityInfo.isSummerTime(application, mDeviceType));
			} else if (doSetInnerData && aCityInfo.toString().equals(extraString)) {
				extraCityInfo = aCityInfo;
			}
		}
		if (doSetInnerData) {
			final CityInfo utcCityInfo = application.getUtcCityInfo();
			// The matched extra city is used only if the time zone stored in the flag equals that
			// city's zone. Otherwise the UTC city's entry is written, which also covers the case
			// where no extra city matched.
			if ((extraCityInfo != null) && (RemoteCasioWatchFeaturesService.getDstFlagTimeZone(aDstFlagValues) == RemoteCasioWatchFeaturesService.getTimeZone(extraCityInfo.getTimeZoneString(mDeviceType)))) {
				RemoteCasioWatchFeaturesService.setDstFlagSummerTime(aDstFlagValues, extraCityInfo.getCityNoOnDstFlag(mDeviceType), extraCityInfo.isSummerTime(application, mDeviceType));
			} else {
				RemoteCasioWatchFeaturesService.setDstFlagSummerTime(aDstFlagValues, utcCityInfo.getCityNoOnDstFlag(mDeviceType), utcCityInfo.isSummerTime(application, mDeviceType));
			}
		}

		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf before value:" + Arrays.toString(sourceArray));
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf after  value:" + Arrays.toString(aDstFlagValues));

		// Example: if every city's summer-time state already matches the read bytes, the arrays
		// are equal and the method returns false.
		if (Arrays.equals(aDstFlagValues, sourceArray) == false) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Setteing for Basicの第2都市のタイムゾーン・DST情報を更新する。
	 *
	 * @param aSbasicValues	Setteing for Basicの値
	 * @return true:更新あり
	 */
	boolean checkAndUpdateCwfsSBasic(byte[] aSbasicValues) {
		// Null reports no update. Unlike the DST Flag method, there is no length check here.
		if (aSbasicValues == null) {
			Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:" + aSbasicValues);
			return false;
		}

		byte[] sourceArray = Arrays.copyOf(aSbasicValues, aSbasicValues.length);
		GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplication();
		List<CityInfo> cityList = application.getCityInfoList();

		// The first city whose number equals the second-city code is used. With no match the bytes
		// stay unchanged and the result is false.
		int cityCode = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(aSbasicValues);
		CityInfo targetCityInfo = null;
		for (CityInfo aCityInfo : cityList) {
			if (aCityInfo.getCityNo() == cityCode) {
				targetCityInfo = aCityInfo;
				break;
			}
		}
		// The DST offset passed below is 4 while the city is in summer time and 0 otherwise; the
		// time zone comes from the city's zone string for this model.
		if (targetCityInfo != null) {
			// タイムゾーン,DST情報更新
			int dst = targetCityInfo.isSummerTime(application, mDeviceType) ? 4 : 0;
			int timeZone = RemoteCasioWatchFeaturesService.getTimeZone(targetCityInfo.getTimeZoneString(mDeviceType));
			RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(aSbasicValues, dst);
			RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(aSbasicValues, timeZone);
		}

		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic before value:" + Arrays.toString(sourceArray));
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic after  value:" + Arrays.toString(aSbasicValues));

		if (Arrays.equals(aSbasicValues, sourceArray) == false) {
			// Casio Settings for Basicの値変更あり
			return true;
		}

		return false;
	}

	/**
	 * Immediate Alert Service の書き込み要求処理
	 * Alert Level(Discover)の書き込みを行う。
	 * 書き込み後、MSG_FINISH_WRITE_IAS_AL で通知を行う。
	 */
	void requestWriteIasAl() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteIasAl()");
		RemoteImmediateAlertService service = mGattClientService.getImmediateAlertService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Immediate Alert Service.");
			// As in most request methods here, a missing service skips the step by sending its
			// finish message rather than MSG_FAILED.
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_IAS_AL);
			return;
		}

		// Nothing waits for this write. No listener and no timeout are set, so the step always
		// completes, even if the write fails.
		service.writeAlertLevel(IAS_AL_REQUEST_DISCOVER);
		// 応答を待たずに MSG_FINISH_WRITE_IAS_AL を送信
		mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_IAS_AL);
	}

	/**
	 * CASIO Watch Features Service の Setting for BLE 参照要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_SBLE で通知を行う。
	 */
	void requestReadCwfsSBLE() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBLE()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
			return;
		}

		// ペアリング (Create Bond): UnPaired の場合のみ Create Bond を呼び出す。
		//  Paired済の場合は呼び出さないが、bondStateを取得しておく。
		requestCreateBondIfNeeded("requestReadCwfsSBLE");
		int bondState = mDevice.getBondState();

		// Because mRequestedCreateBond stays true for the rest of the run, a second call also goes
		// through the bond wait. If the device is already bonded, the read then starts after one
		// extra interval.
		Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSBLE bondState=" + bondState + ", requestedCreateBond=" + mRequestedCreateBond);

		// ボンディング中またはCreate Bond要求済の場合は、ボンディング完了を待ってからReadする。
		if ((bondState == BluetoothDevice.BOND_BONDING) || mRequestedCreateBond) {
			// Bonding完了を待つ → 完了後に doReadCwfsSBLE() を呼び出す。
			mHandler.postDelayed(new WaitBondForReadCwfsSBLETask(service, ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE), WAIT_BONDING_INTERVAl);
		} else {
			// Paired済(BOND_BONDED)またはUnpaired(BOND_NONE)の場合 → そのまま Read を実行
			doReadCwfsSBLE(service, ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
		}
	}

	/**
	 * Bonding完了を待ってから CWFS SBLE をReadするタスク
	 */
	private class WaitBondForReadCwfsSBLETask implements Runnable {
		private final RemoteCasioWatchFeaturesService mService;
		private final int mFinishMsg;
		private int mWaitCount = 0;
		/**
		 * Number of extra polls after BOND_BONDED is first seen. With value 1, a bond seen on the
		 * very first poll delays the read by one more 300 ms interval.
		 */
		private static final int CONNECTION_STABLE_WAIT = 1;

		WaitBondForReadCwfsSBLETask(RemoteCasioWatchFeaturesService aService, int aFinishMsg) {
			mService = aService;
			mFinishMsg = aFinishMsg;
		}

		@Override
		public void run() {
			GattClientService.ConnectionState state = mGattClientService.getConnectionState();
			// A dropped connection fails the run here instead of attempting the read.
			if (state != GattClientService.ConnectionState.CONNECTING) {
				Log.w(Log.Tag.BLUETOOTH, "WaitBondForRead: connection lost. state=" + state);
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}

			int bondState = mDevice.getBondState();
			Log.d(Log.Tag.BLUETOOTH, "WaitBondForRead: bondState=" + bondState + ", waitCount=" + mWaitCount);

			if (bondState == BluetoothDevice.BOND_BONDED) {
				// Bonded済。1回待ってからRead
				if (mWaitCount >= CONNECTION_STABLE_WAIT) {
					Log.d(Log.Tag.BLUETOOTH, "WaitBondForRead: Bond completed, proceeding to read");
					doReadCwfsSBLE(mService, mFinishMsg);
				} else {
					++mWaitCount;
					mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
				}
			} else if (bondState != BluetoothDevice.BOND_BONDING && mWaitCount >= WAIT_BOND_COUNT) {
				// ボンディングが完了しない場合でも読み込みを試みる
				Log.w(Log.Tag.BLUETOOTH, "WaitBondForRead: bond wait timeout (bondState=" + bondState + "). Attempting read without bond.");
				// Unlike the write-side tasks, a bond timeout does not fail the run. The read is
				// tried unbonded, and its own result or 15 s timeout decides the outcome.
				doReadCwfsSBLE(mService, mFinishMsg);
			} else {
				++mWaitCount;
				// While the state stays BOND_BONDING neither of the other branches applies, so
				// polling continues until the state changes or the connection drops.
				mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
			}
		}
	}

	/**
	 * CWFS SBLE の実際の Read 処理
	 * requestReadCwfsSBLE() および WaitBondForReadCwfsSBLETask から呼び出される。
	 *
	 * @param aService	CasioWatchFeaturesService
	 * @param aFinishMsg 完了時に送信するメッセージ
	 */
	private void doReadCwfsSBLE(final RemoteCasioWatchFeaturesService aService, final int aFinishMsg) {
		// One-shot listener: on the first Setting for BLE read result it removes itself and every
		// pending MSG_FAILED.
		aService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){
			@Override
			public void onReadSettingForBLE(int aStatus,byte[] aBleValues, boolean aFromCallback) {
				Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBLE value=" + Arrays.toString(aBleValues));
				aService.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// A copy is passed, so edits made by the handler do not reach the array the
					// service delivered.
					Message message = mHandler.obtainMessage(aFinishMsg, Arrays.copyOf(aBleValues, aBleValues.length));
					mHandler.sendMessage(message);
				} else {
					// A failure not from the callback still sends aFinishMsg but with no obj, so the
					// handler must accept a null value.
					if(aFromCallback == false) {
						aService.removeListener(this);
						mHandler.sendEmptyMessage(aFinishMsg);
					} else {
						Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBLE()");
						mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
					}
				}
			}
		});
		aService.readCasioSettingForBLE();
		// aFinishMsg is already queued if the read result arrived during the call. Only otherwise
		// is the 15 s timeout armed, since a timeout left behind after success would fail a later
		// step.
		if(!mHandler.hasMessages(aFinishMsg)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
		}
	}

	/**
	 * CASIO Watch Features Service の Setting for BLE 書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_SBLE で通知を行う。
	 *
	 * @param aBleValues CASIO Settings for BLEへの書き込み値
	 */
	void requestWriteCwfsSBLE(byte[] aBleValues) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBLE()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
			return;
		}

		// The listener object doubles as the bond-poll runnable, so its write callback can cancel
		// its own polling with removeCallbacks.
		final WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, aBleValues);
		service.addListener(listener);
		// This first write can come back with insufficient authentication. The listener then keeps
		// waiting and rewrites the same bytes after bonding.
		service.writeCasioSettingForBLE(aBleValues);
		if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
			// Polling starts only if the write result has not already completed the step during
			// the call. No fixed MSG_FAILED timeout is armed here; the poller's own limits end the
			// wait.
			mHandler.postDelayed(listener, WAIT_BONDING_INTERVAl);
		}
	}

	/**
	 * Link Loss Service の Alert Level 書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_LLS_AL で通知を行う。
	 */
	void requestWriteLlsAlertLevel() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAlertLevel()");
		RemoteLinkLossService service = mGattClientService.getLinkLossService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
			return;
		}

		service.addListener(new RemoteLinkLossService.IRemoteLinkLossServiceListener() {

			@Override
			public void onWriteAlertLevel(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Unlike the CCC writes below, any failed status here ends the run, whatever
				// aFromCallback says.
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		// リンクロスレベルの値を取得して書き込み
		service.writeAlertLevel(GshockplusPrefs.getLinkLossAlertLevel(mGattClientService));
		// The 20 s timeout is armed only if MSG_FINISH_WRITE_LLS_AL was not queued during the
		// write call. The listener clears it when any result arrives.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Immediate Alert Service の Alert Level CCC書き込み処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CIAS_AL_CCC で通知を行う。
	 *
	 * @param aEnable		true:enable
	 */
	void requestWriteCiasAlCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCiasAlCcc() enable=" + aEnable);
		RemoteCasioImmediateAlertService service = mGattClientService.getCasioImmediateAlertService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Find Me Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
			return;
		}

		// Only onWriteAlertLevelCcc acts. Alert-level changes are handled by the shared listener,
		// which turns them into MSG_CHANGED_IAS_AL.
		service.addListener(new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

			@Override
			public void onWriteAlertLevelCcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// A failed CCC write still counts as done. Only a failure with aFromCallback true ends
				// the run.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onChangedAlertLevel(BleConstants.AlertLevel aLevel) {
			}

		});
		// aEnable chooses between enabling and disabling the notification. The completion rules
		// are the same either way.
		service.writeEnabledAlertLevelNotification(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Alert Notification Service の ANCP CCC書き込み処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CANS_ANCP_CCC で通知を行う。
	 *
	 * @param aEnable		true:enable
	 */
	void requestWriteCansAncpCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCansAncpCcc() enable=" + aEnable);
		RemoteCasioAlertNotificationService service = mGattClientService.getCasioAlertNotificationService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Alert Notification Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
			return;
		}

		service.addListener(new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {

			@Override
			public void onWriteAlertNotificationControlPointCcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Same rule as the other CCC writes: only a failure with aFromCallback true ends the
				// run.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		// The result arrives through the one-shot listener above, which accepts a failed status
		// that is not from the callback.
		service.writeEnabledAlertNotificationControlPointIndication(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Phone Alert Status Service の RCP CCC書き込み処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CPASS_RCP_CCC で通知を行う。
	 *
	 * @param aEnable		true:enable
	 */
	void requestWriteCpassRcpCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCpassRcpCcc() enable=" + aEnable);
		RemoteCasioPhoneAlertStatusService service = mGattClientService.getCasioPhoneAlertStatusService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Phone Alert Status Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
			return;
		}

		// Only the CCC result matters here; ringer changes are ignored by this listener.
		service.addListener(new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {

			@Override
			public void onWriteRingerControlPointCcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Same rule as the other CCC writes: only a failure with aFromCallback true ends the
				// run.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onChangedRingerControlPoint(byte aRcpData) {
			}
		});
		// Same timeout pattern: 20 s, armed only if the finish message is not already queued.
		service.writeEnabledRingerControlPointNotification(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の SHS CCC書き込み処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_SHS_CCC で通知を行う。
	 *
	 * @param aEnable			true:enable
	 */
	void requestWriteCwfsSHSCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSHSCcc() enable=" + aEnable);
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteWfsSettingForHandSetCcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Same rule as the other CCC writes: only a failure with aFromCallback true ends the
				// run.
				if (aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		// Writes the indication CCC for Setting for HandSet; the result is judged by the tolerant
		// CCC rule above.
		service.writeEnabledCasioSettingForHandSetIndication(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の SBLE CCC書き込み処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_SBLE_CCC で通知を行う。
	 *
	 * @param aEnable			true:enable
	 */
	void requestWriteCwfsSBleCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBleCcc() enable=" + aEnable);
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteWfsSettingForBLECcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Same tolerance as the other CCC writes: a failed status that is not from the
				// callback still completes the step.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledCasioSettingForBLEIndication(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Virtual Server Service の ANotWReqNot CCC書き込み処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC で通知を行う。
	 *
	 * @param aEnable		true:enable
	 */
	void requestWriteCvssANotWReqNotCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotWReqNotCcc() enable=" + aEnable);
		RemoteCasioVirtualServerService service = mGattClientService.getCasioVirtualServerService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
			return;
		}

		// The empty overrides keep this one-shot listener from reacting to events that the shared
		// listener already handles.
		service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
			@Override
			public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// A failed status ends the run only when it came from the callback.
				if (aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
			}

			@Override
			public void onWriteCasioVirtualServerFeature(int aStatus) {
			}

			@Override
			public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFromCallback) {
			}
		});
		service.writeEnabledCasioANotWReqNotNotification(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Virtual Server Service の ANotComSetNot CCC書き込み処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC で通知を行う。
	 *
	 * @param aEnable		true:enable
	 */
	void requestWriteCvssANotComSetNotCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotComSetNotCcc() enable=" + aEnable);
		RemoteCasioVirtualServerService service = mGattClientService.getCasioVirtualServerService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
			return;
		}

		service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
			@Override
			public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Same rule as the ANotWReqNot CCC write: a failure that is not from the callback
				// still counts as done.
				if (aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
			}

			@Override
			public void onWriteCasioVirtualServerFeature(int aStatus) {
			}

			@Override
			public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFromCallback) {
			}
		});
		// Armed only when the finish message is not already queued, so a result during the call
		// leaves no timeout behind.
		service.writeEnabledCasioANotComSetNotNotification(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の Setting for ALM参照要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_SALM で通知を行う。
	 */
	void requestReadCwfsSALM() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSALM()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadSettingForALM(int aStatus, byte[] aValue) {
				Log.d(Log.Tag.BLUETOOTH, "onReadSettingForALM value=" + aValue);
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Unlike the CCC writes, any failed read status ends the run.
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The read bytes are passed as received, without the copy that the Setting for
					// BLE and DST reads make.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM, aValue);
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSALM()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSettingForALM();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の BLEFeatures参照要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_BLEF で通知を行う。
	 */
	void requestReadCwfsBLEF() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsBLEF()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadBLEFeatures(int aStatus, byte[] aValue) {
				Log.d(Log.Tag.BLUETOOTH, "onReadBLEFeatures value=" + Arrays.toString(aValue));
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The BLE features bytes go to the handler as received, without copying.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF, aValue);
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsBLEF()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioBLEFeatures();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Current Time Service のLTI設定要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CCTS_LTI で通知を行う。
	 */
	void requestWriteCctsLti() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
		RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
			return;
		}

		// タイムゾーン情報 (Local Time Information) を書き込む
		service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener(){

			// The current-time result is ignored here; the shared listener registered in init
			// handles it.
			@Override
			public void onWriteCurrentTime(int aStatus, boolean aFromCallback) {
			}

			@Override
			public void onWriteLocalTimeInformation(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

		});
		// The LTI value is produced inside the service. This method only waits for the write
		// result or the 20 s timeout.
		service.writeLocalTimeInformation();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * Vitual Server Service の Feature 書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CVSS_CVSF で通知を行う。
	 */
	void requestWriteCvssCvsf() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
		RemoteCasioVirtualServerService service = mGattClientService.getCasioVirtualServerService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
			return;
		}

		service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {

			@Override
			public void onWriteCasioVirtualServerFeature(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The shared listener also receives this result and sends
					// MSG_FINISH_WRITE_CWFS_VSF on success, so one write can yield both finish
					// messages.
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFromCallback) {
			}

			@Override
			public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFromCallback) {
			}

			@Override
			public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
			}
		});
		service.writeCasioVirtualServerFeature();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Current Time Service の書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_NOTIFIED_SETTING で通知を行う。
	 */
	void requestWriteCctsCt() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt()");
		RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}
		// The write is issued through the configuration server. The service object is used here
		// only to hear the result.
		BleConfigurationServer server = mGattClientService.getBleConfigurationServer();
		if(server == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}

		service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {

			@Override
			public void onWriteLocalTimeInformation(int aStatus) {
			}

			@Override
			public void onWriteCurrentTime(int aStatus, boolean aFromCallback) {
				// This listener only clears the timeout and logs a failed status. On success, the
				// finish message comes from the shared listener registered in init.
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus != BluetoothGatt.GATT_SUCCESS) {
					// Current Timeの設定に失敗したが、先へ進む。
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
				}
			}
		});
		server.requestWriteCctsCt();
		// The 20 s timeout guards MSG_FINISH_NOTIFIED_SETTING, which the shared listener sends.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Current Time Service の書き込みレスポンスを待たない場合の処理
	 * 一定時間後、MSG_FINISH_NOTIFIED_SETTING で通知を行う。
	 */
	void requestWriteCctsCtNoWaitResponse() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCtNoWaitResponse()");
		RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}
		BleConfigurationServer server = mGattClientService.getBleConfigurationServer();
		if(server == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}

		// One object acts as both the write listener and a 1 s fallback timer. A real result
		// removes it and cancels the timer, leaving the shared listener to finish the step. If no
		// result comes within 1000 ms, run reports a successful result itself.
		WriteCctsCtNoWaitResponseCallbackTask callback = new WriteCctsCtNoWaitResponseCallbackTask(){

			@Override
			public void onWriteLocalTimeInformation(int aStatus) {
			}

			@Override
			public void onWriteCurrentTime(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				// Cancels the fallback, so the step is not completed a second time.
				mHandler.removeCallbacks(this);
			}

			@Override
			public void run() {
				service.removeListener(this);
				BluetoothGattWrapper bGatt = mGattClientService.getBluetoothGatt();
				if (bGatt != null) {
					bGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
				}
				// Feeds GATT_SUCCESS into the shared listener, which sends
				// MSG_FINISH_NOTIFIED_SETTING, so the step completes without any response from the
				// watch.
				mCasioCurrentTimeServiceListener.onWriteCurrentTime(BluetoothGatt.GATT_SUCCESS, true);
			}
		};
		service.addListener(callback);
		server.requestWriteCctsCt();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
			// No MSG_FAILED timeout is armed; the 1000 ms fallback ends the wait instead.
			mHandler.postDelayed(callback, 1000);
		}
	}

	/**
	 * CASIO Watch Features Service の Destination of Key Commander参照要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_CDKC で通知を行う。
	 */
	void requestReadCwfsCdkc() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsCdkc()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadDestinationOfKeyCommander(int aStatus, String aCode, boolean aFromCallback) {
				Log.d(Log.Tag.BLUETOOTH, "onReadDestinationOfKeyCommander value=" + aCode);
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The destination code string becomes the message object.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC, aCode);
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsCdkc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// 鍵コマ指令先のコード取得要求
		service.readCasioDestinationOfKeyCommander();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の Destination of Key Commander書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_CDKC で通知を行う。
	 */
	boolean requestWriteCwfsCdkc(final String aCode) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWtiteCwfsCdkc()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
			// Returns false only when the service is missing, and the finish message is sent
			// anyway, so the caller sees both. True means only that the write was issued, not that
			// it succeeded.
			return false;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteDestinationOfKeyCommander(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// A failed write still completes the step unless aFromCallback is true.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.writeCasioDestinationOfKeyCommander(aCode, false);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
		return true;
	}

	/**
	 * CASIO Watch Features Service の Destination of Key CommanderのCCC 書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_CDKC_CCC で通知を行う。
	 */
	void requestWriteCwfsCdkcCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsCdkcCcc() enable=" + aEnable );
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteDestinationOfKeyCommanderCcc(int aStatus, boolean aFromCallback) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// A failed status that is not from the callback still completes the step.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || aFromCallback == false) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// aEnable turns the indication on or off; the same completion rules apply either way.
		service.writeEnabledCasioDestinationOfKeyCommanderIndication(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の Watch Name参照要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_WN で通知を行う。
	 */
	void requestReadCwfsWn() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWn()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadWatchName(int aStatus, String aName) {
				Log.d(Log.Tag.BLUETOOTH, "onReadWatchName value=" + aName);
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The watch name string becomes the message object.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN, aName);
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsWn()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.readCasioWatchName();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の Watch Name書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_WN で通知を行う。
	 * @param aName		書き込み名称
	 */
	void requestWriteCwfsWn(final String aName) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsWn() name=" + aName);
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteWatchName(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// A failed name write ends the run, unlike the tolerant CCC writes.
		service.writeCasioWatchName(aName);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の App Information読み込み要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_AI で通知を行う。
	 */
	void requestReadCwfsAi() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAi()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadAppInformation(int aStatus, boolean aMatch) {
				Log.d(Log.Tag.BLUETOOTH, "onReadAppInformation match=" + aMatch);
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The match result is boxed into a Boolean as the message object.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI, aMatch);
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAi()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.readCasioAppInformation();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の App Information書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_AI で通知を行う。
	 */
	void requestWriteCwfsAi() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAi()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteAppInformation(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// The App Information value is produced inside the service; a failed write ends the run.
		service.writeCasioAppInformation();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の DST Flag読み込み要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_DF で通知を行う。
	 */
	void requestReadCwfsDf() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDf()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadDstFlag(int aStatus, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "onReadDstFlag value=" + Arrays.toString(aData));
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// A copy is sent, so in-place edits such as those made by checkAndUpdateCwfsDf
					// do not touch the array the service delivered.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF, Arrays.copyOf(aData, aData.length));
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDf()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.readCasioDstFlag();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の DST Flag書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_DF で通知を行う。
	 */
	void requestWriteCwfsDf(byte[] aData) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDf()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteDstFlag(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// The 20 s timeout is armed only if the finish message is not already queued.
		service.writeCasioDstFlag(aData);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の Setting for Basic参照要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_SBASIC で通知を行う。
	 */
	void requestReadCwfsSBasic(final boolean aForceSuccess) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBasic()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadSettingForBasic(int aStatus, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBasic value=" + Arrays.toString(aData));
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The handler receives its own copy of the Setting for Basic bytes.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC, Arrays.copyOf(aData, aData.length));
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBasic()");
					// 強制成功指定時は値なしで完了とする
					mHandler.sendEmptyMessage(aForceSuccess ? ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC : ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.readCasioSettingForBasic();
		// The timeout fails the run even when aForceSuccess is true; only a failed read status is
		// forgiven.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の Setting for Basic書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_SBASIC で通知を行う。
	 */
	void requestWriteCwfsSBasic(byte[] aData) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBasic()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteSettingForBasic(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// A failed write ends the run; nothing here retries it.
		service.writeCasioSettingForBasic(aData);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の DST Watch State読み込み要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_DWS で通知を行う。
	 */
	void requestReadCwfsDstWatchState() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchState()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadDstWatchState(int aStatus, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(aData));
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The DST Watch State bytes are copied before being handed to the handler.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS, Arrays.copyOf(aData, aData.length));
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchState()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.readCasioDstWatchState();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の DST Watch State Values書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_DWSV で通知を行う。
	 */
	void requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.DstWatchStateValues aDstWatchStateValues) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstWatchStateValues()");
		// A null value fails the run at once instead of skipping the step.
		if (aDstWatchStateValues == null) {
			Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
			return;
		}
		// DST On/Off設定は Current TimeのDST Offsetに対して実施する
		if (aDstWatchStateValues.isDstStateHTAuto() == false) {
			// For any state other than HT auto, the HT DST on/off choice is pushed to the
			// configuration server's current-time DST before the watch-state values are written.
			// With no server, this push is skipped.
			BleConfigurationServer server = mGattClientService.getBleConfigurationServer();
			if(server != null) {
				server.setCurrentTimeDst(aDstWatchStateValues.isDstStateHTDstOn());
			}
		}

		// requestWriteWfs performs the writes and reports one status. The listener is passed to
		// that call only, so nothing here removes it.
		aDstWatchStateValues.requestWriteWfs(mGattClientService, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
			@Override
			public void onWriteDstWatchStateValues(int aStatus) {
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// Checked after the call, so a result that arrived during the call leaves no timeout
		// behind.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の DST Version読み込み要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_DV で通知を行う。
	 */
	void requestReadCwfsDstVersion() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstVersion()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DV);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onReadDstVersion(int aStatus, int aVersion) {
				Log.d(Log.Tag.BLUETOOTH, "onReadDstVersion version=" + aVersion);
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The version is boxed as an Integer message object.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DV, Integer.valueOf(aVersion));
					mHandler.sendMessage(message);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstVersion()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.readCasioDstVersion();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DV)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service の DST Version書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_DV で通知を行う。
	 */
	void requestWriteCwfsDstVersion(final int aVersion, final boolean aUpdated) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstVersion() version=" + aVersion);
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DV);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteDstVersion(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The status bar notice goes out only when aUpdated is true and the write
					// succeeded.
					if (aUpdated == true) {
						// 時計側への書き込みに成功したらステータスバーに通知
						sendDstRuleUpdatedNotification();
						Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + aVersion);
					}
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DV);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstVersion()");

					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		service.writeCasioDstVersion(aVersion);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DV)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * CASIO Watch Features Service のAll Features CCC書き込み要求処理
	 * 書き込み完了で、MSG_FINISH_WRITE_CWFS_AF_CCC で通知を行う。
	 */
	void requestWriteCwfsAfCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAfCcc() enable=" + aEnable);
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){

			@Override
			public void onWriteAllFeaturesCcc(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Unlike the other CCC writes, any failed status ends the run; this callback
				// carries no aFromCallback flag.
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});

		// aEnable turns the All Features notification on or off.
		service.writeEnabledAllFeaturesNotification(aEnable);
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * 時計のタイムゾーンデータが更新されたことを通知する.
	 */
	private void sendDstRuleUpdatedNotification() {
		Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
		String text = mGattClientService.getString(R.string.lib_watch_dst_updated_message);
		GshockplusUtil.notifyMessage(mGattClientService, text , 3);
	}

	/**
	 * DSTルール更新のため、時計とアプリの再接続を促す通知を行う
	 */
	void sendReconnectToUpdateDstRuleNotification() {
		Log.d(Log.Tag.BLUETOOTH, "sendReconnectToUpdateDstRuleNotification()");
		// The same text goes both to a notification and to a connect-pop broadcast.
		final String message = mGattClientService.getString(R.string.lib_sheet5_196);
		GshockplusUtil.notifyMessage(mGattClientService, message , 3);
		GshockplusUtil.sendConnectPopMessageBroadcast(mGattClientService, message);
	}

	/**
	 * 構成済みDSTデータを取得する。
	 * @param aWithSelections				DST Selectionsのデータを含める場合、true
	 * @return								構成済みDSTデータ。20バイト以内のbyte[]のArrayListをつめて返す。
	 */
	private List<byte[]> getDstData(boolean aWithSelections) {
		// Each rule entry is added as its own chunk, unchanged and in order.
		List<byte[]> ret = new ArrayList<byte[]>();

		GshockplusApplicationBase app = (GshockplusApplicationBase) mGattClientService.getApplication();

		DstRules rules = app.getDstRules();
		int rulesCount = rules.getSize();
		for (int i = 0; i < rulesCount; ++i) {
			ret.add(rules.getData(i));
		}
		// Selections are packed greedily, in order, into chunks of at most 20 bytes.
		if (aWithSelections) {
			DstSelections selections = app.getDstSelections();
			int selectionsCount = selections.getSize();
			byte[] sendValues = new byte[0];
			for (int i = 0; i < selectionsCount; ++i) {
				byte[] values = selections.getData(i);
				// Trace with three 8-byte selection entries: 8 and then 16 fit. The third would
				// make 24, so the 16-byte chunk is added and the third entry starts a new chunk,
				// which the last-index check adds as an 8-byte chunk.
				if (sendValues.length + values.length <= 20) {
					int sendLen = sendValues.length;
					sendValues = Arrays.copyOf(sendValues, sendLen + values.length);
					System.arraycopy(values, 0, sendValues, sendLen, values.length);
				} else {
					ret.add(sendValues);
					sendValues = values;
				}
				// The tail chunk is added only on the last index, so zero selections add nothing
				// after the rules.
				if ((i == (selectionsCount -1)) && (sendValues.length > 0)) {
					ret.add(sendValues);
				}
			}
		}
		return ret;
	}

	/**
	 * DSTデータの時計への送信を要求する。
	 * @param aWithSelections　DST Selectionsのデータを含める場合、true
	 */
	void requestSendDstData(boolean aWithSelections) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestSendDstData() hasDstSelectionData=" + aWithSelections);
		GattServerService gattServerService = mGattClientService.getGattServerService();
		if (gattServerService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found GattServerService.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
			return;
		}
		WatchFeaturesService watchFeaturesService = gattServerService.getWatchFeaturesService();
		if (watchFeaturesService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
			return;
		}

		// Sends the DST data through the local GATT server's Watch Features Service;
		// requestWriteDstData sends the same list by writing to the watch's service instead. No
		// MSG_FAILED timeout is armed here, so completion depends on the listener.
		watchFeaturesService.sendConvoyData((byte) 2, getDstData(aWithSelections), new WatchFeaturesService.ISendConvoyDataListener() {
			@Override
			public void onSendConvoyData(boolean aSuccess) {
				if(aSuccess) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
	}

	/**
	 * CASIO Watch Features Service の DSTデータの時計への書き込みを要求する。
	 * @param aWithSelections　DST Selectionsのデータを含める場合、true
	 */
	void requestWriteDstData(boolean aWithSelections) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDstData() hasDstSelectionData=" + aWithSelections);
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA);
			return;
		}

		// Same chunk list as requestSendDstData, written through the remote service; a failed
		// transfer ends the run.
		service.writeConvoyData((byte) 2, getDstData(aWithSelections), new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
			@Override
			public void onWriteConvoyData(boolean aSuccess) {
				if(aSuccess) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
	}

	/**
	 * Google Analyticsデータ転送
	 * @param aTimeout		タイムアウトタイプ
	 * @param aForce		日付判定の有無(true:日付判定なし)
	 */
	void requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType aTimeout, final boolean aForce) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransGoogleAnalyticsData() timeout-time=" + aTimeout + ", force=" + aForce);
		final ConvoyDataReceiveServer receiveServer = mGattClientService.getConvoyDataReceiveServer();
		if (receiveServer == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
			return;
		}

		// 同日に転送済みの場合はスキップ
		if (!aForce && isToday(mWatchInfo.getTransGoogleAnalyticsTime())) {
			Log.d(Log.Tag.BLUETOOTH, "cancel requestTransGoogleAnalyticsData, requested on same day.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
			return;
		}

		receiveServer.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
			@Override
			public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo aInfo) {
				// 受信処理の状態通知用Listener削除
				receiveServer.removeListener(this);

				// The transfer time is stored and saved only after a non-null result on an
				// unforced run, so a forced or empty transfer does not block the next daily one.
				if (aInfo != null) {
					if (!aForce) {
						// 値をセットして保存
						mWatchInfo.setTransGoogleAnalyticsTime(TimeCorrectInfo.getInstance().currentTimeMillis());
						mGattClientService.saveWatchInfo(mWatchInfo);
					}
				}

				// aInfo, which may be null, becomes the message object; the step completes either
				// way.
				Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA, aInfo);
				mHandler.sendMessage(message);
			}
		});
		// The listener is added first, so even a result delivered during this call reaches it.
		receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS, aTimeout);
	}

	/**
	 * CASIO Watch Features Service の ModuleID読みこみ要求処理
	 * 読み込み完了で、MSG_FINISH_READ_CWFS_MI で通知を行う。
	 */
	public void requestReadCwfsModuleId() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsModuleId()");
		RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI);
			return;
		}

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){
			@Override
			public void onReadModuleId(int aStatus, byte[] aValue) {
				Log.d(Log.Tag.BLUETOOTH, "onReadModuleId status=" + aStatus + ", value=" + Arrays.toString(aValue));
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The handler receives its own copy of the module ID bytes.
					Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI, Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(message);
				} else if (aStatus == BleConstants.STATUS_ERR_UNSUPPORTED) {
					// status 129 の場合は値なしで完了とする
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI);
				} else {
					// Any status other than success or the unsupported code ends the run.
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in onReadModuleId()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioModuleId();
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * 時計動作に必要な設定値の送信を要求する。
	 * 書き込み終了で、MSG_FINISH_WRITE_CONFIG_PARAMETER で通知を行う。
	 */
	void requestWriteConfigParameter() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteConfigParameter()");
		// The step completes whatever aSuccess says, so a failed write does not fail the run.
		ConfigParameterWriter.write(mGattClientService, new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
			@Override
			public void onWriteConvoyData(boolean aSuccess) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CONFIG_PARAMETER);
			}
		});
	}

	/**
	 * バッテリーレベルの値に応じて通知の要否を判断し、同日に通知済みでなければ通知を行う。
	 */
	void sendBatteryChargeNotificationIfNeeded() {
		Log.d(Log.Tag.BLUETOOTH, "sendBatteryChargeNotificationIfNeeded()");
		WatchInfo.BatteryLevel batteryLevel = mWatchInfo.getBatteryLevel();
		String text = null;
		// Each of the two charge levels has its own last-notified time, so each can notify at most
		// once per day. Any other level notifies nothing.
		if (batteryLevel == WatchInfo.BatteryLevel.LEVEL5_CHARGE_TRY) {
			// 前回通知した日付時刻の取得
			long latestShowTime = mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_TRY);
			// Only the in-memory WatchInfo time is updated here; this method does not call
			// saveWatchInfo.
			if (isToday(latestShowTime) == false) {
				// 今回の通知日時を更新
				mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_TRY, TimeCorrectInfo.getInstance().currentTimeMillis());

				text = mGattClientService.getString(R.string.lib_please_try_to_charge);
			} else {
				Log.d(Log.Tag.OTHER, "cancel battery charge try notify, requested on same day.");
			}
		} else if (batteryLevel == WatchInfo.BatteryLevel.LEVEL5_CHARGE_NOW) {
			long latestShowTime = mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_NOW);
			if (isToday(latestShowTime) == false) {
				// 今回の通知日時を更新
				mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_NOW, TimeCorrectInfo.getInstance().currentTimeMillis());

				text = mGattClientService.getString(R.string.lib_please_charge_now);
			} else {
				Log.d(Log.Tag.OTHER, "cancel battery charge now notify, requested on same day.");
			}
		}
		if (text != null) {
			GshockplusUtil.notifyMessage(mGattClientService, text , 4);
		}
	}

	/**
	 * Compares day of year and year, so two times on the same day of year but in different years
	 * give false.
	 */
	private static boolean isToday(long aTargetTime) {
		// Both times go through TimeCorrectInfo's UTC calendar helpers, so the day boundary is the
		// one those calendars use, not the device's local calendar.
		Calendar targetTimeCal = TimeCorrectInfo.getCommonCalendarUTC(aTargetTime);
		Calendar currentTimeCal = TimeCorrectInfo.getInstance().currentCalendarUTC();
		return (targetTimeCal.get(Calendar.DAY_OF_YEAR) == currentTimeCal.get(Calendar.DAY_OF_YEAR)) &&
			   (targetTimeCal.get(Calendar.YEAR) == currentTimeCal.get(Calendar.YEAR));
	}

	/**
	 * BLEの接続優先度を低消費電力に設定する
	 */
	void requestConnectionPriority() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
		BluetoothGattWrapper bGatt = mGattClientService.getBluetoothGatt();
		// No result is awaited and no message is sent. A wrapper must exist when this runs,
		// because the result of getBluetoothGatt is used directly.
		bGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
	}
}
