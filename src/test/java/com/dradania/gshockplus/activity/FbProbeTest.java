package com.dradania.gshockplus.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FbProbeTest {
    @Test
    public void probe() throws Exception {
        StandInWatch w = Host.connectWatch();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        LinearLayout accounts = fb.findViewById(R.id.layout_accounts);
        accounts.getChildAt(0).performClick();
        Host.runUntil(1000, () -> false);
        ShadowActivity.IntentForResult started = shadowOf(fb).getNextStartedActivityForResult();
        System.out.println("PROBE started " + (started == null ? null : started.intent + " rc=" + started.requestCode + " extras=" + started.intent.getExtras()));
        if (started != null) {
            try {
                org.robolectric.android.controller.ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent);
                shadowOf(c.get()).setCallingPackage(fb.getPackageName());
                Activity login = c.setup().get();
                Host.runUntil(1000, () -> false);
                Intent res = shadowOf(login).getResultIntent();
                System.out.println("PROBE result " + shadowOf(login).getResultCode() + " " + (res == null ? null : res.getExtras()));
                if (res != null && res.getExtras() != null) for (String k : res.getExtras().keySet()) { Object o = res.getExtras().get(k); System.out.println("PROBE  " + k + "=" + o); if (o != null) for (java.lang.reflect.Field f : o.getClass().getDeclaredFields()) { f.setAccessible(true); System.out.println("PROBE    " + f.getName() + "=" + f.get(o)); } }
                System.out.println("PROBE login " + login + " finishing=" + login.isFinishing() + " dialogs=" + ShadowDialog.getShownDialogs());
                for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                    android.view.View root = d.getWindow().getDecorView();
                    System.out.println("PROBE dialog " + d.getClass());
                    dump(root, "  ");
                }
            } catch (Throwable t) { System.out.println("PROBE login failed " + t); t.printStackTrace(System.out); }
            shadowOf(fb).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            Host.runUntil(1000, () -> false);
            System.out.println("PROBE after cancel finishing=" + fb.isFinishing() + " dialogs=" + ShadowDialog.getShownDialogs() + " latest=" + ShadowDialog.getLatestDialog());
        }
        Host.reset(); w.close();
    }
    static void dump(android.view.View v, String ind) {
        String extra = "";
        if (v instanceof android.webkit.WebView) extra = " url=" + shadowOf((android.webkit.WebView) v).getLastLoadedUrl();
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + extra);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
