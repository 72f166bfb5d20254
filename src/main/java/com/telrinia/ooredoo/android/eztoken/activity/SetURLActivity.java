/*
 * Shows one text field preloaded with AppData's gateway URL. The save handler checks and stores
 * the edited value. Both save and back close the screen with the same slide-out animation.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;

/**
 * Edits the gateway URL kept in AppData. Settings re-reads it when it regains focus.
 */
public class SetURLActivity extends SuperActivity {

	private EditText urlInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentWindowTitle = getString(R.string.settings_gateway_title);
		hasActionBar = true;
		EditActionEnabled = false;
		hasBackButtonEnabled = true;
		menuButtonEnabled = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_url_layout);
		setStatusBarColor(findViewById(R.id.statusBarBackground), R.color.statusbar);

		urlInput = (EditText) findViewById(R.id.gatewayUrlInput);
		urlInput.setText(AppData.getInstance(this).getGatewayURL());
	}

	/**
	 * Saves a valid http(s) URL and closes; anything else gets the invalid-URL alert.
	 */
	public void saveGatewayURL(View v) {
		// Trimming keeps stray surrounding spaces from failing the pattern or being stored.
		String url = urlInput.getText().toString().trim();
		if (!Patterns.WEB_URL.matcher(url).matches() || !url.matches("(?i)https?://.+")) {
			showAlert(ALERT_INVALID_GATEWAY_URL, this);
			return;
		}
		// Committed synchronously before the screen closes, so the value is stored once finish
		// runs.
		AppData.getInstance(this).setGatewayURL(url);
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
