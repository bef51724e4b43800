/*
 * Screen with a single OK button that turns off the mandatory privacy setting so the app can
 * start. The OK handler requires a GATT client service that is fully disconnected from the watch,
 * then sends the settings with mMandatory false and, on success, calls startApplication. Each
 * failure shows one error dialog, and both its OK button and its dismissal close the screen.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.IOnResultCallback;
import com.dradania.gshockplus.view.AlertDialogFragment;

/**
 * サービス停止画面のアクティビティ
 */
public class AlertStopServiceActivity extends GshockplusActivityBase implements
        AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

    private static final int DIALOG_NO_ERROR_DIALOG = 1;
    
    public AlertStopServiceActivity() {
        super(ScreenType.CHECK, ActivityType.KEEP);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_stop_service);
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickOkButton();
            }
        });
    }

    /**
     * OKボタンを押下したときの処理。
     */
    private void onClickOkButton()
    {
        GattClientService gattClientServiceInstance = getGattClientService();
        // With no service the tap is ignored and no message is shown.
        if (gattClientServiceInstance == null) {
            return;
        }
        // Any state other than DISCONNECTED, including one still connecting, is refused with a
        // request to disconnect.
        if (gattClientServiceInstance.getConnectionState()
                != GattClientService.ConnectionState.DISCONNECTED) {
            // 切断をユーザへ依頼
            showErrorMessage(R.string.please_disconnect_from_the_watch_and_try_again);
            return;
        }
        showProgress(true);
        // mMandatory を無効にした設定を送信する
        PrivacySettings.Settings settings = new PrivacySettings.Settings();
        // Only mMandatory is set explicitly; other fields keep whatever the Settings constructor
        // gives them.
        settings.mMandatory = false;
        PrivacySettings.setSettings(gattClientServiceInstance, settings, new IOnResultCallback() {
            @Override
            public void onResult(boolean result)
            {
                // Progress is hidden before either outcome so the dialog or next screen is not
                // covered by it.
                showProgress(false);
                if (result) {
                    startApplication();
                } else {
                    showErrorMessage(R.string.check_the_network_environment_and_try_again);
                }
            }
        });
    }
    
    /**
     * エラーメッセージダイアログを表示する。
     * 
     * @param errorMessageId エラーメッセージIDを渡す。
     */
    private void showErrorMessage(int errorMessageId)
    {
        // Two lines: the general initialization failure text, then the specific reason, joined
        // with the platform line separator.
        showDialog(getString(R.string.initialization_failed)
                + System.getProperty("line.separator")
                + getString(errorMessageId), false, DIALOG_NO_ERROR_DIALOG);
    }

    @Override
    public void onClickPositiveButton(int dialogNo)
    {
        switch (dialogNo) {
        case DIALOG_NO_ERROR_DIALOG:
            // 「OK」ボタン押下
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onDismiss(int dialogNo)
    {
        // Closing the error dialog by either route ends this activity, so every error ends this
        // screen.
        switch (dialogNo) {
        case DIALOG_NO_ERROR_DIALOG:
            // ダイアログClose
            finish();
            break;
        default:
            break;
        }
    }
}
