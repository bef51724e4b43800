/*
 * A check box that chooses its text gravity during each layout. It reads only the bounds of the
 * checkmark drawable, without decoding pixels. If the laid-out height is no more than that image
 * height, the content is centered vertically; otherwise it is aligned to the top-left.
 */
package com.dradania.gshockplus.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

import com.dradania.gshockplus.R;

/**
 * チェックボックスが、上寄せになるようにするためのチェックボックス.
 *
 */
public class TopGravityCheckBox extends CheckBox {

    /**
     * コンストラクタ.
     * @param context 親コンテキスト
     */
    public TopGravityCheckBox(final Context context) {
        super(context);
        init();
    }

    /**
     * コンストラクタ.
     * @param context 親コンテキスト
     * @param attrs レイアウトにて指定された値
     */
    public TopGravityCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * コンストラクタ.
     * @param context 親コンテキスト
     * @param attrs レイアウトにて指定された値
     * @param defStyle スタイル
     */
    public TopGravityCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** {@inheritDoc} */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.checkmark_check, options);

        // For example, a view 48 high with a 40-high checkmark takes the top branch, while a
        // 40-high view is centered.
        if (bottom - top <= options.outHeight) {
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else {
            setGravity(Gravity.TOP | Gravity.LEFT);
        }
    }

    /**
     * 初期化.
     */
    private void init() {
    }
}
