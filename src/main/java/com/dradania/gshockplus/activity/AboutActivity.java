/*
 * Builds the about screen: it shows the app version name and the summer-time data version, and
 * sends every click through one shared listener that switches on the view id. Two buttons open
 * licence screens, and taps on the version button are counted in a field that onResume clears. The
 * reload image starts FileUploader.uploadAsync behind a progress dialog; the callback hides the
 * dialog, logs a result code, refreshes the version text after an update and shows a result
 * dialog.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.airdata.FileUploader;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;

/**
 * アプリ情報画面
 */
public class AboutActivity extends GshockplusActivityBase {

    /** デフォルトダイアログ番号 */
    private static final int DEFAULT_DIALOG_NO = 0;

    /** バージョンクリックカウント */
    private int mVersionClickCount = 0;

    /**
     * コンストラクタ
     */
    public AboutActivity() {
        // Hands the ABOUT screen type and the KEEP activity type to the base class at
        // construction, before any lifecycle call runs.
        super(ScreenType.ABOUT, ActivityType.KEEP);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // ボタン参照
        findViewById(R.id.button_user_licence_agreement).setOnClickListener(
            mOnClickListener);
        findViewById(R.id.button_licenses).setOnClickListener(mOnClickListener);

        // バージョン表示
        String appliVersion = GshockplusUtil.getApplicationVersionName(this);
        Button buttonVersion = (Button) findViewById(R.id.button_version);
        buttonVersion.setOnClickListener(mOnClickListener);
        // A null version name is shown as an empty label instead of being passed to setText.
        buttonVersion.setText(appliVersion != null ? appliVersion : "");

        // サマータイムデータバージョン表示
        updateSummerTimeVersion();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The tap counter restarts from 0 on every return to this screen, so the five taps must
        // all happen in one visit; coming back from the CASIO menu also resets it.
        super.onResume();
        // 表示を戻ったとき
        mVersionClickCount = 0;
    }

    /**
     * サマータイムデータバージョン表示を更新
     */
    private void updateSummerTimeVersion() {
        // サマータイムデータバージョン表示
        GshockplusApplication appli = (GshockplusApplication) getApplication();
        // The version is read from the application-wide DST object on each call, so calling this
        // again after an update shows the new value; a null version shows as an empty string.
        final String version = appli.getDstVersion().getDisplayVersion();
        ((TextView) findViewById(R.id.text_summer_time_version))
            .setText(version != null ? version : "");

        // リロードボタンリスナーを設定
        findViewById(R.id.image_summer_time_reload).setOnClickListener(
            mOnClickListener);
    }

    /**
     * ユーザー使用許諾画面を表示
     */
    private void startUserLicenceAgreementActivity() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title",
            R.string.user_licence_agreement);
        // The extras give WebViewActivity the title string resource id, the raw EULA resource id
        // and the screen type.
        intent.putExtra("raw_res_id", R.raw.eula);
        intent.putExtra("screen_type",
            ScreenType.USER_LICENCE_AGREEMENT);
        startActivityUnMultiple(intent);
    }

    /**
     * オープンソースライセンス画面を表示
     */
    private void startAboutLicenseActivity() {
        Intent intent = new Intent(this, AboutLicensesActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * CASIOメニュー画面を表示
     */
    private void startCasioMenuActivity() {
        Intent intent = new Intent(this, CasioMenuActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * サマータイムデータを手動更新する
     */
    private void checkDstDataUpdate() {
        // ウェイトダイアログ表示
        showProgress(true);

        // 手動更新処理を実行
        final long downloadTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        // downloadTime is taken before the asynchronous call, so the log row records when the
        // request started, not when the callback arrived.
        FileUploader.uploadAsync(this, new FileUploader.IOnFileUploadedListener() {

            /*
             * (非 Javadoc)
             * @see com.dradania.gshockplus.airdata.FileUploader.
             * IOnFileUploadedListener
             * #onFileUploaded(com.dradania.gshockplus.airdata.FileUploader.Result)
             */
            @Override
            public void onFileUploaded(FileUploader.Result result) {
                // ウェイトダイアログ非表示
                showProgress(false);
                // ログ収集 (0:更新あり 1:更新なし 2:失敗)
                int resultType = 0;
                // Sets the log code: SUCCESS_UPDATE gives 0, SUCCESS_NO_UPDATE gives 1, and FAILED
                // or any other value gives 2.
                if (result == FileUploader.Result.SUCCESS_UPDATE) {
                    resultType = 0;
                } else if (result == FileUploader.Result.SUCCESS_NO_UPDATE) {
                    resultType = 1;
                } else {
                    resultType = 2;
                }
                GshockplusApplication appli =
                    (GshockplusApplication) getApplication();
                // Writes one log row per request with the request time, the result code and a
                // fixed 0 as the last argument.
                appli.getDBHelper().insertAirDataDownloadLog(downloadTime,
                    resultType, 0);

                // 結果メッセージを表示
                switch (result) {
                // Only a real update refreshes the shown version; the other results leave the text
                // as it was.
                case SUCCESS_UPDATE:
                    // バージョンを更新
                    updateSummerTimeVersion();

                    // 更新処理を実行したことを通知
                    final int successMessageId =
                        R.string.summer_time_data_update_message;
                    showDialog(successMessageId, false, DEFAULT_DIALOG_NO);
                    break;
                case SUCCESS_NO_UPDATE:
                    // 更新がないことを通知
                    final int messageId =
                        R.string.summer_time_data_latest_message;
                    showDialog(messageId, false, DEFAULT_DIALOG_NO);
                    break;
                case FAILED:
                    // データが取得できなかったことを通知
                    final int failedMessageId =
                        R.string.summer_time_data_failed_message;
                    showDialog(failedMessageId, false, DEFAULT_DIALOG_NO);
                    break;
                // A result other than the three named ones is still logged with code 2, but no
                // dialog is shown.
                default:
                    // 何もしない
                    break;
                }
            }
        });
    }

    /**
     * イベントリスナ
     */
    private final View.OnClickListener mOnClickListener =
        new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.button_user_licence_agreement:
                    startUserLicenceAgreementActivity();
                    break;
                case R.id.button_licenses:
                    startAboutLicenseActivity();
                    break;
                case R.id.button_version:
                    // The count only grows until onResume resets it, and the menu opens only when
                    // it equals exactly 5; for example, a sixth tap in the same visit does
                    // nothing.
                    mVersionClickCount++;
                    // 5回タップでCASIOメニュー表示
                    if (mVersionClickCount == 5) {
                        startCasioMenuActivity();
                    }
                    break;
                case R.id.image_summer_time_reload:
                    // Each tap starts a new update request, with its own progress dialog and its
                    // own log row.
                    checkDstDataUpdate();
                    break;
                default:
                    break;
                }
            }
        };
}
