/*
 * Lets the user pick an angle on a CirclePanel and then do one of three things: store it as the
 * app's tilt angle, check it against the stored angle before changing or disabling that setting,
 * or check it to finish an authorization. onCreate reads the launch extras into fields, labels the
 * capture button and, outside AUTHORIZE_MODE, shows an intro dialog. The button then sends the
 * panel's current angle to captureButtonPressed or to one of the two handleAuthorization
 * overloads, depending on tiltMode. Each check compares against AppData.getTiltAngle, keeps a
 * running failure count in AppData and locks the app once no attempts are left. Outcomes go back
 * to the caller through setResult.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.widgets.CirclePanel;

/**
 * tiltMode holds the launch mode for the whole screen. A successful CHANGE_MODE check rewrites it
 * to SET_MODE, so later button presses and back presses follow the set path.
 */
public class CircleActivity extends SuperActivity {
	
	/**
	 * Intent extra keys read in onCreate. TILT_MODE and ACTION_MODE carry the int constants below,
	 * AUTH_STATUS carries an int, and AUTH_MESSAGE and IS_OFFLINE carry strings.
	 */
	public static final String TILT_MODE = "tilt_mode";
	public static final String AUTH_MODE = "auth_mode";
	public static final String ACTION_MODE = "action_mode";
	public static final String AUTH_MESSAGE = "auth_msg";
	public static final String AUTH_STATUS = "auth_status";
	public static final String IS_OFFLINE = "isOffline";
	
	/**
	 * Values compared against tiltMode and actionMode. SET_MODE is 0, which is also what
	 * Bundle.getInt returns for a missing key, so a launch without TILT_MODE behaves as SET_MODE.
	 */
	public static final int SET_MODE = 0;
	public static final int CHANGE_MODE = 1;
	public static final int DISABLE_MODE = 2;
	public static final int MENU_ACTION = 3;
	public static final int ACTIVATION_ACTION = 4;
	public static final int AUTHORIZE_MODE = 5;
	/**
	 * getCurrentAngle is read on each button press or SET_MODE back press, and cleanUp is called
	 * before every finish() in this class.
	 */
	private CirclePanel drawView;
	
	/**
	 * Angle readout, handed to the panel through drawCircle.
	 */
	private TextView txt; 
	private Button captureBtn;
	private int tiltMode;
	/**
	 * Static copies of the authorization message and status. Only the successful online branch of
	 * the three-argument handleAuthorization writes them, and they keep their last values until
	 * written again.
	 */
	public static String _authMsg = null;
	public static int txStatus = 0;
	private int actionMode;
	/**
	 * Remaining attempts after the latest failed check. It lives in a field because the error
	 * dialog's OK listener reads it later to decide whether to finish.
	 */
	private int tiltAttemptsLeft;
	/**
	 * A status of 1 or 2 sets AuthorizationActivity.isFromAuth when the user backs out.
	 */
	private int authStatus;
	/**
	 * A non-empty isOffline makes a successful authorization return it under "extra" instead of
	 * the code or the auth data. When present, code is returned under "code".
	 */
	private String authMsg = null, isOffline = null, code = null;
	/**
	 * Becomes true once a CHANGE_MODE check succeeds, so the following SET_MODE save returns a
	 * plain RESULT_OK without marking the tilt as set before.
	 */
	private boolean isChangeOp = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base-class window title and action-bar flags are assigned before super.onCreate is
		// called.
		super.currentWindowTitle = getString(R.string.wave_title);
		super.hasActionBar = true;
		super.EditActionEnabled = false;
		super.onCreate(savedInstanceState);
		
		// Extras are optional. With no intent or bundle, the int fields stay 0 and the strings
		// stay null, which selects SET_MODE with no auth message.
		Intent intent = getIntent();
		Bundle bundle = null;		
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {					
				tiltMode = bundle.getInt(TILT_MODE);
				actionMode = bundle.getInt(ACTION_MODE);
				authMsg = bundle.getString(AUTH_MESSAGE);
				authStatus = bundle.getInt(AUTH_STATUS);
				isOffline = bundle.getString(IS_OFFLINE, null);
				code = bundle.getString("code");
			}			
		}
		
		setContentView(R.layout.activity_circle);
		
		txt = (TextView) findViewById(R.id.angleTxt);
		txt.setTypeface(mCodaTypeface);
		
		drawView = (CirclePanel) findViewById(R.id.drawing2panel);	
		drawView.drawCircle(txt);
		
		captureBtn = (Button) findViewById(R.id.setAngleBtn);
		// Only DISABLE, AUTHORIZE and CHANGE relabel the button, so SET_MODE keeps the layout's
		// text. DISABLE and CHANGE also retitle the window.
		if (tiltMode == DISABLE_MODE) {
			captureBtn.setText(getString(R.string.btn_disable));
			updateWindowTitle(getString(R.string.btn_disable), false, false);
		}
		else if (tiltMode == AUTHORIZE_MODE) {
			captureBtn.setText(getString(R.string.btn_ok));
		}
		else if (tiltMode == CHANGE_MODE) {
			updateWindowTitle(getString(R.string.change_tilt_title), false, false);
			captureBtn.setText(getString(R.string.change_tilt_title));
		}
		
		captureBtn.setTypeface(mCodaTypeface);
		captureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The angle is read when the button is pressed. In AUTHORIZE_MODE, whether an auth
				// message was passed decides the overload: without one, success returns the
				// offline value or code; with one, it returns the message and status.
				int angle = drawView.getCurrentAngle();
				if(tiltMode != AUTHORIZE_MODE){
					captureButtonPressed(angle);
				} else {
					if (authMsg == null) {
						handleAuthorization(angle);
					}
					else {
						handleAuthorization(angle, authStatus, authMsg);
					}
				} 
				
			}
		});
		
		// Authorization goes straight to the picker. Every other mode first shows the explanatory
		// dialog.
		if (tiltMode != AUTHORIZE_MODE)
			showAlertDialog(tiltMode);
	}
	
	/**
	 * SET_MODE gets an animated intro with a skip checkbox, and CHANGE and DISABLE get a
	 * one-button notice. In both cases the dialog is non-cancelable, so its button is the only way
	 * to close it.
	 */
	private void showAlertDialog(int mode) {
		final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
		Button btn;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		final AppData instance = AppData.getInstance(this);
		if (mode == SET_MODE) {
			View view = LayoutInflater.from(this).inflate(R.layout.tilt_dialog_layout, null);
			TextView tiltTitleTxt = (TextView) view.findViewById(R.id.tiltTitleTxt);
			tiltTitleTxt.setTypeface(mCodaTypeface);
			
			TextView tiltTxt = (TextView) view.findViewById(R.id.tiltTxt);
			tiltTxt.setTypeface(mCodaTypeface);
			
			ImageView img = (ImageView) view.findViewById(R.id.waveImg);
			// The wave animation comes from the image's background drawable and runs until the
			// dialog button is pressed.
			final AnimationDrawable waveAnim = (AnimationDrawable) img.getBackground();
			waveAnim.start();
			final CheckBox cb = (CheckBox) view.findViewById(R.id.cbSkipAlignment);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the box turns tilt off at once. Unchecking does not turn it back
					// on, and the button re-applies the disable if the box is still checked.
					if(isChecked) {
						instance.setTiltEnabled(!isChecked);
					}
				}
			});
			
			dialog.setContentView(view);
			dialog.setCancelable(false);
			
			btn = (Button) view.findViewById(R.id.dlgBtn);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					waveAnim.stop();
					if(cb.isChecked()) {
						instance.setTiltEnabled(!cb.isChecked());
						// Skipping closes the intro with tilt disabled and shows the inherited
						// set-later alert. The picker stays open.
						showAlert(ALERT_SET_TILT_LATER, CircleActivity.this);
					}
					dialog.cancel();
				}
			});
		}
		else if (mode == CHANGE_MODE || mode == DISABLE_MODE) {
			View view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
			dialog.setContentView(view);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setCancelable(false);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) view.findViewById(R.id.tvMessage);
			Button btnOk = (Button) view.findViewById(R.id.btnPositive);
			Button btnCancel = (Button) view.findViewById(R.id.btnNegative);
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			btnCancel.setTypeface(mCodaTypeface);
			// Only the positive button is used. OK just closes the notice, leaving the picker
			// ready for the verification angle.
			btnCancel.setVisibility(View.GONE);
			
			if (mode == CHANGE_MODE) {
				tvTitle.setText(R.string.change_tilt_title);
				tvMsg.setText(R.string.change_tilt_message);
			}
			else if (mode == DISABLE_MODE) {
				tvTitle.setText(R.string.disable_tilt_confirm_title);
				tvMsg.setText(R.string.disable_tilt_alert_message);
			}
			
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.dismiss();	
				}
			});
		}
		dialog.show();
	}
	
	/**
	 * Verifies the current tilt before letting the user change it. A mismatch increments AppData's
	 * attempt count and shows either an error with the attempts left or, when none are left, a
	 * lock message. A match resets the count, and after OK switches this screen to SET_MODE with
	 * isChangeOp true, so the next capture stores a new angle.
	 */
	private void handleChangeProcess(final int angle) {
		final AppData instance = AppData.getInstance(this);
		int tiltAttempts = instance.getTiltAttempts();
		int maxTiltAttempts = instance.getMaxTiltAttempts();		
		final int tiltAngle = instance.getTiltAngle();
		if (angle != tiltAngle) {
			++tiltAttempts;
			// Example: with a maximum of 3 and a stored count of 1, a wrong angle makes the count
			// 2 and leaves 1, so the error shows 1. The next wrong angle makes the count 3 and
			// leaves 0, and the lock branch runs.
			tiltAttemptsLeft = maxTiltAttempts - tiltAttempts;
			instance.setTiltAttempts(tiltAttempts);
			
			final Dialog tiltErrorDialog = new Dialog(this, R.style.MyDialogTheme);
			tiltErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
			tiltErrorDialog.setContentView(R.layout.dlog_generic);
			TextView tvTitle = (TextView) tiltErrorDialog.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) tiltErrorDialog.findViewById(R.id.tvMessage);
			Button btnOk = (Button) tiltErrorDialog.findViewById(R.id.btnPositive);
			Button btnCancel = (Button) tiltErrorDialog.findViewById(R.id.btnNegative);
			btnCancel.setVisibility(View.GONE);
			
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			
			if (tiltAttemptsLeft == 0) {
				instance.setAppLocked(true);
				instance.setLockTime(System.currentTimeMillis());
				// The lock duration is treated as milliseconds and shown in whole minutes; 300000
				// / 60000 gives 5, and any remainder is dropped by integer division.
				int minute = (int) (instance.getLockDuration() / (1000 * 60));
				
				tvTitle.setText(R.string.app_locked_title);
				tvMsg.setText(String.format(getResources().getString(R.string.app_locked_msg), minute));
			}
			else {
				tvTitle.setText(R.string.tilt_error_title);
				tvMsg.setText(String.format(getResources().getString(R.string.tilt_error_msg), tiltAttemptsLeft));
			}
			
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tiltErrorDialog.dismiss();
					// The activity finishes, with RESULT_CANCELED, only on the locking failure.
					// Otherwise the user stays to try again.
					if (tiltAttemptsLeft == 0) {
						drawView.cleanUp();
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			});
			tiltErrorDialog.show();
		}
		else {
			// A correct angle clears the failure count immediately, before the confirmation is
			// even shown.
			instance.setTiltAttempts(0);
			final Dialog tiltChangeDialog = new Dialog(this, R.style.MyDialogTheme);
			tiltChangeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			tiltChangeDialog.setContentView(R.layout.dlog_generic);
			TextView tvTitle = (TextView) tiltChangeDialog.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) tiltChangeDialog.findViewById(R.id.tvMessage);
			Button btnOk = (Button) tiltChangeDialog.findViewById(R.id.btnPositive);
			Button btnCancel = (Button) tiltChangeDialog.findViewById(R.id.btnNegative);
			btnCancel.setVisibility(View.GONE);
			
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			
			tvTitle.setText(R.string.change_tilt_title);
			tvMsg.setText(R.string.change_tilt_confirm_message);
			
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					// Switching tiltMode here changes what both the capture button and the back
					// key do next. No angle is saved yet.
					tiltMode = SET_MODE;
					isChangeOp = true;
					tiltChangeDialog.dismiss();
				}
			});
			tiltChangeDialog.show();
		}
	}
	
	/**
	 * Runs the same check as handleChangeProcess, but the error dialog is non-cancelable and the
	 * locking failure finishes with result code -999 instead of RESULT_CANCELED. On a match, the
	 * attempt count is cleared and tilt is disabled right away, before the confirmation appears.
	 * OK then only closes the screen with RESULT_OK.
	 */
	private void handleDisableProcess(int angle) {
		final AppData instance = AppData.getInstance(this);
		int tiltAttempts = instance.getTiltAttempts();
		int maxTiltAttempts = instance.getMaxTiltAttempts();		
		final int tiltAngle = instance.getTiltAngle();
		
		if (angle != tiltAngle) {
			++tiltAttempts;
			tiltAttemptsLeft = maxTiltAttempts - tiltAttempts;
			instance.setTiltAttempts(tiltAttempts);
			
			final Dialog tiltErrorDialog = new Dialog(this, R.style.MyDialogTheme);
			tiltErrorDialog.setCancelable(false);
			tiltErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
			tiltErrorDialog.setContentView(R.layout.dlog_generic);
			TextView tvTitle = (TextView) tiltErrorDialog.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) tiltErrorDialog.findViewById(R.id.tvMessage);
			Button btnOk = (Button) tiltErrorDialog.findViewById(R.id.btnPositive);
			Button btnCancel = (Button) tiltErrorDialog.findViewById(R.id.btnNegative);
			btnCancel.setVisibility(View.GONE);
			
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			
			if (tiltAttemptsLeft == 0) {
				instance.setAppLocked(true);
				instance.setLockTime(System.currentTimeMillis());
				int minute = (int) (instance.getLockDuration() / (1000 * 60));
				
				tvTitle.setText(R.string.app_locked_title);
				tvMsg.setText(String.format(getResources().getString(R.string.app_locked_msg), minute));
			}
			else {
				tvTitle.setText(R.string.tilt_error_title);
				tvMsg.setText(String.format(getResources().getString(R.string.tilt_error_msg), tiltAttemptsLeft));
			}
			
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tiltErrorDialog.dismiss();
					if (tiltAttemptsLeft == 0) {
						drawView.cleanUp();
						setResult(-999);
						finish();
					}
				}
			});
			tiltErrorDialog.show();
		}
		else {		
			instance.setTiltAttempts(0);
			instance.setTiltEnabled(false);
			final Dialog confirmCaptureDlg = new Dialog(this, R.style.MyDialogTheme);
			View view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
			confirmCaptureDlg.setContentView(view);
			confirmCaptureDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			confirmCaptureDlg.setCancelable(false);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) view.findViewById(R.id.tvMessage);
			Button btnOk = (Button) view.findViewById(R.id.btnPositive);
			Button btnCancel = (Button) view.findViewById(R.id.btnNegative);
			
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			btnCancel.setTypeface(mCodaTypeface);
			
			tvTitle.setText(R.string.disable_tilt_confirm_title);
			tvMsg.setText(getString(R.string.disable_tilt_confirm_message));
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmCaptureDlg.dismiss();				
					drawView.cleanUp();
					setResult(RESULT_OK);
					finish();
				}
			});
			confirmCaptureDlg.show();
		}
	}
	
	/**
	 * Builds a confirmation dialog first, but DISABLE_MODE and CHANGE_MODE hand off to their own
	 * handlers and return before it is shown. Only SET_MODE fills in its text and buttons.
	 */
	private void captureButtonPressed(final int angle) {
		final Dialog confirmCaptureDlg = new Dialog(this, R.style.MyDialogTheme);
		View view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
		confirmCaptureDlg.setContentView(view);
		confirmCaptureDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvMsg = (TextView) view.findViewById(R.id.tvMessage);
		Button btnOk = (Button) view.findViewById(R.id.btnPositive);
		Button btnCancel = (Button) view.findViewById(R.id.btnNegative);
		tvTitle.setTypeface(mCodaTypeface);
		tvMsg.setTypeface(mCodaTypeface);
		btnOk.setTypeface(mCodaTypeface);
		btnCancel.setTypeface(mCodaTypeface);		
		
		if (tiltMode == DISABLE_MODE) {
			handleDisableProcess(angle);
			return;
		}
		else if (tiltMode == SET_MODE) {
			final AppData instance = AppData.getInstance(CircleActivity.this);
			// Tilt is marked enabled as soon as the confirmation opens, before Save or capture
			// again is chosen. This also overrides a disable made by the intro's skip checkbox.
			instance.setTiltEnabled(true);
			
			tvTitle.setText(R.string.confirm_title);
			tvMsg.setText(String.format(getResources().getString(R.string.confirm_message), angle));
			
			btnOk.setText(R.string.btn_save);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Save stores the angle captured when the dialog opened, the one shown in its
					// message.
					instance.setTiltAngle(angle);
					confirmCaptureDlg.dismiss();						
					drawView.cleanUp();
					
					// A first-time set also records that a tilt was set before and returns
					// isChangeOp, which is false on this branch, as an extra. A set that follows a
					// verified change returns RESULT_OK with no data.
					if(!isChangeOp) {
						AppData.getInstance(CircleActivity.this).setTiltEnabled(true);
						AppData.getInstance(CircleActivity.this).setTiltSetBefore(true);
						Intent intent = new Intent();
						intent.putExtra("isChangeOp", isChangeOp);
						setResult(RESULT_OK, intent);
						finish();
					}
					else {
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			
			// Capture again only closes the dialog, leaving the picker open for another angle.
			btnCancel.setText(R.string.btn_capture_again);
			btnCancel.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					confirmCaptureDlg.dismiss();			
				}
			});
		}
		else if (tiltMode == CHANGE_MODE) {			
			handleChangeProcess(angle);
			return;
		}
		confirmCaptureDlg.show();
	}
	
	/**
	 * Handles authorization when no auth message came with the intent. A mismatch is counted and
	 * may lock the app as in the change flow, finishing with RESULT_CANCELED on lock. A match
	 * clears the count, sets AuthorizationActivity.isFromAuth and returns RESULT_OK. The result
	 * carries the offline value under "extra" or, if present, the code under "code"; with neither,
	 * the intent has no extras.
	 */
	private void handleAuthorization(final int angle) {
		final AppData instance = AppData.getInstance(this);
		int tiltAttempts = instance.getTiltAttempts();
		int maxTiltAttempts = instance.getMaxTiltAttempts();		
		final int tiltAngle = instance.getTiltAngle();
		
		if (angle != tiltAngle) {
			++tiltAttempts;
			tiltAttemptsLeft = maxTiltAttempts - tiltAttempts;
			instance.setTiltAttempts(tiltAttempts);
			
			final Dialog tiltErrorDialog = new Dialog(this, R.style.MyDialogTheme);
			tiltErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
			tiltErrorDialog.setContentView(R.layout.dlog_generic);
			TextView tvTitle = (TextView) tiltErrorDialog.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) tiltErrorDialog.findViewById(R.id.tvMessage);
			Button btnOk = (Button) tiltErrorDialog.findViewById(R.id.btnPositive);
			Button btnCancel = (Button) tiltErrorDialog.findViewById(R.id.btnNegative);
			btnCancel.setVisibility(View.GONE);
			
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			
			if (tiltAttemptsLeft == 0) {
				instance.setAppLocked(true);
				instance.setLockTime(System.currentTimeMillis());
				int minute = (int) (instance.getLockDuration() / (1000 * 60));
				
				tvTitle.setText(R.string.app_locked_title);
				tvMsg.setText(String.format(getResources().getString(R.string.app_locked_msg), minute));
			}
			else {
				tvTitle.setText(R.string.tilt_error_title);
				tvMsg.setText(String.format(getResources().getString(R.string.tilt_error_msg), tiltAttemptsLeft));
			}
			
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tiltErrorDialog.dismiss();
					if (tiltAttemptsLeft == 0) {
						drawView.cleanUp();
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			});
			tiltErrorDialog.show();
		}
		else {
			instance.setTiltAttempts(0);
			drawView.cleanUp();
			AuthorizationActivity.isFromAuth = true;
			Intent intent;
			
			// A non-empty isOffline takes precedence over code. An empty string falls through to
			// the code branch.
			if(isOffline != null && isOffline.length() > 0) {
				intent = new Intent();
				intent.putExtra("extra", isOffline);
				setResult(RESULT_OK, intent);
				finish();
			}
			else {
				intent = new Intent();
				if(code != null) {
					intent.putExtra("code", code);
				}
				setResult(RESULT_OK, intent);
				finish();
			}				
		}
	}
	
	/**
	 * Handles authorization when the launch carried an auth message; the parameters shadow the
	 * fields of the same name and receive their values from onClick. The locking failure returns
	 * no result but opens HomeActivity and finishes. On a match with no offline value, the
	 * message, status and PROCESS_AUTHORIZATION_LOGIN action are returned. isFromAuth is set only
	 * in the offline branch.
	 */
	private void handleAuthorization(final int angle, final int authStatus, final String authMsg) {
		final AppData instance = AppData.getInstance(this);
		Intent intent;
		int tiltAttempts = instance.getTiltAttempts();
		int maxTiltAttempts = instance.getMaxTiltAttempts();		
		final int tiltAngle = instance.getTiltAngle();
		
		if (angle != tiltAngle) {
			++tiltAttempts;
			tiltAttemptsLeft = maxTiltAttempts - tiltAttempts;
			instance.setTiltAttempts(tiltAttempts);
			
			final Dialog tiltErrorDialog = new Dialog(this, R.style.MyDialogTheme);
			tiltErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
			tiltErrorDialog.setContentView(R.layout.dlog_generic);
			TextView tvTitle = (TextView) tiltErrorDialog.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) tiltErrorDialog.findViewById(R.id.tvMessage);
			Button btnOk = (Button) tiltErrorDialog.findViewById(R.id.btnPositive);
			Button btnCancel = (Button) tiltErrorDialog.findViewById(R.id.btnNegative);
			btnCancel.setVisibility(View.GONE);
			
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			btnOk.setTypeface(mCodaTypeface);
			
			if (tiltAttemptsLeft == 0) {
				instance.setAppLocked(true);
				instance.setLockTime(System.currentTimeMillis());
				int minute = (int) (instance.getLockDuration() / (1000 * 60));
				
				tvTitle.setText(R.string.app_locked_title);
				tvMsg.setText(String.format(getResources().getString(R.string.app_locked_msg), minute));
			}
			else {
				tvTitle.setText(R.string.tilt_error_title);
				tvMsg.setText(String.format(getResources().getString(R.string.tilt_error_msg), tiltAttemptsLeft));
			}
			
			btnOk.setText(R.string.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tiltErrorDialog.dismiss();
					if (tiltAttemptsLeft == 0) {
						drawView.cleanUp();
						Intent intent = new Intent(CircleActivity.this, HomeActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
			tiltErrorDialog.show();
		}
		else {
			instance.setTiltAttempts(0);
			drawView.cleanUp();			
			if(isOffline != null && isOffline.length() > 0) {
				AuthorizationActivity.isFromAuth = true;
				intent = new Intent();
				intent.putExtra("extra", isOffline);
				setResult(RESULT_OK, intent);
				finish();
			}			
			else {
				intent = new Intent();
				intent.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, authMsg);
				intent.putExtra(ProcessingActivity.EXTRA_TX_STAT, authStatus);
				intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_LOGIN);
				setResult(RESULT_OK, intent);
				
				// The statics are written before finish, so they match the extras just placed in
				// the result.
				_authMsg = authMsg;
				txStatus = authStatus;
				finish();				
			}
			
		}
	}	
	
	/**
	 * The branches are tested in order and the first match wins, so MENU_ACTION takes precedence
	 * over SET_MODE. In SET_MODE the back key opens the capture confirmation instead of leaving,
	 * and is consumed there; every other path hands the event to super.onKeyDown.
	 */
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {       
		if (keyCode == KeyEvent.KEYCODE_BACK && actionMode == MENU_ACTION) {
			drawView.cleanUp();
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && tiltMode == SET_MODE) {
			final int angle = drawView.getCurrentAngle();
			captureButtonPressed(angle);
			return true;
		}		
		else if (keyCode == KeyEvent.KEYCODE_BACK && actionMode == AUTHORIZE_MODE) {
			// Status 1 or 2 sets AuthorizationActivity.isFromAuth before cancelling, the same rule
			// onBackPressed applies. This branch compares actionMode with AUTHORIZE_MODE.
			if (authStatus == 1 || authStatus == 2) {
				AuthorizationActivity.isFromAuth = true;
			}
			drawView.cleanUp();
			setResult(RESULT_CANCELED);
			finish();	
		}
    	return super.onKeyDown(keyCode, event);
	}   
	
	/**
	 * Cancels from any mode: it clears the panel, applies the isFromAuth rule for status 1 or 2
	 * and returns RESULT_CANCELED. It leaves the attempt count and the other AppData settings
	 * unchanged.
	 */
	@Override
	public void onBackPressed() {
		if (authStatus == 1 || authStatus == 2) {
			AuthorizationActivity.isFromAuth = true;
		}
		drawView.cleanUp();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The status bar colour is applied again each time the window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			setStatusBarColor(findViewById(R.id.statusBarBackground), R.color.statusbar);
		}
	}
}
