/*
 * Shows the Facebook alert settings screen and its account list, and runs the login that adds an
 * account. Switch changes go straight to preferences, while the interval screen and the
 * per-account screen are opened for a result and handled in onActivityResult. Tapping the add row
 * sets mIsLonginInprogress, shows a blocking transparent dialog with a 20 second timeout, and
 * opens a new Session whose login comes back through onActivityResult with
 * REQUEST_CODE_AUTH_ACTIVITY. If the session opened, getAccountInfo asks for the user's id and
 * name, writes or updates the database row, closes the session and calls finishLogin, which clears
 * the flag and closes the dialog. Dialog dismissal is put off to onResume through
 * mCloseDialogOnForeground when the activity is not in the foreground.
 */
package com.dradania.gshockplus.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.FacebookAccountInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

/**
 * Activity to manage alert settings for Facebook.<br/>
 * Allows a user to
 * <ul>
 * <li>turn on/off the alert</li>
 * <li>set alert to respond to notifications</li>
 * <li>set alert to respond to messages</li>
 * <li>set the activity check interval</li>
 * <li>manage more than one Facebook account</li>
 * </ul>
 */
public class FacebookActivity extends GshockplusActivityBase {

    /** Log prefix */
    private static final String           TAG                       = "FacebookAlertActivity: ";

    /** Request code for login */
    private static final int              REQUEST_CODE_AUTH_ACTIVITY    = 3;
    /** Request code for interval setting activity */
    private static final int              REQUEST_CODE_INTERVAL     = 1;
    /** Request code for account setting activity */
    private static final int              REQUEST_CODE_ACCOUNT      = 2;

    /**
     * Delay in milliseconds for mTimeOutRun, posted by showProgressDialog; 20000 ms means the
     * blocking dialog is closed at most 20 seconds after it appears, even if the login has not
     * finished.
     */
    private static final int              LOADING_TIMEOUT           = 20000;

    /** Permissions requested on login. */
    private static final List<String>     PERMISSIONS               = Arrays.asList("read_mailbox",
                                                                            "manage_notifications");

    /** Parameter id for get account info API */
    private static final String           ID                        = "id";
    /** Parameter name for get account info API */
    private static final String           NAME                      = "name";
    /** Parameter fields for get account info API */
    private static final String           FIELDS                    = "fields";
    /** Request parameters for getAccountInfo */
    private static final String           REQUEST_FIELDS            = TextUtils.join(",",
                                                                            new String[] { ID,
                                                                                    NAME });

    /**
     * Session used by the current login; it is set by createSession and reset to the active
     * session, which may be null, by closeSession.
     */
    private Session                       mSession                  = null;

    /**
     * Guard set by the add-account row before a login starts, so a second tap while one runs does
     * nothing; it is cleared by finishLogin or by a failing login callback.
     */
    private boolean                       mIsLonginInprogress       = false;
    /**
     * Created with the activity on its thread, so the timeout runnable runs on that thread and can
     * touch the dialog.
     */
    private final Handler                 mHandler                  = new Handler();
    /**
     * Blocking dialog shown during login; null when none is shown.
     */
    private TransparentDialogFragment     mTransDialog              = null;
    /**
     * Set when closeProgressDialog runs while the activity is not in the foreground, so onResume
     * dismisses the dialog later.
     */
    private boolean                       mCloseDialogOnForeground  = false;
    /**
     * Builds the account rows into layout_accounts; created in onCreate.
     */
    private AccountListAdapter            mAccountListAdapter;

    /**
     * Session status change callback for login.
     */
    private final Session.StatusCallback  mLonginCallback           =
                                                                            new Session.StatusCallback() {
                                                                                // Acts only when the session reports an exception; a
                                                                                // successful open is handled in onActivityResult,
                                                                                // which checks the session state.
                                                                                @Override
                                                                                public void call(Session session,
                                                                                        SessionState state,
                                                                                        Exception exception) {

                                                                                    if (exception != null) {
                                                                                        Log.d(Tag.OTHER,
                                                                                                FacebookActivity.TAG + "#addFacebookAccount#call SessionState:" + state.toString());
                                                                                        Log.d(Tag.OTHER,
                                                                                                FacebookActivity.TAG + "#addFacebookAccount#call " + exception.toString());
    
                                                                                        // An authorization failure gets a user-facing error;
                                                                                        // other exceptions are only logged.
                                                                                        if (exception instanceof FacebookAuthorizationException) {
                                                                                            showErrorDailog(R.string.auther_err_message);
                                                                                        }
                                                                                        // A session that failed while still OPENING has its
                                                                                        // token information cleared, so no half-opened
                                                                                        // session is left active.
                                                                                        if (state == SessionState.OPENING) {
                                                                                            session.closeAndClearTokenInformation();
                                                                                        }

                                                                                        // Lets the add row start a new login again; the
                                                                                        // progress dialog is left to closeProgressDialog or
                                                                                        // the timeout.
                                                                                        mIsLonginInprogress =
                                                                                                false;
                                                                                    }
                                                                                }
                                                                            };

    /**
     * Runnable to manage time out on login process
     */
    private final Runnable                mTimeOutRun               = new Runnable() {
                                                                                // Fired LOADING_TIMEOUT ms after showProgressDialog;
                                                                                // it only closes the dialog.
                                                                                @Override
                                                                                public void run() {
                                                                                    closeProgressDialog();
                                                                                }
                                                                            };

    /**
     * Passes the screen type to the base activity.
     */
    public FacebookActivity() {
        super(ScreenType.FACEBOOK);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook);

        Switch swFacebook = (Switch) findViewById(R.id.switch_facebook_setting);
        // Master alert switch state, also used below to show or hide the option block.
        boolean setting = GshockplusPrefs.getSnsAlertSetting(this,
                "facebook_alert_setting");
        swFacebook.setChecked(setting);
        // The listener is attached after setChecked, so setting the stored state does not fire the
        // listener and write preferences back.
        swFacebook.setOnCheckedChangeListener(mOnCheckedChangeListener);

        Switch swMessage = (Switch) findViewById(R.id.switch_message);
        swMessage.setChecked(GshockplusPrefs.getFbSetting(this, "facebook_message_setting"));
        swMessage.setOnCheckedChangeListener(mOnCheckedChangeListener);

        Switch swNotifications = (Switch) findViewById(R.id.switch_notifications);
        swNotifications.setChecked(GshockplusPrefs.getFbSetting(this,
                "facebook_notification_setting"));
        swNotifications.setOnCheckedChangeListener(mOnCheckedChangeListener);

        findViewById(R.id.layout_interval).setOnClickListener(mOnClickListener);
        setIntervalText();

        // Message, notification and interval options are visible only while the master switch is
        // on.
        findViewById(R.id.layout_option).setVisibility(setting ? View.VISIBLE : View.GONE);

        // Create account list.
        LinearLayout view = (LinearLayout) findViewById(R.id.layout_accounts);
        // The constructor reads the account names and the maximum account count once.
        mAccountListAdapter = new AccountListAdapter(view);
        // Builds the rows from the database now, since the adapter does not draw itself on
        // construction.
        mAccountListAdapter.notifyDataSetChanged();
    }

    /**
     * Manages the login dialog.
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Finishes a dismissal that closeProgressDialog put off while the activity was in the
        // background.
        if (mCloseDialogOnForeground) {
            if (mTransDialog != null) {
                mTransDialog.dismiss();
                mTransDialog = null;
            }
            mCloseDialogOnForeground = false;
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Remove any time out callbacks.  Remove Session callback for login.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout from running against a destroyed activity.
        mHandler.removeCallbacks(mTimeOutRun);
        if (mSession != null) {
            // Detaches the login callback so the session no longer calls into this activity.
            mSession.removeCallback(mLonginCallback);
        }
    }

    /**
     * Sets the text of the interval setting switch based on the selected
     * alert interval.
     */
    private void setIntervalText() {
        TextView tv = (TextView) findViewById(R.id.text_interval_value);
        // Reads the stored interval under "facebook_interval" and shows its text as formatted by
        // IntervalActivity.
        tv.setText(IntervalActivity.getIntervalStr(this, GshockplusPrefs.getInterval(this, "facebook_interval")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The text is refreshed whatever the result code, because the interval screen saves the
        // preference itself.
        if (requestCode == REQUEST_CODE_INTERVAL) {
            setIntervalText();
        } else if (requestCode == REQUEST_CODE_ACCOUNT) {
            // Only RESULT_OK from the account screen closes the session and reloads the list from
            // the database.
            if (RESULT_OK == resultCode) {
                closeSession();
                mAccountListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CODE_AUTH_ACTIVITY) {
            // Hands the login result to the active session, which createSession set to mSession,
            // so the SDK can finish opening it before its state is checked.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            if (mSession != null && mSession.getState().isOpened()) {
                // Opened session: fetch the user's id and name; getAccountInfo closes the session
                // and finishes the login.
                getAccountInfo();
            } else {
                // Login failed or was cancelled: clear the token and release the guard and dialog.
                closeSession();
                finishLogin();
            }
        }
        // Back to TopActivity if no connected device.
        GattClientService gattClientService = getGattClientService();
        // Runs after every result, whatever the request code; if the service is bound but has no
        // device or is DISCONNECTED, the user is sent back to TopActivity. For example, a watch
        // lost while the interval screen is open ends this screen on return.
        if (gattClientService != null && (gattClientService.getConnectionDevice() == null
                || GattClientService.ConnectionState.DISCONNECTED == gattClientService.getConnectionState())) {
            Log.d(Tag.OTHER, TAG + "#onActivityResult No connected device! ");
            Intent intent = new Intent(this, TopActivity.class);
            // CLEAR_TOP removes the activities above an existing TopActivity instead of stacking a
            // new copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityUnMultiple(intent);
            finish();
        }
    }

    /**
     * Starts the interval setting activity
     */
    private void startIntervalActivity() {
        Intent intent = new Intent(this, IntervalActivity.class);
        // Tells IntervalActivity which preference key to read and write.
        intent.putExtra("extra_interval_pref_key", "facebook_interval");
        startActivityForResultUnMultiple(intent, REQUEST_CODE_INTERVAL);
    }

    /**
     * Start the setting activity for Facebook account.
     */
    private void startSnsAccountActivity(String name) {
        Intent intent = new Intent(this, SnsAccountActivity.class);
        // The account screen gets the SNS type and the tapped name; a RESULT_OK from it triggers a
        // list reload.
        intent.putExtra("sns_type", SnsAccountActivity.SnsType.TYPE_FACEBOOK);
        intent.putExtra("account_name", name);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
    }

    /**
     * Add Facebook account or change user.
     */
    private void addFacebookAccount() {
        Log.d(Tag.OTHER, TAG + "#addFacebookAccount");

        // Without a network the login is not started; the error is shown and the guard and dialog
        // set by the row click are released.
        if (!GshockplusUtil.isNetworkConnected(this)) {
            Log.d(Tag.OTHER, TAG + "#addFacebookAccount "
                    + getResources().getString(R.string.network_connection_err_message));
            showErrorDailog(R.string.network_connection_err_message);
            closeSession();
            finishLogin();
            return;
        }
        // A fresh session is built for every login and made the active one.
        mSession = createSession();
        Log.d(Tag.OTHER,
                FacebookActivity.TAG + "#addFacebookAccount Session state: " + mSession.getState());
        // A session that came up with a loaded token is cleared and rebuilt, so the login always
        // asks for credentials.
        if (mSession.getState() == SessionState.CREATED_TOKEN_LOADED) {
            mSession.closeAndClearTokenInformation();
            mSession = createSession();
        }
        // Callback to authorize.
        Session.OpenRequest req = new Session.OpenRequest(this).setCallback(mLonginCallback)
                .setPermissions(PERMISSIONS).setRequestCode(REQUEST_CODE_AUTH_ACTIVITY)
                .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

        // SUPPRESS_SSO keeps the login out of single sign-on; the result comes back to
        // onActivityResult with REQUEST_CODE_AUTH_ACTIVITY, and errors go to mLonginCallback.
        mSession.openForPublish(req);
        Log.d(Tag.OTHER, TAG + "#addFacebookAccount openForRead");
    }

    /**
     * Get Facebook account information and update GUI.
     */
    private void getAccountInfo() {
        Log.d(Tag.OTHER, TAG + "#getAccountInfo");
        // Get account name and update list.
        if (!GshockplusUtil.isNetworkConnected(this)) {
            Log.d(Tag.OTHER, TAG + "#getAccountInfo "
                    + getResources().getString(R.string.network_connection_err_message));
            showErrorDailog(R.string.network_connection_err_message);
            closeSession();
            finishLogin();
            return;
        }

        // Graph "me" request on the opened session; the callback runs when the asynchronous batch
        // finishes.
        Request request = Request.newMeRequest(mSession, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(final GraphUser user, Response response) {
                FacebookRequestError error = response.getError();
                // Any request error clears the session and ends the login with an authorization
                // error message.
                if (error != null) {
                    closeSession();
                    Log.w(Tag.OTHER,
                            TAG + error.getErrorMessage() + ",\n Category: " + error.getCategory());
                    showErrorDailog(R.string.auther_err_message);
                    finishLogin();
                    return;
                }
                if (user != null) {
                    String username = user.getName();
                    String userId = user.getId();
                    boolean isUpdated = false;
                    GshockplusDBHelper dbHelper = ((GshockplusApplication) getApplication())
                            .getDBHelper();

                    // Looks up an existing row by Facebook user id, so logging in again with the
                    // same user adds no second row.
                    FacebookAccountInfo facebookAccountInfo = dbHelper.getFacebookAccountInfo(userId);
                    // New User add to Database, Update username, or only close session. 
                    if (facebookAccountInfo == null) {
                        // Show user name.
                        TextView txtAccount = (TextView) findViewById(R.id.text_account_name);
                        txtAccount.setText(username);

                        // Insert Account information to DB.
                        FacebookAccountInfo newAccountInfo = new FacebookAccountInfo();
                        newAccountInfo.setUserId(userId);
                        // Token and expiry (epoch milliseconds) are read before closeSession below
                        // clears them from the session.
                        newAccountInfo.setAccessToken(mSession.getAccessToken());
                        newAccountInfo
                                .setExpireTime(mSession.getExpirationDate().getTime());
                        newAccountInfo.setUserName(username);
                        dbHelper.addFacebookAccount(newAccountInfo);

                    } else {
                        // Update DB data
                        isUpdated = dbHelper.updateFacebookAccountName(userId, username);
                    }

                    // The session is closed after each account lookup, so later use relies on the
                    // stored token, not on a live session.
                    closeSession();

                    // Update account view
                    if (facebookAccountInfo == null || isUpdated) {
                        mAccountListAdapter.notifyDataSetChanged();
                    }
                    finishLogin();
                }

            }
        });

        Bundle param = new Bundle();
        // Limits the response to "id,name" as built in REQUEST_FIELDS.
        param.putString(FacebookActivity.FIELDS, REQUEST_FIELDS);
        request.setParameters(param);
        Request.executeBatchAsync(request);
    }

    /**
     * Generate a new Session to login.
     *
     * @return A Session
     */
    private Session createSession() {
        Log.d(Tag.OTHER, FacebookActivity.TAG + "#createSession");
        Session session = Session.getActiveSession();

        // Builds the session from the app id resource; setting it active is what lets
        // onActivityResult reach it through Session.getActiveSession.
        session = new Session.Builder(this).setApplicationId(
                getResources().getString(R.string.fb_app_id)).setTokenCachingStrategy(null).build();
        Session.setActiveSession(session);
        return session;
    }

    /**
     * Close Session and clear token information.
     */
    private void closeSession() {
        Log.d(Tag.OTHER, FacebookActivity.TAG + "#closeSession");
        // mSession is pointed at the active session before closing, so after this call both refer
        // to the same closed session, or both are null.
        mSession = Session.getActiveSession();
        if (mSession != null) {
            mSession.closeAndClearTokenInformation();
        }
    }

    /**
     * Cleans up after a finished login attempt
     */
    private void finishLogin() {
        Log.d(Tag.OTHER, FacebookActivity.TAG + "#finishLogin");
        // Releases the guard so the add row works again, then closes or defers closing the
        // blocking dialog.
        if (mIsLonginInprogress) {
            mIsLonginInprogress = false;
        }
        closeProgressDialog();
    }

    /**
     * Displays a modal error dialog to the user
     *
     * @param resourceId the string resource id for the message to display
     */
    private void showErrorDailog(int resourceId) {
        showDialog(resourceId, false, 0);
    }

    /**
     * Displays a progress dialog and starts the time out
     */
    private void showProgressDialog() {
        Log.d(Tag.OTHER, FacebookActivity.TAG + "#showProgressDialog");
        // A dialog still shown is dismissed first, so repeated calls never stack two blocking
        // dialogs.
        if (mTransDialog != null) {
            mTransDialog.dismiss();
        }
        mTransDialog = new TransparentDialogFragment();
        mTransDialog.show(getFragmentManager(), "FacebookActivity");
        // The old timeout is removed before the new one is posted, so the 20 seconds always count
        // from the latest dialog.
        mHandler.removeCallbacks(mTimeOutRun);
        mHandler.postDelayed(mTimeOutRun, LOADING_TIMEOUT);
    }

    /**
     * Closes the progress dialog when visible
     */
    private void closeProgressDialog() {
        Log.d(Tag.OTHER, FacebookActivity.TAG + "#closeProgressDialog");
        if (mTransDialog != null) {
            // Dismissal happens now only in the foreground; otherwise the flag makes onResume do
            // it.
            if (isForeground()) {
                mTransDialog.dismiss();
                mTransDialog = null;
                mCloseDialogOnForeground = false;
            } else {
                mCloseDialogOnForeground = true;
            }
        }
    }

    /**
     * Starts the interval setting activity when the layout is clicked.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
            // Only the interval row is wired to this listener; other ids are ignored.
            switch (view.getId()) {
                case R.id.layout_interval:
                    startIntervalActivity();
                    break;
                default:
            }
        }
    };

    /**
     * Handles the state changes for alert setting switches.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(Tag.USER, "onCheckedChanged " + buttonView + ", " + isChecked);
            // The switch id selects the preference key; a change is saved at once, with no confirm
            // step.
            switch (buttonView.getId()) {
                case R.id.switch_facebook_setting:
                    // The master switch also shows or hides the option block, matching what
                    // onCreate did at start.
                    GshockplusPrefs.setSnsAlertSetting(FacebookActivity.this, isChecked,
                            "facebook_alert_setting");
                    findViewById(R.id.layout_option).setVisibility(
                            isChecked ? View.VISIBLE : View.GONE);
                    break;
                case R.id.switch_message:
                    GshockplusPrefs.setFbSetting(FacebookActivity.this, "facebook_message_setting",
                            isChecked);
                    break;
                case R.id.switch_notifications:
                    GshockplusPrefs.setFbSetting(FacebookActivity.this,
                            "facebook_notification_setting", isChecked);
                    break;
                default:
            }
        }
    };

    /**
     * Facebook account list adapter
     */
    private final class AccountListAdapter {
        /**
         * Container the rows and dividers are added to directly, rather than through an
         * AdapterView.
         */
        private final LinearLayout     mAccountsView;

        /**
         * Account names from the database, reloaded on each notifyDataSetChanged.
         */
        private List<String>           mAccountNames;
        private final GshockplusDBHelper mDbHelper;
        /**
         * Upper bound from an integer resource; when reached, the add row is no longer built.
         */
        private final int              mMaxNumOfFbAccounts;
        private final LayoutInflater   mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private String                 mAddAccountText;

        /**
         * Stores the container and database helper and reads the names and limit; rows are drawn
         * by notifyDataSetChanged.
         */
        public AccountListAdapter(LinearLayout accountsView) {
            mAccountsView = accountsView;
            mDbHelper = ((GshockplusApplication) getApplication()).getDBHelper();
            mAccountNames = mDbHelper.getFacebookAccountNames();
            mMaxNumOfFbAccounts = getResources().getInteger(R.integer.max_facebook_account_size);
        }

        /**
         * Rebuilds every row from scratch: all views are removed, then each row is followed by a
         * divider, including the last one.
         */
        public void notifyDataSetChanged() {
            mAddAccountText = getResources().getString(R.string.add_account);
            mAccountNames = mDbHelper.getFacebookAccountNames();
            mAccountsView.removeAllViews();
            for (int i = 0; i < getCount(); i++) {
                mAccountsView.addView(getView(i));
                mAccountsView.addView(getBorderView());
            }
            // Asks the whole content view to lay out again, so the screen fits the new number of
            // rows.
            findViewById(android.R.id.content).requestLayout();
        }

        /**
         * One extra row for "add account" while under the limit. For example, with a limit of 3
         * and 2 stored names the count is 3 (two names plus the add row); with 3 names it is 3
         * with no add row.
         */
        public int getCount() {
            int size = mAccountNames.size();
            if (size < mMaxNumOfFbAccounts) {
                return size + 1;
            } else {
                return size;
            }
        }

        /**
         * Positions below the name count are account rows that open the account screen; the one
         * position past them is the add row.
         */
        public View getView(int position) {
            final View row = mInflater.inflate(R.layout.sns_account_item, null);

            TextView account_name = (TextView) row.findViewById(R.id.text_account_name);
            if (position < mAccountNames.size()) {
                account_name.setText(mAccountNames.get(position));
                row.setOnClickListener(new View.OnClickListener() {

                    /* (non-Javadoc)
                     * @see android.view.View.OnClickListener#onClick(android.view.View)
                     */
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView) v.findViewById(R.id.text_account_name);
                        // The name is read back from the row's own text, so the tapped row decides
                        // which account is opened.
                        String name = tv.getText().toString();
                        startSnsAccountActivity(name);
                    }
                });
            } else {
                account_name.setText(mAddAccountText);
                account_name.setTextColor(getResources().getColor(R.color.stated_text));

                row.setOnClickListener(new View.OnClickListener() {

                    /* (non-Javadoc)
                     * @see android.view.View.OnClickListener#onClick(android.view.View)
                     */
                    @Override
                    public void onClick(View v) {
                        // The guard drops taps while a login runs; the order matters, as the
                        // dialog is shown before any session work, and any active session is
                        // closed before a new one is built.
                        if (!mIsLonginInprogress) {
                            mIsLonginInprogress = true;
                            showProgressDialog();
                            closeSession();
                            addFacebookAccount();
                        }
                    }
                });
            }
            return row;
        }

        /**
         * Divider inflated without a parent; it is added after each row.
         */
        public View getBorderView() {
            return mInflater.inflate(R.layout.divider, null);
        }
    }

    /**
     * Dialog fragment to show a transparent background.
     */
    public static class TransparentDialogFragment extends DialogFragment {

        /*
         * (non-Javadoc)
         * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Full-screen, untitled, transparent dialog with an empty layout; it shows nothing but
            // blocks touches on the screen behind while a login runs.
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(new RelativeLayout(getActivity()));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Not cancelable, so the back key cannot close it; only closeProgressDialog or the
            // deferred dismissal in onResume removes it.
            setCancelable(false);
            return dialog;
        }

    }
}
