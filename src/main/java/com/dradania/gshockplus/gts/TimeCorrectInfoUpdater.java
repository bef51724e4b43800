/*
 * Collects a snapshot of SIM, network, auto-time settings and time zone into a Result, then runs
 * two stages in a fixed order: a time zone/DST refresh, then an OS time offset refresh. Both
 * stages are gated by elapsed-realtime timestamps kept in the shared TimeCorrectInfo singleton, so
 * repeated requests inside the interval skip work. The TzDST stage either adopts the OS time zone
 * or takes a fresh location fix and derives zone and DST rules through TzLibApi, optionally
 * computing a GPS time offset. The offset stage queries enabled NTP servers in parallel on the
 * executor, filters and picks one sample, and falls back to a stored GPS offset. Stages hand the
 * same Result along through wrapped IOnLoadListener callbacks; the asynchronous paths post the
 * final onLoad to the supplied Handler.
 */
package com.dradania.gshockplus.gts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.gts.GTSClock.UpdateReason;
import com.dradania.gshockplus.gts.Result.NtpData;
import com.dradania.gshockplus.gts.Result.NtpData.State;
import com.dradania.gshockplus.util.Log;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.casio.tzlibandroid.TzLibApi;

/**
 * 現在時刻情報更新クラス<br>
 */
class TimeCorrectInfoUpdater {

	/**
	 * NTP samples whose stratum is 0, negative or above this value are dropped in loadNtp; stratum
	 * 5, for example, is rejected.
	 */
	private static final int ST_MAX = 4;
	
	/** OS時刻オフセットのインターバルタイマ最小値（ミリ秒） */
	private static final long Offset_Interval = TimeUnit.SECONDS.toMillis(30 * 60);

	/** OS時刻オフセットのインターバルタイマ最大値（ミリ秒） */
	private static final long OffsetTimer_MAX = TimeUnit.SECONDS.toMillis(30 * 60);

	/** タイムゾーン・日付サマーの適用のインターバルタイマ最大値（ミリ秒） */
	private static final long TzDST_Timer_MAX = TimeUnit.SECONDS.toMillis(10 * 60);

	/** タイムゾーン・日付サマーの自動更新のインターバル時間（ミリ秒） */
	private static final long TzDST_Interval = TimeUnit.SECONDS.toMillis(10 * 60);

	/** OS時刻オフセットの取得に関する上限時間（ミリ秒） */
	static final long OffsetTimer_LIMIT = TimeUnit.SECONDS.toMillis(24 * 3600);
	
	/** タイムゾーン情報の前回更新からの経過時間の閾値（ミリ秒） */
	private static final long TZ_PASSED_TIME_LIMIT = TimeUnit.SECONDS.toMillis(10 * 60);


	/** NTPリクエストのタイムアウト時間(ミリ秒) */
	private static final int NTP_RES_TO = (int) TimeUnit.MILLISECONDS.toMillis(1000);

	/**
	 * 返却結果のRTTのMax値の閾値(ミリ秒)
	 */
	private static final long RTT_MAX = TimeUnit.MILLISECONDS.toMillis(200);

	/**
	 * 返却結果のRTTのMax値の閾値(ミリ秒)
	 * 延長時の閾値
	 */
	private static final long RTT_MAX_EXTENDED = TimeUnit.MILLISECONDS.toMillis(800);
	
	/**
	 * 返却結果のRTTのMax値の閾値(ミリ秒)
	 * 閾値の延長期間
	 */
	private static final long RTT_MAX_EXTEND_TIME = TimeUnit.HOURS.toMillis(6);
	
	/**
	 * Sign plus hours, then two-digit minutes; tz=330 gives 330/60=5 and 330%60=30, so "+5:30",
	 * and tz=-210 gives -3 and abs(-30)=30, so "-3:30".
	 */
	private static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

	/** 位置情報取得結果 無効な判定基準 */
	private static final float Acc_Limit = 50.0f;
	
	/**
	 * Test mode widens the accuracy limit to 2000 meters so that coarse fixes still yield a GPS
	 * offset.
	 */
	private float getAcc_Limit() {
		return mGlobalTimeSyncTestEnabled ? 2000 : Acc_Limit;
	}
	
	/**
	 * Affects only the accuracy limit and the two timer maximums read through the getters below;
	 * the constants themselves stay unchanged.
	 */
	private boolean mGlobalTimeSyncTestEnabled;

	public void setGlobalTimeSyncTestEnabled(boolean enabled) {
		mGlobalTimeSyncTestEnabled = enabled;
	}
	
	private long getOffsetTimer_MAX() {
		return mGlobalTimeSyncTestEnabled ? OffsetTimer_MAX / 60 : OffsetTimer_MAX;
	}
	
	private long getTzDST_Timer_MAX() {
		return mGlobalTimeSyncTestEnabled ? TzDST_Timer_MAX / 60 : TzDST_Timer_MAX;
	}

	private final Context mContext;
	private final ConnectivityManager mConnectivityManager;
	private final WifiManager mWifiManager;
	private final TelephonyManager mTelephonyManager;
	/**
	 * Shared by all NTP requests and the collector task in loadNtp; close() ends it, after which
	 * loadNtp does nothing.
	 */
	private final ExecutorService mExecutor;
	
	/**
	 * Public Constructor.
	 * 
	 * @param context
	 */
	public TimeCorrectInfoUpdater(Context context) {
		mContext = context;
		// One thread per NtpServer constant; the collector task queues behind the server tasks in
		// the fixed pool's FIFO queue, so it starts once a thread is free and then blocks on their
		// futures.
		mExecutor = Executors.newFixedThreadPool(NtpServer.values().length);
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * shutdownNow interrupts running NTP tasks; a collector interrupted this way exits without
	 * calling the listener.
	 */
	public void close() {
		mExecutor.shutdownNow();
	}

	/**
	 * Callback chain for one update request; getUpdateReason decides which stages run, and the
	 * wrappers built here leave onSkipped empty.
	 */
	public interface IOnLoadListener {
		void onLoad(Result aResult);

		void onSkipped();

		UpdateReason getUpdateReason();
	}

	/**
	 * Starts one update request; the listener must already return its UpdateReason, because Result
	 * is built from it and both stages read it again.
	 */
	public void requestUpdateAll(final IOnLoadListener aOnLoadListener, Handler aHandler) {
		final Result result = new Result(aOnLoadListener.getUpdateReason());
		// The SIM operator is recorded only when the SIM state is READY; otherwise the Result
		// keeps its default.
		if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			result.setSimOperator(mTelephonyManager.getSimOperator());
		}
		// getDataNetworkType needs READ_PHONE_STATE, so without that permission
		// NETWORK_TYPE_UNKNOWN is stored instead of calling it.
		int res = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
		if (res == PackageManager.PERMISSION_GRANTED) {
			Log.d(Log.Tag.OTHER, "telephonyManager.getDataNetworkType()");
			result.setNetworkType(mTelephonyManager.getDataNetworkType());
		} else {
			Log.d(Log.Tag.OTHER, "telephonyManager.NETWORK_TYPE_UNKNOWN");
			result.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
		}
		// With no active network the connection type and link speed stay unset; link speed is read
		// only for Wi-Fi.
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			int type = networkInfo.getType();
			result.setConnectionType(type);
			if (type == ConnectivityManager.TYPE_WIFI) {
				result.setWiFiLinkSpeed(mWifiManager.getConnectionInfo().getLinkSpeed());
			}
		}
		// If AUTO_TIME is missing, the exception also skips AUTO_TIME_ZONE and the time zone ID,
		// since all three are set in one try block.
		try {
			result.setAutoTime(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME) == 1);
			result.setAutoTimeZone(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1);
			result.setTimeZoneID(TimeZone.getDefault().getID());
		} catch (SettingNotFoundException e) {
			Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME or AUTO_TIME_ZONE settings.", e);
		}
		// Marks the request start before the stage chain; the TzDST stage runs first and then
		// hands the same Result to the offset stage.
		result.onRequestStart(mContext);
		updateRequestForTzDST(aOnLoadListener, aHandler, result);
	}

	/**
	 * タイムゾーンとサマーの自動更新
	 */
	private void updateRequestForTzDST(final IOnLoadListener aOnLoadListener, final Handler aHandler, Result result) {

		// インターバルタイマ・端末時刻変更以外の要因では常に更新する
		boolean needUpdate = aOnLoadListener.getUpdateReason() != UpdateReason.INTERVAL_TIMER
				&& aOnLoadListener.getUpdateReason() != UpdateReason.DEVICE_TIME_CHANGED;
		// A stored value of 0 means the TzDST stage has never run, which forces an update even for
		// interval-timer or time-change reasons.
		long tzDstUpdateTimer = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
		long tzDstUpdateTimeDuration = SystemClock.elapsedRealtime() - tzDstUpdateTimer;
		// Example: reason INTERVAL_TIMER, last update 12 minutes ago, so 720000 >= 600000 and the
		// stage runs; after 8 minutes it is skipped.
		boolean tzDstUpdateTimeExpired = tzDstUpdateTimeDuration >= getTzDST_Timer_MAX();
		if (!needUpdate) {
			TimeCorrectInfo.getInstance().addFlowLog(
					"check offsetUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(tzDstUpdateTimeDuration) +
					" (>=TzDST_Timer_MAX=" + tzDstUpdateTimeExpired + ")");
			needUpdate = ((tzDstUpdateTimer == 0) || tzDstUpdateTimeExpired);
		}
		if (needUpdate) {
			if (tzDstUpdateTimer == 0) {
				TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST(Init)");
			} else {
				TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST");
			}
			// The wrapper continues into the offset stage with whatever Result the TzDST stage
			// returns, keeping the caller's listener for the final callback and for the reason.
			updateForTzDST(new IOnLoadListener() {
				
				@Override
				public void onSkipped() {
				}
				
				@Override
				public void onLoad(Result aResult) {
					updateRequestForOSTimeOffset(aOnLoadListener, aHandler, aResult);
				}
				
				@Override
				public UpdateReason getUpdateReason() {
					return aOnLoadListener.getUpdateReason();
				}
			}, aHandler, result);
		} else {
			TimeCorrectInfo.getInstance().addFlowLog("Skipped to update TzDST.");
			// A skipped TzDST stage still runs the offset stage, so the offset check happens on
			// every request.
			updateRequestForOSTimeOffset(aOnLoadListener, aHandler, result);
		}
	}
	
	/**
	 * 時刻のNTP更新
	 */
	private void updateRequestForOSTimeOffset(final IOnLoadListener aOnLoadListener, final Handler aHandler, final Result result) {
		// Unlike the TzDST gate, the update reason is ignored here: only a never-set timestamp or
		// elapsed time decides.
		long offsetUpdateTimer = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
		long offsetUpdateTimeDuration = SystemClock.elapsedRealtime() - offsetUpdateTimer;
		TimeCorrectInfo.getInstance().addFlowLog(
				"check tzDstUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(offsetUpdateTimeDuration));
		// Example: last offset 20 minutes ago, so 1200000 < 1800000 and the NTP load is skipped;
		// in test mode 30 seconds suffices.
		if (offsetUpdateTimer == 0 || offsetUpdateTimeDuration >= getOffsetTimer_MAX()) {
			if (offsetUpdateTimer == 0) {
				TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset(Init)");
			} else {
				TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset");
			}
			loadNtp(aOnLoadListener, aHandler, result);
		} else {
			Log.d(Log.Tag.GTS, "  ignored by Offset_Interval");
			TimeCorrectInfo.getInstance().addFlowLog("Skipped to update OS Time Offset.");
			// The skip path reports synchronously on the caller's thread, unlike loadNtp, which
			// posts to the Handler.
			result.onRequestEnd();
			aOnLoadListener.onLoad(result);
		}
	}
	
	/**
	 * Builds the "+H:MM" UTC offset at the given location, evaluated at the corrected current
	 * time, and stores it in the Result for reporting only.
	 */
	private void setDiffCacheLOC(final Result result, Location location) {
		Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
		calendar.setTime(TimeCorrectInfo.getInstance().currentDate());

        TzLibApi tzLibApi = TzLibApi.getInstance();
        TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(
                location.getLatitude(),
                location.getLongitude(),
                calendar
        );
        Integer tzMin = tzInfo.timezoneCorrectMin;
		// A DST correction of 0 is replaced by 60 minutes before the rule lookup and CityInfo
		// creation; the same default is used in loadGps.
		Integer dstMin = (tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin);
		int dstRules = getDstRules(mContext).getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, dstMin, tzMin);
		CityInfo citInfo = CityInfo.createDummyCityInfoFrom(DstWatchStateValuesCreator.CITY_NO_UNSUPPORT, tzMin, dstMin, dstRules);
		int tz = citInfo.getTimeZone(null);
		int diffSummerTime = citInfo.getDstDiff(null);
		long date = TimeCorrectInfo.getInstance().currentTimeMillis();
		if (citInfo.isSummerTime(mContext, date, null)) {
			// Example: tz=60 with a DST difference of 60 during summer time gives 120, formatted
			// as "+2:00".
			tz += diffSummerTime;
		}
		String str = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, tz / 60, Math.abs(tz % 60));
		result.setDiffCacheLOC(str);
	}

	/**
	 * タイムゾーンとサマーの自動更新
	 */
	private void updateForTzDST(final IOnLoadListener aOnLoadListener, final Handler aHandler, Result result) {
		Log.d(Log.Tag.GTS, "updateForTzDST");
		// The last known location only fills the Result and its offset string here; it does not
		// decide whether a fresh fix is taken.
		Location location = GpsClient.getLastKnownLocation(mContext, GpsClient.UseType.GTS);
		if (location != null) {
			result.setLastKnownLocation(location);
			setDiffCacheLOC(result, location);
		}
		// Defaults to on, so a missing AUTO_TIME_ZONE setting does not block the location path.
		boolean autoTimeZoneSettingOn = true;
		try {
			int mode = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
			autoTimeZoneSettingOn = (mode != 0);
		} catch (SettingNotFoundException e) {
			Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
		}
		TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone ON=" + autoTimeZoneSettingOn);
		UpdateReason updateReason = aOnLoadListener.getUpdateReason();
		boolean isInit = UpdateReason.INITIALIZE.equals(updateReason);
		boolean isAirPalne = UpdateReason.AIRPLANE_MODE_OFF.equals(updateReason);
		TimeCorrectInfo.getInstance().addFlowLog("check Init=" + isInit);
		TimeCorrectInfo.getInstance().addFlowLog("check Airplane=" + isAirPalne);
		long tzDstUpdateTimer = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
		long offsetUpdateTimeDuration = SystemClock.elapsedRealtime() - tzDstUpdateTimer;
		// タイムゾーン更新から一定時間経過していれば位置情報から更新する
		boolean tzPassed = offsetUpdateTimeDuration > TZ_PASSED_TIME_LIMIT;
		TimeCorrectInfo.getInstance().addFlowLog("check tzPassedTime=" +
				TimeUnit.MILLISECONDS.toSeconds(offsetUpdateTimeDuration) +
				" (> TZ_PASSED_TIME_LIMIT=" + tzPassed + ")");
		// マニュアルでタイムゾーンが更新されていた場合も位置情報から更新する
		boolean tzManually = TimeCorrectInfo.getInstance().isTimeZoneManually();
		TimeCorrectInfo.getInstance().addFlowLog("check Tz Manually=" + tzManually);
		// A fresh location fix is requested only for INITIALIZE or AIRPLANE_MODE_OFF with auto
		// time zone on, and only if over 10 minutes have passed or the zone was changed by hand;
		// an INTERVAL_TIMER request always takes the OS-zone branch.
		if (autoTimeZoneSettingOn && (isInit || isAirPalne) && (tzPassed || tzManually)) {
			loadGps(new IOnLoadListener() {

				@Override
				public void onSkipped() {
				}

				@Override
				public void onLoad(Result aResult) {
					// The location path posts this callback through the Handler, so the request is
					// ended here before the offset stage continues.
					aResult.onRequestEnd();
					aOnLoadListener.onLoad(aResult);
				}

				@Override
				public UpdateReason getUpdateReason() {
					return aOnLoadListener.getUpdateReason();
				}
			}, aHandler, result);
		} else {
			// Adopts the city matching the OS time zone as the current zone and DST source.
			TimeZone timeZone = TimeCorrectInfo.getInstance().getOSTimeZone();
			TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(OS) Tz=" + timeZone.getID());
			CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mContext, timeZone);
			CityInfo oldCityInfo = TimeCorrectInfo.getInstance().getCityInfo();
			// A change is reported only when both old and new cities are supported and differ, so
			// moves to or from CITY_NO_UNSUPPORT raise no change flag.
			boolean timezoneChanged = (cityInfo.getCityNo() != oldCityInfo.getCityNo())
					&& (cityInfo.getCityNo() != DstWatchStateValuesCreator.CITY_NO_UNSUPPORT)
					&& (oldCityInfo.getCityNo() != DstWatchStateValuesCreator.CITY_NO_UNSUPPORT);
			TimeCorrectInfo.getInstance().setCityInfoByOsTimezone(cityInfo);
			TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + timezoneChanged);
			if (timezoneChanged) {
				result.setTimezoneChanged();
			}
			// Clears any earlier failure flag, because the OS zone path cannot fail to produce a
			// city.
			TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
			result.setTzDSTUpdateFailed(false);
			TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
			result.onRequestEnd();
			aOnLoadListener.onLoad(result);
		}
	}
	
	/**
	 * Runs one SNTP request against one server and turns the outcome into an NtpData, mapping the
	 * client's reported error to a failure state instead of throwing.
	 */
	private static class SntpCallable implements Callable<NtpData> {

		private final NtpServer mNtpServer;

		public SntpCallable(NtpServer ntpServer) {
			mNtpServer = ntpServer;
		}

		@Override
		public NtpData call() throws Exception {
			SntpClient sntpClient = new SntpClient();
			boolean requestSuccess = sntpClient.requestTime(
					mNtpServer.getUrl(), NTP_RES_TO);
			if (requestSuccess) {
				return new NtpData(
						mNtpServer,
						sntpClient.getIPAddress(),
						sntpClient.getStratum(),
						sntpClient.getNtpTime(),
						sntpClient.getNtpTimeReference(),
						sntpClient.getRoundTripTime());
			} else {
				Exception e = sntpClient.getError();
				State state;
				// Timeouts and unresolvable hosts get their own states; any other error, including
				// a null one, becomes FAILED_UNKNOWN.
				if (e instanceof SocketTimeoutException) {
					state = State.FAILED_TIMEOUT;
				} else if (e instanceof UnknownHostException) {
					state = State.FAILED_UNKNOWN_HOST;
				} else {
					state = State.FAILED_UNKNOWN;
				}
				return new NtpData(mNtpServer, state);
			}
		}

	}
	
	/**
	 * OS時刻オフセットの更新
	 * - NTP(Roundtrip)
	 * - GPS(Interpolated)
	 */
	private void loadNtp(final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, final Result aResult) {
		Log.d(Log.Tag.GTS, "loadNtp()");
		// After close() the method returns without calling the listener, so the request chain ends
		// with no onLoad.
		if (mExecutor.isShutdown()) {
			return;
		}
		TimeCorrectInfo.getInstance().addFlowLog("NTP-Pool");
		final ArrayList<Future<NtpData>> ntpResults = new ArrayList<Future<NtpData>>();
		// Only servers reporting isEnable are queried, each on its own pool thread; futures are
		// kept in enum order.
		for (NtpServer ntpServer: NtpServer.values()) {
			if (ntpServer.isEnable()) {
				Future<NtpData> future = mExecutor.submit(new SntpCallable(ntpServer));
				ntpResults.add(future);
			}
		}
		// The collector waits on each future in submit order, keeps successful samples with a
		// valid stratum in the Result, then selects an offset.
		mExecutor.submit(new Runnable() {

			@Override
			public void run() {
				for (Future<NtpData> future : ntpResults) {
					NtpData ntpData;
					try {
						ntpData = future.get();
						if (ntpData == null) {
							Log.d(Log.Tag.GTS, "Can not get NtpData.");
							continue;
						}
						if (ntpData.getState() != NtpData.State.SUCCESS) {
							Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because status %s", 
									ntpData.getNtpServer().getUrl(), ntpData.getState().toString()));
							continue;
						}
						int stratum = ntpData.getStratum();
						TimeCorrectInfo.getInstance().addFlowLog("Stratum=" + stratum);
						if (stratum <= 0 || stratum > ST_MAX) {
							Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because stratum %d", 
									ntpData.getNtpServer().getUrl(), ntpData.getStratum()));
							continue;
						}
						aResult.addData(ntpData);
					} catch (InterruptedException e) {
						// Interruption comes from close(); the flag is restored and the task exits
						// without updating state or calling back.
						Thread.currentThread().interrupt();
						return;
					} catch (ExecutionException e) {
						Log.e(Log.Tag.GTS, "Failed to get aResult from Future.", e);
						continue;
					}
				}
				List<NtpData> ntpDataList = aResult.getDataList();
				TimeCorrectInfo.getInstance().addFlowLog("NTP Data List num=" + ntpDataList.size());
				// At least three valid samples are needed; with two or fewer the stored GPS offset
				// is used if one exists.
				if (ntpDataList.size() >= 3) {
					// One realtime and wall-clock snapshot is shared by all samples, so their
					// offsets are computed against the same instant.
					long sysTimeRealtime = SystemClock.elapsedRealtime();
					long sysTimeMonotonic = System.currentTimeMillis();
					for (NtpData ntpData : ntpDataList) {
						ntpData.setOffset(sysTimeRealtime, sysTimeMonotonic);
						Log.d(Log.Tag.GTS, String.format("NTP Data from %s Offset:%d RTT:%d", 
								ntpData.getNtpServer().getUrl(),
								ntpData.getOffset(), 
								ntpData.getRoundtrip()));
					}
					// Ascending offset order puts the extreme offsets at both ends, where the
					// selection below ignores them.
					Collections.sort(ntpDataList, new Comparator<NtpData>() {
		
						@Override
						public int compare(NtpData lhs, NtpData rhs) {
							long l = lhs.getOffset();
		                    long r = rhs.getOffset();
		                    return l < r ? -1 : (l == r ? 0 : 1);
						}
					});
					NtpData choosedNtpData;
					// With three samples the median offset is taken; with more, only positions 1
					// and 2 compete and the lower round trip wins. Example: offsets
					// [-40,-5,2,8,90] with RTTs 120 at index 1 and 60 at index 2 choose index 2.
					if (ntpDataList.size() == 3) {
						choosedNtpData = ntpDataList.get(1);
					} else {
						NtpData ntpDataA = ntpDataList.get(1);
						NtpData ntpDataB = ntpDataList.get(2);
						if (ntpDataA.getRoundtrip() < ntpDataB.getRoundtrip()) {
							choosedNtpData = ntpDataA;
						} else {
							choosedNtpData = ntpDataB;
						}
					}
					Log.d(Log.Tag.GTS, String.format("Choosed NTP Data:%s Offset:%d RTT:%d", 
							choosedNtpData.getNtpServer().getUrl(),
							choosedNtpData.getOffset(), 
							choosedNtpData.getRoundtrip()));
					// 前回の同期から6時間を超えている、初回、またはフライトモード解除時は閾値を緩める
					long RTTMax = RTT_MAX;
					long lastNtpRealtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
					// A lastNtpRealtime of 0 means no NTP offset was ever stored, which also
					// widens the limit to 800 ms.
					if (sysTimeRealtime - lastNtpRealtime > RTT_MAX_EXTEND_TIME || lastNtpRealtime == 0 ||
							aOnLoadListener.getUpdateReason() == UpdateReason.AIRPLANE_MODE_OFF) {
						RTTMax = RTT_MAX_EXTENDED;
						Log.d(Log.Tag.GTS, "RTT_MAX is extended");
					}
					long rtt = choosedNtpData.getRoundtrip();
					// 0補正
					if (rtt >= -200 && rtt < 0) {
						rtt = 0;
					} 
					TimeCorrectInfo.getInstance().addFlowLog("RTT=" + rtt);
					// On acceptance the NTP time and offset are stored with the shared snapshot
					// realtime and any GPS offset is cleared, so NTP takes precedence.
					if (rtt >= 0 && rtt <= RTTMax) {
						TimeCorrectInfo.getInstance().setNtpTimeAndReference(choosedNtpData.getTime(), choosedNtpData.getReference());
						TimeCorrectInfo.getInstance().setOSTimeOffsetByNTP(choosedNtpData.getOffset(), sysTimeRealtime);
						TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by NTP)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
						TimeCorrectInfo.getInstance().clearGpsTimeAndOffset();
					} else {
						Log.d(Log.Tag.GTS, String.format("%s is ignored because rtt too large / small(%d)", 
								choosedNtpData.getNtpServer().getUrl(), rtt));
						// On rejection a stored GPS offset is reapplied at the current realtime;
						// the failure flag is set only when no GPS offset exists.
						boolean hasGpsOffset = TimeCorrectInfo.getInstance().hasGpsTime();
						TimeCorrectInfo.getInstance().addFlowLog("check Has GPS Offset=" + hasGpsOffset);
						if (hasGpsOffset) {
							TimeCorrectInfo.getInstance().setOSTimeOffsetByGps(SystemClock.elapsedRealtime());
							TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by GPS)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
						}
						TimeCorrectInfo.getInstance().setOSTimeOffsetFailed(!hasGpsOffset);
						TimeCorrectInfo.getInstance().addFlowLog("set OSTimeOffsetFailed=" + !hasGpsOffset);
					}
				} else {
					boolean hasGpsOffset = TimeCorrectInfo.getInstance().hasGpsTime();
					TimeCorrectInfo.getInstance().addFlowLog("check Has GPS Offset=" + hasGpsOffset);
					if (hasGpsOffset) {
						TimeCorrectInfo.getInstance().setOSTimeOffsetByGps(SystemClock.elapsedRealtime());
						TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by GPS)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
					}
					TimeCorrectInfo.getInstance().setOSTimeOffsetFailed(!hasGpsOffset);
					TimeCorrectInfo.getInstance().addFlowLog("set OSTimeOffsetFailed=" + !hasGpsOffset);
				}
				// Copies the singleton's failure flag, so a GPS fallback reports success.
				aResult.setOffsetUpdateFailed(TimeCorrectInfo.getInstance().isOSTimeOffsetFailed());
				TimeCorrectInfo.getInstance().addFlowLog("Finished to update OS Time Offset");
				// Without a Handler the listener is never called; with one, onLoad runs on the
				// Handler's thread.
				if (aCallbackHandler != null) {
					aCallbackHandler.post(new Runnable() {
						public void run() {
							if (aOnLoadListener != null) {
								aOnLoadListener.onLoad(aResult);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Requests a location fix, derives zone and DST through TzLibApi, and may store a GPS time
	 * offset; the no-argument Handler binds to the calling thread's Looper, so this must be called
	 * from a thread that has one.
	 */
	private void loadGps(final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, final Result aResult) {
		Log.d(Log.Tag.GTS, "loadGps()");
		GpsClient gpsClient = new GpsClient(mContext,
				new Handler(),
				GpsClient.UseType.GTS);
		gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
			
			@Override
			public void onLoad(Location location) {
				// A missing fix marks the TzDST update as failed but still posts the callback, so
				// the offset stage runs anyway.
				if (location == null) {
					Log.d(Log.Tag.GTS, "TZ-DST Update failed.");
					TimeCorrectInfo.getInstance().addFlowLog("TZ-DST Update failed.");
					TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(true);
				} else {
					TimeCorrectInfo.getInstance().addFlowLog("Succeed to get Location.");
					TimeCorrectInfo.getInstance().setLastLocation(location);
						Log.d(Log.Tag.GTS, "Use TzLib");
						TimeCorrectInfo.getInstance().addFlowLog("Use TzLib");

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
						// Only used to print the calendar and the DST start and end in UTC for the
						// debug log.
						sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // UTCと考えて読むように

						// TzInfoを取得
						Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
						calendar.setTime(TimeCorrectInfo.getInstance().currentDate());
						TzLibApi tzLibApi = TzLibApi.getInstance();
						double latitude = location.getLatitude();
						double longitude = location.getLongitude();
						TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(
								latitude,
								longitude,
								calendar
						);
						Integer tzMin = tzInfo.timezoneCorrectMin;

						Log.d(Log.Tag.GTS, "getTzInfo(" + latitude + ", " + longitude + ", " + sdf.format(calendar.getTime()));
						Log.d(Log.Tag.GTS, "dstId=" + String.format("%x", tzInfo.dstId));
						Log.d(Log.Tag.GTS, "dstStart=" + sdf.format(tzInfo.dstStart.getTime()));
						Log.d(Log.Tag.GTS, "dstEnd=" + sdf.format(tzInfo.dstEnd.getTime()));
						Log.d(Log.Tag.GTS, "dstCorrectMin=" + tzInfo.dstCorrectMin);
						Log.d(Log.Tag.GTS, "timezoneCorrectMin=" + tzMin);

						// CityInfoを作成
						aResult.setUseTzLib(true);
						Integer dstMin = (tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin);
						int dstRules = getDstRules(mContext).getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, dstMin, tzMin);

						Log.d(Log.Tag.GTS, "dstRule=" + dstRules);

						CityInfo cityInfo = CityInfo.createDummyCityInfoFrom(DstWatchStateValuesCreator.CITY_NO_UNSUPPORT, tzMin, dstMin, dstRules);
						TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(TzLib) Tz=" + cityInfo.getTimeZoneId());
						// Returns whether the stored zone or DST information changed; the result
						// is only used when the OS zone agrees.
						boolean tzDSTChanged = TimeCorrectInfo.getInstance().setCityInfoByTzLib(cityInfo);
						TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + tzDSTChanged);
						TimeZone osTz = TimeCorrectInfo.getInstance().getOSTimeZone();
						CityInfo osTzCityInfo = DstWatchStateValuesCreator.getHTCityInfo(mContext, osTz);
						// A mismatch between the OS zone's city and the location-derived zone is
						// marked unknown, which takes precedence over reporting a change.
						if (osTzCityInfo != null && !TimeCorrectInfo.isCityInfoEquals(osTzCityInfo, cityInfo)) {
							TimeCorrectInfo.getInstance().addFlowLog("  TzDST => unknown");
							aResult.setUnknownTimezone();
						} else if (tzDSTChanged) {
							TimeCorrectInfo.getInstance().addFlowLog("  TzDST => changed");
							aResult.setTimezoneChanged();
						}
					TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
					aResult.setTzDSTUpdateFailed(false);
					String locationProvider = location.getProvider();
					boolean hasAccuracy = location.hasAccuracy();
					float accuracy = location.getAccuracy();
					// Computed even when no accuracy is present, but it only counts together with
					// hasAccuracy below.
					boolean valid = accuracy < getAcc_Limit();
					TimeCorrectInfo.getInstance().addFlowLog("check Provider=" + locationProvider);
					if (hasAccuracy) {
						TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=" + accuracy + " Valid=" + valid);
					} else {
						TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=" + "N/A");
					}
					long time = location.getTime(); // UTC時間
					long locationRealtimeNs = location.getElapsedRealtimeNanos();
					// Fix time on the elapsed-realtime clock in milliseconds, stored in the Result
					// and with the GPS offset.
					long realtime = TimeUnit.NANOSECONDS.toMillis(locationRealtimeNs);
					aResult.setLatitude(location.getLatitude());
					aResult.setLongitude(location.getLongitude());
					aResult.setProvider(locationProvider);
					aResult.setLocationRealtime(realtime);
					// Only GPS-provider fixes with reported accuracy under the limit yield a time
					// offset; network fixes update the zone only.
					if (LocationManager.GPS_PROVIDER.equals(locationProvider) && hasAccuracy && valid) {
						Log.d(Log.Tag.GTS, "Calc GPS Offset");
						long currentTimeNs = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
						long realtimeNs = SystemClock.elapsedRealtimeNanos();
						// 位置情報取得元から値を取得
						long gpsTimeNs = TimeUnit.MILLISECONDS.toNanos(time);
						// The wall clock at the fix is now minus the realtime elapsed since it;
						// the offset is GPS time minus that. Example: wall clock 1,000,000 ms, fix
						// 2,000 ms ago, GPS time 998,500 gives 998,000 and an offset of +500 ms.
						long timeOffSetNs = gpsTimeNs - (currentTimeNs - (realtimeNs - locationRealtimeNs));
						long offsetRealtime = TimeUnit.NANOSECONDS.toMillis(timeOffSetNs);
						TimeCorrectInfo.getInstance().addFlowLog("Get GPS Time");
						TimeCorrectInfo.getInstance().addFlowLog("Calc GPS Offset=" + offsetRealtime);
						TimeCorrectInfo.getInstance().setGpsTimeAndOffset(time, offsetRealtime, realtime);
						aResult.setGetGpsTime(true);
					}
				}
				TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
				if (aCallbackHandler != null) {
					aCallbackHandler.post(new Runnable() {
						public void run() {
							if (aOnLoadListener != null) {
								aOnLoadListener.onLoad(aResult);
							}
						}
					});
				}
			}

		}, aResult.getLastKnownLocation());

	}
	
	/**
	 * Casts the application context, so the application class must extend
	 * GshockplusApplicationBase or a ClassCastException is thrown.
	 */
	private static DstRules getDstRules(Context context) {
		return ((GshockplusApplicationBase)context.getApplicationContext()).getDstRules();
	}

}
