/*
 * Lists each paired watch known to the GATT client service, with its auto-connect time, and opens
 * that watch's connection log screen on tap, passing its name in the device extra. createLogList
 * runs on every resume. It runs again when the service binds if no list has been drawn yet,
 * because before binding it returns without drawing.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;

import java.util.List;
import java.util.Locale;

public class CasioMenuConnectionLogsActivity extends GshockplusActivityBase {
    
    /**
     * Set once createLogList has drawn the list, so that onServiceConnected does not build it a
     * second time.
     */
    private boolean mIsDisplayed;

    public CasioMenuConnectionLogsActivity() {
        super(ScreenType.ABOUT, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_casio_menu_connection_logs);
    }

    protected void startConnectionDetailLogsActivity(String name) {
        Intent intent = new Intent(this, CasioMenuWatchConnectionLogsActivity.class);
        intent.putExtra("device", name);
        startActivityUnMultiple(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        createLogList();
    }

    @Override
    protected void onServiceConnected(GattClientService service) {
        super.onServiceConnected(service);
        if (mIsDisplayed == false) {
            createLogList();
        }
    }

    private void createLogList() {

        GattClientService gattService = getGattClientService();
        if (gattService == null) {
            return;
        }

        List<WatchInfo> list = gattService.getAndUpdateWatchInfoList();
        if (list.isEmpty()) {
            // An empty list returns before clearing, so existing rows stay and mIsDisplayed keeps
            // its value.
            return;
        }

        LinearLayout layoutList = (LinearLayout)findViewById(R.id.layout_list);

        // Remove existing items (if exist).

        for (int i = layoutList.getChildCount() - 1; i >= 3; --i) {
            // Children 0 to 2 are fixed views; rows from an earlier build start at index 3.
            layoutList.removeViewAt(i);
        }

        // Add watch items.

        for (WatchInfo info : list) {

            if (info.isPaired() == false) {
                continue;
            }
            
            View view = View.inflate(this, R.layout.watch_list_item_caio_menu, null);

            String title = info.getName();
            TextView textDeviceName = (TextView)view.findViewById(R.id.text_device_name);
            textDeviceName.setText(title);

            int autoAdjustmentTime = info.getAutoConnectTime();
            // A negative time means none is set, and the sub-text is left as the layout defines
            // it. Otherwise minutes after midnight become HH:MM; for example, 125 becomes 02:05.
            if (0 <= autoAdjustmentTime) {
                String time = String.format(Locale.ENGLISH, "%02d:%02d", (autoAdjustmentTime / 60), (autoAdjustmentTime % 60));
                TextView textSub = (TextView)view.findViewById(R.id.text_sub);
                textSub.setVisibility(View.VISIBLE);
                textSub.setText(time);
            }

            // Copied into a final local so that the click listener can use it.
            final String watchName = info.getName();
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startConnectionDetailLogsActivity(watchName);
                }
            });

            // Each row goes in at index 3, ahead of the rows added before it, so watches appear in
            // reverse list order.
            layoutList.addView(view, 3);
        }
        
        mIsDisplayed = true;
    }
}
