/*
 * Runs the scheduled download of the time-zone rule files as a WorkManager worker that reschedules
 * itself. Each run reads its action from the input data. CHECK_ACCESS_TIME works out the next
 * access time from preferences (stored access time, last access time, failure count, test-mode
 * flag), then either enqueues ACCESS now or enqueues another delayed CHECK. ACCESS calls
 * FileUploader and blocks on a latch until the callback has recorded the result, updated the
 * failure count and scheduled the next CHECK. The stored access time packs day, hour, minute and
 * second into one seconds count.
 */
package com.dradania.gshockplus.airdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockpluslib.R;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 海外電波受信データダウンロードワーカー。
 * WorkManagerを使用してサーバーアクセスをスケジュールする。
 * スケジュール時刻になると、CHECK_ACCESS_TIME を実行して次回スケジュールを設定する。
 */
public class AirDataDownloadWorker extends Worker {

	public AirDataDownloadWorker(Context appCtx, WorkerParameters workerParams) {
		super(appCtx, workerParams);
	}

	/** サーバーアクセス実行のタイムアウト。 */
	private static final long FILE_UPLOAD_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(9);

	/**
	 * 海外電波受信テストモード時のリトライ間隔。
	 * サーバーリクエスト失敗時の次回アクセスまでの待機時間。
	 */
	private static final long TEST_MODE_RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(30);

	/** 同期時刻ガードのマージン */
	private static final long TEST_MODE_SCHEDULE_GUARD_MS = TimeUnit.SECONDS.toMillis(1);

	/**
	 * Key under which enqueueAction stores the action string in the work's input data.
	 */
	private static final String INPUT_KEY_ACTION = "input_key_action";
	private static final String ACTION_CHECK_ACCESS_TIME = "com.dradania.gshockplus.airdata.intent.action.ACTION_CHECK_ACCESS_TIME";
	private static final String ACTION_ACCESS = "com.dradania.gshockplus.airdata.intent.action.ACTION_ACCESS";
	/**
	 * Each action has its own unique work name and is enqueued with REPLACE, so a new CHECK
	 * replaces only a pending CHECK, never a pending ACCESS.
	 */
	private static final String UNIQUE_WORK_ACCESS = "air_data_access";
	private static final String UNIQUE_WORK_CHECK_ACCESS_TIME = "air_data_check_access_time";

	/**
	 * アクセス時刻チェックをリクエストする。
	 * Workをenqueueするだけで即座に返る。実際のチェック処理は doWork() で行う。
	 * @param appCtx アプリケーションコンテキスト
	 */
	public static void checkAccessTime(Context appCtx) {
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTime() request CHECK.");
		// Delay 0 means no initial delay; the enqueue itself is posted 100 ms later on the main
		// thread, so this returns before any work is queued.
		enqueueAction(appCtx, ACTION_CHECK_ACCESS_TIME, 0);
	}

	@Override
	public Result doWork() {
		// 引数からアクション種別を取得
		String action = getInputData().getString(INPUT_KEY_ACTION);
		// Work with no action key falls back to the check path.
		if (action == null) {
			action = ACTION_CHECK_ACCESS_TIME;
		}
		boolean isAccess = ACTION_ACCESS.equals(action);
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker doWork() action=" + (isAccess ? "ACCESS" : "CHECK_ACCESS_TIME"));

		if (isAccess) {
			// Only the ACCESS path can report retry; the check path always reports success.
			return accessAirDataServer();
		} else {
			checkAccessTimeInternal();
			return Result.success();
		}
	}

	/**
	 * アクセス時刻チェックを実行する。
	 * 次回アクセス時刻を算出し WorkManager に enqueue する。
	 * 通常モード: スケジュール時刻がすでに過ぎている場合は即座に ACCESS をenqueue。
	 * テストモード: 失敗回数に応じたリトライ待機時間が経過していれば即座に ACCESS、
	 *             まだ待機中であれば待機時間を差し引いた遅延付きで CHECK_ACCESS_TIME を再度 enqueue。
	 */
	private void checkAccessTimeInternal() {
		Context appCtx = getApplicationContext();

		// This is the packed seconds value from setAirDataServerAccessTime; 0 or less means no
		// successful access has chosen one yet.
		int airDataServerAccessTime = GshockplusPrefs.getAirDataServerAccessTime(appCtx);
		long lastAccessTime = GshockplusPrefs.getAirDataServerLastAccessTime(appCtx);
		long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
		boolean isTestMode = GshockplusPrefs.isAirDataDownloadTestMode(appCtx);

		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal() CHECK start. testMode=" + isTestMode);
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal() schedule access ="
				+ airDataServerAccessTime);
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal() last access time="
				+ AirDataConfig.toTimeString(lastAccessTime));
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal() current time    ="
				+ AirDataConfig.toTimeString(currentTime));

		// Test mode schedules by hourly slots instead of the monthly day, so it is handled
		// separately.
		if (isTestMode) {
			checkAccessTimeInTestMode(appCtx, lastAccessTime, currentTime);
			return;
		}

		// 初回アクセスの判定
		if (airDataServerAccessTime <= 0 && lastAccessTime <= 0) {
			// There is no chosen time and no attempt on record, so access starts now; -1 is stored
			// as the next schedule time because no delayed check is being set.
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal()"
					+ " CHECK done => ACCESS now. (first time)");
			GshockplusPrefs.setAirDataWorkerNextScheduleTime(appCtx, -1);
			enqueueAction(appCtx, ACTION_ACCESS, 0);
			return;
		}

		// アクセス設定時刻が未設定の場合(まだ一度も成功していない)
		if (airDataServerAccessTime <= 0) {
			// 前回アクセスから1日後を次回時刻とする
			long time = lastAccessTime + TimeUnit.DAYS.toMillis(1);
			// Also accesses now if the clock is behind the last access. Example: last access day 1
			// at 10:00 and now day 1 at 12:00 gives a reschedule for day 2 at 10:00; if now were
			// day 1 at 09:00, access would run at once.
			if (time < currentTime || currentTime < lastAccessTime) {
				Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal()"
						+ " CHECK done => ACCESS now. (not succeeded yet)");
				GshockplusPrefs.setAirDataWorkerNextScheduleTime(appCtx, -1);
				enqueueAction(appCtx, ACTION_ACCESS, 0);
			} else {
				Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal()"
						+ " CHECK done => reschedule only. next=" + AirDataConfig.toTimeString(time));
				setAccessSchedule(time, false);
			}
			return;
		}

		// 前回の失敗回数を取得
		int failedCount = GshockplusPrefs.getAirDataServerAccessFailedCount(appCtx);

		// 現在時刻が前回アクセス時刻より前(時刻が戻された)の場合は現在時刻を起点にする
		if (currentTime < lastAccessTime) {
			// When the clock was set back, the base becomes now, and any pending failures are
			// cleared so the next time is the regular monthly slot, not a one-day retry.
			if (failedCount > 0) {
				// 失敗回数をリセット
				GshockplusPrefs.setAirDataServerAccessFailedCount(appCtx, 0);
				failedCount = 0;
				lastAccessTime = currentTime;
			} else {
				lastAccessTime = currentTime;
			}
		}

		// 失敗時は1日後にリトライ、成功時は設定した時刻にアクセス
		long nextTime = lastAccessTime;
		if (failedCount > 0) {
			// Example: a failure recorded on day 5 at 10:00 gives a retry candidate of day 6 at
			// 10:00.
			nextTime += TimeUnit.DAYS.toMillis(1);
		} else {
			// With no failures, the next time is the stored day and time in UTC in the month of
			// the base, or in the following month if that moment is earlier than the base.
			nextTime = getAccessTimeCalendar(lastAccessTime).getTimeInMillis();
		}

		// リトライ時刻が現在時刻を過ぎている場合はアクセス実行
		if (nextTime < currentTime) {
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal()"
					+ " CHECK done => ACCESS now. failedCount=" + failedCount);
			GshockplusPrefs.setAirDataWorkerNextScheduleTime(appCtx, -1);
			enqueueAction(appCtx, ACTION_ACCESS, 0);
		} else {
			// When nextTime equals currentTime this branch runs, and setAccessSchedule enqueues a
			// check with zero delay.
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInternal()"
					+ " CHECK done => reschedule only. next=" + AirDataConfig.toTimeString(nextTime));
			setAccessSchedule(nextTime, false);
		}
	}

	/**
	 * テストモード用アクセス時刻チェック。
	 * <ul>
	 *   <li>前回アクセス時刻がない、または現在時刻が前回アクセス時刻より前の場合は即座に ACCESS を enqueue</li>
	 *   <li>失敗回数が 0 の場合は最終アクセス後の次の1時間スロットに揃えてスケジュール</li>
	 *   <li>それ以外(失敗回数が1以上)の場合は
	 *       {@link #TEST_MODE_RETRY_DELAY_MS 待機時間} 経過後に ACCESS、
	 *       未経過なら WorkManager にその残り時間後に enqueue する</li>
	 * </ul>
	 */
	private void checkAccessTimeInTestMode(Context appCtx, long lastAccessTime, long currentTime) {
		// 初回アクセス or lastAccess 未設定 or 時刻が戻された → 即実行
		if (lastAccessTime <= 0 || currentTime < lastAccessTime) {
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInTestMode()"
					+ " CHECK done => ACCESS now. (no last access)");
			GshockplusPrefs.setAirDataWorkerNextScheduleTime(appCtx, -1);
			enqueueAction(appCtx, ACTION_ACCESS, 0);
			return;
		}

		// Test mode reads the same failure count that the normal mode uses.
		int failedCount = GshockplusPrefs.getAirDataServerAccessFailedCount(appCtx);
		// 次回スケジュール時刻を決定する。
		// 失敗時は TEST_MODE_RETRY_DELAY_MS 待機、
		// 成功時は最終アクセス後の次の1時間スロットに揃える。
		long nextTime = (failedCount > 0)
				? (lastAccessTime + TEST_MODE_RETRY_DELAY_MS)
				: getHourlyScheduleTime(lastAccessTime);

		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInTestMode()"
				+ " failedCount=" + failedCount + " next=" + AirDataConfig.toTimeString(nextTime));

		// 待機時間が既に経過していれば即時 ACCESS を enqueue、そうでなければスケジュールのみ
		if (nextTime <= currentTime) {
			// Unlike the normal path, reaching the computed time exactly also triggers access
			// here.
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInTestMode()"
					+ " CHECK done => ACCESS now.");
			GshockplusPrefs.setAirDataWorkerNextScheduleTime(appCtx, -1);
			enqueueAction(appCtx, ACTION_ACCESS, 0);
		} else {
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker checkAccessTimeInTestMode()"
					+ " CHECK done => reschedule only.");
			// isRetry is true so setAccessSchedule keeps nextTime as computed; with false it would
			// recompute the slot from the current time instead of from the last access.
			setAccessSchedule(nextTime, true);
		}
	}

	/**
	 * 実際の通信リクエスト処理。
	 * FileUploader でサーバーからファイルを取得し、結果に応じて次回スケジュールを設定する。
	 * 通信完了を CountDownLatch で同期的に待ち、Worker が実行時間内に完了するようにする。
	 * 更新成功/未更新の場合: 指定時刻に再設定、通信成功で失敗カウントリセット。
	 * 更新失敗の場合: 1日後に再接続して再試行。
	 *
	 * @return Worker の実行結果
	 */
	private Result accessAirDataServer() {
		final Context appCtx = getApplicationContext();
		// Count of 1; the upload callback releases it once.
		final CountDownLatch latch = new CountDownLatch(1);
		// Starts as success; only the timeout path changes it, to retry.
		final AtomicReference<Result> resultRef = new AtomicReference<>(Result.success());
		// Taken before the upload starts, so the stored last access time and the log entry both
		// mark the start of the attempt.
		final long downloadTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
		final int failedCount = GshockplusPrefs.getAirDataServerAccessFailedCount(appCtx);
		// Trigger code written to the download log: 1 for a scheduled access, 2 when an earlier
		// failure is pending.
		final int startTrigger = (failedCount > 0) ? 2 : 1;

		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker accessAirDataServer() ACCESS start."
				+ " trigger=" + (startTrigger == 2 ? "RETRY" : "SCHEDULED")
				+ " failedCount=" + failedCount);

		// ファイルアップロード
		FileUploader.uploadAsync(appCtx, new FileUploader.IOnFileUploadedListener() {
			// Everything in this callback finishes before countDown, so the waiting worker returns
			// only after the scheduling and logging are done, unless the timeout elapses first.
			@Override
			public void onFileUploaded(FileUploader.Result result) {
				// アクセス時刻を保存
				GshockplusPrefs.setAirDataServerLastAccessTime(appCtx, downloadTime);

				int downloadResult = 0;
				int trigger = startTrigger;
				// Read before setAirDataServerAccessTime can fill the value in, so it tells
				// whether a time existed before this attempt.
				boolean isAccessTimeZero = (GshockplusPrefs.getAirDataServerAccessTime(appCtx) <= 0);

				// 結果の判定
				if (result == FileUploader.Result.SUCCESS_UPDATE) {
					// 更新成功
					Log.d(Log.Tag.OTHER, "AirDataDownloadWorker accessAirDataServer() ACCESS done. result=SUCCESS_UPDATE");
					// Result codes written to the log: 0 updated, 1 no update, 2 failed; the
					// timeout path also writes 2.
					downloadResult = 0;
					if (isAccessTimeZero) {
						// Only the first successful access picks the random monthly time; later
						// successes keep it.
						setAirDataServerAccessTime();
					}
					sendDstDataUpdatedNotification();
					// Clears the failure count and schedules the next regular check.
					restoreNextAccessSchedule();
				} else if (result == FileUploader.Result.SUCCESS_NO_UPDATE) {
					// 更新不要
					Log.d(Log.Tag.OTHER, "AirDataDownloadWorker accessAirDataServer() ACCESS done. result=SUCCESS_NO_UPDATE");
					downloadResult = 1;
					if (isAccessTimeZero) {
						setAirDataServerAccessTime();
					}
					restoreNextAccessSchedule();
				} else {
					// エラー
					Log.d(Log.Tag.OTHER, "AirDataDownloadWorker accessAirDataServer() ACCESS done. result=FAILED");
					downloadResult = 2;
					// Any result other than the two success values counts as a failure here,
					// including null.
					sedNextAccessScheduleOnFailed(isAccessTimeZero);
				}

				// The application context must be a GshockplusApplicationBase for this cast;
				// try-with-resources closes the helper after the insert.
				try (GshockplusDBHelper dbHelper = new GshockplusDBHelper((GshockplusApplicationBase)appCtx)) {
					dbHelper.insertAirDataDownloadLog(downloadTime, downloadResult, trigger);
				}
				latch.countDown();
			}
		});

		try {
			// Blocks this worker thread for up to 9 minutes waiting for the callback.
			boolean completed = latch.await(FILE_UPLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			if (!completed) {
				Log.w(Log.Tag.OTHER, "AirDataDownloadWorker accessAirDataServer() ACCESS done. result=TIMEOUT");
				// A timeout writes a failure entry with the starting trigger and asks WorkManager
				// to run this ACCESS work again.
				resultRef.set(Result.retry());
				try (GshockplusDBHelper dbHelper = new GshockplusDBHelper((GshockplusApplicationBase)appCtx)) {
					dbHelper.insertAirDataDownloadLog(downloadTime, 2, startTrigger);
				}
			}
		} catch (InterruptedException e) {
			Log.w(Log.Tag.OTHER, "AirDataDownloadWorker accessAirDataServer() ACCESS interrupted.");
			// Restores the interrupt flag that await cleared before returning retry.
			Thread.currentThread().interrupt();
			return Result.retry();
		}

		return resultRef.get();
	}

	/**
	 * 次回ダウンロードの時刻をタイマ設定する。
	 */
	private void restoreNextAccessSchedule() {
		// Both success and giving up on retries go through here, so either way the failure count
		// restarts at 0.
		GshockplusPrefs.setAirDataServerAccessFailedCount(getApplicationContext(), 0);
		if (GshockplusPrefs.isAirDataDownloadTestMode(getApplicationContext())) {
			// In test mode the next time is the next hourly slot after now.
			long time = getHourlyScheduleTime(TimeCorrectInfo.getDeviceCurrentTimeMillis());
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker restoreNextAccessSchedule() [TEST MODE] hourly."
					+ " next=" + AirDataConfig.toTimeString(time));
			setAccessSchedule(time, true);
		} else {
			// In normal mode the next time is the stored monthly time in UTC, this month or next.
			long time = getAccessTimeCalendar().getTimeInMillis();
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker restoreNextAccessSchedule() next=" + AirDataConfig.toTimeString(time));
			setAccessSchedule(time, false);
		}
	}

	/**
	 * 失敗時の次回アクセスをスケジュール設定する。
	 * @param isAccessTimeZero 初回アクセスかどうか（true の場合は無限リトライ）
	 */
	private void sedNextAccessScheduleOnFailed(boolean isAccessTimeZero) {
		Context appCtx = getApplicationContext();

		// 失敗回数を取得
		int failedCount = GshockplusPrefs.getAirDataServerAccessFailedCount(appCtx) + 1;
		// With a retry count of 3 and a chosen time, failures 1 and 2 schedule retries, and the
		// third gives up and returns to the regular schedule. Before any time is chosen, retries
		// continue with no limit.
		if ((!isAccessTimeZero) && failedCount >= AirDataConfig.SERVER_ACCESS_RETRY_COUNT) {
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker sedNextAccessScheduleOnFailed()"
					+ " give up retry. failedCount=" + failedCount);
			restoreNextAccessSchedule();
			return;
		}
		GshockplusPrefs.setAirDataServerAccessFailedCount(appCtx, failedCount);

		// 次回リトライ時刻を設定
		// 通常モード: 1日後に再接続
		// テストモード: TEST_MODE_RETRY_DELAY_MS（30分）後にリトライ
		boolean isTestMode = GshockplusPrefs.isAirDataDownloadTestMode(appCtx);
		// The retry comes 30 minutes later in test mode and one day later otherwise.
		long retryDelay = isTestMode ? TEST_MODE_RETRY_DELAY_MS : TimeUnit.DAYS.toMillis(1);
		long time = TimeCorrectInfo.getDeviceCurrentTimeMillis() + retryDelay;

		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker sedNextAccessScheduleOnFailed()"
				+ " retry. mode=" + (isTestMode ? "TEST" : "NORMAL")
				+ " failedCount=" + failedCount + " next=" + AirDataConfig.toTimeString(time));
		// isRetry is true so the exact retry time is kept even in test mode.
		setAccessSchedule(time, true);
	}

	/**
	 * 次回アクセス時刻に CHECK_ACCESS_TIME が実行されるよう WorkManager に enqueue する。
	 * テストモードでリトライ以外の場合は、次の1時間スロットの時刻に置き換える。
	 * @param time 次回アクセス時刻
	 * @param isRetry リトライ時刻の設定
	 */
	private void setAccessSchedule(long time, boolean isRetry) {
		// 現在時刻
		long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();

		// テストモードでリトライ以外のスケジュールの場合
		if (GshockplusPrefs.isAirDataDownloadTestMode(getApplicationContext()) && !isRetry) {
			// The passed time is discarded here and replaced with the next hourly slot after now.
			time = getHourlyScheduleTime(currentTime);
			Log.d(Log.Tag.OTHER, "AirDataDownloadWorker setAccessSchedule() [TEST MODE] hourly by minute/second");
		}

		// 実行遅延を計算する
		// 指定時刻がすでに過ぎている場合は即時実行。
		long delay = Math.max(0, time - currentTime);

		// CHECK_ACCESS_TIME を enqueue(スケジュール)する。WorkManager が遅延実行する
		enqueueAction(getApplicationContext(), ACTION_CHECK_ACCESS_TIME, delay);

		// 次回スケジュール時刻をSharedPrefsに保存する
		GshockplusPrefs.setAirDataWorkerNextScheduleTime(getApplicationContext(), time);

		// The delay may be 0 when the time has already passed; the stored schedule time is still
		// the requested one.
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker setAccessSchedule() next CHECK at "
				+ AirDataConfig.toTimeString(time) + " (delay=" + delay + "ms)");
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker setAccessSchedule() [SCHD] "
				+ AirDataConfig.toTimeString(time, AirDataConfig.TIMEZONE_UTC));
	}

	/**
	 * テストモード用に基準時刻より後の次の1時間スロット時刻を算出する。
	 * アクセス設定時刻が未設定のときは基準時刻の分・秒を、設定済みのときは設定時刻の分・秒を使用する。
	 *
	 * @param baseTime 基準時刻 (UTCミリ秒)
	 * @return ミリ秒を 0 に揃えた次の1時間スロット時刻 (UTCミリ秒)
	 */
	private long getHourlyScheduleTime(long baseTime) {
		// Only the minute and second of the packed value are used. Example: 278262 gives second 42
		// and minute (278262/60)%60 = 4637%60 = 17; day and hour are dropped.
		int atTime = GshockplusPrefs.getAirDataServerAccessTime(getApplicationContext());
		int minute;
		int second;
		// With no chosen time the slot keeps the base's own minute and second, so the result is
		// about one hour after the base, truncated to the second.
		if (atTime <= 0) {
			Calendar base = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getInstance().getDefaultTimeZone(), baseTime);
			minute = base.get(Calendar.MINUTE);
			second = base.get(Calendar.SECOND);
		} else {
			second = atTime % 60;
			minute = (atTime / 60) % 60;
		}
		// The calendar uses the TimeCorrectInfo default zone, unlike the monthly schedule, which
		// uses UTC.
		Calendar cal = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getInstance().getDefaultTimeZone(), baseTime);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MINUTE, minute);
		// 基準時刻から1秒より後になるまで1時間ずつ進める
		while (cal.getTimeInMillis() <= baseTime + TEST_MODE_SCHEDULE_GUARD_MS) {
			// Example: base 10:17:41.500 with stored 17:42 gives 10:17:42.000, which is within the
			// 1 s guard, so the slot moves to 11:17:42.
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * WorkManagerにWorkをenqueueするヘルパーメソッド。
	 * @param appCtx コンテキスト
	 * @param action アクション種別 (ACTION_CHECK_ACCESS_TIME or ACTION_ACCESS)
	 * @param delayMs 実行までの遅延時間(ms)。0以下なら即時実行。
	 */
	private static void enqueueAction(Context appCtx, String action, long delayMs) {
		Data inputData = new Data.Builder()
				.putString(INPUT_KEY_ACTION, action)
				.build();

		OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AirDataDownloadWorker.class)
				.setInputData(inputData);

		// A zero or negative delay leaves the request with no initial delay.
		if (delayMs > 0) {
			builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS);
		}

		boolean isAccess = ACTION_ACCESS.equals(action);
		String workName = isAccess ? UNIQUE_WORK_ACCESS : UNIQUE_WORK_CHECK_ACCESS_TIME;
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker enqueueAction() enqueue "
				+ (isAccess ? "ACCESS" : "CHECK_ACCESS_TIME")
				+ " delay=" + delayMs + "ms");

		// メインスレッドから100ms後にWorkManagerへenqueueする。
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			// Runs on the main thread; an exception from WorkManager is only logged, and the
			// caller is not told.
			try {
				WorkManager.getInstance(appCtx.getApplicationContext())
				        .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, builder.build());
			} catch (Exception e) {
				Log.w(Log.Tag.OTHER, "AirDataDownloadWorker enqueueAction() failed to enqueue: " + e.getMessage());
			}
		}, 100);
	}

	/**
	 * 通信アクセス時刻(日・時・分・秒を秒数で表した値)をランダムに決めて保存する。
	 * 日は1～28日の範囲とする。
	 */
	private void setAirDataServerAccessTime() {
		Random random = new Random();
		int day = random.nextInt(28) + 1;
		int hour = random.nextInt(24);
		int minute = random.nextInt(60);
		int second = random.nextInt(60);
		// Example: day 3 at 05:17:42 packs to ((3*24+5)*60+17)*60+42 = 278262. Because day is at
		// least 1, the value is always at least 86400, so it stays above the 0-or-less value that
		// callers treat as not chosen.
		int atTime = ((day * 24 + hour) * 60 + minute) * 60 + second;
		GshockplusPrefs.setAirDataServerAccessTime(getApplicationContext(), atTime);
	}

	/**
	 * 通信アクセス時刻取得
	 * @return 通信アクセス時刻取得
	 */
	private Calendar getAccessTimeCalendar() {
		return getAccessTimeCalendar(TimeCorrectInfo.getDeviceCurrentTimeMillis());
	}

	/**
	 * 通信アクセス時刻取得
	 * @param base 起点時刻
	 * @return 通信アクセス時刻取得
	 */
	private Calendar getAccessTimeCalendar(long base) {
		// Unpacks the layout built by setAirDataServerAccessTime: 278262 gives second 42, minute
		// 17, hour 5, day 3. A value of 0 or less is clamped to day 1.
		int atTime = GshockplusPrefs.getAirDataServerAccessTime(getApplicationContext());
		int second = atTime % 60;
		atTime = atTime / 60;
		int minute = atTime % 60;
		atTime = atTime / 60;
		int hour = atTime % 24;
		int day = atTime / 24;
		// The day is clamped to 1..28 so it exists in every month.
		if (day < 1) {
			day = 1;
		} else if (28 < day) {
			day = 28;
		}
		// The calendar is in UTC, so the monthly access is the same moment whatever the device's
		// zone.
		Calendar cal = TimeCorrectInfo.getCommonCalendar(AirDataConfig.TIMEZONE_UTC, base);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// MONTH is kept in Calendar's zero-based form, taken from the calendar itself.
		cal.set(year, month, day, hour, minute, second);
		// If that moment is already past, it moves one month later. Example: base 20 January with
		// day 3 gives 3 February; for December, the year is also incremented.
		if (cal.getTimeInMillis() < base) {
			if (month == Calendar.DECEMBER) {
				cal.set(Calendar.YEAR, year + 1);
				cal.set(Calendar.MONTH, Calendar.JANUARY);
			} else {
				cal.set(Calendar.MONTH, month + 1);
			}
		}
		return cal;
	}

	/**
	 * DSTRuleファイルが更新された通知を送信する。
	 */
	private void sendDstDataUpdatedNotification() {
		Log.d(Log.Tag.OTHER, "AirDataDownloadWorker sendDstDataUpdatedNotification()");
		Context appCtx = getApplicationContext();
		// The message text comes from string resources, so it follows the device language.
		String message = appCtx.getString(R.string.lib_cloud_dst_updated_message);
		GshockplusUtil.notifyMessage(appCtx, message, 2);
	}
}
