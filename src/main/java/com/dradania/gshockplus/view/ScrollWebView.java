/*
 * A WebView that tells a listener when the page has been scrolled to the bottom and when scrolling
 * has paused. Each scroll change checks whether the bottom is reached, then restarts a 700 ms
 * main-thread timer whose expiry calls onScrollStop. The timer handler exists only after
 * setOnScrollListener, so that call must come before scroll events are reported. It can also load
 * an HTML page from res/raw.
 */
package com.dradania.gshockplus.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dradania.gshockplus.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * スクロール状態の変化を操作者に通知するWebView.
 */
public class ScrollWebView extends WebView {
    /**
     * スクロールの停止判断時間.
     */
    private static final long SCROLL_STOP_TIME = 700;

    /**
     * OnScrollListenerのメンバ変数.
     */
    private OnScrollListener mOnScrollListener = null;

    /**
     * スクロールの停止判断用.
     */
    private Handler mScrollStopHandler = null;

    /**
     * スクロールの停止時の処理.
     */
    private final Runnable mScrollStopTask = new Runnable() {
        @Override
        public void run() {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStop();
            }
        }
    };

    public ScrollWebView(final Context context) {
        super(context);
    }

    public ScrollWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * リソースフォルダにあるhtmlのWebViewにロード.
     *
     * @param resId
     *            res/raw内にあるホルダハンドル値
     */
    public void loadResRawHtml(final int resId) {
        // The file is read line by line with a newline after each line and loaded with no base
        // URL. Try-with-resources closes both streams. On IOException the error is logged and
        // nothing is loaded.
        try (InputStream in = getResources().openRawResource(resId);
             BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            StringBuilder sb = new StringBuilder();
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                sb.append(line).append("\n");
            }

            this.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        } catch (IOException e) {
            Log.w(Log.Tag.USER, "catch:", e);
        }
    }

    /**
     * スクロール時,リスナの設定.
     *
     * @param onScrollListener
     *            OnScrollListener
     */
    public void setOnScrollListener(final OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;

        if (mScrollStopHandler != null) {
            mScrollStopHandler.removeCallbacks(mScrollStopTask);
            mScrollStopHandler = null;
        }
        // Any pending stop task on the old handler is removed first, so a replaced listener does
        // not get a stale onScrollStop.
        mScrollStopHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * スクロール停止判断のタイマーをリセットする.
     */
    private void resetScrollStopTask() {
        // Before setOnScrollListener there is no handler, so no stop timer runs. Removing then
        // re-posting means only a pause of SCROLL_STOP_TIME after the last scroll fires
        // onScrollStop.
        if (mScrollStopHandler != null) {
            mScrollStopHandler.removeCallbacks(mScrollStopTask);
            mScrollStopHandler.postDelayed(mScrollStopTask, SCROLL_STOP_TIME);
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mOnScrollListener != null) {

            // 一番下までスクロールしたときの処理
            final int scrollRange = computeVerticalScrollRange();
            // The bottom is reached when the content height is no more than the top offset plus
            // the visible height. For example, with range 2000, t 1200 and extent 800, 2000 <=
            // 2000 calls onScrollEnd. It fires on every change while at the bottom.
            if (scrollRange <= t + computeVerticalScrollExtent()) {
                mOnScrollListener.onScrollEnd();
            }

            resetScrollStopTask();
        }
    }

    /**
     * 縦にスクロールできない場合、スクロール変化の処理を実行する.
     */
    public void checkFitInPage() {
        // For content that does not scroll, a scroll change at offset 0 is simulated. With t = 0,
        // the range fits within the extent, so onScrollEnd fires and the stop timer starts.
        if (!canScrollVertically(0)) {
            onScrollChanged(0, 0, 0, 0);
        }
    }

    /**
     * スクロール状態の通知を受けるリスナ.
     */
    public interface OnScrollListener {
        /**
         * 一番下までスクロールしたときに呼ばれる.
         */
        public void onScrollEnd();

        /**
         * スクロール停止がSCROLL_STOP_TIME以上継続したときに呼ばれる.
         */
        public void onScrollStop();
    }

}
