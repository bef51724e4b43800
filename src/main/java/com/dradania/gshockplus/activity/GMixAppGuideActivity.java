/*
 * Shows one of four guide screens about the GMix app, chosen by an int extra that sets which texts
 * are visible and what the red and black buttons say and do. The default-mode screen starts nested
 * copies of itself for a result. A nested screen that finishes with RESULT_GSHOCKPLUS passes that
 * result up the chain until the default-mode screen calls the base startGshockplus. Each time the
 * activity starts again after its first start, it checks whether GMix reports the app as
 * installed, and if so moves on the same way. A switch on the default screen stores whether the
 * guide should be shown again.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

public class GMixAppGuideActivity extends GshockplusActivityBase {

    /**
     * Request code for nested guide screens; onActivityResult only reacts to this code.
     */
    private static final int REQUEST_GMIX_APP_GUIDE = 0;
    /**
     * Nonzero result, so a nested screen closed with Back (RESULT_CANCELED, 0) does not move the
     * chain on.
     */
    private static final int RESULT_GSHOCKPLUS = 1;

    private static final String EXTRA_MODE = "mode";
    private static final int MODE_MEWS = 0;
    private static final int MODE_THANK_PURCHASING = 1;
    private static final int MODE_STAND_ALONE = 2;
    private static final int MODE_THANK_INTEREST = 3;

    /**
     * Lets the first onStart after creation pass without the install check, so the guide is always
     * shown once.
     */
    private boolean mIsFirstOnStart = true;
    private int mMode;

    public GMixAppGuideActivity() {
        super(ScreenType.NO_DATA, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_gmixapp_guide );

        // With no extra, the screen opens in MODE_MEWS, the entry screen of the chain.
        mMode = getIntent().getIntExtra( EXTRA_MODE, MODE_MEWS );

        findViewById( R.id.text_news ).setVisibility( mMode == MODE_MEWS ? View.VISIBLE : View.INVISIBLE );
        findViewById( R.id.text_thank_purchasing ).setVisibility( mMode == MODE_THANK_PURCHASING ? View.VISIBLE : View.INVISIBLE );
        findViewById( R.id.text_stand_alone ).setVisibility( mMode == MODE_STAND_ALONE ? View.VISIBLE : View.INVISIBLE );
        findViewById( R.id.text_thank_interest ).setVisibility( mMode == MODE_THANK_INTEREST ? View.VISIBLE : View.INVISIBLE );
        // The compatible-phone note appears only together with the thank-interest text.
        findViewById( R.id.text_compatible_phone ).setVisibility( mMode == MODE_THANK_INTEREST ? View.VISIBLE : View.INVISIBLE );
        // The "show next time" row is only offered on the entry screen; INVISIBLE keeps its layout
        // space.
        findViewById( R.id.layout_next_display ).setVisibility( mMode != MODE_MEWS ? View.INVISIBLE : View.VISIBLE );

        Button buttonRed = (Button) findViewById(R.id.button_red);
        Button buttonBlack = (Button) findViewById(R.id.button_black);

        switch (mMode) {
            case MODE_MEWS:
                buttonRed.setText(R.string.gmixapp_guide_have_gmix);
                buttonBlack.setText(R.string.gmixapp_guide_have_no);
                break;
            case MODE_THANK_PURCHASING:
                buttonRed.setText(R.string.gmixapp_guide_install_gmixapp);
                buttonBlack.setText(R.string.cancel);
                break;
            case MODE_STAND_ALONE:
                buttonRed.setText(R.string.gmixapp_guide_try_gmixapp);
                buttonBlack.setText(R.string.cancel);
                break;
            case MODE_THANK_INTEREST:
                buttonRed.setText(R.string.gmixapp_guide_install_gmixapp);
                buttonBlack.setText(R.string.cancel);
                break;
            // An unknown mode keeps whatever labels the layout defines.
            default:
                break;
        }

        buttonRed.setOnClickListener(mOnClickListener);
        buttonBlack.setOnClickListener(mOnClickListener);

        // The switch is checked when the guide should not be shown again
        Switch switchNextDisplay = (Switch) findViewById(R.id.switch_next_display);
        switchNextDisplay.setChecked(!GshockplusPrefs.isEnabledGMixAppGuide(this));
        switchNextDisplay.setOnCheckedChangeListener(mOnCheckedChangeListener);

        requestPermissions();

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mIsFirstOnStart) {
            mIsFirstOnStart = false;
            return;
        }

        // Runs when the activity returns to the foreground, for example after the user left for
        // the download site and installed the app.
        if (GMix.isInstalledApplication(this)) {
            startGshockplus();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GMIX_APP_GUIDE:
                // Any other result, such as Back, leaves the user on this screen.
                if (resultCode == RESULT_GSHOCKPLUS) {
                    startGshockplus();
                }
                break;
        }
    }

    // The first guide screen opens G-SHOCK+ itself; nested guide screens hand the result back to it
    @Override
    protected void startGshockplus() {

        // Example: MEWS opens STAND_ALONE, which opens THANK_INTEREST. When THANK_INTEREST
        // cancels, it sets the result and finishes. STAND_ALONE receives the result, sets it and
        // finishes too. MEWS then finishes and calls the base method.
        if (mMode == MODE_MEWS) {
            finish();
            super.startGshockplus();
            // Slide transition for moving forward from the guide to the next screen.
            overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );

        } else {
            setResult(RESULT_GSHOCKPLUS);
            finish();
        }
    }

    private void startGMixAppGuideActivity(final int mode) {
        Log.d(Log.Tag.USER, "startGMixAppGuideActivity");
        final Intent intent = new Intent(this, GMixAppGuideActivity.class);
        intent.putExtra( EXTRA_MODE, mode );
        startActivityForResultUnMultiple( intent, REQUEST_GMIX_APP_GUIDE);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.button_red:
                    // Red advances the chain: MEWS leads to THANK_PURCHASING, and STAND_ALONE
                    // leads to THANK_INTEREST. Both thank screens open the download site instead.
                    switch (mMode) {
                        case MODE_MEWS:
                            startGMixAppGuideActivity(MODE_THANK_PURCHASING);
                            break;
                        case MODE_THANK_PURCHASING:
                            startExMusicAppDownloadSiteActivity();
                            break;
                        case MODE_STAND_ALONE:
                            startGMixAppGuideActivity(MODE_THANK_INTEREST);
                            break;
                        case MODE_THANK_INTEREST:
                            startExMusicAppDownloadSiteActivity();
                            break;
                    }
                    break;
                case R.id.button_black:
                    // On the entry screen, black opens the stand-alone branch. On every other
                    // screen it is labelled cancel and leaves the guide through startGshockplus.
                    switch (mMode) {
                        case MODE_MEWS:
                            startGMixAppGuideActivity(MODE_STAND_ALONE);
                            break;
                        default:
                            startGshockplus();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            // Inverted because the switch is checked when the guide should be hidden.
            GshockplusPrefs.setEnabledGMixAppGuide(GMixAppGuideActivity.this, !isChecked);
        }
    };
}
