/*
 * Base activity that supplies shared screen chrome, alert dialogs, fingerprint checks, push-token
 * registration and key-store encryption to the activities that extend it. onCreate picks a theme
 * and, when the static hasActionBar flag allows it, inflates a custom action bar. That bar's
 * title, edit button and menu button follow other static flags, so a subclass sets them before
 * calling super.onCreate. showAlert turns an integer alert id into a non-cancelable dialog built
 * from one generic layout, and many of its buttons finish the given activity and reopen
 * HomeActivity. onResume refreshes the static fingerprint flags that
 * startFingerprintAuthentication reads. Push registration runs preRegisterGCM, registerGCM and
 * sendGCMToken in that order, waits for connectivity when offline, and records the result in the
 * "appSettings" preferences.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.ezfingerprint.EzFingerprintManager;
import com.telrinia.ooredoo.android.eztoken.ezfingerprint.FingerprintAuthDelegate;
import com.telrinia.ooredoo.android.eztoken.httppost.HttpPostTask;
import com.telrinia.rootdetection.SecurityContext;
import com.telrinia.rootdetection.rootdetection.RootDetectionManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import dexguard.util.DebugDetector;
import dexguard.util.EmulatorDetector;
import dexguard.util.RootDetector;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperActivity extends AppCompatActivity {
	/**
	 * Alert ids that showAlert switches on. Each id selects one case that sets the title, the
	 * message and the button behaviour of the shared dialog layout. Subclasses pass these ids,
	 * together with an optional code and activity, to one of the showAlert overloads.
	 */
	protected static final int ALERT_ABOUT = 1;
	protected static final int ALERT_ACTIVATION_ERROR = 2;
	protected static final int ALERT_SERVER_SN_ERROR = 4;
	protected static final int ALERT_SERVER_GENERAL_ERROR = 5;
	protected static final int ALERT_SERVER_RESPONSE_ERROR = 6;
	protected static final int ALERT_HTTP_GENERAL_ERROR = 7;
	protected static final int ALERT_AC_ENTRY_INVALID_ERROR = 8;
	protected static final int ALERT_CONFIRM_EXIT_ACTIVATION = 9;
	protected static final int ALERT_CONNECTION_ERROR = 10;
	protected static final int ALERT_CONNECTION_ERROR_ACT_PUSH = 12;
	protected static final int ALERT_ACCOUNT_EXISTS_ERROR = 13;
	protected static final int ALERT_SET_TILT_LATER = 14;
	protected static final int ALERT_INVALID_PUSH_MESSAGE = 15;
	protected static final int ALERT_TILT_NOT_SUPPORTED = 16;
	protected static final int ALERT_NO_GPS_COORDS = 17;
	protected static final int ALERT_SET_FINGER_SCAN_LATER = 18;
	protected static final int ALERT_PUSH_REGISTRATION_WELCOME = 19;
	protected static final int ALERT_UNABLE_TO_PULL_TX = 20;
	protected static final int ALERT_UNABLE_TO_PROCESS_TX = 21;
	protected static final int ALERT_SETUP_BIO = 22;
	protected static final int ALERT_UNABLE_TO_PROCESS_TX_AUTH_FAIL = 23;
	protected static final int ALERT_NO_FINGERPRINTS_6_0_ENROLLED = 24;
	protected static final int ALERT_ERROR_INITIALIZING_FINGERPRINT_SCAN = 25;
	protected static final int ALERT_PUSH_REGISTRATION_ERROR = 26;
	protected static final int ALERT_NO_FINGERPRINTS_ENROLLED = 27;
	protected static final int ALERT_TOO_MANY_FINGER_AUTH_FAILS = 28;
	protected static final int ALERT_SEND_PUSHID_FAIL = 29;
	protected static final int ALERT_SEND_BIO_HASH_FAIL = 30;
	protected static final int ALERT_DEL_BIO_HASH_FAIL = 31;
	protected static final int ALERT_NO_ACCTS_ERROR = 32;
	protected static final int ALERT_ERROR_WRONG_PIN = 33;
	protected static final int ALERT_INVALID_GATEWAY_URL = 34;

	/**
	 * Path appended to the gateway base URL to form the push-registration endpoint. sendGCMToken
	 * posts the device token to the resulting URL.
	 */
	private static final String SEND_PUSH_ID_URL = "/ezcommsgr-app/rest/engine/push/amazon/regPushAppDevOpen";

	private static final String SEND_BIO_HASH_URL = "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
	private static final String DEL_BIO_HASH_URL = "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
	private static final boolean IS_TEST_MODE = true;

	public static ImageView menuButton;
	/**
	 * Read once, when the class is first loaded, from the application class. Later changes in
	 * EzTokenApplication are not seen here.
	 */
	private static boolean isParseInit = EzTokenApplication.isParseInit();
	public View editAction;
	/**
	 * Static layout switches that onCreate reads while it builds the action bar. Because they are
	 * static, a value set by one screen stays in force for every activity created afterwards until
	 * some code changes it again.
	 */
	public static boolean hasActionBar = true;
	public static boolean tiltSupported = true;
	public static boolean EditActionEnabled = false;
	public static boolean menuButtonEnabled = false;
	public static boolean hasBackButtonEnabled = false;
	/**
	 * The dialog that showAlert is currently building. Each call replaces it, and every button
	 * handler cancels it and sets it back to null, so it only refers to a dialog while that dialog
	 * is open.
	 */
	private Dialog builder;
	/**
	 * Static results of the sensor checks in onResume. The first two come from the Spass SDK; the
	 * two with the 6_0 suffix come from EzFingerprintManager and are filled only on API 23 and
	 * above, and only when Spass reports no fingerprint feature.
	 */
	public static boolean IS_FINGERPRINT_DEVICE = false;
	public static boolean HAS_REGISTERED_PRINTS = false;
	public static boolean IS_FINGERPRINT_DEVICE_6_0 = false;
	public static boolean HAS_REGISTERED_PRINTS_6_0 = false;
	/**
	 * Created anew on every sensor check. It is initialized in
	 * checkIfSamsungFigerprintSupportedDevice and is not used anywhere else in this class.
	 */
	private Spass mSpass;
	/**
	 * Assigned only by checkHasFingerPrintSensor on API 23 and above. It stays null until onResume
	 * has run that path, and startFingerprintAuthentication calls through it.
	 */
	private EzFingerprintManager fingerprintManagerInstance;
	private TextView dlgTxtView;
	/**
	 * Count of consecutive wrong-finger results. It is static, so failures in one authentication
	 * dialog carry over to the next one until a status of 0, 2 or 3 resets the count.
	 */
	private static int failedFingerPrintAuthCount = 0;

	
	/**
	 * Title placed in the custom action bar by onCreate. A subclass can change this protected
	 * field before calling super.onCreate to show its own title.
	 */
	protected String currentWindowTitle = "EzToken";

	/**
	 * Loaded by loadTypeface before the action bar is built. Every title, message and button in
	 * this class is set to this typeface.
	 */
	protected Typeface mCodaTypeface;
	private AlertDialog mDialog;

	/**
	 * Gateway URL remembered by preRegisterGCM, so that the Retry button of ALERT_SEND_PUSHID_FAIL
	 * can send the token again to the same gateway.
	 */
	private String mGatewayURL;

	/**
	 * Connectivity receiver that is registered only while a push registration waits for the
	 * network. It is unregistered either when the network comes back or in onDestroy.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Set by preRegisterGCM and cleared once the gateway returns a reply that is neither an error
	 * nor a certificate failure.
	 */
	private String serviceName = null;
	private static String bioPostData;
	/**
	 * Progress dialog opened by showProcessingDialog. cancelProcessingDialog is the only method
	 * that closes it.
	 */
	private Dialog processingDialog;
	
	private String dAlert = "It has been detected that your device is either rooted or running in an emulator.\nThis application will now close.\"";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be applied before super.onCreate so that the window is created with or
		// without a title bar. Only the TitleBar theme supplies the action bar that the next block
		// configures.
		if (Build.VERSION.SDK_INT >= 11 && hasActionBar) {
			setTheme(R.style.AppTheme_TitleBar);
		} else {
			setTheme(R.style.AppTheme_NoTitleBar);
		}
		// Loaded here, before the action bar block, because the title view uses mCodaTypeface
		// immediately.
		loadTypeface();

		// Hides the standard title, home and logo so that only the custom layout inflated below
		// shows in the bar.
		if (Build.VERSION.SDK_INT >= 11 && hasActionBar) {
			// this is the object for the action bar at the top of the screen
			ActionBar bar = getSupportActionBar();
			
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbarbkgrnd));

			// instantiate the layout defined in the layout xml where the the
			// custom top action bar layout is declared.
			LayoutInflater mInflater = LayoutInflater.from(this);
			View mCustomView = mInflater.inflate(R.layout.custom_actionbar,
					null);
			// MATCH_PARENT in both directions makes the custom layout fill the whole bar instead
			// of wrapping its content.
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

			TextView mTitleTextView = (TextView) mCustomView
					.findViewById(R.id.title_text);
			mTitleTextView.setTypeface(mCodaTypeface);

			// set the layout to the action bar
			bar.setCustomView(mCustomView, layoutParams);
			bar.setDisplayShowCustomEnabled(true);

			// now find the text field elements from the updated custom layout
			if (bar.getCustomView() != null) {
				// Looks the title up again through the bar, now that the custom view is attached,
				// and shows currentWindowTitle in the Coda typeface.
				TextView tv = (TextView) bar.getCustomView().findViewById(
						R.id.title_text);
				tv.setTypeface(mCodaTypeface);
				tv = (TextView) bar.getCustomView().findViewById(
						R.id.title_text);
				tv.setText(currentWindowTitle);
			}

			// now find the Action Edit Button, and default it to hidden for now
			editAction = mCustomView.findViewById(R.id.editBtn);

			if (EditActionEnabled) {
				editAction.setVisibility(View.VISIBLE);
			} else {
				editAction.setVisibility(View.INVISIBLE);
			}

			// In back-button mode the edit button is turned into a back arrow: its text is cleared
			// and an arrow drawable is placed on its left side.
			if (hasBackButtonEnabled) {
				((Button) editAction).setText("");
				BitmapDrawable arrow;

				// API 21 added the getDrawable overload that takes a theme; older releases use the
				// one-argument form.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					arrow = (BitmapDrawable) getResources().getDrawable(
							R.drawable.back_arrow4, null); // drawableLeft
				} else {
					arrow = (BitmapDrawable) getResources().getDrawable(
							R.drawable.back_arrow4); // drawableLeft
				}

				// setCompoundDrawables, unlike its IntrinsicBounds variant, draws nothing until
				// bounds are set. The bounds are therefore set to the bitmap's own pixel size, for
				// example 48 by 48 for a 48-pixel arrow.
				arrow.setBounds(0, 0, arrow.getBitmap().getWidth(), arrow
						.getBitmap().getHeight());

				((Button) editAction).setCompoundDrawables(arrow, null, null,
						null); // position left

			}

			// Static field: the most recently created activity overwrites it, so it points to that
			// activity's menu button.
			menuButton = (ImageView) mCustomView.findViewById(R.id.menuBtn);

			if (menuButtonEnabled) {
				menuButton.setVisibility(View.VISIBLE);
			} else {
				menuButton.setVisibility(View.INVISIBLE);
			}

		}
		
		// Called only after the theme and the action bar are set up. Fabric then starts
		// Crashlytics reporting on every activity creation.
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
	}

	/**
	 * Toggles the edit button created in onCreate. It hides the button with INVISIBLE, which keeps
	 * its space in the bar, rather than GONE.
	 */
	public void changeEditActionState(boolean state) {
		if (state == true) {
			editAction.setVisibility(View.VISIBLE);
		} else {
			editAction.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Inflates a fresh custom action bar view on every call and replaces the previous one.
	 * Visibility set earlier on the edit or menu button therefore does not carry over, and the
	 * editAction and menuButton fields keep referring to the views from onCreate.
	 */
	public void updateWindowTitle(String windowTitle) {

		if (Build.VERSION.SDK_INT >= 11 && hasActionBar) {
			// this is the object for the action bar at the top of the screen
			ActionBar bar = getSupportActionBar();
			
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbarbkgrnd));

			// instantiate the layout defined in the layout xml where the the
			// custom top action bar layout is declared.
			LayoutInflater mInflater = LayoutInflater.from(this);
			View mCustomView = mInflater.inflate(R.layout.custom_actionbar,
					null);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

			TextView mTitleTextView = (TextView) mCustomView
					.findViewById(R.id.title_text);
			mTitleTextView.setTypeface(mCodaTypeface);

			// set the layout to the action bar
			bar.setCustomView(mCustomView, layoutParams);
			bar.setDisplayShowCustomEnabled(true);

			// now find the text field elements from the updated custom layout
			if (bar.getCustomView() != null) {
				TextView tv = (TextView) bar.getCustomView().findViewById(
						R.id.title_text);
				tv.setTypeface(mCodaTypeface);
				tv = (TextView) bar.getCustomView().findViewById(
						R.id.title_text);
				tv.setText(windowTitle);
			}

		}
	}

	/**
	 * Same rebuild as the one-argument version. It then hides the edit button and the menu button
	 * through the activity's view lookup when the flags ask for it; the layout's own visibility
	 * applies otherwise.
	 */
	public void updateWindowTitle(String windowTitle, boolean hasEditAction,
			boolean hasSettingsIcon) {

		if (Build.VERSION.SDK_INT >= 11 && hasActionBar) {
			// this is the object for the action bar at the top of the screen
			ActionBar bar = getSupportActionBar();
			
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbarbkgrnd));

			// instantiate the layout defined in the layout xml where the the
			// custom top action bar layout is declared.
			LayoutInflater mInflater = LayoutInflater.from(this);
			View mCustomView = mInflater.inflate(R.layout.custom_actionbar,
					null);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

			TextView mTitleTextView = (TextView) mCustomView
					.findViewById(R.id.title_text);
			mTitleTextView.setTypeface(mCodaTypeface);

			// set the layout to the action bar
			bar.setCustomView(mCustomView, layoutParams);
			bar.setDisplayShowCustomEnabled(true);

			// The views are found only after setCustomView, because only then does the new bar
			// layout contain these ids.
			if (!hasEditAction) {
				View v = findViewById(R.id.editBtn);
				v.setVisibility(View.INVISIBLE);
			}

			if (!hasSettingsIcon) {
				View v = findViewById(R.id.menuBtn);
				v.setVisibility(View.INVISIBLE);
			}

			// now find the text field elements from the updated custom layout
			if (bar.getCustomView() != null) {
				TextView tv = (TextView) bar.getCustomView().findViewById(
						R.id.title_text);
				tv.setTypeface(mCodaTypeface);
				tv = (TextView) bar.getCustomView().findViewById(
						R.id.title_text);
				tv.setText(windowTitle);
			}

		}
	}

	/*
	 * USE THIS METHOD TO ACCOUNT FOR KITKAT AND LOLLIPOP STATUS BAR FEATURES
	 */
	public void setStatusBarColor(View statusBar, int color) {
		
		// Unless the application is in test mode, four device checks (debuggable build, attached
		// debugger, emulator, rooted device) each throw a RuntimeException on a nonzero result.
		// The exception is not caught here, so the app stops before any status bar work is done.
		if (!EzTokenApplication.IS_TEST) {
			if (DebugDetector.isDebuggable(this) != 0) {
				throw new RuntimeException();		// this action will crash your app
			}

			if (DebugDetector.isDebuggerConnected() != 0) {
				throw new RuntimeException();		// this action will crash your app
			}

			if (EmulatorDetector.isRunningInEmulator(this) != 0) {
				throw new RuntimeException();		// this action will crash your app
			}

			if (RootDetector.isDeviceRooted() != 0) {
				throw new RuntimeException();		// this action will crash your app
			}
		}
		
		// On Lollipop and later the system status bar gets the statusbar colour and the
		// placeholder view is hidden. On KitKat the status bar becomes translucent and the
		// placeholder grows to cover the bar and the action bar, for example 72 px plus 168 px
		// giving 240 px. Below KitKat the placeholder is collapsed to zero.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(getResources().getColor(R.color.statusbar));
			statusBar.setVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window w = getWindow();
			w.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int actionBarHeight = getSupportActionBarHeight();
			int statusBarHeight = getStatusBarHeight();
			statusBar.getLayoutParams().height = actionBarHeight
					+ statusBarHeight;
		} else {
			getSupportActionBarHeight();
			getStatusBarHeight();
			statusBar.getLayoutParams().height = 0;
		}

	}

	/**
	 * Same as the three-argument-less version but without the device checks. The both flag decides
	 * whether the KitKat placeholder also covers the action bar; below KitKat the height is 0
	 * either way.
	 */
	public void setStatusBarColor(View statusBar, int color, boolean both) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(getResources().getColor(R.color.statusbar));
			statusBar.setVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window w = getWindow();
			w.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			int actionBarHeight = getSupportActionBarHeight();
			int statusBarHeight = getStatusBarHeight();

			// With both set, the action bar height is added, for example 72 plus 168 giving 240
			// px; otherwise the placeholder matches only the status bar height of 72 px.
			if (both) {
				statusBarHeight += actionBarHeight;
			}
			
			statusBar.getLayoutParams().height = statusBarHeight;

		} else {
			getSupportActionBarHeight();
			getStatusBarHeight();
			if (both) {
				statusBar.getLayoutParams().height = 0;
			} else {
				statusBar.getLayoutParams().height = 0;
			}
		}

	}
	
	/**
	 * Resolves the theme's actionBarSize attribute and converts it to pixels with the current
	 * display metrics. It returns 0 when the theme does not define the attribute.
	 */
	private int getSupportActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when
	 * the name is not found, and the method then returns 0.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
				"android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Creates the typeface from the bundled OpenSans asset. If no AssetManager is available,
	 * mCodaTypeface stays null, and setTypeface(null) on the views falls back to the default font.
	 */
	private void loadTypeface() {
		AssetManager assets = this.getAssets();
		if (assets != null) {
			Locale locale = getResources().getConfiguration().locale;
			String text = Locale.getDefault().getLanguage();

			mCodaTypeface = Typeface.createFromAsset(assets,
					"fonts/OpenSans-Regular.ttf");

		}
	}

	/**
	 * No activity is passed. This form therefore suits only cases whose buttons do not call
	 * activity.finish(); ALERT_SERVER_RESPONSE_ERROR is the only case that checks the activity for
	 * null.
	 */
	protected void showAlert(int alertId, int code) {
		showAlert(alertId, code, null);
	}

	/**
	 * The code defaults to 0, which matters only for the alerts that format a code into their
	 * title.
	 */
	protected void showAlert(int alertId, Activity activity) {
		showAlert(alertId, 0, activity);
	}

	/**
	 * Every case inflates dlog_generic into a non-cancelable themed Dialog with a transparent
	 * window background, so only the layout's own shape is drawn. The case fills the title and
	 * message, sets up one or two buttons, and shows the dialog. Any exception thrown while the
	 * dialog is built is caught at the end and dropped, so no dialog appears and nothing is
	 * logged.
	 */
	protected void showAlert(int alertId, final int code, final Activity activity) {
		try { 
		builder = new Dialog(this, R.style.MyDialogTheme);
		builder.setCancelable(false);

		switch (alertId) {
		case ALERT_ABOUT: {
			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			// If the package lookup fails, pInfo stays null and the About dialog is built but
			// never shown.
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			if (pInfo != null) {

				// A null or empty push ID is replaced by an empty string, so the formatted message
				// shows the version followed by a blank ID.
				String pushID = AppData.getInstance(null).getPushID();

				if (pushID == null || pushID.length() == 0) {
					pushID = "";
				}

				String msg = getString(R.string.alert_app_info_msg,
						pInfo.versionName, (pushID));

				titleTxt.setText(R.string.alert_app_info_title);
				msgTxt.setText(msg);
				msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				btnNegative.setVisibility(View.GONE);
				btnPositive.setText(R.string.btn_ok);

				btnPositive.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (builder != null) {
							builder.cancel();
						}
						builder = null;
					}
				});
				builder.show();
			}

			break;
		}
		// Pressing OK closes the dialog, finishes the given activity and opens HomeActivity with
		// showSplash set to false. The cases that follow repeat this same return-home pattern.
		case ALERT_ACTIVATION_ERROR: {
			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.activation_failed_title);
			msgTxt.setText(R.string.activation_failed_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}

			});
			builder.show();

			break;
		}
		case ALERT_HTTP_GENERAL_ERROR: {

			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			// The HTTP status code is formatted into the title, for example 500 giving a title
			// that contains 500.
			titleTxt.setText(getString(R.string.alert_http_error_title, code));
			msgTxt.setText(R.string.alert_http_general_error_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;

					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();

			break;
		}
		case ALERT_SERVER_GENERAL_ERROR: {
			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			// The title shows the negated code, so a server code of -12 appears as 12.
			titleTxt.setText(getString(R.string.alert_server_error_title, -code));
			msgTxt.setText(R.string.alert_server_general_error_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;

					activity.finish();
					Intent intent = null;

					// During an authorization login, any code other than 75 reopens
					// AuthorizationActivity with the stored push message and previous_fail set.
					// Every other situation, including code 75, returns to HomeActivity.
					if(( ProcessingActivity.processingAction == ProcessingActivity.PROCESS_AUTHORIZATION_LOGIN) && (code != 75) ){
							
							intent = new Intent(getApplicationContext(), AuthorizationActivity.class);
							intent.putExtra("com.parse.Data", AuthorizationActivity.getPushMsg());
							intent.putExtra("previous_fail", true);
					
					} else {
							
							intent = new Intent(getApplicationContext(), HomeActivity.class);
							intent.putExtra("showSplash", false);
						
					}
					
					startActivity(intent);

				}

			});
			builder.show();
			break;
		}
		// Only dismisses the dialog. The current screen stays open so the user can try again once
		// connected.
		case ALERT_CONNECTION_ERROR: {
			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_internet_connection_error_title);
			msgTxt.setText(R.string.alert_internet_connection_error_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();

			break;
		}
		case ALERT_SERVER_RESPONSE_ERROR: {

			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_connection_error_title);
			msgTxt.setText(R.string.alert_connection_error_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					// The only case that tolerates a null activity. It skips finish() and still
					// opens HomeActivity.
					if(activity != null){
						activity.finish();
					}
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();
			break;
		}
		case ALERT_AC_ENTRY_INVALID_ERROR: {

			break;
		}
		case ALERT_CONFIRM_EXIT_ACTIVATION: {

			break;
		}
		case ALERT_CONNECTION_ERROR_ACT_PUSH: {
			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_connection_error_title);
			msgTxt.setText(R.string.alert_connection_error_act_push_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();

			break;
		}
		case ALERT_ACCOUNT_EXISTS_ERROR: {
			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_account_exits_title);
			msgTxt.setText(R.string.alert_account_exits_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();

			break;
		}
		case ALERT_SET_TILT_LATER: {

			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.set_tilt_later_title);
			msgTxt.setText(R.string.set_tilt_later_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}

			});
			builder.show();

			break;
		}
		case ALERT_INVALID_PUSH_MESSAGE: {

			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_invalid_push_title);
			msgTxt.setText(R.string.alert_invalid_push_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();
			break;
		}
		case ALERT_TILT_NOT_SUPPORTED: {

			View container = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.tilt_not_supported_title);
			msgTxt.setText(R.string.tilt_not_supported_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();

			break;
		}
		// This case has no braces, so container, titleTxt, msgTxt and both buttons declared here
		// belong to the whole switch scope. The unbraced and braced cases after it assign to these
		// same variables instead of declaring new ones.
		case ALERT_NO_GPS_COORDS:

			View container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
			Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.location_no_coords_title);
			msgTxt.setText(R.string.location_no_coords_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setText(R.string.btn_cancel);
			btnPositive.setText(R.string.btn_open_location_settings);

			// The positive button opens the system location settings before it closes the dialog.
			// The negative button only closes it.
			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					locationSettings();
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			btnNegative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();

			break;
		case ALERT_SET_FINGER_SCAN_LATER: {

			container = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			// Reuses the tilt-later title resource with the finger-scan message.
			titleTxt.setText(R.string.set_tilt_later_title);
			msgTxt.setText(R.string.set_finger_scan_later_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();

			break;
		}
		case ALERT_PUSH_REGISTRATION_WELCOME:
			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_reg_welcome_title);
			msgTxt.setText(R.string.alert_reg_welcome_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();

			break;
		case ALERT_UNABLE_TO_PULL_TX: {

			container = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_cannot_pull_tx_title);
			msgTxt.setText(R.string.alert_cannot_pull_tx_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					activity.finish();
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("showSplash", false);
					startActivity(intent);

				}
			});
			builder.show();
			break;
		}
		// These two transaction alerts only dismiss and leave the current screen open. They differ
		// only in their message.
		case ALERT_UNABLE_TO_PROCESS_TX: {

			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_cannot_process_tx_title);
			msgTxt.setText(R.string.alert_cannot_process_tx_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();
			break;
		}
		case ALERT_UNABLE_TO_PROCESS_TX_AUTH_FAIL: {

			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_cannot_process_tx_title);
			msgTxt.setText(R.string.alert_cannot_process_tx_msg_auth_fail);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});

			builder.show();
			break;
		}
		// Shown by startFingerprintAuthentication when the API 23 flags report no enrolled
		// fingerprints. It only dismisses the dialog.
		case ALERT_NO_FINGERPRINTS_6_0_ENROLLED:
			
			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.action_finger_scanner_enable);
			msgTxt.setText(R.string.no_enrolled_fingerprints);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			
			builder.show();
			break;
		case ALERT_ERROR_INITIALIZING_FINGERPRINT_SCAN:

			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			// Shares its title resource with ALERT_ACCOUNT_EXISTS_ERROR and ALERT_ERROR_WRONG_PIN.
			titleTxt.setText(R.string.alert_account_exits_title);
			msgTxt.setText(R.string.error_finger_scan);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();

			break;
		case ALERT_PUSH_REGISTRATION_ERROR:
			
			break;
		case ALERT_NO_FINGERPRINTS_ENROLLED:

			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.action_finger_scanner_enable);
			msgTxt.setText(R.string.no_enrolled_fingerprints);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();

			break;
		case ALERT_TOO_MANY_FINGER_AUTH_FAILS:
			
			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.action_finger_scanner_enable);
			msgTxt.setText(R.string.wrong_finger_scanned_max_msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			
			builder.show();
			break;
		// Unlike most cases, this one keeps the negative button visible and turns it into Retry.
		// The msg variable declared here is reused by the cases after it.
		case ALERT_SEND_PUSHID_FAIL:

			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);
			
			titleTxt.setText(R.string.activation_failed_title);

			String msg = getString(R.string.alert_send_pushid_fail_msg);
			msgTxt.setText(msg);

			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					
					// Clearing the flag makes the next runParse call attempt the whole push
					// registration again.
					SharedPreferences prefs = getSharedPreferences(
							"appSettings", MODE_PRIVATE);
					
					prefs.edit().putBoolean("gcmTokenAlreadyRegistered", false).commit(); 
				}
			});
			btnNegative.setText(R.string.btn_retry);
			btnNegative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
					
					SharedPreferences prefs = getSharedPreferences(
							"appSettings", MODE_PRIVATE);
					
					
					// Retry sends the token that registerGCM stored, to the gateway remembered by
					// preRegisterGCM. If no token is stored, an empty string is sent.
					String gcmToken = prefs.getString("gcmToken","");
					
					sendGCMToken(gcmToken, activity, mGatewayURL);
				}
			});

			builder.show();
			break;
			
		case ALERT_SEND_BIO_HASH_FAIL:

			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);
			
			titleTxt.setText(R.string.activation_failed_title);
			msg = getString(R.string.alert_send_bio_hash_fail_msg);
			msgTxt.setText(msg);

			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();
			break;
		case ALERT_DEL_BIO_HASH_FAIL:

			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);
			
			titleTxt.setText(R.string.activation_failed_title);
			
			msg = getString(R.string.alert_del_bio_hash_fail_msg);
			msgTxt.setText(msg);

			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();
			break;
			
		// Shares the activation-failed title with the push and bio-hash failure alerts and only
		// dismisses the dialog.
		case ALERT_NO_ACCTS_ERROR:
			
			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container
					.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.activation_failed_title);
			
			msg = getString(R.string.alert_no_accounts_err_msg);
			msgTxt.setText(msg);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;	
				}
			});

			builder.show();
			break;

		case ALERT_ERROR_WRONG_PIN: {
			
			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container
					.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_account_exits_title);
			msgTxt.setText(R.string.alert_wrong_pin);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();

			break;
		}
		case ALERT_INVALID_GATEWAY_URL: {
			container = LayoutInflater.from(this).inflate(
					R.layout.dlog_generic, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(container);

			titleTxt = (TextView) container.findViewById(R.id.tvTitle);
			msgTxt = (TextView) container.findViewById(R.id.tvMessage);
			btnPositive = (Button) container.findViewById(R.id.btnPositive);
			btnNegative = (Button) container.findViewById(R.id.btnNegative);

			titleTxt.setTypeface(mCodaTypeface);
			msgTxt.setTypeface(mCodaTypeface);
			btnPositive.setTypeface(mCodaTypeface);
			btnNegative.setTypeface(mCodaTypeface);

			titleTxt.setText(R.string.alert_invalid_gateway_url_title);
			msgTxt.setText(R.string.alert_invalid_gateway_url_msg_txt);
			msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnNegative.setVisibility(View.GONE);
			btnPositive.setText(R.string.btn_ok);

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.cancel();
					}
					builder = null;
				}
			});
			builder.show();

			break;
		}
		// Ids with no matching case leave builder created but never shown.
		default:
			break;
		}

		
		} catch (Exception e) {
		}

	}

	protected void runParse(String pushID) {
		// Registration runs only while gcmTokenAlreadyRegistered is false. sendGCMToken sets it to
		// true on success, and the OK button of the push failure alert sets it back to false.
		SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
		boolean gcmTokenAlreadyRegistered = prefs.getBoolean("gcmTokenAlreadyRegistered", false);

		// register for push only once per token
		if (!gcmTokenAlreadyRegistered) {
			String gatewayURL = AppData.getInstance(this).getGatewayURL();
			// Uses this activity as the target of any failure alert and passes no service name.
			// The pushID argument is not used here.
			preRegisterGCM(this, null, gatewayURL);
		}
	}

	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A receiver registered on an Activity must be unregistered before that activity is
		// destroyed. This also covers the case where the network never returned during the wait.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	protected void initParse(String pushID, boolean isParseInit) {
	}

	protected void initParse(String pushID) {
	}

	/**
	 * Opens the system location-source settings screen with the given intent flags.
	 */
	private void locationSettings() {
		Intent locationIntent = new Intent(
				"android.settings.LOCATION_SOURCE_SETTINGS");
		locationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		locationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(locationIntent);

	}

	protected void regPush(final boolean pushReceived) {
		regPush(pushReceived, null);
	}

	protected void regPush(final boolean pushReceived, String gateWayId) {
	}

	/**
	 * On API 23 and above, the Spass check runs first, and EzFingerprintManager is queried only
	 * when Spass reports no fingerprint feature. If Spass reports one, the 6_0 flags keep their
	 * earlier values, which start as false.
	 */
	private void checkHasFingerPrintSensor() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkIfSamsungFigerprintSupportedDevice();
			if (!IS_FINGERPRINT_DEVICE) {
				fingerprintManagerInstance = EzFingerprintManager.getInstance(this);
				IS_FINGERPRINT_DEVICE_6_0 = fingerprintManagerInstance.isFingerprintSupported();
				HAS_REGISTERED_PRINTS_6_0 = fingerprintManagerInstance.hasEnrolledFingerprints();
			}
		} else {
			checkIfSamsungFigerprintSupportedDevice();
		}
	}

	private void checkIfSamsungFigerprintSupportedDevice() {
		mSpass = new Spass();
		SpassFingerprint mSpassFingerprint = new SpassFingerprint(this);
		try {
			// initialize throws on devices or builds without the SDK feature; both exceptions are
			// treated as having no sensor.
			mSpass.initialize(this);
			IS_FINGERPRINT_DEVICE = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
		} catch (UnsupportedOperationException | SsdkUnsupportedException e) {
			IS_FINGERPRINT_DEVICE = false;
		}

		// Checked separately, so a failure here clears only HAS_REGISTERED_PRINTS and leaves
		// IS_FINGERPRINT_DEVICE as found above.
		try {
			HAS_REGISTERED_PRINTS = mSpassFingerprint.hasRegisteredFinger();
		} catch (UnsupportedOperationException e) {
			HAS_REGISTERED_PRINTS = false;
		}
	}

	/**
	 * Relies on onResume having set HAS_REGISTERED_PRINTS_6_0 and fingerprintManagerInstance. The
	 * caller's delegate receives only final results: success or end (0 or 2), attempt limit (3),
	 * or the Cancel button (1). A wrong finger is handled inside the dialog and is not forwarded.
	 */
	protected void startFingerprintAuthentication(final FingerprintAuthDelegate delegate) {

		if (!HAS_REGISTERED_PRINTS_6_0) {
			showAlert(ALERT_NO_FINGERPRINTS_6_0_ENROLLED, this);
		} else {
			View dlgContent = LayoutInflater.from(this).inflate(
					R.layout.fingerprint_dlg, null);
			Button cancelBtn = (Button) dlgContent
					.findViewById(R.id.btnCancel);
			// Cancel reports status 1 straight to the caller's delegate, bypassing the wrapper
			// below, so it neither changes nor resets failedFingerPrintAuthCount.
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the dialog and reports the cancellation.
					mDialog.dismiss();

					delegate.authFinished(1, "Authentication cancelled");

				}
			});
			dlgTxtView = (TextView) dlgContent.findViewById(R.id.dlgTitle);

			AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(
					this).setView(dlgContent);
			// The dialog is created but not shown here. It is handed to
			// EzFingerprintManager.startAuthentication together with the display metrics.
			mDialog = alertBuilder.create();

			final ImageView fingerprintImg = (ImageView) dlgContent
					.findViewById(R.id.fingerprintimg);

			// Wraps the caller's delegate so that scanner statuses can update the dialog and the
			// failure count before anything is forwarded.
			FingerprintAuthDelegate authDelegate = new FingerprintAuthDelegate() {

				@Override
				public void authFinished(int status, String reason) {

					// Statuses 0 and 2 end the session, so the scanner is stopped before the
					// result is forwarded. An exception from the stop is only logged.
					if (status == 0 || status == 2) {
						try {
							fingerprintManagerInstance.stopAuthentication();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// status 0 and 2 finish the scan, 1 is a failed scan,
					// 3 means the attempt limit was reached

					switch (status) {
					case 0:
					case 2:

						failedFingerPrintAuthCount = 0;

						delegate.authFinished(status, reason);
						break;
					case 1:
						// A wrong finger raises the count and shakes the fingerprint image. If
						// WRONG_FINGERPRINT_COUNT were 3, the first two failures would show the
						// retry message and the third would show the maximum message in red. The
						// caller is not told.
						failedFingerPrintAuthCount++;

						if (dlgTxtView != null) {
							if (failedFingerPrintAuthCount < EzFingerprintManager.WRONG_FINGERPRINT_COUNT) {
								dlgTxtView
										.setText(R.string.wrong_finger_scanned_msg);
							} else {
								dlgTxtView.setTextColor(Color.RED);
								dlgTxtView
										.setText(R.string.wrong_finger_scanned_max_msg);
							}

							Animation shake = AnimationUtils.loadAnimation(
									SuperActivity.this, R.anim.shake); // load the animation
							fingerprintImg.startAnimation(shake);

						}
						break;
					// The attempt limit resets the count so that the next dialog starts from zero,
					// shows the maximum message in red, and forwards status 3.
					case 3:
						failedFingerPrintAuthCount = 0;

						if (dlgTxtView != null) {

							dlgTxtView.setTextColor(Color.RED);
							dlgTxtView
									.setText(R.string.wrong_finger_scanned_max_msg);
						}

						delegate.authFinished(status, reason);
						break;

					}

				}

			};

			// Any exception while the scan starts, including a null fingerprintManagerInstance, is
			// turned into the initialization-error alert.
			try {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				fingerprintManagerInstance.startAuthentication(authDelegate,
						mDialog, dm);
			} catch (Exception e) {
				showAlert(ALERT_ERROR_INITIALIZING_FINGERPRINT_SCAN, this);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remembers the gateway and service name, then either registers at once or waits for
	 * connectivity. A call made while offline with a receiver already pending adds nothing, so the
	 * pending receiver keeps the activity and URL from the first call.
	 */
	protected void preRegisterGCM(final Activity activity, String serviceName,
			final String gatewayURL) {

		mGatewayURL = gatewayURL;
		this.serviceName = serviceName;

		if (!isNetworkAvailable()) {
			if (mReceiver == null) {

				mReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						ConnectivityManager cm = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);

						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						// The connectivity broadcast can arrive while the network is still down.
						// Registration therefore runs only once an active, connected network is
						// reported, and the receiver then removes itself.
						if (activeNetwork != null
								&& activeNetwork.isConnected()) {

							// connection is back up - register now
							registerGCM(activity, serviceName, gatewayURL);

							if (mReceiver != null) {
								unregisterReceiver(this);
								mReceiver = null;
							}
						}
					}
				};

				registerReceiver(mReceiver, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));
			}
		} 
		else {
			registerGCM(activity, serviceName, gatewayURL);
		}

	}

	/**
	 * Fetches the Firebase token on a background thread, using the project number from resources
	 * as the sender id with the "FCM" scope, and hands the result back on the UI thread.
	 */
	protected void registerGCM(final Activity activity, String serviceName,
			final String gatewayURL) {

		final String projectNumber = getString(R.string.gcm_project_number);

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... nothing) {

				FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();

				String token = null;
				String id = firebaseInstanceId.getId();
				try {
					// An IOException leaves token null, which onPostExecute treats as a failure.
					token = firebaseInstanceId.getToken(projectNumber, "FCM");
					System.out.println(">> got token "+token.substring(0, 5)+"...");
				} catch (IOException e) {
					System.out.println(">> firebaseInstanceId exception "+e.getMessage());
					e.printStackTrace();
				}
				return token;
			}

			@Override
			protected void onPostExecute(String token) {
				if (token == null || token.length() == 0) {

					// onPostExecute already runs on the UI thread, so runOnUiThread runs the alert
					// immediately.
					SuperActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							showAlert(ALERT_SEND_PUSHID_FAIL, activity);

						}
					});

				} else {

					SharedPreferences prefs = getSharedPreferences(
							"appSettings", MODE_PRIVATE);
					
					String gcmToken = prefs.getString("gcmToken","");
					
					String registeredPushGateways = prefs.getString(
							"registeredPushGateways", "");

					// The token is stored before it is sent, so the Retry button of the failure
					// alert can resend the same token.
					prefs.edit().putString("gcmToken", token).commit();
					sendGCMToken(token, activity, gatewayURL);
				}

			}
		};
		task.execute();
	}

	/**
	 * Posts the device token to the gateway and maps the reply onto the shared preferences or onto
	 * ALERT_SEND_PUSHID_FAIL. The response string from doInBackground carries the outcome: an
	 * "Error" prefix for failures, a "CertPathValidatorException" prefix for certificate failures,
	 * and otherwise the raw body.
	 */
	protected void sendGCMToken(final String gcmToken, final Activity activity,
			final String gatewayURL) {

		String baseURL = gatewayURL;

		// A null or empty gateway falls back to the one stored in AppData. The success handler
		// below still records the gatewayURL argument.
		if ((baseURL == null) || (baseURL.length() == 0)) {
			baseURL = AppData.getInstance(this).getGatewayURL();
		}

		// The endpoint is the gateway base with SEND_PUSH_ID_URL appended directly, so the gateway
		// value should not end with a slash.
		final String urlString = baseURL + SEND_PUSH_ID_URL;

		System.out
				.println("================ sendGCMToken doInbackground enters ================");
		new AsyncTask<String, Void, String>() {

			HttpURLConnection conn;

			@Override
			protected String doInBackground(String... params) {
				String response = "";

				try {
					URL url = new URL(urlString);

					conn = (HttpURLConnection) url.openConnection();
					// Connecting and reading each have a 15000 ms limit; exceeding either surfaces
					// as an IOException below.
					conn.setReadTimeout(15000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"application/json");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);

					// Device details go in a Device-Info header as a hand-built JSON string that
					// holds the OS release, the model and the manufacturer.
					String version = Build.VERSION.RELEASE;
					String model = Build.MODEL;
					String manufacturer = Build.MANUFACTURER;

					// Info about this device
					String deviceInfo = "{\"os\":{\"name\":\"Android\",\"version\":\""
							+ version
							+ "\"},\"model\":\""
							+ model
							+ "\",\"manufacturer\":{\"name\":\""
							+ manufacturer
							+ "\"}}";
					conn.setRequestProperty("Device-Info", deviceInfo);

					// The body identifies the app install through AppData's push ID and carries
					// the new token with device type Android.
					JSONObject jsonMsg = new JSONObject();
					jsonMsg.put("appPushId", AppData.getInstance(
							SuperActivity.this).getPushID());
					jsonMsg.put("deviceToken", gcmToken);
					jsonMsg.put("deviceType", "Android");

					String payLoad = jsonMsg.toString();
					// Calculate the content length based on the UTF-8 encoding.

					int len = payLoad.getBytes("UTF-8").length;
					// Fixed-length streaming needs the exact byte count, so the length is taken
					// from the UTF-8 bytes, not from the character count. Forty characters
					// including one two-byte character give 41.
					conn.setFixedLengthStreamingMode(len); // Specify the
															// length of the
															// payload in the
															// actual request
															// body
					conn.setRequestProperty("Content-Length",
							Integer.toString(len));

					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"), len);
					writer.write(payLoad);
					writer.close();
					os.close();

					int responseCode = conn.getResponseCode();

					// Response will be 200 OK if everything went well.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						// Any status other than 200 becomes an "Error" string, which onPostExecute
						// turns into the failure alert.
						response += "Error\n" + conn.getResponseMessage();
					} else {
						String line = "";
						BufferedReader br = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						// Lines are joined without their line breaks, which does not affect JSON
						// parsing.
						while ((line = br.readLine()) != null) {
							response += line;
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					response = "Error\nMalformedURLException making activation http call: "
							+ e.getMessage();

				} catch (IOException e) {
					e.printStackTrace();

					// A certificate-path failure that arrives wrapped in an IOException is
					// recognised by its message text. It gets the non-Error prefix that
					// onPostExecute tests for separately.
					if (e.getMessage()
							.contains(
									"java.security.cert.CertPathValidatorException: Trust anchor for certification path not found")) {
						response = "CertPathValidatorException making activation http call: "
								+ e.getMessage();
					} else {
						response = "Error\nIOException making activation http call: "
								+ e.getMessage();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					response = "Error\nJSONException making activation http call: "
							+ e.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof CertPathValidatorException) {

						// handle as cert path warning in similar fashion to
						// server request
						response = "CertPathValidatorException making activation http call: "
								+ e.getMessage();
					} else {
						response = "Error\nException making activation http call: "
								+ e.getMessage();
					}
				} finally {
					// The connection is a field of the task, so finally can disconnect it whether
					// or not the request succeeded.
					if (conn != null) {
						conn.disconnect();
					}
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				System.out
						.println("========================= sendGCMToken onPostExecute ["
								+ result + "]=================");
				// Error results and certificate failures both lead to the same failure alert,
				// whose buttons offer to reset the registered flag or to retry.
				if ((result == null)	|| (result != null && result.startsWith("Error"))) {
					showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
				} else {
					// check the response code
					if (result != null && result.startsWith("CertPathValidatorException")) {
						// certificate path could not be validated - the token is not sent

						showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);

					} else {

						// Anything else must be JSON whose "code" is "SUCCESS_OK". A body that is
						// not JSON, or has no code, also shows the failure alert.
						serviceName = null;
						try {

							JSONObject objResult = new JSONObject(result);

							String code = objResult.getString("code");
							if (!code.equals("SUCCESS_OK")) {
								showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
							} else {

								SharedPreferences prefs = getSharedPreferences(
										"appSettings", MODE_PRIVATE);
								String registeredPushGateways = prefs
										.getString("registeredPushGateways", "");

								// Success marks the token as registered, so runParse stops
								// registering again.
								prefs.edit()
										.putBoolean("gcmTokenAlreadyRegistered",
												true).commit();

								// The gateway and a ";" separator are appended to the stored list
								// in a second commit. A repeated success for the same gateway
								// appends it again.
								registeredPushGateways += gatewayURL + ";";
								prefs.edit()
										.putString("registeredPushGateways",
												registeredPushGateways)
										.commit();

							}

						} catch (JSONException e1) {
							showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
						} catch (Exception e2) {
							showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
						}
					}
				}
			}
		}.execute();


	}

	protected void sendbiohash() {

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resetting first makes the check query the sensor afresh, so fingerprints enrolled while
		// the app was in the background are seen.
		EzFingerprintManager.resetInstance();
		checkHasFingerPrintSensor();
	}
	
	private void testSendGCMToken(final String gcmToken, final Activity activity) {

		String suffix = null;

		String gateWay = AppData.getInstance(this).getGatewayURL();

		suffix = SEND_PUSH_ID_URL;
		final String urlString = gateWay + suffix;

		AsyncTask<String, Void, String> sendTokenTask = new AsyncTask<String, Void, String>() {

			HttpsURLConnection conn;

			@Override
			protected String doInBackground(String... params) {
				HttpClient httpClient = null;

				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 15000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				String responseString = null;
				try {
					HttpPost httppost = new HttpPost(urlString);

					JSONObject jsonMsg = new JSONObject();
					jsonMsg.put("appPushId", AppData.getInstance(
							SuperActivity.this).getPushID());
					jsonMsg.put("deviceToken", gcmToken);
					jsonMsg.put("deviceType", "Android");

					String payLoad = jsonMsg.toString();

					StringEntity entity = new StringEntity(payLoad);
					entity.setContentType("application/json");
					httppost.setEntity(entity);
					String version = Build.VERSION.RELEASE;
					String model = Build.MODEL;
					String manufacturer = Build.MANUFACTURER;

					// Info about this device
					String deviceInfo = "{\"os\":{\"name\":\"Android\",\"version\":\""
							+ version
							+ "\"},\"model\":\""
							+ model
							+ "\",\"manufacturer\":{\"name\":\""
							+ manufacturer
							+ "\"}}";
					httppost.setHeader("Device-Info", deviceInfo);

					HttpResponse httpResponse = null;
					int httpStatusCode = -1;

					if (urlString.startsWith("https://")) {
						// the port is taken from the part after the last ':' of the gateway URL
						String locationUrl = gateWay;
						int length = locationUrl.length();
						int portPos = locationUrl.lastIndexOf(":");
						String portText = locationUrl.substring(portPos + 1);
						int portNumber = 443;
						try {
							portNumber = Integer.parseInt(portText);
						} catch (NumberFormatException e) {

						}
						httpClient = HttpPostTask.HttpsClientBuilder
								.getBelieverHttpsClient(portNumber);

					} else {
						httpClient = new DefaultHttpClient(httpParameters);
					}

					httpResponse = httpClient.execute(httppost);

					httpStatusCode = httpResponse.getStatusLine()
							.getStatusCode();

					if (httpStatusCode == HttpURLConnection.HTTP_OK) {

						final HttpEntity resEntity = httpResponse.getEntity();

						if (resEntity != null) {
							responseString = EntityUtils.toString(resEntity);
						}

					}

				} catch (SocketTimeoutException ste) {
					Log.v("INFO-0----------------", "Error #0");
					ste.printStackTrace();
					responseString = "Error\nSocketTimeoutException making activation http call: "
							+ ste.getMessage();
				} catch (ClientProtocolException cpe) {
					Log.v("INFO-0-----------------", "Error #0");
					cpe.printStackTrace();
					responseString = "Error\nClientProtocolException making activation http call: "
							+ cpe.getMessage();
				} catch (IOException ioe) {
					Log.v("INFO-0-----------------", "Error #0");
					ioe.printStackTrace();
					responseString = "Error\nIOException making activation http call: "
							+ ioe.getMessage();
				} catch (Exception e) {
					Log.v("INFO-0-----------------", "Error #0");
					e.printStackTrace();
					responseString = "Error\nException making activation http call: "
							+ e.getMessage();
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}

				return responseString;
			}

			@Override
			protected void onPostExecute(String result) {

				if ((result == null)
						|| (result != null && result.startsWith("Error"))) {

					showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);

				} else {
					try {
						JSONObject objResult = new JSONObject(result);

						String code = objResult.getString("code");
						if (!code.equals("SUCCESS_OK")) {
							showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
						} else {

							SharedPreferences prefs = getSharedPreferences(
									"appSettings", MODE_PRIVATE);
							prefs.edit()
									.putBoolean("gcmTokenAlreadyRegistered",
											true).commit();

							String registeredPushGateways = prefs.getString(
									"registeredPushGateways", "");
							registeredPushGateways += (AppData.getInstance(
									SuperActivity.this).getGatewayURL() + ";");
							prefs.edit()
									.putString("registeredPushGateways",
											registeredPushGateways).commit();

						}

					} catch (JSONException e1) {
						showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
					} catch (Exception e2) {
						showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
					}
				}
			}
		};
		sendTokenTask.execute();


	}

	protected void sendBiometricHash(String enrollmentType, String appId, String bioHash, String[] serialNos, SettingsActivity activity) {
	}

	protected void sendBiometricHash(String enrollmentType, String appId, String bioHash, String[] serialNos, Activity activity) {
	}

	protected void sendDeleteBioHashReq(String appId, int authOpFlag, SettingsActivity settingsActivity) {
	}

	protected void testSendData(String urlString, String data, Activity activity, SettingsActivity settingsActivity, int action, int authOpFlag) {
	}

	private void postSendBioHash(String urlString, String postData, String result, boolean isFirstTime, Activity _activity, SettingsActivity activity) {
	}

	private void postDelBioData(String urlString, String postData, String result, boolean isFirstTime, SettingsActivity settingsActivity, int authOpFlag) {
	}
   
	/**
	 * Uses the same generic layout as showAlert but shows its progress bar and hides both buttons.
	 * Together with setCancelable(false), this means only cancelProcessingDialog closes it.
	 * Showing a second one replaces the field and leaves the first one on screen.
	 */
	protected void showProcessingDialog(String title, String message) {

		processingDialog = new Dialog(this, R.style.MyDialogTheme);
		processingDialog.setCancelable(false);

		View container = LayoutInflater.from(this).inflate(
				R.layout.dlog_generic, null);

		processingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		processingDialog.setContentView(container);

		ProgressBar progressBar = (ProgressBar) container
				.findViewById(R.id.processing);
		// mutate gives this bar its own drawable state, so the colour filter does not tint other
		// progress bars that share the same drawable.
		Drawable progressDrawable = progressBar.getIndeterminateDrawable()
				.mutate();
		progressDrawable.setColorFilter(
				getResources().getColor(R.color.statusbar),
				PorterDuff.Mode.MULTIPLY);
		progressBar.setIndeterminateDrawable(progressDrawable);

		progressBar.setVisibility(View.VISIBLE);

		TextView titleTxt = (TextView) container.findViewById(R.id.tvTitle);
		TextView msgTxt = (TextView) container.findViewById(R.id.tvMessage);
		Button btnPositive = (Button) container.findViewById(R.id.btnPositive);
		Button btnNegative = (Button) container.findViewById(R.id.btnNegative);

		titleTxt.setTypeface(mCodaTypeface);
		msgTxt.setTypeface(mCodaTypeface);
		btnPositive.setTypeface(mCodaTypeface);
		btnNegative.setTypeface(mCodaTypeface);

		titleTxt.setText(title);
		msgTxt.setText(message);
		msgTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		btnPositive.setVisibility(View.GONE);
		btnNegative.setVisibility(View.GONE);

		processingDialog.show();

	}

	protected void showProcessingDialog() {
		showProcessingDialog(getString(R.string.set_pin_process_title),
				getString(R.string.set_pin_process_message));
	}

	/**
	 * The field is cleared only when the dialog is showing; a dialog that was already dismissed
	 * keeps its reference until the next showProcessingDialog.
	 */
	protected void cancelProcessingDialog() {
		if (processingDialog != null && processingDialog.isShowing()) {
			processingDialog.cancel();
			processingDialog = null;
		}
	}

	/**
	 * Walks the view tree depth first. It clears each background's callback so the drawables stop
	 * referencing their views, then removes the children of each group.
	 */
	protected void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView throws on removeAllViews, so its children are left attached.
			if (!(view instanceof AdapterView)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}
	
	private void showRootedAlert(){
		 
        new AlertDialog.Builder(this)
        .setTitle("Error")
        .setCancelable(false)
        .setMessage(dAlert)
        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		finish();
        	}
        })
        .create().show();
	}
	
	
	private boolean checkIsRootedDevice() {
	  SecurityContext secContext = SecurityContext.getInstance();
	  ActivityManager activityManager = (ActivityManager) this
	    .getSystemService(Context.ACTIVITY_SERVICE);

	  PackageManager packageManager = this.getPackageManager();

	  secContext.init(activityManager, packageManager);

	  RootDetectionManager rootDetectionManager = secContext.getRootDetectionManager();

	  return rootDetectionManager.detect().isRooted();
	}
	

	/**
	 * Encrypts with the public half of the key-store RSA key named by the alias resource, using
	 * PKCS1 padding. It returns null when the alias is missing or any step throws.
	 */
	protected byte[] encryptWithDeviceKey(byte[] bInput) { // encrypts data with the key store public key
		byte[] encBytes = null;

		String KEY_ALIAS = getResources().getString(R.string.alias);
		 
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
					
			if(keyStore.containsAlias(KEY_ALIAS) == false){
				return null;
			}

			String RSA_MODE =  "RSA/ECB/PKCS1Padding";
		 
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEY_ALIAS, null);
		    PublicKey publicKey;
		
		    // The AndroidOpenSSL provider is requested explicitly, so a device without that
		    // provider fails here and the method returns null.
		    Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
		    
		    // On API 23 the public key is rebuilt from its X.509 encoding with a plain KeyFactory
		    // before use; other levels use the certificate's key directly.
		    if (Build.VERSION.SDK_INT != 23) {
		        publicKey = privateKeyEntry.getCertificate().getPublicKey();
		    } else {
		    	// on API 23 the public key is rebuilt from its X.509 encoding
	        	PublicKey certPublicKey = privateKeyEntry.getCertificate().getPublicKey();
	        	publicKey = KeyFactory.getInstance(certPublicKey.getAlgorithm())
	            .generatePublic(new X509EncodedKeySpec(certPublicKey.getEncoded()));
		    }
		    
		    inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

		    int iBlockSize = inputCipher.getBlockSize();
		    int iOutputSize = inputCipher.getOutputSize(bInput.length);
		    int offSet = 0;

		    byte[] converted = new byte[iOutputSize];
		    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		    
		    int iCipherBytes = 0;
		    
		    // Chunk count is the input length divided by the block size, rounded up. With a block
		    // size of 245 and 500 input bytes, this gives 2 plus 1, or 3 chunks of 245, 245 and 10
		    // bytes, each encrypted as its own RSA operation.
		    int iChunks = bInput.length / iBlockSize;
			iChunks += (bInput.length % iBlockSize) > 0 ? 1 : 0;
			
			for (int i = 0; i<iChunks; i++) {
			   iCipherBytes = inputCipher.update(bInput, offSet, (bInput.length - offSet < iBlockSize) ? bInput.length - offSet : iBlockSize, converted, 0);
			   iCipherBytes += inputCipher.doFinal(converted, iCipherBytes);
			   
			   offSet+=iBlockSize;
			   // Each pass appends the whole converted array, whose length was fixed from
			   // getOutputSize of the full input.
			   bOut.write(converted);

			}

			encBytes = bOut.toByteArray();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encBytes;		
	}
	
	/**
	 * Decrypts input made of whole RSA blocks with the key-store private key and concatenates the
	 * plaintext of each block. It returns null if any step throws.
	 */
	protected byte[] decryptWithDeviceKey(byte[] verBytes) { // decrypts data with the key store private key
		byte[] decWallet = null;
		
		String NONRAW = "PKCS1Padding";
	 
		try {
			
			String AndroidKeyStore = "AndroidKeyStore";
			KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
			keyStore.load(null);
			
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(getString(R.string.alias), null);
		 
		    Cipher output;
		    // Tries AndroidOpenSSL with the key cast to RSAPrivateKey first. If that throws, the
		    // default provider is used with the uncast key.
		    try {
		        output = Cipher.getInstance("RSA/ECB/" + NONRAW, "AndroidOpenSSL");
		        output.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) privateKeyEntry.getPrivateKey());
		    }
		    catch (Exception e) {
		        // fall back to the default provider
		    	System.out.println(">>super exception 1 "+e.getMessage());
		        e.printStackTrace();
		        output = Cipher.getInstance("RSA/ECB/" + NONRAW);
		        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
		    }

		    int offSet = 0;
		    int blockSize = 0;
			// Block size comes from the cipher if it reports one. Otherwise getOutputSize(1) is
			// used when it is a multiple of 8, or increased by 11 when it is not; a value of 245,
			// for example, becomes 256.
			if (output.getBlockSize() > 0) {
				blockSize = output.getBlockSize();
			} else if (output.getOutputSize(1) % 8 == 0) {
				blockSize = output.getOutputSize(1);
			} else {
				blockSize = output.getOutputSize(1) + 11;
			}

			// Integer division, so only whole blocks are decrypted. With 256-byte blocks, 520
			// input bytes give 2 blocks, and the last 8 bytes are not read.
			int blocksInWallet = verBytes.length / blockSize;
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			byte[] decBytes = null;


			for (int i = 0; i < blocksInWallet; i++) {
				byte[] bSegment = new byte[blockSize];
				System.arraycopy(verBytes, offSet, bSegment, 0, blockSize);

				decBytes = output.doFinal(bSegment);

				if (decBytes != null) {
					bOut.write(decBytes);
				}
				offSet += blockSize;
			}

			decWallet = bOut.toByteArray();
		
		} catch (Exception e) {
			System.out.println(">>super exception 2 "+e.getMessage());
			e.printStackTrace();
		}

		return decWallet;
	}	
	
	/**
	 * Fetches the current Firebase token in the background, then writes into the given TextView
	 * the first 16 hex digits of the MD5 of the stored token. When a fresh token differs from the
	 * stored one, the digests of both are shown on two lines.
	 */
	protected void updateGCMTokenInfo(final String projectNumber, final TextView settings_gcmregtoken_txt) {
		
		AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>()
		 {String token;

			@Override
			protected String doInBackground(Object... params) {
				
				FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
				String id = firebaseInstanceId.getId();
				try {
					// An IOException clears the token, so the label then shows only the stored
					// token's digest.
					token = firebaseInstanceId.getToken(projectNumber, "FCM");
					System.out.println(">> got token "+token.substring(0, 5)+"...");
				} catch (IOException e) {
					System.out.println(">> firebaseInstanceId exception "+e.getMessage());
					e.printStackTrace();
					token = null;
				}
				return token;
			}

			@Override
			protected void onPostExecute(String token)
	 		{
				String labelTxt;
				if (mCodaTypeface != null) {
					settings_gcmregtoken_txt.setTypeface(mCodaTypeface);
				}

				// The stored token defaults to an empty string, and an empty stored token takes
				// the not-available branch.
				String oldToken = getRegisteredGCMToken();
				String oldTokenMd5 = convertToMD5Hash(oldToken);

				if (oldToken != null && !oldToken.equals("")) {
					if (token != null && !oldToken.equals(token)) {
						String newTokenMd5 = convertToMD5Hash(token);
						// Each line shows only the first 16 of the 32 hex digits, enough to tell
						// tokens apart without showing them.
						labelTxt = oldTokenMd5.substring(0, 16) + "\n" + newTokenMd5.substring(0, 16);
						settings_gcmregtoken_txt.setText(labelTxt);
					} else {
						settings_gcmregtoken_txt.setText(oldTokenMd5.substring(0, 16));
					}

				} else {
					settings_gcmregtoken_txt.setText(getString(R.string.gcmRegTokenNA));
				}

	 		}
		 };
		 
		 task.execute();

		
	}

	/**
	 * Returns the token saved by registerGCM, or an empty string when none is stored.
	 */
	private String getRegisteredGCMToken() {

		SharedPreferences prefs = getSharedPreferences("appSettings",
				MODE_PRIVATE);

		String gcmToken = prefs.getString("gcmToken","");
		
		return gcmToken;
	}

	/**
	 * Hashes the string's default-charset bytes with MD5 and returns 32 lowercase hex digits, or
	 * null if MD5 is unavailable.
	 */
	private String convertToMD5Hash(String tokenString) {

		String convertedTokenMD5 = null;

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = tokenString.getBytes();
			md.update(messageDigest, 0, messageDigest.length);
			byte[] mdbytes = md.digest();

			// The signum of 1 makes the digest read as a positive number, so a first byte at or
			// above 0x80 does not produce a minus sign.
			BigInteger number = new BigInteger(1, mdbytes);
			String hashtext = number.toString(16);

			// toString(16) drops leading zeros. A digest starting with byte 0x0a gives 31 digits,
			// and the padding restores the leading 0 to make 32.
			hashtext = String.format("%32s", hashtext).replace(' ', '0');
			convertedTokenMD5 = hashtext;

		} catch (NoSuchAlgorithmException e1) {
			System.out.println("Exception while getting digest "+e1);
			e1.printStackTrace();
		}

		return convertedTokenMD5;
	}

}
