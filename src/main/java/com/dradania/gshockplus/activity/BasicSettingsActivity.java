/*
 * Lets the user view and edit a connected watch's basic settings and, on the GBA_400 device type,
 * its BLE settings, then write them back. When the GATT service connects, one basic read starts,
 * plus a BLE read on GBA_400. Each result is stored in a byte array (mBasicValue, mBleValue) and
 * shown on the UI. Switch and option clicks flip bits or bytes in those arrays and set mIsChanged.
 * The Done button, or the "set" choice in the dialog shown when leaving with unsaved changes,
 * writes the arrays back. Every read and write pairs a one-shot listener with a 20-second timeout
 * on a Handler, and whichever of the two fires first wins.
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
import android.widget.LinearLayout;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Arrays;

/**
 * The activity also serves as the callback for its alert dialogs, so the dialog number decides
 * whether a confirm or dismiss closes the screen.
 */
public class BasicSettingsActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback,
        AlertDialogFragment.IDismissListener {
    /**
     * The timeout in milliseconds (20,000) that every read and write request waits before a
     * Handler reports GATT_REQUEST_NOT_SUPPORTED.
     */
    private static final int REQUEST_TIMEOUT = 20 * 1000;

    /**
     * The dialog number for warnings and write results; onClickPositiveButton and onDismiss ignore
     * it, so closing those dialogs keeps the screen open.
     */
    private static final int DEFAULT_DIALOG_NO = 0;
    /**
     * The dialog number for read failures; confirming or dismissing such a dialog calls finish().
     */
    private static final int READ_ERROR_DIALOG_NO = 1;

    /**
     * The request code that onActivityResult uses to pick out the result of the daily time
     * adjustment screen.
     */
    private static final int REQUEST_CODE_DAILY_TIME_ADJUSTMENT = 1;

    /**
     * Set from the connected device in onServiceConnected; until then it is null, so every GBA_400
     * comparison is false.
     */
    private DeviceType mDeviceType = null;

    /**
     * Only label text for the first light-duration option, which stores the value 3 in byte 1; the
     * second label pairs with the value 6.
     */
    private static final String TIME_OF_LIGHT1 = "1.5";
    private static final String TIME_OF_LIGHT2 = "3";


    /**
     * Two bytes of basic settings: byte 0 holds flag bits and byte 1 holds the light duration. It
     * is replaced by the array that the read returns, and any array shorter than two bytes makes
     * every getter return its default and every setter do nothing.
     */
    private byte[] mBasicValue;
    /**
     * The working copy of the BLE settings that the UI edits. It stays null until the BLE read
     * succeeds, which only happens on GBA_400.
     */
    private byte[] mBleValue = null;
    /**
     * A separate copy of the BLE settings as last read or written. It is handed to the daily time
     * adjustment screen and refreshed after each successful BLE write.
     */
    private byte[] mBleValueOrigin = null;


    /**
     * Set by every edit and cleared after a successful read or a fully successful write; finish()
     * uses it to decide whether to offer saving.
     */
    private boolean mIsChanged = false;
    /**
     * Becomes true only after the basic read succeeds. Besides gating the battery warnings, it
     * marks that the basic values are loaded, for requestWriteWFS and for the BLE read's progress
     * handling.
     */
    private boolean mIsEnableShowButteryDialog = false;
    /**
     * The bits of mDoneWriteFlag; on GBA_400 the success dialog appears only once both are set.
     */
    private static final int DONE_WRITE_BASIC_FLAG = 0x01;
    private static final int DONE_WRITE_BLE_FLAG = 0x02;
    /**
     * Cleared at the start of each write round and updated on the UI thread as each write
     * succeeds.
     */
    private int mDoneWriteFlag = 0;

    public BasicSettingsActivity() {
        super(ScreenType.BASIC_SETTINGS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_settings);

        // The flag is cleared so that the battery warning stays off until the basic read has
        // filled the controls.
        mIsEnableShowButteryDialog = false;

        ((Switch) findViewById(R.id.switch_24_hour_display)).setOnCheckedChangeListener(mOnCheckedChangeListener);
        ((Switch) findViewById(R.id.switch_operation_sound)).setOnCheckedChangeListener(mOnCheckedChangeListener);
        findViewById(R.id.checkedtext_electronic_sound).setOnClickListener(mOnClickListener);
        findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickListener);
        ((Switch) findViewById(R.id.switch_auto_light)).setOnCheckedChangeListener(mOnCheckedChangeListener);
        // Both light-duration options get their label text here, from the second_s format string
        // and the two constants.
        CheckedTextView time = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light1);
        time.setOnClickListener(mOnClickListener);
        time.setText(getString(R.string.second_s, TIME_OF_LIGHT1));
        time = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light2);
        time.setOnClickListener(mOnClickListener);
        time.setText(getString(R.string.second_s, TIME_OF_LIGHT2));
        ((Switch) findViewById(R.id.switch_power_saving)).setOnCheckedChangeListener(mOnCheckedChangeListener);
        findViewById(R.id.checkedtext_auto_disconnect_time_one_hour).setOnClickListener(mOnClickListener);
        findViewById(R.id.checkedtext_auto_disconnect_time_one_and_half_hours).setOnClickListener(mOnClickListener);
        findViewById(R.id.checkedtext_auto_disconnect_time_two_hours).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_link_loss_alert).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_daily_time_adjustment).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_hand_set).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_done).setOnClickListener(mOnButtonDownListener);

        // Placeholder values: a two-byte zero array lets the getters and setters work before the
        // read replaces it.
        mBasicValue = new byte[]{0x00, 0x00};
        // The spinner stays up until the reads finish; the read callbacks or showReadErrorDialog
        // hide it.
        showProgress(true);
    }

    @Override
    protected void onServiceConnected(GattClientService gattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "onServiceConnected");
        // read characteristics
        mDeviceType = getConnectedDeviceType();
        updateDeviceTypeLayout();
        requestReadWFSforBasic(gattClientService);
        // BLE settings are read only for GBA_400, the only type whose layout shows the
        // auto-disconnect, daily adjustment and hand set rows.
        if (mDeviceType == DeviceType.GMIX_GBA_400) {
            requestReadWFSforBle(gattClientService);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the daily time adjustment result carries data. Other request codes leave dailyValue
        // null, but the BLE layout is still refreshed.
        if (resultCode == RESULT_OK) {
            byte[] dailyValue = null;
            switch (requestCode) {
                case REQUEST_CODE_DAILY_TIME_ADJUSTMENT:
                    dailyValue = data.getByteArrayExtra("extra_ble_value");
            }

            // dailyValue is passed to setBLEAutoReconnectValue with both the working and the
            // origin copies, so they stay in step; this is skipped if the BLE read has not yet
            // filled them.
            if (dailyValue != null && mBleValue != null && mBleValueOrigin != null) {
                RemoteCasioWatchFeaturesService.setBLEAutoReconnectValue(dailyValue, mBleValue, mDeviceType);
                RemoteCasioWatchFeaturesService.setBLEAutoReconnectValue(dailyValue, mBleValueOrigin, mDeviceType);
            }
            // This redraws the auto-disconnect options from mBleValue after the return from the
            // other screen.
            updateBleLayout();
        }
    }

    @Override
    public void finish() {
        // Without a connected GATT service, nothing could be written, so the screen closes and any
        // edits are dropped.
        GattClientService gattClientService = getGattClientService();
        if ((gattClientService != null) && (gattClientService.getConnectionState() == GattClientService.ConnectionState.CONNECTED)) {
            // With unsaved edits, the dialog's "set" choice starts a write and keeps the screen
            // open, while "destruct" closes without writing.
            if (mIsChanged) {
                showSetWatchAlertDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.button_set:
                                requestWriteWFS();
                                break;
                            case R.id.button_destruct:
                                // Calling super.finish() goes around this override, so the dialog
                                // is not shown a second time.
                                BasicSettingsActivity.super.finish();
                                break;
                        }
                    }
                });
            } else {
                super.finish();
            }
        } else {
            // 設定処理を行わず終了
            super.finish();
        }
    }

    /**
     * Handles the radio-like options by checking one view and clearing its partner by hand, the
     * auto-disconnect choices, and the buttons that open sub-screens. Each setting change marks
     * mIsChanged.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(Log.Tag.USER, "onClick view=" + v);
            switch (v.getId()) {
                case R.id.checkedtext_electronic_sound: {
                    CheckedTextView checkedText = (CheckedTextView) findViewById(R.id.checkedtext_electronic_sound);
                    CheckedTextView vibration = (CheckedTextView) findViewById(R.id.checkedtext_vibration);
                    checkedText.setChecked(true);
                    vibration.setChecked(false);
                    setWFTBasicBeep(true);
                    // On GBA_400 this option reads as the inverse of the beep bit, so only the
                    // beep bit is written; other types also clear bit 0x40.
                    if (mDeviceType != DeviceType.GMIX_GBA_400) {
                        setWFTBasicVibration(false);
                    }
                    mIsChanged = true;
                    break;
                }
                case R.id.checkedtext_vibration: {
                    CheckedTextView checkedText = (CheckedTextView) findViewById(R.id.checkedtext_electronic_sound);
                    CheckedTextView vibration = (CheckedTextView) findViewById(R.id.checkedtext_vibration);
                    checkedText.setChecked(false);
                    vibration.setChecked(true);
                    setWFTBasicBeep(false);
                    // Setting the vibration bit on non-GBA_400 devices comes with a battery
                    // warning; GBA_400 shows this option as flash alert and gives no warning.
                    if (mDeviceType != DeviceType.GMIX_GBA_400) {
                        setWFTBasicVibration(true);
                        showDialog(R.string.warning_battery_message, false, DEFAULT_DIALOG_NO);
                    }
                    mIsChanged = true;
                    break;
                }
                case R.id.checkedtext_time_of_light1: {
                    CheckedTextView time1 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light1);
                    CheckedTextView time2 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light2);
                    time1.setChecked(true);
                    time2.setChecked(false);
                    // The first option stores 3 in byte 1; any value other than 6 is treated as 3
                    // by both the getter and the setter.
                    setWFTBasicSecondsForLight(3);
                    mIsChanged = true;
                    break;
                }
                case R.id.checkedtext_time_of_light2: {
                    CheckedTextView time1 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light1);
                    CheckedTextView time2 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light2);
                    time1.setChecked(false);
                    time2.setChecked(true);
                    setWFTBasicSecondsForLight(6);
                    mIsChanged = true;
                    break;
                }
                case R.id.checkedtext_auto_disconnect_time_one_hour: {
                    // This writes 60, 90 or 120 into mBleValue with the device type, then redraws
                    // the three options; these rows are visible only on GBA_400.
                    RemoteCasioWatchFeaturesService.setBLEConnectingPeriod(mBleValue, getConnectedDeviceType(), 60);
                    updateBleLayout();
                    mIsChanged = true;
                    break;
                }
                case R.id.checkedtext_auto_disconnect_time_one_and_half_hours: {
                    RemoteCasioWatchFeaturesService.setBLEConnectingPeriod(mBleValue, getConnectedDeviceType(), 90);
                    updateBleLayout();
                    mIsChanged = true;
                    break;
                }
                case R.id.checkedtext_auto_disconnect_time_two_hours: {
                    RemoteCasioWatchFeaturesService.setBLEConnectingPeriod(mBleValue, getConnectedDeviceType(), 120);
                    updateBleLayout();
                    mIsChanged = true;
                    break;
                }
                case R.id.button_link_loss_alert: {
                    startLinkLossAlertActivity();
                    break;
                }
                case R.id.button_daily_time_adjustment: {
                    startDailyTimeAdjustmentActivity();
                    break;
                }
                case R.id.button_hand_set: {
                    startHandSetActivity();
                    break;
                }
            }
        }
    };

    /**
     * Maps each switch to its bit in mBasicValue. It also fires when updateBasicLayout sets the
     * switches from read data, which is why the read callback clears mIsChanged afterward.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switch_24_hour_display: {
                    setWFTBasic24HourDisplay(isChecked);
                    mIsChanged = true;
                    break;
                }
                case R.id.switch_operation_sound: {
                    setWFTBasicOperationSound(isChecked);
                    mIsChanged = true;
                    break;
                }
                case R.id.switch_auto_light: {
                    setWFTBasicAutoLight(isChecked);
                    // The warning is shown only for user changes after loading: turning auto light
                    // on, or turning power saving off. While updateBasicLayout runs during the
                    // read, the flag is still false.
                    if (mIsEnableShowButteryDialog && isChecked) {
                        showDialog(R.string.warning_battery_message, false, DEFAULT_DIALOG_NO);
                    }
                    mIsChanged = true;
                    break;
                }
                case R.id.switch_power_saving: {
                    setWFTBasicPowerSaving(isChecked);
                    // Turning power saving off clears bit 0x10's meaning of "on" by setting that
                    // bit, and triggers the same battery warning as auto light on.
                    if (mIsEnableShowButteryDialog && !isChecked) {
                        showDialog(R.string.warning_battery_message, false, DEFAULT_DIALOG_NO);
                    }
                    mIsChanged = true;
                    break;
                }
            }
        }
    };

    /**
     * The Done button writes at once, with no confirm dialog.
     */
    private final View.OnClickListener mOnButtonDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(Log.Tag.USER, "onClick view=" + view);
            requestWriteWFS();
        }
    };

    private void startLinkLossAlertActivity() {
        Intent locatorAlertIntent = new Intent(this, LinkLossAlertActivity.class);
        startActivityUnMultiple(locatorAlertIntent);
    }

    /**
     * The origin copy, not the working one, is passed, so the sub-screen sees the last read or
     * written BLE values rather than unsaved auto-disconnect edits.
     */
    private void startDailyTimeAdjustmentActivity() {
        Intent dailyIntent = new Intent(this, DailyTimeAdjustmentActivity.class);
        // The same extra key carries the edited array back in onActivityResult.
        dailyIntent.putExtra("extra_ble_value", mBleValueOrigin);
        startActivityForResultUnMultiple(dailyIntent, REQUEST_CODE_DAILY_TIME_ADJUSTMENT);
    }

    private void startHandSetActivity() {
        Intent handSetIntent = new Intent(this, HandSetActivity.class);
        startActivityUnMultiple(handSetIntent);
    }

    /**
     * GBA_400 hides the auto light and power saving rows and relabels the vibration option. Other
     * types remove the top padding of the light-duration category and hide the three BLE-dependent
     * rows.
     */
    private void updateDeviceTypeLayout() {
        if (mDeviceType == DeviceType.GMIX_GBA_400) {
            findViewById(R.id.layout_auto_light).setVisibility(View.GONE);
            findViewById(R.id.layout_power_saving).setVisibility(View.GONE);
            ((CheckedTextView) findViewById(R.id.checkedtext_vibration)).setText(R.string.flash_alert);
        } else {
            View layoutTime = findViewById(R.id.layout_category_time_of_light);
            // Only the top padding is set to zero; the left, right and bottom padding are kept,
            // and the layout params are reset to full width and wrapped height.
            layoutTime.setPadding(layoutTime.getPaddingLeft(), 0, layoutTime.getPaddingRight(), layoutTime.getPaddingBottom());
            layoutTime.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            findViewById(R.id.layout_auto_disconnect_time).setVisibility(View.GONE);
            findViewById(R.id.layout_daily_time_adjustment).setVisibility(View.GONE);
            findViewById(R.id.layout_hand_set).setVisibility(View.GONE);
        }
    }

    /**
     * Copies mBasicValue into the controls, and the Switch listeners fire as their state changes.
     * The vibration option mirrors the inverse of the beep bit on GBA_400 and isWFTBasicVibration
     * elsewhere, and the light options are checked when the value is 3 or 6.
     */
    private void updateBasicLayout() {
        ((Switch) findViewById(R.id.switch_24_hour_display)).setChecked(isWFTBasic24HourDisplay());
        ((Switch) findViewById(R.id.switch_operation_sound)).setChecked(isWFTBasicOperationSound());
        ((CheckedTextView) findViewById(R.id.checkedtext_electronic_sound)).setChecked(isWFTBasicBeep());
        ((CheckedTextView) findViewById(R.id.checkedtext_vibration)).setChecked(mDeviceType == DeviceType.GMIX_GBA_400 ? !isWFTBasicBeep() : isWFTBasicVibration());
        ((Switch) findViewById(R.id.switch_auto_light)).setChecked(isWFTBasicAutoLight());
        ((CheckedTextView) findViewById(R.id.checkedtext_time_of_light1)).setChecked(getWFTBasicSecondsForLight() == 3);
        ((CheckedTextView) findViewById(R.id.checkedtext_time_of_light2)).setChecked(getWFTBasicSecondsForLight() == 6);
        ((Switch) findViewById(R.id.switch_power_saving)).setChecked(isWFTBasicPowerSaving());
    }

    /**
     * Reads the connecting period from mBleValue for the connected device type and checks the
     * matching option.
     */
    private void updateBleLayout() {
        int period = RemoteCasioWatchFeaturesService.getBLEConnectingPeriod(mBleValue, getConnectedDeviceType());
        CheckedTextView one_hour = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_one_hour);
        one_hour.setChecked(period == 60);
        // The one-hour option is checked for 60 and for any value other than 90 or 120. For
        // example, a period of 45 checks only one hour, while 90 checks only the 1.5-hour option.
        if (period == 60) {
            one_hour.setChecked(true);
        } else if ((period == 90) || (period == 120)) {
            one_hour.setChecked(false);
        } else {
            one_hour.setChecked(true);
        }
        one_hour.invalidate();

        CheckedTextView one_and_half_hours = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_one_and_half_hours);
        one_and_half_hours.setChecked(period == 90);
        one_and_half_hours.invalidate();

        CheckedTextView two_hours = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_two_hours);
        two_hours.setChecked(period == 120);
        two_hours.invalidate();
    }

    /**
     * Only a read-error dialog closes the screen; confirming any other dialog leaves it open.
     */
    @Override
    public void onClickPositiveButton(int no) {
        switch (no) {
            case READ_ERROR_DIALOG_NO:
                finish();
                break;
        }
    }

    /**
     * Dismissing a read-error dialog closes the screen the same way confirming it does.
     */
    @Override
    public void onDismiss(int no) {
        switch (no) {
            case READ_ERROR_DIALOG_NO:
                finish();
                break;
        }
    }

    // 設定値の取得／変更処理

    /**
     * for 24hour display
     */
    private boolean isWFTBasic24HourDisplay() {
        // Bit 0x01 of byte 0 set means 24-hour display is on; this is the one flag here whose set
        // bit means on.
        return ((mBasicValue.length < 2) ? false : ((mBasicValue[0] & 0x01) != 0x00));
    }

    /**
     * Only bit 0x01 is changed, and every other bit in byte 0 keeps its value.
     */
    private void setWFTBasic24HourDisplay(boolean aIsOn) {
        if (mBasicValue.length < 2) return;
        if (aIsOn) {
            mBasicValue[0] |= 0x01;
        } else {
            mBasicValue[0] &= ~0x01;
        }
    }

    /**
     * for operation sound
     */
    private boolean isWFTBasicOperationSound() {
        // The logic is inverted: bit 0x02 clear means operation sound is on, and the setter clears
        // the bit to turn it on.
        return ((mBasicValue.length < 2) ? false : ((mBasicValue[0] & 0x02) == 0x00));
    }

    private void setWFTBasicOperationSound(boolean aIsOn) {
        if (mBasicValue.length < 2) return;
        if (aIsOn) {
            mBasicValue[0] &= ~0x02;
        } else {
            mBasicValue[0] |= 0x02;
        }
    }

    /**
     * for beep
     */
    private boolean isWFTBasicBeep() {
        // Bit 0x20 clear means the beep (electronic sound) is selected. For example, a byte 0 of
        // 0x20 reads as beep off.
        return ((mBasicValue.length < 2) ? false : ((mBasicValue[0] & 0x20) == 0x00));
    }

    private void setWFTBasicBeep(boolean aIsOn) {
        if (mBasicValue.length < 2) return;
        if (aIsOn) {
            mBasicValue[0] &= ~0x20;
        } else {
            mBasicValue[0] |= 0x20;
        }
    }

    /**
     * vibration
     */
    private boolean isWFTBasicVibration() {
        // The result is the inverse of the beep bit 0x20. The setter below instead writes bit
        // 0x40, clearing it for on and setting it for off.
        return !isWFTBasicBeep();
    }

    private void setWFTBasicVibration(boolean aIsOn) {
        if (mBasicValue.length < 2) return;
        if (aIsOn) {
            mBasicValue[0] &= ~0x40;
        } else {
            mBasicValue[0] |= 0x40;
        }
    }

    /**
     * for Auto Light
     */
    private boolean isWFTBasicAutoLight() {
        // Bit 0x04 clear means auto light is on, and the setter clears the bit to turn it on.
        return ((mBasicValue.length < 2) ? false : ((mBasicValue[0] & 0x04) == 0x00));
    }

    private void setWFTBasicAutoLight(boolean aIsOn) {
        if (mBasicValue.length < 2) return;
        if (aIsOn) {
            mBasicValue[0] &= ~0x04;
        } else {
            mBasicValue[0] |= 0x04;
        }
    }

    /**
     * for Power Saving
     */
    private boolean isWFTBasicPowerSaving() {
        // Bit 0x10 clear means power saving is on, and the setter clears the bit to turn it on.
        return ((mBasicValue.length < 2) ? false : ((mBasicValue[0] & 0x10) == 0x00));
    }

    private void setWFTBasicPowerSaving(boolean aIsOn) {
        if (mBasicValue.length < 2) return;
        if (aIsOn) {
            mBasicValue[0] &= ~0x10;
        } else {
            mBasicValue[0] |= 0x10;
        }
    }

    /**
     * for light time
     */
    private int getWFTBasicSecondsForLight() {
        // Byte 1 equal to 0x06 reads as 6, and any other value, or an array that is too short,
        // reads as 3.
        return ((mBasicValue.length < 2) ? 3 : ((mBasicValue[1] == 0x06) ? 6 : 3));
    }

    /**
     * Any argument other than 6 stores 0x03, so the byte always ends up as 3 or 6.
     */
    private void setWFTBasicSecondsForLight(int aSec) {
        if (mBasicValue.length < 2) return;
        if (aSec == 6) {
            mBasicValue[1] = 0x06;
        } else {
            mBasicValue[1] = 0x03;
        }
    }

    // 設定値の書き込み処理

    private void requestWriteWFS() {
        // Nothing is written before the reads have filled the values.
        if (!mIsEnableShowButteryDialog || (mDeviceType == DeviceType.GMIX_GBA_400 && mBleValue == null)) {
            return;
        }
        // The flag is reset so that bits from an earlier round cannot trigger the success dialog
        // early.
        mDoneWriteFlag = 0;

        // Basic設定の書き込み
        requestWriteWFSforBasic();

        // BLE設定の書き込み
        if (mDeviceType == DeviceType.GMIX_GBA_400) {
            // Both writes are in flight at once, each with its own listener and timeout; whichever
            // succeeds second shows the success dialog.
            requestWriteWFSforBle();
        }
    }

    /**
     * Sends mBasicValue to the watch. With no GATT service or Watch Features Service, it shows a
     * write error at once and sends nothing.
     */
    private void requestWriteWFSforBasic() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforBasic");
        GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBasic() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBasic() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // The spinner is shown again; it is hidden by the response, the timeout or an error.
        showProgress(true);

        // write response check
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
        // A one-shot timeout. Message 1 still being queued means no response has been handled yet,
        // and removing it is how the response claims the result. The listener sits in a
        // one-element array so this handler can refer to it before it is created.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    service.removeListener(listener[0]);
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        // If nothing answers within 20 seconds, the handler removes the listener, hides the
        // spinner and shows a write error.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // The listener is registered before the write is sent, so a fast response cannot be
        // missed.
        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(int aStatus) {
                service.removeListener(this);
                // The listener is removed first so it answers only once.

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the timeout already fired and showed its error, the late response is
                        // dropped.
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                        } else {
                            return;
                        }
                        // The bit is recorded only on success. On GBA_400 the success dialog
                        // appears from whichever write finishes second, provided both succeeded.
                        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                            mDoneWriteFlag |= DONE_WRITE_BASIC_FLAG;
                            if (mDeviceType != DeviceType.GMIX_GBA_400 || (mDoneWriteFlag & DONE_WRITE_BLE_FLAG) > 0) {
                                showProgress(false);
                                showWriteSuccessDialog();
                                // mIsChanged is cleared here only once every write has succeeded.
                                mIsChanged = false;
                            }
                        } else {
                            showProgress(false);
                            showWriteErrorDialog(aStatus);
                        }
                    }
                });
            }
        });

        // The whole current array is sent, including any bits that the UI does not expose.
        service.writeCasioSettingForBasic(mBasicValue);
    }

    /**
     * The BLE-settings counterpart of requestWriteWFSforBasic, with the same checks, timeout and
     * one-shot listener pattern, and DONE_WRITE_BLE_FLAG as its completion bit.
     */
    private void requestWriteWFSforBle() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforBle");
        GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBle() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforBle() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true);

        // write response check
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    service.removeListener(listener[0]);
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        // This is a separate timeout from the basic write's, so each request can fail on its own
        // and show its own error.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(int aStatus, boolean aFromCallback) {
                service.removeListener(this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                        } else {
                            return;
                        }
                        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                            mDoneWriteFlag |= DONE_WRITE_BLE_FLAG;
                            if (mDeviceType != DeviceType.GMIX_GBA_400 || (mDoneWriteFlag & DONE_WRITE_BASIC_FLAG) > 0) {
                                showProgress(false);
                                showWriteSuccessDialog();
                                mIsChanged = false;
                            }
                            // After a successful write the working values become the new origin,
                            // and the copy keeps later edits from changing it.
                            mBleValueOrigin = Arrays.copyOf(mBleValue, mBleValue.length);
                        } else {
                            showProgress(false);
                            showWriteErrorDialog(aStatus);
                        }
                    }
                });
            }
        });

        service.writeCasioSettingForBLE(mBleValue);
    }

    /**
     * Write errors and successes use DEFAULT_DIALOG_NO, so closing them does not finish the
     * screen.
     */
    private void showWriteErrorDialog(int aStatus) {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * Reads the basic settings into mBasicValue. A missing Watch Features Service, a timeout or a
     * failed status shows a read-error dialog, which ends in finish().
     */
    private void requestReadWFSforBasic(GattClientService gattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBasic");
        RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestReadWFSforBasic() not found Watch Features Service.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // read response check
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
        // Unlike the write timeout, this one does not hide the spinner itself; showReadErrorDialog
        // does.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    service.removeListener(listener[0]);
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        // If this timeout fires and the response arrives later, the response finds no queued
        // message and is ignored.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBasic(int aStatus, byte[] aValue) {
                service.removeListener(this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                        } else {
                            return;
                        }
                        // success
                        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                            // The returned array is used as it is; if it is shorter than two
                            // bytes, the getters give defaults and the setters do nothing.
                            mBasicValue = aValue;
                            if (mDeviceType != DeviceType.GMIX_GBA_400 || mBleValue != null) {
                                showProgress(false);
                            }
                            // The layout is updated before the flag is set, so the Switch
                            // listeners that fire here show no battery warnings.
                            updateBasicLayout();
                            mIsEnableShowButteryDialog = true;
                            // This clears the mIsChanged that the listeners set while
                            // updateBasicLayout ran, so loading alone never counts as an edit.
                            mIsChanged = false;
                        } else {
                            showReadErrorDialog(aStatus);
                        }
                    }
                });
            }
        });

        service.readCasioSettingForBasic();
    }

    /**
     * Reads the BLE settings into mBleValue and mBleValueOrigin; errors are handled the same way
     * as in the basic read.
     */
    private void requestReadWFSforBle(GattClientService gattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBle");
        RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestReadWFSforBle() not found Watch Features Service.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // read response check
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    service.removeListener(listener[0]);
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int aStatus, byte[] aValue, boolean aFromCallback) {
                service.removeListener(this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                        } else {
                            return;
                        }
                        // success
                        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                            mBleValue = aValue;
                            // The origin gets its own copy, so edits to mBleValue leave the values
                            // handed to the daily adjustment screen unchanged.
                            mBleValueOrigin = Arrays.copyOf(aValue, aValue.length);
                            // The spinner is hidden only if the basic read has also finished;
                            // otherwise the basic read's callback hides it.
                            if (mIsEnableShowButteryDialog) {
                                showProgress(false);
                            }
                            updateBleLayout();
                            // The flag is cleared again, because the basic read may have finished
                            // first and edits may not have been made yet.
                            mIsChanged = false;

                        } else {
                            showReadErrorDialog(aStatus);
                        }
                    }
                });
            }
        });

        service.readCasioSettingForBLE();
    }

    /**
     * Posts to the UI thread because it is called directly as well as from the timeout and
     * response paths; it hides the spinner and uses READ_ERROR_DIALOG_NO so that closing the
     * dialog finishes the screen.
     */
    private void showReadErrorDialog(int aStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
            }
        });
    }
}
