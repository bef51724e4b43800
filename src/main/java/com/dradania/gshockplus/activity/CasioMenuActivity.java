/*
 * Menu screen with two buttons: one opens the logs menu through startActivityUnMultiple, and the
 * other deletes all stored air data through FileUploader directly from the click.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.airdata.FileUploader;

public class CasioMenuActivity extends GshockplusActivityBase {

    public CasioMenuActivity() {
        super(ScreenType.LICENSES, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_casio_menu);

        findViewById(R.id.button_logs).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_delete_air_data).setOnClickListener(mOnClickListener);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Clicks from views other than the two buttons do nothing.
            switch (view.getId()) {
            case R.id.button_logs:
                startLogsActivity();
                break;
            case R.id.button_delete_air_data:
                deleteAirData();
                break;
            default:
                break;
            }
        }
    };

    protected void startLogsActivity() {
        Intent intent = new Intent(this, CasioMenuLogsActivity.class);
        startActivityUnMultiple(intent);
    }

    protected void deleteAirData() {
        // No dialog or result is shown by this class; whatever the deletion does is left to
        // FileUploader.deleteAllData.
        FileUploader.deleteAllData(this);
    }
}
