/*
 * Shows one of two bundled license texts, chosen by the action of the intent that started the
 * screen. It sets the matching title and screen type, then loads the text from the app's assets
 * into the text view.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GshockplusUtil;

public class LicenseActivity extends GshockplusActivityBase {

	static final String
		ACTION_SHOW_APACHE = "com.dradania.gshockplus.activity.action.SHOW_APACHE",
		ACTION_SHOW_JSON = "com.dradania.gshockplus.activity.action.SHOW_JSON";

	public LicenseActivity() {
		// NO_DATA is only the starting screen type; onCreate replaces it with the specific license
		// type once the action is known.
		super(ScreenType.NO_DATA, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_license);

		final String action = getIntent().getAction();

		if (ACTION_SHOW_APACHE.equals(action)) {
			setTitle(R.string.apache_license);
			setScreenType(ScreenType.LICENSE_APACHE);
			setLicenseText("Texts/APACHE_LICENSE-2.0.txt");
		} else if (ACTION_SHOW_JSON.equals(action)) {
			setTitle(R.string.json_license);
			setScreenType(ScreenType.LICENSE_JSON);
			setLicenseText("Texts/JSON_LICENSE.txt");
		} else {
			// A missing or unknown action closes the screen without loading any text. The
			// constant's equals() handles a null action without throwing.
			finish();
		}
	}

	private void setLicenseText(String assetsPath) {
		((TextView)findViewById(R.id.text_license))
			.setText(GshockplusUtil.getAssetsText(this, assetsPath));
	}
}
