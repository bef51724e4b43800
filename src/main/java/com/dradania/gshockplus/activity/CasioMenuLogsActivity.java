/*
 * Logs menu with two buttons that open, through startActivityUnMultiple, the per-watch connection
 * log list and the air data download log screen.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

public class CasioMenuLogsActivity extends GshockplusActivityBase {

    public CasioMenuLogsActivity() {
        super(ScreenType.ABOUT, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_casio_menu_logs);

        findViewById(R.id.button_time_adjustment_logs).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_air_data_download_logs).setOnClickListener(mOnClickListener);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Clicks from views other than the two buttons are ignored.
            switch (view.getId()) {
            case R.id.button_time_adjustment_logs:
                startTimeAdjustmentLogsActivity();
                break;
            case R.id.button_air_data_download_logs:
                startAirDataDownloadLogsActivity();
                break;
            default:
                break;
            }
        }
    };

    /**
     * The time adjustment button leads to CasioMenuConnectionLogsActivity, which lists the paired
     * watches; each of them opens its own connection history.
     */
    protected void startTimeAdjustmentLogsActivity() {
        Intent intent = new Intent(this, CasioMenuConnectionLogsActivity.class);
        startActivityUnMultiple(intent);
    }

    protected void startAirDataDownloadLogsActivity() {
        Intent intent = new Intent(this, CasioMenuAirDataDownloadLogsActivity.class);
        startActivityUnMultiple(intent);
    }
}
