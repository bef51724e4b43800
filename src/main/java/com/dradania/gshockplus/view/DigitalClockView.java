/*
 * Shows the time as HH:mm:ss for a chosen city, ticking once per second from TimeCorrectInfo's
 * corrected clock. setCityInfo stores the city and device type, sets the summer-time state and the
 * calendar time zone, and draws the time at once. While the view is attached, the ticker re-posts
 * itself on the view's handler, rechecks summer time when the minute changes, and redraws. The
 * optional summer-time icon and UTC label are updated only when the summer-time state or the zone
 * is set.
 */
package com.dradania.gshockplus.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;

import java.util.Calendar;

/**
 * 現在時刻をデジタル表示するテキストビュー.
 */
public class DigitalClockView extends TextView {

    /** 時刻書式（24時間） */
    private final static CharSequence FORMAT_24_HOUR = "HH:mm:ss";

    /** 1 minute */
    private static final long ONE_MINUTE = 60 * 1000L;

    /** 都市情報 */
    private CityInfo mCityInfo = null;
    private GshockplusUtil.DeviceType mDeviceType = null;

    /**
     * Holds the previous tick's time. Starting at 0, it makes the first tick after setCityInfo
     * fall in a different minute, so summer time is checked at once.
     */
    private long mBeforeTime = 0;

    /** サマータイムの状態 */
    private boolean mIsEnabledSummerTime = false;

    /** サマータイム表示のビュー */
    private View mDstImage = null;

    /** タイムゾーン表示のビュー */
    private TextView mUtcValueView = null;

    /** ビューの表示状態 */
    private boolean mAttached;
    /** 時刻表示を動作させるための処理 */
    private final Runnable mTicker = new Runnable() {
        public void run() {
            long nextTime = TimeCorrectInfo.getInstance().currentTimeMillis();

            // 1分が経過したときだけサマータイムの状態を確認
            if (mCityInfo != null) {
                long nowMinute = nextTime / ONE_MINUTE;
                long beforeMinute = mBeforeTime / ONE_MINUTE;
                long deltaMinute = nowMinute - beforeMinute;
                // Minutes are compared by integer division. For example, 119,999 ms and 120,000 ms
                // give minutes 1 and 2, so the check runs even though only 1 ms has passed.
                if (deltaMinute != 0) {
                    boolean enableSummerTime = mCityInfo.isSummerTime(getContext(), mDeviceType);
                    if (mIsEnabledSummerTime != enableSummerTime) {
                        setSummerTime(enableSummerTime);
                        // The zone is reset only when the state flips, after setSummerTime,
                        // because setTimeZone reads mIsEnabledSummerTime to decide whether to
                        // adjust the zone string.
                        setTimeZone(mCityInfo.getTimeZoneString(mDeviceType));
                    }
                }
            }

            onTimeChanged(nextTime);
            mBeforeTime = nextTime;

            // 次の秒の切り替わりまでの時間を計算して再実行する
            getHandler().postDelayed(this, 1000L - (nextTime % 1000L));
        }
    };

    /** 現在時刻設定用カレンダー */
    private final Calendar mTime = TimeCorrectInfo.getCommonCalendar();

    public DigitalClockView(Context context) {
        this(context, null);
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCityInfo(CityInfo cityInfo, GshockplusUtil.DeviceType deviceType){
        mCityInfo = cityInfo;
        mDeviceType = deviceType;
        // cityInfo must be non-null. The icon and UTC label set before this call are updated here;
        // any set later change only when summer time next flips.
        boolean isSummerTime = cityInfo.isSummerTime(getContext(), deviceType);
        setSummerTime(isSummerTime);

        setTimeZone(cityInfo.getTimeZoneString(deviceType));

        long systemTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        onTimeChanged(systemTimeMillis);
    }

    /**
     * サマータイムアイコン設定.
     *
     * @param view
     *            サマータイムアイコンのビュー
     */
    public void setDstImage(View view) {
        mDstImage = view;
    }

    /**
     * UTC値ビューの設定.
     *
     * @param tv
     *            UTC値のビュー
     */
    public void setUtcValueView(TextView tv) {
        mUtcValueView = tv;
    }

    /**
     * DigitalClockView用内部時間のタイムゾーンの設定.
     *
     * @param timezoneStr
     *            タイムゾーン
     */
    private void setTimeZone(String timezoneStr) {
        if (mIsEnabledSummerTime) {
            int tz = RemoteCasioWatchFeaturesService.getTimeZone(timezoneStr);
            // When summer time is on, the zone string goes through
            // RemoteCasioWatchFeaturesService's integer form, offset by 4, and back to a string.
            // That adjusted string both sets the calendar zone and is what the UTC label shows.
            tz += 4;
            String overTz = RemoteCasioWatchFeaturesService.getTimeZone(tz);

            timezoneStr = overTz;
        }
        mTime.setTimeZone(TimeCorrectInfo.getCommonTimeZoneGMT(timezoneStr));

        if (mUtcValueView != null) {
            mUtcValueView.setText(timezoneStr);
        }
    }

    /**
     * DigitalClockView用内部サマータイム設定.
     *
     * @param isSummerTime
     *            サマータイム
     */
    private void setSummerTime(boolean isSummerTime) {
        mIsEnabledSummerTime = isSummerTime;

        if (mDstImage != null) {
            mDstImage.setVisibility((isSummerTime) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The mAttached guard keeps a second attach from starting another ticker chain; detaching
        // removes the pending post so the ticker stops.
        if (!mAttached) {
            mAttached = true;
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            getHandler().removeCallbacks(mTicker);
            mAttached = false;
        }
    }

    private void onTimeChanged(long timeInMillis) {
        mTime.setTimeInMillis(timeInMillis);
        setText(DateFormat.format(FORMAT_24_HOUR, mTime));
    }
}
