package com.dradania.gshockplus.sns;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.SnsAccountObserver;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * The twitterServer handles timer task to check new tweet data and also registers
 * content observer to check if Twitter accounts are changed.
 *
 */
public class TwitterAlertServer implements IGshockplusServer {

    private static final String TAG = "TwitterAlertServer: ";
    private static final String TWITTER_STRING = "Twitter";
    /** Name of thread to check tweets in background */
    private static final String WORK_THREAD_NAME = "CheckingNewTweets";
    /**
     * True means no check round is running. It starts true so the first timer tick can begin a
     * round. Every path that ends a round sets it back to true.
     */
    private volatile boolean mHasNotified = true;
    /** Set when a request of the current round failed, so the round does not store its time. */
    private volatile boolean mHasFailed = false;
    private AlertTimerTask mAlertTimeTask = null;
    private final GattClientService mGattClientService;
    private final GshockplusConfig mGshockplusConfig;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private CheckNewTweet mCheckTweetTask = null;

    // ------------------------------ Public Constructor --------------------------------
    public TwitterAlertServer(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        mGshockplusConfig = ((GshockplusApplicationBase) aGattClientService.getApplication())
                .getConfig();
        final SharedPreferences preferences =
                GshockplusPrefs.getSharedPreferences(mGattClientService);
        // Register observer for the twitter setting:
        preferences.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        // Register content observer for the account information:
        ((GshockplusApplicationBase) aGattClientService.getApplication()).getDBHelper()
                .registerSnsContentObserver(mContentObserver);
    }

    // ----------------------------------- Interface --------------------------------------
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        checkTwitterSettings();
    }

    /**
     * Stops background thread for checking new tweets and unregisters observers
     * for monitoring twitter setting changes and twitter account changes.
     */
    @Override
    public void close() {
        // Stops the handler thread:
        stopWorkThread();
        // Unregister observer for the twitter setting:
        final SharedPreferences preferences =
                GshockplusPrefs.getSharedPreferences(mGattClientService);
        preferences.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);

        // Unregister content observer for twitter account information:
        final GshockplusApplicationBase application =
                ((GshockplusApplicationBase) mGattClientService.getApplication());
        application.getDBHelper().unregisterSnsContentObserver(mContentObserver);
    }

    // ---------------------------------- Static Constants --------------------------------
    /** Types for checking new tweets. TYPE_MENTIONS checks received mentions
     * and TYPE_TIMELINE checks updates for timeline.
     */
    private static enum TweetType {
        TYPE_MENTIONS, TYPE_TIMELINE,
    };

    // -------------------------------- Inner/Nested Classes -------------------------------
    private class AlertTimerTask implements Runnable {

        private final Handler mTimerTaskHandler = new Handler(mGattClientService.getMainLooper());

        @Override
        public void run() {
            // The tick is moved to the main looper, so the flag test and the start of a round
            // happen on one thread.
            mTimerTaskHandler.post(new Runnable() {
                public void run() {
                    Log.d(Log.Tag.OTHER, TAG + "TimerTask: #run");
                    // This flag stops a new round from starting while the tasks of the previous
                    // round are still queued on the work thread.
                    if (mHasNotified) {
                        mHasNotified = false;
                        checkNewTweet();
                    } else {
                        Log.d(Log.Tag.OTHER, TAG + "It's working now. skip!");
                    }
                }
            });
        }
    }

    /**
     * Check if new tweets are available and stores latest checked time, whenever the new tweet
     * is received.
     */
    private class CheckNewTweet implements Runnable {
        private final Twitter mTwitter;
        private final TweetType mTweetType;

        /**
         * Twitter have to be supplied as an argument to communicate with Twitter server and TweetType
         * identifies whether to check for mentions or timeline updates.
         *
         * @param twitter Twitter instance
         * @param aTweetType to identify a type of tweet: Mentions or TimelineUpdate
         */
        public CheckNewTweet(Twitter twitter, TweetType aTweetType) {
            mTwitter = twitter;
            mTweetType = aTweetType;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.OTHER, TAG + "#CheckNewTweet#run aTweetType: " + mTweetType);
            Log.d(Log.Tag.OTHER, TAG + "#CheckNewTweet#run mHasNotified: " + mHasNotified);
            // A task queued before another task notified becomes a no-op here.
            if (mHasNotified) {
                //Already found a new tweet
                return;
            }
            try {
                ResponseList<Status> responseList = null;
                // Settings are read again at run time, because they may have changed after the
                // task was queued.
                switch (mTweetType) {
                    case TYPE_MENTIONS:
                        if (GshockplusPrefs.getSnsMentionSetting(mGattClientService,
                                "twitter_mention_setting")) {
                            responseList = mTwitter.getMentionsTimeline();
                        }
                        break;
                    case TYPE_TIMELINE:
                        if (GshockplusPrefs.getSnsTimelineUpdateSetting(mGattClientService,
                                "twitter_timeline_update_setting")) {
                            responseList = mTwitter.getHomeTimeline();
                        }
                        break;
                    default:
                        break;
                }

                // Check whether no user's mention
                if (responseList == null || responseList.isEmpty()) {
                    return;
                }

                final Date lastCheckedDate = TimeCorrectInfo.getCommonDate(
                        GshockplusPrefs.getTweetsCheckedAtTime(mGattClientService));
                Log.d(Log.Tag.OTHER, TAG + "last checked time: " + lastCheckedDate);

                // Get latest time of Tweet data
                final Date latestMentionDate = responseList.get(0).getCreatedAt();
                Log.d(Log.Tag.OTHER, TAG + "latestMentionDate: " + latestMentionDate);

                // Store the checked time & notify the server when getting the new Tweet.
                if (latestMentionDate.after(lastCheckedDate) && !mHasNotified) {
                    storeTime();
                    notifyServer();
                }
            } catch (TwitterException e) {

                // A failed request keeps the round from storing the checked time, so the next
                // round checks the same period again. The other accounts are still checked.
                mHasFailed = true;
                Log.w(Log.Tag.OTHER, TAG + "CheckNewTweet. " + e.getCause());
            }
        }
    }

    /** Listens for changes of the twitter settings. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("twitter_alert_setting".equals(key)
                            || "twitter_mention_setting".equals(key)
                            || "twitter_timeline_update_setting".equals(key)) {
                        checkTwitterSettings();
                    } else if ("twitter_time_interval".equals(key)) {
                        // The timer must be stopped first. startTimerTask schedules only when no
                        // task exists, so otherwise the new interval would never be applied.
                        stopTimerTask();
                        checkTwitterSettings();
                    }
                }
            };

    private final SnsAccountObserver mContentObserver = new SnsAccountObserver(
            "twitter_account") {

        @Override
        public void onAccountChanged() {
            checkTwitterSettings();
        }
    };

    /** Checks twitter setting and if it's turned on, starts checking for new tweets in background. */
    private synchronized void checkTwitterSettings() {
        Log.d(Log.Tag.OTHER, "TwitterAlertServer: #checkTwitterSettings");
        final boolean alertSetting = GshockplusPrefs.getSnsAlertSetting(mGattClientService,
                "twitter_alert_setting");
        final boolean mentionSetting = GshockplusPrefs.getSnsMentionSetting(mGattClientService,
                "twitter_mention_setting");
        final boolean timelineUpdateSetting = GshockplusPrefs.getSnsTimelineUpdateSetting(
                mGattClientService, "twitter_timeline_update_setting");
        final boolean hasValidAccount = hasValidAccount();
        if (alertSetting && hasValidAccount && (mentionSetting || timelineUpdateSetting)) {
            startTimerTask();
        } else {
            stopTimerTask();
        }
    }

    private boolean hasValidAccount() {
        final GshockplusApplicationBase application = ((GshockplusApplicationBase) mGattClientService
                .getApplication());
        final List<TwitterAccountInfo> accountList = application.getDBHelper()
                .getTwitterAccountInfos();
        // A null list counts as no account.
        return accountList != null && accountList.size() > 0;
    }

    /** Starts timer schedule to check the new tweets. */
    private void startTimerTask() {
        Log.d(Log.Tag.OTHER, "TwitterAlertServer: #startTimerTask");
        // Creates background thread:
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(WORK_THREAD_NAME);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        // When a task already exists, this call does nothing, so repeated setting changes never
        // schedule twice.
        if (mAlertTimeTask == null) {
            mAlertTimeTask = new AlertTimerTask();
            // Schedule timer task:
            final long repeatInterval = TimeUnit.MINUTES.toMillis(
                    GshockplusPrefs.getInterval(mGattClientService,
                            "twitter_time_interval"));
            Log.d(Log.Tag.OTHER, TAG + "start new timer task. time: " + repeatInterval);
            // The same name must be used in stopTimerTask to cancel this schedule.
            mGattClientService.schedule("private/twitter", mAlertTimeTask, repeatInterval,
                    repeatInterval);
        }
    }

    /** Checks if new tweets are available or not.*/
    private void checkNewTweet() {
        Log.d(Log.Tag.OTHER, "TwitterAlertServer: #checkNewTweet");
        if (!GshockplusUtil.isNetworkConnected(mGattClientService)) {
            final String msg = mGattClientService.getResources().getString(
                    mGshockplusConfig.mNetworkConnectionErrMessageResId);
            Log.d(Log.Tag.OTHER, TAG + "#checkNewTweet " + msg);
            // Without a network no round starts, so the flag is released here. Otherwise every
            // later tick would be skipped.
            mHasNotified = true;
            return;
        }

        mHasFailed = false;
        final GshockplusApplicationBase application = ((GshockplusApplicationBase) mGattClientService
                .getApplication());
        final List<TwitterAccountInfo> accountList = application.getDBHelper()
                .getTwitterAccountInfos();

        // This does not return. With no accounts the loop runs zero times, and the stored checked
        // time is still updated below.
        if (accountList.size() <= 0) {
            // No account is registered any more.
            stopTimerTask();
        }

        final boolean mentionsSetting = GshockplusPrefs.getSnsMentionSetting(
                mGattClientService, "twitter_mention_setting");
        final boolean timelineUpdateSetting = GshockplusPrefs.getSnsTimelineUpdateSetting(
                mGattClientService, "twitter_timeline_update_setting");
        final GshockplusApplicationBase gshockplusApplicationBase
            = (GshockplusApplicationBase) mGattClientService.getApplication();
        final GshockplusConfig config = gshockplusApplicationBase.getConfig();
        final String consumerKey = gshockplusApplicationBase.getString(
                config.mTwitterConsumerKeyResId);
        final String consumerSecret = gshockplusApplicationBase.getString(
                config.mTwitterConsumerSecretResId);
        Twitter twitter;
        // Each account queues up to two check tasks on the work thread. The first task that finds
        // a newer tweet ends the round for all the rest.
        for (int i = 0; i < accountList.size(); i++) {
            final TwitterAccountInfo accInfo = accountList.get(i);

            // Checks for which account.
            final String accountName = accInfo.getUserName();
            Log.d(Log.Tag.OTHER, TAG + "Account name: " + accountName);

            Log.d(Log.Tag.OTHER, TAG + "mHasNotified: " + mHasNotified);
            if (mHasNotified) {
                // A new tweet has already been notified.
                return;
            }
            twitter = GshockplusUtil.getTwitterInstance(accInfo.getAccessToken(),
                    accInfo.getAccessTokenSecret(), consumerKey, consumerSecret);

            if (mentionsSetting) {
                // Checks mention data:
                getNewTweets(twitter, TweetType.TYPE_MENTIONS);
            }
            if (timelineUpdateSetting) {
                // Checks timeline updates
                getNewTweets(twitter, TweetType.TYPE_TIMELINE);
            }
        }
        // This is posted after all check tasks on the same looper, so it runs only after every one
        // of them. It stores the time only if none of them found a new tweet.
        storeCheckedTime();
    }

    /**
     * Check for the new tweet
     *
     * @param twitter User's twitter from twitter4j
     * @param aTweetType to check a tweet type: Mentions or TimelineUpdate
     */
    private void getNewTweets(Twitter twitter, TweetType aTweetType) {
        Log.d(Log.Tag.OTHER, TAG + "#getNewTweets aTweetType: " + aTweetType);
        mCheckTweetTask = new CheckNewTweet(twitter, aTweetType);
        // Posts on handler:
        mHandler.post(mCheckTweetTask);
    }

    /** Posts a task on the handler which stores the checked time, if no new tweet was found. */
    private void storeCheckedTime() {
        mHandler.post(new Runnable() {
            public void run() {
                Log.d(Log.Tag.OTHER, TAG + "#storeCheckedTime #run ");
                if (mHasNotified) {
                    // A new tweet has already been notified.
                    return;
                }
                if (mHasFailed) {
                    // A request failed: the round ends without storing the checked time.
                    mHasNotified = true;
                    return;
                }
                storeTime();
            }
        });
    }

    private void storeTime() {
        // This closes the round.
        mHasNotified = true;
        // Remove the pending check task:
        mHandler.removeCallbacks(mCheckTweetTask);
        // Store latest checked time:
        final long checkedTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        GshockplusPrefs.setTweetsCheckedAtTime(mGattClientService, checkedTime);
        Log.d(Log.Tag.OTHER, TAG + "#storeTime Time: " + checkedTime);
    }

    /** Notifies the watch of a new tweet. */
    private void notifyServer() {
        Log.d(Log.Tag.OTHER, TAG + "#notifyServer");
        if (mGattClientService != null) {
            final RemoteCasioAlertNotificationService alertNotificationService =
                    mGattClientService.getCasioAlertNotificationService();
            if (alertNotificationService == null) {
                // There is no connected watch.
                return;
            }
            // No watch is connected, and the time is already stored. This tweet is therefore not
            // sent on a later round.
            alertNotificationService.writeNewAlert((byte) 13, (byte) 1, TWITTER_STRING);
        }

    }

    private void stopTimerTask() {
        Log.d(Log.Tag.OTHER, "TwitterAlertServer: #stopTimeTask");
        if (mAlertTimeTask != null) {
            // mHandler exists only after the work thread has been created.
            if (mHandlerThread != null) {
                mHandler.removeCallbacks(mCheckTweetTask);
            }
            mAlertTimeTask = null;
            mGattClientService.cancel("private/twitter");
        }
    }

    private void stopWorkThread() {
        Log.d(Log.Tag.OTHER, "TwitterAlertServer: #stopWorkThread");
        if (mHandlerThread != null) {
            // The schedule is cancelled before the looper quits, so no later tick posts work to a
            // dead thread.
            stopTimerTask();
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
    }
}
