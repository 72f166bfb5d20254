/*
 * Builds the settings screen, which shows the gateway URL, push ID, app version and three sign-in
 * toggles: biometric, fingerprint and secure (PIN). The handlers treat the toggles as mutually
 * exclusive. A click stores in authOpFlag which toggle started the change (0 secure, 1 biometric,
 * 2 fingerprint). It then first asks the user to confirm turning off the method that is active
 * now, through a PIN screen, a fingerprint scan or a permission request. The answer comes back
 * through onActivityResult, onRequestPermissionsResult, the SpassFingerprint listener or the
 * FingerprintAuthDelegate. These read authOpFlag and FINGER_AUTH_OP_MODE to decide which toggles
 * and matching AppData flags to set, and which to roll back. Turning the PIN off re-protects every
 * stored account with the device ID alone, then deletes the encrypted PIN check value.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.ezfingerprint.FingerprintAuthDelegate;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * The fingerprint capability flags (IS_FINGERPRINT_DEVICE, HAS_REGISTERED_PRINTS and their _6_0
 * variants), showAlert, mCodaTypeface and editAction are not declared here, so they come from
 * SuperActivity or its ancestors.
 */
public class SettingsActivity extends SuperActivity {

	/**
	 * The handlers keep each toggle's checked state in step with its AppData flag by setting both
	 * together.
	 */
	private ToggleButton bioToggle;
	private ToggleButton fingerToggle;
	private ToggleButton secureToggle;

	private boolean isCreateBio = true;
	private boolean isCreateFinger = true;
	private boolean isCreateSecure = true;

	/**
	 * Static, and in the shown code only ever reset to -1 after a biometric-related activity
	 * result.
	 */
	private static int BIO_AUTH_OP_MODE = -1;
	/**
	 * Set to 3 by disableFinger. The fingerprint listeners branch on this value. Because it is
	 * static, it survives across instances of this screen.
	 */
	private static int FINGER_AUTH_OP_MODE = -1;
	/**
	 * Holds whether the last request 10003 came back with RESULT_OK. It decides between finishing
	 * the switch away from biometric and restoring biometric.
	 */
	private static boolean BIO_AUTH_OP_MODE_RESULT = false;
	private boolean FINGER_AUTH_OP_MODE_RESULT = false;

	/**
	 * Records which toggle started the current operation: 0 secure, 1 biometric, 2 fingerprint, -1
	 * none. Because it is public static, a value left over from an earlier flow is still seen by
	 * the next result handler unless some path resets it to -1.
	 */
	public static int authOpFlag = -1;
	/**
	 * These three are true when a toggle's own "off" click started the operation, and false when
	 * another toggle's "on" click started it.
	 */
	private boolean isFingerToggleOp = false;
	private boolean isBioToggleOp = false;
	private boolean isSecureOp = false;

	/**
	 * Set by checkPermissions to 1 (disable biometric) or 2 (delete profile). On a denied
	 * permission it decides whether the biometric toggle is re-checked.
	 */
	private int checkPermissionForAction = -1;
	private static int bioUpdateReqType = -1;

	/**
	 * A new delegate is built by setupAuthCallback right before each platform fingerprint
	 * authentication starts.
	 */
	private FingerprintAuthDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action-bar options are assigned before super.onCreate(), so they already hold these
		// values when it runs.
		currentWindowTitle = getString(R.string.settings_title);
		hasActionBar = true;
		EditActionEnabled = true;
		hasBackButtonEnabled = true;
		menuButtonEnabled = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_layout);
		setStatusBarColor(findViewById(R.id.statusBarBackground),R.color.statusbar);

		bioToggle = (ToggleButton) findViewById(R.id.bioToggle);
		fingerToggle = (ToggleButton) findViewById(R.id.fingerToggle);
		secureToggle = (ToggleButton) findViewById(R.id.secureToggle);

		TextView gatewaySubTitle = (TextView) findViewById(R.id.settings_gatewaysubtitle);
		gatewaySubTitle.setText(AppData.getInstance(this).getGatewayURL());

		// The biometric row is always hidden. Its toggle still takes part in the mutual-exclusion
		// logic below.
		findViewById(R.id.bioLayout).setVisibility(View.GONE);

		// isUserEnrolled returns false, so the biometric toggle always starts unchecked, whatever
		// the stored flag says.
		bioToggle.setChecked(AppData.getInstance(this).isBioAuthEnabled() && isUserEnrolled());

		fingerToggle.setChecked(AppData.getInstance(this).isFingerScannerEnabled());

		secureToggle.setChecked(AppData.getInstance(this).isPinEnabled());
		// Which account list counts depends on isEzAccount2Flag. When the active list is empty,
		// all three toggles are disabled so no protection change can start.
		EzAccountManager acctMgr = EzAccountManager.getInstance(this);
		if(acctMgr.isEzAccount2Flag() && acctMgr.getAccounts2().size() == 0) {
			bioToggle.setEnabled(false);
			secureToggle.setEnabled(false);
			fingerToggle.setEnabled(false);
		}
		if(!acctMgr.isEzAccount2Flag() && acctMgr.getAccounts().size() == 0) {
			bioToggle.setEnabled(false);
			secureToggle.setEnabled(false);
			fingerToggle.setEnabled(false);
		}

		// A ToggleButton flips its checked state before calling onClick, so isChecked below
		// already holds the state the user asked for.
		secureToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				authOpFlag = 0;

				boolean isChecked = secureToggle.isChecked();
				// To turn secure on, the method that is on now is switched off first, with
				// biometric checked before fingerprint. The result handlers then turn secure on
				// because authOpFlag is 0. If neither is on and no PIN exists yet, a new PIN is
				// set through request 41002. If a PIN already exists and neither method is on,
				// nothing else happens and the toggle stays checked.
				if (isChecked) {
					//First comes bio, then finger and then secure.

					if (AppData.getInstance(SettingsActivity.this).isBioAuthEnabled()) {
						isBioToggleOp = false;
						// From API 23, checkPermissions must confirm CAMERA and RECORD_AUDIO
						// before disableBiometric runs. Below 23, those permissions are granted at
						// install time.
						if (Build.VERSION.SDK_INT >= 23) {// Marshmallow
							checkPermissions(false);
						} else {
							disableBiometric();
						}
					} else if (AppData.getInstance(SettingsActivity.this).isFingerScannerEnabled()) {
						isFingerToggleOp = false;
						disableFinger();
					} else if (!AppData.getInstance(SettingsActivity.this).isPinEnabled()) {
						Intent intent = new Intent(SettingsActivity.this, SetPinActivity.class);
						startActivityForResult(intent, 41002);

						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				} else {
					// With authOpFlag at -1, the 40001 result handler touches only the secure
					// toggle and the PIN flag.
					authOpFlag = -1;
					// Turning secure off asks for the current PIN through PinActivity. The answer
					// is handled under request code 40001.
					disableSecureAlignment();
				}
			}
		});

		bioToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				authOpFlag = 1;

				boolean isChecked = bioToggle.isChecked();
				// Fingerprint is checked before secure. Only one of them is asked to turn off, and
				// authOpFlag 1 steers what the result handlers do afterwards.
				if (isChecked) {//its going to be enabled, that means disable finger and disable Secure

					if (fingerToggle.isChecked()) {
						isFingerToggleOp = false;
						disableFinger();
					} else if (secureToggle.isChecked()) {
						isSecureOp = false;
						disableSecureAlignment();
					}

				} else {// its going to be disabled

					// Turning biometric off goes through the same permission chain as the other
					// handlers, with isBioToggleOp marking it as this toggle's own request.
					isBioToggleOp = true;
					if (Build.VERSION.SDK_INT >= 23) {// Marshmallow
						checkPermissions(false);
					} else {
						disableBiometric();
					}
				}
			}
		});

		fingerToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked_finger = fingerToggle.isChecked();
				if (isChecked_finger) {

					// authOpFlag is set only when turning fingerprint on. The "off" branch calls
					// disableFinger with whatever value authOpFlag already holds.
					authOpFlag = 2;

					if (bioToggle.isChecked()) { // then it must alert to disable bio
						isBioToggleOp = false;
						if (Build.VERSION.SDK_INT >= 23) {// Marshmallow
							checkPermissions(false);
						} else {
							disableBiometric();
						}
					} else if (secureToggle.isChecked()) {
						isSecureOp = false;
						disableSecureAlignment();
					} else {
						// Fingerprint is enabled directly only when nothing else is on. The
						// IS_FINGERPRINT_DEVICE path needs enrolled prints. The _6_0 path also
						// needs the USE_FINGERPRINT runtime permission.
						if (IS_FINGERPRINT_DEVICE) {
							if (HAS_REGISTERED_PRINTS) {
								fingerToggle.setChecked(true);
								AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
							} else {
								showAlert(ALERT_NO_FINGERPRINTS_ENROLLED, SettingsActivity.this);
							}
						} else if (IS_FINGERPRINT_DEVICE_6_0) {
							int permissionCheck = ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.USE_FINGERPRINT);

							if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
								// The answer arrives in onRequestPermissionsResult under 9005,
								// which repeats the enrolled-prints check made in the else branch.
								ActivityCompat.requestPermissions(SettingsActivity.this, new String[] {Manifest.permission.USE_FINGERPRINT},
										9005);
							} else {
								if (HAS_REGISTERED_PRINTS_6_0) {
									fingerToggle.setChecked(true);
									AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
								} else {
									fingerToggle.setChecked(false);
									AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
									showAlert(ALERT_NO_FINGERPRINTS_6_0_ENROLLED, SettingsActivity.this);
								}
							}
						}
					}

				} else {
					// Turning fingerprint off needs a successful scan first, run by disableFinger.
					isFingerToggleOp = true;
					disableFinger();
				}
			}
		});

		TextView authSettingsTitle = (TextView) findViewById(R.id.settings_authsettingstitle);
		authSettingsTitle.setTypeface(mCodaTypeface);
		TextView gatewayTitle = (TextView) findViewById(R.id.settings_gatewaytitle);
		gatewayTitle.setTypeface(mCodaTypeface);
		// The same subtitle view is looked up again only to set its typeface.
		gatewaySubTitle = (TextView) findViewById(R.id.settings_gatewaysubtitle);
		gatewaySubTitle.setTypeface(mCodaTypeface);
		TextView secureTitle = (TextView) findViewById(R.id.settings_securetitle);
		secureTitle.setTypeface(mCodaTypeface);
		TextView changeTxt = (TextView) findViewById(R.id.settings_change_secure);
		changeTxt.setTypeface(mCodaTypeface);
		TextView bioTitle = (TextView) findViewById(R.id.settings_biotitle);
		bioTitle.setTypeface(mCodaTypeface);
		TextView fingerTitle = (TextView) findViewById(R.id.settings_fingertitle);
		fingerTitle.setTypeface(mCodaTypeface);
		TextView pushIdTitle = (TextView) findViewById(R.id.settings_pushidtitle);
		pushIdTitle.setTypeface(mCodaTypeface);
		TextView pushIdSubTitle = (TextView) findViewById(R.id.settings_pushidsubtitle);
		pushIdSubTitle.setTypeface(mCodaTypeface);
		pushIdSubTitle.setText(AppData.getInstance(this).getPushID());
		TextView aboutTitle = (TextView) findViewById(R.id.settings_abouttitle);
		aboutTitle.setTypeface(mCodaTypeface);
		TextView versionTitleTxt = (TextView) findViewById(R.id.settings_versiontitle);
		versionTitleTxt.setTypeface(mCodaTypeface);
		TextView versionTxt = (TextView) findViewById(R.id.settings_version);
		versionTxt.setTypeface(mCodaTypeface);
		// The version label reads versionName and versionCode joined by a dot. For example, name
		// "2.1" and code 15 show "2.1.15". If the package lookup fails, the label shows "N/A".
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pInfo != null) {
			versionTxt.setText(pInfo.versionName + "." + pInfo.versionCode);
		} else {
			versionTxt.setText("N/A");
		}
		TextView copyRightTxt = (TextView) findViewById(R.id.settings_copyrighttitle);
		copyRightTxt.setTypeface(mCodaTypeface);

		// On IS_FINGERPRINT_DEVICE hardware the fingerprint row is shown even without enrolled
		// prints. On _6_0 hardware it is shown only when prints are enrolled.
		if (IS_FINGERPRINT_DEVICE) {
			findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
		} else if (IS_FINGERPRINT_DEVICE_6_0) {
			if (HAS_REGISTERED_PRINTS_6_0) {
				findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
		}

		((Button) editAction).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

		updateGCMTokenLabel();
	}

	/**
	 * Always returns false.
	 */
	public static boolean isUserEnrolled() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 9001: {
				// An interrupted request gives an empty grantResults array. The length check
				// treats that the same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, request for next permission
					int permissionCheck = ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.RECORD_AUDIO);

					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(SettingsActivity.this, new String[] {Manifest.permission.RECORD_AUDIO},
								9002);
					}

				} else {
					// checkPermissions stores only 1 or 2, so after its requests a denial takes
					// the else branch and re-checks the biometric toggle.
					if (checkPermissionForAction == 0) {
						bioToggle.setChecked(false);
					} else {
						bioToggle.setChecked(true);
					}
				}
			}
			break;

			case 9002: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {
					if (checkPermissionForAction == 0) {
						bioToggle.setChecked(false);
					} else {
						bioToggle.setChecked(true);
					}
				}
			}
			break;

			case 9005: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Matches the already-granted branch of the fingerprint toggle handler. An
					// enrolled print turns fingerprint on. No print keeps it off and alerts the
					// user.
					if (HAS_REGISTERED_PRINTS_6_0) {
						fingerToggle.setChecked(true);
						AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
					} else {
						fingerToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
						showAlert(ALERT_NO_FINGERPRINTS_6_0_ENROLLED, SettingsActivity.this);
					}
				} else {
					// A denied fingerprint permission leaves fingerprint off.
					fingerToggle.setChecked(false);
					AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each request code belongs to one flow: 10001 to 10005 are biometric screens, 40001 is
		// the PIN check that turns secure off, and 41002 is setting a new PIN.
		if (requestCode == 10001) {

			switch (resultCode) {
				// A -999 result from request 10001 turns biometric off, hides the delete row and
				// removes the "forcedEnrollForAuth" preference.
				case -999: {

					isCreateBio = true;
					AppData.getInstance(this).setBioAuthEnabled(false);
					bioToggle.setChecked(false);

					findViewById(R.id.settings_del_biotitle).setVisibility(View.GONE);

					SharedPreferences prefs_main = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
					prefs_main.edit().remove("forcedEnrollForAuth").commit();

				}
				break;
			}

			BIO_AUTH_OP_MODE = -1;
		} else if (requestCode == 10002) {

			switch (resultCode) {
				// When request 10002 is cancelled, fingerprint is switched off and biometric is
				// switched back on.
				case RESULT_CANCELED: {
					fingerToggle.setChecked(false);
					AppData.getInstance(this).setFingerScannerEnabled(false);

					AppData.getInstance(this).setBioAuthEnabled(true);
					bioToggle.setChecked(true);
				}
				break;
			}

			BIO_AUTH_OP_MODE = -1;
		} else if (requestCode == 10003) {

			System.out.println("====== onActivityResult disableBiometric authOpFlag = [" + authOpFlag + "] ======");
			switch (resultCode) {

				case RESULT_OK:

					BIO_AUTH_OP_MODE_RESULT = true;
					break;

				default:
					BIO_AUTH_OP_MODE_RESULT = false;
					break;
			}

			// A successful check finishes the switch to the toggle named by authOpFlag and turns
			// biometric off.
			if (BIO_AUTH_OP_MODE_RESULT) {

				// For secure (0), an existing PIN is turned on at once through setTiltEnabled.
				// Without a PIN, SetPinActivity is opened, and its RESULT_OK under 41002 turns
				// secure on.
				if (authOpFlag == 0) {

					if (AppData.getInstance(this).isPinEnabled()) {

						secureToggle.setChecked(true);
						AppData.getInstance(this).setTiltEnabled(true);

						bioToggle.setChecked(false);
						AppData.getInstance(this).setBioAuthEnabled(false);
						findViewById(R.id.settings_del_biotitle).setVisibility(View.GONE);
					} else {
						Intent setPinIntent = new Intent(this, SetPinActivity.class);
						startActivityForResult(setPinIntent, 41002);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}

				} else if (authOpFlag == 2) {

					fingerToggle.setChecked(true);
					AppData.getInstance(this).setFingerScannerEnabled(true);

					bioToggle.setChecked(false);
					AppData.getInstance(this).setBioAuthEnabled(false);

					findViewById(R.id.settings_del_biotitle).setVisibility(View.GONE);

				} else {
					bioToggle.setChecked(false);
					AppData.getInstance(this).setBioAuthEnabled(false);
					findViewById(R.id.settings_del_biotitle).setVisibility(View.GONE);

				}
			} else {

				// A failed or cancelled check undoes the target toggle and leaves biometric on,
				// with its delete row visible again.
				if (authOpFlag == 2) {

					fingerToggle.setChecked(false);
					AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);

				} else if (authOpFlag == 0) {

					secureToggle.setChecked(false);
					AppData.getInstance(SettingsActivity.this).setTiltEnabled(false);
					findViewById(R.id.secure_change_layout).setVisibility(View.GONE);
				}

				bioToggle.setChecked(true);
				AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
				findViewById(R.id.settings_del_biotitle).setVisibility(View.VISIBLE);
			}

			// Both values are reset so the next toggle click starts from a clean state.
			BIO_AUTH_OP_MODE = -1;
			authOpFlag = -1;
		} else if (requestCode == 10004) {

			switch (resultCode) {
				case RESULT_OK: {
					bioToggle.setChecked(true);
					AppData.getInstance(this).setBioAuthEnabled(true);
				}
				break;

				case RESULT_CANCELED:
					break;
			}

			BIO_AUTH_OP_MODE = -1;
		} else if (requestCode == 10005) {

			switch (resultCode) {
				case RESULT_OK:

					deleteUser();
					break;

				case RESULT_CANCELED:

					break;
			}

			BIO_AUTH_OP_MODE = -1;
		} else if (requestCode == 40001) {

			switch (resultCode) {
				case RESULT_OK: {

					// The "extra" string carries the PIN the user typed in PinActivity.
					String p = data.getStringExtra("extra");

					if (p != null && p.length() > 0) {
						// The typed PIN plus the hashed device ID must equal the value stored
						// encrypted under "storageLocker". For example, PIN "1234" and hashed ID H
						// give "1234H". getPD and getPD2 decrypt that value with different key
						// pairs, and a match with either one is accepted.
						String pStr = p + getDuid(true);
						boolean matchesPd = (pStr.equals(getPD()));
						boolean matchesPd2 = (pStr.equals(getPD2()));
						if (matchesPd || matchesPd2) {
							// If every account is re-protected, the PIN is turned off. Fingerprint
							// is turned on if it started the change. When biometric started the
							// change (flag 1), its toggle is left as it is.
							if (secureAccountsWithDuid(p)) {
								if (authOpFlag == 1) {
								} else if (authOpFlag == 2) {

									fingerToggle.setChecked(true);
									AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);

								}

								secureToggle.setChecked(false);
								AppData.getInstance(SettingsActivity.this).setPinEnabled(false);
							}
							else {
								// If re-protection fails, the target toggle is rolled back and the
								// PIN stays on.
								if (authOpFlag == 1) {

									bioToggle.setChecked(false);
									AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);

								} else if (authOpFlag == 2) {
									fingerToggle.setChecked(false);
									AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
								}

								secureToggle.setChecked(true);
								AppData.getInstance(SettingsActivity.this).setPinEnabled(true);
							}
						} else {
							// With a wrong PIN, the target toggle is rolled back, the PIN stays on
							// and an alert is shown.
							if (authOpFlag == 1) {
								bioToggle.setChecked(false);
								AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
							} else if (authOpFlag == 2) {
								fingerToggle.setChecked(false);
								AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
							}

							secureToggle.setChecked(true);
							AppData.getInstance(SettingsActivity.this).setPinEnabled(true);

							showAlert(ALERT_ERROR_WRONG_PIN, this);
						}
					} else {
						// An empty or missing PIN rolls back the same way, without an alert.
						if (authOpFlag == 1) {
							bioToggle.setChecked(false);
							AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
						} else if (authOpFlag == 2) {
							fingerToggle.setChecked(false);
							AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
						}

						secureToggle.setChecked(true);
						AppData.getInstance(SettingsActivity.this).setPinEnabled(true);
					}
				}
				break;
				// Cancel rolls back the same way.
				case RESULT_CANCELED: {
					if (authOpFlag == 1) {
						bioToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					} else if (authOpFlag == 2) {
						fingerToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
					}

					secureToggle.setChecked(true);
					AppData.getInstance(SettingsActivity.this).setPinEnabled(true);
				}
				break;
				// A -999 result from PinActivity sends the user to HomeActivity with the splash
				// turned off and closes this screen.
				case -999://redirectToGetStartedScreen
					Intent getStartedIntent = new Intent(this, HomeActivity.class);
					getStartedIntent.putExtra("showSplash", false);
					startActivity(getStartedIntent);
					finish();
					break;
			}
		} else if (requestCode == 41002) {

			// A newly set PIN becomes the only active method, so fingerprint and biometric are
			// cleared together with their rows. A cancelled PIN setup leaves secure off.
			if (resultCode == RESULT_OK) {

				secureToggle.setChecked(true);
				AppData.getInstance(SettingsActivity.this).setPinEnabled(true);
				findViewById(R.id.secure_change_layout).setVisibility(View.GONE);

				fingerToggle.setChecked(false);
				AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);

				bioToggle.setChecked(false);
				AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);

				findViewById(R.id.settings_del_biotitle).setVisibility(View.GONE);

			} else if (resultCode == RESULT_CANCELED) {
				secureToggle.setChecked(false);
				AppData.getInstance(SettingsActivity.this).setPinEnabled(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);

	}

	/**
	 * The View parameter fits a layout onClick handler. The new URL is shown when
	 * onWindowFocusChanged runs on return.
	 */
	public void setGatewayURL(View v) {
		Intent intent = new Intent(this, SetURLActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);

		if (focus) {
			TextView gatewaySubTitle = (TextView) findViewById(R.id.settings_gatewaysubtitle);
			gatewaySubTitle.setText(AppData.getInstance(this).getGatewayURL());

			// If fingerprint is enabled but no enrolled prints exist on either path, the row is
			// hidden and the toggle keeps its state.
			if (AppData.getInstance(SettingsActivity.this).isFingerScannerEnabled()) {
				if (IS_FINGERPRINT_DEVICE_6_0 && HAS_REGISTERED_PRINTS_6_0) {
					fingerToggle.setChecked(true);
					findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
				} else if (IS_FINGERPRINT_DEVICE && HAS_REGISTERED_PRINTS) {
					fingerToggle.setChecked(true);
					findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
				}
			} else {
				// If fingerprint is disabled on a device with neither flag, the row's visibility
				// is left as it is.
				fingerToggle.setChecked(false);
				if (IS_FINGERPRINT_DEVICE_6_0) {
					if (!HAS_REGISTERED_PRINTS_6_0) {
						findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
					} else {
						findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
					}
				} else if (IS_FINGERPRINT_DEVICE) {
					if (!HAS_REGISTERED_PRINTS) {
						findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
					} else {
						findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * The PIN screen's result comes back under request code 40001, where the typed PIN is checked
	 * and the accounts are re-protected.
	 */
	private void disableSecureAlignment() {
		Intent intent = new Intent(this, PinActivity.class);
		intent.putExtra("navigatedFrom", 5);
		intent.putExtra("navigatingTo", 3);
		startActivityForResult(intent, 40001);

	}

	private void disableFinger() {

		// Mode 3 tells every fingerprint result handler that this scan is meant to confirm
		// switching fingerprint off.
		FINGER_AUTH_OP_MODE = 3;

		// IS_FINGERPRINT_DEVICE uses the SpassFingerprint dialog. Every other device uses the
		// inherited platform flow, with the delegate built by setupAuthCallback.
		if (IS_FINGERPRINT_DEVICE) {
			showScanFingerAlertDialog();
		} else {

			setupAuthCallback();
			super.startFingerprintAuthentication(delegate);

			// With no enrolled prints on the platform path, the code right away takes the same
			// rollback as delegate statuses 1 and 3. The target toggle goes off, fingerprint stays
			// on and authOpFlag is cleared.
			if (!HAS_REGISTERED_PRINTS_6_0) {
				if (FINGER_AUTH_OP_MODE == 3) {
					if (authOpFlag == 0) {
						secureToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setTiltEnabled(false);
						findViewById(R.id.secure_change_layout).setVisibility(View.GONE);
					} else if (authOpFlag == 1) {
						bioToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					}
				}
				fingerToggle.setChecked(true);
				AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
				authOpFlag = -1;
			}

		}
	}

	private void disableBiometric() {
	}

	public void deleteBioProfile(View v) {
	}

	private void showScanFingerAlertDialog() {

		// Without a registered print no scan can succeed, so an alert is shown and no dialog is
		// built.
		if (HAS_REGISTERED_PRINTS) {
		} else {
			showAlert(ALERT_NO_FINGERPRINTS_ENROLLED, this);
			return;
		}

		final SpassFingerprint mSpassFingerprint = new SpassFingerprint(this);

		final Dialog scanFingerDialog = new Dialog(SettingsActivity.this, R.style.MyDialogTheme);
		scanFingerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		scanFingerDialog.setContentView(R.layout.dlog_generic);
		// Cancelling by back or by an outside touch is turned off, so the relabelled positive
		// button is the only way to close the dialog during a scan.
		scanFingerDialog.setCancelable(false);
		scanFingerDialog.setCanceledOnTouchOutside(false);

		TextView tvTitle = (TextView) scanFingerDialog.findViewById(R.id.tvTitle);
		TextView tvMsg = (TextView) scanFingerDialog.findViewById(R.id.tvMessage);
		Button btnOk = (Button) scanFingerDialog.findViewById(R.id.btnPositive);
		Button btnCancel = (Button) scanFingerDialog.findViewById(R.id.btnNegative);
		btnCancel.setVisibility(View.GONE);
		btnOk.setText(R.string.cancel_label);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed and identification stopped before the toggles are reset, so
				// a late listener callback cannot follow a cancel that the user already saw.
				scanFingerDialog.cancel();

				if (mSpassFingerprint != null) {
					mSpassFingerprint.cancelIdentify();
				}

				//Reset and roll back toggles, as cancel is clicked
				secureToggle.setChecked(true);
				AppData.getInstance(SettingsActivity.this).setTiltEnabled(true);

				secureToggle.setChecked(false);
				AppData.getInstance(SettingsActivity.this).setTiltEnabled(false);

				bioToggle.setChecked(false);
				AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
			}
		});

		tvTitle.setTypeface(mCodaTypeface);
		tvMsg.setTypeface(mCodaTypeface);

		tvTitle.setText(R.string.auth_finger_scan_dialog_title);

		tvMsg.setText(getString(R.string.auth_finger_scan_dialog_msg));

		SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {

			@Override
			public void onFinished(int eventStatus) {

				try {
					// Throws IllegalStateException when no finger was identified, which leads to
					// the failure dialog alone, unless the backup password (100) was accepted.
					mSpassFingerprint.getIdentifiedFingerprintIndex();
				} catch (IllegalStateException ise) {
					if (eventStatus != SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
						scanFingerDialog.cancel();
						showScanFingerResultFailedDialog();
						return;
					}
				}

				// 0 = identified, 100 = identified via backup password
				if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS || eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
					scanFingerDialog.cancel();
					Intent intent = null;

					// In mode 3 the scan confirmed turning fingerprint off. For secure (0), either
					// a new PIN is requested through 41002 or secure is turned on through
					// setTiltEnabled.
					if (FINGER_AUTH_OP_MODE == 3) {
						fingerToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);

						FINGER_AUTH_OP_MODE_RESULT = true;

						if (FINGER_AUTH_OP_MODE_RESULT) {
							if (authOpFlag == 0) {
								if (!AppData.getInstance(SettingsActivity.this).isPinEnabled()) {
									intent = new Intent(SettingsActivity.this, SetPinActivity.class);
									startActivityForResult(intent, 41002);
									overridePendingTransition(R.anim.right_in, R.anim.left_out);
								} else {
									secureToggle.setChecked(true);
									AppData.getInstance(SettingsActivity.this).setTiltEnabled(true);
								}
							} else if (authOpFlag == 1) {
							}
						}

					} else if (FINGER_AUTH_OP_MODE == 2) {

						if (bioToggle.isChecked()) {

							// then it must alert to disable bio
							if (Build.VERSION.SDK_INT >= 23) {// Marshmallow
								checkPermissions(false);
							} else {
								disableBiometric();
							}
						}

					}
				} else {
					// Any other status counts as a failed scan.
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

		// When identification cannot start, only the failure dialog is shown.
		try {
			// The dialog is shown only after identification has started. A start failure shows
			// only the failure dialog, without ever showing the scan dialog.
			mSpassFingerprint.startIdentify(identifyListener);
		} catch (SpassInvalidStateException exception) {
			scanFingerDialog.cancel();
			showScanFingerResultFailedDialog();
			return;
		} catch (IllegalStateException e) {
			scanFingerDialog.cancel();
			showScanFingerResultFailedDialog();
			return;
		}

		scanFingerDialog.show();

	}

	private void showScanFingerResultFailedDialog() {

		final Dialog scanFingerFailedDialog = new Dialog(this, R.style.MyDialogTheme);
		scanFingerFailedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		scanFingerFailedDialog.setContentView(R.layout.dlog_generic);
		scanFingerFailedDialog.setCancelable(false);
		scanFingerFailedDialog.setCanceledOnTouchOutside(false);

		TextView tvTitle = (TextView) scanFingerFailedDialog.findViewById(R.id.tvTitle);
		TextView tvMsg = (TextView) scanFingerFailedDialog.findViewById(R.id.tvMessage);
		Button btnOk = (Button) scanFingerFailedDialog.findViewById(R.id.btnPositive);
		Button btnCancel = (Button) scanFingerFailedDialog.findViewById(R.id.btnNegative);
		btnCancel.setVisibility(View.GONE);

		tvTitle.setTypeface(mCodaTypeface);
		tvMsg.setTypeface(mCodaTypeface);

		tvTitle.setText(R.string.auth_finger_scan_dialog_title);
		tvMsg.setText(R.string.auth_finger_scan_dialog_failed_msg);
		btnOk.setText(R.string.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanFingerFailedDialog.cancel();

				// Only a mode 3 scan has a target to undo. For any mode, fingerprint ends up
				// checked and enabled.
				if (FINGER_AUTH_OP_MODE == 3) {

					if (authOpFlag == 0) {
						secureToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setTiltEnabled(false);
						findViewById(R.id.secure_change_layout).setVisibility(View.GONE);
					} else if (authOpFlag == 1) {
						bioToggle.setChecked(false);
						AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					}

				}
				fingerToggle.setChecked(true);
				AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
			}
		});

		scanFingerFailedDialog.show();
	}

	/**
	 * Called from the layout. It opens CircleActivity in change mode under request code 40003.
	 */
	public void changeSecureAlignment(View v) {
		Intent intent = new Intent(this, CircleActivity.class);
		intent.putExtra("tilt_mode", CircleActivity.CHANGE_MODE);
		intent.putExtra("action_mode", CircleActivity.MENU_ACTION);
		startActivityForResult(intent, 40003);
	}

	protected void promptToDeleteUser() {
	}

	protected void deleteUser() {
	}

	public void postDeleteUserReq(int code, int authOpFlag) {
		System.out.println("============ postDeleteUserReq enters code = [" + code + "] =========");
	}

	public void postSendBioHashReq(int requestType) {
	}

	protected void checkPermissions(boolean isDelete) {
		// Only the first missing permission is requested, and the chain continues in
		// onRequestPermissionsResult. promptToDeleteUser or disableBiometric runs from here only
		// when CAMERA and RECORD_AUDIO are both already granted.
		checkPermissionForAction = isDelete ? 2 : 1;//1=disable biometric, 2=delete profile

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(SettingsActivity.this, new String[] {Manifest.permission.CAMERA}, 9001);
		} else {

			permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SettingsActivity.this, new String[] {Manifest.permission.RECORD_AUDIO}, 9002);
			} else {
				if (isDelete) {
					promptToDeleteUser();
				} else {
					disableBiometric();
				}
			}
		}

	}

	/**
	 * Must run before startFingerprintAuthentication, because that call receives the delegate
	 * field built here.
	 */
	private void setupAuthCallback() {

		// 0 = success; 1 and 3 roll the toggles back
		delegate = new FingerprintAuthDelegate() {

			@Override
			public void authFinished(int status, String message) {

				switch (status) {
					case 0: {
						// On success in mode 3, fingerprint is turned off. For secure (0), either
						// a new PIN is requested through 41002 or the PIN flag is set. Here
						// setPinEnabled is called, where the Spass listener calls setTiltEnabled.
						if (FINGER_AUTH_OP_MODE == 3) {
							fingerToggle.setChecked(false);
							AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);

							FINGER_AUTH_OP_MODE_RESULT = true;

							if (FINGER_AUTH_OP_MODE_RESULT) {
								if (authOpFlag == 0) {
									if (!AppData.getInstance(SettingsActivity.this).isPinEnabled()) {
										Intent intent = new Intent(SettingsActivity.this, SetPinActivity.class);
										startActivityForResult(intent, 41002);
										overridePendingTransition(R.anim.right_in, R.anim.left_out);
									} else {
										secureToggle.setChecked(true);
										AppData.getInstance(SettingsActivity.this).setPinEnabled(true);
									}
								} else if (authOpFlag == 1) {
								}
							}

						}
					}
					break;

					case 1: {

						// A failure rolls back the target toggle, keeps fingerprint on and clears
						// authOpFlag. Any status other than 0, 1 or 3 is ignored.
						if (FINGER_AUTH_OP_MODE == 3) {

							if (authOpFlag == 0) {

								secureToggle.setChecked(false);
								AppData.getInstance(SettingsActivity.this).setTiltEnabled(false);
								findViewById(R.id.secure_change_layout).setVisibility(View.GONE);
							} else if (authOpFlag == 1) {
								bioToggle.setChecked(false);
								AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
							}

						}

						fingerToggle.setChecked(true);
						AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);

						authOpFlag = -1;
					}
					break;

					case 3: {

						if (FINGER_AUTH_OP_MODE == 3) {
							if (authOpFlag == 0) {

								secureToggle.setChecked(false);
								AppData.getInstance(SettingsActivity.this).setTiltEnabled(false);
								findViewById(R.id.secure_change_layout).setVisibility(View.GONE);
							} else if (authOpFlag == 1) {
								bioToggle.setChecked(false);
								AppData.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
							}
						}

						fingerToggle.setChecked(true);
						AppData.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);

						authOpFlag = -1;

					}
					break;
				}
			}
		};
	}

	/**
	 * Returns the Base64 text of the SHA-256 digest. If SHA-256 cannot be obtained, it returns the
	 * Base64 of the raw input instead, so the result is still the same each time for the same
	 * input.
	 */
	private String makeHash(byte[] bytes) {
		MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
			return new String(Base64.encode(bytes));
		}
		mDigest.reset();
		return new String(Base64.encode(mDigest.digest(bytes)));
	}

	/**
	 * Reads ANDROID_ID and substitutes a fixed string when it is null or empty. With secure set,
	 * it returns makeHash of it. The result is the same on every call on a device, which the PIN
	 * comparison and the persist/resurrect key strings depend on.
	 */
	private String getDuid(boolean secure) {
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null || androidId.length() == 0) {
			androidId = "default:android:emulator:id";
		}
		if (secure) {
			androidId = makeHash(androidId.getBytes());
		}
		return androidId;
	}

	/**
	 * Re-protects every stored account's Device. Each one is opened with the PIN plus the hashed
	 * device ID and saved again under the hashed device ID alone. On success it deletes the PIN
	 * check value and returns true. On the first failure it returns false, and the processing
	 * dialog is cancelled in both cases.
	 */
	private boolean secureAccountsWithDuid(String pStr) {
		EzAccountManager acctMgr = EzAccountManager.getInstance(this);
		Iterator<EzAccount> itr = null;
		Iterator<EzAccount2> itr2 = null;
		TreeSet<EzAccount2> tmpEzAccounts2 = null;

		// Reloading first means the conversion starts from the stored accounts rather than from
		// copies already held in memory.
		acctMgr.loadAccounts();

			if (acctMgr.isEzAccount2Flag()) {
				itr2 = acctMgr.getAccounts2().iterator();
				// Converted EzAccount2 entries are collected here and written back only after the
				// whole loop has succeeded. A failure part way through leaves none of them updated
				// by the loop, and drops the changes made to them in memory.
				tmpEzAccounts2 = new TreeSet<EzAccount2>();
				while (itr2.hasNext()) {
					EzAccount2 ez = itr2.next();
					Device device = new Device();
					String suiteString = null;
					byte[] accountDevice = null;
					try {
						suiteString = ez.getSuiteString();
						accountDevice = ez.getAccountDevice();
						// When decryptWithDeviceKey returns null, the stored bytes are used as they are.
						byte[] dcdAccountDevice = decryptWithDeviceKey(accountDevice);
						boolean restoreSuccess = false;
						if(dcdAccountDevice == null) dcdAccountDevice = accountDevice;
						try {
							// The unlock string is the typed PIN followed by the hashed device ID.
							// For example, "1234" and H give "1234H".
							device.resurrect(dcdAccountDevice, pStr + getDuid(true), suiteString);
							restoreSuccess = true;
						} catch (Exception e) {

							System.out.println(">>exception in resurrect...");
						}
						System.out.println(">> resurrected = " + restoreSuccess);
						if(!restoreSuccess) {
							// If resurrect failed on the decrypted bytes, it is retried once on
							// the stored bytes as they are. A second failure is not caught here,
							// so it ends up in the outer catch.
							device.resurrect(accountDevice, pStr + getDuid(true), suiteString);
						}
						device.reset();
						// After reset, the Device is saved under the hashed device ID alone and
						// then wrapped again with the device key.
						byte[] enData = device.persist(getDuid(true));
						enData = encryptWithDeviceKey(enData);
						ez.setAccountDevice(enData);
						tmpEzAccounts2.add(ez);
					} catch (Exception e) {
						e.printStackTrace();

						// Restore this account with the old protection before giving up, the others
						// reloaded as stored first so that writing it back does not store them.
						acctMgr.loadAccounts();
						try {
							Device device2 = new Device();
							byte[] dcdAccountDevice2 = decryptWithDeviceKey(accountDevice);
							boolean restoreSuccess2 = false;
							if(dcdAccountDevice2 == null) dcdAccountDevice2 = accountDevice;
							try {
								// This reverses the main step: it opens with the device ID alone
								// and saves again under PIN plus device ID. Any error during this
								// restore is ignored, and the method still returns false.
								device2.resurrect(dcdAccountDevice2, getDuid(true), suiteString);
								restoreSuccess2 = true;
							} catch (Exception e2) {

								System.out.println(">>exception in resurrect...");
							}
							System.out.println(">> resurrected = " + restoreSuccess2);
							if(!restoreSuccess2) {
								device2.resurrect(accountDevice, getDuid(true), suiteString);
							}
							device2.reset();
							byte[] enData2 = device2.persist(pStr + getDuid(true));
							enData2 = encryptWithDeviceKey(enData2);
							ez.setAccountDevice(enData2);
							acctMgr.updateAccount(ez);
						} catch (Exception e2) {

						}

						cancelProcessingDialog();
						return false;
					}
				}//while

				// A TreeSet keeps only one of any entries that compare equal, and it writes them
				// back in its sort order.
				itr2 = tmpEzAccounts2.iterator();
				EzAccount2 ez;
				while (itr2.hasNext()) {
					ez = itr2.next();
					acctMgr.updateAccount(ez);
				}
				// Removing the stored PIN check value and its key pair means a later PIN
				// comparison has nothing to match.
				savePD(null);
			} else {
				// As in the EzAccount2 branch, the accounts are written back only after every one
				// was converted.
				itr = acctMgr.getAccounts().iterator();
				ArrayList<EzAccount> tmpEzAccounts = new ArrayList<EzAccount>();
				String suiteString;
				while (itr.hasNext()) {
					EzAccount ez = itr.next();
					Device device = new Device();
					try {
						suiteString = ez.getSuiteString();
						byte[] accountDevice = ez.getAccountDevice();
						byte[] dcdAccountDevice = decryptWithDeviceKey(accountDevice);
						boolean restoreSuccess = false;
						if(dcdAccountDevice == null) dcdAccountDevice = accountDevice;
						try {
							device.resurrect(dcdAccountDevice, pStr + getDuid(true), suiteString);
							restoreSuccess = true;
						} catch (Exception e) {

							System.out.println(">>exception in resurrect...");
						}
						System.out.println(">> resurrected = " + restoreSuccess);
						if(!restoreSuccess) {
							device.resurrect(accountDevice, pStr + getDuid(true), suiteString);
						}
						device.reset();
						byte[] enData = device.persist(getDuid(true));
						enData = encryptWithDeviceKey(enData);
						ez.setAccountDevice(enData);
						tmpEzAccounts.add(ez);
					} catch (Exception e) {
						cancelProcessingDialog();
						return false;
					}
				}//while
				for (EzAccount converted : tmpEzAccounts) {
					acctMgr.updateAccount(converted);
				}
				savePD(null);
			}//else

			cancelProcessingDialog();
			return true;


	}

	/**
	 * @param pd value to store encrypted; null removes the stored entry and its key pair.
	 */
	private void savePD(String pd) {
		// The value is encrypted with an RSA key pair kept in the AndroidKeyStore.
		final String KEY_ALIAS = "storageLocker";
		final String AndroidKeyStore = "AndroidKeyStore";
		try {
			KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
			keyStore.load(null);
			// An existing key pair is reused for a new value. A missing one is created only when
			// there is a value to store.
			if (keyStore.containsAlias(KEY_ALIAS)) {
				if (pd == null) {
					// Delete the entry if triggered to remove...
					keyStore.deleteEntry(KEY_ALIAS);
					SharedPreferences prefs_main = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
					// The preference is overwritten rather than removed, so getPD and getPD2 still
					// find a non-null entry afterwards.
					prefs_main.edit().putString("storageLocker", "").commit();
					return;
				}
			} else {
				if (pd == null) {
					// Nothing to save
					return;
				}
				// Create a start and end time, for the validity range of the key pair that's about to be
				// generated.
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// The key certificate is valid from now for 30 years.
				end.add(Calendar.YEAR, 30);
				// Initialize an RSA KeyPair generator in the AndroidKeyStore.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);
				// Below API 23 the older KeyPairGeneratorSpec is used. From 23 on, the key is
				// limited to ECB with PKCS#1 padding, and randomized encryption is not required.
				if (Build.VERSION.SDK_INT < 23) {
					KeyPairGeneratorSpec spec;
					spec = new KeyPairGeneratorSpec.Builder(SettingsActivity.this)
							.setAlias(KEY_ALIAS)
							.setSubject(new X500Principal("CN=" + KEY_ALIAS))
							.setSerialNumber(BigInteger.TEN)
							.setStartDate(start.getTime())
							.setEndDate(end.getTime())
							.build();
					kpg.initialize(spec);
					kpg.generateKeyPair();
				} else {
					// This is Android Marshmallow
					kpg.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
							KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
							.setRandomizedEncryptionRequired(false)
							.build());
					kpg.generateKeyPair();
				}
			}

			String RSA_MODE = "RSA/ECB/PKCS1Padding";
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEY_ALIAS, null);
			Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
			// Encryption uses the public key taken from the entry's certificate. Only the matching
			// private key can decrypt the result.
			inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(
					outputStream, inputCipher);
			// With PKCS#1 v1.5 padding the whole UTF-8 value must fit in one RSA block, which is
			// the modulus length less 11 bytes. Closing the stream finishes the cipher and writes
			// the block.
			cipherOutputStream.write(pd.getBytes("UTF-8"));
			cipherOutputStream.close();

			byte[] vals = outputStream.toByteArray();
			// DEFAULT Base64 can insert line breaks. The decode in getPD uses the same flag and
			// accepts them.
			String b64 = android.util.Base64.encodeToString(vals, android.util.Base64.DEFAULT);


			SharedPreferences prefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
			prefs.edit().putString("storageLocker", b64).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decrypts the value stored under "storageLocker" with the key pair
	 * named by R.string.alias. Returns null if nothing is stored or
	 * decryption fails.
	 */
	private String getPD() {
		final String AndroidKeyStore = "AndroidKeyStore";
		String b64 = getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("storageLocker", null);
		String ret = null;
		if(b64 != null) {
			try {
				KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
				keyStore.load(null);
				byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
				// This alias is read from a string resource, while savePD writes under the
				// "storageLocker" alias.
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(getResources().getString(R.string.alias), null);
				Cipher output = null;
				// First the AndroidOpenSSL provider is tried with the key cast to RSAPrivateKey.
				// If that fails, the default provider is used with the key as it is.
				try {
					output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
					output.init(Cipher.DECRYPT_MODE, (RSAPrivateKey)privateKeyEntry.getPrivateKey());
				} catch (Exception e) {
					e.printStackTrace();
					output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
				}
				CipherInputStream cipherInputStream = new CipherInputStream(
						new ByteArrayInputStream(bytes), output);
				ArrayList<Byte> values = new ArrayList<>();
				int nextByte;
				// The plaintext is read one byte at a time until end of stream, then copied into
				// an array for UTF-8 decoding.
				while ((nextByte = cipherInputStream.read()) != -1) {
					values.add((byte)nextByte);
				}

				byte[] bytes2 = new byte[values.size()];
				for(int i = 0; i < bytes2.length; i++) {
					bytes2[i] = values.get(i);
				}

				ret = new String(bytes2, 0, bytes2.length, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Same as getPD, but decrypts with the "qrotpezentry" key pair.
	 */
	private String getPD2() {
		final String AndroidKeyStore = "AndroidKeyStore";
		String b64 = getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("storageLocker", null);
		String ret = null;
		if(b64 != null) {
			try {
				KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
				keyStore.load(null);
				byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
				// This is the only difference from getPD: the fixed "qrotpezentry" alias is used
				// in place of the resource alias.
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("qrotpezentry", null);
				Cipher output = null;
				try {
					output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
					output.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) privateKeyEntry.getPrivateKey());
				} catch (Exception e) {
					e.printStackTrace();
					output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
				}
				CipherInputStream cipherInputStream = new CipherInputStream(
						new ByteArrayInputStream(bytes), output);
				ArrayList<Byte> values = new ArrayList<>();
				int nextByte;
				while ((nextByte = cipherInputStream.read()) != -1) {
					values.add((byte)nextByte);
				}

				byte[] bytes2 = new byte[values.size()];
				for(int i = 0; i < bytes2.length; i++) {
					bytes2[i] = values.get(i);
				}

				ret = new String(bytes2, 0, bytes2.length, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private void updateGCMTokenLabel() {
		// Passes the project number resource and the token label to the inherited
		// updateGCMTokenInfo, which fills in the label.
		String projectNumber = getString(R.string.gcm_project_number);
		TextView settings_gcmregtoken_txt = (TextView) findViewById(R.id.settings_gcmregtoken_txt);
		updateGCMTokenInfo(projectNumber, settings_gcmregtoken_txt);
	}

}
