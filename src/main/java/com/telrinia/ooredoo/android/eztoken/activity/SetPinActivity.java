/*
 * Lets the user choose a PIN for the token accounts and re-protects every stored account under it.
 * A Next tap shows a processing dialog and, 500 ms later, checks the trimmed PIN for length (4 to
 * 8 characters) and for a match with its confirmation, and rejects an all-digit PIN whose
 * neighbouring digits all differ by the same step. A passing PIN is hashed with SHA-256, and a
 * background task resurrects each account's Device, persists it under that hash joined to the
 * hashed device id, and writes the accounts back only once every one has been moved. The joined
 * string is then RSA-encrypted with an Android keystore key and kept in the "appSettings"
 * preferences. A confirmation dialog then ends the activity with RESULT_OK, while a failed account
 * ends it with RESULT_CANCELED.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class SetPinActivity extends SuperActivity {

	/**
	 * Alert ids passed to showAlert, which picks the title, message and button action by them.
	 */
	private final int ALERT_PIN_ENTRY_EMPTY_ERROR = 301;
	private final int ALERT_PIN_NOT_RANDOM_ENOUGH_ERROR = 302;
	private final int ALERT_PIN_CONFIRM_MISMATCH_ERROR = 303;
	private final int ALERT_PIN_ENTRY_LENGTH_LONGER_ERROR = 304;
	private final int ALERT_PIN_ENTRY_LENGTH_SHORT_ERROR = 305;
	private final int ALERT_PIN_CHANGED = 306;
	private final int ALERT_CONFIRM_EXIT_ACTIVATION = 307;

	/**
	 * Bundle keys under which both text fields survive a configuration change, written in
	 * onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	private final String PIN_EDIT_TEXT_VALUE_KEY = "pin_edit_text_value";
	private final String CONFIRM_EDIT_TEXT_VALUE_KEY = "confirm_edit_text_value";

	private EditText pinEditText;
	private EditText confirmEditText;
	private Button nextButton;

	/**
	 * The alert currently shown by showAlert; each alert's OK handler cancels it and sets it back
	 * to null.
	 */
	private Dialog builder;
	/**
	 * Mirrors the "don't show again" checkbox of the intro dialog; it starts false, so the
	 * preference is only cleared if the box was ticked.
	 */
	private boolean isCbChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These are static SuperActivity fields rather than per-instance state, so they are set
		// before super.onCreate runs.
		SuperActivity.hasActionBar = true;
		SuperActivity.EditActionEnabled = false;
		SuperActivity.menuButtonEnabled = false;
		currentWindowTitle = getString(R.string.set_pin_title);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pin);
		setStatusBarColor(findViewById(R.id.statusBarBackground), R.color.statusbar, false);
		// On API 19 and below the status bar background gets a bottom margin of twice its height,
		// e.g. a 24 px view gets a 48 px margin.
		if (Build.VERSION.SDK_INT <= 19) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.statusBarBackground).getLayoutParams();
			lp.bottomMargin = lp.height * 2;
			findViewById(R.id.statusBarBackground).setLayoutParams(lp);
		}

		TextView enterPinLabel = (TextView) findViewById(R.id.enterPinLabelTextView);
		TextView pinLabel = (TextView) findViewById(R.id.pinLabelTextView);
		pinEditText = (EditText) findViewById(R.id.pinEditText);
		TextView confirmLabel = (TextView) findViewById(R.id.confirmLabelTextView);
		confirmEditText = (EditText) findViewById(R.id.confirmEditText);

		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(backButtonListener);

		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextButtonListener);


		// The intro dialog shows by default, until the user ticks its checkbox and confirms.
		boolean isshowSetPINAlert = getSharedPreferences("appSettings", MODE_PRIVATE).getBoolean("showSetPINAlert", true);
		if (isshowSetPINAlert) {
			showSetPINAlert();
		}
	}

	private void showSetPINAlert() {
		final Dialog builder;
		TextView titleTxt, msgTxt1, msgTxt2, msgTxt3;
		Button btnPositive, btnNegative;
		CheckBox cb;

		// This local dialog shadows the builder field, so showAlert's handling of that field never
		// touches it.
		builder = new Dialog(this,R.style.MyDialogTheme);
		View v = LayoutInflater.from(this).inflate(R.layout.setpin_dialog_layout,null);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		builder.setContentView(v);

		titleTxt = (TextView) v.findViewById(R.id.tvTitle);
		msgTxt1 = (TextView) v.findViewById(R.id.tvMessage1);
		msgTxt2 = (TextView) v.findViewById(R.id.tvMessage2);
		msgTxt3 = (TextView) v.findViewById(R.id.tvMessage3);

		btnPositive = (Button) v.findViewById(R.id.btnPositive);
		btnNegative = (Button) v.findViewById(R.id.btnNegative);
		cb = (CheckBox) v.findViewById(R.id.cbsetpinskip);

		titleTxt.setTypeface(mCodaTypeface);
		msgTxt1.setTypeface(mCodaTypeface);
		msgTxt2.setTypeface(mCodaTypeface);
		msgTxt3.setTypeface(mCodaTypeface);
		btnPositive.setTypeface(mCodaTypeface);
		btnNegative.setTypeface(mCodaTypeface);

		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Writes false (the negation of the ticked box), so onCreate skips this dialog on
				// later visits.
				if (isCbChecked) {
					SharedPreferences prefs = SetPinActivity.this.getSharedPreferences("appSettings", MODE_PRIVATE);
					prefs.edit().putBoolean("showSetPINAlert", !isCbChecked).commit();

				}
				builder.cancel();

			}
		});

		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.cancel();
				// Declining the intro leaves the PIN screen altogether and reports RESULT_CANCELED
				// to the caller.
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isCbChecked = isChecked;

			}
		});

		builder.show();
	}

	/**
	 * Hides the soft keyboard only when an input method is active and some view holds focus,
	 * because the window token comes from that view.
	 */
	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (mgr != null && mgr.isActive() && focusedView != null) {
			mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	} // hideKeyboard

	private View.OnClickListener backButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickBackButton();
		}
	};

	/**
	 * Leaves without a result, so the caller sees the default result.
	 */
	private void clickBackButton() {
		hideKeyboard();
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	private View.OnClickListener nextButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickNextButton();
		}
	};

	/**
	 * Runs on the UI thread, so runOnUiThread shows the dialog at once and the Handler posts its
	 * check to the same thread.
	 */
	private void clickNextButton() {
		// Show the processing dialog, then run the PIN checks after a short delay
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProcessingDialog();
			}
		});

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Disabled while checking to stop repeated taps; showAlert or onResume enables it
				// again.
				nextButton.setEnabled(false);
				hideKeyboard();
				// Both entries are trimmed, so surrounding spaces count neither toward length nor
				// toward the match.
				String pinString = pinEditText.getText().toString().trim();
				String confirmString = confirmEditText.getText().toString().trim();

				if (pinString.length() > 0) {
					// Lengths 1 to 3 are too short and above 8 too long; e.g. "12345" (5) goes on
					// to the match check.
					if (pinString.length() < 4) {
						cancelProcessingDialog();
						pinEditText.setText("");
						confirmEditText.setText("");
						showAlert(ALERT_PIN_ENTRY_LENGTH_SHORT_ERROR);
					} else if (pinString.length() > 8) {
						cancelProcessingDialog();
						pinEditText.setText("");
						confirmEditText.setText("");
						showAlert(ALERT_PIN_ENTRY_LENGTH_LONGER_ERROR);
					} else if (pinString.equals(confirmString)) {
						if (checkPinStrengthAlgo(pinString)) {
							// The PIN is never stored as typed: only its Base64 SHA-256 digest
							// travels on to the accounts and the keystore step.
							secureAccountsWith(makeHash(pinString.getBytes()));
						} else {
							cancelProcessingDialog();
							pinEditText.setText("");
							confirmEditText.setText("");
							// Display an Error Dialog indicating the PIN is not strong enough
							showAlert(ALERT_PIN_NOT_RANDOM_ENOUGH_ERROR);
						}
					} else {
						cancelProcessingDialog();
						pinEditText.setText("");
						confirmEditText.setText("");
						// Display an Alert Dialog indicating that PIN and its confirmation do not match
						showAlert(ALERT_PIN_CONFIRM_MISMATCH_ERROR);
					}
				} else {
					cancelProcessingDialog();
					pinEditText.setText("");
					confirmEditText.setText("");
					showAlert(ALERT_PIN_ENTRY_EMPTY_ERROR);
				}
			}
		}, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables Next after returning from elsewhere, since a check disables it.
		nextButton.setEnabled(true);
	}

	private void showAlert(int id) {
		// Every alert re-enables Next, since reaching one ends the current check.
		nextButton.setEnabled(true);
		TextView titleTxt, msgTxt;
		Button btnPositive, btnNegative;

		builder = new Dialog(this,R.style.MyDialogTheme);
		View v = LayoutInflater.from(this).inflate(R.layout.dlog_generic,null);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		builder.setContentView(v);

		titleTxt = (TextView) v.findViewById(R.id.tvTitle);
		msgTxt = (TextView) v.findViewById(R.id.tvMessage);
		btnPositive = (Button) v.findViewById(R.id.btnPositive);
		btnNegative = (Button) v.findViewById(R.id.btnNegative);

		titleTxt.setTypeface(mCodaTypeface);
		msgTxt.setTypeface(mCodaTypeface);
		btnPositive.setTypeface(mCodaTypeface);
		btnNegative.setTypeface(mCodaTypeface);
		msgTxt.setGravity(Gravity.CENTER);
		btnNegative.setVisibility(View.GONE);
		btnPositive.setText(R.string.btn_ok);

		switch (id) {
			case ALERT_PIN_ENTRY_EMPTY_ERROR:
				titleTxt.setText(R.string.alert_pin_entry_empty_title);
				msgTxt.setText(R.string.alert_pin_entry_empty_msg);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.cancel();
						builder = null;
					}
				});
				builder.show();
				break;

			case ALERT_PIN_NOT_RANDOM_ENOUGH_ERROR:
				titleTxt.setText(R.string.alert_pin_not_random_enough_title);
				msgTxt.setText(R.string.alert_pin_not_random_enough_msg);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.cancel();
						builder = null;
					}
				});
				builder.show();
				break;

			case ALERT_PIN_CONFIRM_MISMATCH_ERROR:
				titleTxt.setText(R.string.alert_pin_confirm_mismatch_title);
				msgTxt.setText(R.string.alert_pin_confirm_mismatch_msg);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.cancel();
						builder = null;
					}
				});
				builder.show();
				break;

			case ALERT_PIN_ENTRY_LENGTH_LONGER_ERROR:
				titleTxt.setText(R.string.alert_pin_entry_length_longer_title);
				msgTxt.setText(R.string.alert_pin_entry_length_longer_msg);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.cancel();
						builder = null;
					}
				});
				builder.show();
				break;

			case ALERT_PIN_ENTRY_LENGTH_SHORT_ERROR:
				titleTxt.setText(R.string.alert_pin_entry_length_short_title);
				msgTxt.setText(R.string.alert_pin_entry_length_short_msg);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.cancel();
						builder = null;
					}
				});
				builder.show();
				break;

			// Success is the only alert whose OK button also finishes the activity, returning
			// RESULT_OK.
			case ALERT_PIN_CHANGED:
				titleTxt.setText(R.string.alert_pin_changed_title);
				msgTxt.setText(R.string.alert_pin_changed_msg);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.cancel();
						builder = null;
						setResult(RESULT_OK);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					}
				});
				builder.show();
				break;

		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the raw field text, untrimmed, so the restored fields look exactly as typed.
		if (savedInstanceState != null) {
			savedInstanceState.putString(PIN_EDIT_TEXT_VALUE_KEY, pinEditText.getText().toString());
			savedInstanceState.putString(CONFIRM_EDIT_TEXT_VALUE_KEY, confirmEditText.getText().toString());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			pinEditText.setText(savedInstanceState.getString(PIN_EDIT_TEXT_VALUE_KEY));
			confirmEditText.setText(savedInstanceState.getString(CONFIRM_EDIT_TEXT_VALUE_KEY));
		}
	}

	/**
	 * Returns false only for an all-digit PIN whose neighbouring digits all differ by the same
	 * absolute step; any non-digit character skips the test and passes.
	 */
	private boolean checkPinStrengthAlgo(String editString) {
		boolean valid = true;

		if (TextUtils.isDigitsOnly(editString)) {
			valid = true;
			char chprev, chcurrent, currdiff, prevdiff;
			// Reading index 1 relies on the caller's 4-character minimum.
			chcurrent = editString.charAt(1);
			chprev = editString.charAt(0);
			// The first step sets the pattern: for "1357" it is 2.
			prevdiff = (char) Math.abs(chcurrent - chprev);
			// Tracing "1243": step 1 equals the first step and sets valid to false, then |'4'-'2'|
			// = 2 differs from 1, so valid returns to true and the loop stops.
			for (int i = 1; i < editString.length(); i++) {
				chcurrent = editString.charAt(i);
				currdiff = (char) Math.abs(chcurrent - chprev);
				// Because the step is absolute, "1212" (steps 1,1,1) and "4321" are rejected just
				// like "1111" (steps 0) and "1234".
				if (!(currdiff == prevdiff)) {
					valid = true;
					break;
				}
				chprev = chcurrent;
				prevdiff = currdiff;
				// Reaching the end with every step equal leaves false from the last pass.
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Returns the SHA-256 digest of the bytes as a Base64 string; pinString.getBytes() and new
	 * String both use the platform default charset.
	 */
	private String makeHash(byte[] data) {
		MessageDigest oDigester = null;
		try {
			oDigester = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		// reset clears any earlier input, so the digest covers data alone.
		oDigester.reset();

		return (new String(Base64.encode(oDigester.digest(data))));
	}

	/**
	 * Gives the ANDROID_ID, falling back to a fixed string when it is null or empty, and hashes it
	 * through makeHash when asked; every caller here asks for the hash.
	 */
	private String getDuid(boolean hash) {

		String duid = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (duid == null || duid.length() == 0) {
			duid = "default:android:emulator:id";
		}
		if (hash) {
			duid = makeHash(duid.getBytes());
		}
		return duid;

	}

	/**
	 * pStr is the hashed PIN; each account's Device ends up persisted under pStr joined to the
	 * hashed device id, the same secret savePD then stores.
	 */
	private void secureAccountsWith(final String pStr) {
		final EzAccountManager instance = EzAccountManager.getInstance(this);
		// Loaded on the calling thread before the task starts, so the background loop iterates
		// this fresh list.
		instance.loadAccounts();

		(new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... arg0) {

				// The EzAccount2 branch checks resurrect's return code, where 0 is success, while
				// the other branch only watches for exceptions.
				if (instance.isEzAccount2Flag()) {
					Iterator<EzAccount2> itr;
					TreeSet<EzAccount2> tmpEzAccounts2 = new TreeSet<EzAccount2>();
					String suiteString = null;
					byte[] accountDeviceBytes = null;

					// Changed accounts are gathered in a TreeSet and written back after the loop,
					// so one failing account leaves no account half-moved in storage.
					for (itr = instance.getAccounts2().iterator(); itr.hasNext();) {
						EzAccount2 account = itr.next();
						Device device = new Device();
						try {

							suiteString = account.getSuiteString();
							accountDeviceBytes = account.getAccountDevice();

							// When decryption yields null, the stored bytes are used as they are.
							byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);

							boolean resurrected = false;
							try {
								// First tries the device id alone, then the PIN-plus-id key; the
								// || skips the second attempt once the first returns 0.
								resurrected = device.resurrect((decBytes != null) ? decBytes : accountDeviceBytes, getDuid(true), suiteString) == 0
										|| device.resurrect((decBytes != null) ? decBytes : accountDeviceBytes, pStr + getDuid(true), suiteString) == 0;
							} catch (Exception e) {
								System.out.println(">>exception in resurrect...");
							}
							System.out.println(">> resurrected = " + resurrected);
							// Falls back to the raw stored bytes with the same two keys, and gives
							// up only when both return non-zero.
							if (!resurrected) {
								if (device.resurrect(accountDeviceBytes, getDuid(true), suiteString) != 0
										&& device.resurrect(accountDeviceBytes, pStr + getDuid(true), suiteString) != 0) {
									throw new Exception("Device could not be resurrected");
								}
							}

							// The device is reset before it is persisted under the new PIN-plus-id
							// key.
							device.reset();
							byte[] encBytes = encryptWithDeviceKey(device.persist(pStr + getDuid(true)));
							account.setAccountDevice(encBytes);
							// Only this set is written back, never the live iteration, so nothing
							// is stored until every account has succeeded.
							tmpEzAccounts2.add(account);
						} catch (Exception e) {
							e.printStackTrace();
							// Failed to move the device, so no PIN is set: the accounts are reloaded
							// as stored, dropping this run's changes, and this one is reset under the
							// device id alone, as they all stay.
							if (Looper.myLooper() == null) {
								Looper.prepare();
							}
							instance.loadAccounts();
							resetDevice(instance, account, accountDeviceBytes, suiteString, "");
							return null;
						}
					}
					// Reached only when every account moved, so all updates and the stored secret
					// reflect the new PIN together.
					for (itr = tmpEzAccounts2.iterator(); itr.hasNext();) {
						instance.updateAccount(itr.next());
					}
					// Stored after the accounts, so a failure above leaves the previous stored
					// secret unchanged.
					savePD(pStr + getDuid(true));
					return "success";
				} else {

					// Written back only after every account was moved, as in the branch above.
					Iterator<EzAccount> itr;
					TreeSet<EzAccount> tmpEzAccounts = new TreeSet<EzAccount>();
					// Here resurrect's return value is ignored: any call that completes counts as
					// success.
					for (itr = instance.getAccounts().iterator(); itr.hasNext();) {
						EzAccount account = itr.next();
						Device device = new Device();
						try {

							String suiteString = account.getSuiteString();

							byte[] accountDeviceBytes = account.getAccountDevice();

							byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);

							boolean resurrected = false;
							// An exception on the first try falls back to the raw stored bytes; if
							// that second call also throws, the outer catch ends the task.
							try {
								device.resurrect((decBytes != null) ? decBytes : accountDeviceBytes, getDuid(true), suiteString);
								resurrected = true;
							} catch (Exception e) {
								System.out.println(">>exception in resurrect...");
							}
							System.out.println(">> resurrected = " + resurrected);
							if (!resurrected) {
								device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
							}

							device.reset();
							byte[] encBytes = encryptWithDeviceKey(device.persist(pStr + getDuid(true)));
							account.setAccountDevice(encBytes);
							tmpEzAccounts.add(account);
						} catch (Exception e) {
							// Returning null makes onPostExecute finish with RESULT_CANCELED, and
							// none of the collected accounts are written back.
							return null;
						}
					}
					for (itr = tmpEzAccounts.iterator(); itr.hasNext();) {
						instance.updateAccount(itr.next());
					}
					savePD(pStr + getDuid(true));
					return "success";
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				cancelProcessingDialog();
				// null covers both branches' failures; "success" is the only other value returned.
				if (result == null) {
					setResult(RESULT_CANCELED);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else if (result instanceof String) {
					if (result.equals("success"))
						showAlert(ALERT_PIN_CHANGED);
				}
			}
		}).execute();
	}

	/**
	 * Reset Device if resurrect failed.
	 */
	private void resetDevice(EzAccountManager instance, EzAccount2 account, byte[] accountDeviceBytes, String suiteString, String pStr) {

		try {
			Device device = new Device();
			// Same decrypt-then-raw fallback as the main loop, but with no return-code check.
			byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);

			boolean resurrected = false;
			try {
				device.resurrect((decBytes != null) ? decBytes : accountDeviceBytes, getDuid(true), suiteString);
				resurrected = true;
			} catch (Exception e) {
				System.out.println(">>exception in resurrect...");
			}
			System.out.println(">> resurrected = " + resurrected);
			if (!resurrected) {
				device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
			}

			device.reset();
			// With pStr empty, as passed by the caller, the device is persisted under the hashed
			// device id alone.
			byte[] encBytes = encryptWithDeviceKey(device.persist(pStr + getDuid(true)));
			account.setAccountDevice(encBytes);
			// Writes this single account straight away; failures are swallowed, leaving it as
			// stored.
			instance.updateAccount(account);
		} catch (Exception e) {
		}
	}

	/**
	 * Encrypts pd with the public half of an RSA key pair held in the Android keystore and stores
	 * the result as Base64 under "storageLocker" in "appSettings".
	 */
	private void savePD(String pd) {

		// The key alias comes from resources, so every run finds the same keystore entry.
		String KEY_ALIAS = getResources().getString(R.string.alias);
		try {
			String AndroidKeyStore = "AndroidKeyStore";
			String RSA_MODE = "RSA/ECB/PKCS1Padding";

			KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
			keyStore.load(null);
			// A key pair is generated only once; later calls reuse the existing entry.
			if (!keyStore.containsAlias(KEY_ALIAS)) {
				// Create new key if needed
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// Pre-M certificates need validity dates, here from now until 30 years on.
				end.add(Calendar.YEAR, 30);
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
							.setAlias(KEY_ALIAS)
							.setSubject(new X500Principal("CN=" + KEY_ALIAS))
							.setSerialNumber(BigInteger.TEN)
							.setStartDate(start.getTime())
							.setEndDate(end.getTime())
							.setKeySize(2048)
							.build();
					kpg.initialize(spec);
					kpg.generateKeyPair();

				} else {
					// Only decryption is declared as a purpose; encryption here uses the
					// certificate's public key, with PKCS#1 padding and ECB as declared.
					kpg.initialize(new KeyGenParameterSpec.Builder(
							KEY_ALIAS,
							KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
							.setRandomizedEncryptionRequired(false)
							.setKeySize(2048)
							.build());
					kpg.generateKeyPair();
				}
			}

			// Get the reference to the key
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
			// Initialize the cipher with the public key
			Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
			// Asymmetric key pair
			PublicKey publicKey;
			// On API 23 the public key is rebuilt through a KeyFactory
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
				publicKey = privateKeyEntry.getCertificate().getPublicKey();
			} else {
				// The public key is rebuilt from its X.509 encoding, yielding a KeyFactory-made
				// key with the same material.
				PublicKey _publicKey = privateKeyEntry.getCertificate().getPublicKey();
				KeyFactory kf = KeyFactory.getInstance(_publicKey.getAlgorithm());
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(_publicKey.getEncoded());
				publicKey = kf.generatePublic(keySpec);
			}
			inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// Stream to encrypt data
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(
					outputStream, inputCipher);

			// A single RSA-2048 PKCS#1 block takes at most 245 bytes; pd is two short Base64 hash
			// strings, well within that, and the ciphertext is 256 bytes.
			cipherOutputStream.write(pd.getBytes("UTF-8"));
			cipherOutputStream.close();

			// DEFAULT Base64 inserts line breaks, so whatever later decodes this value must accept
			// them.
			String b64 = android.util.Base64.encodeToString(
					outputStream.toByteArray(), android.util.Base64.DEFAULT);

			SharedPreferences.Editor e = getSharedPreferences("appSettings", MODE_PRIVATE).edit();
			e.putString("storageLocker", b64).commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
