/*
 * Turns calendar notifications on or off and, when watch settings bytes are supplied, lets the
 * user choose how the watch signals them: display only, tone, vibration or both. The switch state
 * lives in app preferences, while the signal option is encoded in the byte array passed in as an
 * extra and written to the watch over Bluetooth with a 20-second timeout. After a switch change or
 * a successful write the current byte array becomes the activity result, so the launching screen
 * can pick up the new settings.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * カレンダー通知を設定するアクティビティ
 */
public class CalendarActivity extends GshockplusActivityBase
{
    private static final int DEFAULT_DIALOG_NO = 0;
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * May be null when the launcher passes no watch settings; the signal options then stay hidden.
     */
    private byte[] mBLEValue;

    public CalendarActivity() {
        super(ScreenType.CALENDAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);
        setContentView(R.layout.activity_calendar);
        // The preference, not the watch bytes, decides the switch position and whether the options
        // are visible.
        boolean isChecked = GshockplusPrefs.isEnabledCalendarNotification(this);
        if (mBLEValue == null) {
            findViewById(R.id.layout_option).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_option).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            updateBleSettingLayout();
        }
            // setChecked runs before the listener is attached, so restoring the saved state does
            // not rewrite the preference or set a result.
            Switch calendarSwitch = (Switch)findViewById(R.id.switch_calendar_setting);
            calendarSwitch.setChecked(isChecked);
            calendarSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        //音+振動の表示文字列を設定
        ((CheckedTextView)findViewById(R.id.checkedtext_tone_and_vibration)).setText(getString(R.string.tone) + "+" + getString(R.string.vibration));
    }
    
    @Override
    protected void onServiceConnected(GattClientService aRemoteBLEUartGATTService)
    {
        // Option clicks are wired only after the GATT service connects; earlier taps do nothing.
        findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);
    }

    private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.d(Log.Tag.USER, "onClick " + view);
            int setting;
            // Watch codes: 0 display only, 1 tone, 2 vibration, 3 tone and vibration;
            // updateBleSettingLayout applies the same mapping in reverse.
            switch (view.getId()) {
                case R.id.checkedtext_display_only:
                    setting = 0;
                    break;
                case R.id.checkedtext_vibration:
                    setting = 2;
                    break;
                case R.id.checkedtext_tone:
                    setting = 1;
                    break;
                case R.id.checkedtext_tone_and_vibration:
                    setting = 3;
                    break;
                default:
                    return;
            }

            // A copy is modified so mBLEValue keeps the confirmed value until the write succeeds.
            byte[] aBleValue = RemoteCasioWatchFeaturesService.setBLEAlertForCalendar(Arrays.copyOf(mBLEValue, mBLEValue.length), setting);
            requestWriteWFSforBLE(aBleValue);
        }
    };

    /**
     * カレンダー通知のスイッチ変更のオプション表示を切り替える
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            Log.d(Log.Tag.USER, "onCheckedChanged " + buttonView + ", " + isChecked);
            switch (buttonView.getId()) {
                case R.id.switch_calendar_setting:
                    // Only the local preference changes here; nothing is written to the watch.
                    GshockplusPrefs.setEnabledCalendarNotification(
                            CalendarActivity.this, isChecked);
                    if (mBLEValue != null) {
                        findViewById(R.id.layout_option).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    // The result is set even when mBLEValue is null, in which case the extra
                    // carries null.
                    setResult(mBLEValue);
                    break;
                default:
                    break;
            }
        }
    };

    private void updateBleSettingLayout()
    {
        int setting = RemoteCasioWatchFeaturesService.getBLEAlertForCalendar(mBLEValue);
        int selectedId = R.id.checkedtext_display_only;
        final int[] ids = new int[] {
            R.id.checkedtext_display_only,
            R.id.checkedtext_vibration,
            R.id.checkedtext_tone,
            R.id.checkedtext_tone_and_vibration
        };
        // Values outside 0 to 3 give -1, which matches no id, leaving every option unchecked.
        switch (setting) {
        case 0:
            selectedId = R.id.checkedtext_display_only;
            break;
        case 1:
            selectedId = R.id.checkedtext_tone;
            break;
        case 2:
            selectedId = R.id.checkedtext_vibration;
            break;
        case 3:
            selectedId = R.id.checkedtext_tone_and_vibration;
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
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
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
        showProgress(true);
        // A one-element array lets the handler, created before the listener, read the listener
        // once it is assigned; until then listener[0] is null, which the handler checks.
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener =
                new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != 1) {
                    return;
                }
                if (listener[0] != null) {
                    service.removeListener(listener[0]);
                }
                showProgress(false);
                showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
        };
        // The timeout is queued before the listener is added and the write starts, so the
        // callback's hasMessages check sees it while the request is open.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(final int aStatus, boolean aFromCallback)
            {
                // Removes itself on the first callback so each request is answered once.
                service.removeListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The queued timeout marks the request as open: a callback after the
                        // timeout is dropped, and a callback before it cancels the timeout dialog.
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                            showProgress(false);
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                // Only now does the written array become the confirmed state shown
                                // on screen and returned to the caller.
                                mBLEValue = aBleValue;
                                updateBleSettingLayout();
                                setResult(aBleValue);
                                showWriteSuccessDialog();
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    }
                });
            }
        });
        service.writeCasioSettingForBLE(aBleValue);
    }

    /**
     * 画面の変化を親画面に通知する
     *
     * @param aBLEValue
     */
    private void setResult(byte[] aBLEValue)
    {
        Intent i = new Intent();
        i.putExtra(EXTRA_BLE_VALUE, aBLEValue);
        setResult(RESULT_OK, i);
    }
}
