/*
 * Shows the open-source licence menu, where two buttons share one click listener that switches on
 * the view id. Both buttons open LicenseActivity, and they differ only in the intent action
 * string: one for the Apache licence and one for the JSON licence.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

/**
 * オープンソースライセンス画面
 */
public class AboutLicensesActivity extends GshockplusActivityBase {

    /**
     * コンストラクタ
     */
    public AboutLicensesActivity() {
        // Hands the LICENSES screen type and the KEEP activity type to the base class.
        super(ScreenType.LICENSES, ActivityType.KEEP);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_licenses);

        // ボタン参照
        findViewById(R.id.button_show_apache_license).setOnClickListener(
            mOnClickListener);
        findViewById(R.id.button_show_json_license).setOnClickListener(
            mOnClickListener);
    }

    /**
     * Apacheライセンス画面を表示
     */
    private void startApacheLicenseActivity() {
        final Intent intent = new Intent(this, LicenseActivity.class);
        // The intent carries no extras, so this action string is all that separates the request
        // from the JSON one below.
        intent.setAction("com.dradania.gshockplus.activity.action.SHOW_APACHE");
        startActivityUnMultiple(intent);
    }

    /**
     * JSONライセンス画面を表示
     */
    private void startJsonLicenseActivity() {
        final Intent intent = new Intent(this, LicenseActivity.class);
        intent.setAction("com.dradania.gshockplus.activity.action.SHOW_JSON");
        startActivityUnMultiple(intent);
    }

    /**
     * イベントリスナ
     */
    private final View.OnClickListener mOnClickListener =
        new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ids other than the two licence buttons reach the default branch and are ignored.
                switch (v.getId()) {
                case R.id.button_show_apache_license:
                    startApacheLicenseActivity();
                    break;
                case R.id.button_show_json_license:
                    startJsonLicenseActivity();
                    break;
                default:
                    break;
                }
            }
        };
}
