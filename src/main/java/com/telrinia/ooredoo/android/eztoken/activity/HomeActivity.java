package com.telrinia.ooredoo.android.eztoken.activity;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.barcode2.BarcodeCaptureActivity;
import com.telrinia.ooredoo.android.eztoken.ezfingerprint.FingerprintAuthDelegate;
import com.telrinia.ooredoo.android.eztoken.widgets.OTPProgressDialog;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends SuperActivity {
	/**
	 * Substituted for the device id when Settings.Secure.ANDROID_ID is null or empty, so getDuid
	 * has a non-empty value to return or hash.
	 */
	public static final String DEFAULT_ANDROID_EMULATOR_ID = "default:android:emulator:id";
	public static String EXTRA_QR_DATA = "qrData";
	private static final String IS_EDIT_MODE = "editMode";
	/**
	 * Static, so the edit state is shared by every instance of this activity; onCreate overwrites
	 * it from the IS_EDIT_MODE extra, and the list adapters read it on every getView to choose
	 * between delete controls and OTP controls.
	 */
	private static boolean isEditMode = false;
	private ProcessingDialog processingDialog;
	private Button addAccountBtn;
	/**
	 * Row whose delete button was tapped last; the adapters' delete listeners set it and
	 * animateItemDeletion and animateRemoval read it once a background removal succeeds.
	 */
	private View rowViewToRemove;
	/**
	 * Message view of the lock dialog, assigned in showLockedDialog; each timerAsyncTask writes
	 * the remaining time into it.
	 */
	private TextView tvMsg;
	private Dialog appLockedDialog;
	private boolean is_push_welcome;
	private OTPProgressDialog otpDialog;
	/**
	 * Intent last delivered to this activity; onCreate and onNewIntent replace it, and the extras
	 * consumed from it (edit mode, push welcome) are removed so they act once.
	 */
	private Intent callingIntent;
	private String regCode;
	private final int  SEED_STRING_MAX_LENGTH = 128;
	private static final boolean IS_PKI_DEMO_SPOOF = false;
	private CustomEzArrayAdapter adapter = null;
	/**
	 * Set by animateRemoval so that the next fillListInner calls notifyDataSetChanged on the
	 * adapter it installs, then cleared there.
	 */
	private boolean updateAdapter = false;
	/**
	 * The adapter actually installed on accountList; fillListInner builds it only when the manager
	 * reports the EzAccount2 flag and a non-empty list, and animateRemoval removes items from it.
	 */
	private EzAccountArrayAdapter ezAdapter = null;
	private ListView accountList = null;
	/**
	 * Last OTP generated by any generateOTP overload; the 40002 branch of onActivityResult copies
	 * and shows this value.
	 */
	private String _otp;
	/**
	 * Service name, UID and GID of the account whose menu or bottom sheet was opened last;
	 * openQRScanScreen passes them to the scanner when the action is 2.
	 */
	private String tappedAcctSvcName;
	private String tappedAcctUID;
	private String tappedAcctGID;
	private SensorManager mSensorManager;
	private static final String gatewayURL = "https://2fa.gateway.example";	
	private FingerprintAuthDelegate delegate;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the main
	 * looper; timer threads use it to reach the UI.
	 */
	final Handler handler = new Handler();
	/**
	 * Timer and task are nulled after each cancel in onPause and rebuilt by showLockedDialog,
	 * because a cancelled java.util.Timer accepts no more tasks and a TimerTask can be scheduled
	 * only once.
	 */
	Timer timer = new Timer();
	TimerTask doAsynchronousTask = new TimerTask() {
		@Override
		public void run() {
			// TimerTask.run executes on the timer's own thread and AsyncTask.execute must be
			// called from the UI thread, so each tick is posted to handler first.
			handler.post(new Runnable() {
				public void run() {
					try {
						// A new timerAsyncTask is built per tick because an AsyncTask instance can
						// be executed only once.
						timerAsyncTask perform = new timerAsyncTask();
						perform.execute();
					} catch (Exception e) {
					}
				}
			});
		}
	};
	/**
	 * Action for the pending scan or permission request: 0 adds an account from the add button, 2
	 * scans for the tapped account, 1 goes to openBioScreen; -1 until checkPermissions runs.
	 */
	int currentPermAction = -1;

	/**
	 * Sets the SuperActivity chrome flags and window title before super.onCreate runs, shows a
	 * loading layout, then starts two background jobs: fillList loads the accounts and swaps in
	 * the real layout, and the AsyncTask below loads AppData and afterwards raises alerts and
	 * tries push registration.
	 */
	@Override @TargetApi(Build.VERSION_CODES.HONEYCOMB) protected void onCreate(Bundle savedInstanceState) {
		hasActionBar = true;
		EditActionEnabled = true;
		menuButtonEnabled = true;
		hasBackButtonEnabled = false;
		currentWindowTitle = getString(R.string.app_name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_loading);
		callingIntent  = getIntent();
		String serviceName = callingIntent.getStringExtra("serviceName");
		System.out.println("========= onCreate serviceName ?"+serviceName);
		if (callingIntent.getExtras() != null) {
			serviceName= callingIntent.getExtras().getString("serviceName");
		}
		System.out.println("========> onCreate serviceName ?"+serviceName);

		Handler UIHandler = new Handler();
		// The handler is created on the main thread, so init runs on a later pass of the main
		// looper, after onCreate has returned.
		UIHandler.post(new Runnable() {
			public void run() {
				init();
			}
		});
		is_push_welcome = false;

		if (callingIntent != null) {
			// The edit-mode extra is read and removed; removeAccount(EzAccount) restarts this
			// activity with it set to true so the rebuilt list opens in edit mode.
			isEditMode = callingIntent.getBooleanExtra(IS_EDIT_MODE, false);
			callingIntent.removeExtra(IS_EDIT_MODE);
			is_push_welcome = callingIntent.getBooleanExtra("is_push_welcome", false);
		}
		// The settings button stays disabled until fillListInner has built the list and enables it
		// again.
		menuButton.setClickable(false);
		menuButton.setEnabled(false);
		// Loads accounts off the main thread and replaces home_loading with homelayout when done.
		fillList();
		menuButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		// ============================================== check for push =========================
		final AppData appInstance = AppData.getInstance(this);
		// the following task runs on the background, w/out blocking the main UI thread
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				// Prepares a Looper on the worker thread if it has none, so code run there that
				// requires a Looper on the current thread finds one.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				// Loads the stored app data off the main thread; everything that reads it
				// afterwards runs in onPostExecute on the main thread.
				appInstance.loadAppData();

				return null;
			}
			@Override protected void onPostExecute(Void result) {
				String pushID = appInstance.getPushID();
				// Tags crash reports with the push ID that loadAppData just made available.
				Crashlytics.setUserIdentifier(pushID);
				// The connection alert appears only when the network is down and the app is not
				// yet activated; an activated app gets no alert here.
				if (!isNetworkAvailable() && !appInstance.isAppActivated()) {
					showAlert(ALERT_CONNECTION_ERROR, HomeActivity.this);
				}
				// The welcome alert shows once per intent: its extra is removed before the alert
				// is raised.
				if (is_push_welcome) {
					callingIntent.removeExtra("is_push_welcome");
					showAlert(ALERT_PUSH_REGISTRATION_WELCOME, HomeActivity.this);
				}
				// Records in AppData whether the device has a fingerprint scanner, as reported by
				// IS_FINGERPRINT_DEVICE.
				appInstance.setHasFingerScanner(IS_FINGERPRINT_DEVICE);

				// Runs after loadAppData so tryRegisterForPush reads the loaded push ID.
				tryRegisterForPush();
			}
		}.execute();
	}

	/**
	 * Handles a new intent delivered to this activity; after an activation it reloads the list
	 * and registers the service for push.
	 */
	@Override public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println(">>onNewIntent fired...");
		// Falls back to the launch intent when the delivered one is null.
		callingIntent = intent;
		if (callingIntent == null) {
			callingIntent = getIntent();
		}
		if (callingIntent != null) {
			String serviceName = callingIntent.getStringExtra("serviceName");
			String gatewayURL = callingIntent.getStringExtra("gatewayURL");
			System.out.println("============== serviceName ?" + serviceName + ", " + "[" + gatewayURL + "]");
			if (callingIntent.getExtras() != null) {
				serviceName = callingIntent.getExtras().getString("serviceName");
				System.out.println("=============> serviceName ?" + serviceName + "," + "[" + gatewayURL + "]");
			}
			// justFinishedActivation is a one-shot flag in the appSettings preferences; it is
			// removed before the reload so a later intent does not repeat the reload and push
			// registration.
			SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
			boolean justFinishedActivation = prefs.getBoolean("justFinishedActivation", false);
			System.out.println("============== justFinishedActivation ?" + justFinishedActivation);
			if (justFinishedActivation) {
				prefs.edit().remove("justFinishedActivation").commit(); // so it doesnt fire again
				// Leaves edit mode and reloads the list so it reflects the stored accounts after
				// the activation.
				isEditMode = false;
				fillList();
				String regPushGateways = prefs.getString("registeredPushGateways", null);
				if ((regPushGateways == null) || (regPushGateways.length() == 0) || ((regPushGateways != null) && true)) {
					// Push registration needs a service name; the local gatewayURL read from the
					// intent shadows the static field and is passed as is, including when it is
					// null.
					if (serviceName != null) {
						preRegisterGCM(this, serviceName, gatewayURL);
					} else {
						System.out.println(">> serviceName is null so not registering for push...");
					}
				}
			}
		}
	}

	@Override public void onResume() {
		super.onResume();
		final AppData appInstance = AppData.getInstance(this);
		// Restores the Done label when the activity resumes in edit mode, since fillListInner may
		// have set Edit earlier.
		if (isEditMode) {
			((TextView) editAction).setText("Done");
			editAction.invalidate();
		}

		// The edit toggle is attached on every resume; each call replaces the previous listener.
		editAction.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The toggle does nothing until fillListInner has created accountList.
				if (accountList != null) {
					isEditMode = !isEditMode;
					((EzAccountArrayAdapter) accountList.getAdapter()).notifyDataSetChanged();
					Handler.Callback callback = new Handler.Callback() {
						@Override public boolean handleMessage(Message msg) {
							updateEditText();
							return true;
						}
					};
					// This Handler is created inside onClick on the main thread, so the message
					// sent from the timer thread after 100 ms runs updateEditText on the UI
					// thread.
					final Handler handler = new Handler(callback);
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(0);
						}
					}, 100);

				}
			}
		});

		// The lock survives restarts in AppData; on resume the remaining time decides between
		// showing the countdown dialog and clearing the lock.
		if (appInstance.isAppLocked()) {
			long lockDuration = appInstance.getLockDuration(); // in millis
			long now = System.currentTimeMillis();
			long lockTime = appInstance.getLockTime();
			// Remaining time is duration minus elapsed time. Example: duration 60000 ms, locked
			// 20000 ms ago, gives 40000 > 0 and the dialog shows; once 60000 ms or more have
			// passed, the lock flag, its start time and the tilt attempts are reset instead.
			if((lockDuration - (now - lockTime)) > 0) {
				showLockedDialog();
			} 
			else {
				appInstance.setAppLocked(false);
				appInstance.resetLockTime();
				appInstance.setTiltAttempts(0);
			}
		}
	}

	/**
	 * Sets the toolbar label to Done in edit mode and Edit otherwise; called from the delayed
	 * message posted by the edit toggle.
	 */
	private void updateEditText() {
		if (isEditMode) {
			((TextView) editAction).setText("Done");
		} else {
			((TextView) editAction).setText("Edit");
		}
		editAction.invalidate();
	}

	/**
	 * EzTokenApplication.currentActivity names this class only while the window has focus;
	 * onPause, onStop and onDestroy also clear it.
	 */
	@Override public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		if (focus) {
			EzTokenApplication.currentActivity = HomeActivity.class;
		} else {
			EzTokenApplication.currentActivity = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// An OTP dialog left open is dismissed on pause; the next generation creates a new one.
		if (otpDialog != null && otpDialog.isShowing()) {
			otpDialog.dismiss();
		}

		// Both are cancelled and nulled so showLockedDialog builds a fresh Timer and TimerTask if
		// the lock dialog is needed after resume.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (doAsynchronousTask != null) {
			doAsynchronousTask.cancel();
			doAsynchronousTask = null;
		}
		// The lock dialog is dropped on pause; onResume shows a new one if the lock is still
		// running.
		if (appLockedDialog != null && appLockedDialog.isShowing()) {
			appLockedDialog.dismiss();
			appLockedDialog = null;
		}
		EzTokenApplication.currentActivity = null; 
	}

	@Override protected void onStop() {
		super.onStop();
		EzTokenApplication.currentActivity = null;
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		EzTokenApplication.currentActivity = null;
	}

	/**
	 * Returns ANDROID_ID, or DEFAULT_ANDROID_EMULATOR_ID when that is null or empty, replaced by
	 * makeHash of its bytes when shouldHash is true. Every caller here passes true, and the hashed
	 * value is the key material given to Device.resurrect and Device.persist, so changing this
	 * derivation changes the key used for all stored accounts.
	 */
	private String getDuid(boolean shouldHash) {
		String duid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if ((duid == null) || (duid.length() == 0)) {
			duid = DEFAULT_ANDROID_EMULATOR_ID;
		}
		if (shouldHash) {
			// getBytes encodes with the platform default charset before hashing.
			duid = makeHash(duid.getBytes());
		}
		return duid;
	}

	/**
	 * Returns the SHA-256 digest of data, encoded as text with the SDK's Base64 encoder; the same
	 * input always yields the same string, which keeps the device key stable between runs.
	 */
	private String makeHash(byte[] data) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		digest.reset();
		return new String(Base64.encode(digest.digest(data)));
	}

	/**
	 * Generates an OTP for an account without PIN. The stored device bytes first go through decryptWithDeviceKey,
	 * and a null result means the bytes are used as stored. If resurrecting from that result
	 * throws, it is retried once with the raw stored bytes. A failure there reaches the outer
	 * catch and shows the error dialog.
	 */
	private void generateOTP(EzAccount account) {
		EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
		String sn = account.getAccountSN();
		// The account is fetched again by serial number, and that copy is the one updated and
		// saved after generation.
		EzAccount accountBySN = instance.getAccountBySN(sn);
		byte[] accountDeviceBytes = accountBySN.getAccountDevice();
		Device device = new Device();
		try {
			//decrypt the device data here...
			String suiteString = accountBySN.getSuiteString();
			byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
			System.out.println(">> genOTP decBytes null ? " + (decBytes == null));
			boolean resurrected = false;
			if (decBytes == null) {
				decBytes = accountDeviceBytes;
			}

			try {
				// The key argument is the hashed device id; the PIN overload prefixes the PIN to
				// the same string.
				device.resurrect(decBytes, getDuid(true), suiteString);
				resurrected = true;
			} catch (Exception e) {
				System.out.println(">>exception in resurrect...");

			}
			System.out.println(">> resurrected = "+ resurrected);

			if (!resurrected) {
				device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
			}


			// A null or empty OTP counts as a failure and no device state is saved.
			String otp = device.generateOTP();
			if ((otp == null) || (otp.equals("")) || (otp.length() == 0)) {
				showOtpErrorDialog();
			} else {
				_otp = otp;
				//encrypt the device bytes & store on persistent storage
				byte[] encBytes = encryptWithDeviceKey(device.persist(getDuid(true)));
				accountBySN.setAccountDevice(encBytes);
				instance.updateAccount(accountBySN);
				// showOTPDialog may hold the code behind a tilt or fingerprint check before
				// displaying it.
				showOTPDialog(otp);
			}
		} catch(IOException ioe) {
			showOtpErrorDialog();
			ioe.printStackTrace();

		}catch (AlgorithmNotSupportedException e) {
			showOtpErrorDialog();
			e.printStackTrace();
		} catch (SystemErrorException e) {
			showOtpErrorDialog();
			e.printStackTrace();
		} catch (BadParameterException e) {
			showOtpErrorDialog();
			e.printStackTrace();
		}catch (Exception e) {
			showOtpErrorDialog();
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the EzAccount overload, on the EzAccount2 found by getEzAccountBySN: decrypt
	 * (null means the stored bytes are used), resurrect with the hashed device id, retry once with
	 * the raw bytes, generate, then persist, encrypt and save before revealing the code. Only
	 * IOException and the three SDK exceptions are caught here.
	 */
	private void generateOTP(EzAccount2 account) {
		EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
		String sn = account.getAccountSN();
		EzAccount2 ezAccountBySN = instance.getEzAccountBySN(sn);
		byte[] accountDeviceBytes = ezAccountBySN.getAccountDevice();
		Device device = new Device();
		try {
			//decrypt the device data here...
			String suiteString = ezAccountBySN.getSuiteString();
			byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
			boolean resurrected = false;
			if (decBytes == null) {
				decBytes = accountDeviceBytes;
			}

			try {
				device.resurrect(decBytes, getDuid(true), suiteString);
				resurrected = true;
			}
			catch(Exception e){
				System.out.println(">>exception in resurrect...");

			}
			System.out.println(">> resurrected = "+ resurrected);

			// The retry uses the stored bytes, which differ from decBytes only when
			// decryptWithDeviceKey returned something.
			if (!resurrected) {
				device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
			}
			String otp = device.generateOTP();
			if ((otp == null) || (otp.equals("")) || (otp.length() == 0)) {
				showOtpErrorDialog();
			} else {
				_otp = otp;
				//encrypt the device bytes & store on persistent storage
				byte[] encBytes = encryptWithDeviceKey(device.persist(getDuid(true)));
				ezAccountBySN.setAccountDevice(encBytes);
				instance.updateAccount(ezAccountBySN);
				showOTPDialog(otp);
			}
		}catch(IOException ioe) {
			System.out.println("IOException OTP generation failed "+ioe.getMessage());
			showOtpErrorDialog();
			ioe.printStackTrace();

		}catch (AlgorithmNotSupportedException e) {
			System.out.println("AlgorithmNotSupportedException OTP generation failed "+e.getMessage());
			showOtpErrorDialog();
			e.printStackTrace();
		} catch (SystemErrorException e) {
			System.out.println("SystemErrorException OTP generation failed "+e.getMessage());

			showOtpErrorDialog();
			e.printStackTrace();
		} catch (BadParameterException e) {
			System.out.println("BadParameterException OTP generation failed "+e.getMessage());

			showOtpErrorDialog();
			e.printStackTrace();
		}
	}

	/**
	 * Picks how the code is revealed, checked in order: tilt mode, then the fingerprint scanner,
	 * then direct display. With tilt, CircleActivity receives the code and reports through request
	 * 40001, whose handler copies it to the clipboard and shows it.
	 */
	private void showOTPDialog(String otp) {
		System.out.println(">> showOTPDialog enters <<");
		if(AppData.getInstance(this).isTiltEnabled()) {
			System.out.println(">> tiltEnabled <<");
			Intent intent = new Intent(HomeActivity.this, CircleActivity.class);
			intent.putExtra("tilt_mode", CircleActivity.AUTHORIZE_MODE);
			intent.putExtra("action_mode", CircleActivity.MENU_ACTION);
			intent.putExtra("code", otp);
			startActivityForResult(intent, 40001);
		}
		else if(AppData.getInstance(this).isFingerScannerEnabled()) {
			System.out.println(">> fingerscanner enable <<");
			showScanFingerAlertDialog(otp);
		}
		else {
			System.out.println(">> calling displayOTPDialog <<");
			displayOTPDialog(otp);
		}
	}

	/**
	 * Shows the code in an OTPProgressDialog whose countdown is set to 30 through setDuration; the
	 * dialog is kept in otpDialog so onPause can dismiss it.
	 */
	private void displayOTPDialog(String otp) {
		System.out.println(">> displayOTPDialog enters <<");
		otpDialog = new OTPProgressDialog(this, getString(R.string.otp_dlg_title), otp);
		otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		otpDialog.setDuration(30);
		otpDialog.startCountDown();
	}
	/**
	 * Non-cancelable generic dialog with a single OK button that closes it; the title view is
	 * hidden, so only the error message is visible.
	 */
	private void showOtpErrorDialog() {

		final Dialog otpErrorDialog = new Dialog(this, R.style.MyDialogTheme);
		otpErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		otpErrorDialog.setContentView(R.layout.dlog_generic);
		otpErrorDialog.setCancelable(false);
		final TextView tvTitle = (TextView) otpErrorDialog.findViewById(R.id.tvTitle);
		final TextView tvMsg = (TextView) otpErrorDialog.findViewById(R.id.tvMessage);
		final Button btnOk = (Button) otpErrorDialog.findViewById(R.id.btnPositive);
		final Button btnCancel = (Button) otpErrorDialog.findViewById(R.id.btnNegative);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				otpErrorDialog.dismiss();
			}
		});
		btnOk.setText(R.string.btn_ok);
		btnCancel.setVisibility(View.GONE);
		tvTitle.setVisibility(View.GONE);
		tvTitle.setTypeface(mCodaTypeface);
		tvMsg.setTypeface(mCodaTypeface);
		tvMsg.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
		tvMsg.setTextColor(Color.BLACK);
		tvMsg.setGravity(Gravity.CENTER);
		tvMsg.setText(getString(R.string.generate_otp_error_message));
		tvTitle.setText(R.string.otp_dlg_title);
		otpErrorDialog.show();
	}


	/**
	 * Builds a non-cancelable dialog with both buttons hidden, so it closes only through
	 * timerAsyncTask when the remaining time reaches zero or through onPause. The message starts
	 * from the countdown text with 0 and is refreshed by the timer started below.
	 */
	private void showLockedDialog() {
		appLockedDialog = new Dialog(this, R.style.MyDialogTheme);
		appLockedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		appLockedDialog.setContentView(R.layout.dlog_generic);
		appLockedDialog.setCancelable(false);

		final TextView tvTitle = (TextView) appLockedDialog.findViewById(R.id.tvTitle);
		// Assigned to the field rather than a local because timerAsyncTask writes the countdown
		// into it.
		tvMsg = (TextView) appLockedDialog.findViewById(R.id.tvMessage);
		final Button btnOk = (Button) appLockedDialog.findViewById(R.id.btnPositive);
		final Button btnCancel = (Button) appLockedDialog.findViewById(R.id.btnNegative);
		btnOk.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		tvTitle.setTypeface(mCodaTypeface);
		tvMsg.setTypeface(mCodaTypeface);
		tvTitle.setText(R.string.app_locked_title);
		tvMsg.setText(getString(R.string.app_locked_countdown_msg, "0"));
		// After onPause both were nulled; they are rebuilt here because a cancelled Timer and an
		// already scheduled TimerTask cannot be scheduled again.
		if (timer == null) {
			timer = new Timer();
		}
		if (doAsynchronousTask == null) {
			doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							try {
								timerAsyncTask perform = new timerAsyncTask();
								perform.execute();
							} catch (Exception e) {
							}
						}
					});
				}
			};
		}
		// refresh the countdown every second
		timer.schedule(doAsynchronousTask, 0, 1000);

		appLockedDialog.show();
	}

	/**
	 * Shows the scan explanation only on first use, tracked by isFirstTime in appSettings; OK
	 * stores false and continues to checkPermissions(0, null), and later calls go there directly.
	 */
	protected void showScanQrAlert() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("appSettings", MODE_PRIVATE);
		final SharedPreferences finalPrefs = prefs;
		boolean isFirstTime = prefs.getBoolean("isFirstTime", true);
		if(isFirstTime) {

			final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			LayoutInflater inflater = LayoutInflater.from(this);
			View container = inflater.inflate(R.layout.dlog_generic, null);
			dialog.setContentView(container);

			dialog.setCancelable(false);
			final TextView titleTxt = (TextView)container.findViewById(R.id.tvTitle);
			final TextView msgTxt =(TextView)container.findViewById(R.id.tvMessage);
			final Button btnPositive = (Button)container.findViewById(R.id.btnPositive);
			final Button btnNegative = (Button)container.findViewById(R.id.btnNegative);
			// set codaTypface 
			AssetManager assets = getAssets();
			// Loads the font asset and applies it to all four dialog views; this local Typeface
			// hides the inherited mCodaTypeface inside the block.
			if (assets != null) {
				Locale locale = getResources().getConfiguration().locale;
				String language = Locale.getDefault().getLanguage();
				Typeface mCodaTypeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf");
				titleTxt.setTypeface(mCodaTypeface);
				msgTxt.setTypeface(mCodaTypeface);
				btnPositive.setTypeface(mCodaTypeface);
				btnNegative.setTypeface(mCodaTypeface);
			}
			titleTxt.setText(R.string.alert_qrcode_title);
			msgTxt.setText(R.string.alert_qrcode_msg);
			msgTxt.setGravity(Gravity.CENTER);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);
			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					finalPrefs.edit().putBoolean("isFirstTime", false).commit();
					checkPermissions(0, null);
				}
			});
			dialog.show();
		} else {
			checkPermissions(0, null);
		}
	}

	/**
	 * Stores actionType in currentPermAction before dispatching, because openQRScanScreen and
	 * onRequestPermissionsResult read the action from that field rather than from an argument.
	 * Actions 0 and 2 open the scanner, 1 goes to openBioScreen with data, and any other value
	 * does nothing.
	 */
	private void checkPermissions(int actionType, String data) {
		currentPermAction = actionType;
		switch (actionType) {
		case 0:
		case 2:
			openQRScanScreen();
			break;

		case 1:
			openBioScreen(data);
			break;

		default:
			break;
		}
	}

	private void openBioScreen(String data) {
	}

	/**
	 * From API 23 the camera permission is checked at run time; when it is missing, request 9001
	 * is made and the flow continues in onRequestPermissionsResult. Below 23 the scanner opens
	 * directly. BarcodeCaptureActivity receives scanMode, and for action 2 also the tapped
	 * account's uid, gid and service name.
	 */
	protected void openQRScanScreen() {
		if(Build.VERSION.SDK_INT >= 23) {
			int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			if(cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9001);

			} else { 
				Intent intent = new Intent(HomeActivity.this, BarcodeCaptureActivity.class);
				intent.putExtra("scanMode", currentPermAction);
				if (currentPermAction == 2) {
					intent.putExtra("uid", tappedAcctUID);
					intent.putExtra("gid", tappedAcctGID);
					intent.putExtra("svcname", tappedAcctSvcName);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		} else {
			Intent intent = new Intent(HomeActivity.this, BarcodeCaptureActivity.class);
			intent.putExtra("scanMode", currentPermAction);
			if (currentPermAction == 2) {
				intent.putExtra("uid", tappedAcctUID);
				intent.putExtra("gid", tappedAcctGID);
				intent.putExtra("svcname", tappedAcctSvcName);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 9001: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// After a grant the scanner reopens only for action 0; a denial or an empty result
				// array leaves the screen as it is.
				if (currentPermAction == 0) {
					Intent intent = new Intent(HomeActivity.this, BarcodeCaptureActivity.class);
					intent.putExtra("scanMode", currentPermAction);
					startActivity(intent);

					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				} else if (currentPermAction == 1) {
				}

			}
			return;
		}

		case 9002: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			}
			return;
		}

		case 9003: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults.length == 2
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

			}
			return;
		}
		}
	}

	/**
	 * Builds a two- or three-item menu: scan QR and show serial number always, clear automation
	 * only when the account has location enabled. The loop copies the first two entries and fills
	 * the third slot only when locations are on. The tapped fields are set before the menu shows,
	 * so a scan chosen from it carries this account's ids.
	 */
	public void showDialogList(final EzAccount account) {
		String[] optionsFull = { getString(R.string.account_menu_scan_qr), getString(R.string.account_menu_show_sn),
				getString(R.string.account_menu_clear_automation)};
		int numMenuItems = optionsFull.length;

		/*
		 * check if the alert automation menu is valid, as in account has some location entries
		 */
		if (!account.isLocationEnabled()) {
			numMenuItems--;
		}
		final String[] options = new String[numMenuItems];

		for (int i = 0; i < numMenuItems; i++) {
			if (i < 2) {
				options[i] = optionsFull[i];
			} else if (i == 2) {
				if (account.isLocationEnabled()) {
					options[i] = optionsFull[2];
				}
				break;
			}
		}

		tappedAcctGID = account.getServiceGID();
		tappedAcctUID = account.getUID();
		tappedAcctSvcName = account.getServiceName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AccountDialogMenuListAdapter adapter = new AccountDialogMenuListAdapter(this, options);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 scans for this account as action 2, item 1 shows its serial number, and
				// item 2 clears its stored locations.
				switch (which) {
				case 0:
					checkPermissions(2, null);
					break;
				case 1:
					showSN(account);
					break;

				case 2:
					if (account.isLocationEnabled()) {
						clearLocations(account);
					} else {
						removeAccount(account);
					}
					break;
				case 3:
					removeAccount(account);
					break;
				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Same menu construction as the EzAccount overload, but only items 0 and 1 have actions; any
	 * other item does nothing.
	 */
	public void showDialogList(final EzAccount2 account) {
		String[] optionsFull = { getString(R.string.account_menu_scan_qr), getString(R.string.account_menu_show_sn),
				getString(R.string.account_menu_clear_automation)};
		int numMenuItems = optionsFull.length;

		/*
		 * check if the alert automation menu is valid, as in account has some location entries
		 */
		if (!account.isLocationEnabled()) {
			numMenuItems--;
		}
		final String[] options = new String[numMenuItems];

		for (int i = 0; i < numMenuItems; i++) {
			if (i < 2) {
				options[i] = optionsFull[i];
			} else if (i == 2) {
				if (account.isLocationEnabled()) {
					options[i] = optionsFull[2];
				}
				break;
			}
		}

		tappedAcctGID = account.getServiceGID();
		tappedAcctUID = account.getUID();
		tappedAcctSvcName = account.getServiceName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AccountDialogMenuListAdapter adapter = new AccountDialogMenuListAdapter(this, options);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					checkPermissions(2, null);
					break;
				case 1:
					showSN(account);
					break;
				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Drops the account's locations and location flag, saves the account and reports the result of
	 * updateAccount in a long toast.
	 */
	private void clearLocations(EzAccount account) {
		account.setLocations(null);
		account.setLocationEnabled(false);
		boolean result = EzAccountManager.getInstance(getApplicationContext()).updateAccount(account);
		Toast.makeText(this, result ? R.string.clear_automation_ok : R.string.clear_automation_not_ok, Toast.LENGTH_LONG).show();
	}

	private void clearLocations(EzAccount2 account) {
		account.setLocations(null);
		account.setLocationEnabled(false);
		boolean result = EzAccountManager.getInstance(getApplicationContext()).updateAccount(account);
		Toast.makeText(this, result ? R.string.clear_automation_ok : R.string.clear_automation_not_ok, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the serial number grouped in fours and, for a suite string containing ALGO-HOTP, the
	 * event counter read from the resurrected device. Nothing at all is shown for a null or empty
	 * serial number.
	 */
	private void showSN(final EzAccount account) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		TextView snTitle = new TextView(this);
		snTitle.setTypeface(mCodaTypeface);
		snTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		snTitle.setPadding(10, 5, 10, 5);
		snTitle.setText("Serial Number");
		snTitle.setGravity(Gravity.CENTER);
		TextView snTextView = new TextView(this);
		snTextView.setTypeface(mCodaTypeface);
		snTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		snTextView.setPadding(10, 5, 10, 10);
		String sn = account.getAccountSN();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if ((sn != null) && (sn.length() > 0)) {
			StringBuffer buf = new StringBuffer(sn);
			// Dashes go in at 4, 9 and 14 of the growing buffer, so ABCDEFGHIJKLMNOP becomes
			// ABCD-EFGH-IJKL-MNOP; the serial must have at least 14 characters or the last insert
			// throws StringIndexOutOfBoundsException.
			buf.insert(4, "-").insert(9, "-").insert(14, "-");
			String formatSN = buf.toString();
			snTextView.setText(formatSN);
			snTextView.setGravity(Gravity.CENTER);
			layout.addView(snTitle);
			layout.addView(snTextView);
			// now we display the event counter if the selected account is HOTP
			if (account.getSuiteString().contains("ALGO-HOTP")) {
				TextView counterTitle = new TextView(this);
				counterTitle.setTypeface(mCodaTypeface);
				counterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				counterTitle.setPadding(10, 5, 10, 5);
				counterTitle.setText("Event Counter");
				counterTitle.setGravity(Gravity.CENTER);
				TextView counterTextView = new TextView(this);
				counterTextView.setTypeface(mCodaTypeface);
				counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
				counterTextView.setPadding(10, 5, 10, 10);
				counterTextView.setGravity(Gravity.CENTER);

				// The device is reloaded by serial number and resurrected as in generateOTP, but
				// nothing is persisted, so reading the counter leaves the stored state unchanged.
				byte[] deviceBytes = EzAccountManager.getInstance(getApplicationContext()).getAccountBySN(sn).getAccountDevice();
				Device device = new Device();
				try {

					//decrypt the device data first
					byte[] decBytes = decryptWithDeviceKey(deviceBytes);
					boolean resurrected = false;
					if (decBytes  == null) {
						decBytes = deviceBytes;
					}

					try {
						device.resurrect(decBytes, getDuid(true), account.getSuiteString());
						resurrected = true;
					}
					catch(Exception e) {
						System.out.println(">>exception in resurrect...");
					}
					System.out.println(">> resurrected = "+ resurrected);
					if (!resurrected) {
						device.resurrect(deviceBytes, getDuid(true), account.getSuiteString());
					}

					// An IOException anywhere in the decrypt, resurrect or read shows Unavailable
					// in place of the counter.
					long evtCounter = device.getEC();
					counterTextView.setText(evtCounter+"");

				} catch (IOException e) {
					counterTextView.setText("Unavailable");
				}

				layout.addView(counterTitle);
				layout.addView(counterTextView);

			}
			dlg.setView(layout).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

				}
			});

			AlertDialog dialog = dlg.create();
			dialog.show();
			dialog.getWindow().getAttributes();
		}
	}

	/**
	 * Builds the token info dialog from dlog_empty: title, creation date when timeAdded is not -1,
	 * grouped serial number, and the event counter for HOTP suites, then shows it with a single OK
	 * button. With a null or empty serial number the dialog is never shown.
	 */
	protected void showSN(final EzAccount2 account) {
		final Dialog dlg = new Dialog(this, R.style.MyDialogTheme);

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout dlgContent = (RelativeLayout) inflater.inflate(R.layout.dlog_empty, null);
		TextView tvTitle = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		tvTitle.setLayoutParams(lp);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		tvTitle.setText(getString(R.string.account_dlg_title));
		tvTitle.setTypeface(mCodaTypeface);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		LinearLayout dlgtitle = (LinearLayout)dlgContent.findViewById(R.id.titleLayout);
		dlgtitle.addView(tvTitle);

		LinearLayout contentLayout = (LinearLayout)dlgContent.findViewById(R.id.txtLayout);
		TextView snTitle = new TextView(this);
		snTitle.setTypeface(mCodaTypeface);
		snTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		snTitle.setPadding(10, 5, 10, 5);
		snTitle.setText(getString(R.string.token_dialog_sn));
		snTitle.setGravity(Gravity.CENTER);
		TextView snTextView = new TextView(this);
		snTextView.setTypeface(mCodaTypeface);
		snTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		snTextView.setPadding(10, 5, 10, 10);
		String sn = account.getAccountSN();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		if ((sn != null) && (sn.length() > 0)) {
			TextView dateCreatedTitle = new TextView(this);
			dateCreatedTitle.setTypeface(mCodaTypeface);
			dateCreatedTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			dateCreatedTitle.setPadding(10, 5, 10, 5);
			dateCreatedTitle.setText(getString(R.string.token_dialog_date));
			dateCreatedTitle.setGravity(Gravity.CENTER);
			TextView dateCreatedText = new TextView(this);
			dateCreatedText.setTypeface(mCodaTypeface);
			dateCreatedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			dateCreatedText.setPadding(10, 5, 10, 10);
			dateCreatedText.setGravity(Gravity.CENTER);

			long timeAdded = account.getTimeAdded();
			if(timeAdded != -1) {
				Date date=new Date(timeAdded);
				// Formats with the pattern dd-MMM-yyyy in the default locale: two-digit day,
				// abbreviated month name, four-digit year.
				String dateStr = new SimpleDateFormat("dd-MMM-yyyy").format(date);
				dateCreatedText.setText(dateStr);
				contentLayout.addView(dateCreatedTitle);
				contentLayout.addView(dateCreatedText);
			}

			// Same grouping as the EzAccount overload: dashes at 4, 9 and 14, which needs at least
			// 14 characters.
			StringBuffer buf = new StringBuffer(sn);
			buf.insert(4, "-").insert(9, "-").insert(14, "-");
			String formatSN = buf.toString();
			snTextView.setText(formatSN);
			snTextView.setGravity(Gravity.CENTER);

			contentLayout.addView(snTitle);
			contentLayout.addView(snTextView);

			if(!account.isOfflineActivated()) {
				String gatewayURL = account.getGatewayURL();
				if ((gatewayURL== null)  || (gatewayURL.length() == 0)) {
					gatewayURL = AppData.getInstance(HomeActivity.this).getGatewayURL();
				}
				TextView gatewayURLTitle = new TextView(this);
				gatewayURLTitle.setTypeface(mCodaTypeface);
				gatewayURLTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				gatewayURLTitle.setPadding(10, 5, 10, 5);
				gatewayURLTitle.setText(getString(R.string.token_dialog_gateway_url));
				gatewayURLTitle.setGravity(Gravity.CENTER);
				TextView gatewayURLText = new TextView(this);
				gatewayURLText.setTypeface(mCodaTypeface);
				gatewayURLText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				gatewayURLText.setPadding(10, 5, 10, 10);
				gatewayURLText.setGravity(Gravity.CENTER);
				gatewayURLText.setText(gatewayURL);
			}
			// now we display the event counter if the selected account is HOTP
			if (account.getSuiteString().contains("ALGO-HOTP")) {
				TextView counterTitle = new TextView(this);
				counterTitle.setTypeface(mCodaTypeface);
				counterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				counterTitle.setPadding(10, 5, 10, 5);
				counterTitle.setText(getString(R.string.token_dialog_evt_counter));
				counterTitle.setGravity(Gravity.CENTER);
				TextView counterTextView = new TextView(this);
				counterTextView.setTypeface(mCodaTypeface);
				counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				counterTextView.setPadding(10, 5, 10, 10);
				counterTextView.setGravity(Gravity.CENTER);

				// Device bytes come from getEzAccountBySN and go through the same decrypt,
				// resurrect and retry steps as generateOTP, without persisting.
				byte[] deviceBytes = EzAccountManager.getInstance(getApplicationContext()).getEzAccountBySN(sn).getAccountDevice();
				Device device = new Device();
				try {
					//decrypt first
					byte[] decBytes = decryptWithDeviceKey(deviceBytes);
					boolean resurrected = false;
					if (decBytes == null) {
						decBytes = deviceBytes;
					}
					try {
						device.resurrect(decBytes, getDuid(true), account.getSuiteString());
						resurrected = true;
					}
					catch(Exception e) {
						System.out.println(">>exception in resurrect...");
					}
					System.out.println(">> resurrected = "+ resurrected);

					if (!resurrected) {
						device.resurrect(deviceBytes, getDuid(true), account.getSuiteString());
					}
					long evtCounter = device.getEC();
					counterTextView.setText(evtCounter+"");
				} catch (IOException e) {
					counterTextView.setText("Unavailable");
				}

				contentLayout.addView(counterTitle);
				contentLayout.addView(counterTextView);
			}
			Button okBtn = (Button)dlgContent.findViewById(R.id.btnPositive);
			okBtn.setTypeface(mCodaTypeface);
			okBtn.setText(getString(R.string.btn_ok));
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});

			// The content view is set only after all rows are added, and the unused negative
			// button is hidden before show.
			dlg.setContentView(dlgContent);
			Button btnNegative = (Button) dlgContent.findViewById(R.id.btnNegative);
			btnNegative.setVisibility(View.GONE);
			dlg.show();
		}
	}

	/**
	 * Confirmation dialog; on OK the account is removed synchronously and, when that succeeds, the
	 * activity finishes and restarts itself with IS_EDIT_MODE set, which rebuilds the list in edit
	 * mode. When removal fails the dialog stays open.
	 */
	private void removeAccount(final EzAccount account) {
		final Dialog deleteDlg = new Dialog(this, R.style.MyDialogTheme);
		TextView textView = new TextView(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setPadding(10, 10, 10, 10);
		textView.setText(R.string.remove_account);
		TextView titleTxt = new TextView(this);
		titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTxt.setPadding(10, 10, 10, 10);
		titleTxt.setText(R.string.warning_title);
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dlog_empty, null);
		LinearLayout title = (LinearLayout) layout.findViewById(R.id.titleLayout);
		title.addView(titleTxt);
		LinearLayout content = (LinearLayout) layout.findViewById(R.id.txtLayout);
		// The content view sits inside the inflated RelativeLayout, so its params are
		// RelativeLayout params; the left margin of 10 is in pixels.
		RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) content.getLayoutParams();
		llp.leftMargin = 10;
		content.setLayoutParams(llp);
		content.addView(textView);
		Button delBtn = (Button) layout.findViewById(R.id.btnPositive);
		delBtn.setText(R.string.btn_ok);
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal runs on the main thread here, unlike the EzAccount2 overload, which
				// removes in an AsyncTask.
				boolean removed = EzAccountManager.getInstance(getApplicationContext()).removeAccount(account);
				if (removed) {
					deleteDlg.dismiss();
					deleteDlg.cancel();
					finish(); // restart this activity in edit mode
					Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
					intent.putExtra(IS_EDIT_MODE, true);
					startActivity(intent);
				}
			}
		});

		Button cancelBtn = (Button) layout.findViewById(R.id.btnNegative);
		cancelBtn.setText(R.string.btn_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDlg.cancel();

			}
		});

		deleteDlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		deleteDlg.setContentView(layout);
		deleteDlg.show();
	}

	/**
	 * Same confirmation dialog, but removal runs in an AsyncTask and success starts the row
	 * slide-out animation instead of a restart. rowViewToRemove must already point at the row; the
	 * adapters set it right after calling this method, before OK can be tapped.
	 */
	private void removeAccount(final EzAccount2 account) {
		final Dialog deleteDlg = new Dialog(this, R.style.MyDialogTheme);
		TextView textView = new TextView(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setPadding(10, 10, 10, 10);
		textView.setText(R.string.remove_account);
		TextView titleTxt =  new TextView(this);
		titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTxt.setPadding(10, 10, 10, 10);
		titleTxt.setText(R.string.warning_title);

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dlog_empty, null);
		LinearLayout title = (LinearLayout)layout.findViewById(R.id.titleLayout);
		title.addView(titleTxt);
		LinearLayout content = (LinearLayout)layout.findViewById(R.id.txtLayout);
		RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) content.getLayoutParams();
		llp.leftMargin = 10;
		content.setLayoutParams(llp);
		content.addView(textView);

		// Repeats the list item format: service name, UID and serial number joined by newlines.
		final String tag = account.getServiceName() + "\n" + account.getUID() + "\n" + account.getAccountSN();
		Button delBtn = (Button)layout.findViewById(R.id.btnPositive);
		delBtn.setText(R.string.btn_ok);
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						boolean removed = EzAccountManager.getInstance(getApplicationContext()).removeEzAccount(account);
						return removed;
					}
					@Override
					protected void onPostExecute(Boolean removed) {
						// The dialog closes only when removal succeeded; on failure it stays open
						// with its buttons active.
						if (removed) {
							deleteDlg.dismiss();
							deleteDlg.cancel();
							animateItemDeletion(tag);
						}
					}

				}.execute();
			}
		});

		Button cancelBtn = (Button)layout.findViewById(R.id.btnNegative);
		cancelBtn.setText(R.string.btn_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				deleteDlg.cancel();
			}
		});

		deleteDlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		deleteDlg.setContentView(layout);
		deleteDlg.show();

	}

	/**
	 * Fills the list using default layout. Will call setContentView w/ default layout.
	 */

	private void fillList() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				// loadAccounts runs on the worker thread and fillListInner on the main thread
				// after it finishes, so the manager's list is populated before it is read.
				EzAccountManager.getInstance(getApplicationContext()).loadAccounts();
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				fillListInner();
			}
		}.execute();
	}

	/**
	 * Replaces the content view with homelayout on every call, so every view reference is looked
	 * up again and the previous list with its listeners is discarded.
	 */
	private void fillListInner() {
		if (isEditMode) {
			((TextView) editAction).setText("Done");
		} else {
			((TextView) editAction).setText("Edit");
		}
		editAction.invalidate();
		System.out.println(">>using default layout...");
		setContentView(R.layout.homelayout);
		setStatusBarColor(findViewById(R.id.statusBarBackground), R.color.statusbar);
		accountList = (ListView) findViewById(R.id.account_list);
		accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		accountList.setEnabled(true);
		final EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
		if(instance.getEzAccountArrayList() == null) {
			System.out.println(">> Calling loadAccounts..");
		}else {
			System.out.println(">> Accounts alreay loaded...");
		}
		ArrayList<String> listData = instance.getEzAccountArrayList();
		if ((listData != null) && (listData.size() > 0)) {
			System.out.println(">> accountsLoaded ok...");
			// The adapter is built only for EzAccount2 data; otherwise ezAdapter keeps whatever
			// value it had before.
			if (instance.isEzAccount2Flag()) {
				ezAdapter = new EzAccountArrayAdapter(this, listData);
			} 
		}


		// The account count decides between the list and the empty state; a non-zero count
		// installs ezAdapter and the item click handler.
		if (EzAccountManager.getInstance(this).numAccounts() > 0) {
			accountList.setAdapter(ezAdapter);
			if (updateAdapter) {
				updateAdapter = false;
				ezAdapter.notifyDataSetChanged();
			}

			accountList.setOnItemClickListener(new OnItemClickListener() {

				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each item is service name, UID and serial number separated by newlines; the
					// serial number at index 2 identifies the account.
					String[] split = ((String) accountList.getAdapter().getItem(position)).split("\n");
					EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
					if(instance.isEzAccount2Flag()) {
						EzAccount2 account = instance.getEzAccountBySN(split[2]);
						if(account != null) {
							// Taps in edit mode are ignored; otherwise a PIN-enabled app goes
							// through PinActivity (request 20009) and the rest generate the OTP at
							// once.
							if (!isEditMode) {
								if(AppData.getInstance(HomeActivity.this).isPinEnabled()) {
									goPinScreen(account.getUID(), account.getServiceGID());
								}else {
									generateOTP(account);
								}
							}

						}else {
							// An item whose serial number no longer resolves to an account shows
							// the OTP error dialog.
							showOtpErrorDialog();
						}
					}
					else {
						EzAccount account = instance.getAccountBySN(split[2]);
						if(account != null) {
							if (!isEditMode) {
								if(AppData.getInstance(HomeActivity.this).isPinEnabled()) {
									goPinScreen(account.getUID(), account.getServiceGID());
								}
								else {
									generateOTP(account);
								}
							}
						}else {
							showOtpErrorDialog();
						}
					}
				}
			});
		}

		System.out.println(">> fillList numAccounts, "+ EzAccountManager.getInstance(getApplicationContext()).numAccounts());
		if (EzAccountManager.getInstance(getApplicationContext()).numAccounts() != 0) {

			System.out.println("=========== numAccounts > 0 ");
			findViewById(R.id.addAccountBtn).setVisibility(View.VISIBLE);
			addAccountBtn = (Button) findViewById(R.id.addAccountBtn);
			changeEditActionState(true);
		} else {
			// Empty state: the no-account layout is added to the root and set as the list's empty
			// view, editing is disabled and edit mode cleared, and addAccountBtn is taken from
			// that layout so the handler below goes to its button.
			LayoutInflater inflater = LayoutInflater.from(this);
			View emptyLayout = inflater.inflate(R.layout.no_account_layout, null);
			accountList.setEmptyView(emptyLayout);
			ViewGroup root = (ViewGroup) findViewById(R.id.root);
			root.addView(emptyLayout);
			TextView emptyTxt = (TextView) findViewById(R.id.no_account_txt);
			emptyTxt.setTypeface(mCodaTypeface);
			addAccountBtn = (Button)emptyLayout.findViewById(R.id.addAccountBtn);
			changeEditActionState(false);
			findViewById(R.id.addAccountBtn).setVisibility(View.INVISIBLE);
			isEditMode = false;
		}
		// Add account leads to showScanQrAlert and from there to the scanner with action 0.
		addAccountBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showScanQrAlert();
			}

		});
		addAccountBtn.setText(R.string.btn_add_account);
		addAccountBtn.setTypeface(mCodaTypeface);
		// The settings button becomes usable only now that the list has been built.
		menuButton.setClickable(true);
		menuButton.setEnabled(true);
	}

	/**
	 * Initializes the application SDK.
	 */

	protected void init() {
		try {
			// Any exception from EzTokenApplication.app.init is caught and reported in a short
			// toast, so the screen still loads.
			EzTokenApplication.app.init();
		}catch(Exception e) {
			Toast.makeText(this, "EzBioSDK not initialized", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}


	}

	/**
	 * Three paths, checked in order. If IS_FINGERPRINT_DEVICE_6_0 and HAS_REGISTERED_PRINTS_6_0
	 * are both set, the delegate is used. If HAS_REGISTERED_PRINTS is false,
	 * showAlert(ALERT_NO_FINGERPRINTS_ENROLLED) runs. Otherwise the SpassFingerprint identify call
	 * runs behind a cancelable dialog.
	 */
	private void showScanFingerAlertDialog(final String otp) {
		// check for 6.x
		if (IS_FINGERPRINT_DEVICE_6_0 && HAS_REGISTERED_PRINTS_6_0) {
			// The delegate has to exist before startFingerprintAuthentication receives it; its
			// authFinished displays the OTP on result 0.
			setupAuthCallback(otp); // sets this instance of delegate
			super.startFingerprintAuthentication(delegate);
		}
		else if (!HAS_REGISTERED_PRINTS) {
			showAlert(ALERT_NO_FINGERPRINTS_ENROLLED, this);
		} else {
			// Reached only when prints are registered and the 6.x path does not apply.
			final  SpassFingerprint mSpassFingerprint = new SpassFingerprint(this);
			//to allow cancel we will use a dialog wrapper instead of the native one
			final Dialog scanFingerDialog = new Dialog(this, R.style.MyDialogTheme);
			scanFingerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			scanFingerDialog.setContentView(R.layout.dlog_generic);
			// The back button cancels the scan dialog, touches outside it do not.
			scanFingerDialog.setCancelable(true);
			scanFingerDialog.setCanceledOnTouchOutside(false);

			final TextView tvTitle = (TextView) scanFingerDialog.findViewById(R.id.tvTitle);
			final TextView tvMsg =(TextView) scanFingerDialog .findViewById(R.id.tvMessage);
			final Button btnOk = (Button) scanFingerDialog .findViewById(R.id.btnPositive);
			final Button btnCancel = (Button) scanFingerDialog.findViewById(R.id.btnNegative);
			btnCancel.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			tvTitle.setTypeface(mCodaTypeface);
			tvMsg.setTypeface(mCodaTypeface);
			tvTitle.setText(R.string.auth_finger_scan_dialog_title);
			tvMsg.setText(getString(R.string.auth_finger_scan_dialog_msg));

			SpassFingerprint.IdentifyListener mIdentifyListener = new SpassFingerprint.IdentifyListener() {
				@Override
				public void onFinished(int eventStatus) {

					// No finger identified shows the failure dialog alone, unless the backup
					// password was accepted.
					try {
						int FingerprintIndex = mSpassFingerprint.getIdentifiedFingerprintIndex();
					}
					catch (IllegalStateException ise) {
						if (eventStatus != SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
							scanFingerDialog.cancel();
							showScanFingerResultFailedDialog();
							return;
						}
					}

					// Both a fingerprint match and an accepted backup password reveal the code;
					// any other status closes the scan dialog and shows the failure dialog.
					if ((eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) || (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS)) {
						scanFingerDialog.cancel();
						displayOTPDialog(otp);
						// Note: eventStatus will be STATUS_AUTHENTIFICATION_SUCCESS or 
						// STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS if the scanned fingerprint image is associated with any finger information in the fingerprint database 

					}else {
						scanFingerDialog.cancel();
						showScanFingerResultFailedDialog();
					}
				}
				@Override
				public void onReady() {
				}

				@Override
				public void onStarted() {
				}
			};

			// If identification cannot start, the scan dialog is cancelled before the show call
			// below.
			try {
				mSpassFingerprint.startIdentify(mIdentifyListener);
			} catch(SpassInvalidStateException ise){
				scanFingerDialog.cancel();
			}
			catch(IllegalStateException ise){
				scanFingerDialog.cancel();
			}
			scanFingerDialog.show();

		}
	}

	/**
	 * Cancelable failure notice with a single OK button; the OTP is not shown and no new scan is
	 * started from here.
	 */
	private void showScanFingerResultFailedDialog() {

		final Dialog scanFingerFailedDialog = new Dialog(this, R.style.MyDialogTheme);
		scanFingerFailedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		scanFingerFailedDialog.setContentView(R.layout.dlog_generic);
		scanFingerFailedDialog.setCancelable(true);
		scanFingerFailedDialog.setCanceledOnTouchOutside(false);

		final TextView tvTitle = (TextView) scanFingerFailedDialog.findViewById(R.id.tvTitle);
		final TextView tvMsg =(TextView) scanFingerFailedDialog.findViewById(R.id.tvMessage);
		final Button btnOk = (Button) scanFingerFailedDialog.findViewById(R.id.btnPositive);
		final Button btnCancel = (Button) scanFingerFailedDialog.findViewById(R.id.btnNegative);
		btnCancel.setVisibility(View.GONE);
		tvTitle.setTypeface(mCodaTypeface);
		tvMsg.setTypeface(mCodaTypeface);
		tvTitle.setText(R.string.auth_finger_scan_dialog_title);
		tvMsg.setText(R.string.auth_finger_scan_dialog_failed_msg);

		btnOk.setText(R.string.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scanFingerFailedDialog.cancel();
			}
		});

		scanFingerFailedDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// PinActivity result: the extra named extra is passed as the pin argument of generateOTP
		// together with the account's uid and gid.
		case 20009:{
			if(resultCode == Activity.RESULT_OK){
				String uid = data.getStringExtra("uid");
				String gid = data.getStringExtra("gid");
				String extra = data.getStringExtra("extra");
				generateOTP(uid, gid, extra);

			}
			break;
		}
		// CircleActivity result for tilt mode: the returned code is copied to the clipboard and
		// displayed.
		case 40001: {
			if(resultCode == Activity.RESULT_OK){ 
				String code = data.getStringExtra("code");
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(code);
				displayOTPDialog(code);
			}
			break;
		}

		// For 40002 the stored _otp, from the last generation, is copied to the clipboard and
		// displayed.
		case 40002 : {
			if(resultCode == Activity.RESULT_OK){
				String code = data.getStringExtra("code");
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(_otp);
				displayOTPDialog(_otp);
			}
			break;
		}

		}
	}

	/**
	 * Replaces the delegate field with one bound to this otp; result code 0 displays it and every
	 * other code is ignored.
	 */
	private void setupAuthCallback(final String otp) {

		this.delegate = new FingerprintAuthDelegate() {

			@Override
			public void authFinished(int resultCode, String msg) {
				switch(resultCode) {
				case 0 : {

					displayOTPDialog(otp);
					break;
				}
				default:
					break;

				}
			}
		};
	}

	/**
	 * Opens PinActivity with the account's uid and gid plus two navigation values; the result
	 * comes back as request 20009 in onActivityResult.
	 */
	private void goPinScreen(String uid, String gid) {
		Intent intent = new Intent(HomeActivity.this, PinActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);
		bundle.putString("gid", gid);
		bundle.putInt("navigatingTo", 2);
		bundle.putInt("navigatedFrom", 3);
		intent.putExtras(bundle);
		startActivityForResult(intent, 20009);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Generates the OTP for the account identified by uid and gid; the device data is protected
	 * with the pin combined with the device id.
	 */
	private void generateOTP(String uid, String gid, String pin) {
		EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
		// The manager's EzAccount2 flag chooses the account type and lookup; both branches run the
		// same decrypt, resurrect, generate and save steps.
		if (instance.isEzAccount2Flag()) {
			EzAccount2 account = instance.getEzAccountByUidAndGid(uid, gid);
			byte[] accountDeviceBytes = account.getAccountDevice();
			Device device = new Device();
			try {
				String suiteString = account.getSuiteString();
				byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
				boolean resurrected = false;
				if (decBytes == null) {
					decBytes = accountDeviceBytes;
				}
				try {
					// The key is the PIN followed by the hashed device id, so pin 1234 and hashed
					// id H give 1234H; persist below uses the same key, so a later call needs the
					// same PIN.
					device.resurrect(decBytes, pin + getDuid(true), suiteString);
					resurrected = true;
				} catch (Exception e) {
					System.out.println(">>exception in resurrect...");
				}
				System.out.println(">> resurrected = "+ resurrected);
				if (!resurrected) {
					device.resurrect(accountDeviceBytes, pin + getDuid(true), suiteString);
				}
				String otp = device.generateOTP();
				if ((otp == null) || (otp.equals("")) || (otp.length() == 0)) {
					showOtpErrorDialog();
				} else {
					_otp = otp;
					byte[] encBytes = encryptWithDeviceKey(device.persist(pin + getDuid(true)));
					account.setAccountDevice(encBytes);
					instance.updateAccount(account);
					// Shown directly through displayOTPDialog, unlike the no-PIN overloads, which
					// go through showOTPDialog and its tilt and fingerprint checks.
					displayOTPDialog(otp);
				}
			} catch(IOException ioe) {
				showOtpErrorDialog();
				ioe.printStackTrace();
			} catch (AlgorithmNotSupportedException e) {
				showOtpErrorDialog();
				e.printStackTrace();
			} catch (SystemErrorException e) {
				showOtpErrorDialog();
				e.printStackTrace();
			} catch (BadParameterException e) {
				showOtpErrorDialog();
				e.printStackTrace();
			}
		} else {
			EzAccount account = instance.getAccountByUidAndGid(uid, gid);
			byte[] accountDeviceBytes = account.getAccountDevice();
			Device device = new Device();
			try {
				String suiteString = account.getSuiteString();
				byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
				boolean resurrected = false;
				if (decBytes == null) {
					decBytes = accountDeviceBytes;
				}
				try {
					device.resurrect(decBytes, pin + getDuid(true), suiteString);
					resurrected = true;
				} catch (Exception e) {
					System.out.println(">>exception in resurrect...");
				}
				System.out.println(">> resurrected = "+ resurrected);
				if (!resurrected) {
					device.resurrect(accountDeviceBytes, pin + getDuid(true), suiteString);
				}
				String otp = device.generateOTP();
				if ((otp == null) || (otp.equals("")) || (otp.length() == 0)) {
					showOtpErrorDialog();
				} else {
					_otp = otp;
					byte[] encBytes = encryptWithDeviceKey(device.persist(pin + getDuid(true)));
					account.setAccountDevice(encBytes);
					instance.updateAccount(account);
					displayOTPDialog(otp);
				}
			} catch(IOException ioe) {
				showOtpErrorDialog();
				ioe.printStackTrace();
			} catch (AlgorithmNotSupportedException e) {
				showOtpErrorDialog();
				e.printStackTrace();
			} catch (SystemErrorException e) {
				showOtpErrorDialog();
				e.printStackTrace();
			} catch (BadParameterException e) {
				showOtpErrorDialog();
				e.printStackTrace();
			} catch (Exception e) {
				showOtpErrorDialog();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Full-screen, non-cancelable splash dialog that a Handler closes after 3000 ms.
	 */
	private void showSplashAlert() {
		final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dlg.setContentView(R.layout.splash);
		dlg.setCancelable(false);
		dlg.show();
		// close the splash after three seconds
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dlg.cancel();
			}
		}, 3000);
	}

	/**
	 * Slides the row being removed out of the list, then animates the remaining rows into place.
	 */
	private void animateItemDeletion(String tag) {
		// The list stays disabled until the first row moved by animateRemoval finishes its slide,
		// or until the next layout when no row moves.
		accountList.setEnabled(false);
		final LinearLayout rowForeground = (LinearLayout) rowViewToRemove.findViewById(R.id.rowForeground);
		final LinearLayout rowBackground = (LinearLayout) rowViewToRemove.findViewById(R.id.rowBackground);
		// The foreground slides left by the row's full width over 200 ms, while the background
		// fades out starting 100 ms after the slide begins.
		rowForeground.animate().setDuration(200).translationX(-rowViewToRemove.getWidth())
				.setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				System.out.println(">> removeView anim started...");
				System.out.println(">> animating background alpha");
				rowBackground.animate().setDuration(200).setStartDelay(100).alpha(0);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The ListView recycles this view for another item, so the background's alpha
				// (its fade stopped first) and the foreground's offset are reset before the item
				// is removed.
				rowBackground.animate().cancel();
				rowBackground.setAlpha(1);
				rowForeground.setTranslationX(0);
				System.out.println(">> removeView anim ended...");
				// Only after the slide ends is the item removed and the other rows moved.
				animateRemoval();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}

	/**
	 * Removes the row's item from the adapter and animates the remaining rows from their old tops
	 * to their new ones. Tops are recorded by stable item id before removal and compared in a
	 * one-shot pre-draw listener after the list lays out again.
	 */
	private void animateRemoval() {
		// remember the top of every visible row except the removed one
		final HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
		int firstVisiblePosition = accountList.getFirstVisiblePosition();
		for (int i = 0; i < accountList.getChildCount(); i++) {
			View child = accountList.getChildAt(i);
			if (child != rowViewToRemove) {
				int position = firstVisiblePosition + i;
				// Keyed by getItemId, which EzAccountArrayAdapter derives from the serial number,
				// so a row is matched to its item even after positions shift.
				long itemId = ezAdapter.getItemId(position);
				mItemIdTopMap.put(itemId, child.getTop());
			}
		}
		int position = accountList.getPositionForView(rowViewToRemove);
		// The removed item's position is resolved from the row view itself, not from a stored
		// index.
		ezAdapter.remove(ezAdapter.getItem(position));
		// Set so a later fillListInner refreshes its adapter and the list stays in edit mode while
		// accounts remain.
		updateAdapter = true;
		isEditMode = true;
		int numEntries = ezAdapter.getCount();
		// When the last account is gone the whole list is rebuilt, which switches to the
		// empty-state layout and clears edit mode.
		if (numEntries == 0) {
			fillList();
		}

		final ViewTreeObserver observer = accountList.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed at once, so the offsets are applied only for the first frame drawn after
				// the change.
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				int firstVisiblePosition = accountList.getFirstVisiblePosition();
				for (int i = 0; i < accountList.getChildCount(); i++) {
					View child = accountList.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = ezAdapter.getItemId(position);
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();
					if (startTop != null) {
						if (startTop != top) {
							// A moved row is pushed back to its old place and animated to zero.
							// Example: old top 240 and new top 120 give delta 120, so the row
							// starts 120 px lower and slides up over 200 ms.
							int delta = startTop - top;
							child.setTranslationY(delta);
							child.animate().setDuration(200).translationY(0);
							// Only the first animation started re-enables the list when it ends.
							if (firstAnimation) {
								child.animate().withEndAction(new Runnable() {
									@Override
									public void run() {
										accountList.setEnabled(true);
									}
								});
								firstAnimation = false;
							}
						}
					} else {
						// the row was not visible before, slide it in from above or below
						int childHeight = child.getHeight() + accountList.getDividerHeight();
						if (i <= 0) {
							childHeight = -childHeight;
						}
						// (top + childHeight) - top equals childHeight, so the offset is the
						// height computed above.
						int delta = (top + childHeight) - top;
						child.setTranslationY(delta);
						child.animate().setDuration(200).translationY(0);
						if (firstAnimation) {
							child.animate().withEndAction(new Runnable() {
								@Override
								public void run() {
									accountList.setEnabled(true);
								}
							});
							firstAnimation = false;
						}
					}
				}
				// With no row moved (the bottom row removed), no end action re-enables the list.
				if (firstAnimation) {
					accountList.setEnabled(true);
				}
				mItemIdTopMap.clear();
				// Returning true lets this frame draw with the new translations.
				return true;
			}
		});
	}

	/**
	 * Calls runParse only when a push ID exists and no gcmToken is stored in appSettings, so a
	 * device with a saved token does not register again from here.
	 */
	private void tryRegisterForPush() {
		System.out.println(">> trying push registration....");
		AppData appInstance = AppData.getInstance(this);
		String pushID = appInstance.getPushID();
		if ((pushID != null) && (pushID.length() > 0)) {
			String gcmToken = getSharedPreferences("appSettings", MODE_PRIVATE).getString("gcmToken", "");
			if ((gcmToken == null) || (gcmToken.length() == 0)) {
				runParse(pushID);
			}
		}
	}

	/**
	 * Bottom sheet with the actions for one EzAccount2. setAccount, setActivity and
	 * setMCodaTypeface must all be called before show, since setupDialog reads them and they are
	 * not saved with the fragment. A sheet recreated without them (e.g. on rotation) closes.
	 */
	public static class AccountBottomSheetDialog extends BottomSheetDialogFragment {
		private EzAccount2 account;
		private HomeActivity activity;
		private Typeface mCodaTypeface;
		/**
		 * Public no-argument constructor, which the fragment framework uses when it recreates the
		 * sheet; such a sheet has no account set.
		 */
		public AccountBottomSheetDialog() {
			super();
		}

		public void setAccount(EzAccount2 account) {
			this.account = account;

		}

		public void setActivity(HomeActivity activity) {
			this.activity = activity;

		}
		/**
		 * Declare a simple BottomSheetDialog
		 */
		@Override
		public void setupDialog(Dialog dialog, int style) {
			super.setupDialog(dialog, style);
			if (account == null) {
				dismissAllowingStateLoss();
				return;
			}
			View contentView = View.inflate(getContext(), R.layout.account_dialog_layout, null);
			String _gid = account.getServiceGID();
			// The scan button gets a handler only when the account has a non-empty service GID;
			// otherwise tapping it does nothing.
			if(_gid != null && _gid.length() > 0) {
				Button scanQRBtn = (Button)contentView.findViewById(R.id.scanQRBtn);
				scanQRBtn.setTypeface(mCodaTypeface);
				scanQRBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Action 2 reads the tapped account fields, which the row click stored
						// before showing this sheet.
						activity.checkPermissions(2, null);
						dismiss();
					}
				});
			}
			Button tokenInfoBtn = (Button)contentView.findViewById(R.id.tokenInfoBtn);
			tokenInfoBtn.setTypeface(mCodaTypeface);
			tokenInfoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showSN(account);
					dismiss();
				}
			});

			Button cancelBtn = (Button)contentView.findViewById(R.id.cancelBtn);
			cancelBtn.setTypeface(mCodaTypeface);
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			dialog.setContentView(contentView);
		}

		public void setMCodaTypeface(Typeface codaTypeface) {
			mCodaTypeface = codaTypeface;

		}
	}//bottomSheet

	/**
	 * Renders each menu entry as a padded TextView with the account font and a bordered
	 * background. A row is built only when convertView is null; a recycled row is returned as it
	 * is.
	 */
	class AccountDialogMenuListAdapter extends ArrayAdapter<String> {
		private final String[] entries;

		public AccountDialogMenuListAdapter(Context context, String[] entries) {
			super(context, R.layout.account_row_layout, entries);

			this.entries = entries;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			if (rowView == null) {
				TextView view = new TextView(HomeActivity.this);
				rowView = view;
				view.setPadding(20, 20, 20, 20);
				view.setTypeface(mCodaTypeface);
				view.setTextSize(18);
				view.setText(entries[position]);
				view.setBackground(getResources().getDrawable(R.drawable.acct_dlg_borderbkgrnd));

			}
			return rowView;
		}
	}

	/**
	 * One countdown tick. doInBackground computes the remaining lock time against the stored lock
	 * start, publishes it as mm:ss while positive and returns it; onPostExecute clears the lock
	 * and stops the timer once it is zero or less.
	 */
	private class timerAsyncTask extends AsyncTask<Void, String, Long> {
		/**
		 * Read once when the task is built, which happens on the main thread inside the handler
		 * post.
		 */
		long lockDuration = AppData.getInstance(HomeActivity.this).getLockDuration();

		@Override
		protected Long doInBackground(Void... params) {
			long now = System.currentTimeMillis();
			long lockTime = AppData.getInstance(HomeActivity.this).getLockTime();

			long delta = (lockDuration - (now - lockTime));
			// Example: 224500 ms left gives 224500 / 60000 = 3 minutes and (224500 % 60000) / 1000
			// = 44 seconds, formatted as 03:44 with a trailing space.
			long mins = delta / (1000 * 60);
			long secs = (delta % (1000 * 60)) / 1000;
			String time = String.format("%02d:%02d ", mins, secs);

			if (delta > 0) {
				publishProgress(time);
			}
			return delta;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the main thread and writes into the lock dialog's message view set in
			// showLockedDialog.
			tvMsg.setText(getString(R.string.app_locked_countdown_msg, values[0]));
		}

		@Override
		protected void onPostExecute(Long delta) {
			// Clears the same three lock fields as onResume, then closes the dialog and cancels
			// both task and timer so no further ticks run.
			if (delta <= 0) {
				AppData instance = AppData.getInstance(HomeActivity.this);
				instance.setAppLocked(false);
				instance.resetLockTime();
				instance.setTiltAttempts(0);
				appLockedDialog.dismiss();
				doAsynchronousTask.cancel();
				timer.cancel();
			}
		}
	}

	// this class is used to display the accounts inside a ListView
	private class CustomEzArrayAdapter extends ArrayAdapter<String> {
		private final Activity context;
		private final String[] entries;
		private EzAccount[] accounts;
		private EzAccount2[] accounts2;

		/**
		 * Each constructor fills one of the two account arrays and leaves the other null; which
		 * one is set selects the branches in getCount and getItemId.
		 */
		public CustomEzArrayAdapter(Activity context, String[] entries, EzAccount[] accounts) {
			super(context, R.layout.account_row_layout, entries);
			this.context = context;
			this.entries = entries;
			this.accounts = accounts;
			this.accounts2 = null;
		}

		public CustomEzArrayAdapter(Activity context, String[] entries, EzAccount2[] accounts) {
			super(context, R.layout.account_row_layout, entries);
			this.context = context;
			this.entries = entries;
			this.accounts2 = accounts;
			this.accounts = null;
		}

		/**
		 * Uses accounts2.length when only accounts2 is set and accounts.length otherwise; the
		 * entries array given to super does not affect the count.
		 */
		@Override
		public int getCount() {
			boolean isAcct2 = false;
			if ((accounts == null) && (accounts2 != null)) {
				isAcct2 = true;
			}
			if ((accounts != null) && (accounts2 == null)) {
				isAcct2 = false;
			}
			return isAcct2 ? accounts2.length : accounts.length;
		}

		public void setAccounts2(EzAccount2[] acct2) {
			this.accounts2 = acct2;
		}

		public void setAccounts(EzAccount[] acct) {
			this.accounts = acct;
		}

		/**
		 * The id is the hashCode of the trimmed serial number, UID and service name joined
		 * together, taken from accounts when set and from a non-empty accounts2 otherwise; -1 when
		 * neither applies. Two accounts with the same three values share an id.
		 */
		@Override
		public long getItemId(int position) {
			if (accounts != null) {
				String mTag = accounts[position].getAccountSN().trim() + accounts[position].getUID().trim()
						+ accounts[position].getServiceName().trim();
				return mTag.hashCode();
			} else if ((accounts2 != null) && (accounts2.length > 0)) {
				String mTag = accounts2[position].getAccountSN().trim() + accounts2[position].getUID().trim()
						+ accounts2[position].getServiceName().trim();
				return mTag.hashCode();
			}

			return -1;
		}

		/**
		 * Declares ids stable, so ListView may match rows to items by id across data changes.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Binds rows from accounts2 only; a view holder is created once per inflated row and found
		 * again through the view's tag.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			final EzAccount2 account = accounts2[position]; 
			if (rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.account_row_layout, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.grpText = (TextView) rowView.findViewById(R.id.grpRowTxt);
				viewHolder.usrText = (TextView) rowView.findViewById(R.id.usrRowTxt);
				viewHolder.delete = (ImageView) rowView.findViewById(R.id.deleteBtn);
				viewHolder.options = (ImageView) rowView.findViewById(R.id.optionsBtn);
				viewHolder.options.setImageResource(R.drawable.key163);
				viewHolder.rowTxtLayout = rowView.findViewById(R.id.rowTxtLayout);
				viewHolder.rowView = rowView;
				rowView.setTag(viewHolder);
			}

			final ViewHolder holder = (ViewHolder) rowView.getTag();
			String grpName = account.getServiceName();
			String usrName = account.getUID();
			holder.grpText.setText(grpName);
			holder.grpText.setTypeface(mCodaTypeface);
			holder.usrText.setText(usrName);
			holder.usrText.setTypeface(mCodaTypeface);
			if (isEditMode) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						removeAccount(account);
						// Set right after removeAccount opens its confirmation dialog, so it is in
						// place before OK can start the slide-out animation.
						rowViewToRemove = holder.rowView;
					}
				});
				holder.options.setVisibility(View.INVISIBLE);
				holder.rowTxtLayout.setEnabled(false);
			} else {
				holder.delete.setVisibility(View.GONE);
				holder.options.setVisibility(View.VISIBLE);
				holder.rowTxtLayout.setEnabled(true);
			}

			holder.options.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					if (!isEditMode) {
						if(AppData.getInstance(HomeActivity.this).isPinEnabled()) {
							goPinScreen(account.getUID(), account.getServiceGID());
						}else {
							generateOTP(account);
						}
					}


				}
			});
			// The text area opens the bottom sheet; the tapped fields and action 2 are stored
			// first so a scan started from the sheet targets this account.
			holder.rowTxtLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tappedAcctGID = account.getServiceGID();
					tappedAcctUID = account.getUID();
					tappedAcctSvcName = account.getServiceName();
					currentPermAction = 2;
					AccountBottomSheetDialog accountBottomSheetDialog = new AccountBottomSheetDialog();
					accountBottomSheetDialog.setAccount(account);
					accountBottomSheetDialog.setActivity(HomeActivity.this);
					accountBottomSheetDialog.setMCodaTypeface(mCodaTypeface);
					accountBottomSheetDialog.show(HomeActivity.this
							.getSupportFragmentManager(), accountBottomSheetDialog.getTag());
				}
			});
			return rowView;
		}

		private class ViewHolder {
			public TextView grpText;
			public TextView usrText;
			public ImageView delete;
			public ImageView options;
			public View rowTxtLayout;
			public View rowView;
		}
	}

	/**
	 * Adapter installed on the account list. Items are strings of service name, UID and serial
	 * number separated by newlines, and each row looks its EzAccount2 up again by serial number on
	 * every getView.
	 */
	private class EzAccountArrayAdapter extends ArrayAdapter<String> {
		private final Activity context;
		/**
		 * Maps each serial number to the item's position at construction; the values never change,
		 * so ids stay stable after removals. A repeated serial number keeps the last position.
		 */
		private LinkedHashMap<String, Integer> mIdMap = new LinkedHashMap<String, Integer>();

		public EzAccountArrayAdapter(Activity context, List<String> objects) {
			super(context, R.layout.account_row_layout, objects);
			this.context = context;
			for (int i = 0; i < objects.size(); i++) {
				String[] split = objects.get(i).split("\n");
				// Each item needs at least three newline-separated parts, or split[2] throws
				// ArrayIndexOutOfBoundsException.
				mIdMap.put(split[2], i);
			}
		}

		/**
		 * Example: items A, B, C get ids 0, 1, 2; after B is removed, C sits at position 1 but
		 * still returns 2, which lets animateRemoval find C's old top.
		 */
		@Override
		public long getItemId(int position) {
			String[] parts = getItem(position).split("\n");
			return mIdMap.get(parts[2]);
		}

		/**
		 * Stable ids are what animateRemoval relies on to pair rows before and after a removal.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			System.out.println("============ getview enters ===========");
			final String item = getItem(position);
			if (rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.account_row_layout, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.grpText = (TextView) rowView.findViewById(R.id.grpRowTxt);
				viewHolder.usrText = (TextView) rowView.findViewById(R.id.usrRowTxt);
				viewHolder.delete = (ImageView) rowView.findViewById(R.id.deleteBtn);
				viewHolder.options = (ImageView) rowView.findViewById(R.id.optionsBtn);
				viewHolder.options.setImageResource(R.drawable.key163);
				viewHolder.rowTxtLayout = rowView.findViewById(R.id.rowTxtLayout);
				viewHolder.rowView = rowView;
				rowView.setTag(viewHolder);
			}
			String[] data = item.split("\n");
			final ViewHolder holder = (ViewHolder) rowView.getTag();

			final EzAccount2 account = EzAccountManager.getInstance(HomeActivity.this).getEzAccountBySN(
					data[2]);
			// When no account matches the serial number, the row is returned without binding text
			// or listeners.
			if (account != null) {
				String grpName = account.getServiceName();
				String usrName = account.getUID();
				holder.grpText.setText(grpName);
				holder.grpText.setTypeface(mCodaTypeface);
				holder.usrText.setText(usrName);
				holder.usrText.setTypeface(mCodaTypeface);
				// Edit mode shows the delete button and hides the options icon; the text area is
				// disabled, so its bottom-sheet click does not fire.
				if (isEditMode) {
					holder.delete.setVisibility(View.VISIBLE);
					holder.delete.setOnClickListener(new OnClickListener() {
						@Override public void onClick(View v) {
							removeAccount(account);
							// animateItemDeletion reads this row after the background removal
							// succeeds.
							rowViewToRemove = holder.rowView;
						}
					});
					holder.options.setVisibility(View.INVISIBLE);
					holder.rowTxtLayout.setEnabled(false);
				} else {
					holder.delete.setVisibility(View.GONE);
					holder.options.setVisibility(View.VISIBLE);
					holder.rowTxtLayout.setEnabled(true);
				}

				holder.options.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						if (!isEditMode) {
							if(AppData.getInstance(HomeActivity.this).isPinEnabled()) {
								goPinScreen(account.getUID(), account.getServiceGID());
							}else {
								generateOTP(account);
							}
						}
					}
				});
				holder.rowTxtLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						tappedAcctGID = account.getServiceGID();
						tappedAcctUID = account.getUID();
						tappedAcctSvcName = account.getServiceName();
						currentPermAction = 2;
						AccountBottomSheetDialog accountBottomSheetDialog = new AccountBottomSheetDialog();
						accountBottomSheetDialog.setAccount(account);
						accountBottomSheetDialog.setActivity(HomeActivity.this);
						accountBottomSheetDialog.setMCodaTypeface(mCodaTypeface);
						accountBottomSheetDialog.show(HomeActivity.this
								.getSupportFragmentManager(), accountBottomSheetDialog.getTag());
					}
				});
			}// if account != null
			return rowView;
		}

		private class ViewHolder {
			public TextView grpText;
			public TextView usrText;
			public ImageView delete;
			public ImageView options;
			public View rowTxtLayout;
			public View rowView;
		}
	}
}
