/*
 * Shows the Twitter alert settings and the list of linked Twitter accounts, and runs the OAuth
 * sign-in that adds an account. Switch changes go straight to GshockplusPrefs, and the account
 * rows are rebuilt from the database each time the adapter is notified. Adding an account fetches
 * a request token in the background, opens the authorization URL in a browser, and expects the
 * browser to come back with an intent whose URI starts with the callback URL. onNewIntent then
 * trades the verifier for an access token and stores it. The mIsLoginInProgress flag and
 * mRequestToken link these steps across the browser round trip and are kept in the instance state
 * while a login is pending.
 */
package com.dradania.gshockplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter setting screen
 */
public class TwitterActivity extends GshockplusActivityBase {

    /**
     * Bundle keys under which onSaveInstanceState keeps the pending-login flag and the request
     * token, so that onCreate can restore them when the activity is recreated during sign-in.
     */
    private static final String KEY_IS_LOGIN_IN_PROGRESS = "key_is_login_in_progress";
    private static final String KEY_REQUEST_TOKEN = "key_request_token";
    /** Intent call back  */
    private static final String CALLBACK_URL = "oauth://gshockplus_twitter";
    /**
     * Query parameter names read from the callback URI: the verifier that is exchanged for an
     * access token, and the parameter whose presence marks a refused authorization.
     */
    private static final String SUB_KEY_OAUTH_VERIFIER = "oauth_verifier";
    private static final String SUB_KEY_OAUTH_DENIED = "denied";
    /** The intent request code of select the message of incoming time interval. */
    private static final int REQUEST_CODE_INTERVAL = 0;
    /** The intent request code of select the message of SNS account. */
    private static final int REQUEST_CODE_ACCOUNT = 1;

    /** The log tag name */
    private static final String TAG = "TwitterAlertActivity: ";
    /**
     * Milliseconds after which mTimeOutRun closes the progress dialog even if the background task
     * has not finished.
     */
    private static final int LOADING_TIMEOUT = 20000;

    /** The adapter for account list. */
    private AccountListAdapter mAccountListAdapter;

    /** Instance of progress dialog */
    private ProgressDialog mProgressDialog = null;
    /** Instance of handler use for callback */
    private final Handler mHandler = new Handler();
    /** Instance of Request Token */
    private RequestToken mRequestToken;
    /** A flag of login Twitter screen is processing.  */
    private boolean mIsLoginInProgress = false;
    /** Consumer Key for Twitter Auth */
    private String mConsumerKey;
    /** Consumer Secret for Twitter Auth  */
    private String mConsumerSecret;

    /**
     * Standard constructor.
     */
    public TwitterActivity() {
        super(ScreenType.TWITTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_twittter);

        // If intent that has call back URL from twitter or other think, Back to TopActivity
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            // A launch that carries the callback URI is sent back to TopActivity, because sign-in
            // results are processed only in onNewIntent and a fresh instance has no pending
            // request token to pair with the verifier.
            if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
                startTopActivity();
                finish();
            }
        }

        // Restore data from Bundle
        if (savedInstanceState != null) {
            // Restores the request token and flag saved by onSaveInstanceState. Both are saved
            // only while a login is pending; otherwise the keys are absent and the values fall
            // back to null and false.
            mRequestToken = (RequestToken)savedInstanceState.getSerializable(KEY_REQUEST_TOKEN);
            mIsLoginInProgress = savedInstanceState.getBoolean(KEY_IS_LOGIN_IN_PROGRESS);
        }

        // Load Keys
        mConsumerKey = getString(R.string.tw_consumer_key);
        mConsumerSecret = getString(R.string.tw_consumer_secret);

        // Setup UI
        Switch switchTwitterAlert = (Switch)findViewById(R.id.switch_twitter_setting);
        // Each switch is set from its stored preference before its listener is attached, so the
        // initial setChecked does not write the preference back.
        boolean isTwitterAlertOn = GshockplusPrefs.getSnsAlertSetting(this, "twitter_alert_setting");
        switchTwitterAlert.setChecked(isTwitterAlertOn);
        switchTwitterAlert.setOnCheckedChangeListener(mOnCheckedChangeListener);

        Switch switchTwitterMention = (Switch)findViewById(R.id.switch_twitter_mention);
        boolean isTwitterMentionOn = GshockplusPrefs.getSnsMentionSetting(this, "twitter_mention_setting");
        switchTwitterMention.setChecked(isTwitterMentionOn);
        switchTwitterMention.setOnCheckedChangeListener(mOnCheckedChangeListener);

        Switch switchTwitterTimelineUpdate = (Switch)findViewById(R.id.switch_twitter_timeline_update);
        boolean isTwitterTimelineUpdateOn = GshockplusPrefs.getSnsTimelineUpdateSetting(this, "twitter_timeline_update_setting");
        switchTwitterTimelineUpdate.setChecked(isTwitterTimelineUpdateOn);
        switchTwitterTimelineUpdate.setOnCheckedChangeListener(mOnCheckedChangeListener);

        findViewById(R.id.layout_interval).setOnClickListener(mOnClickListener);
        setIntervalText();

        // The option rows are visible only while the alert switch is on, and
        // mOnCheckedChangeListener keeps them in step when the switch changes.
        findViewById(R.id.layout_option).setVisibility(isTwitterAlertOn ? View.VISIBLE : View.GONE);

        LinearLayout layoutAccounts = (LinearLayout)findViewById(R.id.layout_accounts);
        // The adapter reads the account names from the database in its constructor, and
        // notifyDataSetChanged builds the first set of rows.
        mAccountListAdapter = new AccountListAdapter(layoutAccounts);
        mAccountListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // When no login is pending, the intent is not processed and the flag is set instead. A
        // callback that arrives after addTwitterAccount set the flag reaches the else branch,
        // because Android delivers onNewIntent before onResume clears the flag.
        if (!mIsLoginInProgress) {
            mIsLoginInProgress = true;
            // Avoid unnecessary processing
        } else {
            setIntent(intent);
            // A Twitter instance built without a user token. The exchange depends on
            // mRequestToken, which is set by addTwitterAccount or restored from the saved state.
            final Twitter twitter = GshockplusUtil.getTwitterInstance(null,
                null, mConsumerKey, mConsumerSecret);
            final GshockplusDBHelper dbHelper = ((GshockplusApplication)getApplication())
                .getDBHelper();
            Uri uri = intent.getData();
            if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
                final String verifier = uri.getQueryParameter(SUB_KEY_OAUTH_VERIFIER);
                String denied = uri.getQueryParameter(SUB_KEY_OAUTH_DENIED);
                Log.d(Tag.OTHER, TAG + "#onCreate verifier: " + verifier);
                // The token exchange runs only when the callback has no denied parameter and does
                // carry a verifier. With neither parameter present, the else branch shows the
                // authorization error; a callback with a denied parameter leaves the screen
                // unchanged.
                if (denied == null)
                    if (denied != null || verifier != null) {
                        // Exchanges the verifier on a worker thread. It returns null on success or
                        // an error text on TwitterException, and onPostExecute uses that to choose
                        // between rebuilding the account list and showing the error dialog.
                        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                            private String mMessage = null;

                            @Override
                            protected String doInBackground(Void... params) {

                                try {

                                    AccessToken accessToken = twitter
                                        .getOAuthAccessToken(mRequestToken, verifier);

                                    // A new user id is inserted with its token pair. A known id
                                    // keeps its stored tokens and has only its screen name
                                    // updated, and only when the name differs.
                                    if (accessToken != null) {
                                        TwitterAccountInfo accountInfo = dbHelper
                                            .getTwitterAccountInfo(accessToken.getUserId());
                                        String userName = accessToken.getScreenName();
                                        if (accountInfo == null) {
                                            accountInfo = new TwitterAccountInfo();
                                            accountInfo.setUserId(accessToken.getUserId());
                                            accountInfo.setUserName(userName);
                                            accountInfo.setAccessToken(accessToken.getToken());
                                            accountInfo
                                                .setAccessTokenSecret(accessToken.getTokenSecret());
                                            dbHelper.addTwitterAccount(accountInfo);
                                        } else {
                                            if (!accountInfo.getUserName().equals(userName)) {
                                                dbHelper.updateTwitterAccountName(
                                                    accountInfo.getUserId(), userName);
                                            }
                                            Log.d(Tag.OTHER, TAG
                                                + "getOAuthAccessToken: "
                                                + "This twitter account is already existing.");
                                        }
                                    }
                                } catch (TwitterException te) {
                                    int errorCode = te.getErrorCode();
                                    mMessage = TAG + "OAuth Callback \n Err codd: "
                                        + String.valueOf(errorCode);

                                    Log.w(Tag.OTHER, TAG + "OAuth Callback \n Err msg: "
                                        + te.getMessage(), te.getCause());
                                }

                                return mMessage;
                            }

                            @Override
                            protected void onPostExecute(String message) {

                                if (message == null) {
                                    // Update UI for add twitter account
                                    mAccountListAdapter.notifyDataSetChanged();
                                } else {
                                    Log.w(Tag.OTHER, TAG + message);
                                    showErrorDailog(R.string.auther_err_message);
                                }
                                closeProgressDialog();
                            }
                        };
                        // The dialog is shown before execute, so it is already open when
                        // onPostExecute closes it; showing it also schedules the timeout.
                        showProgressDialog();
                        task.execute();
                    } else {
                        showErrorDailog(R.string.auther_err_message);
                    }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag.OTHER, TAG + "#onResume ");
        // If login screen is closed by BACK key, back to TopActivity
        if (mIsLoginInProgress) {
            // The flag is cleared on the first resume after a login attempt, whether the callback
            // arrived or the user came back with BACK, so the add row accepts taps again.
            mIsLoginInProgress = false;

            GattClientService gattClient = getGattClientService();
            if (gattClient != null) {
                // Returns to TopActivity when no device is connected. If the GATT service is not
                // available here, the screen stays open.
                if (gattClient.getConnectionDevice() == null
                    || gattClient.getConnectionState() == GattClientService.ConnectionState.DISCONNECTED) {
                    // Twitter Login Activity back to TopActivity when Device is disconnected
                    Log.d(Tag.OTHER, TAG + "#onResume No connected device! ");
                    startTopActivity();
                    finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister Runnable
        mHandler.removeCallbacks(mTimeOutRun);
        closeProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is saved only during a login, so that a recreated activity can still finish the
        // token exchange with the same request token.
        if (mIsLoginInProgress) {
            outState.putSerializable(KEY_REQUEST_TOKEN, mRequestToken);
            outState.putBoolean(KEY_IS_LOGIN_IN_PROGRESS, mIsLoginInProgress);
        }
    }


    /**
     * Start Top Activity
     */
    private void startTopActivity() {
        Intent intentData = new Intent(TwitterActivity.this, TopActivity.class);
        // CLEAR_TOP brings back an existing TopActivity and finishes the screens above it, instead
        // of stacking a new copy.
        intentData.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityUnMultiple(intentData);
    }

    /**
     * Add Twitter account
     */
    private void addTwitterAccount() {

        // Without a network the login is not started and the flag is left unchanged, so the add
        // row can be tapped again.
        if (!GshockplusUtil.isNetworkConnected(this)) {
            showErrorDailog(R.string.network_connection_err_message);
            Log.d(Tag.OTHER, TAG + "#addTwitterAccount "
                + getResources().getString(
                    R.string.network_connection_err_message));
            return;
        }

        // Set before the request so that the add row ignores further taps and the next onNewIntent
        // treats a callback as a login result.
        mIsLoginInProgress = true;

        final Twitter twitter = GshockplusUtil.getTwitterInstance(null, null,
            mConsumerKey, mConsumerSecret);
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                try {
                    // The request token is stored on the activity so that onNewIntent can pair it
                    // with the verifier. The callback URL is where Twitter redirects after
                    // authorization.
                    TwitterActivity.this.mRequestToken = twitter
                        .getOAuthRequestToken(CALLBACK_URL);
                    return TwitterActivity.this.mRequestToken.getAuthorizationURL();

                } catch (TwitterException te) {
                    if (te.getCause() != null) {
                        Log.w(Tag.OTHER, TAG + "#addTwitterAccount \n" + " err class name: "
                            + te.getCause().getClass().getSimpleName());
                    }
                    Log.w(Tag.OTHER, TAG + "#addTwitterAccount \n" + " err codd: "
                        + te.getErrorCode() + "\n err msg: " + te.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {

                // On failure the flag is cleared so the user can retry. On success the flag stays
                // set while the browser is open.
                if (url == null) {
                    showErrorDailog(R.string.auther_err_message);
                    if (mIsLoginInProgress) {
                        mIsLoginInProgress = false;
                    }
                } else {
                    // To Twitter login screen and user finish
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Opens the authorization page in a browser; the result comes back as an
                    // intent whose URI starts with CALLBACK_URL.
                    startActivityUnMultiple(intent);
                }
                closeProgressDialog();
            }
        };
        showProgressDialog();
        task.execute();
    }

    /**
     * Show progress dialog
     */
    private void showProgressDialog() {
        Log.d(Tag.OTHER, TAG + "#showProgressDialog");

        // An existing dialog is reused. Each call also posts another timeout runnable that closes
        // the dialog after LOADING_TIMEOUT milliseconds.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.waiting));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        mHandler.postDelayed(mTimeOutRun, LOADING_TIMEOUT);
    }

    /**
     * Close progress dialog
     */
    private void closeProgressDialog() {
        Log.d(Tag.OTHER, TAG + "#closeProgressDialog");
        // Does nothing when no dialog is open, so both the timeout and onPostExecute can call it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     *
     * Show error dialog
     *
     * @param msgId the message resource id
     */
    private void showErrorDailog(int msgId) {
        showDialog(msgId, false, 0);
    }

    /**
     * Start interval setting activity.
     */
    private void startIntervalActivity() {
        Intent intent = new Intent(this, IntervalActivity.class);
        // The extra names the preference key that IntervalActivity edits; setIntervalText reads
        // the same key back when the result returns.
        intent.putExtra("extra_interval_pref_key", "twitter_time_interval");
        startActivityForResultUnMultiple(intent, REQUEST_CODE_INTERVAL);
    }

    /**
     * Start account settings activity.
     *
     * @param targetAccountName The name of target account.
     */
    private void startSnsAccountActivity(String targetAccountName) {
        Intent intent = new Intent(this, SnsAccountActivity.class);
        // Opens the account screen for one account name. A RESULT_OK reply rebuilds the list in
        // onActivityResult.
        intent.putExtra("sns_type", SnsAccountActivity.SnsType.TYPE_TWITTER);
        intent.putExtra("account_name", targetAccountName);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The interval text is refreshed whatever the result code, while the account list is
        // rebuilt only on RESULT_OK.
        if (requestCode == REQUEST_CODE_INTERVAL) {
            // Set interval text
            setIntervalText();
        } else if (requestCode == REQUEST_CODE_ACCOUNT) {
            if (RESULT_OK == resultCode) {
                // Update UI for delete twitter account
                mAccountListAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set interval text
     */
    private void setIntervalText() {
        // Reads the same key that startIntervalActivity passes to IntervalActivity, and formats it
        // with IntervalActivity.getIntervalStr.
        int interval = GshockplusPrefs.getInterval(this, "twitter_time_interval");
        String intervalText = IntervalActivity.getIntervalStr(this, interval);
        ((TextView) findViewById(R.id.text_interval_value)).setText(intervalText);
    }

    /**
     * Adapter of Twitter account list
     */
    private class AccountListAdapter {
        /**
         * Builds the account rows straight into a LinearLayout, with no ListView behind it, and
         * every refresh inflates new views for all rows.
         */
        private final  LayoutInflater mInflater;
        private final LinearLayout mAccountsView;
        private final GshockplusDBHelper mDbHelper;
        private List<String> mAccountNames;
        /**
         * Limit read from resources: once this many accounts are stored, the add row is no longer
         * shown.
         */
        private final int mMaxNumOfTwitterAccounts;

        public AccountListAdapter(LinearLayout accountsView) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAccountsView = accountsView;
            mDbHelper = ((GshockplusApplication) getApplication()).getDBHelper();
            mAccountNames = mDbHelper.getTwitterAccountNames();
            mMaxNumOfTwitterAccounts = getResources()
                .getInteger(R.integer.max_twitter_account_size);
        }

        public void notifyDataSetChanged() {
            // Update account names according to DB
            mAccountNames = mDbHelper.getTwitterAccountNames();

            // All rows are removed and rebuilt, and each row, including the add row, is followed
            // by a divider view.
            mAccountsView.removeAllViews();
            for (int i = 0; i < getCount(); i++) {
                View itemView = getView(i);
                mAccountsView.addView(itemView);
                View borderView = getBorderView();
                mAccountsView.addView(borderView);
            }

            // Requests a layout pass on the whole content view so that the resized account list is
            // measured again.
            findViewById(android.R.id.content).requestLayout();
        }

        /**
         * The row count is the number of stored names plus one add row while fewer than the
         * maximum exist. With a maximum of 3, two names give 3 rows with the last as the add row,
         * and three names give 3 rows with no add row.
         */
        public int getCount() {
            int count = mAccountNames.size();
            if (count < mMaxNumOfTwitterAccounts) {
                ++count;
            }
            return count;
        }

        public View getView(int position) {
            View itemView = mInflater.inflate(R.layout.sns_account_item, null);
            TextView accountNameView = (TextView) itemView.findViewById(R.id.text_account_name);
            // Positions below the name count are account rows; the one position after them is the
            // add row.
            if (position < mAccountNames.size()) {
                String accountName = mAccountNames.get(position);
                accountNameView.setText(accountName);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is read back from the clicked row's text, so the click opens
                        // the account that the row shows.
                        TextView accountNameView = (TextView) view.findViewById(R.id.text_account_name);
                        String accountName = accountNameView.getText().toString();
                        startSnsAccountActivity(accountName);
                    }

                });
            } else {
                accountNameView.setText(R.string.add_account);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while a login is in progress, so only one request token
                        // is fetched at a time.
                        if (!mIsLoginInProgress)
                            addTwitterAccount();
                    }
                });
            }
            return itemView;
        }

        public View getBorderView() {
            return mInflater.inflate(R.layout.divider, null);
        }
    }

    /**
     * OnClick listener
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Only the interval row uses this listener; any other id is ignored.
            switch (v.getId()) {
                case R.id.layout_interval:
                    startIntervalActivity();
                    break;
            }
        }
    };

    /** Listener of Switch check changed event. */
    private final OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            Log.d(Tag.USER, "onCheckedChanged " + button + ", " + isChecked);

            // Each switch writes its own preference key, and the alert switch also shows or hides
            // the option rows.
            switch (button.getId()) {
                case R.id.switch_twitter_setting:
                    GshockplusPrefs.setSnsAlertSetting(TwitterActivity.this, isChecked,
                        "twitter_alert_setting");
                    findViewById(R.id.layout_option).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    break;

                case R.id.switch_twitter_mention:
                    GshockplusPrefs.setSnsMentionSetting(TwitterActivity.this, isChecked,
                        "twitter_mention_setting");
                    break;

                case R.id.switch_twitter_timeline_update:
                    GshockplusPrefs
                        .setSnsTimelineUpdateSetting(TwitterActivity.this, isChecked,
                            "twitter_timeline_update_setting");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Closes the progress dialog when loading times out.
     */
    private final Runnable mTimeOutRun = new Runnable() {

        @Override
        public void run() {
            // Only the dialog is closed. The background task keeps running, and its onPostExecute
            // still runs when it finishes.
            closeProgressDialog();
        }
    };
}
