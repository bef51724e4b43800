package com.dradania.gshockplus.activity;

import android.os.Bundle;

/**
 * The launcher: routes the start to the terms, the model guide or the top screen.
 *
 */
public class SplashActivity extends GshockplusActivityBase {

    /**
     * Constructor.
     */
    public SplashActivity() {
        super(ScreenType.NO_DATA, ActivityType.KEEP);
    }

    /**
     * Hands the start to {@link #startApplication()} and closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startApplication();
        finish();
    }
}
