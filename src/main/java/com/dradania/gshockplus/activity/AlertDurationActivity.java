/*
 * Lets the user pick how many seconds the watch alert runs, 2, 5 or 10, and writes the choice to
 * the watch over Bluetooth. The current watch settings arrive as a byte array extra, and
 * updateBleSettingLayout decodes the duration from it to check one item. A click builds a modified
 * copy and requestWriteWFSforBLE sends it, waiting up to 20 seconds for the write callback. Only
 * on success does the copy replace mBLEValue, refresh the checks and become the activity result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * アラート動作継続時間を設定するアクティビティ。
 */
public final class AlertDurationActivity extends GshockplusActivityBase
{
    private static final int DEFAULT_DIALOG_NO = 0;
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";
    public static final String ALERT_DURATION1 = "2";
    public static final String ALERT_DURATION2 = "5";
    public static final String ALERT_DURATION3 = "10";
    /**
     * Milliseconds, so a write with no reply within 20 seconds is reported as failed.
     */
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * Settings bytes last confirmed by the watch; replaced only after a successful write, then
     * returned to the caller.
     */
    private byte[] mBLEValue;

    public AlertDurationActivity() {
        super(ScreenType.ALERT_DURATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);
        // Without the settings bytes nothing can be shown or written, so the screen closes at
        // once.
        if (mBLEValue == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_alert_duration);
        ((CheckedTextView)findViewById(R.id.checkedtext_alert_2_seconds)).setText(getString(R.string.second_s, ALERT_DURATION1));
        ((CheckedTextView)findViewById(R.id.checkedtext_alert_5_seconds)).setText(getString(R.string.second_s, ALERT_DURATION2));
        ((CheckedTextView)findViewById(R.id.checkedtext_alert_10_seconds)).setText(getString(R.string.second_s, ALERT_DURATION3));
        updateBleSettingLayout();
    }

    @Override
    protected void onServiceConnected(GattClientService aRemoteBLEUartGATTService)
    {
        // Click handlers are attached only once the GATT service is connected, so taps before that
        // do nothing.
        findViewById(R.id.checkedtext_alert_2_seconds).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_alert_5_seconds).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_alert_10_seconds).setOnClickListener(mOnClickNotifySettingListener);
    }

    private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.d(Log.Tag.USER, "onClick " + view);
            int setting;
            switch (view.getId()) {
                case R.id.checkedtext_alert_2_seconds:
                    setting = 2;
                    break;
                case R.id.checkedtext_alert_5_seconds:
                    setting = 5;
                    break;
                case R.id.checkedtext_alert_10_seconds:
                    setting = 10;
                    break;
                default:
                    return;
            }

            // Works on a copy so a failed or timed-out write leaves mBLEValue, and the checked
            // item, as the watch last confirmed.
            byte[] aBleValue = RemoteCasioWatchFeaturesService.setBLEAlertForAlarm(Arrays.copyOf(mBLEValue, mBLEValue.length), setting);
            requestWriteWFSforBLE(aBleValue);
        }
    };

    private void updateBleSettingLayout()
    {
        int setting = RemoteCasioWatchFeaturesService.getBLEAlertForAlarm(mBLEValue);
        int selectedId = R.id.checkedtext_alert_2_seconds;
        final int[] ids = new int[] {
            R.id.checkedtext_alert_2_seconds,
            R.id.checkedtext_alert_5_seconds,
            R.id.checkedtext_alert_10_seconds
        };
        // Any value other than 2, 5 or 10 sets -1, which matches no id, so all three items end up
        // unchecked.
        switch (setting) {
        case 2:
            selectedId = R.id.checkedtext_alert_2_seconds;
            break;
        case 5:
            selectedId = R.id.checkedtext_alert_5_seconds;
            break;
        case 10:
            selectedId = R.id.checkedtext_alert_10_seconds;
            break;
        default:
            // Error
            selectedId = -1;
        }
        for (int id : ids) {
            ((CheckedTextView)findViewById(id)).setChecked(id == selectedId);
        }
    }

    private void showWriteErrorDialog(int aStatus)
    {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    private void showWriteSuccessDialog()
    {
        // Reads mBLEValue, which the success path has already replaced with the written bytes, so
        // the message matches the new setting; choosing 10 seconds shows a battery warning instead
        // of the plain success dialog.
        int setting = RemoteCasioWatchFeaturesService.getBLEAlertForAlarm(mBLEValue);
        switch (setting) {
        case 10:
            showDialog(R.string.success_to_setting_warning_battery, false, DEFAULT_DIALOG_NO);
            break;
        default:
            showWriteSuccessDialog(DEFAULT_DIALOG_NO);
            break;
        }
    }

    private void requestWriteWFSforBLE(final byte[] aBleValue)
    {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");
        GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }
        final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }
        // Progress stays shown until either the write callback or the timeout message ends the
        // request.
        showProgress(true);
        // Created in the click handler, so it runs on the UI thread; message 1 is the timeout and
        // carries the listener in obj so it can be unregistered.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != 1) {
                    return;
                }
                service.removeListener((RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
                showProgress(false);
                showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
        };
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(final int aStatus, boolean aFromCallback)
            {
                // Unregistered on the first callback so one write answers one request.
                service.removeListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The pending timeout message is the still-waiting flag: if the timeout
                        // already fired, the callback is ignored; if the callback comes first,
                        // removing the message stops the timeout dialog from also appearing.
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                            showProgress(false);
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                mBLEValue = aBleValue;
                                updateBleSettingLayout();
                                setResult(aBleValue);
                                showWriteSuccessDialog();;
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    }
                });
            }
        };
        // The listener and timeout are in place before the write starts, so even an immediate
        // callback still finds the pending message.
        service.addListener(listener);
        handler.sendMessageDelayed(handler.obtainMessage(1, listener), REQUEST_TIMEOUT);
        service.writeCasioSettingForBLE(aBleValue);
    }

    /**
     * 画面の変化を親画面に通知する
     *
     * @param aBLEValue
     */
    private void setResult(byte[] aBLEValue)
    {
        // Overloads Activity.setResult; the caller receives the whole settings byte array under
        // EXTRA_BLE_VALUE.
        Intent i = new Intent();
        i.putExtra(EXTRA_BLE_VALUE, aBLEValue);
        setResult(RESULT_OK, i);
    }
}
