package com.dradania.gshockplus.activity;

import android.os.Bundle;

import com.dradania.gshockplus.R;

/**
 * Displays connectable all watch ID.
 *
 */
public class HelpConnectedOtherWatchActivity extends GshockplusActivityBase {

    /**
     * Constructor.
     */
    public HelpConnectedOtherWatchActivity() {
        // Static help page with no handlers. All content comes from the layout.
        super(ScreenType.HELP_CONNECTED_OTHER_WATCH, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_connected_other_watch);
    }
}
