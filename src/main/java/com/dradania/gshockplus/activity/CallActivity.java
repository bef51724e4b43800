/*
 * Shows and edits the watch's incoming-call alert settings, carried as a byte array that arrives
 * and leaves through the EXTRA_BLE_VALUE intent extra. onCreate reads the bytes and a stored
 * preference and draws the screen. onServiceConnected then wires the alert-type choices and the
 * animation switch, whose handlers build a changed copy of the bytes and pass it to
 * requestWriteWFSforBLE. That method writes through the watch features service and races the reply
 * against a 20-second timeout; only on success does it replace mBLEValue, redraw and report the
 * new bytes to the caller. mIsWriting is shared by the write path and the animation handler, so
 * redraws during a write start no new write.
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

public class CallActivity extends GshockplusActivityBase {

    /**
     * Dialog number passed to the base class's result dialogs by the one-argument wrappers below.
     */
    private static final int DEFAULT_DIALOG_NO = 0;
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";
    /**
     * Milliseconds (20 s) to wait for the write reply before the timeout message in
     * requestWriteWFSforBLE reports failure.
     */
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * Setting bytes as last confirmed by the watch, or null when the starter sent no extra, in
     * which case the option layout stays hidden. It is replaced only after a successful write, so
     * every edit starts from the confirmed value.
     */
    private byte[] mBLEValue;    // [output]

    public CallActivity() {
        super(ScreenType.CALL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // init private variable

        mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);

        // set layout.

        setContentView(R.layout.activity_call);
        boolean enabledIncomingCallAlert = GshockplusPrefs.isEnabledIncomingCallAlertNotification(this);

        // init BLE layout.

        if (mBLEValue == null) {
            // Without bytes there is nothing to edit; with bytes, the options are shown only while
            // the call alert preference is on.
            findViewById(R.id.layout_option).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.layout_option).setVisibility(
                    (enabledIncomingCallAlert ? View.VISIBLE : View.GONE));
            // Draws the saved choices before any listener is attached in onServiceConnected, so
            // its setChecked calls trigger no writes.
            updateBleSettingLayout();
        }

        // set listener.

        Switch switch_call_setting = (Switch)findViewById(R.id.switch_call_setting);
        // The state is set before the listener so that restoring it neither rewrites the
        // preference nor sets a result.
        switch_call_setting.setChecked(enabledIncomingCallAlert);
        switch_call_setting.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // init text with resources.
        CheckedTextView checkedtext_tone_and_vibration = findViewById(R.id.checkedtext_tone_and_vibration);
        // The combined choice has no string of its own, so its label is joined from the tone and
        // vibration strings.
        checkedtext_tone_and_vibration.setText(getString(R.string.tone) + "+" + getString(R.string.vibration));
    }

    @Override
    protected void onServiceConnected(GattClientService service) {

        // set listener.

        findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
        // Listeners that lead to a write are attached only once the GATT service is bound, since
        // requestWriteWFSforBLE needs it.
        findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);

        Switch switch_animation = (Switch)findViewById(R.id.switch_animation);
        switch_animation.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            Log.d(Log.Tag.USER, "onClick " + view);

            int id = view.getId();
            int newAlertType;

            // Maps the tapped view to the watch's alert code: display only 0, tone 1, vibration 2,
            // tone and vibration 3. updateBleSettingLayout reads the same codes back.
            switch (id) {
            case R.id.checkedtext_display_only: newAlertType = 0; break;
            case R.id.checkedtext_vibration: newAlertType = 2; break;
            case R.id.checkedtext_tone: newAlertType = 1; break;
            case R.id.checkedtext_tone_and_vibration: newAlertType = 3; break;
            default: return;
            }

            // Edits a copy, so mBLEValue keeps the confirmed value until the watch acknowledges
            // the write.
            byte[] data = RemoteCasioWatchFeaturesService.setBLEAlertForCall(
                    Arrays.copyOf(mBLEValue, mBLEValue.length), newAlertType);
            requestWriteWFSforBLE(data);
        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            Log.d(Log.Tag.USER, "onCheckedChanged " + buttonView + ", " + isChecked);

            int id = buttonView.getId();

            switch (id) {
            case R.id.switch_call_setting:
                // update preference
                GshockplusPrefs.setEnabledIncomingCallAlertNotification(CallActivity.this, isChecked);
                // The option layout follows the switch only when there are bytes to edit; the
                // preference is written either way.
                if (mBLEValue != null) {
                    findViewById(R.id.layout_option).setVisibility((isChecked ? View.VISIBLE : View.GONE));
                }
                // inform to caller.
                setResult(mBLEValue);
                break;
                
            // While a write is in flight, a change here comes from updateBleSettingLayout
            // redrawing after success, so it is ignored rather than starting another write.
            case R.id.switch_animation:
                // make sure check refresh. (for some problem pattern)

                if (mIsWriting) {
                    return;
                }
                // Reverts the switch at once; CompoundButton does not re-run the listener from
                // inside its own callback, so this does not loop. The new state appears only when
                // a successful write redraws it.
                buttonView.setChecked(!isChecked);

                byte[] bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForAnimation(
                        Arrays.copyOf(mBLEValue, mBLEValue.length), isChecked);
                requestWriteWFSforBLE(bleValue);
                break;

            default:
                // do nothing.
            }
        }
    };

    /**
     * Redraws the four alert choices and the animation switch from mBLEValue. An unknown code sets
     * selectId to -1, which matches no view and leaves all four unchecked.
     */
    private void updateBleSettingLayout() {

        int value = RemoteCasioWatchFeaturesService.getBLEAlertForCall(mBLEValue);

        int selectId = R.id.checkedtext_display_only;
        int [] ids = { R.id.checkedtext_display_only, R.id.checkedtext_vibration,
                R.id.checkedtext_tone, R.id.checkedtext_tone_and_vibration };

        switch (value) {
        case 0: selectId = R.id.checkedtext_display_only; break;
        case 1: selectId = R.id.checkedtext_tone; break;
        case 2: selectId = R.id.checkedtext_vibration; break;
        case 3:
            selectId = R.id.checkedtext_tone_and_vibration;
            break;
        default: selectId = -1; break;
        }

        for (int id : ids) {
            ((CheckedTextView)findViewById(id)).setChecked(id == selectId);
        }

        boolean isEnables = RemoteCasioWatchFeaturesService.isBLEAlertForAnimation(mBLEValue);
        ((Switch)findViewById(R.id.switch_animation)).setChecked(isEnables);
    }

    private void showWriteErrorDialog(int status) {
        showWriteErrorDialog(status, DEFAULT_DIALOG_NO);
    }

    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * Sends bleValue to the watch. If either the GATT service or the watch features service is
     * missing, it shows GATT_REQUEST_NOT_SUPPORTED without writing and leaves mIsWriting as it
     * was.
     */
    private void requestWriteWFSforBLE(final byte [] bleValue) {

        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

        // check Gatt Client Service.

        GattClientService gattService = getGattClientService();
        if (gattService == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // check WFS.

        final RemoteCasioWatchFeaturesService service = gattService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBLE() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true);
        // Set before the write starts, so the animation handler ignores changes until the reply or
        // the timeout clears it.
        mIsWriting = true;

        // set timeout message.

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 carries the listener and fires after REQUEST_TIMEOUT; it detaches the
                // listener and reports failure.
                if (msg.what == 1) {
                    service.removeListener(
                            (RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase) msg.obj);
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    mIsWriting = false;
                }
            }
        };

        // set writeCasioSettingForBLE listener.

        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener =
                new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onWriteSettingForBLE(final int status, boolean fromCallback) {

                // The listener detaches itself on the callback thread before handing the result to
                // the UI thread.
                service.removeListener(this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // check timeout is already called.

                        if (handler.hasMessages(1) == false) {
                            return;
                        }
                        // Cancels the pending timeout so it cannot report an error after this
                        // result.
                        handler.removeMessages(1);

                        showProgress(false);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Only here does the written copy become the confirmed value. The
                            // redraw runs while mIsWriting is still true, so its setChecked on the
                            // animation switch starts no new write.
                            mBLEValue = bleValue;
                            updateBleSettingLayout();
                            setResult(mBLEValue);
                            showWriteSuccessDialog();
                        }
                        else {
                            showWriteErrorDialog(status);
                        }

                        mIsWriting = false;
                    }
                });
            }
        };
        // The timeout is queued before the listener is added and the write is issued, so even a
        // fast reply finds message 1 pending.
        handler.sendMessageDelayed(handler.obtainMessage(1, listener), REQUEST_TIMEOUT);
        service.addListener(listener);

        // request write setting.

        service.writeCasioSettingForBLE(bleValue);
    }

    /**
     * True from the start of a write until its reply or timeout has been handled.
     */
    private boolean mIsWriting = false;

    /**
     * Hands the bytes back with RESULT_OK. It is called on every change of the call switch,
     * possibly with null, and after each successful write.
     */
    private void setResult(byte [] bleValue) {
        
        Intent data = new Intent();
        data.putExtra(EXTRA_BLE_VALUE, bleValue);
        setResult(RESULT_OK, data);
    }
}
