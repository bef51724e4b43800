/*
 * Polls a Facebook account for new messages and notifications and raises an alert on the connected
 * watch when something newer than the last check arrives. Preference changes, account changes and
 * the finish of device configuration all go through checkFacebookSettings, which starts or stops a
 * repeating task scheduled on the GATT client service. Each tick marks a check as running, opens a
 * session if needed, then posts the blocking Graph requests and a finishing step onto one worker
 * HandlerThread, so they run in that order. The volatile mHasNotified flag is shared by all these
 * threads: false while a check is running, true when idle.
 */
package com.dradania.gshockplus.sns;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dradania.gshockplus.application.FacebookAccountInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockplus.util.SnsAccountObserver;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlertServer implements IGshockplusServer {
    private static final String TAG = "FacebookAlertServer: ";

    private static final String FACEBOOK_STRING = "Facebook";

    /**
     * True means no check is running. A tick sets it false. storeTime, a request error, a missing
     * network and closeSession set it back to true. Pending steps test it so they stop once an
     * alert has been sent.
     */
    private volatile boolean mHasNotified = true;
    private AlertTimerTask mAlertTimeTask = null;

    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private CheckFbNewInfo mCheckFacebookTask = null;

    private Session mSession = null;
    private FacebookAccountInfo mAccount = null;

    private final GshockplusConfig mGshockplusConfig;
    private final GattClientService mGattClientService;

    private static final String WORK_THREAD_NAME = "CheckingNewFbInfo";

    /**
     * Graph API error codes that lead to an account error notification in parseResponse. The two
     * permission bounds are inclusive, so 200 and 299 both count. Any other code is only logged.
     */
    private static final int EC_UNCONFIRMED_USER = 464;
    private static final int EC_PASSWORD_CHANGED = 460;
    private static final int EC_EXPIRED = 463;
    private static final int EC_INVALID_TOKEN = 190;
    private static final int EC_PERMISSION_LOWER = 200;
    private static final int EC_PERMISSION_UPPER = 299;
    private static final int EC_PERMISSION_DENIED = 10;

    private static final String GRAPH_PATH_INBOX = "v2.2/me/inbox";
    private static final String GRAPH_PATH_NOTIFICATIONS = "v2.2/me/notifications";

    private static final int LIMIT_COUNT = 1;

    private static final String FIELDS = "fields";
    private static final String LIMIT = "limit";

    private static final String CREATED_TIME = "created_time";
    private static final String COMMENTS = "comments";
    private static final String UNREAD = "unread";

    /**
     * Joins to "unread,comments.fields(created_time, message, from)", so each inbox thread returns
     * its unread count and the time, text and sender of its comments.
     */
    private static final String INBOX_REQUEST_FIELDS = TextUtils.join(",", new String[] { UNREAD,
            COMMENTS + "." + FIELDS + "(" + CREATED_TIME + ", " + "message" + ", " + "from" + ")" });

    private static final String SUMMARY = "summary";
    private static final String UNSEEN_COUNT = "unseen_count";
    private static final String UPDATED_TIME = "updated_time";

    private static final String DATA = "data";
    private static final String FROM = "from";
    private static final String ID = "id";

    /**
     * Pattern for the Graph created_time and updated_time strings. The trailing z parses the zone
     * part, so timestamps compare as absolute instants against the stored check time.
     */
    private static final String DATA_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";

    /**
     * Both listeners are registered here and removed only in close, so an instance stays reactive
     * until close is called.
     */
    public FacebookAlertServer(GattClientService gattClientService) {
        mGattClientService = gattClientService;
        mGshockplusConfig = ((GshockplusApplicationBase) mGattClientService.getApplication()).getConfig();
        GshockplusPrefs.getSharedPreferences(mGattClientService)
                .registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper()
                .registerSnsContentObserver(mContentObserver);
        Settings.setPlatformCompatibilityEnabled(true);
    }

    /**
     * Synchronized because the preference listener, the account observer and
     * onFinishedConfiguration can each call it.
     */
    private synchronized void checkFacebookSettings() {
        Log.d(Tag.OTHER, TAG + "#checkFacebookSettings");
        boolean isFacebookNotifyOn = GshockplusPrefs.getSnsAlertSetting(mGattClientService,
                "facebook_alert_setting");
        boolean isFacebookMsgOn = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_message_setting");
        boolean isFacebookBroadOn = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_notification_setting");

        boolean validityState = hasValidAccount();

        // Polling runs only when the master alert switch is on, at least one account is stored,
        // and at least one of the message or notification switches is on.
        if (isFacebookNotifyOn && validityState && (isFacebookMsgOn || isFacebookBroadOn)) {
            startTimerTask();
        } else {
            // The session is closed only when no account remains. If a switch was merely turned
            // off, the session stays open for later reuse.
            if (!validityState) {
                closeSession();
            }
            stopTimerTask();
        }
    }

    /**
     * A null list from the database counts the same as an empty one.
     */
    private boolean hasValidAccount() {
        final List<FacebookAccountInfo> accounts = ((GshockplusApplicationBase) mGattClientService.getApplication())
                .getDBHelper().getFacebookAccountInfos();
        return accounts != null && accounts.size() > 0;
    }

    /**
     * Needs mAccount to be set first, as checkNewInfo does. The session opens with the stored
     * token and expiry, and its state changes go to mCallBack, which starts the fetch once the
     * session is open.
     */
    private void createSession() {
        Log.d(Tag.OTHER, TAG + "#createSession");
        final Date expirationTime = TimeCorrectInfo.getCommonDate(mAccount.getExpireTime());
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(mAccount.getAccessToken(), expirationTime,
                null, AccessTokenSource.WEB_VIEW, null);
        mSession = Session.openActiveSessionWithAccessToken(mGattClientService, accessToken, mCallBack);
    }

    /**
     * Resets the busy flag so the next tick can start a fresh check.
     */
    private void closeSession() {
        Log.d(Tag.OTHER, TAG + "#closeSession");
        if (!mHasNotified) {
            mHasNotified = true;
        }
        // The callback is removed before closing so this session no longer reports to mCallBack.
        if (mSession != null && mSession.isOpened()) {
            mSession.removeCallback(mCallBack);
            mSession.closeAndClearTokenInformation();
        }
    }

    /**
     * The worker thread and the repeating task are each created only when absent, so repeated
     * calls do not stack threads or schedules.
     */
    private void startTimerTask() {
        Log.d(Tag.OTHER, TAG + "#startTimerTask");
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(WORK_THREAD_NAME);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        if (mAlertTimeTask == null) {
            mAlertTimeTask = new AlertTimerTask();
            // The stored interval is in minutes. For example, 5 becomes 300000 ms, used as both
            // the first delay and the period.
            final long intervalTime = TimeUnit.MINUTES.toMillis(GshockplusPrefs
                    .getInterval(mGattClientService, "facebook_interval"));
            Log.d(Tag.OTHER, TAG + "Start new timer task. time: " + intervalTime);
            // The key "private/facebook" must match the one in stopTimerTask's cancel call, or the
            // schedule cannot be cancelled.
            mGattClientService.schedule("private/facebook", mAlertTimeTask, intervalTime, intervalTime);
        }
    }

    /**
     * Runs on each scheduled tick and moves the work onto the thread that created this task.
     */
    private class AlertTimerTask implements Runnable {
        /**
         * Created with no Looper argument, so it binds to the Looper of the thread that constructs
         * the task, which is the thread calling startTimerTask.
         */
        private final Handler mTimerTaskHandler = new Handler();

        public AlertTimerTask() {
            // NOP
        }

        @Override
        public void run() {
            mTimerTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag.OTHER, TAG + "Start Timer Task.");
                    // Setting the flag to false before the check means that a tick arriving while
                    // a check is still running sees false and is skipped.
                    if (mHasNotified) {
                        mHasNotified = false;
                        checkNewInfo();
                    } else {
                        Log.d(Tag.OTHER, TAG + "It's running now. Skip!");
                    }
                }
            });
        }
    }

    /**
     * Worker-thread step that performs the blocking network requests for mAccount.
     */
    private class CheckFbNewInfo implements Runnable {
        public CheckFbNewInfo() {
            // NOP
        }

        @Override
        public void run() {
            Log.d(Tag.OTHER, TAG + "#CheckFbNewInfo #run");
            Log.d(Tag.OTHER, TAG + "mHasNotified: " + mHasNotified);
            // Returns early when an alert or error already ended this check before the posted task
            // got to run.
            if (mHasNotified) {
                return;
            }
            sendRequests(mAccount);
        }
    }

    /**
     * Runs on the timer handler thread.
     */
    private void checkNewInfo() {
        Log.d(Tag.OTHER, TAG + "#checkNewInfo");

        // With no network the flag goes back to idle, so the next tick tries again.
        if (!GshockplusUtil.isNetworkConnected(mGattClientService)) {
            final String message = TAG + "#checkNewInfo "
                    + mGattClientService.getResources().getString(mGshockplusConfig.mNetworkConnectionErrMessageResId);
            Log.d(Tag.OTHER, message);
            mHasNotified = true;
            return;
        }

        List<FacebookAccountInfo> accounts = ((GshockplusApplicationBase) mGattClientService.getApplication())
                .getDBHelper().getFacebookAccountInfos();

        // The timer is stopped when no account is stored, and the loop below then does nothing.
        if (accounts.size() <= 0) {
            stopTimerTask();
        }

        for (int i = 0; i < accounts.size(); i++) {
            FacebookAccountInfo accountInfo = accounts.get(i);
            final String accountName = accountInfo.getUserName();
            Log.d(Tag.OTHER, TAG + "Account name: " + accountName);
            // Stops visiting further accounts once the check has already finished.
            if (mHasNotified) {
                break;
            }
            mAccount = accountInfo;
            mSession = Session.getActiveSession();
            // Without an open session the fetch cannot start here. createSession hands it to
            // mCallBack after the session opens, and the loop ends.
            if (mSession == null || mSession.getState().isClosed()) {
                createSession();
                break;
            }
            // The fetch task and the finishing step are posted to the same single worker thread,
            // so the finishing step runs after the requests complete.
            getNewInfos();
            finishCheckingTask();
        }
    }

    private void getNewInfos() {
        Log.d(Tag.OTHER, TAG + "#getNewInfos");
        mCheckFacebookTask = new CheckFbNewInfo();
        mHandler.post(mCheckFacebookTask);
    }

    /**
     * Runs on the worker thread. executeAndWait blocks it, so requests go out one after another,
     * inbox first when both switches are on.
     */
    private void sendRequests(final FacebookAccountInfo accountInfo) {
        Log.d(Tag.OTHER, TAG + "#sendRequests");

        boolean fbMsgEnabled = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_message_setting");
        boolean fbBroadEnabled = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_notification_setting");

        List<String> pathList = new ArrayList<String>();
        if (fbMsgEnabled) {
            pathList.add(GRAPH_PATH_INBOX);
        }
        if (fbBroadEnabled) {
            pathList.add(GRAPH_PATH_NOTIFICATIONS);
        }

        Bundle params = new Bundle();
        for (String path : pathList) {
            // Graph paths are requested with the session's token.
            final Request request = new Request(mSession, path, null, null, null);
            params.clear();
            // Only the newest item is requested. The inbox also asks for the thread fields in
            // INBOX_REQUEST_FIELDS.
            params.putInt(LIMIT, LIMIT_COUNT);
            if (GRAPH_PATH_INBOX.equals(path)) {
                params.putString(FIELDS, INBOX_REQUEST_FIELDS);
            }
            request.setParameters(params);
            // Skips the notifications request when the inbox response has already sent an alert or
            // hit an error.
            if (!mHasNotified) {
                parseResponse(Request.executeAndWait(request), path);
            }
        }
    }

    /**
     * Sends inbox responses to parseMessages and other paths to the summary check. Responses with
     * no graph object are ignored.
     */
    private void parseResponse(final Response response, final String path) {
        Log.d(Tag.OTHER, TAG + "\n *request: "
                + path + ",\n #Response:--- "
                + response.toString());

        FacebookRequestError error = response.getError();

        // Any error ends the check by marking it idle, so no later request or finishing step
        // stores the time.
        if (error != null) {
            mHasNotified = true;

            int errorCode = error.getErrorCode();
            // For example, code 463 or 250 triggers the account error notification for this user,
            // while code 1 is only logged.
            if (errorCode == EC_PASSWORD_CHANGED || errorCode == EC_EXPIRED || errorCode == EC_UNCONFIRMED_USER
                    || errorCode == EC_INVALID_TOKEN || errorCode == EC_PERMISSION_DENIED
                    || (errorCode >= EC_PERMISSION_LOWER && errorCode <= EC_PERMISSION_UPPER)) {
                GshockplusUtil.sendSnsErrNotification(mGattClientService.getApplicationContext(),
                        mAccount.getUserName(),
                        mGshockplusConfig);
            }
            Log.w(Tag.OTHER, TAG + "#sendRequests err String: " + error.toString());
            Log.w(Tag.OTHER, TAG + "#sendRequests getException: " + error.getException());
            return;
        }

        GraphObject data = response.getGraphObject();
        if (data != null) {
            Log.d(Tag.OTHER, TAG + path + ":\n " + data.getInnerJSONObject());
        } else {
            return;
        }

        if (GRAPH_PATH_INBOX.equals(path)) {
            parseMessages(data);
        } else {
            try {
                // getJSONObject throws when there is no summary, and the catch below only logs
                // that case.
                JSONObject summaryJsonObject = data.getInnerJSONObject().getJSONObject(SUMMARY);
                if (summaryJsonObject != null && summaryJsonObject.length() > 0) {
                    Log.d(Tag.OTHER, TAG + "summary:\n " + summaryJsonObject.toString(2));
                    parseSummaryObject(summaryJsonObject, path);
                }
            } catch (JSONException e) {
                Log.w(Tag.OTHER, TAG + e.getMessage());
            }
        }
    }

    /**
     * Alerts when the notifications summary reports unseen items updated after the last stored
     * check time.
     */
    private void parseSummaryObject(final JSONObject summaryObject, final String path) {
        Log.d(Tag.OTHER, TAG + "#parseSummaryObject");
        if (summaryObject == null || summaryObject.length() <= 0) {
            return;
        }

        try {

            Date latestCheckedTime = TimeCorrectInfo
                    .getCommonDate(GshockplusPrefs.getFbCheckedAtTime(mGattClientService));

            Log.d(Tag.OTHER, TAG + "latestCheckedTime: " + latestCheckedTime.toString());

            final int unreadCount = 0;
            // unseen_count is read only for the notifications path. For any other path the count
            // stays 0, so no alert is raised.
            final int unseenCount = GRAPH_PATH_NOTIFICATIONS.equals(path) ? summaryObject.getInt(UNSEEN_COUNT) : 0;

            Log.d(Tag.OTHER, TAG + " unreadCount: " + String.valueOf(unreadCount)
                    + ", \n" + " unseenCount: " + unseenCount);

            if (unseenCount > 0) {
                final String updatedTime = summaryObject.getString(UPDATED_TIME);
                final SimpleDateFormat mSdfIn = new SimpleDateFormat(DATA_FORMAT, Locale.getDefault());
                final Date notificationTime = mSdfIn.parse(updatedTime);

                if (notificationTime != null) {
                    Log.d(Tag.OTHER, TAG + "updated_time: " + notificationTime.toString());
                    // The time is stored before notifying, which marks the check finished and
                    // prevents a second alert in the same cycle.
                    if (notificationTime.after(latestCheckedTime) && !mHasNotified) {
                        storeTime();
                        notifyServer();
                    }
                }
            }
        } catch (JSONException e) {
            Log.w(Tag.OTHER, TAG + "#parseSummaryObject " + e.getMessage());
        } catch (ParseException e) {
            Log.w(Tag.OTHER, TAG + "#parseSummaryObject " + e.getMessage());
        }
    }

    /**
     * Walks the inbox threads. In a thread with unread messages, it alerts on the first comment
     * newer than the last check that the account user did not send, then stops.
     */
    private void parseMessages(GraphObject data) {
        Log.d(Tag.OTHER, TAG + "#parseMessages");
        try {
            JSONArray messagesList = data.getInnerJSONObject().getJSONArray(DATA);
            for (int i = 0; i < messagesList.length(); i++) {

                JSONObject threadObject = new JSONObject(messagesList.get(i).toString());

                int unreadCount = threadObject.getInt(UNREAD);
                Log.d(Tag.OTHER, TAG + "unreadCount:\n " + unreadCount);

                if (unreadCount > 0) {
                    JSONObject commentsObject = threadObject.getJSONObject(COMMENTS);
                    JSONArray commentsList = commentsObject.getJSONArray(DATA);

                    Date latestCheckedTime = TimeCorrectInfo
                            .getCommonDate(GshockplusPrefs.getFbCheckedAtTime(mGattClientService));

                    Log.d(Tag.OTHER, TAG + "latestCheckedTime: " + latestCheckedTime.toString());

                    // Comments are walked from the last index back to the first.
                    for (int k = commentsList.length() - 1; k >= 0; k--) {
                        JSONObject messageObject = new JSONObject(commentsList.get(k).toString());

                        String createdTime = messageObject.getString(CREATED_TIME);
                        String from = messageObject.getString(FROM);
                        JSONObject fromObject = new JSONObject(from);
                        String id = fromObject.getString(ID);

                        Log.d(Tag.OTHER, TAG + "id:\n " + id);

                        final SimpleDateFormat mSdfIn = new SimpleDateFormat(DATA_FORMAT, Locale.getDefault());
                        final Date msgTime = mSdfIn.parse(createdTime);

                        if (msgTime != null) {
                            Log.d(Tag.OTHER, TAG + "created_time:\n " + msgTime.toString());

                            // The user's own replies are excluded by comparing the sender id with
                            // the stored user id.
                            if (msgTime.after(latestCheckedTime) && !id.equals(mAccount.getUserId())
                                    && !mHasNotified) {
                                storeTime();
                                notifyServer();
                                return;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.w(Tag.OTHER, TAG + "#parseMessages " + e.getMessage());
        } catch (ParseException e) {
            Log.w(Tag.OTHER, TAG + "#parseMessages " + e.getMessage());
        }
    }

    /**
     * Posted after the fetch task on the same thread. If no alert or error has ended the check, it
     * records the check time, so the next check looks for items newer than this one.
     */
    private void finishCheckingTask() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag.OTHER, TAG + "#finishCheckingTask ");
                if (mHasNotified) {
                    // NOP
                } else {
                    storeTime();
                }
            }
        });
    }

    /**
     * Ends the current check. It marks the check idle, drops a fetch task that has not yet run,
     * and saves the corrected current time as the new baseline for the time comparisons.
     */
    private void storeTime() {
        Log.d(Tag.OTHER, TAG + "#storeTime ");
        mHasNotified = true;
        // Removing the task lets a finished check cancel a fetch posted for a later account that
        // has not yet started.
        mHandler.removeCallbacks(mCheckFacebookTask);
        final long nowTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        GshockplusPrefs.setFbCheckedAtTime(mGattClientService, nowTime);
        Log.d(Tag.OTHER, TAG + "#storeTime Time: " + nowTime);
    }

    /**
     * Sends one alert to the watch through the alert notification service. Nothing is sent when
     * the service is unavailable.
     */
    private void notifyServer() {
        Log.d(Tag.OTHER, TAG + "#notifyServer");
        if (mGattClientService != null) {
            RemoteCasioAlertNotificationService ansService = mGattClientService.getCasioAlertNotificationService();
            if (ansService != null) {
                ansService.writeNewAlert((byte) 13, (byte) 1, FACEBOOK_STRING);
            }
        }
    }

    /**
     * When the session opens, this callback starts the same fetch and finishing steps that
     * checkNewInfo posts for a session that is already open.
     */
    private final Session.StatusCallback mCallBack = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                Log.d(Tag.OTHER, TAG + "#mCallBack#call " + exception.getMessage());
            }

            if (session.isOpened()) {
                getNewInfos();
                finishCheckingTask();
            }
        }
    };

    /**
     * Only acts while a timer task exists. It removes a queued fetch from the worker and cancels
     * the schedule, after which startTimerTask can schedule again.
     */
    private void stopTimerTask() {
        Log.d(Tag.OTHER, TAG + "stopTimeTask().");
        if (mAlertTimeTask != null) {
            if (mHandlerThread != null) {
                mHandler.removeCallbacks(mCheckFacebookTask);
            }
            mAlertTimeTask = null;
            mGattClientService.cancel("private/facebook");
        }
    }

    /**
     * The timer is stopped before its Looper quits. With the thread reference cleared, a later
     * startTimerTask creates a new thread and handler.
     */
    private void stopWorkThread() {
        Log.d(Tag.OTHER, TAG + "stopWorkThread()");
        if (mHandlerThread != null) {
            stopTimerTask();
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
    }

    /**
     * Stops polling and the worker thread, closes the session, and then removes both listeners
     * that the constructor registered.
     */
    @Override
    public void close() {
        stopWorkThread();
        closeSession();
        GshockplusPrefs.getSharedPreferences(mGattClientService)
                .unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper()
                .unregisterSnsContentObserver(mContentObserver);
    }

    /**
     * Toggling any of the three Facebook switches re-evaluates whether polling should run.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            if ("facebook_alert_setting".equals(key)
                    || "facebook_message_setting".equals(key)
                    || "facebook_notification_setting".equals(key)) {
                checkFacebookSettings();
            } else if ("facebook_interval".equals(key)) {
                // The timer is stopped first because startTimerTask only schedules when no task
                // exists. Without this, the old interval would stay in effect.
                stopTimerTask();
                checkFacebookSettings();
            }
        }
    };

    /**
     * Account additions or removals re-evaluate polling, which can start the timer, or stop it and
     * close the session when no account remains.
     */
    private final SnsAccountObserver mContentObserver = new SnsAccountObserver("facebook_account") {

        @Override
        public void onAccountChanged() {
            checkFacebookSettings();
        }

    };

    /**
     * Polling is first evaluated once the watch connection has finished configuring.
     */
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType ct) {
        checkFacebookSettings();
    }
}
