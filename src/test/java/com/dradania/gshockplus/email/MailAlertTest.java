package com.dradania.gshockplus.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.activity.MailAccountActivity;
import com.dradania.gshockplus.activity.MailActivity;
import com.dradania.gshockplus.activity.ServiceSettingsActivity;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Mail alerts through the app's own screens and servers: an account added on the mail screens
 * is tested against a GreenMail server on loopback, and the manual check turns the new mail into
 * the stand-in watch's new-alert.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAlertTest {

    private static final String ADDRESS = "me@mail.test";
    private static final String PASSWORD = "secret";

    private Application mApp;
    private StandInWatch mWatch;
    private GreenMail mGreenMail;
    private GreenMailUser mUser;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mWatch = Host.connectWatch();
    }

    @After
    public void tearDown() {
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        Host.reset();
    }

    @Test
    public void popAccountTurnsTwoNewMailsIntoTheWatchsNewAlert() throws Exception {
        checkTwoNewMails(ServerSetup.PROTOCOL_POP3);
    }

    @Test
    public void imapAccountTurnsTwoNewMailsIntoTheWatchsNewAlert() throws Exception {
        checkTwoNewMails(ServerSetup.PROTOCOL_IMAP);
    }

    /** On the standard IMAP port only IMAP is tried: the refused login is reported as such. */
    @Test
    public void wrongPasswordShowsTheAuthErrorOnTheAccountScreen() throws Exception {
        // A loopback address of its own, so the standard port is free.
        startGreenMail(ServerSetup.PROTOCOL_IMAP, "127.0.9.143", 143);
        ActivityController<MailActivity> mail = openMailScreen();

        Activity account = addAccount(mail.get(), "127.0.9.143", 143, "wrong");

        // The result follows the "verifying" progress dialog.
        assertTrue(Host.runUntil(30_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.account_is_incorrect_err_message, ADDRESS),
                shadowOf(dialog).getMessage().toString());
        assertFalse(account.isFinishing());
        assertTrue(db().getMailAccountInfoList().isEmpty());
    }

    /**
     * A POP3 mail whose Date has no weekday (RFC 5322 makes it optional) and whose From has no
     * space before the '<' of the address: the date still counts it as new and the address is
     * read from between the brackets.
     */
    @Test
    public void popMailWithoutWeekdayAndUnspacedFromReachesTheWatch() throws Exception {
        startGreenMail(ServerSetup.PROTOCOL_POP3, "127.0.0.1", 0);
        ActivityController<MailActivity> mail = openMailScreen();
        Activity account = addAccount(mail.get(), "127.0.0.1", mGreenMail.getPop3().getPort(), PASSWORD);
        assertTrue(Host.runUntil(30_000, account::isFinishing));
        ShadowActivity.IntentForResult result = shadowOf(mail.get()).getNextStartedActivityForResult();
        shadowOf(mail.get()).receiveResult(result.intent, Activity.RESULT_OK, null);
        Host.runUntil(500, () -> false);

        MimeMessage message = new MimeMessage((Session) null);
        message.setHeader("From", "\"Bob\"<bob.brown@bigmail.test>");
        message.setRecipients(MimeMessage.RecipientType.TO, ADDRESS);
        message.setSubject("hello");
        message.setText("hello");
        message.setHeader("Date", new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 60_000)));
        mUser.deliver(message);
        reloadAndExpectBobsAlert(mail.get());
    }

    /**
     * A known domain's plain POP port typed over its IMAP default: the POP server, SSL off, and
     * the port as typed.
     */
    @Test
    public void knownDomainTakesItsPopServerForThePlainPopPort() throws Exception {
        Activity account = openAccountScreen(openMailScreen().get());
        EditText address = account.findViewById(R.id.edittext_address);
        EditText port = account.findViewById(R.id.edittext_server_port);
        address.requestFocus();
        address.setText("bob@gmail.com");
        // Leaving the address fills in imap.gmail.com with SSL on 993.
        port.requestFocus();
        port.setText("110");
        address.requestFocus();

        assertEquals("pop.gmail.com",
                ((EditText) account.findViewById(R.id.edittext_server_name)).getText().toString());
        assertFalse(((Switch) account.findViewById(R.id.switch_use_ssl)).isChecked());
        assertEquals("110", port.getText().toString());
    }

    /**
     * An au mail intent as the au mail app (version 901) sends it. The GBA-400 is a part-time-link
     * watch, for which GattClientService builds no carrier-mail server, so the intent ends at the
     * service and the watch gets no new-alert.
     */
    @Test
    public void auMailIntentGivesTheGba400NoNewAlert() throws Exception {
        PackageInfo auMail = new PackageInfo();
        auMail.packageName = "com.kddi.android.email";
        auMail.versionCode = 901;
        shadowOf(mApp.getPackageManager()).installPackage(auMail);
        GshockplusPrefs.setEnabledAuMailAlertNotification(mApp, true);

        mApp.startService(new Intent(GattClientService.INTENT_ACTION_NOTIFICATION_AU_MAIL)
                .setClassName(mApp, GattClientService.class.getName())
                .putExtra("fromAddress", "ann@au.test").putExtra("fromName", "Ann"));
        Host.runUntil(2_000, () -> false);

        assertNull(Host.gattClientService().getAuMailServer());
        assertNull(mWatch.getValue(StandInWatch.CANS, StandInWatch.NEW_ALERT));
    }

    private void checkTwoNewMails(String protocol) throws Exception {
        startGreenMail(protocol, "127.0.0.1", 0);
        int port = ServerSetup.PROTOCOL_POP3.equals(protocol) ? mGreenMail.getPop3().getPort()
                : mGreenMail.getImap().getPort();
        ActivityController<MailActivity> mail = openMailScreen();

        // Any other than a standard port: IMAP is tried first, then POP3.
        Activity account = addAccount(mail.get(), "127.0.0.1", port, PASSWORD);
        assertTrue(Host.runUntil(30_000, account::isFinishing));
        MailAccountInfo saved = db().getMailAccountInfo(ADDRESS);
        assertEquals(ServerSetup.PROTOCOL_IMAP.equals(protocol), saved.isImap());
        assertEquals(PASSWORD, saved.getAccountPassword());
        ShadowActivity.IntentForResult result = shadowOf(mail.get()).getNextStartedActivityForResult();
        shadowOf(mail.get()).receiveResult(result.intent, Activity.RESULT_OK, null);
        Host.runUntil(500, () -> false);

        long now = System.currentTimeMillis();
        deliver("ann@a.test", now - 120_000);
        deliver("bob.brown@bigmail.test", now - 60_000);
        reloadAndExpectBobsAlert(mail.get());
        // The account's newest-data mark moved to the newest mail (IMAP: its UID, POP3: its date).
        long mark = db().getMailAccountInfo(ADDRESS).getNewestData();
        if (saved.isImap()) {
            assertEquals(2, mark);
        } else {
            assertEquals(now / 1000 * 1000 - 60_000, mark);
        }
    }

    /**
     * The action bar's reload icon checks mail, and the newest sender's address reaches the watch,
     * cut to its 18 bytes.
     */
    private void reloadAndExpectBobsAlert(MailActivity mail) throws Exception {
        assertTrue(shadowOf(mail).clickMenuItem(R.drawable.icn_reload_stated));
        assertTrue(Host.runUntil(30_000,
                () -> mWatch.getValue(StandInWatch.CANS, StandInWatch.NEW_ALERT) != null));

        ByteArrayOutputStream alert = new ByteArrayOutputStream();
        alert.write(new byte[] {1, 1});
        alert.write("bob.brown@bigmail.".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(alert.toByteArray(), mWatch.getValue(StandInWatch.CANS, StandInWatch.NEW_ALERT));
    }

    /** The notification settings' mail row opens the mail screen. */
    private ActivityController<MailActivity> openMailScreen() throws InterruptedException {
        Activity settings = Robolectric.buildActivity(ServiceSettingsActivity.class).setup().get();
        Host.runUntil(1_000, () -> false);
        settings.findViewById(R.id.layout_mail).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<MailActivity> mail = Robolectric.buildActivity(MailActivity.class, intent).setup();
        Host.runUntil(1_000, () -> false);
        return mail;
    }

    /** MailActivity's "add account" row, then the account screen filled in and Done pressed. */
    private Activity addAccount(MailActivity mail, String server, int port, String password)
            throws InterruptedException {
        Activity account = openAccountScreen(mail);
        ((EditText) account.findViewById(R.id.edittext_address)).setText(ADDRESS);
        ((EditText) account.findViewById(R.id.edittext_account_password)).setText(password);
        ((EditText) account.findViewById(R.id.edittext_server_name)).setText(server);
        ((Switch) account.findViewById(R.id.switch_use_ssl)).setChecked(false);
        ((EditText) account.findViewById(R.id.edittext_server_port)).setText(String.valueOf(port));
        View done = account.findViewById(R.id.layout_done);
        assertTrue(done.isEnabled());
        done.performClick();
        return account;
    }

    /** MailActivity's "add account" row: the last row before the closing divider. */
    private Activity openAccountScreen(MailActivity mail) throws InterruptedException {
        LinearLayout accounts = mail.findViewById(R.id.layout_accounts);
        accounts.getChildAt(accounts.getChildCount() - 2).performClick();
        Intent intent = shadowOf(mail).peekNextStartedActivityForResult().intent;
        Activity account = Robolectric.buildActivity(MailAccountActivity.class, intent).setup().get();
        Host.runUntil(1_000, () -> false);
        return account;
    }

    private void startGreenMail(String protocol, String bindAddress, int port)
            throws InterruptedException {
        ServerSetup setup = new ServerSetup(port, bindAddress, protocol);
        mGreenMail = new GreenMail(port == 0 ? setup.dynamicPort() : setup);
        Host.startOnDaemonThread(mGreenMail);
        mUser = mGreenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
    }

    /** A mail from the sender into the account's inbox, dated the given time. */
    private void deliver(String from, long time) throws Exception {
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(MimeMessage.RecipientType.TO, ADDRESS);
        message.setSubject("hello");
        message.setText("hello");
        message.setSentDate(new Date(time));
        mUser.deliver(message);
    }

    private static GshockplusDBHelper db() {
        return ((GshockplusApplicationBase) RuntimeEnvironment.getApplication()).getDBHelper();
    }
}
