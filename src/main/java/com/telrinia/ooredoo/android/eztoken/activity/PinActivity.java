/*
 * Collects a PIN, hashes it with SHA-256 and Base64, and passes the hash under the extra key to
 * the next step, chosen by the navigatedFrom and navigatingTo values from the launching intent. A
 * launch from the push notification (navigatedFrom 1) goes forward to ProcessingActivity with the
 * push data. Launches from 3 or 5 hand the hash back as an activity result. navigatingTo 4 or 1
 * returns the hash together with the transaction fields for AuthorizationActivity. The keyboard's
 * Done action and the OK button both call onPinEntered, and an empty PIN only raises a dialog.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.receiver.EzPushService;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;

import java.security.MessageDigest;

public class PinActivity extends SuperActivity {

    private static final String AUTHORIZATION_URL = "/ezwsrest/rest/engine/auth/tx/secapproval";
    private static final String PULL_DETAIL_URL = "/ezwsrest/rest/engine/auth/tx/secpulldetail";

	private String pushMessage = null;

	/**
	 * All routing and transaction fields come from the launching intent's extras; -1 and null mean
	 * the value was not supplied.
	 */
	private int auth_action_type = -1;
    private int navigatedFrom = -1;
    private int navigatingTo = -1;
    private boolean isOffline = false;

    private String uid = null;
	private String gid = null;
    private String txref = null;
	private String[] txValues = null;
	private int txStatus = -1;

    /**
     * Holds the empty-PIN dialog while it is open and is set back to null when that dialog is
     * dismissed.
     */
    private Dialog builder;
	private String gatewayURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {

		// These base-class fields are set before super.onCreate, so they hold this screen's
		// settings while it runs.
		hasActionBar = true;
		EditActionEnabled = true;
		menuButtonEnabled = false;
		hasBackButtonEnabled = true;

		currentWindowTitle = getString(R.string.pin_label);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.enter_pin);

		this.setStatusBarColor(findViewById(R.id.statusBarBackground), R.color.statusbar, false);
		// On API level 19 and below, the status bar view gets a bottom margin of twice its height,
		// so a 24-pixel height gives a 48-pixel margin.
		if (Build.VERSION.SDK_INT <= 19){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.statusBarBackground)
					.getLayoutParams();
			lp.bottomMargin = lp.height*2;
			findViewById(R.id.statusBarBackground).setLayoutParams(lp);
		}

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // Raw push payload; only the notification route forwards it, as the QR data for
                // ProcessingActivity.
                pushMessage = bundle.getString("com.parse.Data");

				auth_action_type = bundle.getInt("auth_action_type", -1);
				navigatedFrom = bundle.getInt("navigatedFrom", -1);
                navigatingTo = bundle.getInt("navigatingTo", -1);
				// getBoolean returns false when the key is missing.
				isOffline = bundle.getBoolean("isOffline");
				uid = bundle.getString("uid", null);
				gid = bundle.getString("gid", null);
                txref = bundle.getString("txref", null);
				txValues = bundle.getStringArray("txValues");
				txStatus = bundle.getInt("txStatus", -1);
                gatewayURL = bundle.getString("gatewayURL", null);

			}
		}

		final EditText pTxt = (EditText) findViewById(R.id.pinEntryTxt);
		// Only the Done action submits; other actions return false and keep their default
		// handling.
		pTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String pin = pTxt.getText().toString().trim();
					onPinEntered(pin);
					handled = true;
				}
				return handled;
			}
		});

		Button okBtn = (Button) findViewById(R.id.okBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String pin = pTxt.getText().toString().trim();
                onPinEntered(pin);
            }
        });

		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();

                // From the notification no result is set. From 2, 3, 4 or 5 the caller gets
                // RESULT_CANCELED. Other values leave the screen open.
                if (navigatedFrom == 1) {
                    finish();
                } else if (navigatedFrom == 2 || navigatedFrom == 3 || navigatedFrom == 4 || navigatedFrom == 5) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

            }
        });

        // When opened from the notification, the screen clears that notification by the id it
        // shares with EzPushService.
        if (navigatedFrom == 1) {// from notification
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(EzPushService.PUSH_NOTIFICATION_ID);
        }
    }

    /**
     * Routes a trimmed PIN. The branches are tried in the order navigatedFrom 1, 3, 5, then
     * navigatingTo 4 or 1, so navigatedFrom wins when both match. When none matches, the hash is
     * computed and the screen stays open.
     */
    private void onPinEntered(String pin) {

        hideKeyboard();

        // Because the PIN was trimmed, a PIN of only spaces also counts as empty and shows this
        // dialog instead of being hashed.
        if (pin.length() <= 0) {
			builder = new Dialog(this,R.style.MyDialogTheme);
            View container = LayoutInflater.from(this).inflate(R.layout.dlog_generic,null);

            builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            builder.setContentView(container);

            TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
            TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

            titleTxt.setTypeface(mCodaTypeface);
            msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

            titleTxt.setText(R.string.alert_pin_entry_empty_title);
            msgTxt.setText(R.string.alert_pin_entry_empty_msg);
            msgTxt.setGravity(Gravity.CENTER);

			btnNegative.setVisibility(View.GONE);

			btnPositive.setText(R.string.btn_ok);
			btnPositive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    builder.cancel();
                    builder = null;
                }
            });


			builder.show();

        } else {
            // Only this hash, never the typed PIN, leaves this screen.
            String s = makeHash(pin.getBytes());
            if (navigatedFrom == 1) {// qr push notification
                // Forward route: ProcessingActivity replaces this screen and receives the push
                // data, the gateway URL and the hash.
                Intent intent = new Intent(PinActivity.this, ProcessingActivity.class);
                intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_PULL);
                intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, pushMessage);
				intent.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                intent.putExtra("extra", s);
                intent.putExtra("auth_action_type", auth_action_type);
                intent.putExtra("isFromPINScreen", true);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else if (navigatedFrom == 3) {
                // This intent never starts HomeActivity; it only carries the hash and ids back as
                // the caller's result.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("extra", s);
                intent.putExtra("uid", uid);
                intent.putExtra("gid", gid);
                intent.putExtra("isFromPINScreen", true);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            } else if (navigatedFrom == 5) {
                final String _pin = s;
                // This is called from a UI event, so it runs at once, and the processing dialog
                // stays up during the 500 ms delay below before the result is returned.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showProcessingDialog(getString(R.string.set_pin_process_title),
                                getString(R.string.unset_pin_process_message));
                    }
                });

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent _intent = new Intent();
						_intent.putExtra("extra", _pin);
						_intent.putExtra("isFromPINScreen", true);
						setResult(RESULT_OK, _intent);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					}
				}, 500);
			} else if (navigatingTo == 4 || navigatingTo == 1) {// authorisation
                // The static flag on AuthorizationActivity is set before returning, and
                // auth_action_type is always sent as 1, whatever value arrived.
                AuthorizationActivity.isFromAuth = true;
                Intent intent = new Intent(this, AuthorizationActivity.class);
                intent.putExtra("extra", s);
				intent.putExtra("auth_action_type", 1);
				intent.putExtra("isFromPINScreen", true);
				intent.putExtra("isOffline", isOffline);
				intent.putExtra("txValues", txValues);
				intent.putExtra("txref", txref);
				intent.putExtra("uid", uid);
				intent.putExtra("gid", gid);
				intent.putExtra("txStatus", txStatus);
				intent.putExtra("gatewayURL", gatewayURL);
                // The transaction fields received at launch are passed back unchanged along with
                // the hash.
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }



	}

    /**
     * Hides the soft keyboard only when an input method is active and some view has focus, using
     * that view's window token.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusView = getCurrentFocus();
        if (mgr != null && mgr.isActive() && currentFocusView != null) {
            mgr.hideSoftInputFromWindow(currentFocusView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * SHA-256 yields a 32-byte digest, which is returned as Base64 text. If the digest algorithm
     * cannot be obtained, the raw input bytes are Base64-encoded instead.
     */
    private String makeHash(byte[] b) {

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
            return new String(Base64.encode(b));
		}
		md.reset();
        return new String(Base64.encode(md.digest(b)));

    }
}
