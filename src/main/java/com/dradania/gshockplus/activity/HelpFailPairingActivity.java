/*
 * Help screen for failed pairing. It appends a note about the three pairing locations to the
 * layout's description text, and its button opens the re-pairing help screen.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;

/**
 * Displays failed pairing.
 *
 */
public class HelpFailPairingActivity extends GshockplusActivityBase {

    /**
     * Constructor.
     */
    public HelpFailPairingActivity() {
        super(ScreenType.HELP_FAIL_PAIRING, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_fail_pairing);

        findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);

        // Adds a blank line and the three-locations note after whatever text the layout set. The +
        // concatenation turns the result into a plain String, so the TextView receives unstyled
        // text.
        TextView descTextView = (TextView) findViewById(R.id.text_description);
        descTextView.setText(descTextView.getText() + "\n\n" +
                getText(R.string.help_clear_pairing_three_locations));
    }

    /**
     * Listener for repairing button click.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on button_help_repairing starts HelpRepairingActivity without extras. Other
            // ids are ignored.
            switch (v.getId()) {
                case R.id.button_help_repairing:
                    startActivityUnMultiple(new Intent(HelpFailPairingActivity.this,
                            HelpRepairingActivity.class));
                    break;

                default:
                    break;
            }
        }
    };
}
