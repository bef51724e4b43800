/*
 * Robolectric tests of the Twitter, Facebook, account and interval screens, with a watch connected
 * in setUp. setUp also starts TwitterStandIn and registers the app's consumer key and secret from
 * resources, so its OAuth calls are accepted. The Twitter sign-in is played out as a round trip.
 * The browser intent's URL is fetched over HTTP, and the redirect's Location is handed back to the
 * screen as a new intent. The other tests store or pick data on one screen, deliver its result to
 * the screen below by hand, and check the database, prefs and views. findWebView locates the web
 * login inside a dialog.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.standin.TwitterStandIn;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.facebook.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SNS account screens, reached with the stand-in GBA-400 connected. Twitter signs in through
 * the Twitter stand-in that twitter4j is pointed at; Facebook's sign-in runs up to the SDK's web
 * login, Facebook's own page, which is not rebuilt (README). For this part-time-link model
 * GattClientService builds no Twitter/Facebook alert server, so a deleted account only leaves the
 * database and the lists: no account observer is registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsAccountsTest {

    private TwitterStandIn mTwitter;
    /**
     * The database helper is kept from setUp, so tests can seed accounts and check what was
     * stored.
     */
    private GshockplusDBHelper mDb;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        mTwitter = TwitterStandIn.start();
        // Without the app's own key and secret registered, the OAuth requests the screen makes
        // would not match a known consumer.
        mTwitter.addConsumer(app.getString(R.string.tw_consumer_key), app.getString(R.string.tw_consumer_secret));
        Host.connectWatch();
        mDb = ((GshockplusApplication) app).getDBHelper();
    }

    @After
    public void tearDown() {
        Host.reset();
        // Registered users are cleared, so a later test starts with none.
        mTwitter.clear();
    }

    @Test
    public void twitterSignInThroughTheOAuthCallbackStoresTheAccount() throws Exception {
        // The user must exist before sign-in, so the sign-in page can resolve screen_name=alice.
        mTwitter.addUser(4242L, "alice");
        ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class).setup();
        TwitterActivity screen = controller.get();
        LinearLayout accounts = screen.findViewById(R.id.layout_accounts);
        // With no account stored, child 0 is the add-account row.
        accounts.getChildAt(0).performClick();
        // The browser intent appears only after the request-token call returns, which is why the
        // wait is long.
        assertTrue(Host.runUntil(20_000, () -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // In the browser the user signs in as alice; the page then opens the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData() + "&screen_name=alice").openConnection();
        // Redirects are not followed, so the callback URI can be read from the Location header.
        page.setInstanceFollowRedirects(false);
        Uri callback = Uri.parse(page.getHeaderField("Location"));
        // This is the lifecycle of a screen the browser returns to: paused and stopped while away,
        // then restarted, handed the callback through newIntent, and resumed.
        controller.pause().stop().restart().newIntent(new Intent(Intent.ACTION_VIEW, callback)).resume();

        // The access-token exchange runs asynchronously, so the stored account is polled for.
        assertTrue(Host.runUntil(20_000, () -> !mDb.getTwitterAccountInfos().isEmpty()));
        TwitterAccountInfo stored = mDb.getTwitterAccountInfos().get(0);
        assertEquals(4242L, stored.getUserId());
        assertEquals("alice", stored.getUserName());
        // The wait lets the account row refresh before its text is read.
        Host.runUntil(500, () -> false);
        assertEquals("alice", ((TextView) accounts.getChildAt(0).findViewById(R.id.text_account_name)).getText());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deletingAnAccountRemovesItFromTheTwitterScreen() throws Exception {
        // The account is written straight to the database, so no sign-in is needed to reach its
        // screen.
        TwitterAccountInfo account = new TwitterAccountInfo();
        account.setUserId(77L);
        account.setUserName("bob");
        account.setAccessToken("77-token");
        account.setAccessTokenSecret("secret");
        mDb.addTwitterAccount(account);
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        LinearLayout accounts = twitter.findViewById(R.id.layout_accounts);
        // With an account stored, child 0 is that account's row, and it opens SnsAccountActivity
        // for a result.
        accounts.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(twitter).getNextStartedActivityForResult();
        SnsAccountActivity screen = Robolectric.buildActivity(SnsAccountActivity.class, started.intent).setup().get();
        assertEquals("bob", ((TextView) screen.findViewById(R.id.text_account_name)).getText().toString());

        // Deleting asks for confirmation, and the positive button of the latest dialog answers it.
        screen.findViewById(R.id.button_delete_account).performClick();
        Host.runUntil(500, () -> false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(500, screen::isFinishing));
        // The account screen's own result code goes back to the Twitter screen, as the system
        // would deliver it.
        shadowOf(twitter).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);

        assertTrue(mDb.getTwitterAccountInfos().isEmpty());
        // After the delete, two children remain and the first is the add-account row again.
        assertEquals(2, accounts.getChildCount());
        assertEquals(twitter.getString(R.string.add_account),
                ((TextView) accounts.getChildAt(0).findViewById(R.id.text_account_name)).getText().toString());
    }

    @Test
    public void intervalChosenInIntervalActivityIsTheTwitterCheckInterval() throws Exception {
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        twitter.findViewById(R.id.layout_interval).performClick();
        ShadowActivity.IntentForResult started = shadowOf(twitter).getNextStartedActivityForResult();
        IntervalActivity screen = Robolectric.buildActivity(IntervalActivity.class, started.intent).setup().get();
        ListView list = screen.findViewById(R.id.list_intervals);
        // populateItems lays out the rows, so getChildAt returns views. Child 2 is the choice the
        // asserts below tie to 15 minutes.
        shadowOf(list).populateItems();
        list.getChildAt(2).findViewById(R.id.checkedtext_interval).performClick();
        // The interval screen is finished before its result is delivered, matching the order on a
        // device.
        screen.finish();
        shadowOf(twitter).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);

        // The choice is stored in prefs under KEY_TWITTER_INTERVAL as a count of minutes.
        assertEquals(15, GshockplusPrefs.getInterval(twitter, GshockplusPrefs.KEY_TWITTER_INTERVAL));
        assertEquals(twitter.getString(R.string.minute_15),
                ((TextView) twitter.findViewById(R.id.text_interval_value)).getText().toString());
    }

    /**
     * The SDK's LoginActivity (called for a result, so it knows its caller) opens Facebook's web
     * login for the app's id; the user closes it, and the screen is ready for another try.
     */
    @Test
    public void facebookSignInRunsToTheSdkWebLoginAndClosingItStoresNothing() throws Exception {
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        View addRow = ((LinearLayout) facebook.findViewById(R.id.layout_accounts)).getChildAt(0);
        addRow.performClick();
        Host.runUntil(500, () -> false);
        ShadowActivity.IntentForResult started = shadowOf(facebook).getNextStartedActivityForResult();
        // The controller is built but not yet set up, so the calling package can be set before
        // LoginActivity's onCreate reads it.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        shadowOf(login.get()).setCallingPackage(facebook.getPackageName());
        login.setup();
        Host.runUntil(500, () -> false);
        // The web login is shown as a dialog, so its WebView is searched for under the dialog's
        // decor view.
        Dialog page = ShadowDialog.getLatestDialog();
        // The loaded URL must begin with the OAuth dialog address carrying the app id from
        // resources.
        assertTrue(shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl().startsWith(
                "https://m.facebook.com/v2.2/dialog/oauth?client_id=" + facebook.getString(R.string.fb_app_id)));

        // Cancelling the dialog stands for the user closing the page, after which LoginActivity
        // finishes.
        page.cancel();
        assertTrue(Host.runUntil(500, () -> login.get().isFinishing()));
        // LoginActivity's result code and intent go back to the Facebook screen unchanged.
        shadowOf(facebook).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        Host.runUntil(500, () -> false);
        assertTrue(mDb.getFacebookAccountInfos().isEmpty());
        addRow.performClick();
        // A second tap starts another login with the same request code, which shows the screen is
        // ready to try again.
        assertEquals(started.requestCode, shadowOf(facebook).getNextStartedActivityForResult().requestCode);
    }

    /**
     * A depth-first search that returns the first WebView found, checking a view before its
     * children, or null if there is none. The loop's instanceof test ends it at once for views
     * that are not groups.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
