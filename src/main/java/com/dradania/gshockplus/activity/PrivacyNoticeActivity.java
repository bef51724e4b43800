/*
 * Shows the privacy notice in a scrolling web view and collects one required consent and two
 * optional ones before saving them. The checkboxes start from the stored settings but stay locked
 * until the end of the text is reached, either by scrolling there or by confirming or closing the
 * "check the full text" dialog; both routes go through onWebViewScrollEnd. The "all agree" box and
 * the three single boxes update each other, with a flag that stops the computed "all agree" value
 * from being copied back onto the others. The agree button only acts once the end is reached and
 * the required box is ticked; it then saves the choices through the GATT client service and either
 * goes back or starts the application.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.IOnResultCallback;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.ScrollWebView;

/**
 * Implements both dialog callbacks so the full-text prompt reports back here, matched by its
 * request id.
 */
public class PrivacyNoticeActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

    /**
     * Intent extra; when true, a successful save goes back through onBackPressed instead of
     * starting the application and finishing.
     */
    public static final String EXTRA_BACK_FRAGMENT_AFTER_SETTING = "back_fragment_after_setting";
    private static final int DIALOG_NUMBER_CHECK_FULL_TEXT = 1;

    private ScrollWebView mWebView;
    private CheckBox mAllAgreeCheckBox;
    private CheckBox mMandatoryCheckBox;
    private CheckBox mOptionGoogleAnalyticsCheckBox;
    private CheckBox mOptionAdobeAnalyticsCheckBox;
    private Button mAgreeButton;

    private boolean mIsBackFragmentAfterSetting;
    /**
     * Taken from the stored required consent; when already given, the required and "all agree"
     * boxes are never enabled here, so that consent cannot be withdrawn on this screen.
     */
    private boolean mIsFixedMandatory;
    /**
     * True only while updateAllAgreeChecked writes the "all agree" box, so that box's listener
     * does not copy the computed value onto the single boxes.
     */
    private boolean mIsDisableAllAgreeUpdate = false;
    /**
     * Set once by onWebViewScrollEnd and never reset; it gates both the checkboxes and the agree
     * button.
     */
    private boolean mIsScrollEnd = false;
    /**
     * Result of updateAgreeButtonEnabled; the button stays clickable and this flag decides what a
     * click does.
     */
    private boolean mIsAgreeButtonEnabled = false;

    public PrivacyNoticeActivity() {
        super(ScreenType.PRIVACY_NOTICE, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_notice);

        Intent intent = getIntent();
        // A missing intent counts as false.
        mIsBackFragmentAfterSetting = intent != null && intent.getBooleanExtra(EXTRA_BACK_FRAGMENT_AFTER_SETTING, false);

        // Bind views.
        mWebView = (ScrollWebView) findViewById(R.id.webview);
        mAllAgreeCheckBox = (CheckBox) findViewById(R.id.checkbox_all_agree);
        mMandatoryCheckBox = (CheckBox) findViewById(R.id.checkbox_mandatory);
        mOptionGoogleAnalyticsCheckBox = (CheckBox) findViewById(R.id.checkbox_option_google_analytics);
        mOptionAdobeAnalyticsCheckBox = (CheckBox) findViewById(R.id.checkbox_option_adobe_analytics);
        mAgreeButton = (Button) findViewById(R.id.button_agree);

        // [WebView]
        mWebView.setOnScrollListener(new ScrollWebView.OnScrollListener() {
            @Override
            public void onScrollEnd() {
                onWebViewScrollEnd();
            }

            @Override
            public void onScrollStop() {
                // If the scrolling not reaches at the end of WebView. We should show a advise for user, in order to proceed all text.
                if (mIsScrollEnd) {
                    return;
                }
                showCheckFullTextDialog();
            }
        });
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadResRawHtml(R.raw.privacy_notice);

        // [Others]
        PrivacySettings.Settings settings = PrivacySettings.getSettings(this);
        mIsFixedMandatory = settings.mMandatory;
        // Ticked only when all three stored values are true; for example required and Google
        // ticked but Adobe not gives an unticked "all agree".
        mAllAgreeCheckBox.setChecked(settings.mMandatory && settings.mOptionGoogleAnalytics && settings.mOptionAdobeAnalytics);
        mMandatoryCheckBox.setChecked(settings.mMandatory);
        mOptionGoogleAnalyticsCheckBox.setChecked(settings.mOptionGoogleAnalytics);
        mOptionAdobeAnalyticsCheckBox.setChecked(settings.mOptionAdobeAnalytics);

        // All boxes stay locked until onWebViewScrollEnd unlocks them.
        mAllAgreeCheckBox.setEnabled(false);
        mMandatoryCheckBox.setEnabled(false);
        mOptionGoogleAnalyticsCheckBox.setEnabled(false);
        mOptionAdobeAnalyticsCheckBox.setEnabled(false);

        // Setting the single boxes below fires their listeners, which call updateAllAgreeChecked;
        // its flag makes this listener return early, so there is no loop.
        mAllAgreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mIsDisableAllAgreeUpdate) {
                    return;
                }
                // Apply for non-mandatory mode
                if (!mIsFixedMandatory) {
                    // With the required consent fixed, the required box keeps its ticked state
                    // whatever "all agree" does.
                    mMandatoryCheckBox.setChecked(isChecked);
                }
                mOptionGoogleAnalyticsCheckBox.setChecked(isChecked);
                mOptionAdobeAnalyticsCheckBox.setChecked(isChecked);
            }
        });

        mMandatoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The required box also drives the agree button, since the button needs it ticked.
                updateAllAgreeChecked();
                updateAgreeButtonEnabled();
            }
        });

        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAllAgreeChecked();
            }
        };
        mOptionGoogleAnalyticsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        mOptionAdobeAnalyticsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        mAgreeButton.setOnClickListener(new View.OnClickListener() {
            // Held by this listener instance, so the count survives between clicks but not a new
            // activity.
            private int mClickCount = 0;

            @Override
            public void onClick(View view) {
                // When the button is enabled, call ok button click method.
                if (mIsAgreeButtonEnabled) {
                    onClickAgreeButton();
                } else {
                    // The case that the button is not enabled
                    if (mIsScrollEnd) {
                        return;
                    }

                    mClickCount++;
                    // On every fifth click, advise the user to read the full text.
                    if (mClickCount % 5 != 0) {
                        return;
                    }
                    showCheckFullTextDialog();
                }
            }
        });

        updateAgreeButtonEnabled();
        // The button keeps this prompt text until onWebViewScrollEnd replaces it with OK;
        // updateAgreeButtonEnabled only changes the background.
        mAgreeButton.setText(R.string.please_check_the_full_text);
    }

    @Override
    public void onClickPositiveButton(int requestId) {
        // Confirming the prompt counts as reaching the end, the same as scrolling there.
        switch (requestId) {
            case DIALOG_NUMBER_CHECK_FULL_TEXT:
                onWebViewScrollEnd();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(int requestId) {
        // Closing the prompt unlocks the form too, so the text end is reached whichever way the
        // dialog goes.
        switch (requestId) {
            case DIALOG_NUMBER_CHECK_FULL_TEXT:
                onWebViewScrollEnd();
                break;
            default:
                break;
        }
    }

    private void showCheckFullTextDialog() {
        showDialog(R.string.please_check_the_full_text, false, DIALOG_NUMBER_CHECK_FULL_TEXT);
    }

    /**
     * Can run more than once, from scrolling and from the dialog; repeats set the same state
     * again.
     */
    private void onWebViewScrollEnd() {
        mIsScrollEnd = true;
        if (!mIsFixedMandatory) {
            mAllAgreeCheckBox.setEnabled(true);
            mMandatoryCheckBox.setEnabled(true);
        }
        mOptionGoogleAnalyticsCheckBox.setEnabled(true);
        mOptionAdobeAnalyticsCheckBox.setEnabled(true);
        mAgreeButton.setText(R.string.ok);
        updateAgreeButtonEnabled();
    }

    private void updateAllAgreeChecked() {
        // setChecked calls the listener at once when the value changes, so the flag must be set
        // before and cleared after.
        mIsDisableAllAgreeUpdate = true;
        mAllAgreeCheckBox.setChecked(mMandatoryCheckBox.isChecked() &&
                mOptionGoogleAnalyticsCheckBox.isChecked() &&
                mOptionAdobeAnalyticsCheckBox.isChecked());
        mIsDisableAllAgreeUpdate = false;
    }

    private void updateAgreeButtonEnabled() {
        // Both conditions are needed; for example a ticked required box before the end is reached
        // still gives a disabled button.
        mIsAgreeButtonEnabled = mIsScrollEnd && mMandatoryCheckBox.isChecked();
        if (mIsAgreeButtonEnabled) {
            mAgreeButton.setBackgroundResource(R.drawable.buttion_set_watch_background);
        } else {
            mAgreeButton.setBackgroundResource(R.color.normal_button_disabled);
        }
    }

    private void onClickAgreeButton() {
        GattClientService gattClientService = getGattClientService();
        // Without the service the click does nothing and no progress is shown.
        if (gattClientService == null) {
            return;
        }
        showProgress(true);

        // Built from the current box states, not from the stored settings.
        PrivacySettings.Settings settings = new PrivacySettings.Settings();
        settings.mMandatory = mMandatoryCheckBox.isChecked();
        settings.mOptionGoogleAnalytics = mOptionGoogleAnalyticsCheckBox.isChecked();
        settings.mOptionAdobeAnalytics = mOptionAdobeAnalyticsCheckBox.isChecked();
        PrivacySettings.setSettings(gattClientService, settings, new IOnResultCallback() {
            @Override
            public void onResult(boolean success) {
                showProgress(false);
                // On failure the progress is hidden and the screen stays, so the user can press
                // the button again.
                if (!success) {
                    return;
                }
                setResult(RESULT_OK, null);
                if (mIsBackFragmentAfterSetting) {
                    onBackPressed();
                } else {
                    startApplication();
                    finish();
                }
            }
        });
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Removing the client after the first load stops later page loads from running the
            // check again.
            mWebView.setWebViewClient(null);

            // This Handler uses the looper of the thread calling onPageFinished, which for
            // WebViewClient callbacks is the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Check whether WebView is need scroller.
                    mWebView.checkFitInPage();
                }
            }, 100);
        }
    };

}
