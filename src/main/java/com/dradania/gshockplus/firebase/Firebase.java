/*
 * Wraps one named FirebaseApp and the analytics, realtime database and remote config services
 * taken from it, plus five fixed database paths. init must run first, since every service field is
 * null until then. A log upload first takes a push key from a get…LogKey method, then writes the
 * raw value under that key and, only if that succeeds, a count under the matching index path, then
 * runs the caller's task. Delete requests are pushed to their own path and counted in
 * mPendingDeleteRequestCount, which the log writes check before purging queued writes. All shared
 * state is guarded by mLockObject, including inside the database completion listeners.
 */
package com.dradania.gshockplus.firebase;

import android.content.Context;
import android.os.Bundle;

import com.dradania.gshockplus.analytics.WatchidRequestedToDeleteItem;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.IOnResultCallback;
import com.dradania.gshockplus.util.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Firebase
{
	/**
	 * Used to create the Firebase app in init and to read the privacy setting on every send.
	 */
	private final Context mContext;

	/**
	 * Guards every service and reference field and mPendingDeleteRequestCount; the completion
	 * listeners take it too before touching the counter.
	 */
	private final Object mLockObject = new Object();

	private FirebaseApp mFirebaseApp;
	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseDatabase mFirebaseDatabase;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;
	/**
	 * Five references resolved once in init from fixed paths; the log paths get date and key
	 * children added per write.
	 */
	private DatabaseReference mRefAccurateTimeLogsIndex;
	private DatabaseReference mRefAccurateTimeLogsRaw;
	private DatabaseReference mRefWatchConnectionLogsIndex;
	private DatabaseReference mRefWatchConnectionLogsRaw;
	private DatabaseReference mRefWatchidRequestedToDelete;
	/** Delete requests not yet answered; the log writes purge no queued write while any is. */
	private int mPendingDeleteRequestCount;

	public Firebase(Context context)
	{
		mContext = context;
	}

	/**
	 * Registers the app under aApplicationId as its name, so a second call with the same id fails
	 * inside FirebaseApp.initializeApp. Remote config defaults take effect here, and a first fetch
	 * is started before the lock is released.
	 */
	public void init(String aApiKey, String aApplicationId, String aDatabaseUrl, Map<String, Object> aDefaults)
	{
		FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
		builder.setApiKey(aApiKey);
		builder.setApplicationId(aApplicationId);
		builder.setDatabaseUrl(aDatabaseUrl);
		synchronized (mLockObject) {
			mFirebaseApp = FirebaseApp.initializeApp(mContext, builder.build(), aApplicationId);
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(mFirebaseApp.getApplicationContext());
			mFirebaseDatabase = FirebaseDatabase.getInstance(mFirebaseApp);
			mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			mRefAccurateTimeLogsIndex = mFirebaseDatabase.getReference("accurate_time/logs/index");
			mRefAccurateTimeLogsRaw = mFirebaseDatabase.getReference("accurate_time/logs/raw");
			mRefWatchConnectionLogsIndex = mFirebaseDatabase.getReference("watch_connection/logs/index");
			mRefWatchConnectionLogsRaw = mFirebaseDatabase.getReference("watch_connection/logs/raw");
			mRefWatchidRequestedToDelete = mFirebaseDatabase.getReference("watchid_requested_to_delete");
			// Developer mode off makes fetchRemoteConfig choose the 12-hour cache expiry rather
			// than zero.
			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
			mFirebaseRemoteConfig.setConfigSettings(configSettings);
			// Until a fetch is activated, getBoolean and getLong return these defaults.
			mFirebaseRemoteConfig.setDefaults(aDefaults);
			fetchRemoteConfig();
		}
	}

	/**
	 * Turns collection on or off in the analytics SDK itself; sendEvent additionally checks the
	 * privacy setting on each call.
	 */
	public void setAnalyticsCollectionEnabled(boolean aEnable)
	{
		Log.d(Log.Tag.FILE, "Firebase setAnalyticsCollectionEnabled() enabled=" + aEnable);
		synchronized (mLockObject) {
			mFirebaseAnalytics.setAnalyticsCollectionEnabled(aEnable);
		}
	}

	/**
	 * Read fresh each time, so a change in PrivacySettings applies to the next send without
	 * re-initialising.
	 */
	private boolean isEnableSendFirebase()
	{
		return PrivacySettings.isEnableSendFirebase(mContext);
	}

	/**
	 * Events are dropped silently when the privacy setting disallows sending.
	 */
	public void sendEvent(String aEventName, Bundle aBundle)
	{
		synchronized (mLockObject) {
			if (isEnableSendFirebase()) {
				mFirebaseAnalytics.logEvent(aEventName, aBundle);
			}
		}
	}

	/**
	 * Fetches asynchronously and returns before the result arrives; the listener runs later and
	 * only activates and logs the values.
	 */
	public void fetchRemoteConfig()
	{
		FirebaseRemoteConfigInfo remoteConfigInfo = mFirebaseRemoteConfig.getInfo();
		boolean isDeveloperMode = remoteConfigInfo.getConfigSettings().isDeveloperModeEnabled();
		// With developer mode off this is 12 × 3600 = 43200 seconds, so a repeat fetch within that
		// window can be answered from the cache.
		long cacheExpirationSeconds = isDeveloperMode ? 0L : TimeUnit.HOURS.toSeconds(12);

		Task<Void> task = mFirebaseRemoteConfig.fetch(cacheExpirationSeconds);
		task.addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> task)
			{
				if (task.isSuccessful()) {
					// Activation is what makes the fetched values visible to getBoolean and
					// getLong; the reads below only log them and store nothing.
					mFirebaseRemoteConfig.activateFetched();
					Log.d(Log.Tag.FILE, "fetchRemoteConfig() succeed.");

					boolean accurateTimeCollectEnabled = mFirebaseRemoteConfig.getBoolean(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY);
					long accurateTimeCollectDelay = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY);
					long accurateTimeCollectHold = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY);
					long accurateTimeCollectPeriod = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY);
					long accurateTimeCollectSend = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY + "=" + accurateTimeCollectEnabled);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY + "=" + accurateTimeCollectDelay);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY + "=" + accurateTimeCollectHold);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY + "=" + accurateTimeCollectPeriod);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY + "=" + accurateTimeCollectSend);

					boolean watchConnectionCollectEnabled = mFirebaseRemoteConfig.getBoolean(FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY);
					long watchConnectionCollectHold = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY);
					long watchConnectionCollectSend = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY + "=" + watchConnectionCollectEnabled);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY + "=" + watchConnectionCollectHold);
					Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY + "=" + watchConnectionCollectSend);

				}
				else {
					Exception exception = task.getException();
					// getException can be null on an unsuccessful task, so an empty message is
					// logged then.
					String exceptionMessage = exception == null ? "" : exception.toString();
					Log.w(Log.Tag.FILE, "fetchRemoteConfig() failed. " + exceptionMessage);
				}
			}
		});
		Log.d(Log.Tag.FILE, "fetchRemoteConfig() called");
	}

	/**
	 * Reports a raw-write outcome as an analytics event; "succeed" is the string "true" or
	 * "false", and the three error fields are added only on failure.
	 */
	private void sendAccurateTimeCollectLogEvent(String aDate, String aKey, DatabaseError aDatabaseError)
	{
		synchronized (mLockObject) {
			if (isEnableSendFirebase()) {
				Bundle bundle = new Bundle();
				bundle.putString("date", aDate);
				bundle.putString("key", aKey);
				bundle.putString("succeed", Boolean.toString(aDatabaseError == null));
				if (aDatabaseError != null) {
					bundle.putLong("error_code", aDatabaseError.getCode());
					bundle.putString("error_message", aDatabaseError.getMessage());
					bundle.putString("error_details", aDatabaseError.getDetails());
				}
				mFirebaseAnalytics.logEvent("send_accurate_time_collect_log", bundle);
			}
		}
	}

	/**
	 * Same event layout as sendAccurateTimeCollectLogEvent, logged under a different event name.
	 */
	private void sendWatchConnectionCollectLogEvent(String aDate, String aKey, DatabaseError aDatabaseError)
	{
		synchronized (mLockObject) {
			if (isEnableSendFirebase()) {
				Bundle bundle = new Bundle();
				bundle.putString("date", aDate);
				bundle.putString("key", aKey);
				bundle.putString("succeed", Boolean.toString(aDatabaseError == null));
				if (aDatabaseError != null) {
					bundle.putLong("error_code", aDatabaseError.getCode());
					bundle.putString("error_message", aDatabaseError.getMessage());
					bundle.putString("error_details", aDatabaseError.getDetails());
				}
				mFirebaseAnalytics.logEvent("send_watch_connection_log", bundle);
			}
		}
	}

	/**
	 * push() makes a unique, time-ordered child key on the client without writing anything; the
	 * caller later passes this key with the same date to putAccurateTimeCollectLog.
	 */
	public String getAccurateTimeCollectLogKey(String aDate)
	{
		synchronized (mLockObject) {
			DatabaseReference ref = mRefAccurateTimeLogsRaw.child(aDate);
			ref = ref.push();
			return ref.getKey();
		}
	}

	/**
	 * Key for putWatchConnectionCollectLog, made the same way under the watch connection raw path.
	 */
	public String getWatchConnectionCollectLogKey(String aDate)
	{
		synchronized (mLockObject) {
			DatabaseReference ref = mRefWatchConnectionLogsRaw.child(aDate);
			ref = ref.push();
			return ref.getKey();
		}
	}

	/**
	 * Called from requestDeleteWatchidData while the lock is already held; Java monitors are
	 * reentrant, so taking it again here is allowed.
	 */
	private String getWatchidRequestedToDelete()
	{
		synchronized (mLockObject) {
			DatabaseReference ref = mRefWatchidRequestedToDelete;
			ref = ref.push();
			return ref.getKey();
		}
	}

	/**
	 * Does nothing, and never runs aCompleteTask, when sending is disabled; aCompleteTask also
	 * never runs if either database write fails, so a caller that waits on it gets no failure
	 * signal.
	 */
	public void putAccurateTimeCollectLog(String aDate, String aKey, Object aValue, long aLogCount, Runnable aCompleteTask)
	{
		synchronized (mLockObject) {
			if (isEnableSendFirebase()) {
				// This drops every queued, unsent write on this database, not only earlier log
				// writes, so it is skipped while a delete request is still unanswered.
				if (mPendingDeleteRequestCount == 0) {
					mFirebaseDatabase.purgeOutstandingWrites();
				}

				// For date d and key k the raw value goes to accurate_time/logs/raw/d/k and the
				// count to accurate_time/logs/index/d/k/count.
				DatabaseReference refIndex = mRefAccurateTimeLogsIndex.child(aDate).child(aKey).child("count");
				mRefAccurateTimeLogsRaw.child(aDate).child(aKey).setValue(aValue, new DatabaseReference.CompletionListener()
				{
					@Override
					public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference)
					{
						Log.d(Log.Tag.FILE, "putAccurateTimeCollectLog() => onComplete(raw) aDatabaseError=" + aDatabaseError);
						if (aDatabaseError != null) {
							return;
						}
						// The index write starts only after the raw write has succeeded, so the
						// index is never written before its raw entry.
						refIndex.setValue(aLogCount, new DatabaseReference.CompletionListener()
						{
							@Override
							public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference)
							{
								Log.d(Log.Tag.FILE, "putAccurateTimeCollectLog() => onComplete() => onComplete(index) aDatabaseError=" + aDatabaseError);
								if (aDatabaseError == null) {
									// Runs on the database callback thread, not the caller's
									// thread, and only once both writes have been acknowledged.
									aCompleteTask.run();
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Mirrors putAccurateTimeCollectLog for the watch connection paths, with the same silent skip
	 * when sending is disabled or a write fails.
	 */
	public void putWatchConnectionCollectLog(String aDate, String aKey, Object aValue, long aLogCount, Runnable aCompleteTask)
	{
		synchronized (mLockObject) {
			if (isEnableSendFirebase()) {
				// Same guard as in putAccurateTimeCollectLog: a purge here would also drop a
				// queued delete-request write.
				if (mPendingDeleteRequestCount == 0) {
					mFirebaseDatabase.purgeOutstandingWrites();
				}

				// For date d and key k this is watch_connection/logs/index/d/k/count, paired with
				// watch_connection/logs/raw/d/k.
				DatabaseReference refIndex = mRefWatchConnectionLogsIndex.child(aDate).child(aKey).child("count");
				mRefWatchConnectionLogsRaw.child(aDate).child(aKey).setValue(aValue, new DatabaseReference.CompletionListener()
				{
					@Override
					public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference)
					{
						Log.d(Log.Tag.FILE, "putWatchConnectionCollectLog() => onComplete(raw) aDatabaseError=" + aDatabaseError);
						if (aDatabaseError != null) {
							return;
						}
						// Started only from the raw write's success path, so the index entry never
						// precedes its raw entry.
						refIndex.setValue(aLogCount, new DatabaseReference.CompletionListener()
						{
							@Override
							public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference)
							{
								Log.d(Log.Tag.FILE, "putWatchConnectionCollectLog() => onComplete() => onComplete(index) aDatabaseError=" + aDatabaseError);
								if (aDatabaseError == null) {
									aCompleteTask.run();
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Unlike the log writes, this is not gated by the privacy setting; the callback receives true
	 * only when the database acknowledges the write.
	 */
	public void requestDeleteWatchidData(String aWatchid, IOnResultCallback callback)
	{

		// Uses the app's corrected clock rather than System.currentTimeMillis for the stored
		// timestamp.
		long timestamp = TimeCorrectInfo.getInstance().currentTimeMillis();
		WatchidRequestedToDeleteItem item = new WatchidRequestedToDeleteItem(aWatchid, timestamp);
		synchronized (mLockObject) {
			String key = getWatchidRequestedToDelete();
			// Incremented under the same lock that the log writes hold while checking it, so no
			// purge can run between queuing this write and its completion. With two requests
			// pending the count is 2, and purging stays off until both callbacks have run.
			mPendingDeleteRequestCount++;
			mRefWatchidRequestedToDelete.child(key).setValue(item, new DatabaseReference.CompletionListener()
			{
				@Override
				public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference)
				{
					synchronized (mLockObject) {
						// Decremented on success and failure alike, so a failed request does not
						// block purging forever.
						mPendingDeleteRequestCount--;
					}
					Log.d(Log.Tag.FILE, "requestDeleteWatchidData() => onComplete() item=" + item);
					Log.d(Log.Tag.FILE, "requestDeleteWatchidData() => onComplete() aDatabaseError=" + aDatabaseError);
					// Invoked outside the lock, so the callback may call back into this class
					// without holding it.
					callback.onResult(aDatabaseError == null);
				}
			});
		}

	}

	/**
	 * Returns the activated remote value, else the default passed to init; for a key in neither,
	 * remote config returns false.
	 */
	public boolean getBoolean(String aKey)
	{
		synchronized (mLockObject) {
			return mFirebaseRemoteConfig.getBoolean(aKey);
		}
	}

	/**
	 * Same lookup order as getBoolean; a key in neither source yields 0.
	 */
	public long getLong(String aKey)
	{
		synchronized (mLockObject) {
			return mFirebaseRemoteConfig.getLong(aKey);
		}
	}

	/**
	 * Values for the remote config defaults; the products work out to 180, 20160, 180 and 10080
	 * for the accurate time delay, hold, period and send, and 2880 and 1440 for the watch
	 * connection hold and send.
	 */
	public static final boolean FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_DEFAULT = true;
	public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_DEFAULT = 3L * 60;
	public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_DEFAULT = 14L * 24 * 60;
	public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_DEFAULT = 3L * 60;
	public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_DEFAULT = 7L * 24 * 60;
	public static final boolean FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_DEFAULT = true;
	public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_DEFAULT = 48L * 60;
	public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_DEFAULT = 24L * 60;
	/**
	 * Parameter names that fetchRemoteConfig reads and logs after activation; callers pass the
	 * same names to getBoolean and getLong.
	 */
	public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY = "accurate_time_collect_enabled";
	public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY = "accurate_time_collect_delay";
	public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY = "accurate_time_collect_hold";
	public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY = "accurate_time_collect_period";
	public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY = "accurate_time_collect_send";
	public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY = "watch_connection_collect_enabled";
	public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY = "watch_connection_collect_hold";
	public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY = "watch_connection_collect_send";
}
