/*
 * Help screen for connection failures on Android 5.0 phones. Its single button leads to the
 * re-pairing help screen, with the same wiring as the other help pages.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

/**
 * Displays failed connect Android 5.0 phone.
 *
 */
public class HelpFailConnectAndroidActivity extends GshockplusActivityBase {

    /**
     * Constructor.
     */
    public HelpFailConnectAndroidActivity() {
        super(ScreenType.HELP_FAIL_CONNECT_ANDROID, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_fail_connect_android);

        // Registers the shared listener. The button id must match the case label below, or clicks
        // do nothing.
        findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);
    }

    /**
     * Listener for repairing button click.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only button_help_repairing is handled. The new intent carries no extras, so the
            // re-pairing screen opens in its default, non-delete mode.
            switch (v.getId()) {
                case R.id.button_help_repairing:
                    startActivityUnMultiple(new Intent(HelpFailConnectAndroidActivity.this,
                            HelpRepairingActivity.class));
                    break;

                default:
                    break;
            }
        }
    };
}
