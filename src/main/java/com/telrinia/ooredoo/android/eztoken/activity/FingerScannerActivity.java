/*
 * Lets the user turn fingerprint unlock on or off through the Samsung Pass fingerprint SDK, and
 * stores the choice as the finger-scanner flag in the AppData singleton. onCreate reads the mode
 * extras. In disable mode it starts fingerprint identification, and in set mode it opens the setup
 * dialog. Identification reports back through identifyListener, which opens the disable result
 * dialog; the OK button on a failed result starts identification again. In the setup dialog the
 * user can skip, go straight to HomeActivity, or register a finger through the SDK, whose listener
 * then enables the flag and opens HomeActivity.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

public class FingerScannerActivity extends SuperActivity{

	/**
	 * Extra keys: onCreate reads the scan mode from TILT_MODE and the kind of caller from
	 * ACTION_MODE.
	 */
	public static final String ACTION_MODE = "action_mode";
    public static final String TILT_MODE = "tilt_mode";
    public static final String AUTH_MODE = "auth_mode";
    public static final String AUTH_MESSAGE = "auth_msg";
    public static final String AUTH_STATUS = "auth_status";
	
	public static final int SET_MODE = 0;
	public static final int CHANGE_MODE = 1;
	public static final int DISABLE_MODE = 2;
    public static final int MENU_ACTION = 3;
    public static final int ACTIVATION_ACTION = 4;
    public static final int AUTHORIZE_MODE = 5;
	
	private TextView fingerScanNoticeTxt;
	/**
	 * Both default to 0, and Bundle.getInt also returns 0 for a missing key, so a launch without
	 * these extras behaves as SET_MODE.
	 */
	private int scanMode = 0;
	private int actionMode = 0;
    private int authStatus = 0;
    private String authMsg;
	
	private SpassFingerprint mSpassFingerprint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base-class fields are assigned before super.onCreate, so they already hold this
		// screen's title and action-bar settings while it runs.
		currentWindowTitle = getString(R.string.fingerscanner_title);
    	hasActionBar = true;
    	EditActionEnabled = false;
    	menuButtonEnabled = false;
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				scanMode = bundle.getInt(TILT_MODE);
                actionMode = bundle.getInt(ACTION_MODE);
                authMsg = bundle.getString(AUTH_MESSAGE);
                authStatus = bundle.getInt(AUTH_STATUS);
			}
		}
		setContentView(R.layout.activity_finger_scanner);
		// Created after setContentView and before any identify call or dialog below, all of which
		// go through this instance.
		mSpassFingerprint = new SpassFingerprint(this);

		
		fingerScanNoticeTxt = (TextView)findViewById(R.id.fingerscannoticeTxt);
		// Read once here; the set-mode dialog uses it to pick its message and to decide whether OK
		// registers a finger or goes home.
		boolean hasRegisteredFinger = mSpassFingerprint.hasRegisteredFinger();
		
		// Only DISABLE_MODE and SET_MODE act here; with CHANGE_MODE the screen shows just its
		// layout.
		if(scanMode == DISABLE_MODE){
			super.updateWindowTitle(getString(R.string.disable_finger_scan_confirm_title));
			fingerScanNoticeTxt.setText(getString(R.string.disable_finger_scan_alert_message));
			handleDisableScanAction();
		}
		
		if(scanMode == SET_MODE){
			showAlertDialog(hasRegisteredFinger, scanMode);
		}
	}
	
	/**
	 * Starts an SDK identify session that reports to identifyListener. If the SDK refuses to
	 * start, the disable failure dialog opens at once, and its OK button calls this method again,
	 * so the user can retry until a scan succeeds.
	 */
	private void handleDisableScanAction() {
		try{
			mSpassFingerprint.startIdentify(identifyListener);
		} catch(SpassInvalidStateException e){
			showAlertDialog(false, DISABLE_MODE);
		} catch(IllegalStateException e){
			showAlertDialog(false, DISABLE_MODE);
		}
	}
	
	/**
	 * Builds and shows a non-cancelable dialog for the given mode. Only SET_MODE and DISABLE_MODE
	 * add content and buttons, so the button inside is the way out of either.
	 */
	private void showAlertDialog(final boolean hasRegisteredFinger, final int mode){


		final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		final AppData instance = AppData.getInstance(this);
		
		if(mode == FingerScannerActivity.SET_MODE){
			View container = LayoutInflater.from(this).inflate(R.layout.fingerscanner_dialog_layout,null);
			
			TextView fingerTitleTxt = (TextView) container.findViewById(R.id.fingerTitleTxt);
			fingerTitleTxt.setTypeface(mCodaTypeface);
			
			TextView messageTxt = (TextView) container.findViewById(R.id.messageTxt);
			messageTxt.setTypeface(mCodaTypeface);
			messageTxt.setText(hasRegisteredFinger ? getString(R.string.fingerscanner_setup_msg) : getString(R.string.fingerscanner_not_setup_msg));
			
			final CheckBox cb = (CheckBox) container.findViewById(R.id.cbSkipFingerScan);
			// Writes the flag on every toggle as the inverse of the checkbox: a checked box means
			// skip, so the scanner is disabled.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					instance.setFingerScannerEnabled(!isChecked);
				}
			});
			// From the menu the skip option is hidden, so the checkbox stays unchecked and OK
			// always enables the scanner.
			if(actionMode == MENU_ACTION) {
				cb.setVisibility(View.GONE);
			}
			
			dialog.setContentView(container);
			dialog.setCancelable(false);

			Button btn = (Button)container.findViewById(R.id.dlgBtn);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Written again on OK, so the flag matches the final checkbox state even if
					// the box was never toggled.
					instance.setFingerScannerEnabled(!cb.isChecked());
					if(cb.isChecked()) {
						showAlert(ALERT_SET_FINGER_SCAN_LATER, FingerScannerActivity.this);
						dialog.cancel();
					} else {
						// With no enrolled finger, the SDK registration screen opens and
						// mRegisterListener takes over from there.
						if(!hasRegisteredFinger) {
							mSpassFingerprint.registerFinger(FingerScannerActivity.this, mRegisterListener);
							dialog.cancel();
						} else {
							dialog.cancel();
							Intent homeIntent = new Intent(FingerScannerActivity.this, HomeActivity.class);
							startActivity(homeIntent);
							finish();
						}
					}
					
				}
			});
		} else if(mode == DISABLE_MODE){

			View container = LayoutInflater.from(this).inflate(R.layout.dlog_generic,null);
			dialog.setContentView(container);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setCancelable(false);

			TextView tvTitle = (TextView)container.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView)container.findViewById(R.id.tvMessage);
			Button btnOk = (Button)container.findViewById(R.id.btnPositive);
			Button btnCancel = (Button)container.findViewById(R.id.btnNegative);

			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			btnCancel.setTypeface(mCodaTypeface);

			btnCancel.setVisibility(View.GONE);

			tvTitle.setText(R.string.disable_finger_scan_confirm_title);
			// Only a successful identify arrives here with true, and the flag is cleared as soon
			// as the dialog is built, before OK is pressed.
			if(hasRegisteredFinger){
				instance.setFingerScannerEnabled(false);
				tvMsg.setText(R.string.disable_finger_scan_confirm_message);
			}else{
				tvMsg.setText(R.string.disable_finger_scan_fail_message);
			}
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// On success the screen closes; on failure a new identify attempt starts.
					if(hasRegisteredFinger) {
						finish();
					} else {
						handleDisableScanAction();
					}
				}
			});
		}

		dialog.show();
		
	}
	
	/**
	 * Called when SDK finger registration ends: it enables the scanner flag, opens HomeActivity
	 * and closes this screen.
	 */
	private SpassFingerprint.RegisterListener mRegisterListener = new SpassFingerprint.RegisterListener() {
		
		@Override
		public void onFinished() {
			AppData.getInstance(FingerScannerActivity.this).setFingerScannerEnabled(true);
			Intent intent = new Intent(FingerScannerActivity.this,HomeActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Receives the results of identify sessions started by handleDisableScanAction; only
	 * onFinished acts.
	 */
	private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
		
		@Override
		public void onStarted() {
		}
		
		@Override
		public void onReady() {
		}
		
		@Override
		public void onFinished(int eventStatus) {
			try{
				try{
					// Serves as a probe: when it throws, the SDK holds no matched finger for this
					// result.
					mSpassFingerprint.getIdentifiedFingerprintIndex();
				} catch(IllegalStateException e){
					// A backup password leaves no finger index either; it goes on to the success
					// dialog below. Any other result gets this one failure dialog only.
					if(eventStatus != SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
						showAlertDialog(false, scanMode);
						return;
					}
				}
				// 0: fingerprint matched, 100: backup password accepted
				if(eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
					showAlertDialog(true,scanMode);
				} else if(eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
					showAlertDialog(true,scanMode);
				} else {
					showAlertDialog(false, scanMode);
				}
			}catch(Exception ex){

			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen only for menu launches; the key is still passed on to the base
        // class in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK && actionMode == MENU_ACTION) {
            finish();
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Maps an SDK event status to a readable label, so 8 returns STATUS_USER_CANCELLED. Every code
	 * not listed yields the failed label.
	 */
	private static String getEventStatusName(int eventStatus) {
		switch (eventStatus){
		case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
			return "STATUS_AUTHENTIFICATION_SUCCESS";
		case 4:
			return "STATUS_TIMEOUT";
		case 7:
			return "STATUS_SENSOR_ERROR";
		case 8:
			return "STATUS_USER_CANCELLED";
		case 12:
			return "STATUS_QUALITY_FAILED";
		case 13:
			return "STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE";
		case SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS:
			return "STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS";
		}
		return "STATUS_AUTHENTIFICATION_FAILED";
	}
}
