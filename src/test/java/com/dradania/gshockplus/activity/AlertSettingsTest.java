/*
 * Runs the alert settings flow under Robolectric. It opens service settings from Top, opens the
 * call alert screen from the captured intent, turns the switch off, and hands the result back by
 * hand. Each test starts with a connected watch and ends with Host reset.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The alert settings reached from Top with the stand-in GBA-400 connected. For this model
 * ServiceSettingsActivity reads no setting bytes: it shows the local on/off of each alert and
 * hides the other-notification, vibration and duration rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.connectWatch();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void callAlertTurnedOffShowsOffInServiceSettings() throws Exception {
        Activity settings = Host.openFromTop(R.id.layout_service_settings);
        TextView call = settings.findViewById(R.id.text_notify_call);
        assertEquals(settings.getString(R.string.on), call.getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.layout_alert_setting).getVisibility());

        // Robolectric does not launch started activities, so the intent is taken from the shadow
        // and the call screen is built from it directly.
        settings.findViewById(R.id.layout_call).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        Activity callScreen = Robolectric.buildActivity(CallActivity.class, started.intent).setup().get();
        assertEquals(View.GONE, callScreen.findViewById(R.id.layout_option).getVisibility());
        ((Switch) callScreen.findViewById(R.id.switch_call_setting)).setChecked(false);
        callScreen.finish();
        // The request code and the result the call screen set on finishing must be passed in
        // manually; otherwise the settings screen never gets them and the call row is never
        // refreshed.
        shadowOf(settings).callOnActivityResult(started.requestCode, shadowOf(callScreen).getResultCode(),
                shadowOf(callScreen).getResultIntent());

        // Both the stored preference and the shown text are checked, so the test fails if only one
        // of them changes.
        assertFalse(GshockplusPrefs.isEnabledIncomingCallAlertNotification(settings));
        assertEquals(settings.getString(R.string.off), call.getText().toString());
    }
}
