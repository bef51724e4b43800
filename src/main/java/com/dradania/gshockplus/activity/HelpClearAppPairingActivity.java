/*
 * Lists paired watches in two sections: those whose pairing can be cleared, and those that cannot
 * because they are the service's current connection device or appear in its firmware-connected
 * list. An optional Intent extra narrows the list to a single device. requestLayout rebuilds both
 * sections when the service connects, on Bluetooth and connection state changes, after a clear,
 * and whenever the 5-second polling task sees the firmware-connected set change. Clearing stores
 * the chosen WatchInfo, shows a confirmation dialog, and on the positive button deletes it through
 * the service and rebuilds.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 「ヘルプ・機種変更」－「ペアリング情報をクリアする」
 */
public class HelpClearAppPairingActivity extends
        GshockplusActivityBase implements AlertDialogFragment.ICallback {

    /** この Activity が起動する対象となる BluetoothDevice 用の extra を取得するキー */
    public static final String EXTRA_BLUETOOTH_DEVICE = "extra_bluetooth_device";

    /**
     * Dialog ID passed to showDialog and matched in onClickPositiveButton to identify the clear
     * confirmation.
     */
    private static final int	DIALOG_NO_CLEAR = 1;
    /**
     * Polling period of 5000 ms for the firmware-connected device check.
     */
    private static final long   UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL = 5 * 1000;

    /**
     * Snapshot taken in requestLayout; used both to classify rows and as the baseline the polling
     * task compares against.
     */
    private final List<BluetoothDevice> mConnectedDevicesOnFW = new ArrayList<BluetoothDevice>();
    private Handler mUiHandler;
    private WatchListAdapter 	mEnableWatchListAdapter;
    private WatchListAdapter 	mDisableWatchListAdapter;

    // クリア対象の WatchInfo
    private WatchInfo			mClearWatchInfo = null;

    public HelpClearAppPairingActivity() {
        super(ScreenType.HELP_CLEAR_APP_PAIRING, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_clear_app_pairing);

        // Created on the main thread, so the polling task runs on the UI thread and may touch
        // views.
        mUiHandler = new Handler();

        mEnableWatchListAdapter = new WatchListAdapter(
                (LinearLayout) findViewById(R.id.layout_enable_clear_watch),
                (LinearLayout) findViewById(R.id.layout_enable_clear_watch_list),
                true );
        // The list starts empty, so this hides the section until the service supplies data.
        mEnableWatchListAdapter.notifyDataSetChanged();

        mDisableWatchListAdapter = new WatchListAdapter(
                (LinearLayout) findViewById(R.id.layout_disable_clear_watch),
                (LinearLayout) findViewById(R.id.layout_disable_clear_watch_list),
                false );
        mDisableWatchListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onServiceConnected(final GattClientService service) {
        // The first real build waits for the service because requestLayout returns early without
        // it.
        requestLayout();
        service.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        // Starts the polling chain; each run reschedules itself until removeCallbacks or finishing
        // stops it.
        mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask, UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
    }

    @Override
    protected void onServiceDisconnected(final GattClientService service) {
        service.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        mUiHandler.removeCallbacks(mUpdateConnectedDevicesOnFWTask);
    }

    /**
     * mUpdateConnectedDevicesOnFWTask から呼び出す繋がっているかチェックする
     */
    private void updateConnectedDevicesOnFW() {
        final GattClientService service = getGattClientService();
        if (service == null) {
            return;
        }

        final List<BluetoothDevice> connectedDevicesOnFW = service.getConnectedDeicesOnFW();
        // Unchanged only when sizes match and every old device is still present; for example old
        // [A, B] and new [A, C] are the same size, but B is missing, so the lists are rebuilt.
        if (connectedDevicesOnFW.size() == mConnectedDevicesOnFW.size()) {
            for (final BluetoothDevice device : mConnectedDevicesOnFW) {
                if (!connectedDevicesOnFW.contains(device)) {
                    requestLayout();
                    break;
                }
            }
        } else {
            requestLayout();
        }
    }

    private void requestLayout() {
        final GattClientService service = getGattClientService();
        if (service == null) {
            return;
        }
        // May be null when nothing is connected, in which case the equals test below is simply
        // false.
        final BluetoothDevice connectionDevice = service.getConnectionDevice();
        mConnectedDevicesOnFW.clear();
        mConnectedDevicesOnFW.addAll(service.getConnectedDeicesOnFW());

        // 範囲を確定する
        final BluetoothDevice onlyDevice = getIntent().getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
        final List<WatchInfo> watchList;
        if (onlyDevice == null) {
            // Without the extra, every watch the service knows is a candidate.
            watchList = service.getAndUpdateWatchInfoList();
        } else {
            final WatchInfo info = service.getWatchInfo(onlyDevice);
            watchList = new ArrayList<WatchInfo>(1);
            // If the service does not know the requested device, the list stays empty and the
            // no-pairing notice is shown.
            if (info != null) {
                watchList.add(info);
            }
        }

        // 接続時間の新しい順にソートして、消去できる一覧とできない一覧に分ける
        Collections.sort(watchList, mComparator);
        final List<WatchInfo> enableWatches = new ArrayList<WatchInfo>();
        final List<WatchInfo> disableWatches = new ArrayList<WatchInfo>();
        for (final WatchInfo info : watchList) {
            // Unpaired entries appear in neither section.
            if (!info.isPaired()) {
                continue;
            }
            final BluetoothDevice device = info.getDevice();
            // A watch that is the current connection or firmware-connected is listed without a
            // clear button.
            if (device.equals(connectionDevice) || mConnectedDevicesOnFW.contains(device)) {
                disableWatches.add(info);
            } else {
                enableWatches.add(info);
            }
        }

        // The notice appears only when both sections are empty.
        findViewById(R.id.layout_no_peiring_info).setVisibility(
                (enableWatches.isEmpty() && disableWatches.isEmpty()) ? View.VISIBLE : View.GONE );
        mEnableWatchListAdapter.setWatchList(enableWatches);
        mDisableWatchListAdapter.setWatchList(disableWatches);
    }

    // 消去ボタンが押された
    private void onClickClearWatchPairing(final WatchInfo watchInfo) {
        // Kept until the dialog answers, since the positive callback receives only the dialog ID.
        mClearWatchInfo = watchInfo;
        showDialog(watchInfo.getName() + "\n\n" + getString(R.string.delete_registration_message), true, DIALOG_NO_CLEAR);
    }

    // クリックコールバック
    @Override
    public void onClickPositiveButton(final int which) {
        switch (which) {
        case DIALOG_NO_CLEAR: {
            // The stored target is cleared before use so a repeated callback cannot delete twice.
            final WatchInfo watchInfo = mClearWatchInfo;
            mClearWatchInfo = null;
            if (watchInfo != null) {
                clearWatchPairing(watchInfo);
                // 一覧を更新する
                requestLayout();
            }
        }
            break;
        }
    }

    // ペアリング情報を消去
    private void clearWatchPairing(final WatchInfo watchInfo) {
        final GattClientService service = getGattClientService();
        if (service == null) {
            return ;
        }
        final BluetoothDevice device = watchInfo.getDevice();
        // Rechecked here because the connection may have changed since the list was built; the
        // current connection is never deleted.
        if (device.equals(service.getConnectionDevice())) {
            // 接続中のものを消せない
            return ;
        }
        service.deleteWatchInfo(device);
    }

    /**
     * Builds rows directly into a LinearLayout rather than feeding a ListView, and hides its whole
     * section container when it has no rows.
     */
    private class WatchListAdapter {
        private final LayoutInflater		mInflater;
        private final boolean				mEnableClear;
        private final LinearLayout			mLayout;
        private final LinearLayout			mList;
        private final ArrayList<WatchInfo>	mWatches;

        /**
         * 生成する
         */
        public WatchListAdapter(final LinearLayout layout, final LinearLayout list, final boolean enableClear) {
            mInflater = LayoutInflater.from(HelpClearAppPairingActivity.this);
            mLayout = layout;
            mList = list;
            mEnableClear = enableClear;
            mWatches = new ArrayList<WatchInfo>();
        }

        public void setWatchList(final List<WatchInfo> list) {
            mWatches.clear();
            mWatches.addAll(list);
            notifyDataSetChanged();
        }

        public void notifyDataSetChanged() {
            // リストを入れ替えるので全て外す
            mList.removeAllViews();

            // リストを再構成する
            final int count = getCount();
            // Every row, including the last, is followed by a divider view.
            for (int i = 0; i < count; i++) {
                mList.addView(getView(i));
                mList.addView(getBorderView());
            }

            // 表示する時計がひとつもなかったら非表示にする
            mLayout.setVisibility((count == 0) ? View.GONE : View.VISIBLE);

            // レイアウトを更新する
            findViewById(android.R.id.content).requestLayout();
        }

        public int getCount() {
            return mWatches.size();
        }

        public WatchInfo getItem(final int position) {
            return mWatches.get(position);
        }

        // 該当インデックスの View を取得する
        public View getView(final int position) {
            final ViewGroup item = (ViewGroup) mInflater.inflate(R.layout.help_clear_watch_pairing_list_item, null);
            final TextView deviceName = (TextView) item.findViewById(R.id.text_device_name);
            final View buttonClearPairing = item.findViewById(R.id.button_clear_pairing);
            final WatchInfo info = getItem(position);

            deviceName.setText(info.getName());
            // Rows in the non-clearable section show a disabled name and no button.
            deviceName.setEnabled(mEnableClear);

            if (mEnableClear) {
                buttonClearPairing.setVisibility(View.VISIBLE);
                buttonClearPairing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Each row's listener captures its own WatchInfo, so the button clears
                        // that row's watch.
                        onClickClearWatchPairing(info);
                    }
                });
            } else {
                buttonClearPairing.setVisibility(View.GONE);
            }

            return item;
        }

        public View getBorderView() {
            return mInflater.inflate(R.layout.divider, null);
        }
    }

    private final Runnable mUpdateConnectedDevicesOnFWTask = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once the activity is finishing, without rescheduling.
            if (HelpClearAppPairingActivity.this.isFinishing() == true) {
                return;
            }
            updateConnectedDevicesOnFW();
            mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask, UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
        }
    };

    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

        @Override
        public void onBluetoothStateChange(final int state) {
            requestLayout();
        }

        @Override
        public void onConnectionStateChange(
                final BluetoothDevice device, final int type, final ConnectionState connectionState, final int pin) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestLayout();

                    // A connect or disconnect changes which watches are clearable, so any open
                    // confirmation dialog is dismissed; the switch has no other cases.
                    switch (connectionState) {
                    case CONNECTING:
                    case DISCONNECTED:
                        dismissDialog();
                    }
                }
            });
        }

        @Override
        public void onChangedAdvertiseState(final WatchInfo watchInfo) {
            // Nothing to do.
        }

    };

    /**
     * リストを並び替えるためのコンパレータです。
     * 新しく接続した時間順にしています。
     */
    private final Comparator<WatchInfo> mComparator = new Comparator<WatchInfo>() {
        @Override
        public int compare(final WatchInfo lhs, final WatchInfo rhs) {
            // Arguments are swapped to sort newest first: connected times 100 and 200 give
            // Long.compare(200, 100) = 1, so 200 comes first.
            return Long.compare(rhs.getConnectedTime(), lhs.getConnectedTime());
        }
    };
}
