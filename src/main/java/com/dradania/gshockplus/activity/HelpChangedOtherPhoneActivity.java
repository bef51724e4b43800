/*
 * Help page for moving to a new phone; it shows a static layout whose only wired control opens the
 * HelpRepairingActivity help page.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

/**
 * 「ヘルプ・機種変更」－「スマートフォンを変更したときは」
 */
public class HelpChangedOtherPhoneActivity extends GshockplusActivityBase {

    public HelpChangedOtherPhoneActivity() {
        super(ScreenType.HELP_CHANGED_OTHER_PHONE, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_changed_other_phone);

        findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);
    }

    /**
     * Dispatches on the clicked view's ID; only the repair button is registered, and any other ID
     * does nothing.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
            case R.id.button_help_repairing:
                final Intent intent = new Intent(HelpChangedOtherPhoneActivity.this, HelpRepairingActivity.class);
                startActivityUnMultiple(intent);
                break;
            }
        }
    };
}
