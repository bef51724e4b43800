/*
 * Shows the detail screen for one watch, whose BluetoothDevice arrives in the EXTRA_DEVICE intent
 * extra, and lets the user connect, run a link check, disconnect, delete the registration or
 * rename the watch. Once the GattClientService binds, onServiceConnected registers a state
 * listener, loads the WatchInfo and starts a task that repeats every five seconds. The listener
 * and that task update mConnectionState and mWatchInfo and then call updateLayout, which decides
 * which controls to show. The screen closes when the watch is not advertising, is not paired and
 * is disconnected. Auto-connection is off while the screen is in front and is turned back on in
 * onPause.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.client.RemoteImmediateAlertService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

/**
 * 監視対象デバイスの詳細画面。
 */
public class ManagementWatchDetailActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback {

    /** 登録解除を確認するダイアログ。 */
    private static final int DIALOG_NO_DELETE = 1;

    /** 接続案内画面からの戻り。 */
    private static final int REQUEST_CODE_GUIDANCE_CONNECTION = 1;

    /** ペアリング設定ヘルプ画面からの戻り。 */
    private static final int REQUEST_CODE_HELP_REPAIRING = 2;

    /** 表示するデバイスを渡すIntentのキー。 */
    public static final String EXTRA_DEVICE = "device";

    /** デバイスの接続状態が変化したかを定期的に確認するための待ち時間。 */
    private static final long UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL = 5 * 1000;

    /** 表示する監視対象デバイスを特定するデバイス情報。 */
    private BluetoothDevice mDevice;

    /** 表示する監視対象デバイスの詳細情報。 */
    private WatchInfo mWatchInfo;

    /** UIスレッド用ハンドラ。 */
    private Handler mUiHandler;

    /** 表示する監視対象デバイスの接続状態。 */
    private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

    /** サービスに接続できた時点で端末のペアリングをチェックするかどうか。 */
    private boolean mCheckDeviceIsPairedOnServiceConnected = false;

    /**
     * デバイスの接続状態が変化したかを定期的に確認するためのRunnable。
     */
    private final Runnable mUpdateConnectedDevicesOnFWTask = new Runnable() {

        // Reschedules itself only at the end, so each early return below ends the chain. A
        // finishing screen, a null WatchInfo or a missing service all stop polling until
        // onServiceConnected starts it again.
        @Override
        public void run() {
            if (isFinishing() || mWatchInfo == null) {
                return;
            }

            if (!mWatchInfo.isAdvertising()) {
                if (!mWatchInfo.isPaired()
                        && mConnectionState == ConnectionState.DISCONNECTED) {
                    final GattClientService gattClientService = getGattClientService();
                    if (gattClientService == null) {
                        return;
                    }

                    // A watch that is unpaired, not advertising and not connected from this app
                    // keeps the screen open only while the platform still lists it among its
                    // connected devices. Once the platform drops it, the screen closes.
                    if (!gattClientService.getConnectedDeicesOnFW().contains(mDevice)) {
                        // 端末側で解除された為前画面に戻る
                        finish();
                        return;
                    }
                }
            }

            // Refreshes first and then queues the next run
            // UNPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL later, which is 5 * 1000 = 5000 ms.
            updateLayout();
            mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask, UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
        }
    };

    /**
     * デバイスの状態が変化した際のコールバック。
     */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

        // Work is posted with runOnUiThread so that fields and views are only touched on the UI
        // thread. Events for any device other than mDevice are ignored.
        @Override
        public void onConnectionStateChange(final BluetoothDevice aDevice, final int aStatus,
                final ConnectionState aConnectionState, final int reason) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!aDevice.equals(mDevice)) {
                        return;
                    }

                    // Any status other than GATT_SUCCESS counts as DISCONNECTED, even if the
                    // reported state is CONNECTED, so a failed connection attempt brings the
                    // connect button back.
                    mConnectionState = (aStatus == BluetoothGatt.GATT_SUCCESS) ? aConnectionState : ConnectionState.DISCONNECTED;
                    if (mConnectionState == ConnectionState.CONNECTED) {
                        // 接続できたタイミングでデバイス名を更新する
                        updateDeviceName();
                    }
                    updateLayout();
                }
            });
        }

        @Override
        public void onBluetoothStateChange(final int aState) {
        }

        // Replaces mWatchInfo with the reported object for this device. A watch that stops
        // advertising while unpaired and disconnected closes the screen, but the assignment and
        // layout update below still run.
        @Override
        public void onChangedAdvertiseState(final WatchInfo aWatchInfo) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!aWatchInfo.getDevice().equals(mDevice)) {
                        return;
                    }

                    if (!aWatchInfo.isAdvertising()) {
                        if (!aWatchInfo.isPaired() && mConnectionState == ConnectionState.DISCONNECTED) {
                            finish();
                        }
                    }

                    mWatchInfo = aWatchInfo;
                    updateLayout();
                }
            });
        }

    };

    /**
     * 画面上にあるクリック可能なViewのコールバック。
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {

        // Sends each of the four buttons wired in onCreate to its action. Any other view id is
        // ignored.
        @Override
        public void onClick(final View aView) {
            switch (aView.getId()) {
            case R.id.button_connect:
                connect();
                break;

            case R.id.button_link_check:
                linkCheck();
                break;

            case R.id.button_disconnect:
                disconnect();
                break;

            case R.id.button_delete_registration:
                onClickDeletePairing();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Viewのフォーカスが変更された際のコールバック。
     */
    private final OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

        // Losing focus counts as finishing the edit. Gaining focus does nothing.
        @Override
        public void onFocusChange(final View aView, final boolean aHasFocus) {
            if (aHasFocus) {
                return;
            }

            onDeviceNameEdited();
        }
    };

    /**
     * キーが押された際のコールバック。
     */
    private final OnKeyListener mOnKeyListener = new OnKeyListener() {

        // Returns false even after handling Enter, so the key still gets its default handling.
        @Override
        public boolean onKey(final View aView, final int aKeyCode, final KeyEvent aEvent) {
            if (aEvent != null && aKeyCode == KeyEvent.KEYCODE_ENTER && aEvent.getAction() == KeyEvent.ACTION_UP) {
                // Enterキーが離されたら編集完了として扱う
                onDeviceNameEdited();
            }

            return false;
        }
    };

    /**
     * コンストラクタ。
     */
    public ManagementWatchDetailActivity() {
        super(ScreenType.MANAGEMENT_WATCH_DETAIL, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        // If the extra is missing, finish() is requested, but the rest of this method still runs
        // and wires up the views.
        super.onCreate(aSavedInstanceState);

        // ソフトウェアキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_management_watch_detail);

        // 表示する監視対象デバイスを取得
        mDevice = getIntent().getParcelableExtra(EXTRA_DEVICE);

        if (mDevice == null) {
            // パラメーターがおかしい場合は画面を閉じる
            finish();
        }

        // タイトルを空にする
        setTitle("");

        // Viewの関連付け
        mUiHandler = new Handler();
        findViewById(R.id.button_connect).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_link_check).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_disconnect).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_delete_registration).setOnClickListener(mOnClickListener);

        EditText editText = (EditText) findViewById(R.id.edittext_device_name);
        editText.setOnFocusChangeListener(mOnFocusChangeListener);
        editText.setOnKeyListener(mOnKeyListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the service is not bound yet, onServiceConnected disables auto-connection instead,
        // provided the screen is in the foreground by then.
        final GattClientService gattClientService = getGattClientService();

        if (gattClientService != null) {
            // この画面の表示中は自動接続を無効にする
            gattClientService.setEnabledAutoConnection(false);
        }
    }

    @Override
    protected void onPause() {
        // Turns auto-connection back on and saves any pending name edit before the base class
        // pauses.
        final GattClientService gattClientService = getGattClientService();

        if (gattClientService != null) {
            // 自動接続を有効に戻す
            gattClientService.setEnabledAutoConnection(true);
        }

        onDeviceNameEdited();

        super.onPause();
    }

    @Override
    protected void onActivityResult(
            final int aRequestCode, final int aResultCode, final Intent aData) {
        // When the guidance screen returns RESULT_START, the top screen slides in from the right;
        // RESULT_DISCONNECTED makes it slide in from the left; any other result is ignored.
        // Returning from the repairing help screen checks the pairing again, which may close this
        // screen.
        switch (aRequestCode) {
        case REQUEST_CODE_GUIDANCE_CONNECTION:
            if (aResultCode == GuidanceConnectionActivity.RESULT_START) {
                startTopActivity(true);
            } else if (aResultCode == GuidanceConnectionActivity.RESULT_DISCONNECTED) {
                startTopActivity(false);
            }
            break;

        case REQUEST_CODE_HELP_REPAIRING:
            checkDeviceIsPaired();
            break;
        }
    }

    @Override
    protected void onServiceConnected(final GattClientService aService) {
        // onResume may have run before the service was bound, so auto-connection is disabled here
        // too when the screen is in front.
        if (isForeground()) {
            aService.setEnabledAutoConnection(false);
        }

        aService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

        // The service reports one connected device. Its state is adopted only if that device is
        // this one; otherwise the default DISCONNECTED stays.
        final BluetoothDevice connectedDevice = aService.getConnectionDevice();

        // With no device, polling never starts and mWatchInfo stays null. updateLayout then shows
        // the "turn on the nearby device" text and hides the name field.
        if (mDevice != null) {
            if (mDevice.equals(connectedDevice)) {
                mConnectionState = aService.getConnectionState();
            }

            // 常に接続状態を監視
            mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask, UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);

            // 表示するデバイスの詳細をServiceから取得
            mWatchInfo = aService.getWatchInfo(mDevice);
            if (mWatchInfo != null) {
                // 説明文をデバイスタイプから取得
                DeviceType deviceType = DeviceType.getDeviceType(mWatchInfo.getDeviceName());
                // Both 2-key G-SHOCK types share the gb5900 description, GMIX_GBA_400 has its own,
                // and every other type gets the gb6900 text.
                switch (deviceType) {
                case GSHOCK_TYPE_A_2KEY:
                case GSHOCK_TYPE_B_2KEY:
                    ((TextView) findViewById(R.id.text_connect_detail)).setText(R.string.watch_bluetooth_on_detail_gb5900);
                    break;
                case GMIX_GBA_400:
                    ((TextView) findViewById(R.id.text_connect_detail)).setText(R.string.watch_bluetooth_on_detail_gmix);
                    break;
                default:
                    ((TextView) findViewById(R.id.text_connect_detail)).setText(R.string.watch_bluetooth_on_detail_gb6900);
                    break;
                }
            }

        }

        // The flag is set by checkDeviceIsPaired when it ran before the service was available. The
        // check is repeated here once.
        if (mCheckDeviceIsPairedOnServiceConnected) {
            mCheckDeviceIsPairedOnServiceConnected = false;
            checkDeviceIsPaired();
        }

        updateDeviceName();
        updateLayout();
    }

    @Override
    protected void onServiceDisconnected(final GattClientService aService) {
        // Unregisters the listener and cancels the pending poll, so neither one touches this
        // screen after the service goes away.
        aService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

        mUiHandler.removeCallbacks(mUpdateConnectedDevicesOnFWTask);
    }

    /**
     * 端末のペアリングが外されているかをチェックします。
     * 端末でのペアリング解除を検知すると画面を閉じます。
     */
    private void checkDeviceIsPaired() {
        // With no service yet, the check is deferred to onServiceConnected through the flag
        // instead of being dropped.
        final GattClientService service = getGattClientService();
        if (service == null) {
            mCheckDeviceIsPairedOnServiceConnected = true;
            return;
        }

        if (mDevice == null) {
            finish();
            return;
        }

        final WatchInfo watchInfo = service.getWatchInfo(mDevice);
        if (watchInfo == null) {
            return;
        }

        // もし本体側でペアリングが解除されていたら、画面を閉じます。
        if (!watchInfo.isPaired()) {
            // Clearing mWatchInfo also makes the polling task return early on its next run instead
            // of rescheduling.
            mDevice = null;
            mWatchInfo = null;
            finish();
        }
    }

    /**
     * デバイスの名前を更新します。
     */
    private void updateDeviceName() {
        // Without WatchInfo, the title and field keep their current text, which is the empty title
        // set in onCreate until the service binds.
        if (mWatchInfo == null) {
            return;
        }

        final String deviceName = mWatchInfo.getName();
        setTitle(deviceName);

        EditText editText = (EditText) findViewById(R.id.edittext_device_name);
        editText.setText(deviceName);
        // カーソルを末尾に移動させる
        editText.setSelection(deviceName.length());
    }

    /**
     * 画面表示を更新します。
     */
    private void updateLayout() {
        // Without the service nothing is changed. The method needs isConnectedOnFW and the service
        // state, which only the service can supply.
        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            return;
        }

        final View progressDeviceState = findViewById(R.id.progress_device_state);
        final ImageView imageDeviceState = (ImageView) findViewById(R.id.image_device_state);
        final TextView textDeviceState = (TextView) findViewById(R.id.text_device_state);
        final EditText edittextDeviceName = (EditText) findViewById(R.id.edittext_device_name);
        final View layoutConnect = findViewById(R.id.layout_connect);
        final View linkCheck = findViewById(R.id.layout_link_check);
        final View layoutDisconnect = findViewById(R.id.layout_disconnect);
        final View layoutDeleteRegistration = findViewById(R.id.layout_delete_registration);

        // 端末情報取得
        final ConnectionState connectionState = mConnectionState;
        // A local snapshot is used for every decision below, so the branches see one consistent
        // set of values.
        final boolean isConnectedOnFW = gattClientService.isConnectedOnFW(mDevice);
        final boolean isPaired = (mWatchInfo == null) ? false : mWatchInfo.isPaired();
        final boolean isAdvertising = (mWatchInfo == null) ? false : mWatchInfo.isAdvertising();

        Log.d(Log.Tag.OTHER, "updateLayout() connectionState=" + mConnectionState + ", isConnectedOnFW="
                + isConnectedOnFW + ", isPaired=" + isPaired + ", isAdvertising=" + isAdvertising);

        // 全部見えなくする
        progressDeviceState.setVisibility(View.GONE);
        imageDeviceState.setVisibility(View.GONE);
        // The name can be edited only for a paired watch that is not in the middle of connecting.
        // onDeviceNameEdited checks this enabled flag before saving.
        edittextDeviceName.setEnabled(isPaired && (connectionState != ConnectionState.CONNECTING));
        layoutConnect.setVisibility(View.GONE);
        linkCheck.setVisibility(View.GONE);
        layoutDisconnect.setVisibility(View.GONE);
        layoutDeleteRegistration.setVisibility(View.GONE);

        // The branches are checked in priority order: connecting, connected, unpaired, connected
        // on the platform, advertising, and otherwise. For example, a paired watch that is
        // DISCONNECTED, not connected on the platform and advertising shows the "enable connect"
        // text and only the delete-registration button.
        if (connectionState == ConnectionState.CONNECTING) {
            // 自端末が接続中であればプログレスを見せる
            progressDeviceState.setVisibility(View.VISIBLE);

            // 接続中
            textDeviceState.setText(R.string.connecting);
            return;
        }

        // アプリと端末が接続済みの場合
        if (connectionState == ConnectionState.CONNECTED) {
            // リンクアイコンを表示
            imageDeviceState.setVisibility(View.VISIBLE);
            imageDeviceState.setImageResource(R.drawable.icn_link_s);

            // つながりました
            textDeviceState.setText(R.string.device_state_connected);

            // リンクチェック/接続解除を表示
            linkCheck.setVisibility(View.VISIBLE);
            layoutDisconnect.setVisibility(View.VISIBLE);
            return;
        }

        // 端末がペアリングされていない
        if (!isPaired) {
            // An unpaired watch with known info can be connected to, so the connect button is
            // shown. With no info at all, the name field is hidden.
            if (mWatchInfo != null) {
                layoutConnect.setVisibility(View.VISIBLE);
                textDeviceState.setText(R.string.device_state_enable_connect);
            } else {
                textDeviceState.setText(R.string.to_use_this_app_you_need_to_turn_the_nearby_device);
                edittextDeviceName.setVisibility(View.GONE);
            }
            return;
        }

        // その他
        if (isConnectedOnFW) {
            // 端末側接続中アイコン表示
            imageDeviceState.setVisibility(View.VISIBLE);
            imageDeviceState.setImageResource(R.drawable.icn_etc_s);

            // 端末側接続中
            textDeviceState.setText(R.string.device_state_connected_on_fw);

            // 登録を解除するボタンを表示
            layoutDeleteRegistration.setVisibility(View.VISIBLE);
        } else if (isAdvertising) {
            // つなげられる状態
            textDeviceState.setText(R.string.device_state_enable_connect);

            // 登録を解除するボタンを表示
            layoutDeleteRegistration.setVisibility(View.VISIBLE);
        } else {
            // つなげられない状態
            if (gattClientService.getConnectionState() == ConnectionState.DISCONNECTED
                    && !gattClientService.isConnectOtherApp()) {
                // The "cannot connect" text is shown only when the service has no connection of
                // its own and no other app holds one. Otherwise the status text is blank.
                textDeviceState.setText(R.string.device_state_disable_connect);
            } else {
                textDeviceState.setText("");
            }

            // 登録を解除するボタンを表示
            layoutDeleteRegistration.setVisibility(View.VISIBLE);
        }
    }

    /**
     * トップ画面を起動します。
     *
     * @param aTransitionSlideRight 右からスライドインする場合はtrue、左からスライドインする場合はfalse
     */
    private void startTopActivity(final boolean aTransitionSlideRight) {
        Log.d(Log.Tag.USER, "startTopActivity rightAnim=" + aTransitionSlideRight);

        // NEW_TASK together with CLEAR_TOP brings up the top screen and clears the screens above
        // it. This screen is then finished, and the transition is overridden after that call so
        // the chosen slide animation applies.
        Intent intent = new Intent(this, TopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityUnMultiple(intent);
        finish();

        if (aTransitionSlideRight) {
            // 右からスライドイン
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            // 左からスライドイン
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * 接続します。
     */
    private void connect() {
        // Works only from DISCONNECTED, so repeated taps while connecting or connected do nothing.
        if (mConnectionState != ConnectionState.DISCONNECTED) {
            // 接続済みの場合はなにもしない
            return;
        }

        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            return;
        }

        // The service keeps a single connection, so a connection it already holds, for instance to
        // another watch, is dropped before connecting to this one.
        if (gattClientService.getConnectionState() != ConnectionState.DISCONNECTED) {
            // 接続が存在する場合、接続を切る
            gattClientService.disconnectCompatible();
        }

        gattClientService.connect(mDevice);
        // The state is set to CONNECTING locally so the progress indicator shows at once. The
        // state callback later overwrites it with CONNECTED, or with DISCONNECTED on failure.
        mConnectionState = ConnectionState.CONNECTING;

        updateLayout();
    }

    /**
     * リンクチェックを行います。
     */
    private void linkCheck() {
        // Runs only while connected. It writes the HIGH_ALERT level to the watch's Immediate Alert
        // service so the watch alerts, and only logs if that service is not available.
        if (mConnectionState != ConnectionState.CONNECTED) {
            return;
        }

        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            return;
        }

        RemoteImmediateAlertService immediateAlertService = gattClientService.getImmediateAlertService();
        if (immediateAlertService == null) {
            Log.e(Log.Tag.USER, "linkCheck() Immediate Alert Service is null.");
            return;
        }

        immediateAlertService.writeAlertLevel(BleConstants.AlertLevel.HIGH_ALERT);
    }

    /**
     * 切断します。
     */
    private void disconnect() {
        // Leaves mConnectionState unchanged. The state callback reports the disconnect and
        // refreshes the layout.
        if (mConnectionState == ConnectionState.DISCONNECTED) {
            return;
        }

        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            return;
        }

        gattClientService.disconnectCompatible();
    }

    /**
     * ペアリング解除が押下された時の処理です。
     */
    private void onClickDeletePairing() {
        // ペアリングを使う端末はペアリング解除のヘルプ画面へ、それ以外は確認ダイアログを表示する
        if (isUsePairing()) {
            // Watch types that use pairing go to the help screen. Its result comes back through
            // onActivityResult, which re-checks the pairing. All other types get a confirmation
            // dialog, whose positive button calls deleteRegistration.
            Intent intent = new Intent(this, HelpRepairingActivity.class);
            intent.putExtra("extra_bluetooth_device", mDevice);
            intent.putExtra("extra_start_from_delete_pairing", true);
            startActivityForResultUnMultiple(intent, REQUEST_CODE_HELP_REPAIRING);
        } else {
            showDialog(R.string.delete_registration_message, true, DIALOG_NO_DELETE);
        }
    }

    /**
     * 対象の端末がペアリングが必要な端末かを判定します。
     *
     * @return 対象の端末がペアリングが必要な端末の場合はtrue、そうでない場合はfalse
     */
    private boolean isUsePairing() {
        // Returns false when the service, device, WatchInfo or device type is missing, so in those
        // cases the delete button shows the confirmation dialog.
        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null || mDevice == null) {
            return false;
        }

        final WatchInfo watchInfo = gattClientService.getWatchInfo(mDevice);
        if (watchInfo == null) {
            return false;
        }

        DeviceType deviceType = DeviceType.getDeviceType(watchInfo.getDeviceName());
        return deviceType != null && !deviceType.isNoPairing();
    }

    /**
     * 登録を解除します。
     */
    private void deleteRegistration() {
        // Deletes only while disconnected. If the user confirms the dialog during a connection,
        // nothing happens.
        if (mConnectionState != ConnectionState.DISCONNECTED) {
            return;
        }

        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            return;
        }

        // The registration is removed from the service, and mWatchInfo is cleared so the polling
        // task stops before the screen closes.
        gattClientService.deleteWatchInfo(mWatchInfo);
        mWatchInfo = null;

        finish();
    }

    /**
     * 端末の名前が編集された際の処理です。
     */
    private void onDeviceNameEdited() {
        // Saves only for a paired watch with an enabled field whose text differs from the stored
        // name. The method is called on focus loss, on Enter key-up and in onPause, so one change
        // is written only once. An empty name is saved like any other text.
        if (mWatchInfo != null && mWatchInfo.isPaired()) {
            EditText editText = (EditText) findViewById(R.id.edittext_device_name);
            if (editText.isEnabled()) {
                String editTextString = editText.getText().toString();

                if (!mWatchInfo.getName().equals(editTextString)) {
                    Log.d(Log.Tag.USER, "onDeviceNameEdited");

                    mWatchInfo.setName(editTextString);

                    ((GshockplusApplication) getApplication()).getDBHelper()
                            .insertOrUpdatePairedWatchInfo(mWatchInfo);

                    // タイトルを変更
                    setTitle(editTextString);
                }
            }
        }
    }

    @Override
    public void onClickPositiveButton(final int aDialogId) {
        // Only the delete-registration dialog is handled. Any other dialog id is ignored.
        switch (aDialogId) {
        case DIALOG_NO_DELETE:
            deleteRegistration();
            break;

        default:
            break;
        }
    }
}
