/*
 * Shows one linked SNS account and lets the user delete it after confirmation. The caller passes
 * the SNS type and the account name as extras. On the dialog's positive button the screen sets
 * RESULT_OK, removes the account through the application's database helper and closes.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.view.AlertDialogFragment;

public class SnsAccountActivity extends GshockplusActivityBase implements
		AlertDialogFragment.ICallback {

	public static final String EXTRA_TYPE = "sns_type";
	public static final String EXTRA_ACCOUNT_NAME = "account_name";
	private SnsType mType;
	private String mAccountName;

	public enum SnsType {
		TYPE_TWITTER,
		TYPE_FACEBOOK
	}

	public SnsAccountActivity() {
		super(ScreenType.SNS_ACCOUNT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_account);
		Bundle extras = getIntent().getExtras();
		// The type extra comes back as a Serializable and is cast to SnsType.
		mType = (SnsType)extras.get(EXTRA_TYPE);
		mAccountName = extras.getString(EXTRA_ACCOUNT_NAME);
		((TextView)findViewById(R.id.text_account_name)).setText(mAccountName);
		((Button)findViewById(R.id.button_delete_account)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showComfirmDailog(R.string.delete_account_message);
			}
		});
	}

    private void showComfirmDailog(int messageId) {
    	showDialog(messageId, true, 0);
    }

	@Override
	public void onClickPositiveButton(int dialogNumber) {
		setResult(RESULT_OK, null);
		deleteAccount();
		finish();
	}

	private void deleteAccount() {
		String columnName = null;
		// Each type selects its account column, and the stored name selects the entry to delete.
		// columnName stays null only for a type with no case.
		switch (mType) {
		case TYPE_FACEBOOK:
			columnName = "facebook_account";
			break;
		case TYPE_TWITTER:
			columnName = "twitter_account";
			break;
		}
		if (columnName != null) {
			GshockplusApplication application = (GshockplusApplication)getApplication();
			application.getDBHelper().deleteSnsAccount(columnName, mAccountName);
		}
	}

}
