/*
 * Edits the hour and minute of the watch's automatic reconnect, stored inside a BLE-setting byte
 * array passed in the Intent, using a 24-hour TimePicker. The picker is filled and its change
 * listener attached only after the GATT service connects, because decoding needs the connected
 * device type. Each change writes hour and minute back into the array and marks it changed. The
 * done button, or the "set" choice in the prompt that finish() shows for unsaved changes, writes
 * the array with a 20-second timeout. On success the result comes from the service's cached copy
 * of that characteristic.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TimePicker;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * 「Daily Time Adjustment」の時刻を設定する画面
 * 利用しているデータはBLE for settingのbyte[]を利用する。
 * ユーザ操作は、24h表記のTimePickerを利用
 */
public final class DailyTimeAdjustmentActivity extends GshockplusActivityBase {

    /**
     * アラームダイアログ種別定数（DEFAULT_DIALOG_NO）
     */
    private static final int DEFAULT_DIALOG_NO = 0;

    /**
     * リクエストタイムアウト(20sec)
     */
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * BLE for settingを格納するバイト配列(extra名)
     */
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";

    /**
     * ハンドラーメッセージ定数
     */
    private static final int MSG_TIMEOUT = 1;

    private TimePicker mTimePicker;

    /**
     * 接続中の時計種別
     */
    private GshockplusUtil.DeviceType mDeviceType = null;

    /**
     * 設定変更済フラグ
     */
    private boolean mIsChanged = false;

    /**
     * BLE for setting 変更用byte配列
     */
    private byte[] mBLEValue;

    /**
     * Constructor
     */
    public DailyTimeAdjustmentActivity() {
        super(ScreenType.DAILY_TIME_ADJUSTMENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mBLEValue = intent.getByteArrayExtra(EXTRA_BLE_VALUE);

        // 引数チェック
        if (mBLEValue == null) {

            // 異常終了
            finish();
            // This goes through the overridden finish(). Because mIsChanged is still false, it
            // always reaches super.finish().
            return;
        }

        setContentView(R.layout.activity_daily_time_adjustment);

        mTimePicker = (TimePicker) findViewById(R.id.timepicker);
        mTimePicker.setIs24HourView(true);

        updatePickerView(mTimePicker);

        // The progress indicator stays up until onServiceConnected hides it, since the picker
        // cannot show real values before the device type is known.
        showProgress(true);

    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.dradania.gshockplus.activity.GshockplusActivityBase#onServiceConnected
     * (com.dradania.gshockplus.ble.client.GattClientService)
     */
    @Override
    protected void onServiceConnected(GattClientService service) {
        showProgress(false);

        // mDeviceType stays null until this point, and every hour or minute getter and setter
        // below takes it.
        mDeviceType = getConnectedDeviceType();

        // ボタンのクリック時の動作を追加
        findViewById(R.id.button_done).setOnClickListener(mOnClickListener);

        // 無線時刻合わせの実施時間(指定時間)
        int hour = RemoteCasioWatchFeaturesService.getBLEAutoReconnectHour(mBLEValue, mDeviceType);
        int minute = RemoteCasioWatchFeaturesService.getBLEAutoReconnectMinute(mBLEValue, mDeviceType);

        // 指定時間の表示を変更する
        mTimePicker.setCurrentHour(hour);
        // The change listener is attached only after these two calls, so filling in the initial
        // values does not run it or set mIsChanged.
        mTimePicker.setCurrentMinute(minute);

        // 指定時間変更時のイベント
        mTimePicker.setOnTimeChangedListener(mOnTimeChangedListener);
    }

    /**
     * 終了結果のセット
     */
    private void setResult(GattClientService service) {
        // 受信データがあれば設定を更新する
        byte[] cachedValue = service.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_BLE);
        // If the service holds a value for this characteristic, a copy replaces mBLEValue and the
        // picker is refreshed from it. Without one, the locally edited array is returned
        // unchanged.
        if (cachedValue != null) {
            // 受信値で再設定する
            mBLEValue = Arrays.copyOf(cachedValue, cachedValue.length);

            int hour = RemoteCasioWatchFeaturesService.getBLEAutoReconnectHour(mBLEValue, mDeviceType);
            int minute = RemoteCasioWatchFeaturesService.getBLEAutoReconnectMinute(mBLEValue, mDeviceType);

            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
        }

        // 書き込み値をコピー
        byte[] value = Arrays.copyOf(mBLEValue, mBLEValue.length);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_BLE_VALUE, value);
        setResult(RESULT_OK, intent);
    }

    /**
     * 接続中に設定が変更されていれば、時計へ設定するか確認する
     */
    @Override
    public void finish() {
        GattClientService service = getGattClientService();

        // 接続していない場合は、そのまま終了します
        if (service == null
                || service.getConnectionState() != GattClientService.ConnectionState.CONNECTED) {
            super.finish();
            return;
        }

        // 設定を変更している場合
        if (mIsChanged) {
            // 現在の設定を時計へ設定するか破棄して戻るか確認する
            showSetWatchAlertDialog(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    switch (id) {
                        case R.id.button_set:
                            // "時計を設定"ボタン
                            requestWriteWFSforBle();
                            break;
                        case R.id.button_destruct:
                            // "設定を破棄"ボタン
                            DailyTimeAdjustmentActivity.super.finish();
                            break;
                        default:
                            break;
                    }
                }
            });
            // Returning here keeps the screen open while the prompt is shown. Closing waits for
            // the user's choice.
            return;
        }

        super.finish();
    }

    /**
     * "done"ボタンのリスナー
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.button_done) {
                requestWriteWFSforBle();
            }
        }
    };

    /**
     * 無線時刻合わせで自動時間設定をする時間のリスナー<br>
     * setOnTimeChangedListener
     */
    private final TimePicker.OnTimeChangedListener mOnTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            Log.d(Log.Tag.USER, "onTimeChanged hour=" + hour + ", minute=" + minute);

            // Both setters change mBLEValue in place, at positions chosen by mDeviceType. Nothing
            // reaches the watch until requestWriteWFSforBle runs.
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectHour(mBLEValue, hour, mDeviceType);
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectMinute(mBLEValue, minute, mDeviceType);

            // 変更したので設定
            mIsChanged = true;
        }
    };

    /**
     * BLE for Setting用のWrite要求
     */
    private void requestWriteWFSforBle() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforBle");

        final GattClientService gattClientService = getGattClientService();

        if (gattClientService == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBle() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();

        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBle() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // タイムアウト処理
        showProgress(true);

        // The Handler runs on the UI thread that handles the click. The timeout message carries
        // the listener so handleMessage can unregister it.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TIMEOUT) {
                    // タイムアウト
                    service.removeListener(
                            (RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };

        // イベントリスナ登録
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener =
                new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(final int status, final boolean fromCallback) {

                // The listener unregisters itself first, so at most one result is handled per
                // write request.
                service.removeListener(this);

                // UIスレッドに送る
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A pending timeout message means the request is still waiting. A result
                        // that arrives after the timeout finds no message and is ignored.
                        if (handler.hasMessages(MSG_TIMEOUT)) {
                            // タイムアウト前に完了が来た場合
                            handler.removeMessages(MSG_TIMEOUT);
                            showProgress(false);

                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // 正常終了の場合は結果を渡す
                                setResult(gattClientService);

                                // 書き込んだのでリセット
                                mIsChanged = false;

                                showWriteSuccessDialog();
                            } else {
                                // 異常終了の場合
                                showWriteErrorDialog(status);
                            }
                        }
                    }
                });
            }
        };

        // Handlerへのメッセージ登録
        handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT, listener), REQUEST_TIMEOUT);

        // The timeout is queued before the listener is added and the write is sent, so even an
        // immediate callback finds the pending message.
        service.addListener(listener);

        // WFSへのWrite要求 実行
        service.writeCasioSettingForBLE(mBLEValue);
    }

    /**
     * 書き込みエラーダイアログの表示
     *
     * @param errorCode
     *            エラーコード
     */
    private void showWriteErrorDialog(int errorCode) {
        // DEFAULT_DIALOG_NO leaves the screen open after an error, so the user can retry or leave
        // through finish().
        showWriteErrorDialog(errorCode, DEFAULT_DIALOG_NO);
    }

    /**
     * 書き込み成功ダイアログ変更
     */
    private void showWriteSuccessDialog() {
        // The success dialog also uses DEFAULT_DIALOG_NO. This class defines no dialog callback,
        // so the screen stays open after a successful write.
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }
}
