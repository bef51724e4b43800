package com.dradania.gshockplus.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dradania.gshockplus.standin.CountryLookupStandIn;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.standin.TwitterStandIn;
import com.dradania.gshockplus.testing.DeviceRunner;
import com.dradania.gshockplus.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The README's start command: launches the app under Robolectric from the manifest's launcher, as
 * a device would, follows it to the screens it opens and prints what each shows (title, visible
 * texts, enabled controls). {@code -Dstart.tap="text;text"} taps, in turn, the control showing each
 * text on the screen (or dialog) reached. The stand-in watch advertises beside the app unless
 * {@code -Dstart.watch=false}; each screen is given {@code -Dstart.wait} seconds (default 10, on
 * Robolectric's clock) to open the next one. Not part of the test run (no "Test" suffix).
 */
@RunWith(DeviceRunner.class)
public class StartApp {

    /** The app's back stack as this run sees it: each screen, who started it, for what request. */
    private final Deque<Screen> mStack = new ArrayDeque<>();

    private static final class Screen {
        final Activity mActivity;
        final int mRequestCode;

        Screen(Activity activity, int requestCode) {
            mActivity = activity;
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
        CountryLookupStandIn country = new CountryLookupStandIn("OTH");
        System.setProperty("gshockplus.geoplugin.host", country.getHost());
        if (!"false".equals(System.getProperty("start.watch"))) {
            StandInWatch.advertise(RuntimeEnvironment.getApplication());
            System.out.println("[start] stand-in watch \"" + StandInWatch.NAME + "\" advertising");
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
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(";")) {
            screen = follow(screen);
            print(screen);
            View target = find(tap, screen);
            if (target == null) {
                System.out.println("[start] nothing shows \"" + tap + "\": stopping");
                return;
            }
            System.out.println("[start] tap \"" + tap + "\"");
            target.performClick();
        }
        screen = follow(screen);
        print(screen);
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
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        mStack.push(new Screen(activity, requestCode));
        return activity;
    }

    /** The top screen has finished: back to the one below, with its result where it asked for one. */
    private Activity back() {
        Screen done = mStack.pop();
        System.out.println("[start] " + done.mActivity.getClass().getSimpleName() + " finished");
        Screen below = mStack.peek();
        if (done.mRequestCode >= 0) {
            ShadowActivity finished = Shadows.shadowOf(done.mActivity);
            Shadows.shadowOf(below.mActivity).receiveResult(done.mActivity.getIntent(),
                    finished.getResultCode(), finished.getResultIntent());
        }
        return below.mActivity;
    }

    /** Runs the app and opens each activity it starts, until none is started in the wait. */
    private Activity follow(Activity screen) throws Exception {
        long wait = Long.getLong("start.wait", 10) * 1000;
        for (int i = 0; i < 30; i++) {
            final Activity current = screen;
            Host.runUntil(wait, () -> started(current) != null || current.isFinishing());
            Intent next = started(screen);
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

    private static Intent started(Activity screen) {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(screen).peekNextStartedActivity();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void print(Activity screen) {
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        List<String> lines = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), lines);
        for (String line : lines) {
            System.out.println("    " + line);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            lines.clear();
            collect(dialog.getWindow().getDecorView(), lines);
            for (String line : lines) {
                System.out.println("    " + line);
            }
        }
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.add("(web page)");
            return;
        }
        if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            String[] values = picker.getDisplayedValues();
            out.add("(picker) " + (values != null ? values[picker.getValue() - picker.getMinValue()] : picker.getValue()));
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                String kind = view instanceof CompoundButton ? "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] "
                        : view instanceof Button ? "(button) " : "";
                out.add(kind + text.replace('\n', ' ') + (view.isEnabled() ? "" : "  (disabled)"));
            }
        } else if (view.isClickable() && view.isEnabled() && view.getContentDescription() != null) {
            out.add("(control) " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static View find(String text, Activity screen) {
        Dialog dialog = dialog();
        View found = dialog != null ? find(text, dialog.getWindow().getDecorView()) : null;
        return found != null ? found : find(text, screen.getWindow().getDecorView());
    }

    private static View find(String text, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(text, group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
