/*
 * Help screen about being connected to another phone. Its one button opens the re-pairing help
 * screen through startActivityUnMultiple.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

/**
 * Displays connectable phone ID.
 *
 */
public class HelpConnectedOtherPhoneActivity extends GshockplusActivityBase {

    /**
     * Constructor.
     */
    public HelpConnectedOtherPhoneActivity() {
        super(ScreenType.HELP_CONNECTED_OTHER_PHONE, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_connected_other_phone);

        // The same listener instance serves this button and dispatches on its view id.
        findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);
    }

    /**
     * Listener for repairing button click.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids other than button_help_repairing fall through to default and do nothing.
            switch (v.getId()) {
                case R.id.button_help_repairing:
                    startActivityUnMultiple(new Intent(HelpConnectedOtherPhoneActivity.this,
                            HelpRepairingActivity.class));
                    break;

                default:
                    break;
            }
        }
    };
}
