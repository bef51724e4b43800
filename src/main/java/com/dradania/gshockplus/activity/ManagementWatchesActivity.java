/*
 * Shows the watches known to the GATT client service in two on-screen lists, unpaired and paired,
 * and keeps them in step with connection changes. requestLayout reads the current connection
 * device, the OS-connected devices and the watch list from the service, sorts the watches by
 * connected time, splits them by isPaired and hands each part to its WatchListAdapter, which
 * rebuilds its rows on every change. Service callbacks and a task repeated every five seconds
 * refresh the OS-connected snapshot, while advertise-state callbacks add, replace or remove single
 * entries. Auto connection is switched off while the screen is in front and back on in onPause.
 * Tapping a row opens the detail screen for a result, and returning from it rebuilds both lists.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * 「接続管理」画面のアクティビティです。
 */
public class ManagementWatchesActivity extends GshockplusActivityBase {
    /** ManagementWatchDetailActivityのリクエストコード */
    private static final int REQUEST_MANAGEMENT_WATCH_DETAIL_ACTIVITY = 1;

    /** 接続済み(OSにつながっているデバイス）端末を更新する間隔 */
    private static final long UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL= 5 * 1000;

    /** 接続デバイス。 */
    private BluetoothDevice mConnectedDevice = null;

    /** OS接続済み(OSにつながっているデバイス） */
    private final List<BluetoothDevice> mConnectedDevicesOnFW = new ArrayList<BluetoothDevice>();

    /** 未登録端末一覧アダプタ。 */
    private WatchListAdapter mNewWatchListAdapter;

    /** ペアリング済み端末一覧アダプタ。 */
    private WatchListAdapter mPairedWatchListAdapter;

    /**
     * Created in onCreate on the main thread, so the repeating task always runs on the UI thread;
     * onServiceConnected posts to it and expects onCreate to have run first.
     */
    private Handler mUiHandler;

    /** 一定間隔でOS接続済み一覧を更新するタスク */
    private final Runnable mUpdateConnectedDevicesOnFWTask = new Runnable() {
        @Override
        public void run() {
            // The task re-posts itself only while the activity is not finishing, so the
            // five-second chain ends by itself on finish; onServiceDisconnected also cancels it.
            if (!isFinishing()) {
                // 処理
                updateConnectedDevicesOnFW();
                // 一定間隔でOS接続済み一覧を更新する
                mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask, UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
            }
        }
    };

    /** Bluetooth接続状態変更リスナー */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(final BluetoothDevice device, final int status, final GattClientService.ConnectionState state, final int bondState) {
            // Adapters rebuild views, so the work is posted to the UI thread instead of running on
            // the thread that delivers the service callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // レイアウト更新
                    requestLayout();
                    // OS接続済みを更新
                    updateConnectedDevicesOnFW();
                }
            });
        }

        @Override
        public void onChangedAdvertiseState(final WatchInfo aWatchInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 一度接続リストから削除
                    if (aWatchInfo.isAdvertising() == false && aWatchInfo.isPaired() == false
                            && (aWatchInfo.getDevice().equals(mConnectedDevice) == false)) {
                        mNewWatchListAdapter.remove(aWatchInfo);
                    } else {
                        // 一覧に存在する場合は、追加（登録で上書き）する
                        // 一覧に存在しない場合は、登録する
                        if (!mNewWatchListAdapter.addIfContains(aWatchInfo) && !mPairedWatchListAdapter.addIfContains(aWatchInfo)) {
                            mNewWatchListAdapter.add(aWatchInfo);
                        }
                    }
                }
            });
        }

        // Does the same full relayout and OS-connected refresh as onConnectionStateChange, but
        // calls them directly rather than posting them.
        @Override
        public void onBluetoothStateChange(int state) {
            // レイアウト更新
            requestLayout();
            // OS接続済みを更新
            updateConnectedDevicesOnFW();
        }
    };

    /**
     * 表示するデバイスをソートするコンパレータ
     *  1.接続してからの時間が短い順にソートされる
     */
    private final Comparator<WatchInfo> mComparator = new Comparator<WatchInfo>() {
        @Override
        public int compare(WatchInfo aInfo1, WatchInfo aInfo2) {
            // The arguments are swapped, so the larger connected time sorts first, e.g. times 100
            // and 200 give 200 before 100; Long.compare avoids the overflow that subtracting two
            // longs could cause.
            return Long.compare(aInfo2.getConnectedTime(), aInfo1.getConnectedTime());
        }
    };

    // OnClickListener
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(Log.Tag.USER, "onClick view=" + view);

            // Only the "connect new watch" link uses this listener; any other id falls through to
            // default and does nothing.
            switch (view.getId()) {
                // 機種選択画面へ遷移
                case R.id.layout_connect_new_watch:
                    startGuidanceSelectModelActivity();
                    break;

                default:
                    break;
            }
        }
    };

    public ManagementWatchesActivity() {
        super(ScreenType.MANAGEMENT_WATCHES, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_management_watches);

        mUiHandler = new Handler();

        // 機種選択リンク
        findViewById(R.id.layout_connect_new_watch).setOnClickListener(mOnClickListener);

        // 各一覧アダプタの初期化
        mNewWatchListAdapter = new WatchListAdapter(
                (LinearLayout)findViewById(R.id.layout_new_watch),
                (LinearLayout)findViewById(R.id.layout_new_watch_list));
        // Rendering the still-empty lists right away hides both list frames (a count of 0 means
        // GONE) until service data arrives.
        mNewWatchListAdapter.notifyDataSetChanged();

        mPairedWatchListAdapter = new WatchListAdapter(
                (LinearLayout)findViewById(R.id.layout_paired_watch),
                (LinearLayout)findViewById(R.id.layout_paired_watch_list));
        mPairedWatchListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Does nothing if the service is not bound yet; in that case the first fill comes from
        // onServiceConnected.
        requestLayout();
    }

    /**
     * 自動接続設定を無効化
     */
    @Override
    protected void onResume() {
        super.onResume();

        GattClientService clientService = getGattClientService();
        if (clientService != null) {
            // Auto connection stays off only while this screen is resumed; onPause turns it back
            // on.
            clientService.setEnabledAutoConnection(false);
        }
    }

    /**
     * 自動接続設定を有効化
     */
    @Override
    protected void onPause() {
        GattClientService clientService = getGattClientService();
        if (clientService != null) {
            // Re-enables auto connection before super.onPause so it is restored on every path out
            // of the screen.
            clientService.setEnabledAutoConnection(true);
        }

        super.onPause();
    }

    /**
     * 画面が戻るアニメーションをカスタムする
     */
    @Override
    public void finish() {
        // The transition is overridden after super.finish so the closing animation replaces the
        // default one.
        super.finish();

        // 閉じる時のアニメーションを指定する
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    // ****************************************
    // GshockplusActivityBaseのオーバーライド
    // ****************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the detail screen's result triggers a rebuild, and its resultCode is not checked,
        // so any return from it refreshes both lists.
        switch (requestCode) {
            case REQUEST_MANAGEMENT_WATCH_DETAIL_ACTIVITY:
                requestLayout();
                break;

            default:
                break;
        }
    }

    // ****************************************
    // ServiceConnectListenerのオーバーライド
    // ****************************************
    @Override
    protected void onServiceConnected(GattClientService aClientService) {
        // 自動接続設定を無効化
        if (isForeground()) {
            // The service can connect after onResume has already run with no service, so auto
            // connection is also disabled here, but only while the screen is in front, so a paused
            // screen does not leave it off.
            aClientService.setEnabledAutoConnection(false);

        }

        // イベントリスナーを設定
        aClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        // レイアウトを更新
        requestLayout(aClientService);
        // 一定間隔でOS接続済み一覧を更新する
        mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask, UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
    }

    /**
     * Undoes both registrations from onServiceConnected so no callbacks or timer runs reach this
     * screen without a service.
     */
    @Override
    protected void onServiceDisconnected(GattClientService aClientService) {
        // イベントリスナーを解除
        aClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        // タスクの解除
        mUiHandler.removeCallbacks(mUpdateConnectedDevicesOnFWTask);
    }

    // ****************************************
    // プライベートメソッド
    // ****************************************
    /**
     * 接続管理のレイアウトを更新します。
     */
    private void requestLayout() {
        // A no-op when no service is bound.
        GattClientService clientService = getGattClientService();
        if (clientService != null) {
            requestLayout(clientService);
        }
    }

    /**
     * Rebuilds all screen state from one service snapshot: the connection device and OS-connected
     * set used by getView for icons and colors, then the watch list, sorted in place and split
     * into paired and unpaired lists that keep the sorted order.
     */
    private void requestLayout(GattClientService aClientService) {
        // 接続アドレスセット
        mConnectedDevice = aClientService.getConnectionDevice();

        // OS上の接続済みデバイスを取得
        mConnectedDevicesOnFW.clear();
        // Refreshing the snapshot here keeps the icons drawn by the following setWatchList calls
        // consistent with the watch list read next.
        mConnectedDevicesOnFW.addAll(aClientService.getConnectedDeicesOnFW());

        // 端末リスト取得
        List<WatchInfo> watches = aClientService.getAndUpdateWatchInfoList();
        // 接続してからの時間が短い順に表示
        Collections.sort(watches ,mComparator);

        // 一覧のアダプタにデータをセットする
        List<WatchInfo> newWatches = new ArrayList<WatchInfo>();
        List<WatchInfo> pairedWatches = new ArrayList<WatchInfo>();
        // Every watch lands in exactly one list, chosen only by isPaired; connection or
        // advertising state does not affect which list it goes in.
        for (WatchInfo watch : watches) {
            if (watch.isPaired()) {
                pairedWatches.add(watch);
            } else {
                newWatches.add(watch);
            }
        }
        // Each setWatchList replaces that adapter's contents and redraws it at once.
        mNewWatchListAdapter.setWatchList(newWatches);
        mPairedWatchListAdapter.setWatchList(pairedWatches);
    }

    /**
     * 端末リストアダプタ。
     */
    private class WatchListAdapter {
        /** コンテキストから取得するアセットのキャッシュ */
        private final LayoutInflater mInflater = LayoutInflater.from(ManagementWatchesActivity.this);
        private final Resources mResources = getResources();

        private final LinearLayout mLayout;
        private final LinearLayout mList;
        private final ArrayList<WatchInfo> mWatches;

        /**
         * 端末リストアダプタを生成します。
         * @param aLayout   リストの枠
         * @param aList     リスト
         */
        public WatchListAdapter(LinearLayout aLayout, LinearLayout aList) {
            mLayout = aLayout;
            mList = aList;
            mWatches = new ArrayList<WatchInfo>();
        }

        /**
         * 指定されたウォッチ情報が含まれている場合、追加してTrue。含まれていない場合何もせず、Falseを返す。
         * @param aWatchInfo ウォッチ情報
         * @return true 含まれていた,false 含まれていなかった。
         */
        public boolean addIfContains(WatchInfo aWatchInfo) {
            // indexOf relies on WatchInfo.equals, and only the first equal entry is replaced, in
            // place, so its position in the order is kept.
            int i = mWatches.indexOf(aWatchInfo);
            if (i < 0) {
                return false;
            } else {
                mWatches.set(i, aWatchInfo);
                notifyDataSetChanged();
                return true;
            }
        }

        /**
         * 指定されたウォッチ情報が含まれている場合、true。含まれていない場合、falseを返す。
         * @param aWatchInfo ウォッチ情報
         * @return true 含まれていた,false 含まれていなかった。
         */
        public boolean contains(WatchInfo aWatchInfo) {
            // Uses WatchInfo.equals, like indexOf in addIfContains.
            return mWatches.contains(aWatchInfo);
        }

        /**
         * ウォッチ情報を追加、リストをリフレッシュします。
         * @param aWatchInfo ウォッチ情報
         */
        public void add(WatchInfo aWatchInfo) {
            // Appends at the end, so added entries sit after the sorted ones until the next
            // requestLayout.
            mWatches.add(aWatchInfo);
            notifyDataSetChanged();
        }

        /**
         * ウォッチ情報を削除、リストをリフレッシュします。
         * @param aWatchInfo ウォッチ情報
         */
        public void remove(WatchInfo aWatchInfo) {
            // Removes the first equal entry, if any; it still redraws when nothing was removed.
            mWatches.remove(aWatchInfo);
            notifyDataSetChanged();
        }

        /**
         * ウォッチ情報リストをセットします。
         * @param aWatches ウォッチ情報リスト
         */
        public void setWatchList(List<WatchInfo> aWatches) {
            // Entries are copied into the adapter's own list, so later changes to the caller's
            // list do not reach the screen.
            mWatches.clear();
            mWatches.addAll(aWatches);
            notifyDataSetChanged();
        }

        /**
         * リストを再描画します。
         */
        public void notifyDataSetChanged() {
            mList.removeAllViews();

            int count = getCount();
            // A divider follows every row, the last one included, so three watches give six child
            // views; with no rows the frame is hidden.
            for (int position = 0; position < count; ++position) {
                mList.addView(getView(position));
                mList.addView(getBorderView());
            }

            // 監視リストの枠の表示・非表示を切り替え
            mLayout.setVisibility((count == 0) ? (View.GONE) : (View.VISIBLE));

            // 再レイアウトするために、layoutにもrequestLayoutを実行
            findViewById(android.R.id.content).requestLayout();
        }

        /**
         * 表示アイテムの数を取得します。
         */
        public int getCount() {
            return mWatches.size();
        }

        /**
         * 表示アイテムを取得します。
         */
        public WatchInfo getItem(int position) {
            return mWatches.get(position);
        }

        /**
         * 表示アイテムのViewを取得します。
         */
        public View getView(int i) {
            final WatchInfo info = getItem(i);
            // Each call inflates a new row with no parent; the addView in notifyDataSetChanged
            // attaches it.
            final ViewGroup view = (ViewGroup)mInflater.inflate(R.layout.watch_list_item, null);

            ImageView image = (ImageView)view.findViewById(R.id.image_watch_list_item_left_icon);
            TextView name = (TextView)view.findViewById(R.id.text_device_name);
            name.setText(info.getName());

            BluetoothDevice device = info.getDevice();
            boolean advertising = info.isAdvertising();
            // Both flags come from the snapshots taken in requestLayout and
            // updateConnectedDevicesOnFW, not from a fresh service query.
            boolean connected = device.equals(mConnectedDevice);
            boolean extra = mConnectedDevicesOnFW.contains(device);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startManagementWatchDetailActivity(info);
                }
            });

            // アドバタイズも接続もされていなければ、文字色を無効色に変更
            if (advertising == false && connected == false && extra == false) {
                name.setTextColor(mResources.getColor(R.color.text_disable_device));
            }

            // アイコンを設定
            if (info.isPaired() == false) {
                image.setImageResource(R.drawable.icn_new_circle);
            } else {
                if (connected) {
                    image.setImageResource(R.drawable.icn_link);
                } else if (extra) {
                    image.setImageResource(R.drawable.icn_extra);
                } else {
                    image.setImageDrawable(null);
                }
            }

            return view;
        }

        /**
         * 境界線のViewを取得します。
         */
        public View getBorderView() {
            return mInflater.inflate(R.layout.divider, null);
        }
    }

    /**
     * OS接続済み一覧をBluetoothから再取得する
     */
    private void updateConnectedDevicesOnFW() {
        // Refreshes the snapshot only when it differs from the latest list: e.g. old [A, B]
        // against new [B, C] is the same size but A is missing, so it updates; [A, B] against [B,
        // A] counts as unchanged.
        GattClientService clientService = getGattClientService();
        if (clientService != null) {
            // 現在のOS上の接続済みデバイス（最新）を取得
            List<BluetoothDevice> connectedDevicesOnFW = clientService.getConnectedDeicesOnFW();

            // OS接続済みと最新を比較し、サイズが変化、またはOS接続済みと最新の間で差分があれば更新
            boolean send = false;
            if (connectedDevicesOnFW.size() != mConnectedDevicesOnFW.size()) {
                send = true;
            } else {
                for (BluetoothDevice deviceOnFw : mConnectedDevicesOnFW) {
                    if (!connectedDevicesOnFW.contains(deviceOnFw)) {
                        send = true;
                        break;
                    }
                }
            }

            if (send) {
                // OS接続済みを更新
                mConnectedDevicesOnFW.clear();
                mConnectedDevicesOnFW.addAll(connectedDevicesOnFW);

                // OS接続済みリスト
                for (BluetoothDevice device : mConnectedDevicesOnFW) {
                    // A temporary WatchInfo is built only to test membership, so an existing entry
                    // is found only as far as WatchInfo.equals matches it.
                    WatchInfo info = new WatchInfo(device, device.getName());

                    // どちらの一覧にも含まれていなければ未登録一覧に追加
                    if (!mNewWatchListAdapter.contains(info) && !mPairedWatchListAdapter.contains(info)) {
                        mNewWatchListAdapter.add(info);
                    }
                }

                // 一覧を更新
                mNewWatchListAdapter.notifyDataSetChanged();
                // Both lists are redrawn even when nothing was added, so paired rows show the new
                // OS-connected icons and colors.
                mPairedWatchListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 機種選択画面へ遷移します。
     */
    private void startGuidanceSelectModelActivity() {
        Intent intent = new Intent(this, GuidanceSelectModelActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * マネージメントウォッチ詳細Activityを起動する
     */
    private void startManagementWatchDetailActivity(final WatchInfo aWatchInfo) {
        Intent intent = new Intent(this, ManagementWatchDetailActivity.class);
        // The BluetoothDevice is Parcelable, so it travels in the intent under the "device" key.
        intent.putExtra("device", aWatchInfo.getDevice());
        // Started for a result so that returning from the detail screen triggers requestLayout in
        // onActivityResult.
        startActivityForResultUnMultiple(intent, REQUEST_MANAGEMENT_WATCH_DETAIL_ACTIVITY);
    }

}
