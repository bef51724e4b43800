package com.dradania.gshockplus.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dradania.gshockplus.standin.CountryLookupStandIn;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.location.GeoPluginCountryAccessor;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.standin.TwitterStandIn;
import com.dradania.gshockplus.testing.DeviceRunner;
import com.dradania.gshockplus.testing.Host;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's start command: launches the app under Robolectric from the manifest's launcher, as
 * a device would, follows it to the screens it opens and prints what each shows (title, visible
 * texts, fields, enabled controls). {@code -Dstart.tap="step;step"} does each step in turn on the
 * screen (or dialog) reached: {@code text} taps the control showing the text or named so by its
 * content description or its action-bar item's title (a list row through its list, as a touch
 * does); {@code name=value} types the value into the field whose hint or label before it is name,
 * then Enter; {@code watch:find-phone}, {@code watch:button N}, {@code watch:link-loss} are done on
 * the stand-in watch. A step waits until its text shows (or the screen settles, for a watch
 * step), up to {@code -Dstart.wait} seconds (default 10, on Robolectric's clock) per screen. The
 * stand-in watch advertises beside the app unless {@code -Dstart.watch=false}; the phone has one
 * music player; {@code -Dstart.mail=ADDRESS:PASSWORD} starts a POP3 server on 127.0.0.1:3110 with
 * that account and one new mail. Not part of the test run (no "Test" suffix).
 */
@RunWith(DeviceRunner.class)
public class StartApp {

    /** The music player installed on the phone. */
    private static final String PLAYER = "com.example.tunes";

    /** The app's back stack as this run sees it: each screen, for what request it was started. */
    private final Deque<Screen> mStack = new ArrayDeque<>();
    private StandInWatch mWatch;
    /** The watch's new alert last printed, and how many broadcasts were looked at. */
    private String mWatchAlert;
    private int mBroadcasts;
    /** Taps on the list rows below the shown part of their list, as visible() last found them. */
    private final Map<View, Runnable> mRowTaps = new IdentityHashMap<>();

    private static final class Screen {
        final ActivityController<? extends Activity> mController;
        final Activity mActivity;
        final int mRequestCode;
        /** Resumed (on top), not stopped under another screen. */
        boolean mShown = true;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            mController = controller;
            mActivity = controller.get();
            mRequestCode = requestCode;
        }
    }
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        quietRobolectricBroadcastLog();
        Host.prepareDevice();
        Host.installMediaPlayer(PLAYER, "Tunes");
        Host.playsAnySound();
        CountryLookupStandIn country = new CountryLookupStandIn("OTH");
        System.setProperty(GeoPluginCountryAccessor.PROPERTY_HOST, country.getHost());
        if (!"false".equals(System.getProperty("start.watch"))) {
            mWatch = StandInWatch.advertise(RuntimeEnvironment.getApplication());
            System.out.println("[start] stand-in watch \"" + StandInWatch.NAME + "\" advertising");
        }
        if (System.getProperty("start.mail") != null) {
            startMailServer(System.getProperty("start.mail"));
        }
        TwitterStandIn twitter = TwitterStandIn.start();
        twitter.addConsumer(RuntimeEnvironment.getApplication().getString(R.string.tw_consumer_key),
                RuntimeEnvironment.getApplication().getString(R.string.tw_consumer_secret));
        Host.gattClientService();
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        if (launchers.isEmpty()) {
            System.out.println("[start] the launcher activity is not in the build yet");
            return;
        }
        String launcher = launchers.get(0).activityInfo.name;
        System.out.println("[start] launcher: " + launcher);
        Activity screen;
        try {
            screen = open(main.setClassName(RuntimeEnvironment.getApplication(), launcher));
        } catch (ClassNotFoundException e) {
            System.out.println("[start] the launcher activity is not in the build yet");
            return;
        }
        String taps = System.getProperty("start.tap", "");
        for (String step : taps.isEmpty() ? new String[0] : taps.split(";")) {
            screen = follow(screen, step);
            print(screen);
            Runnable action = action(step, screen);
            if (action == null) {
                System.out.println("[start] nothing shows \"" + step + "\": stopping");
                return;
            }
            System.out.println("[start] " + (step.startsWith("watch:") ? step
                    : (step.indexOf('=') > 0 ? "type \"" : "tap \"") + step + "\""));
            action.run();
        }
        screen = follow(screen, null);
        print(screen);
    }

    /** GreenMail's POP3 server on 127.0.0.1:3110 with the account and a new mail in its inbox. */
    private static void startMailServer(String account) throws Exception {
        String address = account.substring(0, account.lastIndexOf(':'));
        GreenMail server = new GreenMail(ServerSetupTest.POP3);
        Host.startOnDaemonThread(server);
        MimeMessage mail = new MimeMessage((Session) null);
        mail.setFrom(new InternetAddress("friend@mail.test"));
        mail.setRecipients(MimeMessage.RecipientType.TO, address);
        mail.setSubject("hello");
        mail.setText("hello");
        mail.setSentDate(new Date(System.currentTimeMillis()));
        server.setUser(address, address, account.substring(address.length() + 1)).deliver(mail);
        System.out.println("[start] POP3 server on 127.0.0.1:" + ServerSetupTest.POP3.getPort() + ": " + address
                + ", 1 new mail from friend@mail.test");
    }

    /** Robolectric writes a line to stderr for every broadcast sent; the screens are what to show. */
    private static void quietRobolectricBroadcastLog() {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder mLine = new StringBuilder();

            @Override
            public void write(int b) {
                mLine.append((char) b);
                if (b == '\n') {
                    if (!mLine.toString().startsWith("Intent = ")) {
                        err.print(mLine);
                    }
                    mLine.setLength(0);
                }
            }
        }, true));
    }

    private Activity open(Intent intent) throws Exception {
        int requestCode = -1;
        Screen parent = mStack.peek();
        if (parent != null) {
            ShadowActivity.IntentForResult forResult = Shadows.shadowOf(parent.mActivity).getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                requestCode = forResult.requestCode;
            }
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (requestCode >= 0) {
            // Started for a result: it knows its caller, as on a device.
            Shadows.shadowOf(controller.get()).setCallingActivity(parent.mActivity.getComponentName());
            Shadows.shadowOf(controller.get()).setCallingPackage(parent.mActivity.getPackageName());
        }
        // As on a device, the screen below pauses for the new one and stops once it shows.
        if (parent != null && parent.mShown) {
            parent.mController.pause();
        }
        controller.setup();
        if (parent != null && parent.mShown) {
            parent.mController.stop();
            parent.mShown = false;
        }
        mStack.push(new Screen(controller, requestCode));
        return controller.get();
    }

    /**
     * The top screen has finished: back to the one below, with its result where it asked for one,
     * resumed unless it is finishing too.
     */
    private Activity back() {
        Screen done = mStack.pop();
        System.out.println("[start] " + done.mActivity.getClass().getSimpleName() + " finished");
        Screen below = mStack.peek();
        boolean resume = !below.mActivity.isFinishing();
        if (done.mShown) {
            done.mController.pause();
        }
        if (resume) {
            below.mController.restart();
        }
        if (done.mRequestCode >= 0) {
            ShadowActivity finished = Shadows.shadowOf(done.mActivity);
            Shadows.shadowOf(below.mActivity).receiveResult(done.mActivity.getIntent(),
                    finished.getResultCode(), finished.getResultIntent());
        }
        if (resume) {
            below.mController.resume();
            below.mShown = true;
        }
        (done.mShown ? done.mController.stop() : done.mController).destroy();
        return below.mActivity;
    }

    /**
     * Runs the app and opens each activity it starts, until the step can be done on the screen
     * or none is started in the wait (a watch step, or none, waits for that).
     */
    private Activity follow(Activity screen, String step) throws Exception {
        long wait = Long.getLong("start.wait", 10) * 1000;
        for (int i = 0; i < 30; i++) {
            final Activity current = screen;
            Host.runUntil(wait, () -> started() != null || current.isFinishing()
                    || step != null && !step.startsWith("watch:") && action(step, current) != null);
            Intent next = started();
            if (next == null) {
                if (screen.isFinishing() && mStack.size() > 1) {
                    screen = back();
                    continue;
                }
                return screen;
            }
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next.getComponent() == null) {
                System.out.println("[start] " + next.getAction() + " (outside the app)");
                continue;
            }
            while (mStack.size() > 1 && mStack.peek().mActivity.isFinishing()) {
                back();
            }
            screen = open(next);
        }
        return screen;
    }

    private static Intent started() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What doing the step comes to on the screen, or null if it can't be done there (yet). */
    private Runnable action(String step, Activity screen) {
        if (step.startsWith("watch:")) {
            String event = step.substring(6).trim();
            if (mWatch == null) {
                return null;
            } else if (event.equals("find-phone")) {
                return () -> mWatch.alertPhone(true);
            } else if (event.equals("link-loss")) {
                return mWatch::dropLink;
            } else if (event.matches("button [0-9]+")) {
                return () -> mWatch.pressButton(Host.gattClientService(), Integer.parseInt(event.substring(7)));
            }
            return null;
        }
        // A dialog takes the touches while it shows.
        Dialog dialog = dialog();
        List<View> views = new ArrayList<>();
        mRowTaps.clear();
        visible((dialog != null ? dialog.getWindow() : screen.getWindow()).getDecorView(), views);
        int equals = step.indexOf('=');
        String name = equals > 0 ? step.substring(0, equals) : step;
        String label = null;
        Runnable tap;
        for (View view : views) {
            if (equals > 0 && view instanceof EditText && view.isEnabled()
                    && (name.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()).trim()) || name.equalsIgnoreCase(label))) {
                EditText field = (EditText) view;
                return () -> {
                    field.requestFocus();
                    field.setText(step.substring(equals + 1));
                    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                };
            }
            String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
            label = view instanceof EditText ? null : text != null && !text.isEmpty() ? text : label;
            // An action-bar icon's item has its title for content description.
            if (equals < 0 && !(view instanceof EditText) && (step.equalsIgnoreCase(text)
                    || step.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) && (tap = tap(view)) != null) {
                return tap;
            }
        }
        return null;
    }

    /** A touch on the view: its clickable self or parent, or the list row it is in; null if disabled. */
    private Runnable tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v.isEnabled() ? v::performClick : null;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                View row = v;
                return () -> list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
            if (mRowTaps.containsKey(v)) {
                return mRowTaps.get(v);
            }
        }
        return null;
    }

    /**
     * The visible views under view, in layout order, with a list's rows below its shown part (a
     * user scrolls to them; their taps kept in mRowTaps).
     */
    private void visible(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup && !(view instanceof WebView || view instanceof NumberPicker)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visible(group.getChildAt(i), out);
            }
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = list.getLastVisiblePosition() + 1; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                int position = i;
                mRowTaps.put(row, () -> list.performItemClick(row, position, list.getItemIdAtPosition(position)));
                visible(row, out);
            }
        }
    }

    private void print(Activity screen) throws IllegalAccessException {
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView());
        }
        // What the watch shows of a new alert, and the media keys the player was sent.
        byte[] alert = mWatch == null ? null : mWatch.getValue(StandInWatch.CANS, StandInWatch.NEW_ALERT);
        String shown = alert == null ? null : "category " + alert[0] + ", " + alert[1] + " new: "
                + new String(alert, 2, alert.length - 2, StandardCharsets.UTF_8);
        if (shown != null && !shown.equals(mWatchAlert)) {
            System.out.println("[watch] new alert, " + shown);
        }
        mWatchAlert = shown;
        List<Intent> sent = new ArrayList<>(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        for (Intent intent : sent.subList(Math.min(mBroadcasts, sent.size()), sent.size())) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && PLAYER.equals(intent.getPackage())) {
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
                String name = String.valueOf(key.getKeyCode());
                for (Field field : KeyEvent.class.getFields()) {
                    if (field.getName().startsWith("KEYCODE_") && field.getInt(null) == key.getKeyCode()) {
                        name = field.getName();
                    }
                }
                System.out.println("[player " + PLAYER + "] media key " + name
                        + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
            }
        }
        mBroadcasts = sent.size();
    }

    /** Each visible text, field and control under root, a line each. */
    private void print(View root) {
        List<View> views = new ArrayList<>();
        visible(root, views);
        for (View view : views) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString().trim().replace('\n', ' ') : "";
            if (view instanceof WebView) {
                text = "(web page)";
            } else if (view instanceof NumberPicker) {
                NumberPicker picker = (NumberPicker) view;
                String[] values = picker.getDisplayedValues();
                text = "(picker) " + (values != null ? values[picker.getValue() - picker.getMinValue()] : picker.getValue());
            } else if (view instanceof EditText) {
                CharSequence hint = ((EditText) view).getHint();
                text = ((EditText) view).getTransformationMethod() instanceof PasswordTransformationMethod
                        ? text.replaceAll(".", "*") : text;
                text = ("(field) " + (!text.isEmpty() || hint == null ? text : "hint: " + hint.toString().trim())).trim();
            } else if (!text.isEmpty()) {
                text = (view instanceof CompoundButton ? "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] "
                        : view instanceof Button ? "(button) " : "") + text + (view.isEnabled() ? "" : "  (disabled)");
            } else if (view.isClickable() && view.isEnabled() && view.getContentDescription() != null) {
                text = "(control) " + view.getContentDescription();
            }
            if (!text.isEmpty()) {
                System.out.println("    " + text);
            }
        }
    }
}
