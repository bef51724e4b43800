/*
 * Turns the first RSSI value of an array into a 0–5 signal level and shows that many bars.
 * setRssiArray maps the value against inclusive dBm thresholds, stores the level in mStrangth, and
 * updateStrengthView makes the first mStrangth bar images visible and the rest invisible.
 */
package com.dradania.gshockplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dradania.gshockplus.R;

/**
 * 電波強度を表示するビュークラス.
 */
public final class RadioFieldStrengthView extends LinearLayout {
    /** rssi しきい値LV1.RSSI[dBm] */
    private static final int RSSI_LV1 = -100;

    /** rssi しきい値LV2.RSSI[dBm] */
    private static final int RSSI_LV2 = -90;

    /** rssi しきい値LV3.RSSI[dBm] */
    private static final int RSSI_LV3 = -80;

    /** rssi しきい値LV4.RSSI[dBm] */
    private static final int RSSI_LV4 = -70;

    /** rssi しきい値LV5.RSSI[dBm] */
    private static final int RSSI_LV5 = -60;

    /** RSSIから変換した電波強度 */
    private int mStrangth = 0;

    /** 電波強度の表示ビューの配列 */
    private static final int[] STRANGTH_VIEW_IDS = {
            R.id.image_strength1,
            R.id.image_strength2,
            R.id.image_strength3,
            R.id.image_strength4,
            R.id.image_strength5,
    };

    public RadioFieldStrengthView(Context context) {
        super(context);
    }

    public RadioFieldStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioFieldStrengthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * RSSI値の設定.
     *
     * @param rssiArray
     *            電波強度の配列(先頭が基本局)
     */
    public void setRssiArray(int[] rssiArray) {

        // A null or empty array clears the level, so every bar is hidden.
        if (rssiArray == null || rssiArray.length == 0) {
            mStrangth = 0;
        } else {
            // Only the first element is used; any further values in the array are ignored.
            int rssi = rssiArray[0];

            // rssiをアンテナピクトの表示段数に変換
            if (rssi >= RSSI_LV5) {
                mStrangth = 5;
            } else if (rssi >= RSSI_LV4) {
                mStrangth = 4;
            } else if (rssi >= RSSI_LV3) {
                mStrangth = 3;
            } else if (rssi >= RSSI_LV2) {
                mStrangth = 2;
            } else if (rssi >= RSSI_LV1) {
                mStrangth = 1;
            } else {    // rssiがしきい値未満
                mStrangth = 0;
            }
        }
        updateStrengthView();
    }

    /**
     * 電波強度の表示を更新する.
     */
    private void updateStrengthView() {
        int strength = mStrangth;
        for (int i = 0; i < STRANGTH_VIEW_IDS.length; i++) {
            // Bar i is shown when the level is above i. Level 3 shows bars 1 to 3 and hides bars 4
            // and 5. The layout must contain all five ids as children.
            findViewById(STRANGTH_VIEW_IDS[i]).setVisibility(strength > i ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
