/*
 * Displays a bundled raw HTML resource in a ScrollWebView. The title string resource, the raw
 * resource id and the screen type all arrive as intent extras. The WebViewClient shows the
 * progress bar while the page loads and hides it when loading ends. On a load error it swaps the
 * web view for an error message.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.view.ScrollWebView;

public class WebViewActivity extends GshockplusActivityBase {

	/**
	 * Carries a string resource id, not text; onCreate resolves it with getString.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_RAW_RES_ID = "raw_res_id";
	public static final String EXTRA_SCREEN_TYPE = "screen_type";

	private ScreenType mScreenType = ScreenType.NO_DATA;

	private ScrollWebView mWebView;
	private ProgressBar mProgressBar;
	private TextView mErrorMsgView;

	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
		};

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
			// Detaching the client after the first finished load means later page starts, finishes
			// or errors no longer toggle the progress bar or the error view.
			mWebView.setWebViewClient(null);
		};

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mProgressBar.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			mErrorMsgView.setVisibility(View.VISIBLE);
		};
	};

	public WebViewActivity() {
		// NO_DATA is only the starting screen type; onCreate replaces it through setScreenType
		// with the type from the intent extra.
		super(ScreenType.NO_DATA, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		final Intent intent = getIntent();
		final String title = getString(intent.getIntExtra(EXTRA_TITLE, 0));
		final int rawResId = intent.getIntExtra(EXTRA_RAW_RES_ID, 0);
		mScreenType = (ScreenType) intent.getSerializableExtra(EXTRA_SCREEN_TYPE);

		if (title == null) {
			finish();
			return;
		}
		setTitle(title);
		setScreenType(mScreenType);

		mWebView = (ScrollWebView) findViewById(R.id.webview);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mErrorMsgView = (TextView) findViewById(R.id.text_err_msg);

		// The client is attached before loadResRawHtml so that the first onPageStarted reaches it
		// and the progress bar appears.
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.loadResRawHtml(rawResId);
	}
}
