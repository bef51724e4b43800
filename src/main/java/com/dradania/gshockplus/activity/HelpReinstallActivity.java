package com.dradania.gshockplus.activity;

import android.os.Bundle;

import com.dradania.gshockplus.R;

/**
 * Displays uninstalling the app and reinstalling the app from Google Play.
 *
 */
public class HelpReinstallActivity extends GshockplusActivityBase {

    /**
     * Constructor.
     */
    public HelpReinstallActivity() {
        // Static help page with no handlers. All content comes from the layout.
        super(ScreenType.HELP_REINSTALL, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_reinstall);
    }
}
