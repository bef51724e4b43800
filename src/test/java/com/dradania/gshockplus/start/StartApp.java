package com.dradania.gshockplus.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The README's start command: launches the app under Robolectric from the manifest's launcher,
 * as a device would, and prints what the screen shows. Not part of the test run (no "Test" suffix);
 * run it with {@code mvn -B -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> launchers = pm.queryIntentActivities(main, 0);
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        if (launchers.isEmpty()) {
            System.out.println("[start] the launcher activity is not in the build yet");
            return;
        }
        String name = launchers.get(0).activityInfo.name;
        System.out.println("[start] launcher: " + name);
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Robolectric.buildActivity(cls, main).setup();
        } catch (ClassNotFoundException e) {
            System.out.println("[start] launcher class missing: " + name);
        }
    }
}
