/*
 * Shows which function is assigned to each of the watch's buttons and offers a switch for the
 * speed ("options display") feature. When the service connects, it resolves the connection device,
 * its WatchInfo and its device type, finishes the screen if any of them is missing, subscribes to
 * the SpeedServer's state and lays out the screen for that device type. Flipping the switch goes
 * through updateOptionsDisplay, which asks the SpeedServer to start or stop and then updates the
 * switch, the speed row and mOptionsDisplay. SpeedServer state callbacks call the same method
 * without a request, so the screen mirrors the server. Returning from the button-settings screen
 * redraws the button rows.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * 「音楽」画面のアクティビティです。
 */
public class MusicActivity extends GshockplusActivityBase {

    /** ボタン設定画面に遷移のリクエストコード */
    public static final int REQUEST_MUSIC_BUTTON_SETTINGS = 1;

    /**
     * Whether the speed row is shown: set from the SpeedServer's state on connect, read by
     * initLayout and finally written by updateOptionsDisplay.
     */
    private boolean mOptionsDisplay;

    /** 接続デバイス。 */
    private BluetoothDevice mDevice = null;

    /**
     * Only onStateChanged acts on events; updates and auto-stop changes are ignored. The work is
     * posted to the UI thread because it touches views.
     */
    private final SpeedServer.IOnStateChangedListener mOnSpeedListener = new SpeedServer.IOnStateChangedListener() {
        @Override
        public void onUpdate(SpeedServer aSpeedServer, String aAddress, float aSpeed, SpeedServer.State aState) {}
        @Override
        public void onStateChanged(final SpeedServer.State aState, final SpeedServer.ClosedReason aClosedReason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calling updateOptionsDisplay with aRequest false only reflects the state, so
                    // a state change never loops back into a start or stop call. CLOSED turns the
                    // switch off; any other state turns it on.
                    if (aState == SpeedServer.State.CLOSED) {
                        // The GPS-off dialog appears only when the server closed because its
                        // provider went off and the screen is in front; other close reasons are
                        // silent.
                        if (isForeground() && aClosedReason == SpeedServer.ClosedReason.PROVIDER_OFF) {
                            showDialog(R.string.speed_gps_off_message, false, 0);
                        }
                        // 設定画面スイッチ無効化
                        updateOptionsDisplay(false, false, aClosedReason);
                    } else {
                        // 設定画面スイッチ有効化
                        updateOptionsDisplay(true, false, aClosedReason);
                    }
                }
            });
        }
        @Override
        public void onAutoStopTimeChanged(int aAutoStopTime) {}
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(Log.Tag.USER, "onClick view=" + view);

            // The five button rows map to BUTTON1 through BUTTON5, and the speed row opens the
            // speed screen.
            switch (view.getId()) {
                case R.id.layout_music_button1:
                    startMusicButtonSettingsActivity(WatchInfo.Button.BUTTON1);
                    break;

                case R.id.layout_music_button2:
                    startMusicButtonSettingsActivity(WatchInfo.Button.BUTTON2);
                    break;

                case R.id.layout_music_button3:
                    startMusicButtonSettingsActivity(WatchInfo.Button.BUTTON3);
                    break;

                case R.id.layout_music_button4:
                    startMusicButtonSettingsActivity(WatchInfo.Button.BUTTON4);
                    break;

                case R.id.layout_music_button5:
                    startMusicButtonSettingsActivity(WatchInfo.Button.BUTTON5);
                    break;

                case R.id.button_speed:
                    startSpeedActivity();
                    break;

                default:
                    break;
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(Log.Tag.USER, "onCheckedChanged view=" + buttonView);

            switch (buttonView.getId()) {
                case R.id.switch_options_display:
                    // This value is overwritten by updateOptionsDisplay, which turns it back to
                    // false if starting measurement fails.
                    mOptionsDisplay = isChecked;
                    // REQUEST is the reason passed when the user turns the switch off; it is
                    // ignored when turning it on.
                    updateOptionsDisplay(isChecked, true, SpeedServer.ClosedReason.REQUEST);
                    break;

                default:
                    break;
            }
        }
    };

    public MusicActivity() {
        super(ScreenType.MUSIC);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The watch image and the options row stay blank or hidden until initLayout sets them for
        // the connected device type.
        setContentView(R.layout.activity_music);

        // 機種が分かるまで時計画像をクリア
        ((ImageView)findViewById(R.id.image_watch)).setImageDrawable(null);

        // 一時的に非表示
        findViewById(R.id.layout_options_display).setVisibility(View.GONE);
    }

    // ****************************************
    // ServiceConnectListenerのオーバーライド
    // ****************************************
    @Override
    protected void onServiceConnected(final GattClientService aClientService) {
        Log.d(Log.Tag.BLUETOOTH, "onServiceConnected");

        // 接続デバイスを取得
        mDevice = aClientService.getConnectionDevice();
        // The screen needs a connection device, its WatchInfo and a device type; missing any of
        // them finishes the activity before anything is laid out.
        if (mDevice == null) {
            finish();
            return;
        }

        // Watch情報を取得
        WatchInfo info = aClientService.getWatchInfo(mDevice);
        if (info == null) {
            finish();
            return;
        }

        // 接続デバイスのデバイスタイプを取得
        GshockplusUtil.DeviceType deviceType = (mDevice == null) ? (null) : (info.getDeviceType());
        if (deviceType == null) {
            finish();
            return;
        }

        // ランニング計測サーバを取得
        SpeedServer speedServer = aClientService.getSpeedServer();
        if (speedServer != null) {
            // The switch starts on for any server state except CLOSED. Removing before adding
            // keeps one registration if the service connects more than once.
            mOptionsDisplay = (speedServer.getState() != SpeedServer.State.CLOSED);
            speedServer.removeListener(mOnSpeedListener);
            speedServer.addListener(mOnSpeedListener);
        }

        // If there is no SpeedServer, mOptionsDisplay keeps its earlier value (false on first
        // connect).
        initLayout(deviceType);
    }

    @Override
    protected void onServiceDisconnected(GattClientService aClientService) {
        Log.d(Log.Tag.BLUETOOTH, "onServiceDisconnected");
        // Unregisters the listener added in onServiceConnected.
        SpeedServer speedServer = aClientService.getSpeedServer();
        if (speedServer != null) {
            speedServer.removeListener(mOnSpeedListener);
        }
    }

    // ****************************************
    // GshockplusActivityBaseのオーバーライド
    // ****************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any return from the button-settings screen redraws the
        // button rows.
        switch (requestCode) {
            case REQUEST_MUSIC_BUTTON_SETTINGS:
                updateButtonLayout();
                break;
            default:
                break;
        }
    }

    // ****************************************
    // プライベートメソッド
    // ****************************************
    /**
     * レイアウトを初期化
     */
    private void initLayout(GshockplusUtil.DeviceType aDeviceType) {
        // 設定画面の表示を初期化
        updateOptionsDisplay(mOptionsDisplay, false, SpeedServer.ClosedReason.NONE);

        // リスナーを設定する
        findViewById(R.id.layout_music_button1).setOnClickListener(mOnClickListener);
        // All five rows get the listener even though some are hidden below for devices with fewer
        // buttons.
        findViewById(R.id.layout_music_button2).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_music_button3).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_music_button4).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_music_button5).setOnClickListener(mOnClickListener);
        ((Switch)findViewById(R.id.switch_options_display)).setOnCheckedChangeListener(mOnCheckedChangeListener);
        findViewById(R.id.button_speed).setOnClickListener(mOnClickListener);

        // The two-key type shows buttons 1 and 2, GMIX_GBA_400 shows all five, and any other type
        // shows buttons 1 to 3; each hidden row's divider is hidden with it.
        if (aDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_2KEY) {
            ((ImageView)findViewById(R.id.image_watch)).setImageResource(R.drawable.fig_watch2btn_all);

            findViewById(R.id.layout_music_button3).setVisibility(View.GONE);
            findViewById(R.id.divider_music_button3).setVisibility(View.GONE);

            findViewById(R.id.layout_music_button4).setVisibility(View.GONE);
            findViewById(R.id.divider_music_button4).setVisibility(View.GONE);

            findViewById(R.id.layout_music_button5).setVisibility(View.GONE);
            findViewById(R.id.divider_music_button5).setVisibility(View.GONE);
        } else if (aDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
            ((ImageView)findViewById(R.id.image_watch)).setImageResource(R.drawable.fig_watchgmix_all);
        } else {
            ((ImageView)findViewById(R.id.image_watch)).setImageResource(R.drawable.fig_watch3btn_all);

            findViewById(R.id.layout_music_button4).setVisibility(View.GONE);
            findViewById(R.id.divider_music_button4).setVisibility(View.GONE);

            findViewById(R.id.layout_music_button5).setVisibility(View.GONE);
            findViewById(R.id.divider_music_button5).setVisibility(View.GONE);
        }

        // ランニングサーバに対応していない端末は非表示
        findViewById(R.id.layout_options_display).setVisibility(aDeviceType.isWorkSpeedServer() ? View.VISIBLE : View.GONE);

        // Fills all five rows, hidden ones included, from the current WatchInfo.
        updateButtonLayout();
    }

    /**
     * ボタンのビューを再計算
     */
    private void updateButtonLayout() {
        GattClientService clientService = getGattClientService();
        // Nothing is redrawn until both the service and the connection device are known.
        if ((clientService != null) && (mDevice != null)) {
            WatchInfo info = clientService.getWatchInfo(mDevice);
            if (info != null) {
                updateButton((ImageView)findViewById(R.id.image_func1), (TextView)findViewById(R.id.text_func1), info.getButtonFunction(WatchInfo.Button.BUTTON1));
                updateButton((ImageView)findViewById(R.id.image_func2), (TextView)findViewById(R.id.text_func2), info.getButtonFunction(WatchInfo.Button.BUTTON2));
                updateButton((ImageView)findViewById(R.id.image_func3), (TextView)findViewById(R.id.text_func3), info.getButtonFunction(WatchInfo.Button.BUTTON3));
                updateButton((ImageView)findViewById(R.id.image_func4), (TextView)findViewById(R.id.text_func4), info.getButtonFunction(WatchInfo.Button.BUTTON4));
                updateButton((ImageView)findViewById(R.id.image_func5), (TextView)findViewById(R.id.text_func5), info.getButtonFunction(WatchInfo.Button.BUTTON5));
            }
        }
    }

    /**
     * ボタンの設定を反映
     * @param aImage 機能アイコン
     * @param aTextView 機能名
     * @param aFunc ボタンに割り当てられた機能
     */
    private void updateButton(ImageView aImage, TextView aTextView, WatchInfo.ButtonFunction aFunc) {
        // Icons use INVISIBLE rather than GONE, so the text stays aligned with rows that have an
        // icon; OPTIONS_DISPLAY and any function not listed show no icon, and the latter shows
        // "none".
        switch (aFunc) {
            case PLAY_PAUSE:
                aImage.setVisibility(View.VISIBLE);
                aImage.setImageResource(R.drawable.icn_music_play);
                aTextView.setText(R.string.music_play_pause);
                break;

            case NEXT:
                aImage.setVisibility(View.VISIBLE);
                aImage.setImageResource(R.drawable.icn_music_next);
                aTextView.setText(R.string.music_next);
                break;

            case BACK:
                aImage.setVisibility(View.VISIBLE);
                aImage.setImageResource(R.drawable.icn_music_back);
                aTextView.setText(R.string.music_back);
                break;

            case VOLUME_PLUS:
                aImage.setVisibility(View.VISIBLE);
                aImage.setImageResource(R.drawable.icn_music_volup);
                aTextView.setText(R.string.volume_plus);
                break;

            case VOLUME_MINUS:
                aImage.setVisibility(View.VISIBLE);
                aImage.setImageResource(R.drawable.icn_music_voldown);
                aTextView.setText(R.string.volume_minus);
                break;

            case OPTIONS_DISPLAY:
                aImage.setVisibility(View.INVISIBLE);
                aTextView.setText(R.string.options_display);
                break;

            default:
                aImage.setVisibility(View.INVISIBLE);
                aTextView.setText(R.string.none);
                break;
        }
    }

    /**
     * オプション表示の設定
     *
     * @param aEnable 表示する場合true
     * @param aRequest スピードサーバへ開始・終了を要求する場合true
     * @param aClosedReason 終了要求時の理由
     */
    private void updateOptionsDisplay(boolean aEnable, boolean aRequest, SpeedServer.ClosedReason aClosedReason) {
        // スピードサーバの開始、終了要求
        if (aRequest) {
            // A request is made only when aRequest is true. With no service or no SpeedServer the
            // request is skipped, but the switch and speed row still follow aEnable.
            GattClientService clientService = getGattClientService();
            if (clientService != null) {
                SpeedServer speedServer = clientService.getSpeedServer();
                if (speedServer != null) {
                    if (aEnable) {
                        // 計測を開始できなければダイアログを表示して無効にする
                        if (!speedServer.startSpeedMeasurement()) {
                            // A failed start turns the displayed state off, so the switch and the
                            // speed row never show on while measurement is not running.
                            aEnable = false;
                            showDialog(R.string.speed_gps_off_message, false, 0);
                        }
                    } else {
                        // Stopping passes the reason through: REQUEST from the switch, or the
                        // reason received with a CLOSED state.
                        speedServer.stopSpeedMeasurement(aClosedReason);
                    }
                }
            }
        }

        // スイッチのリスナーを一時削除し、選択状態を反映
        Switch s = (Switch)findViewById(R.id.switch_options_display);
        // The listener is detached so setChecked does not fire onCheckedChanged and re-enter this
        // method with aRequest true.
        s.setOnCheckedChangeListener(null);
        s.setChecked(aEnable);
        s.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // 速度表示と、その下にある境界線を表示・非表示
        int[] ids = new int[] {R.id.button_speed, R.id.divider_speed};
        // The speed button and the divider below it are always shown or hidden together.
        for (int id : ids) {
            findViewById(id).setVisibility(aEnable ? View.VISIBLE : View.GONE);
        }

        // Records the final value, which may be false after a failed start.
        mOptionsDisplay = aEnable;
    }

    /**
     * MusicButtonSettingsActivityを起動する
     * @param aButton ボタン番号
     */
    private void startMusicButtonSettingsActivity(WatchInfo.Button aButton) {
        Intent intent = new Intent(this, MusicButtonSettingsActivity.class);
        // The button enum is Serializable, so it travels in the intent under "KEY_BUTTON".
        intent.putExtra("KEY_BUTTON", aButton);
        // Started for a result so that onActivityResult redraws the button rows on return.
        startActivityForResultUnMultiple(intent, REQUEST_MUSIC_BUTTON_SETTINGS);
    }

    /**
     * SpeedActivityを起動する
     */
    private void startSpeedActivity() {
        Intent intent = new Intent(MusicActivity.this, SpeedActivity.class);
        // Opened without a result; nothing on this screen is refreshed when it closes.
        startActivityUnMultiple(intent);
    }
}
