package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.standin.TwitterStandIn;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;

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
 * The Twitter account screens, reached with the stand-in GBA-400 connected, signing in through the
 * Twitter stand-in that twitter4j is pointed at. For this part-time-link model GattClientService
 * builds no Twitter/Facebook alert server, so no observer of the account tables runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsAccountsTest {

    private StandInWatch mWatch;
    private TwitterStandIn mTwitter;
    private GshockplusDBHelper mDb;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        mTwitter = TwitterStandIn.start();
        mTwitter.addConsumer(app.getString(R.string.tw_consumer_key), app.getString(R.string.tw_consumer_secret));
        mWatch = Host.connectWatch();
        mDb = ((GshockplusApplication) app).getDBHelper();
    }

    @After
    public void tearDown() {
        Host.reset();
        mWatch.close();
        mTwitter.clear();
    }

    @Test
    public void twitterSignInThroughTheOAuthCallbackStoresTheAccount() throws Exception {
        mTwitter.addUser(4242L, "alice");
        ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class).setup();
        TwitterActivity screen = controller.get();
        LinearLayout accounts = screen.findViewById(R.id.layout_accounts);
        accounts.getChildAt(0).performClick();
        assertTrue(Host.runUntil(5_000, () -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // In the browser the user signs in as alice; the page then opens the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData() + "&screen_name=alice").openConnection();
        page.setInstanceFollowRedirects(false);
        Uri callback = Uri.parse(page.getHeaderField("Location"));
        controller.pause().stop().restart().newIntent(new Intent(Intent.ACTION_VIEW, callback)).resume();

        assertTrue(Host.runUntil(5_000, () -> !mDb.getTwitterAccountInfos().isEmpty()));
        TwitterAccountInfo stored = mDb.getTwitterAccountInfos().get(0);
        assertEquals(4242L, stored.getUserId());
        assertEquals("alice", stored.getUserName());
        Host.runUntil(500, () -> false);
        assertEquals("alice", ((TextView) accounts.getChildAt(0).findViewById(R.id.text_account_name)).getText());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deletingAnAccountRemovesItFromTheTwitterScreen() throws Exception {
        TwitterAccountInfo account = new TwitterAccountInfo();
        account.setUserId(77L);
        account.setUserName("bob");
        account.setAccessToken("77-token");
        account.setAccessTokenSecret("secret");
        mDb.addTwitterAccount(account);
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        LinearLayout accounts = twitter.findViewById(R.id.layout_accounts);
        accounts.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(twitter).getNextStartedActivityForResult();
        SnsAccountActivity screen = Robolectric.buildActivity(SnsAccountActivity.class, started.intent).setup().get();
        assertEquals("bob", ((TextView) screen.findViewById(R.id.text_account_name)).getText().toString());

        screen.findViewById(R.id.button_delete_account).performClick();
        Host.runUntil(500, () -> false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(500, screen::isFinishing));
        shadowOf(twitter).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);

        assertTrue(mDb.getTwitterAccountInfos().isEmpty());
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
        shadowOf(list).populateItems();
        list.getChildAt(2).findViewById(R.id.checkedtext_interval).performClick();
        screen.finish();
        shadowOf(twitter).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);

        assertEquals(15, GshockplusPrefs.getInterval(twitter, GshockplusPrefs.KEY_TWITTER_INTERVAL));
        assertEquals(twitter.getString(R.string.minute_15),
                ((TextView) twitter.findViewById(R.id.text_interval_value)).getText().toString());
    }
}
