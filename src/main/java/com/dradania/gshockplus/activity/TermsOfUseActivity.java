/*
 * Shows the EULA from a raw HTML resource in a ScrollWebView and keeps the agree button disabled
 * until the text has been read. Reaching the scroll end enables the button, and so does confirming
 * or dismissing the "check full text" dialog. That dialog appears when scrolling stops before the
 * button is enabled, or on every fifth tap of the disabled button. Tapping the enabled button
 * saves the mandatory privacy setting through the GATT service, then starts the application and
 * finishes on success.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.IOnResultCallback;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.ScrollWebView;

public class TermsOfUseActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {
	private static final int DIALOG_NUMBER_CHECK_FULL_TEXT = 1;
	private static final int REQUEST_CODE_PRIVACY_NOTICE = 1;
	private ScrollWebView mWebView;
	private Button mAgreeButton;
	/**
	 * Drives both the button's appearance and its click behaviour, and is changed only through
	 * setAgreeButtonEnabled.
	 */
	private boolean mIsAgreeButtonEnabled = false;
	private boolean mAgreeButtonClicked = false;
	
	public TermsOfUseActivity() {
		super(ScreenType.TERMS_OF_USE, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		{
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		}

		setContentView(R.layout.activity_terms_of_use);
		mWebView = (ScrollWebView) findViewById(R.id.webview);
		mAgreeButton = (Button) findViewById(R.id.button_agree);

		mWebView.setOnScrollListener(new ScrollWebView.OnScrollListener() {
			@Override
			public void onScrollStop() {
				if (!mIsAgreeButtonEnabled) {
					showCheckFullTextDialog();
				}
			}

			@Override
			public void onScrollEnd() {
				setAgreeButtonEnabled(true);
			}
		});
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.loadResRawHtml(R.raw.eula);
		mAgreeButton.setOnClickListener(new View.OnClickListener() {
			// Counts taps per listener, so the dialog appears on taps 5, 10, 15 and so on.
			private int mClickCount = 0;
			@Override
			public void onClick(View v) {
				if (mIsAgreeButtonEnabled) {
					mAgreeButtonClicked = true;
					onClickAgreeButton();
				} else {
					mClickCount++;
					if (mClickCount % 5 == 0) {
						showCheckFullTextDialog();
					}
				}
			}
		});
		
		// mAgreeButtonClicked is false on a new instance, so the button starts disabled.
		setAgreeButtonEnabled(mAgreeButtonClicked);
	}

	@Override
	public void onClickPositiveButton(int requestCode) {
		switch (requestCode) {
		case DIALOG_NUMBER_CHECK_FULL_TEXT:
			setAgreeButtonEnabled(true);
			break;
		}
	}

	@Override
	public void onDismiss(int requestCode) {
		switch (requestCode) {
		case DIALOG_NUMBER_CHECK_FULL_TEXT:
			setAgreeButtonEnabled(true);
			break;
		}
	}

	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Clearing the client stops later page finishes from repeating this step, so
			// checkFitInPage is scheduled once, 100 ms after the first page load.
			mWebView.setWebViewClient(null);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mWebView.checkFitInPage();
				}
			}, 100);
		}
	};

	private void showCheckFullTextDialog() {
		showDialog(R.string.please_check_the_full_text, false, DIALOG_NUMBER_CHECK_FULL_TEXT);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK for the privacy notice request closes the screen, and other results are
		// ignored.
		if (requestCode == REQUEST_CODE_PRIVACY_NOTICE && resultCode == RESULT_OK) {
			finish();
		}
	}

	private void setAgreeButtonEnabled(boolean enabled) {
		mIsAgreeButtonEnabled = enabled;
		if (enabled) {
			mAgreeButton.setBackgroundResource(R.drawable.buttion_set_watch_background);
			mAgreeButton.setText(R.string.agree_to_all_and_continue);
		} else {
			mAgreeButton.setBackgroundResource(R.color.normal_button_disabled);
			mAgreeButton.setText(R.string.please_check_the_full_text);
		}
	}

	private void onClickAgreeButton() {
		GattClientService service = getGattClientService();
		// Without the service, the tap does nothing and no progress is shown.
		if (service == null) {
			return;
		}
		
		showProgress(true);
		PrivacySettings.Settings settings = new PrivacySettings.Settings();
		settings.mMandatory = true;
		PrivacySettings.setSettings(service, settings, new IOnResultCallback() {
			@Override
			public void onResult(boolean success) {
				showProgress(false);
				// On failure the progress indicator is hidden and the screen stays open, with the
				// button still enabled for another try.
				if (success) {
					setResult(RESULT_OK, null);
					startApplication();
					finish();
				}
			}
		});
	}
}
