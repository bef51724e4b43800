/*
 * Shows the connection history of one watch, chosen by the device extra, which also becomes the
 * screen title. createLogList finds the watches with that name in the GATT client service's list
 * and adds one row per history entry. It runs on each resume, and when the service binds if
 * nothing has been drawn yet.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;

import java.util.List;

public class CasioMenuWatchConnectionLogsActivity extends GshockplusActivityBase {
    
    /**
     * Replaced in onCreate by the device extra.
     */
    private String mWatchName = "";
    private boolean mIsDisplayed;

    public CasioMenuWatchConnectionLogsActivity() {
        super(ScreenType.LICENSES, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_casio_menu_connection_detail_logs);

        mWatchName = getIntent().getStringExtra("device");
        setTitle(mWatchName);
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
        if (list.isEmpty() == true) {
            return;
        }

        LinearLayout layoutList = (LinearLayout)findViewById(R.id.layout_list);

        // Remove existing items (if exist).

        for (int i = layoutList.getChildCount() - 1; i >= 3; --i) {
            layoutList.removeViewAt(i);
        }

        // Add watch items.

        for (WatchInfo info : list) {

            // Only watches whose name equals the requested one add rows; if several share that
            // name, the entries of all of them are shown.
            if (info.getName().equals(mWatchName) == false) {
                continue;
            }

            List<WatchInfo.ConnectionHistory> history = info.getConnectionHistory(CasioMenuWatchConnectionLogsActivity.this);
            for (WatchInfo.ConnectionHistory item : history) {

                View view = View.inflate(this, R.layout.list_item_casio_menu, null);

                TextView textTitle = (TextView)view.findViewById(R.id.text_title);
                textTitle.setText(item.toString());

                view.findViewById(R.id.image_next).setVisibility(View.INVISIBLE);
                // Each entry is inserted at index 3, so entries appear in reverse of the order
                // getConnectionHistory returns.
                layoutList.addView(view, 3);
            }
        }

        // Set even when no watch matched, so the bind callback will not rebuild; onResume still
        // does.
        mIsDisplayed = true;
    }
}
