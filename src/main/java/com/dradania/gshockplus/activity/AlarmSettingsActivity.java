/*
 * Shows one watch alarm for editing and hands the edits back to the launching screen as an
 * activity result. onCreate reads the alarm number, hour, minute, condition and snooze flag from
 * the launch extras, falling back to the defaults below, then fills a 24-hour TimePicker and three
 * mutually exclusive condition items. Each time change or new condition selection updates the
 * fields and calls setAlarmResult, which rewrites the result intent, so whatever was set last is
 * what the caller receives when the screen closes.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TimePicker;

import com.dradania.gshockplus.R;

/**
 * アラーム設定アクティビティ
 * 
 * 設定項目
 * ・時刻設定
 * ・動作条件
 */
public class AlarmSettingsActivity extends GshockplusActivityBase
{
    /**
     * The constant names travel through the extras as strings via name() and valueOf(), so
     * renaming a constant changes what callers must send and will receive.
     */
    public enum Condition{OFF, ONETIME, DAILY};
    public static final int ALARM_HOUR_DEFAULT = 0;
    public static final int ALARM_MINUTE_DEFAULT = 0;
    public static final int ALARM_ADDITIONAL_NO_DEFAULT = 0;
    /**
     * Kept as a name string because the condition is passed as a String extra, e.g. "OFF".
     */
    public static final String ALARM_CONDITION_DEFAULT = Condition.OFF.name();
    public static final boolean ALARM_SNOOZE_DEFAULT = false;
    public static final String SETTINGS_EXTRA_KEY_HOUR = "alarm_hour";
    public static final String SETTINGS_EXTRA_KEY_MINUTE = "alarm_minute";
    public static final String SETTINGS_EXTRA_KEY_ADDITIONAL_NO = "alarm_additional_no";
    public static final String SETTINGS_EXTRA_KEY_CONDITION = "alarm_condition";
    public static final String SETTINGS_EXTRA_KEY_SNOOZE = "alarm_snooze";
    public static final String TIME_24 = "24";

    public static final int REQUEST_ALARMINFO = 1;
    /**
     * Alarm number from the caller; it picks the title suffix and the screen type and is sent back
     * unchanged in the result.
     */
    private int mAdditionalNo = ALARM_ADDITIONAL_NO_DEFAULT;
    private int mHour = ALARM_HOUR_DEFAULT;
    private int mMinute = ALARM_MINUTE_DEFAULT;
    private Condition mCondition = Condition.OFF;
    private boolean mSnooze = ALARM_SNOOZE_DEFAULT;

    public AlarmSettingsActivity() {
        super(ScreenType.NO_DATA);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            mAdditionalNo = bundle.getInt(SETTINGS_EXTRA_KEY_ADDITIONAL_NO, ALARM_ADDITIONAL_NO_DEFAULT);
            mHour = bundle.getInt(SETTINGS_EXTRA_KEY_HOUR, ALARM_HOUR_DEFAULT);
            mMinute = bundle.getInt(SETTINGS_EXTRA_KEY_MINUTE, ALARM_MINUTE_DEFAULT);
            // The extra must be exactly OFF, ONETIME or DAILY; Enum.valueOf throws
            // IllegalArgumentException for any other string.
            mCondition = Condition.valueOf(bundle.getString(SETTINGS_EXTRA_KEY_CONDITION, ALARM_CONDITION_DEFAULT));
            mSnooze = bundle.getBoolean(SETTINGS_EXTRA_KEY_SNOOZE, ALARM_SNOOZE_DEFAULT);
        }
        setContentView(R.layout.activity_alarm_settings);
        
        // E.g. alarm number 3 gives the alarm label followed by "3".
        setTitle(getString(R.string.alarm) + String.valueOf(mAdditionalNo));

        //アラーム番号に応じて画面種別を切り替え
        if(mAdditionalNo == 1){
            // Numbers outside 1 to 5, including the default 0, match no branch and keep the
            // NO_DATA type set by the constructor.
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM1);
        }
        else if(mAdditionalNo == 2){
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM2);
        }
        else if(mAdditionalNo == 3){
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM3);
        }
        else if(mAdditionalNo == 4){
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM4);
        }
        else if(mAdditionalNo == 5){
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM5);
        }
        // スヌーズ非対応の場合はスヌーズ項目を非表示
        if (!mSnooze) {
            findViewById(R.id.text_snooze).setVisibility(View.GONE);
        }

        // The hour and minute are set before the listener is registered, so loading the initial
        // time does not fire onTimeChanged or set a result; a result exists only after the user
        // changes something.
        TimePicker timePicker = (TimePicker)findViewById(R.id.timepicker);
        //時刻入力は24時間表記
        timePicker.setIs24HourView(true);
        //時刻の設定
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);
        //時刻の設定変更検知のリスナーを登録
        timePicker.setOnTimeChangedListener(mOnTimeChangedListener);
        //ピッカー表示の更新
        updatePickerView(timePicker);

        //アラーム動作状態チェックボックスの設定
        CheckedTextView checkOff = (CheckedTextView)findViewById(R.id.checkedtext_off);
        checkOff.setOnClickListener(mOnClickListener);
        CheckedTextView checkOneTime = (CheckedTextView)findViewById(R.id.checkedtext_one_time);
        checkOneTime.setOnClickListener(mOnClickListener);
        CheckedTextView checkDaily = (CheckedTextView)findViewById(R.id.checkedtext_daily);
        checkDaily.setOnClickListener(mOnClickListener);
        //動作状態のチェックボックスの表示設定
        switch(mCondition){
        case ONETIME: //one time
            checkOff.setChecked(false);
            checkOneTime.setChecked(true);
            checkDaily.setChecked(false);
            break;
        case DAILY:
            checkOff.setChecked(false);
            checkOneTime.setChecked(false);
            checkDaily.setChecked(true);
            break;
        // OFF is the only remaining Condition value, so this branch checks the off item.
        default:    //off
            checkOff.setChecked(true);
            checkOneTime.setChecked(false);
            checkDaily.setChecked(false);
        }
}
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * 時刻設定変更検知リスナー
     */
    private final TimePicker.OnTimeChangedListener mOnTimeChangedListener = new TimePicker.OnTimeChangedListener()
    {
        // Fires for every picker change, so the result follows each intermediate time; e.g.
        // turning from 7:00 to 7:30 and closing returns 7:30.
        @Override
        public void onTimeChanged(TimePicker view, int newHour, int newMinute)
        {
            //ピッカーの入力値を取得して反映
            mHour = newHour;
            mMinute = newMinute;
            //呼び出し元へデータ返信
            setAlarmResult();
        }
    };
    
    /**
     * クリック検知リスナー
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        // Field initializers run when the activity object is built, before onCreate registers
        // them, so both listeners are non-null by then.
        @Override
        public void onClick(View v)
        {
            int cfBtn = v.getId();
            CheckedTextView checkOffBtn = (CheckedTextView)findViewById(cfBtn);
            boolean isChecked = checkOffBtn.isChecked();
            // Clicking an item that is already checked turns this false and does nothing, so one
            // of the three always stays checked; a new selection checks it, unchecks the other two
            // and stores the matching Condition.
            isChecked = !isChecked;
        //未選択の項目が押された場合のみ選択状態を更新
            if(isChecked){
                checkOffBtn.setChecked(isChecked);
                switch(cfBtn){
                case R.id.checkedtext_daily:
                    mCondition = Condition.DAILY;
                    CheckedTextView checkOffBtn2 = (CheckedTextView)findViewById(R.id.checkedtext_off);
                    checkOffBtn2.setChecked(false);
                    CheckedTextView checkOneBtn = (CheckedTextView)findViewById(R.id.checkedtext_one_time);
                    checkOneBtn.setChecked(false);
                    break;
                case R.id.checkedtext_one_time:
                    mCondition = Condition.ONETIME;
                    CheckedTextView checkOffBtn3 = (CheckedTextView)findViewById(R.id.checkedtext_off);
                    checkOffBtn3.setChecked(false);
                    CheckedTextView checkDailyBtn = (CheckedTextView)findViewById(R.id.checkedtext_daily);
                    checkDailyBtn.setChecked(false);
                    break;
                // Reached by the off item; any other id registered with this listener would also
                // be treated as OFF.
                default:
                    mCondition = Condition.OFF;
                    CheckedTextView checkOneBtn2 = (CheckedTextView)findViewById(R.id.checkedtext_one_time);
                    checkOneBtn2.setChecked(false);
                    CheckedTextView checkDailyBtn2 = (CheckedTextView)findViewById(R.id.checkedtext_daily);
                    checkDailyBtn2.setChecked(false);
                    break;
                }
                //呼び出し元にチェックボックス選択結果を返信
                setAlarmResult();
            }
        }
    };
    
    /**
     * Builds a fresh result on every call, using the same keys onCreate reads so the caller can
     * pass it straight back into this screen; there is no confirm step, so the last call before
     * the screen closes decides what the caller gets.
     */
    private void setAlarmResult()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SETTINGS_EXTRA_KEY_ADDITIONAL_NO, mAdditionalNo);
        returnIntent.putExtra(SETTINGS_EXTRA_KEY_HOUR, mHour);
        returnIntent.putExtra(SETTINGS_EXTRA_KEY_MINUTE, mMinute);
        returnIntent.putExtra(SETTINGS_EXTRA_KEY_CONDITION, mCondition.name());
        setResult(RESULT_OK, returnIntent);
    }
}
