/*
 * Builds per-device configuration handlers for a BLE watch link: a static factory picks a
 * ConfigurationHandlerBase subclass from the device type and connect type, and each subclass runs
 * the configuration as a state machine keyed by integer message codes. Every case issues one read,
 * write or CCC request on the shared BleConfiguration, or posts another code to itself, so the
 * step order lives in how the codes lead to one another. Payloads arrive in msgObj and are
 * type-checked first; a wrong or missing payload falls back to a simpler step or posts 99, which
 * these handlers use on failure paths. Finishing cases mark the setting phases done, call
 * notifyOnFinishIfNeeded, and some arm a no-response timeout. Several handlers keep per-connection
 * flags or swap a delegate IHandlerTask, so one code can mean different steps at different stages.
 */
package com.dradania.gshockplus.ble.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.gshockplus.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.BleConfiguration.ConfigurationHandlerBase;
import com.dradania.gshockplus.ble.client.BleConfiguration.FailureCause;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectType;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Holds only private handler classes, the createHandler factory and small static helpers; the
 * handlers share the wait and timeout constants below.
 */
class BleConfigurationHandlers {
	/**
	 * All WAIT_TIME_* values are milliseconds passed to SystemClock.sleep, which blocks the
	 * calling thread for that long; while it sleeps, this handler runs no other message.
	 */
	private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING = 500;
	/**
	 * Slept before the first read when isWaitOnFirstWrite() is true, giving a 2 s pause at the
	 * start of message 2.
	 */
	private static final int WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED = 2000;
	/**
	 * A 100 ms pause before an IAS alert-level write or an ANotComSetNot CCC write, depending on
	 * the handler.
	 */
	private static final int WAIT_TIME_WRITE_IAS_AL = 100;
	/**
	 * Used only by the type-A handler, which sleeps 1.5 s before marking the notified setting
	 * finished.
	 */
	private static final int WAIT_TIME_ON_FINISHED = 1500;

	/**
	 * 25 s no-response timeout, used only by the type-A handler; the other handlers arm 60 s at
	 * message 13.
	 */
	private static final long TIMEOUT_RESPONSE_TIME_AT_OLD = TimeUnit.SECONDS.toMillis(25);
	private static final long TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60);
	/**
	 * Shortest timeout, 10 s, armed by the staged handler's find-me second half when message 7
	 * arrives.
	 */
	private static final long TIMEOUT_RESPONSE_TIME_AT_FIND_ME = TimeUnit.SECONDS.toMillis(10);

	/**
	 * Plainest handler: a short fixed chain of CCC enables with no payloads and no per-connection
	 * state.
	 */
	private static final class GshockTypeAHandler extends ConfigurationHandlerBase {
		/**
		 * Returned by getPrimaryServiceUuids(); the base class decides how the list is used.
		 */
		private static final GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
				GattUuid.IMMEDIATE_ALERT_SERVICE,
				GattUuid.LINK_LOSS_SERVICE,
		};

		public GshockTypeAHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			// Fetched on each message rather than cached, so every case acts on the configuration
			// object the base class holds at that moment.
			BleConfiguration config = getConfiguration();
			switch (what) {
			// Codes 2 and 6 to 9 each start one request; codes this switch does not list fall into
			// default and are dropped silently.
			case 2:
				config.requestWriteLlsAlertLevel();
				break;
			case 6:
				// CIAS
				config.requestWriteCiasAlCcc(true);
				break;
			case 7:
				// CANS
				config.requestWriteCansAncpCcc(true);
				break;
			case 8:
				// CPASS
				config.requestWriteCpassRcpCcc(true);
				break;
			case 9:
				// CVSS
				config.requestWriteCvssANotWReqNotCcc(true);
				break;
			case 12:
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 13:
				// Marks the write phase finished before notifying, so notifyOnFinishIfNeeded can
				// see this phase as done; the timeout is then armed only while the
				// notified-setting phase is still open.
				finishWriteSetting();
				config.notifyOnFinishIfNeeded();
				// For write timeout. (設定を書き込みをしない場合やエラー発生などでタイムアウト処理)
				if (isFinishedNotifiedSetting() == false) {
					// With the 25 s value, if message 50 does not finish the notified phase within
					// 25000 ms, the base class's no-response path takes over.
					setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_OLD);
				}
				break;
			case 50:
				// Blocks for 1500 ms before closing the notified phase, so any message queued in
				// that time waits.
				SystemClock.sleep(WAIT_TIME_ON_FINISHED);
				finishWriteNotifiedSetting();
				config.notifyOnFinishIfNeeded();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handler that writes a CwFS/CDKC value twice: once during setting, flagged as the first
	 * write, and again after the notified setting, each time followed by a different next step.
	 */
	private static final class GshockTypeBHandler extends ConfigurationHandlerBase {
		private static final GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
				GattUuid.CASIO_WATCH_FEATURES_SERVICE,
				GattUuid.IMMEDIATE_ALERT_SERVICE,
				GattUuid.LINK_LOSS_SERVICE,
				GattUuid.MORE_ALERT_NOTIFICATION_SERVICE
		};
		/**
		 * Four-second pause used only before re-reading CwFS/DF after the second CDKC write.
		 */
		private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000;
		/**
		 * Resolved once in the constructor from the application's configured string resource and
		 * reused for both CDKC writes.
		 */
		private final String mAppName;
		/** for Write CwFS/CDKC: 初回書き込みか否か */
		private boolean mFirstWriteCwfsCdkc;

		public GshockTypeBHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
			// The field is final and set here after super(), because getGattClientService() needs
			// the base class to be set up first.
			mAppName = getMusicAppControlName(getGattClientService());
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			byte[] val;
			switch (what) {
			case 2:
				// Only this first step may wait the extra 2000 ms; later steps never check
				// isWaitOnFirstWrite.
				if (isWaitOnFirstWrite()) {
					SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED); // Wait on "Change BluetoothVersion".
				}
				// Read CwFS/SBLE
				config.requestReadCwfsSBLE();
				break;
			case 3:
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 4:
				// Reset on each use because val is shared across cases; a non-byte[] or null
				// payload leaves it null.
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				// Without a usable SBLE value the handler skips the SBLE update and goes straight
				// to the LLS alert-level write that message 5 would also issue.
				if (val == null) {
					config.requestWriteLlsAlertLevel();
				} else {
					// The local copy is updated before the write so the configuration and the
					// watch hold the same SBLE bytes.
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
				}
				break;
			case 5:
				config.requestWriteLlsAlertLevel();
				break;
			case 6:
				// CIAS
				config.requestWriteCiasAlCcc(true);
				break;
			case 7:
				// CANS ANCP
				config.requestWriteCansAncpCcc(true);
				break;
			case 8:
				// CPASS RCP
				config.requestWriteCpassRcpCcc(true);
				break;
			case 9:
				// CVSS NotW/ReqNot
				config.requestWriteCvssANotWReqNotCcc(true);
				break;
			case 12:
				// Set before the request so that message 21 after this write takes the IAS branch
				// rather than the DF re-read.
				mFirstWriteCwfsCdkc = true;
				config.requestWriteCwfsCdkc(mAppName);
				break;
			case 13:
				finishWriteSetting();
				config.notifyOnFinishIfNeeded();
				// For write timeout. (設定を書き込みをしない場合やエラー発生などでタイムアウト処理)
				if (isFinishedNotifiedSetting() == false) {
					setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
				}
				break;
			case 21:
				// Example: message 12 sets the flag, so message 21 sleeps 100 ms and writes
				// IAS/AL; after message 50 clears it, message 21 sleeps 4000 ms and reads CwFS/DF.
				if (mFirstWriteCwfsCdkc) {
					SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
					config.requestWriteIasAl();
				} else {
					SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
					config.requestReadCwfsDf();
				}
				break;
			case 30:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				// checkAndUpdateCwfsDf decides whether the watch's DF value needs rewriting; if it
				// does not, the notified phase ends here instead of after the DF write.
				if (config.checkAndUpdateCwfsDf(val)) {
					config.requestWriteCwfsDf(val);
				} else {
					finishWriteNotifiedSetting();
					config.notifyOnFinishIfNeeded();
				}
				break;
			case 31:
				finishWriteNotifiedSetting();
				config.notifyOnFinishIfNeeded();
				break;
			case 50:
				// Waits 500 ms, then clears the first-write flag so the reply path of this second
				// CDKC write leads to the DF re-read.
				SystemClock.sleep(WAIT_TIME_AFTER_NOTIFIED_SETTING);
				mFirstWriteCwfsCdkc = false;
				config.requestWriteCwfsCdkc(mAppName);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handler whose chain writes the app-control name through CDKC from stored preferences and
	 * then enables further CCCs before the IAS write.
	 */
	private static final class CasioStb1000Handler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
				GattUuid.CASIO_WATCH_FEATURES_SERVICE,
				GattUuid.IMMEDIATE_ALERT_SERVICE,
				GattUuid.LINK_LOSS_SERVICE,
				GattUuid.MORE_ALERT_NOTIFICATION_SERVICE
		};

		public CasioStb1000Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			byte[] val;
			switch (what) {
			case 2:
				// Read CwFS/SBLE
				config.requestReadCwfsSBLE();
				break;
			case 3:
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 4:
				// Write CwFS/SBLE
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				if (val == null) {
					config.requestWriteLlsAlertLevel();
				} else {
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
				}
				break;
			case 5:
				config.requestWriteLlsAlertLevel();
				break;
			case 6:
				// AppName for Music
				config.requestWriteCwfsCdkc(getSettingAppControlName(getGattClientService()));
				break;
			case 7:
				config.requestWriteCpassRcpCcc(true);
				break;
			case 9:
				// Write CvSS/NotWReqNot
				config.requestWriteCvssANotWReqNotCcc(true);
				break;
			case 12:
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteIasAl();
				break;
			case 13:
				// Here the timeout is armed before notifyOnFinishIfNeeded, the reverse of the
				// other handlers; the check still depends only on whether the notified phase is
				// finished.
				finishWriteSetting();
				// For write timeout. (設定を書き込みをしない場合やエラー発生などでタイムアウト処理)
				if (isFinishedNotifiedSetting() == false) {
					setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
				}
				config.notifyOnFinishIfNeeded();
				break;
			case 21:
				config.requestWriteCwfsCdkcCcc(true);
				break;
			case 22:
				config.requestWriteCiasAlCcc(true);
				break;
			case 30:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				if (config.checkAndUpdateCwfsDf(val)) {
					config.requestWriteCwfsDf(val);
				} else {
					finishWriteNotifiedSetting();
					config.notifyOnFinishIfNeeded();
				}
				break;
			case 31:
				finishWriteNotifiedSetting();
				config.notifyOnFinishIfNeeded();
				break;
			case 53:
				config.requestReadCwfsDf();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handler that runs a shared first stage and then hands every code it does not list to a
	 * sub-task chosen at message 17, by whether the inhibit server reports a limited random
	 * address.
	 */
	private static final class CasioEqb500Handler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
		};
		/** アドレス種別に応じて処理を委譲するHandlerTask */
		private IHandlerTask mHandlerTask = null;

		public CasioEqb500Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			byte[] val;
			switch (what) {
			case 2:
				if (isWaitOnFirstWrite()) {
					SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
				}

				// A random address first reads CwFS/BLE-F; otherwise message 17 is posted right
				// away, so both paths pass through the sub-task choice.
				if (GshockplusUtil.isRandomAddress(getGattClientService())) {
					// Read CwFS/BLE-F
					config.requestReadCwfsBLEF();
				} else {
					sendEmptyMessage(17);
				}
				break;
			case 17:
				// Message 17 ignores its payload; the choice depends only on the inhibit server,
				// and a null server selects the default task.
				InhibitServiceDiscoveryServer inhibitServiceDiscoveryServer =
						getGattClientService().getInhibitServiceDiscoveryServer();
				if (inhibitServiceDiscoveryServer != null && inhibitServiceDiscoveryServer.isLimitedRandomAddress()) {
					mHandlerTask = new RandomAddressHandlerTask();
				} else {
					mHandlerTask = new DefaultHandlerTask();
				}
				// Read CwFS/SBLE
				config.requestReadCwfsSBLE();
				break;
			case 4:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				if (val == null) {
					config.requestWriteLlsAlertLevel();
				} else {
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
				}
				break;
			case 5:
				config.requestWriteLlsAlertLevel();
				break;
			// The false argument to requestReadCwfsSBasic is passed through unchanged; its meaning
			// is defined in BleConfiguration.
			case 6:
				config.requestReadCwfsSBasic(false);
				break;
			default:
				// Before message 17 picks a task, mHandlerTask is null and every unlisted code is
				// dropped.
				if (mHandlerTask != null) {
					mHandlerTask.onHandleMessage(what, msgObj);
				}
				break;
			}
		}

		/**
		 * Shorter chain for the limited-random-address case: it writes time data and SBasic, and
		 * ends with a connection-priority request instead of a CCC timeout.
		 */
		private class RandomAddressHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				switch (what) {
				case 11:
					// Write CvSS/Misc
					config.requestWriteCvssCvsf();
					break;
				case 15:
					config.requestWriteCctsLti();
					break;
				case 16:
					// Write CTS/CT
					config.requestWriteCctsCt();
					break;
				case 32:
					byte[] val = null;
					if (msgObj instanceof byte[]) {
						val = (byte[]) msgObj;
					}
					// If the watch's SBasic already matches, the SBasic write is skipped and the
					// chain goes on with the SBLE CCC enable, the same step message 33 takes after
					// a write.
					if (config.checkAndUpdateCwfsSBasic(val)) {
						config.requestWriteCwfsSBasic(val);
					} else {
						config.requestWriteCwfsSBleCcc(true);
					}
					break;
				case 33:
					config.requestWriteCwfsSBleCcc(true);
					break;
				// Message 50 requests the connection priority and then runs message 54's finish;
				// message 54 alone finishes without it.
				case 50:
					// request connect param
					config.requestConnectionPriority();
					// fall through
				case 54:
					// Closes every phase at once, unlike the default task, which closes the write
					// and notified phases separately.
					finishAllSettings();
					config.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * デフォルトのHandlerTask
		 */
		private class DefaultHandlerTask implements IHandlerTask {
			/** 設定中にCCCを有効にして書き込むか */
			private boolean mWriteEnableCccInConfig = true;

			/**
			 * The default task shares codes with its outer handler only where the outer switch has
			 * no case; codes 2, 4, 5, 6 and 17 never reach it.
			 */
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				byte[] val;
				switch (what) {
				case 3:
					SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
					config.requestWriteCvssANotComSetNotCcc(true);
					break;
				case 7:
					config.requestWriteCwfsSBleCcc(true);
					break;
				case 11:
					SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
					// Write IAS/AL
					config.requestWriteIasAl();
					break;
				case 12:
					// While CCCs are being enabled, auto-connect chooses a CIAS alert CCC write
					// and otherwise an SBLE CCC write; once message 51 clears the flag, this step
					// disables ANotComSetNot instead.
					if (mWriteEnableCccInConfig) {
						if (GshockplusPrefs.isUseAutoConnect(getGattClientService())) {
							config.requestWriteCiasAlCcc(true);
						} else {
							config.requestWriteCwfsSBleCcc(true);
						}
					} else {
						config.requestWriteCvssANotComSetNotCcc(false);
					}
					break;
				case 13:
					// The flag makes message 13 mean either finish or continue: message 51 starts
					// a disable chain of 51, then 12 (CCC off), then 13, which writes CTS/CT.
					if (mWriteEnableCccInConfig) {
						finishWriteSetting();
						config.notifyOnFinishIfNeeded();
						// For write timeout. (設定を書き込みをしない場合やエラー発生などでタイムアウト処理)
						if (isFinishedNotifiedSetting() == false) {
							setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
						}
					} else {
						// In the disable chain, no timeout is armed and the setting is not
						// finished here.
						config.requestWriteCctsCt();
					}
					break;
				case 32:
					val = null;
					if (msgObj instanceof byte[]) {
						val = (byte[]) msgObj;
					}
					if (config.checkAndUpdateCwfsSBasic(val)) {
						config.requestWriteCwfsSBasic(val);
					} else {
						config.requestWriteCvssANotWReqNotCcc(true);
					}
					break;
				case 33:
					config.requestWriteCvssANotWReqNotCcc(true);
					break;
				case 50:
					finishWriteNotifiedSetting();
					config.notifyOnFinishIfNeeded();
					break;
				case 51:
					// Flipped only here and never set back, so after message 51 this task stays in
					// disable mode for the rest of the connection.
					mWriteEnableCccInConfig = false;
					config.requestWriteCvssANotWReqNotCcc(false);
					break;
				case 54:
					finishWriteNotifiedSetting();
					config.notifyOnFinishIfNeeded();
					break;

				// Find me device.
				case 55:
					// The find-me result is recorded as the failure cause before finishing, so
					// callers of notifyOnFinishIfNeeded see SUCCESS_FINDME rather than a plain
					// success.
					setFailureCause(FailureCause.SUCCESS_FINDME);
					finishWriteNotifiedSetting();
					config.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handler with the most branching: the app-control name, the auto-connect preference and a
	 * platform check decide whether it waits 5 s after the first CDKC write and whether the CIAS
	 * alert CCC is written on or off.
	 */
	private static final class GmixGba400Handler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.GAP_SERVICE
		};
		/**
		 * True when auto-connect is on or the platform check asks for a wait; it changes the order
		 * in messages 7 and 10 and enables the 5 s pause at message 21.
		 */
		private final boolean mIsWaitAfterWritingFirstDkc;
		private final String mAppName;
		/**
		 * Read once here, so a preference change during this connection does not alter the chain.
		 */
		private final boolean mIsUseAutoConnect;
		/**
		 * Tells message 21 whether the CDKC write that just ended was the first one.
		 */
		private boolean mFirstWriteCwfsCdkc;
		/** 最初のDKC書き込み後の待機中か */
		private boolean mIsWaitingForAfterWriteFirstDkc = false;
		/**
		 * Cleared at message 21 under auto-connect and set again at message 31, so message 7 sends
		 * either the first CDKC write or the CDKC CCC enable.
		 */
		private boolean mWriteCiasAlCccEnable = true;

		public GmixGba400Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
			Context context = getGattClientService();
			// Resolves the CDKC name: an empty stored name gives the placeholder and clears the
			// stored entry; an installed stored app id gives the fixed name for the one package
			// compared below, or the application's own resource name for any other id.
			String path = GshockplusPrefs.getAppControlName(context);
			if (path == null || path.length() == 0) {
				mAppName = "-----";
				GshockplusPrefs.setAppControlName(context, null, null);
			} else {
				String appId = GshockplusPrefs.getAppControlAppId(context);
				// A missing id or an uninstalled package is treated like an empty name:
				// placeholder, and the stored entry is cleared.
				if (appId != null && isInstalledApplication(context, appId)) {
					if ("com.dradania.gmixapp".equals(appId)) {
						mAppName = "G'MIX";
						GshockplusPrefs.setAppControlName(context, "com.dradania.gmixapp", "G'MIX");
					} else {
						mAppName = getMusicAppControlName(context);
					}
				} else {
					mAppName = "-----";
					GshockplusPrefs.setAppControlName(context, null, null);
				}
			}
			// The resolved name is always written back, so preferences match what the watch will
			// be sent.
			GshockplusPrefs.setNameOfApplication(context, mAppName);

			mIsUseAutoConnect = GshockplusPrefs.isUseAutoConnect(getGattClientService());
			// The auto-connect value is read twice in this constructor, once into the field and
			// once here through the field.
			mIsWaitAfterWritingFirstDkc = mIsUseAutoConnect ||
					GshockplusUtil.isWaitAfterWritingFirstDestinationOfKeyCommander(context);
		}

		/**
		 * Any id the package manager cannot resolve counts as not installed.
		 */
		private boolean isInstalledApplication(Context context, String packageName) {
			PackageManager pm = context.getPackageManager();
			try {
				// Only the NameNotFoundException matters; the returned info is not used.
				pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			return true;
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			byte[] val;
			switch (what) {
			case 2:
				if (isWaitOnFirstWrite()) {
					SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
				}
				// Read CwFS/SBLE
				config.requestReadCwfsSBLE();
				break;
			case 3:
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 4:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				if (val == null) {
					config.requestWriteLlsAlertLevel();
				} else {
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
				}
				break;
			case 5:
				config.requestWriteLlsAlertLevel();
				break;
			case 6:
				config.requestReadCwfsDf();
				break;
			case 7:
				// Example: flag true and no wait gives a first CDKC write now; flag true with wait
				// enables the SBLE CCC first and leaves the CDKC write to message 10; flag false
				// enables the CDKC CCC.
				if (mWriteCiasAlCccEnable) {
					if (mIsWaitAfterWritingFirstDkc) {
						config.requestWriteCwfsSBleCcc(true);
					} else {
						mFirstWriteCwfsCdkc = true;
						config.requestWriteCwfsCdkc(mAppName);
					}
				} else {
					config.requestWriteCwfsCdkcCcc(true);
				}
				break;
			case 10:
				// Mirrors message 7: whichever of the CDKC write and the SBLE CCC enable message 7
				// skipped is done here, and a CDKC write from here is never the first one.
				if (mIsWaitAfterWritingFirstDkc) {
					mFirstWriteCwfsCdkc = false;
					config.requestWriteCwfsCdkc(mAppName);
				} else {
					config.requestWriteCwfsSBleCcc(true);
				}
				break;
			case 11:
				// A CDKC write started here counts as first only when the wait mode is on, so
				// message 21 pauses after it in that mode.
				mFirstWriteCwfsCdkc = mIsWaitAfterWritingFirstDkc;
				config.requestWriteCwfsCdkc(mAppName);
				break;
			case 12:
				config.requestWriteCwfsSHSCcc(true);
				break;
			case 13:
				finishWriteSetting();
				config.notifyOnFinishIfNeeded();
				// For write timeout. (設定を書き込みをしない場合やエラー発生などでタイムアウト処理)
				if (isFinishedNotifiedSetting() == false) {
					setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
				}
				break;
			case 21:
				Log.d(Log.Tag.OTHER, "configuration - MSG_FINISH_WRITE_CWFS_CDKC FirstWriteCwfsCdkc=" + mFirstWriteCwfsCdkc
						+ ", IsWaitAfterWritingFirstDkc=" + mIsWaitAfterWritingFirstDkc
						+ ", IsWaitingForAfterWriteFirstDkc=" + mIsWaitingForAfterWriteFirstDkc);
				// Two-pass wait: the first arrival sets the waiting flag and reposts message 21
				// after 5000 ms, then returns; the second arrival clears the flag and continues,
				// so the next step starts about 5 s after the write.
				if (mFirstWriteCwfsCdkc) {
					if (mIsWaitAfterWritingFirstDkc) {
						if (!mIsWaitingForAfterWriteFirstDkc) {
							mIsWaitingForAfterWriteFirstDkc = true;
							Log.d(Log.Tag.OTHER, "configuration - start waiting... 5sec for after write first DKC.");
							sendEmptyMessageDelayed(21, TimeUnit.SECONDS.toMillis(5));
							break;
						}
						mIsWaitingForAfterWriteFirstDkc = false;
						Log.d(Log.Tag.OTHER, "configuration - stop waiting... 5sec for after write first DKC.");
					}
					// Under auto-connect the CIAS alert CCC is written off and
					// mWriteCiasAlCccEnable cleared, so the later message 7 enables the CDKC CCC
					// instead of writing CDKC again.
					if (mIsUseAutoConnect) {
						mWriteCiasAlCccEnable = false;
						config.requestWriteCiasAlCcc(false);
					} else {
						config.requestWriteCwfsCdkcCcc(true);
					}
				} else {
					// A CDKC write that is not the first one leads to the IAS alert-level write
					// after a 100 ms pause.
					SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
					// Write IAS/AL
					config.requestWriteIasAl();
				}
				break;
			case 22:
				config.requestWriteCvssANotWReqNotCcc(true);
				break;
			case 30:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				if (config.checkAndUpdateCwfsDf(val)) {
					config.requestWriteCwfsDf(val);
				} else {
					// When DF needs no rewrite, the handler goes straight to message 31, the same
					// step that follows a DF write.
					sendEmptyMessage(31);
				}
				break;
			case 31:
				// Auto-connect turns the CIAS alert CCC back on and sets the flag again; otherwise
				// message 7 picks the next CDKC step.
				if (mIsUseAutoConnect) {
					Log.d(Log.Tag.OTHER, "configuration - set casio immediate alert service / alert level / ccc for auto connect.");
					mWriteCiasAlCccEnable = true;
					config.requestWriteCiasAlCcc(true);
				} else {
					sendEmptyMessage(7);
				}
				break;
			case 50:
				// Only a watch without the watch-features service finishes here, with a forced
				// Bluetooth reboot as cause; otherwise message 50 does nothing and the chain waits
				// for another code.
				if (!getGattClientService().hasService(GattUuid.CASIO_WATCH_FEATURES_SERVICE)) {
					setFailureCause(FailureCause.FORCE_BT_REBOOT);
					finishWriteNotifiedSetting();
					config.notifyOnFinishIfNeeded();
				}
				break;
			case 53:
				// The app launch is best-effort: the package manager returns null for a package
				// with no launch intent, and then nothing starts, but the phase still finishes.
				if (isEnableStartGMixApp()) {
					Context context = getGattClientService();
					Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.dradania.gmixapp");
					if (intent != null) {
						// Needed because the activity is started from a service context rather
						// than from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
				finishWriteNotifiedSetting();
				config.notifyOnFinishIfNeeded();
				break;
			case 54:
				// A missing virtual server service still finishes normally, but records a cause
				// that asks for a Bluetooth reboot on disconnect.
				if (!getGattClientService().hasService(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)) {
					setFailureCause(FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT);
				}
				finishWriteNotifiedSetting();
				config.notifyOnFinishIfNeeded();
				break;
			case 55:
				// Closes every phase, not only the notified one, because a find-me connection has
				// no further settings.
				setFailureCause(FailureCause.SUCCESS_FINDME);
				finishAllSettings();
				config.notifyOnFinishIfNeeded();
				break;
			default:
				break;
			}
		}

		/**
		 * G'MIXアプリを起動可能か判定する
		 * @return 起動可能な場合true
		 */
		private boolean isEnableStartGMixApp() {
			// True only when the resolved name is the fixed one, this app is in front and the
			// target package has no running activity, so an app already open is not launched
			// twice.
			Context context = getGattClientService();
			return "G'MIX".equals(mAppName)
					&& GshockplusUtil.isTopMyApplication(context)
					&& !GshockplusUtil.isRunningActivity(context, "com.dradania.gmixapp");
		}
	}

	/**
	 * Find-me connection for the same device: two CCC enables and then it finishes every phase,
	 * with no timeout armed.
	 */
	private static final class GmixGba400FindMeHandler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
		};

		public GmixGba400FindMeHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			switch (what) {
			case 2:
				config.requestWriteCiasAlCcc(true);
				break;
			case 7:
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 13:
				finishAllSettings();
				config.notifyOnFinishIfNeeded();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Find-me handler shared by three device types in createHandler; it repeats the normal
	 * handler's random-address check and uses it to shorten the chain.
	 */
	private static final class CasioEqb500FindMeHandler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
		};

		/**
		 * Set at message 17 and read at message 7; it stays false if message 17 has not run.
		 */
		private boolean mIsRandomAddress = false;

		public CasioEqb500FindMeHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			switch (what) {
			case 2:
				if (isWaitOnFirstWrite()) {
					SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
				}

				if (GshockplusUtil.isRandomAddress(getGattClientService())) {
					// Read CwFS/BLE-F
					config.requestReadCwfsBLEF();
				} else {
					sendEmptyMessage(17);
				}
				break;
			case 17:
				InhibitServiceDiscoveryServer inhibitServiceDiscoveryServer =
						getGattClientService().getInhibitServiceDiscoveryServer();
				// A null inhibit server counts as not random, so the full chain with the CvSS CCC
				// write follows.
				mIsRandomAddress = inhibitServiceDiscoveryServer != null
						&& inhibitServiceDiscoveryServer.isLimitedRandomAddress();
				config.requestWriteCiasAlCcc(true);
				break;
			case 7:
				// ランダムアドレスの場合
				if (mIsRandomAddress) {
					// Set connection param.
					config.requestConnectionPriority();
					// The random-address path requests the connection priority and finishes at
					// once, skipping the CvSS CCC write and message 13.
					finishAllSettings();
					config.notifyOnFinishIfNeeded();
					break;
				}
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 13:
				finishAllSettings();
				config.notifyOnFinishIfNeeded();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds a DST step to the chain: the watch's DST version is compared with the app's, and DST
	 * data is sent, the version written, or a reconnect notice kept for the end.
	 */
	private static final class CasioEqb510Handler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
		};
		/** 設定中にCCCを有効にして書き込むか */
		private boolean mWriteEnableCccInConfig = true;
		/**
		 * Instance initializers run after super() returns, so getGattClientService() is ready
		 * here; the value is fixed for this handler's lifetime.
		 */
		private final int mAppWatchVersion = BleConfigurationHandlers.getDstVersion(getGattClientService());

		/** 再接続通知を出す必要があるか(ペアリング時にDST書き込みをしない場合に、書き込み終了時に表示する) */
		private boolean mSendReconnectToUpdateDstRuleNotification = false;

		public CasioEqb510Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			byte[] val;
			switch (what) {
			case 2:
				if (isWaitOnFirstWrite()) {
					SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
				}
				// Read CwFS/SBLE
				config.requestReadCwfsSBLE();
				break;
			case 3:
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 4:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				if (val == null) {
					config.requestWriteLlsAlertLevel();
				} else {
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
				}
				break;
			case 5:
				config.requestWriteLlsAlertLevel();
				break;
			case 6:
				if (GshockplusPrefs.isUseAutoConnect(getGattClientService())) {
					// CIAS
					config.requestWriteCiasAlCcc(true);
				} else {
					// Write CvSS/NotWReqNot
					config.requestWriteCvssANotWReqNotCcc(true);
				}
				break;
			case 7:
				config.requestWriteCvssANotWReqNotCcc(true);
				break;
			case 12:
				// While enabling, message 12 starts the DST branch by reading the watch's DST
				// state instead of going to finish.
				if (mWriteEnableCccInConfig) {
					config.requestReadCwfsDstWatchState();
				} else {
					config.requestWriteCvssANotComSetNotCcc(false);
				}
				break;
			case 13:
				// In the disable chain started by message 51, message 13 writes CTS/CT and leaves
				// the write phase open.
				if (!mWriteEnableCccInConfig) {
					config.requestWriteCctsCt();
					break;
				}
				finishWriteSetting();
				config.notifyOnFinishIfNeeded();
				// For write timeout. (設定を書き込みをしない場合やエラー発生などでタイムアウト処理)
				if (isFinishedNotifiedSetting() == false) {
					setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
				}
				break;
			case 34:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				// Builds the values with the 5429 variant; the payload may be null, and that case
				// is left to DstWatchStateValuesCreator.
				DstWatchStateValuesCreator.DstWatchStateValues destinationData = DstWatchStateValuesCreator.getDstWatchStateValuesOn5429(getGattClientService(), val);
				config.requestWriteCwfsDstWatchStateValues(destinationData);
				break;
			case 35:
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteIasAl();
				break;
			case 36:
				// Example with app version 5: a watch reporting 5 gets its version written back; 4
				// outside pairing, or with update on pairing allowed, gets DST data sent; 4 during
				// pairing without it writes 4 back and sets the reconnect-notice flag.
				if (msgObj != null && msgObj instanceof Integer) {
					int version = (Integer) msgObj;
					if (version == mAppWatchVersion) {
						config.requestWriteCwfsDstVersion(version, false);
					} else if (!isPairingConnect() || GshockplusUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
						config.requestSendDstData(false);
					} else {
						mSendReconnectToUpdateDstRuleNotification = true;
						config.requestWriteCwfsDstVersion(version, false);
					}
				} else {
					// A missing or non-Integer version is treated as a failure.
					sendEmptyMessage(99);
				}
				break;
			case 40:
				// Writes the app's own version with the true flag, unlike message 36, which writes
				// the watch's value with false.
				config.requestWriteCwfsDstVersion(mAppWatchVersion, true);
				break;
			case 50:
				finishWriteNotifiedSetting();
				// The reconnect notice is sent only when notifyOnFinishIfNeeded returns true and
				// the skipped-DST flag was set at message 36.
				if (config.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
					config.sendReconnectToUpdateDstRuleNotification();
				}
				break;
			case 51:
				// Same one-way switch as in the default task: from here messages 12 and 13 run the
				// disable chain.
				mWriteEnableCccInConfig = false;
				config.requestWriteCvssANotWReqNotCcc(false);
				break;
			case 52:
				config.requestReadCwfsDstVersion();
				break;
			case 55:
				setFailureCause(FailureCause.SUCCESS_FINDME);
				finishWriteNotifiedSetting();
				config.notifyOnFinishIfNeeded();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Mirrors the handler above, but reads CwFS/SALM at message 12 before the DST state, builds
	 * values with the 5427 variant, and sends DST data with the true flag.
	 */
	private static final class CasioEcb500Handler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
		};
		/** 設定中にCCCを有効にして書き込むか */
		private boolean mWriteEnableCccInConfig = true;
		/**
		 * Evaluated after super(), like the same field in the handler above.
		 */
		private final int mAppWatchVersion = BleConfigurationHandlers.getDstVersion(getGattClientService());

		/** 再接続通知を出す必要があるか(ペアリング時にDST書き込みをしない場合に、書き込み終了時に表示する) */
		private boolean mSendReconnectToUpdateDstRuleNotification = false;

		public CasioEcb500Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			BleConfiguration config = getConfiguration();
			byte[] val;
			switch (what) {
			case 2:
				if (isWaitOnFirstWrite()) {
					SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED); // Wait on "Change BluetoothVersion".
				}
				// Read CwFS/SBLE
				config.requestReadCwfsSBLE();
				break;

			case 3:
				// Write CvSS/A NotComSetNot
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteCvssANotComSetNotCcc(true);
				break;
			case 4:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				if (val == null) {
					config.requestWriteLlsAlertLevel();
				} else {
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
				}
				break;
			case 5:
				config.requestWriteLlsAlertLevel();
				break;
			case 6:
				config.requestWriteCiasAlCcc(true);
				break;
			case 7:
				// Write CvSS/NotWReqNot
				config.requestWriteCvssANotWReqNotCcc(true);
				break;
			case 12:
				if (mWriteEnableCccInConfig) {
					// Read CwFS/ALM
					config.requestReadCwfsSALM();
				} else {
					config.requestWriteCvssANotComSetNotCcc(false);
				}
				break;
			case 13:
				if (mWriteEnableCccInConfig) {
					finishWriteSetting();
					config.notifyOnFinishIfNeeded();
					// For write timeout. (設定を書き込みをしない場合やエラー発生などでタイムアウト処理)
					if (isFinishedNotifiedSetting() == false) {
						setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
					}
				} else {
					config.requestWriteCctsCt();
				}
				break;
			case 14:
				config.requestReadCwfsDstWatchState();
				break;
			case 34:
				val = null;
				if (msgObj instanceof byte[]) {
					val = (byte[]) msgObj;
				}
				// Uses the 5427 variant here, where the handler above uses 5429.
				DstWatchStateValuesCreator.DstWatchStateValues destinationData = DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(getGattClientService(), val);
				config.requestWriteCwfsDstWatchStateValues(destinationData);
				break;
			case 35:
				// Write IAS/AL
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				config.requestWriteIasAl();
				break;
			case 36:
				if (msgObj != null && msgObj instanceof Integer) {
					int version = (Integer) msgObj;
					if (version == mAppWatchVersion) {
						config.requestWriteCwfsDstVersion(version, false);
					} else if (!isPairingConnect() || GshockplusUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
						// Passes true to requestSendDstData, where the handler above passes false.
						config.requestSendDstData(true);
					} else {
						mSendReconnectToUpdateDstRuleNotification = true;
						config.requestWriteCwfsDstVersion(version, false);
					}
				} else {
					sendEmptyMessage(99);
				}
				break;
			case 40:
				config.requestWriteCwfsDstVersion(mAppWatchVersion, true);
				break;
			case 50:
				finishWriteNotifiedSetting();
				if (config.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
					config.sendReconnectToUpdateDstRuleNotification();
				}
				break;
			case 51:
				mWriteEnableCccInConfig = false;
				config.requestWriteCvssANotWReqNotCcc(false);
				break;
			case 52:
				config.requestReadCwfsDstVersion();
				break;
			case 55:
				setFailureCause(FailureCause.SUCCESS_FINDME);
				finishWriteNotifiedSetting();
				config.notifyOnFinishIfNeeded();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Two-stage handler: a first-half task either registers a new watch or verifies a known one,
	 * and startSecondHalfTask then swaps in a connect or find-me task based on the connection kind
	 * read from BLE-F.
	 */
	private static final class CasioShb100Handler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.TX_POWER_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_WATCH_FEATURES_SERVICE
		};

		/**
		 * Volatile because it is replaced while messages are being handled; each message reaches
		 * only the task current at that moment.
		 */
		private volatile IHandlerTask mHandlerTask;
		/** 接続種類 (bat kinds of connection) */
		private int mKindsOfConnection = -1;
		/** for GoogleAnalytics */
		private boolean mIsNeedResetGoogleAnalyticsData = false;
		/** for GoogleAnalytics */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
		private final int mAppWatchVersion = BleConfigurationHandlers.getDstVersion(getGattClientService());

		/**
		 * A registered watch starts with the verify path and an unregistered one with the
		 * registration path; the choice is made once, at construction.
		 */
		public CasioShb100Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
			if (isRegisteredWatchInfo()) {
				mHandlerTask = new FirstHalfReconnectHandlerTask();
			} else {
				mHandlerTask = new FirstHalfNewConnectHandlerTask();
			}
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			// Codes the current task does not list are dropped, so a code that arrives after the
			// task swap is handled only by the new task.
			mHandlerTask.onHandleMessage(what, msgObj);
		}

		/**
		 * 接続種類に応じて後半のHandlerTaskを開始する
		 */
		private void startSecondHalfTask() {
			// Example: kind 2 swaps to find-me and enables the CIAS alert CCC; kinds 0 or 1 read
			// SBLE; any other kind posts message 5, skipping the SBLE step.
			if (mKindsOfConnection == 2) {
				mHandlerTask = new SecondHalfFindMeHandlerTask();
				BleConfiguration config = getConfiguration();
				config.requestWriteCiasAlCcc(true);
			} else {
				mHandlerTask = new SecondHalfConnectHandlerTask();
				if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
					BleConfiguration config = getConfiguration();
					config.requestReadCwfsSBLE();
				} else {
					sendEmptyMessage(5);
				}
			}
		}

		/**
		 * 新規接続時の前半のHandlerTask
		 */
		private class FirstHalfNewConnectHandlerTask implements IHandlerTask {
			/** 読み込んだデバイス名 */
			private String mReadWatchName = null;

			/**
			 * Registration order is name read, BLE-F read, Ai write, save, second half.
			 */
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				switch (what) {
				case 2:
					if (isWaitOnFirstWrite()) {
						SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
					}
					// Read CwFS/WN
					config.requestReadCwfsWn();
					break;
				case 23:
					// デバイス名を読み込みに成功した場合
					if (msgObj instanceof String) {
						// Kept only until message 26, where it replaces the stored watch name.
						mReadWatchName = (String) msgObj;
						// Read CwFS/BLE-F
						config.requestReadCwfsBLEF();
					} else {
						// デバイス名が読み込めない場合は失敗とする
						sendEmptyMessage(99);
					}
					break;
				case 17:
					if (!(msgObj instanceof byte[])) {
						sendEmptyMessage(99);
						break;
					}
					// Stored in both this handler and the configuration, so second-half tasks and
					// BleConfiguration see the same kind.
					mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) msgObj);
					config.setWfsBlefKindsOfConnection(mKindsOfConnection);
					// A new registration accepts only kinds 0 and 1; any other kind, including 2,
					// fails with message 99 before the Ai write.
					if (mKindsOfConnection != 0 && mKindsOfConnection != 1) {
						Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
						sendEmptyMessage(99);
						break;
					}
					// Set only on a new registration, so the second half later requests the
					// analytics transfer with END and true.
					mIsNeedResetGoogleAnalyticsData = true;
					config.requestWriteCwfsAi();
					break;
				case 26:
					// A null name leaves the existing name; the watch info is saved in both cases
					// before the second half starts.
					WatchInfo watchInfo = config.getWatchInfo();
					if (mReadWatchName != null) {
						watchInfo.setName(mReadWatchName);
					}
					config.saveWatchInfo();
					startSecondHalfTask();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * リコネクト段階のHandlerTask
		 */
		private class FirstHalfReconnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				switch (what) {
				case 2:
					if (isWaitOnFirstWrite()) {
						SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
					}
					// Read CwFS/Ai
					config.requestReadCwfsAi();
					break;
				case 25:
					if (!(msgObj instanceof Boolean)) {
						sendEmptyMessage(99);
						break;
					}
					// A false verify result is treated as a different watch: analytics are turned
					// off for this connection, the stored watch info is deleted and the chain
					// fails with MISMATCH_AI.
					boolean isSuccessVerify = (boolean) msgObj;
					if (isSuccessVerify) {
						// Read CwFS/BLE-F
						config.requestReadCwfsBLEF();
					} else {
						// 他のデバイスに置き換わったと判断する
						GattClientService service = getGattClientService();
						service.getAnalyticsServer().setDisableAnalyticsOnCurrentConnection();
						config.deleteWatchInfo();

						setFailureCause(FailureCause.MISMATCH_AI);
						sendEmptyMessage(99);
					}
					break;
				case 17:
					if (msgObj instanceof byte[]) {
						// Unlike new registration, every kind is accepted here, including 2 for
						// find-me; the saved name is then written back to the watch.
						mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) msgObj);
						config.setWfsBlefKindsOfConnection(mKindsOfConnection);
						// 保存されているデバイス名に更新
						config.requestWriteCwfsWn(config.getWatchInfo().getName());
					} else {
						sendEmptyMessage(99);
					}
					break;
				case 24:
					startSecondHalfTask();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * 後半（接続）のHandlerTask
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				byte[] val;
				switch (what) {
				case 4:
					// In the second half an SBLE payload is required; there is no fallback write
					// as in the simpler handlers.
					if (!(msgObj instanceof byte[])) {
						sendEmptyMessage(99);
						break;
					}
					val = (byte[]) msgObj;
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
					break;
				case 5:
					sendEmptyMessage(43);
					break;
				case 34:
					val = null;
					if (msgObj instanceof byte[]) {
						val = (byte[]) msgObj;
					}
					DstWatchStateValuesCreator.DstWatchStateValues destinationData = DstWatchStateValuesCreator.getDstWatchStateValuesOn5429(getGattClientService(), val);
					config.requestWriteCwfsDstWatchStateValues(destinationData);
					break;
				case 35:
					// Any analytics info kept from message 42 is sent before the time write.
					if (mWatchGoogleAnalyticsInfo != null) {
						GattClientService service = getGattClientService();
						service.getWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo());
					}
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						// Kinds 3 and 4 write the time without waiting for a response.
						config.requestWriteCctsCtNoWaitResponse();
					} else {
						config.requestWriteCctsCt();
					}
					break;
				case 36:
					// A matching version goes straight to the DST state read; a different one
					// writes DST data first, with false as flag.
					if (msgObj != null && msgObj instanceof Integer) {
						int version = (Integer) msgObj;
						if (version == mAppWatchVersion) {
							config.requestReadCwfsDstWatchState();
						} else {
							config.requestWriteDstData(false);
						}
					} else {
						sendEmptyMessage(99);
					}
					break;
				case 37:
					config.requestReadCwfsDstWatchState();
					break;
				case 41:
					config.requestWriteCwfsDstVersion(mAppWatchVersion, true);
					break;
				case 42:
					// Copies the first byte of the latest battery log and the full history into
					// the watch info and saves it; a non-matching payload skips this but the DST
					// version read still runs.
					if (msgObj instanceof WatchGoogleAnalyticsInfo) {
						WatchGoogleAnalyticsInfo analyticsInfo = (WatchGoogleAnalyticsInfo) msgObj;
						mWatchGoogleAnalyticsInfo = analyticsInfo;
						WatchInfo watchInfo = config.getWatchInfo();
						byte[] logs = analyticsInfo.getBatteryLogLatest();
						if (logs != null && logs.length > 0) {
							watchInfo.setBatteryLogLatest(logs[0]);
						}
						watchInfo.setBatteryLogHistory(analyticsInfo.getBatteryLogHistory());
						config.saveWatchInfo();

					}
					config.requestReadCwfsDstVersion();
					break;
				case 43:
					// Example: a new registration always uses END with true; otherwise kinds 0 or
					// 1 use ABORT with true, kind 3 ABORT with false, and any other kind skips the
					// transfer and reads the DST version.
					if (mIsNeedResetGoogleAnalyticsData) {
						config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END,
								true);
					} else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
						config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
								true);
					} else if (mKindsOfConnection == 3) {
						config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
								false);
					} else {
						config.requestReadCwfsDstVersion();
					}
					break;
				case 50:
					// Kinds 3 and 4 finish with SUCCESS_AND_DISCONNECT; other kinds sleep 1000 ms
					// before finishing.
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
					} else {
						SystemClock.sleep(1000L);
					}
					config.sendBatteryChargeNotificationIfNeeded();
					if (mKindsOfConnection == 3) {
						// Only kind 3 appends to the auto-connect history, and the watch info is
						// saved again for it.
						config.getWatchInfo().addAutoConnectHistory();
						config.saveWatchInfo();
					}
					finishAllSettings();
					config.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * 後半（Find Me）のHandlerTask
		 */
		private class SecondHalfFindMeHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				switch (what) {
				case 7:
					// Only arms the 10 s no-response timeout; the find-me chain then waits for
					// message 55.
					setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_FIND_ME);
					break;
				case 55:
					// Drops any queued message 99 before finishing as find-me success.
					removeMessages(99);
					setFailureCause(FailureCause.SUCCESS_FINDME);
					finishAllSettings();
					config.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Same two-stage scheme as the handler above, but each first half starts by enabling the
	 * CwFS/af CCC and continues on message 38; the second half may read a module id, and find-me
	 * sends no CIAS request.
	 */
	private static final class CasioEqb501Handler extends ConfigurationHandlerBase {
		private final static GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_WATCH_FEATURES_SERVICE
		};

		private volatile IHandlerTask mHandlerTask;
		/** 接続種類 (bat kinds of connection) */
		private int mKindsOfConnection = -1;
		/** for GoogleAnalytics */
		private boolean mIsNeedResetGoogleAnalyticsData = false;
		/** for GoogleAnalytics */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
		private final int mAppWatchVersion = BleConfigurationHandlers.getDstVersion(getGattClientService());

		/**
		 * Chosen by createHandler per device type; when false, message 5 skips the module-id read
		 * and posts message 44.
		 */
		private final boolean mReadModuleId;

		/**
		 * The task is chosen before mReadModuleId is set; nothing reads that field before the
		 * second half.
		 */
		public CasioEqb501Handler(Looper looper, BleConfiguration configuration, boolean readModuleId) {
			super(looper, configuration);
			if (isRegisteredWatchInfo()) {
				mHandlerTask = new FirstHalfReconnectHandlerTask();
			} else {
				mHandlerTask = new FirstHalfNewConnectHandlerTask();
			}
			mReadModuleId = readModuleId;
		}

		@Override
		protected GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		protected void onHandleMessage(int what, Object msgObj) {
			mHandlerTask.onHandleMessage(what, msgObj);
		}

		/**
		 * 接続種類に応じて後半のHandlerTaskを開始する
		 */
		private void startSecondHalfTask() {
			// Kind 2 swaps to the find-me task without sending a request; the next step must come
			// from a message that task handles.
			if (mKindsOfConnection == 2) {
				mHandlerTask = new SecondHalfFindMeHandlerTask();
			} else {
				mHandlerTask = new SecondHalfConnectHandlerTask();
				if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
					BleConfiguration config = getConfiguration();
					config.requestReadCwfsSBLE();
				} else {
					sendEmptyMessage(5);
				}
			}
		}

		/**
		 * 新規接続時の前半のHandlerTask
		 */
		private class FirstHalfNewConnectHandlerTask implements IHandlerTask {
			/** 読み込んだデバイス名 */
			private String mReadWatchName = null;

			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				switch (what) {
				case 2:
					if (isWaitOnFirstWrite()) {
						SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
					}
					// Enable CwFS/af
					config.requestWriteCwfsAfCcc(true);
					break;
				// Follows the af CCC enable from message 2 and starts the name read.
				case 38:
					// Read CwFS/WN
					config.requestReadCwfsWn();
					break;
				case 23:
					// デバイス名を読み込みに成功した場合
					if (msgObj instanceof String) {
						mReadWatchName = (String) msgObj;
						// Read CwFS/BLE-F
						config.requestReadCwfsBLEF();
					} else {
						// デバイス名が読み込めない場合は失敗とする
						sendEmptyMessage(99);
					}
					break;
				case 17:
					if (!(msgObj instanceof byte[])) {
						sendEmptyMessage(99);
						break;
					}
					// As above, only kinds 0 and 1 are accepted on a new registration.
					mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) msgObj);
					config.setWfsBlefKindsOfConnection(mKindsOfConnection);
					if (mKindsOfConnection != 0 && mKindsOfConnection != 1) {
						Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
						sendEmptyMessage(99);
						break;
					}
					mIsNeedResetGoogleAnalyticsData = true;
					config.requestWriteCwfsAi();
					break;
				case 26:
					WatchInfo watchInfo = config.getWatchInfo();
					if (mReadWatchName != null) {
						watchInfo.setName(mReadWatchName);
					}
					config.saveWatchInfo();
					startSecondHalfTask();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * リコネクト段階のHandlerTask
		 */
		private class FirstHalfReconnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				switch (what) {
				case 2:
					if (isWaitOnFirstWrite()) {
						SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
					}
					// Enable CwFS/af
					config.requestWriteCwfsAfCcc(true);
					break;
				case 38:
					// Read CwFS/Ai
					config.requestReadCwfsAi();
					break;
				case 25:
					if (!(msgObj instanceof Boolean)) {
						sendEmptyMessage(99);
						break;
					}
					boolean isSuccessVerify = (boolean) msgObj;
					if (isSuccessVerify) {
						// Read CwFS/BLE-F
						config.requestReadCwfsBLEF();
					} else {
						// 他のデバイスに置き換わったと判断する
						GattClientService service = getGattClientService();
						service.getAnalyticsServer().setDisableAnalyticsOnCurrentConnection();
						config.deleteWatchInfo();

						setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
						sendEmptyMessage(99);
					}
					break;
				case 17:
					if (msgObj instanceof byte[]) {
						mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) msgObj);
						config.setWfsBlefKindsOfConnection(mKindsOfConnection);
						// 保存されているデバイス名に更新
						config.requestWriteCwfsWn(config.getWatchInfo().getName());
					} else {
						sendEmptyMessage(99);
					}
					break;
				case 24:
					startSecondHalfTask();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * 後半（接続）のHandlerTask
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				byte[] val;
				switch (what) {
				case 4:
					if (!(msgObj instanceof byte[])) {
						sendEmptyMessage(99);
						break;
					}
					val = (byte[]) msgObj;
					config.updateCwfsSBLE(val);
					config.requestWriteCwfsSBLE(val);
					break;
				case 5:
					// The module-id read replaces the direct jump to message 44, where the
					// analytics transfer is chosen.
					if (mReadModuleId) {
						config.requestReadCwfsModuleId();
					} else {
						sendEmptyMessage(44);
					}
					break;
				case 34:
					val = null;
					if (msgObj instanceof byte[]) {
						val = (byte[]) msgObj;
					}
					DstWatchStateValuesCreator.DstWatchStateValues destinationData = DstWatchStateValuesCreator.getDstWatchStateValuesOn5429(getGattClientService(), val);
					config.requestWriteCwfsDstWatchStateValues(destinationData);
					break;
				case 35:
					if (mWatchGoogleAnalyticsInfo != null) {
						GattClientService service = getGattClientService();
						service.getWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo());
					}
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						config.requestWriteCctsCtNoWaitResponse();
					} else {
						config.requestWriteCctsCt();
					}
					break;
				case 36:
					if (msgObj != null && msgObj instanceof Integer) {
						int version = (Integer) msgObj;
						if (version == mAppWatchVersion) {
							config.requestReadCwfsDstWatchState();
						} else {
							config.requestWriteDstData(false);
						}
					} else {
						sendEmptyMessage(99);
					}
					break;
				case 37:
					config.requestReadCwfsDstWatchState();
					break;
				case 41:
					config.requestWriteCwfsDstVersion(mAppWatchVersion, true);
					break;
				case 42:
					if (msgObj instanceof WatchGoogleAnalyticsInfo) {
						WatchGoogleAnalyticsInfo analyticsInfo = (WatchGoogleAnalyticsInfo) msgObj;
						mWatchGoogleAnalyticsInfo = analyticsInfo;
						WatchInfo watchInfo = config.getWatchInfo();
						byte[] logs = analyticsInfo.getBatteryLogLatest();
						if (logs != null && logs.length > 0) {
							watchInfo.setBatteryLogLatest(logs[0]);
						}
						watchInfo.setBatteryLogHistory(analyticsInfo.getBatteryLogHistory());
						config.saveWatchInfo();

					}
					config.requestReadCwfsDstVersion();
					break;
				// Same choice as message 43 in the handler above; the steps are numbered 44 here.
				case 44:
					if (mIsNeedResetGoogleAnalyticsData) {
						config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END,
								true);
					} else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
						config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
								true);
					} else if (mKindsOfConnection == 3) {
						config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
								false);
					} else {
						config.requestReadCwfsDstVersion();
					}
					break;
				case 50:
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						setFailureCause(FailureCause.SUCCESS_AND_DISCONNECT);
					} else {
						SystemClock.sleep(1000L);
					}
					config.sendBatteryChargeNotificationIfNeeded();
					if (mKindsOfConnection == 3) {
						config.getWatchInfo().addAutoConnectHistory();
						config.saveWatchInfo();
					}
					finishAllSettings();
					config.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * 後半（Find Me）のHandlerTask
		 */
		private class SecondHalfFindMeHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int what, Object msgObj) {
				BleConfiguration config = getConfiguration();
				switch (what) {
				// Only message 55 is handled: any queued 99 is dropped and the connection finishes
				// as find-me success.
				case 55:
					removeMessages(99);
					setFailureCause(FailureCause.SUCCESS_FINDME);
					finishAllSettings();
					config.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Returns a new handler each call; the looper and configuration are passed to the base class
	 * unchanged.
	 */
	public static ConfigurationHandlerBase createHandler(DeviceType deviceType,
			ConnectType connType,
			Looper looper,
			BleConfiguration config) {
		final DeviceType configDeviceType;
		// A null device type falls back to a type that no case below lists, so it reaches the
		// default branch and the type-A handler.
		if (deviceType != null) {
			configDeviceType = deviceType;
		} else {
			configDeviceType = DeviceType.GSHOCK_TYPE_A_2KEY;
		}

		Log.d(Log.Tag.BLUETOOTH, "Configuration DegviceType=" + configDeviceType +
				", ConnectType=" + connType);

		switch (configDeviceType) {
		case GSHOCK_TYPE_B_2KEY:
		case GSHOCK_TYPE_B_3KEY:
			return new GshockTypeBHandler(looper, config);
		case GMIX_GBA_400:
			// Only NORMAL selects the full handler; every other connect type selects the find-me
			// handler.
			if (connType == ConnectType.NORMAL) {
				return new GmixGba400Handler(looper, config);
			} else {
				return new GmixGba400FindMeHandler(looper, config);
			}
		case CASIO_STB_1000:
			return new CasioStb1000Handler(looper, config);
		case CASIO_EQB_500:
			if (connType == ConnectType.NORMAL) {
				return new CasioEqb500Handler(looper, config);
			} else {
				return new CasioEqb500FindMeHandler(looper, config);
			}
		case CASIO_EQB_510:
			if (connType == ConnectType.NORMAL) {
				return new CasioEqb510Handler(looper, config);
			} else {
				// Three device types share one find-me handler; only their normal handlers differ.
				return new CasioEqb500FindMeHandler(looper, config);
			}
		case CASIO_ECB_500:
			if (connType == ConnectType.NORMAL) {
				return new CasioEcb500Handler(looper, config);
			} else {
				return new CasioEqb500FindMeHandler(looper, config);
			}
		// Four device types share the same two-stage handler.
		case SHEEN_SHB_100:
		case SHEEN_SHB_200:
		case CASIO_EQB_600:
		case CASIO_EQB_700:
			return new CasioShb100Handler(looper, config);
		case CASIO_EQB_501:
			// The only case that passes false for the module-id read; the two cases below pass
			// true.
			return new CasioEqb501Handler(looper, config,false);
		case CASIO_EQB_800:
		case CASIO_EQB_900:
			return new CasioEqb501Handler(looper, config, true);
		// Also reached by the null fallback above and by any device type not listed.
		default:
			return new GshockTypeAHandler(looper, config);
		}
	}

	/**
	 * The application context must be a GshockplusApplicationBase or the cast throws
	 * ClassCastException; the name comes from the resource id in its config.
	 */
	private static String getMusicAppControlName(Context context) {
		return context.getString(((GshockplusApplicationBase) context.getApplicationContext()).getConfig().mNameOfApplicationResId);
	}

	/**
	 * Returns the stored preference as is, without the installed-package check the first CDKC step
	 * performs in its constructor.
	 */
	private static String getSettingAppControlName(Context context) {
		return GshockplusPrefs.getAppControlName(context);
	}

	/**
	 * アプリのDSTバージョンを取得
	 * @param context
	 * @return DSTバージョン
	 */
	public static int getDstVersion (Context context) {
		// Same cast rule as the helper above; the version comes from the application's DST version
		// object, not from the watch.
		return ((GshockplusApplicationBase) context.getApplicationContext()).getDstVersion().getWatchVersion();
	}

	/** ハンドラのメッセージ処理を委譲するタスク */
	private interface IHandlerTask {
		/**
		 * Implemented by the inner task classes, which receive each code and payload unchanged
		 * from their handler's onHandleMessage.
		 */
		void onHandleMessage(int what, Object msgObj);
	}
}
