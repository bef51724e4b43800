package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Locale;

/**
 * Alarm Activity.
 */
public class AlarmActivity extends GshockplusActivityBase implements
        AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {
    /**
     * Constructor.
     * <p>
     *     Screen type is {@link ScreenType#ALARM}.
     * </p>
     */
    public AlarmActivity() {
        super(ScreenType.ALARM);
    }

    /**
     * Current alarm setting for alarm value.
     */
    private byte[] mSettingForAlarmValue = null;

    /**
     * The flag is changed.
     */
    private boolean mIsChanged = false;

    /**
     * Alarms info.
     */
    private final AlarmsInfo mAlarmsInfo = new AlarmsInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // set onClickListener.
        findViewById(R.id.layout_alarm1).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_alarm2).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_alarm3).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_alarm4).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_alarm5).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_done).setOnClickListener(mOnClickListener);

        // set oncheckedChangeListener.
        Switch signal = (Switch)findViewById(R.id.switch_signal);
        signal.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // set alarm no.
        TextView alarm1 = (TextView)findViewById(R.id.text_alarm1);
        alarm1.setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_1));
        TextView alarm2 = (TextView)findViewById(R.id.text_alarm2);
        alarm2.setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_2));
        TextView alarm3 = (TextView)findViewById(R.id.text_alarm3);
        alarm3.setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_3));
        TextView alarm4 = (TextView)findViewById(R.id.text_alarm4);
        alarm4.setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_4));
        TextView alarm5 = (TextView)findViewById(R.id.text_alarm5);
        alarm5.setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_5));

        // The time and condition texts stay hidden until the watch's settings have been read.
        // INVISIBLE keeps their space in the layout, so the rows do not shift when the texts
        // appear.
        setVisibilityValue(View.INVISIBLE);

        // The progress indicator stays up until a read reply, a timeout or the read error dialog
        // takes it down.
        showProgress(true);
    }

    @Override
    protected void onServiceConnected(final GattClientService gattService) {
        // The alarm settings are read once the GATT service is available. Nothing on this screen
        // is filled in before that read completes.
        requestReadWFSforALM(gattService);
    }

    /**
     * on click positive button.
     *
     * @param dialogNo     dialog number
     */
    @Override
    public void onClickPositiveButton(final int dialogNo) {
        // Only the read error dialog closes the screen, because there is no data to edit after a
        // failed read. Write results use DEFAULT_DIALOG_NO, so the screen stays open and the user
        // can try again.
        if (dialogNo == READ_ERROR_DIALOG_NO) {
            finish();
        }
    }

    /**
     * on dismiss.
     *
     * @param dialogNo     dialog number
     */
    @Override
    public void onDismiss(final int dialogNo) {
        // Dismissing the read error dialog also leaves the screen, matching the positive button.
        if (dialogNo == READ_ERROR_DIALOG_NO) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Alarm setting change.
        GattClientService gattClientService = getGattClientService();
        // Without a connected service nothing can be written, so the screen closes at once and any
        // unsaved edits are dropped.
        if (gattClientService == null
                || gattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTED) {
            super.finish();
        } else if (mIsChanged) {
            // Ask whether the changed settings should be written to the watch.
            showSetWatchAlertDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        // This calls the base finish directly. Calling this class's finish would
                        // show the same prompt again.
                        case R.id.button_destruct:
                            // Close without writing.
                            AlarmActivity.super.finish();
                            break;

                        // Writing keeps the screen open. A successful write clears mIsChanged, so
                        // the next finish closes without asking.
                        case R.id.button_set:
                            // Write the settings to the watch.
                            requestWriteWFSforALM();
                            break;
                    }
                }
            });
        } else {
            super.finish();
        }
    }

    /**
     * set visibility value.
     * @param visibility    visibility
     *
     * @see View#setVisibility(int)
     */
    private void setVisibilityValue(final int visibility) {
        // Only the time and condition texts change here. The alarm rows and the signal switch stay
        // visible and can be tapped.
        View frame = findViewById(R.id.text_alarm1_time);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm1_condition);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm2_time);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm2_condition);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm3_time);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm3_condition);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm4_time);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm4_condition);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm5_time);
        frame.setVisibility(visibility);
        frame = findViewById(R.id.text_alarm5_condition);
        frame.setVisibility(visibility);
    }

    /**
     * update display of alarm info.
     */
    private void updateDisplayOfAlarmInfo() {
        // alarm1
        AlarmInfo alarmInfo =mAlarmsInfo.getAlarm1();
        TextView text = (TextView)findViewById(R.id.text_alarm1_time);
        text.setText(getTimeString(alarmInfo));
        text = (TextView)findViewById(R.id.text_alarm1_condition);
        text.setText(getConditionString(alarmInfo));

        // alarm2
        alarmInfo =mAlarmsInfo.getAlarm2();
        text = (TextView)findViewById(R.id.text_alarm2_time);
        text.setText(getTimeString(alarmInfo));
        text = (TextView)findViewById(R.id.text_alarm2_condition);
        text.setText(getConditionString(alarmInfo));

        // alarm3
        alarmInfo =mAlarmsInfo.getAlarm3();
        text = (TextView)findViewById(R.id.text_alarm3_time);
        text.setText(getTimeString(alarmInfo));
        text = (TextView)findViewById(R.id.text_alarm3_condition);
        text.setText(getConditionString(alarmInfo));

        // alarm4
        alarmInfo =mAlarmsInfo.getAlarm4();
        text = (TextView)findViewById(R.id.text_alarm4_time);
        text.setText(getTimeString(alarmInfo));
        text = (TextView)findViewById(R.id.text_alarm4_condition);
        text.setText(getConditionString(alarmInfo));

        // alarm5
        alarmInfo =mAlarmsInfo.getAlarm5();
        text = (TextView)findViewById(R.id.text_alarm5_time);
        text.setText(getTimeString(alarmInfo));
        text = (TextView)findViewById(R.id.text_alarm5_condition);
        text.setText(getConditionString(alarmInfo));

        // setChecked notifies mOnCheckedChangeListener when the state actually changes. That
        // listener rewrites the signal bit and sets mIsChanged.
        Switch signal = (Switch)findViewById(R.id.switch_signal);
        signal.setChecked(mAlarmsInfo.getSignal());
    }

    /**
     * get time string.
     *
     * @param alarmInfo    alarmInfo
     * @return time string
     */
    private String getTimeString(final AlarmInfo alarmInfo) {
        // The hour is unpadded and the minute has two digits. For example, hour 7 and minute 5
        // give "7:05".
        return String.format(Locale.getDefault(), TIME_FORMAT, alarmInfo.getHour(), alarmInfo.getMinute());
    }

    /**
     * get condition string.
     *
     * @param alarmInfo    alarmInfo
     * @return condition string
     */
    private String getConditionString(final AlarmInfo alarmInfo) {
        switch (alarmInfo.getCondition()) {
            case OFF:   // Alarm OFF
                return getString(R.string.alarm_off);

            case ONETIME:    // One time
                return getString(R.string.one_time);

            case DAILY:    // Daily
                return getString(R.string.daily);

            // Any condition not listed above is shown as off.
            default:
                return getString(R.string.alarm_off);
        }
    }

    /**
     * on click alarm.
     *
     * @param id  resource id
     */
    private void onClickAlarm(final int id) {
        // For an unknown id, alarmInfo stays null and no settings screen is started.
        AlarmInfo alarmInfo = null;
        int no = 0;

        switch (id) {
            case R.id.layout_alarm1: // alarm1
                alarmInfo = mAlarmsInfo.getAlarm1();
                no = ALERM_NO_1;
                break;

            case R.id.layout_alarm2: // alarm2
                alarmInfo = mAlarmsInfo.getAlarm2();
                no = ALERM_NO_2;
                break;

            case R.id.layout_alarm3: // alarm3
                alarmInfo = mAlarmsInfo.getAlarm3();
                no = ALERM_NO_3;
                break;

            case R.id.layout_alarm4: // alarm4
                alarmInfo = mAlarmsInfo.getAlarm4();
                no = ALERM_NO_4;
                break;

            case R.id.layout_alarm5: // alarm5
                alarmInfo = mAlarmsInfo.getAlarm5();
                no = ALERM_NO_5;
                break;

            default:
                break;
        }
        if (alarmInfo != null) {
            Intent intent = new Intent(this, AlarmSettingsActivity.class);
            // These extra keys must match the ones AlarmSettingsActivity reads and returns. Snooze
            // is sent but not taken back from the result.
            intent.putExtra("alarm_additional_no", no);
            intent.putExtra("alarm_hour", alarmInfo.getHour());
            intent.putExtra("alarm_minute", alarmInfo.getMinute());
            intent.putExtra("alarm_condition", alarmInfo.getCondition().name());
            intent.putExtra("alarm_snooze", alarmInfo.isSnooze());
            startActivityForResultUnMultiple(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // A missing alarm number falls back to DEFAULT_DIALOG_NO, which is 0. That matches
                // no alarm, so the result is ignored.
                int no = bundle.getInt("alarm_additional_no",DEFAULT_DIALOG_NO);
                AlarmInfo alarmInfo = null;
                int offset = 0;
                if (no == ALERM_NO_1) {
                    // alarm1
                    alarmInfo = mAlarmsInfo.getAlarm1();
                    offset = ALARM1_OFFSET_SETTING_FOR_ALARM_VALUE;
                } else if (no == ALERM_NO_2) {
                    // alarm2
                    alarmInfo = mAlarmsInfo.getAlarm2();
                    offset = ALARM2_OFFSET_SETTING_FOR_ALARM_VALUE;
                } else if (no == ALERM_NO_3) {
                    // alarm3
                    alarmInfo = mAlarmsInfo.getAlarm3();
                    offset = ALARM3_OFFSET_SETTING_FOR_ALARM_VALUE;
                } else if (no == ALERM_NO_4) {
                    // alarm4
                    alarmInfo = mAlarmsInfo.getAlarm4();
                    offset = ALARM4_OFFSET_SETTING_FOR_ALARM_VALUE;
                } else if (no == ALERM_NO_5) {
                    // alarm5
                    alarmInfo = mAlarmsInfo.getAlarm5();
                    offset = ALARM5_OFFSET_SETTING_FOR_ALARM_VALUE;
                }
                if (alarmInfo != null && mSettingForAlarmValue != null) {
                    alarmInfo.setHour(bundle.getInt(
                            "alarm_hour", 0));
                    alarmInfo.setMinute(bundle.getInt(
                            "alarm_minute", 0));
                    // valueOf throws IllegalArgumentException if the returned name is not a
                    // Condition constant.
                    alarmInfo.setCondition(AlarmSettingsActivity.Condition.valueOf(
                            bundle.getString("alarm_condition",AlarmSettingsActivity.ALARM_CONDITION_DEFAULT)));
                    // The byte buffer is updated here, so a later write sends the edited values.
                    setToSettingForAlarmValue(alarmInfo, offset);
                    updateDisplayOfAlarmInfo();
                    mIsChanged = true;
                }
            }
        }
    }

    /**
     * From setting for alarm value.
     * @param alarmInfo    alarmInfo
     * @param offset       offset
     */
    private void setFromSettingForAlarmValue(final AlarmInfo alarmInfo, final int offset) {
        // Each alarm takes ONE_ALARM_BYTE_SIZE bytes starting at its offset: flags at +0, hour at
        // +2 and minute at +3. For example, alarm3 starts at 8, with its hour at 10 and its minute
        // at 11. Bit 0x40 means on, and 0x20 then selects one time over daily. A byte with 0x20
        // but not 0x40 reads as off. An alarm1 flag byte of 0xE0 means signal on, alarm on, one
        // time.
        if ((mSettingForAlarmValue[offset] & ALARM_BITMASK_ON_CONDITION) == SET_ALARM_ON_CONDITION) {
            // Alarm ON
            if ((mSettingForAlarmValue[offset] & ONE_TIME_BITMASK_ON_CONDITION) == SET_ONE_TIME_ON_CONDITION) {
                // Case of One Time.
                alarmInfo.setCondition(AlarmSettingsActivity.Condition.ONETIME);
            } else {
                // Case of Daily.
                alarmInfo.setCondition(AlarmSettingsActivity.Condition.DAILY);
            }
        } else {
            // Alarm OFF
            alarmInfo.setCondition(AlarmSettingsActivity.Condition.OFF);
        }
        // The stored bytes are signed and copied as they are. Values 0 to 127 come back unchanged,
        // which covers hour 23 and minute 59.
        alarmInfo.setHour(mSettingForAlarmValue[offset + HOUR_OFFSET_ALARM]);
        alarmInfo.setMinute(mSettingForAlarmValue[offset + MINUTE_OFFSET_ALARM]);
    }

    /**
     * To setting for alarm value.
     * @param alarmInfo    alarmInfo
     * @param offset       offset
     */
    private void setToSettingForAlarmValue(final AlarmInfo alarmInfo, final int offset) {
        // clear Alarm ON/OFF condition.
        mSettingForAlarmValue[offset] &= CLEAR_SET_ALARM_ON_CONDITION;
        // The mask 0x9F above cleared only bits 0x40 and 0x20. Bit 0x80 and the other flag bits
        // are kept, and for alarm1 that bit is the shared signal bit. Daily is encoded as on
        // without the one time bit.
        switch (alarmInfo.getCondition()) {
            case ONETIME:
                // Case of One Time.
                mSettingForAlarmValue[offset] |= SET_ONE_TIME_ON_CONDITION | SET_ALARM_ON_CONDITION;
                break;
            case DAILY:
                // Case of Daily.
                mSettingForAlarmValue[offset] |= SET_ALARM_ON_CONDITION;
                break;
            case OFF:
                // Case of Alarm Off.
                break;
            default:
                // unreachable
                break;
        }
        // The casts keep the low eight bits, so hours 0 to 23 and minutes 0 to 59 are stored
        // unchanged.
        mSettingForAlarmValue[offset + HOUR_OFFSET_ALARM] = (byte) alarmInfo.getHour();
        mSettingForAlarmValue[offset + MINUTE_OFFSET_ALARM] = (byte) alarmInfo.getMinute();
    }

    /**
     * on click signal.
     *
     * @param isChecked    is checked
     */
    private void onClickSignal(final boolean isChecked) {
        // This requires a completed read, because mSettingForAlarmValue is null until then.
        if (mSettingForAlarmValue == null) {
            return;
        }
        mAlarmsInfo.setSignal(isChecked);

        // The signal bit shares byte 0 with alarm1's flags. Masking with 0x7F clears only bit
        // 0x80, so alarm1's on and one time bits survive.
        mSettingForAlarmValue[SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE]
                = (byte) (mSettingForAlarmValue[SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE] & CLEAR_SET_SIGNAL_ON_ALARM_VALUE);
        if (isChecked) {
            mSettingForAlarmValue[SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE]
                    |= SET_SIGNAL_ON_ALARM_VALUE;
        }
    }

    /**
     * on click done.
     */
    private void onClickDone() {
        // Done writes the buffer even when nothing changed, and it keeps the screen open.
        requestWriteWFSforALM();
    }

    /**
     * Request Read WF Service for Alarm.
     *
     * @param gattService GattClientService
     */
    private void requestReadWFSforALM(final GattClientService gattService) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforALM");
        final RemoteCasioWatchFeaturesService service = gattService.getCasioWatchFeaturesService();
        // A missing service is reported with the same status as a timeout.
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestReadWFSforALM() not found Watch Features Service.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }
        // The timeout and the reply race on message 1, and whichever removes it first wins. A
        // reply that arrives after the timeout finds no pending message and is dropped. The
        // timeout removes the listener.
        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what == 1) {
                    // request timed out
                    service.removeListener(listener[0]);
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        // REQUEST_TIMEOUT is in milliseconds, so 20000 means 20 seconds.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // The listener is registered before the read is issued, so a fast reply is not missed.
        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForALM(final int aStatus, final byte[] aValue) {
                service.removeListener(this);
                // View updates are posted to the UI thread, whatever thread delivers the
                // reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                showProgress(false);
                                // The received array becomes the buffer that is edited and later
                                // written. It must be assigned before updateDisplayOfAlarmInfo,
                                // whose setChecked may call onClickSignal, which writes into it.
                                mSettingForAlarmValue = aValue;
                                // The signal is only ever set to true here. A cleared bit leaves
                                // the earlier value, which is false on a fresh screen.
                                if ((mSettingForAlarmValue[SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE] & SIGNAL_BITMASK_ON_ALARM_VALUE)
                                        == SET_SIGNAL_ON_ALARM_VALUE) {
                                    mAlarmsInfo.setSignal(true);
                                }
                                setFromSettingForAlarmValue(mAlarmsInfo.getAlarm1(), ALARM1_OFFSET_SETTING_FOR_ALARM_VALUE);
                                setFromSettingForAlarmValue(mAlarmsInfo.getAlarm2(), ALARM2_OFFSET_SETTING_FOR_ALARM_VALUE);
                                setFromSettingForAlarmValue(mAlarmsInfo.getAlarm3(), ALARM3_OFFSET_SETTING_FOR_ALARM_VALUE);
                                setFromSettingForAlarmValue(mAlarmsInfo.getAlarm4(), ALARM4_OFFSET_SETTING_FOR_ALARM_VALUE);
                                setFromSettingForAlarmValue(mAlarmsInfo.getAlarm5(), ALARM5_OFFSET_SETTING_FOR_ALARM_VALUE);
                                updateDisplayOfAlarmInfo();
                                setVisibilityValue(View.VISIBLE);
                                // mIsChanged is reset after the display update, because setChecked
                                // there may already have marked the settings as changed.
                                mIsChanged = false;
                            } else {
                                showReadErrorDialog(aStatus);
                            }
                        }
                    }
                });
            }
        });
        service.readCasioSettingForALM();
    }

    /**
     * showReadErrorDialog.
     *
     * @param aStatus error status code.
     */
    private void showReadErrorDialog(final int aStatus) {
        // The dialog is posted to the UI thread because this is called from the Handler and from
        // the connection setup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
            }
        });
    }

    /**
     * requestWriteWFSforALM.
     */
    private void requestWriteWFSforALM() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforALM");

        if (mSettingForAlarmValue == null) {
            return;
        }

        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforALM() not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWFSforALM() not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // Progress is shown only after both lookups succeed, so an early error dialog is not left
        // under a spinner.
        showProgress(true);

        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what == 1) {
                    // request timed out
                    service.removeListener(listener[0]);
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForALM(final int aStatus) {
                service.removeListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This is the same race as in the read. A reply after the timeout is
                        // ignored, and the timeout's error dialog stands.
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                            showProgress(false);
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                // mIsChanged is cleared only on success, so a failed write still
                                // prompts when the screen closes.
                                mIsChanged = false;
                                showWriteSuccessDialog();
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    }
                });
            }
        });
        // The whole buffer is sent as read, plus the edits. Bytes this screen does not touch, such
        // as +1 of each alarm, go back unchanged.
        service.writeCasioSettingForALM(mSettingForAlarmValue);
    }

    /**
     * show write error dialog.
     * @param aStatus status
     */
    private void showWriteErrorDialog(final int aStatus) {
        // Using DEFAULT_DIALOG_NO means closing this dialog does not finish the screen.
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    /**
     * show write success dialog.
     */
    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * alarm info.
     */
    private final class AlarmInfo {
        /** hour. */
        private int mHour = 0;

        /** minute. */
        private int mMinute = 0;

        /** condition. */
        private AlarmSettingsActivity.Condition mCondition = AlarmSettingsActivity.Condition.OFF;

        /** snooze. */
        private final boolean mSnooze;

        /**
         * alarm info.
         *
         * @param snooze snooze
         */
        private AlarmInfo(final boolean snooze) {
            // Snooze is fixed when the object is created, and only alarm 5 is created with true.
            // Reading from the watch never changes it.
            mSnooze = snooze;
        }

        /**
         * get hour.
         *
         * @return  hour
         */
        private int getHour() {
            return mHour;
        }

        /**
         * set hour.
         *
         * @param hour  hour
         */
        private void setHour(final int hour) {
            mHour = hour;
        }

        /**
         * get minute.
         *
         * @return minute
         */
        private int getMinute() {
            return mMinute;
        }

        /**
         * set minute.
         *
         * @param minute minute
         */
        private void setMinute(final int minute) {
            mMinute = minute;
        }

        /**
         * get condition.
         *
         * @return condition
         */
        private AlarmSettingsActivity.Condition getCondition() {
            return mCondition;
        }

        /**
         * set condition.
         *
         * @param condition condition
         */
        private void setCondition(final AlarmSettingsActivity.Condition condition) {
            mCondition = condition;
        }

        /**
         * is snooze.
         *
         * @return true:snooze
         */
        private boolean isSnooze() {
            return mSnooze;
        }
    }

    /**
     * alarms info.
     */
    private final class AlarmsInfo {
        /** alarm no.1. */
        private final AlarmInfo mAlarm1 = new AlarmInfo(false);
        /** alarm no.2. */
        private final AlarmInfo mAlarm2 = new AlarmInfo(false);
        /** alarm no.3. */
        private final AlarmInfo mAlarm3 = new AlarmInfo(false);
        /** alarm no.4. */
        private final AlarmInfo mAlarm4 = new AlarmInfo(false);
        /** alarm no.5. */
        private final AlarmInfo mAlarm5 = new AlarmInfo(true);
        /** signal. */
        private boolean  mSignal = false;

        /**
         * get alarm no.1.
         *
         * @return alarm no.1
         */
        private AlarmInfo getAlarm1() {
            return mAlarm1;
        }

        /**
         * get alarm no.2.
         *
         * @return alarm no.2
         */
        private AlarmInfo getAlarm2() {
            return mAlarm2;
        }

        /**
         * get alarm no.3.
         *
         * @return alarm no.3
         */
        private AlarmInfo getAlarm3() {
            return mAlarm3;
        }

        /**
         * get alarm no.4.
         *
         * @return alarm no.4
         */
        private AlarmInfo getAlarm4() {
            return mAlarm4;
        }

        /**
         * get alarm no.5.
         *
         * @return alarm no.5
         */
        private AlarmInfo getAlarm5() {
            return mAlarm5;
        }

        /**
         * get signal.
         *
         * @return signal
         */
        private boolean getSignal() {
            return mSignal;
        }

        /**
         * set signal.
         *
         * @param signal signal
         */
        private void setSignal(final boolean signal) {
            mSignal = signal;
        }
    }

    /** dialog number:DEFAULT_DIALOG_NO. */
    private static final int DEFAULT_DIALOG_NO = 0;

    /** dialog number:READ_ERROR_DIALOG_NO. */
    private static final int READ_ERROR_DIALOG_NO = 1;

    /** alarm no:one. */
    private static final int ALERM_NO_1 = 1;

    /** alarm no:two. */
    private static final int ALERM_NO_2 = 2;

    /** alarm no:three. */
    private static final int ALERM_NO_3 = 3;

    /** alarm no:four. */
    private static final int ALERM_NO_4 = 4;

    /** alarm no:five. */
    private static final int ALERM_NO_5 = 5;

    /** alarm offset for signal value in setting for alarm value. */
    private static final int SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE = 0;

    /** alarm1 offset for alarm value in setting for alarm value. */
    private static final int ALARM1_OFFSET_SETTING_FOR_ALARM_VALUE = 0;

    /** alarm2 offset for alarm value in setting for alarm value. */
    private static final int ALARM2_OFFSET_SETTING_FOR_ALARM_VALUE = 4;

    /** alarm3 offset for alarm value in setting for alarm value. */
    private static final int ALARM3_OFFSET_SETTING_FOR_ALARM_VALUE = 8;

    /** alarm4 offset for alarm value in setting for alarm value. */
    private static final int ALARM4_OFFSET_SETTING_FOR_ALARM_VALUE = 12;

    /** alarm5 offset for alarm value in setting for alarm value. */
    private static final int ALARM5_OFFSET_SETTING_FOR_ALARM_VALUE = 16;

    /** offset condition in alarm value in setting for alarm value. */
    private static final int CONDITION_OFFSET_ALARM = 0;

    /** offset hour in alarm value in setting for alarm value. */
    private static final int HOUR_OFFSET_ALARM = 2;

    /** offset minute in alarm value in setting for alarm value. */
    private static final int MINUTE_OFFSET_ALARM = 3;

    /** one alarm size(byte) in setting for alarm value. */
    private static final int ONE_ALARM_BYTE_SIZE = 4;

    /** bitmask for alarm on/off condition in alarm value in setting for alarm value. */
    private static final byte ALARM_BITMASK_ON_CONDITION = (byte)0x40;

    /** bitmask for one time condition in alarm value in setting for alarm value. */
    private static final byte ONE_TIME_BITMASK_ON_CONDITION = (byte)0x20;

    /** set alarm on condition in alarm value in setting for alarm value. */
    private static final byte SET_ALARM_ON_CONDITION = (byte)0x40;

    /** set one time condition in alarm value in setting for alarm value. */
    private static final byte SET_ONE_TIME_ON_CONDITION = (byte)0x20;

    /** clear set alarm on condition. */
    private static final byte CLEAR_SET_ALARM_ON_CONDITION = (byte)0x9F;

    /** bitmask for signal in setting for alarm value. */
    private static final byte SIGNAL_BITMASK_ON_ALARM_VALUE = (byte)0x80;

    /** set signal on in setting for alarm value. */
    private static final byte SET_SIGNAL_ON_ALARM_VALUE = (byte)0x80;

    /** clear set signal on alarm value. */
    private static final byte CLEAR_SET_SIGNAL_ON_ALARM_VALUE = (byte)0x7F;

    /** time format. */
    private static final String TIME_FORMAT = "%d:%02d";

    /** request time out. */
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * on click listener.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.layout_alarm1:
                case R.id.layout_alarm2:
                case R.id.layout_alarm3:
                case R.id.layout_alarm4:
                case R.id.layout_alarm5:
                    onClickAlarm(v.getId());
                    break;

                case R.id.button_done:
                    onClickDone();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * on checked change listener.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switch_signal:
                    onClickSignal(isChecked);
                    // This is also reached when updateDisplayOfAlarmInfo calls setChecked with a
                    // different state. The read path resets the flag afterwards.
                    mIsChanged = true;
                    break;

                default:
                    break;
            }
        }
    };
}
