/*
 * Offers two ways forward from the privacy notice: changing the privacy setting, opened for a
 * result, and stopping the service, opened without one. When the privacy screen returns RESULT_OK
 * for request code 1, this screen finishes as well; any other result leaves it open.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

public class ChangePrivacyNoticeActivity extends GshockplusActivityBase {
    
    /**
     * Request code checked in onActivityResult to recognise the privacy screen's reply.
     */
    private static final int REQUEST_CODE_PRIVACY_NOTICE = 1;

    public ChangePrivacyNoticeActivity() {
        super(ScreenType.CHANGE_AGREEMENT_TO_PRIVACY_NOTICE, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_privacy_notice);
        
        findViewById(R.id.button_change_option_privacy_setting).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_stop_service).setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // close when the privacy setting was changed.

        if (requestCode == REQUEST_CODE_PRIVACY_NOTICE && resultCode == RESULT_OK) {
            finish();
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
            case R.id.button_change_option_privacy_setting: startChangePrivacyNoticeActivity(); break;
            case R.id.button_stop_service: startStopServiceActivity(); break;
            default: break;
            }
        }
    };

    private void startChangePrivacyNoticeActivity() {
        Intent intent = new Intent(getBaseContext(), PrivacyNoticeActivity.class);
        // Boolean flag read under this key by PrivacyNoticeActivity.
        intent.putExtra("back_fragment_after_setting", true);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_PRIVACY_NOTICE);
    }

    private void startStopServiceActivity() {
        // Opened without a request code, so this screen gets no result from it and stays open.
        Intent intent = new Intent(getBaseContext(), AlertStopServiceActivity.class);
        startActivityUnMultiple(intent);
    }
}
