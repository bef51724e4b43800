/*
 * Help table of contents. Seven buttons open the individual help screens with plain intents. An
 * eighth opens the Q&A site URI, stored as a string resource, through ACTION_VIEW. All buttons
 * share one listener that dispatches on view id, and each launch goes through the base class's
 * startActivityUnMultiple or startActivityForResultUnMultiple.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.Log;

/**
 * Displays help table of contents.
 *
 */
public class HelpTopActivity extends GshockplusActivityBase {
    /**
     * Request code passed with the Q&A browser intent.
     */
    private static final int REQUEST_CODE_OTHER = 99;

    /**
     * Constructor.
     */
    public HelpTopActivity() {
        super(ScreenType.HELP_TOP, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_top);

        // Every button listed here needs a matching case in mOnClickListener, or its clicks fall
        // into the default branch and are ignored.
        findViewById(R.id.button_help_changed_other_phone).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_connected_other_phone).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_connected_other_watch).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_fail_to_pairing).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_fail_to_connect_android50).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_reinstall).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_qa_site).setOnClickListener(mOnClickListener);
    }

    /**
     * Listener for help item button click.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each help case starts its screen with no extras. This is why HelpRepairingActivity
            // opened from here has no device and no delete-pairing flag.
            switch (v.getId()) {
                case R.id.button_help_changed_other_phone:
                    startActivityUnMultiple(new Intent(HelpTopActivity.this,
                            HelpChangedOtherPhoneActivity.class));
                    break;
                case R.id.button_help_connected_other_phone:
                    startActivityUnMultiple(new Intent(HelpTopActivity.this,
                            HelpConnectedOtherPhoneActivity.class));
                    break;
                case R.id.button_help_connected_other_watch:
                    startActivityUnMultiple(new Intent(HelpTopActivity.this,
                            HelpConnectedOtherWatchActivity.class));
                    break;
                case R.id.button_help_repairing:
                    startActivityUnMultiple(new Intent(HelpTopActivity.this,
                            HelpRepairingActivity.class));
                    break;
                case R.id.button_help_fail_to_pairing:
                    startActivityUnMultiple(new Intent(HelpTopActivity.this,
                            HelpFailPairingActivity.class));
                    break;
                case R.id.button_help_fail_to_connect_android50:
                    startActivityUnMultiple(new Intent(HelpTopActivity.this,
                            HelpFailConnectAndroidActivity.class));
                    break;
                case R.id.button_help_reinstall:
                    startActivityUnMultiple(new Intent(HelpTopActivity.this,
                            HelpReinstallActivity.class));
                    break;
                case R.id.button_qa_site:
                    requestGoToQASite();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Request transition to Q&A site.
     */
    public void requestGoToQASite() {
        // Public entry point that only delegates to the private goToQASite, keeping the launch
        // steps in one place.
        goToQASite();
    }

    private void goToQASite() {
        Log.d(Log.Tag.USER, "goToQASite");
        Resources resources = getResources();
        // The address comes from R.string.uri_qa_site, so changing or localizing it needs no code
        // change.
        Uri uri = Uri.parse(resources.getString(R.string.uri_qa_site));
        // ACTION_VIEW with the parsed URI is resolved by whatever app handles that scheme, usually
        // a browser.
        startActivityForResultUnMultiple(new Intent(Intent.ACTION_VIEW, uri), REQUEST_CODE_OTHER);
    }
}
