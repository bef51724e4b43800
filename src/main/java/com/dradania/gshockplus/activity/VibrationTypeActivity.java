/*
 * Shows three vibration choices for a watch alert and writes the chosen one to the connected
 * watch. The current setting arrives as a byte array in the launching intent, and
 * updateBleSettingLayout decodes it to mark the matching row. Rows become clickable once the GATT
 * service is connected. A click builds a modified copy of the bytes, sends it through the watch
 * features service, and waits for either a write callback or a 20-second timeout. After a
 * successful write, the new bytes become the current value and are returned to the caller as the
 * activity result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.Arrays;

/**
 * VibrationTypeActivity class.
 */
public final class VibrationTypeActivity extends GshockplusActivityBase {
    /**
     * Extra key used both for the byte array passed in and for the value returned in the result
     * intent.
     */
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";

    /**
     * Dialog number passed to the base-class write dialogs.
     */
    private static final int DEFAULT_DIALOG_NO = 0;
    private static final int REQUEST_TIMEOUT = 20000; // [ms] = 20s

    /** BLE value. */
    private byte[] mBLEValue;

    /**
     * Constructor.
     */
    public VibrationTypeActivity() {
        super(ScreenType.VIBRATION_TYPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mBLEValue = intent.getByteArrayExtra(EXTRA_BLE_VALUE);
        // Without the byte array there is nothing to decode or modify, so the screen closes before
        // any layout is set.
        if (mBLEValue == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_vibration);

        updateBleSettingLayout();
    }

    @Override
    protected void onServiceConnected(GattClientService service) {
        // Listeners are attached only once the GATT service is connected, so taps before then do
        // nothing.
        findViewById(R.id.layout_vibration_a).setOnClickListener(mOnClickVibrationSettingListener);
        findViewById(R.id.layout_vibration_b).setOnClickListener(mOnClickVibrationSettingListener);
        findViewById(R.id.layout_vibration_c).setOnClickListener(mOnClickVibrationSettingListener);
    }

    private void updateBleSettingLayout() {
        // Decoded values 0, 1 and 2 select rows a, b and c. Any other value gives -1, which
        // matches no row, so every check mark is hidden.
        int vibValue = RemoteCasioWatchFeaturesService.getBLEAlertForVibration(mBLEValue);

        int selectId = R.id.layout_vibration_a;
        switch (vibValue) {
            case 0:
                selectId = R.id.layout_vibration_a;
                break;
            case 1:
                selectId = R.id.layout_vibration_b;
                break;
            case 2:
                selectId = R.id.layout_vibration_c;
                break;
            default:
                selectId = -1;
                break;
        }

        int[] ids = { R.id.layout_vibration_a,
                      R.id.layout_vibration_b,
                      R.id.layout_vibration_c };
        for (int id : ids) {
            findViewById(id).findViewById(R.id.image_check).setVisibility(
                    (id == selectId) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showWriteErrorDialog(int errorCode) {
        showWriteErrorDialog(errorCode, DEFAULT_DIALOG_NO);
    }

    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    private void requestWriteWFSforBLE(final byte[] newValue) {
        Log.d(Tag.BLUETOOTH, "start requestReadWFSforBLE");
        GattClientService client = getGattClientService();
        // A missing client and a missing features service are both reported as
        // GATT_REQUEST_NOT_SUPPORTED, before any progress is shown.
        if (client == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = client.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true);

        // Message 1 is the timeout. It carries the listener so the listener can be unregistered,
        // then it hides the progress and reports an error.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    service.removeListener(
                            (RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };


        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener =
                new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(final int status, final boolean fromCallback) {
                service.removeListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A pending message 1 means the timeout has not fired yet. Removing it
                        // claims the result, and a callback that arrives after the timeout is
                        // ignored.
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                            showProgress(false);
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // The stored value changes only after GATT_SUCCESS, so a failed
                                // write leaves the check marks and the activity result unchanged.
                                mBLEValue = newValue;
                                updateBleSettingLayout();
                                setResult(newValue);
                                showWriteSuccessDialog();
                            } else {
                                showWriteErrorDialog(status);
                            }
                        }
                    }
                });
            }
        };
        // The timeout is queued before the listener is registered and the write is sent, so
        // hasMessages(1) is already true when any callback arrives.
        handler.sendMessageDelayed(handler.obtainMessage(1, listener), REQUEST_TIMEOUT);
        service.addListener(listener);

        service.writeCasioSettingForBLE(newValue);
    }

    private void setResult(final byte[] bleValue) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_BLE_VALUE, bleValue);
        setResult(RESULT_OK, intent);
    }

    private final OnClickListener mOnClickVibrationSettingListener =
            new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(Tag.USER, "onClick " + v);

                    // Ids outside the three rows return without writing anything.
                    int index = 0;
                    switch (v.getId()) {
                        case R.id.layout_vibration_a:
                            index = 0;
                            break;
                        case R.id.layout_vibration_b:
                            index = 1;
                            break;
                        case R.id.layout_vibration_c:
                            index = 2;
                            break;
                        default:
                            return;
                    }
                    // A copy is modified so that mBLEValue keeps the last confirmed value until
                    // the write succeeds.
                    byte[] newValue = RemoteCasioWatchFeaturesService.setBLEAlertForVibration(
                            Arrays.copyOf(mBLEValue, mBLEValue.length), index);
                    requestWriteWFSforBLE(newValue);
                }
            };
}
