/*
 * Shows an incoming authorization request carried as push-message JSON, lets the user approve or
 * reject it, and signs the decision with a one-time password from the soft-token SDK `Device`
 * restored from the account's stored device bytes. onCreate loads app data and accounts on a
 * background task and wires the buttons, onResume copies the launch extras into fields, and the
 * first window focus calls startLocationUpdates. That call parses the message with parseData,
 * parseData2 or processMultipleTxns, fills the attribute table, and can auto-approve when the
 * current position lies within 25 m of a saved location. A button press goes through
 * authButtonPressed to processTx (fingerprint, tilt or direct) or processPINTx (PinActivity,
 * answered in onActivityResult), and ends in ProcessingActivity or, offline, in an OTP dialog. The
 * pause, stop and save callbacks rewrite the intent extras so the same message is shown again
 * after the screen returns.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.appdata.EzLocation;
import com.telrinia.ooredoo.android.eztoken.ezfingerprint.FingerprintAuthDelegate;
import com.telrinia.ooredoo.android.eztoken.location.GPSTracker;
import com.telrinia.ooredoo.android.eztoken.location.LocationUtils;
import com.telrinia.ooredoo.android.eztoken.receiver.EzPushService;
import com.telrinia.ooredoo.android.eztoken.widgets.OTPProgressDialog;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields and helpers such as hasActionBar, mCodaTypeface, showAlert, the ALERT_ constants, the
 * fingerprint capability flags and the key helpers decryptWithDeviceKey and encryptWithDeviceKey
 * come from SuperActivity; this class only reads or sets them.
 */
public class AuthorizationActivity extends SuperActivity {

    /**
     * Read and cleared in onResume: when the current intent has no extras and this is true, the
     * invalid-push alert is skipped once and the flag is set back to false.
     */
    public static boolean isFromAuth = false;
    /**
     * When set, the load task's onPostExecute calls terminate() on it before the buttons are
     * wired.
     */
    public static EzPushService ezGcmPushService = null;

    private CheckBox cb;
    private TextView usrNameTxt;
    private TextView appNameTxt;
    private TextView grpNameTxt;
    private Typeface defaultTypeFace;

    /**
     * Makes parsing start on the first focus gain of this instance only; later focus changes, such
     * as a dialog closing, do not parse the message again.
     */
    private boolean onWindowFocusChangedCalled;

    /**
     * Request code passed to startActivityForResult when the location settings screen is opened;
     * onActivityResult stores any unhandled request code in receivedReqCode, and addLocation
     * compares the two to tell whether the user has already come back from that screen.
     */
    private int reqCode = 767217405;
    /**
     * Stays -1 until onActivityResult receives a request code other than 10003, 20009 or 87.
     */
    private int receivedReqCode = -1;

    private String gid = null;
    private String uid = null;
    /**
     * Taken from the push "ref" and "t" values; txref is placed in every signed payload and sent
     * to PinActivity, and txTypeStr is turned into txType once parsing succeeds.
     */
    private String txref = "";
    private String txTypeStr = "";
    private String rc;
    private String status;
    /**
     * Holds the single-transaction attribute values in the order their keys appear in the raw push
     * text, so the signature inputs follow the sender's order rather than JSONObject's key order.
     */
    private LinkedHashMap<String, String> sigOtpTree;
    /**
     * Flat list of signature values across all transactions of a multi-transaction message;
     * processMultipleTxns sets sigOtpTree to null so that processTx and processPINTx take their
     * values from here instead.
     */
    private ArrayList<String> sigOtpBuffer;
    /**
     * Last status handed to a signing method; the buttons pass APPROVE_MSG (1) or REJECT_MSG (2).
     */
    private int txStatus;
    /**
     * _sigOtp is the most recent OTP from generateSIGOTP; payLoad is the most recent payload from
     * processTx, which goProcessingActivity sends after a successful fingerprint check.
     */
    private String _sigOtp;
    /**
     * Set only by processTx, so goProcessingActivity needs processTx to have run first in the same
     * screen.
     */
    private String payLoad = null;
    /**
     * Starts as the app-wide gateway from AppData and is overridden by a non-empty account gateway
     * in processTx or processPINTx, or by the value PinActivity returns.
     */
    private String gatewayURL = null;

    /**
     * Parsed from "t": 1 replaces the header with the login-request text, 2 with the
     * transaction-request text, and -1 means no type was given.
     */
    private int txType = -1;
    /**
     * Filled from the "txRKey" array of the optional "f" object.
     */
    private String[] rememberObjs = null;
    /**
     * Read from "f"."txUBio" and set to 0 when any part of "f" is missing; processTx forces it to
     * 0 before choosing how to confirm.
     */
    private int bioAuthType = -1;
    /**
     * Comes from the "auth_action_type" extra: after a successful parseData2 or
     * processMultipleTxns, 1 approves and 2 rejects without a tap, and -1 (the default) does
     * nothing.
     */
    private int auth_action_type = -1;
    /**
     * Current position as "lat,lon" text, filled by locationObtained or getLocation and split on
     * the comma before any distance check.
     */
    private String geoCoOrdinates = null;

    /**
     * Set when the current position matched a saved location; processTx then skips fingerprint and
     * tilt, goes straight to ProcessingActivity and clears the flag.
     */
    private boolean autoProcess = false;
    /**
     * These flags are read from the extras in onResume and written back in onPause, onStop and
     * onSaveInstanceState so they survive the screen going away.
     */
    private boolean previousFail = false;
    /**
     * Set when addLocation could not get a fix; the next parse run calls addLocation again instead
     * of doing the auto-approve check.
     */
    private boolean isAddLocationFlag = false;
    private boolean isFromScan = false;
    private boolean isOffline = false;
    /**
     * When true, pressing back only closes this screen instead of also opening HomeActivity.
     */
    private boolean isFromService = false;

    boolean mUpdatesRequested = false;
    boolean onConnectedCalled = false;
    /**
     * Lets addLocation retry once by parsing again before it shows the no-location dialog;
     * onResume resets it whenever it consumes fresh extras.
     */
    private boolean retryWithGooglePlayServices = false;

    /**
     * Dialog shown while the Spass SDK waits for a finger; the listener cancels it when
     * identification ends.
     */
    Dialog scanFingerDialog = null;

    // Location fields
    private boolean locationType;
    /**
     * Created in onCreate and read by getLocation when locationType is false.
     */
    private GPSTracker gps;
    private String pushMessage;
    /**
     * Static copy of the last message handed to a parser, so other classes can read it through
     * getPushMsg.
     */
    private static String pushMsg;
    /**
     * Read only by getLocation's locationType branch.
     */
    private Location currentUserLocation;
    /**
     * Radius in meters within which the current position counts as a saved location and triggers
     * auto-approval.
     */
    private static final double MIN_DISTANCE_CHANGE_TOLERATED = 25.0;
    /**
     * Kept in a field so addLocation can dismiss it once a later attempt runs.
     */
    private Dialog noGPSErrorDialog;

    /**
     * Passed as txStatus and written as the txstat value of the payload, so a rejection is sent as
     * txstat:'2'.
     */
    private static final int APPROVE_MSG = 1;
    private static final int REJECT_MSG = 2;
    /**
     * Ready-made approve and reject payloads from the extras; when both are non-empty,
     * authButtonPressed forwards one of them without signing anything locally.
     */
    private String msg1;
    private String msg2;

    /**
     * Top-level keys read from the push JSON; "f" holds the optional "txUBio" and "txRKey"
     * entries.
     */
    public static final String JSON_GID_KEY = "gid";
    public static final String JSON_RC_KEY = "rc";
    public static final String JSON_MSG_KEY = "msg";
    public static final String JSON_UID_KEY = "uid";
    public static final String JSON_REF_KEY = "ref";
    public static final String JSON_T_KEY = "t";
    public static final String JSON_F_KEY = "f";
    public static final String JSON_S_KEY = "s";
    public static final String JSON_F_UBIO_KEY = "txUBio";
    public static final String JSON_F_TXR_KEY = "txRKey";

    /**
     * Kept so onBackPressed can cancel a showing OTP countdown.
     */
    private OTPProgressDialog otpDialog;
    private Dialog processingDialog;

    /**
     * Pairs of one-letter codes and display labels; the parsers use only the label of the first
     * pair, "Application Name", to send that attribute to the header instead of the table.
     */
    private static final String[][] jsonMappings = {
            {"a", "Application Name"},
            {"b", "Time"},
            {"c", "Location"},
            {"d", "Geo Coordinates"},
            {"e", "Device Name"},
            {"f", "Client IP"},
            {"g", "Server IP"},
            {"h", "Transaction Message"}
    };
    /**
     * Filled by the static block in array order, which LinkedHashMap keeps when iterated.
     */
    private static LinkedHashMap<String, String> mappingTree = new LinkedHashMap<String, String>();

    static {
        for (int i = 0; i < jsonMappings.length; i++) {
            mappingTree.put(jsonMappings[i][0], jsonMappings[i][1]);
        }
    }

    //Fingerprint Auth delegate
    private FingerprintAuthDelegate delegate;

    /**
     * Returns null until startLocationUpdates or locationObtained has stored a message.
     */
    public static String getPushMsg() {
        return pushMsg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setup variables from superclass
        hasActionBar = false;
        EditActionEnabled = false;
        menuButtonEnabled = false;
        // The three flags above are set before super.onCreate runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorize_layout_new);
        setStatusBarColor(findViewById(R.id.statusBarBackground), R.color.statusbar, false);
        // The tracker is created before the load task so getLocation can use it as soon as parsing
        // starts.
        gps = new GPSTracker(this);

        // Held as final so onPostExecute reads the launch intent itself; onStart later installs a
        // copy as the current intent, and onResume clears the extras of that copy, not of this
        // one.
        final Intent callingIntent = getIntent();

        // Account data loads off the main thread; until onPostExecute runs, both buttons are grey
        // and have no click listeners, so a tap does nothing.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                Button acceptBtn = (Button) findViewById(R.id.acceptBtn);
                acceptBtn.setTypeface(mCodaTypeface);
                acceptBtn.setBackground(new ColorDrawable(android.graphics.Color.GRAY));

                Button rejectBtn = (Button) findViewById(R.id.rejectBtn);
                rejectBtn.setTypeface(mCodaTypeface);
                rejectBtn.setBackground(new ColorDrawable(android.graphics.Color.GRAY));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Looper.prepare throws if the thread already has a Looper, and pool threads are
                // reused between tasks, so it is only called when none exists.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                // Load accounts
                AppData.getInstance(AuthorizationActivity.this).loadAppData();
                EzAccountManager.getInstance(getApplicationContext()).loadAccounts();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // init finishes the activity when the application setup throws, but the rest of
                // this method still runs.
                init();
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, not just the one that
                // opened this screen.
                mNotificationManager.cancelAll();

                if (ezGcmPushService != null) {
                    ezGcmPushService.terminate();
                }

                mUpdatesRequested = false;

                // Listeners are attached only when the launch intent carried extras; otherwise the
                // invalid-push alert is shown and the buttons stay grey and inert.
                if (callingIntent != null && callingIntent.getExtras() != null) {
                    final Button acceptBtn = (Button) findViewById(R.id.acceptBtn);
                    acceptBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling the button before work starts stops a second tap from
                            // starting another signing round while this one runs.
                            acceptBtn.setEnabled(false);
                            authButtonPressed(APPROVE_MSG);
                        }
                    });
                    acceptBtn.setEnabled(true);

                    final Button rejectBtn = (Button) findViewById(R.id.rejectBtn);
                    rejectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rejectBtn.setEnabled(false);
                            authButtonPressed(REJECT_MSG);
                        }
                    });
                    rejectBtn.setEnabled(true);

                    // Set button background colors
                    if (Build.VERSION.SDK_INT < 21) {
                        // API levels below 21 cannot use ripple drawables, so plain backgrounds
                        // are used there.
                        acceptBtn.setBackground(getResources().getDrawable(R.drawable.approve_btn_default));
                        rejectBtn.setBackground(getResources().getDrawable(R.drawable.deny_btn_default));
                    } else {
                        acceptBtn.setBackground(getResources().getDrawable(R.drawable.ripplefx_approve));
                        rejectBtn.setBackground(getResources().getDrawable(R.drawable.ripplefx_deny));
                    }

                    // Ticking the box saves the current position to the account through
                    // addLocation; unticking does nothing, which is why the no-location dialog's
                    // cancel can untick it safely.
                    cb = (CheckBox) findViewById(R.id.locationChkBox);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                addLocation();
                            }
                        }
                    });
                } else {
                    System.out.println("--------> got null extras from getExtras(...) <----------");
                    showAlert(ALERT_INVALID_PUSH_MESSAGE, AuthorizationActivity.this);
                }
            }
        }.execute();
    }

    @Override
    public void onStart() {
        if (receivedReqCode == reqCode) {

        }

        // After super.onStart, the extras are copied into a new Intent set as current, so clearing
        // extras in onResume leaves the launch intent held by onCreate untouched.
        super.onStart();

        Intent intent = getIntent();

        if (intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                Intent _intent = new Intent();
                _intent.putExtras(extras);
                setIntent(_intent);
            }
        }
    }

    /**
     * Snapshots the parse state into a fresh intent so the next onResume reads the same message
     * and flags and shows them again; the channel and msg1/msg2 are not saved, so after a return
     * msg2 and msg1 read null and authButtonPressed signs locally.
     */
    @Override
    public void onStop() {
        super.onStop();

        Intent saveIntent = new Intent();
        Bundle saveBundle = new Bundle();
        saveBundle.putString("com.parse.Data", pushMessage);
        saveBundle.putBoolean("previous_fail", previousFail);
        saveBundle.putBoolean("isFromScan", isFromScan);
        saveBundle.putBoolean("isOffline", isOffline);
        saveBundle.putBoolean("isFromService", isFromService);
        saveBundle.putInt("auth_action_type", auth_action_type);

        saveIntent.putExtras(saveBundle);
        setIntent(saveIntent);
    }

    /**
     * Same snapshot as onStop, taken earlier in the lifecycle so a resume that follows a pause
     * without a stop also finds its extras again.
     */
    @Override
    public void onPause() {
        super.onPause();

        Intent saveIntent = new Intent();
        Bundle saveBundle = new Bundle();
        saveBundle.putString("com.parse.Data", pushMessage);
        saveBundle.putBoolean("previous_fail", previousFail);
        saveBundle.putBoolean("isFromScan", isFromScan);
        saveBundle.putBoolean("isOffline", isOffline);
        saveBundle.putBoolean("isFromService", isFromService);
        saveBundle.putInt("auth_action_type", auth_action_type);

        saveIntent.putExtras(saveBundle);
        setIntent(saveIntent);
    }

    /**
     * Stores the same six keys as onPause so a recreated activity can rebuild its state from the
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("com.parse.Data", pushMessage);
        savedInstanceState.putBoolean("previous_fail", previousFail);
        savedInstanceState.putBoolean("isFromScan", isFromScan);
        savedInstanceState.putBoolean("isOffline", isOffline);
        savedInstanceState.putBoolean("isFromService", isFromService);
        savedInstanceState.putInt("auth_action_type", auth_action_type);
    }

    /**
     * Turns the whole restored bundle into the extras of a new current intent, so the onResume
     * that follows reads it like launch extras.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            Intent intent = new Intent();
            intent.putExtras(savedInstanceState);
            setIntent(intent);
        }
    }

    /**
     * Reads the extras into fields and then clears them; the message itself is parsed later, on
     * the first window focus.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();

        if (intent != null) {
            usrNameTxt = (TextView) findViewById(R.id.usrNameTxt);
            // The layout's own typeface is kept before the custom one is applied, so the parsers
            // can put it back on the user-name text.
            defaultTypeFace = usrNameTxt.getTypeface();
            usrNameTxt.setTypeface(mCodaTypeface);
            appNameTxt = (TextView) findViewById(R.id.appNameTxt);
            appNameTxt.setTypeface(mCodaTypeface);
            grpNameTxt = (TextView) findViewById(R.id.grpNameTxt);
            grpNameTxt.setTypeface(mCodaTypeface);

            Bundle extras = intent.getExtras();
            if (extras != null) {

                String channel = extras.getString("com.parse.Channel");
                pushMessage = extras.getString("com.parse.Data");
                previousFail = extras.getBoolean("previous_fail");
                isFromScan = extras.getBoolean("isFromScan");
                isOffline = extras.getBoolean("isOffline");
                isFromService = extras.getBoolean("isFromService");
                // Defaults to -1 when the key is absent, which leaves the auto action off.
                auth_action_type = extras.getInt("auth_action_type", -1);
                msg1 = extras.getString("msg1");
                msg2 = extras.getString("msg2");

                // An empty JSON object with no channel, that is pushMessage "{}", is not a
                // request: the screen closes and HomeActivity opens with the welcome flag instead.
                if (channel == null && (pushMessage != null && pushMessage.equals("{}"))) {
                    finish();
                    Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    homeIntent.putExtra("is_push_welcome", true);
                    homeIntent.putExtra("showSplash", false);
                    startActivity(homeIntent);
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                } else {
                    // Clearing the extras means a second onResume without an intervening pause
                    // finds none and takes the no-extras branch below.
                    intent.replaceExtras((Bundle) null);
                    retryWithGooglePlayServices = false;
                }
            } else {

                System.out.println("--------> onresume intent got null extras from getExtras(...) <----------");

                // With no extras the alert is shown unless isFromAuth was set, in which case the
                // flag is consumed instead.
                if (!isFromAuth) {
                    showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                } else {
                    isFromAuth = false;
                }
            }
        }
    }

    /**
     * Parsing waits for the first focus gain, when the window and its views are fully attached,
     * and never repeats for this instance.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && !onWindowFocusChangedCalled) {
            onWindowFocusChangedCalled = true;
            startLocationUpdates();
        }
    }

    /**
     * Offline requests always sign locally, with a PIN if enabled. Online requests need a network,
     * then prefer msg1/msg2, then a PIN, then direct signing. For example, online with msg1 "A"
     * and msg2 "B", a reject sends "B" to ProcessingActivity with status 2.
     */
    private void authButtonPressed(int authorizationStatus) {
        if (isOffline) {
            if (!AppData.getInstance(this).isPinEnabled()) {
                processTx(uid, gid, authorizationStatus);
            } else {
                processPINTx(uid, gid, authorizationStatus);
            }
        } else {
            // Without a network an online request only gets the connection alert; nothing is
            // signed.
            if (isNetworkAvailable()) {
                // use message 1 for approve, message 2 for reject
                if (msg1 != null && !msg1.equals("") && msg2 != null && !msg2.equals("")) {
                    // The prepared payload is sent with PROCESS_AUTHORIZATION_TX, whereas locally
                    // signed payloads in processTx use PROCESS_AUTHORIZATION_LOGIN.
                    Intent data = new Intent(this, ProcessingActivity.class);
                    data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, (authorizationStatus == APPROVE_MSG ? msg1 : msg2));
                    data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_TX);
                    data.putExtra(ProcessingActivity.EXTRA_TX_STAT, authorizationStatus);
                    data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                    startActivity(data);
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else if (AppData.getInstance(this).isPinEnabled()) {
                    processPINTx(uid, gid, authorizationStatus);
                } else {
                    processTx(uid, gid, authorizationStatus);
                }
            } else {
                showAlert(ALERT_CONNECTION_ERROR, this);
            }
        }
    }

    /**
     * Signs the request without a PIN: it restores the account's Device, computes an OTP over the
     * attribute values plus the user's bio hash, saves the device back, builds the payload and
     * then chooses how the user confirms it. The two branches repeat the same steps for the two
     * account stores chosen by isEzAccount2Flag.
     */
    private void processTx(String uid, String gid, int txStatus) {
        gatewayURL = AppData.getInstance(this).getGatewayURL();
        EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());

        // check if EzAccount2 or EzAccount accounts exist
        if (mgrInstance.isEzAccount2Flag()) {
            // Accounts are looked up with the user id lowercased and the group id as given.
            EzAccount2 account = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                // gateway
                String gateway = account.getGatewayURL();
                // A non-empty gateway on the account wins over the app-wide one read above.
                if (gateway != null && gateway.length() > 0) {
                    gatewayURL = gateway;
                }

                this.txStatus = txStatus;

                // get account's device
                byte[] accountDeviceBytes = account.getAccountDevice();

                // The stored bytes are tried decrypted first; when decryptWithDeviceKey returns
                // null the raw bytes are used as they are.
                Device device = new Device();
                try {
                    String suiteString = account.getSuiteString();
                    byte[] encData = accountDeviceBytes;
                    byte[] decData = decryptWithDeviceKey(encData);

                    // use stored device data as is if it cannot be decrypted
                    if (decData == null) {
                        decData = encData;
                    }

                    // If resurrect fails on the first input it is tried once more with the raw
                    // stored bytes; that second call is not guarded, so its failure ends in the
                    // SDK catch blocks below.
                    boolean hasResurrected = false;
                    try {
                        // The passphrase is getDuid(true), the Base64 SHA-256 of this device's
                        // Android id, and the same value is used for persist below so the saved
                        // bytes open again on the next call.
                        device.resurrect(decData, getDuid(true), suiteString);
                        hasResurrected = true;
                    } catch (Exception e) {
                        System.out.println(">>exception in resurrect...");
                    }

                    System.out.println(">> resurrected = " + hasResurrected);

                    if (!hasResurrected) {
                        device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                    }

                    String sigArr[];
                    // sigOtpTree is null after processMultipleTxns, so a multi-transaction message
                    // signs the flat sigOtpBuffer values instead.
                    if (sigOtpTree != null) {
                        Collection values = sigOtpTree.values();
                        sigArr = (String[]) values.toArray(new String[0]);
                    } else {
                        sigArr = sigOtpBuffer.toArray(new String[0]);
                    }

                    String bioHash = "";

                    // collect all arguments in the sigTree to be included in signature computation
                    String[] sigParams = new String[sigArr.length + 1];
                    // The bio hash always goes in the last slot: values ["Shop", "10.00"] with
                    // hash "h" become ["Shop", "10.00", "h"], and a missing or failing hash gives
                    // "" there.
                    System.arraycopy(sigArr, 0, sigParams, 0, sigArr.length);

                    try {
                        bioHash = AppData.getInstance(this).getUserBioHash();
                        if (bioHash == null) {
                            bioHash = "";
                        }
                    } catch (Exception e) {
                        bioHash = "";
                    }

                    sigParams[sigParams.length - 1] = bioHash;

                    // The OTP depends on the order of sigParams, which is why the parsers keep the
                    // attribute order of the raw message.
                    _sigOtp = device.generateSIGOTP(sigParams);

                    // save the device back for further use.
                    encData = device.persist(getDuid(true));

                    // The device is persisted and re-encrypted after signing so the stored bytes
                    // reflect its state after generateSIGOTP.
                    encData = encryptWithDeviceKey(encData);
                    account.setAccountDevice(encData);
                    mgrInstance.updateAccount(account);

                    // The payload is a script-style object literal with single-quoted values, not
                    // strict JSON, e.g.
                    // {actionby:'u1',txcomment:"",alsid:"",otp:'123456',txref:'R9',txstat:'1'}.
                    String jsonMsg = "{actionby:'" + account.getUID() + "',txcomment:\"\",alsid:\"\",otp:'" + _sigOtp + "',txref:'" + txref + "',txstat:'" + txStatus + "'}";

                    payLoad = jsonMsg;

                    AppData.getInstance(this);

                    // A location match skips fingerprint and tilt and sends the payload at once.
                    if (autoProcess) {
                        autoProcess = false;

                        Intent data = new Intent(AuthorizationActivity.this, ProcessingActivity.class);
                        data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, jsonMsg);
                        data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_LOGIN);
                        data.putExtra(ProcessingActivity.EXTRA_TX_STAT, txStatus);
                        data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                        startActivity(data);
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        // The value from the push is overwritten with 0, so the next check always
                        // passes and the app settings alone choose fingerprint, tilt, the offline
                        // OTP dialog or ProcessingActivity, in that order.
                        if (bioAuthType != 0) {
                            bioAuthType = 0;
                        }

                        if (bioAuthType == 0) {
                            if (AppData.getInstance(this).isFingerScannerEnabled()) {
                                showScanFingerAlertDialog(txStatus, jsonMsg, _sigOtp);
                            } else if (AppData.getInstance(this).isTiltEnabled()) {
                                Intent data = new Intent(this, CircleActivity.class);
                                data.putExtra("tilt_mode", CircleActivity.AUTHORIZE_MODE);
                                data.putExtra("auth_msg", jsonMsg);
                                data.putExtra("auth_status", txStatus);

                                // Offline, the OTP itself goes to CircleActivity under the
                                // "isOffline" key with request 87 and comes back as "extra";
                                // online, request 10003 returns the auth data handled in
                                // onActivityResult.
                                if (isOffline) {
                                    data.putExtra("isOffline", _sigOtp);
                                    startActivityForResult(data, 87);
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                } else {
                                    startActivityForResult(data, 10003);
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                }
                            } else if (isOffline) {
                                showOtpDialog(_sigOtp);
                            } else {
                                Intent data = new Intent(AuthorizationActivity.this, ProcessingActivity.class);
                                data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, jsonMsg);
                                data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_LOGIN);
                                data.putExtra(ProcessingActivity.EXTRA_TX_STAT, txStatus);
                                data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                                startActivity(data);
                                finish();
                                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                            }
                        }
                    }
                } catch (IOException e) {
                } catch (AlgorithmNotSupportedException e) {
                    e.printStackTrace();
                } catch (SystemErrorException e) {
                    e.printStackTrace();
                } catch (BadParameterException e) {
                    e.printStackTrace();
                }
            } else {
                // With no matching account nothing is signed and the dialog leads back to
                // HomeActivity.
                showAccountNotFoundDialog();
            }
        } else {
            // This branch has no gateway override, and its online tilt path opens CircleActivity
            // with startActivity and closes this screen, so no result comes back here.
            EzAccount account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                this.txStatus = txStatus;

                // get account's device
                byte[] accountDeviceBytes = account.getAccountDevice();

                Device device = new Device();
                try {
                    String suiteString = account.getSuiteString();
                    byte[] encData = accountDeviceBytes;
                    byte[] decData = decryptWithDeviceKey(encData);

                    // use stored device data as is if it cannot be decrypted
                    if (decData == null) {
                        decData = encData;
                    }

                    boolean hasResurrected = false;
                    try {
                        device.resurrect(decData, getDuid(true), suiteString);
                        hasResurrected = true;
                    } catch (Exception e) {
                        System.out.println(">>exception in resurrect...");
                    }

                    System.out.println(">> resurrected = " + hasResurrected);

                    if (!hasResurrected) {
                        device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                    }

                    // sigOtpTree is read directly here because this store is used only when
                    // parseData, which always fills the tree, did the parsing.
                    Collection values = sigOtpTree.values();
                    String sigArr[] = (String[]) values.toArray(new String[0]);
                    String bioHash = "";

                    // collect all arguments in the sigTree to be included in signature computation
                    String[] sigParams = new String[sigArr.length + 1];
                    System.arraycopy(sigArr, 0, sigParams, 0, sigArr.length);

                    try {
                        bioHash = AppData.getInstance(this).getUserBioHash();
                        if (bioHash == null) {
                            bioHash = "";
                        }
                    } catch (Exception e) {
                        bioHash = "";
                    }

                    sigParams[sigParams.length - 1] = bioHash;

                    _sigOtp = device.generateSIGOTP(sigParams);

                    // save the device back for further use.
                    encData = device.persist(getDuid(true));

                    encData = encryptWithDeviceKey(encData);
                    account.setAccountDevice(encData);
                    mgrInstance.updateAccount(account);

                    String jsonMsg = "{actionby:'" + account.getUID() + "',txcomment:\"\",alsid:\"\",otp:'" + _sigOtp + "',txref:'" + txref + "',txstat:'" + txStatus + "'}";

                    payLoad = jsonMsg;

                    AppData.getInstance(this);

                    if (autoProcess) {
                        autoProcess = false;

                        Intent data = new Intent(AuthorizationActivity.this, ProcessingActivity.class);
                        data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, jsonMsg);
                        data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_LOGIN);
                        data.putExtra(ProcessingActivity.EXTRA_TX_STAT, txStatus);
                        data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                        startActivity(data);
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        if (bioAuthType != 0) {
                            bioAuthType = 0;
                        }

                        if (bioAuthType == 0) {
                            if (AppData.getInstance(this).isFingerScannerEnabled()) {
                                showScanFingerAlertDialog(txStatus, jsonMsg, _sigOtp);
                            } else if (AppData.getInstance(this).isTiltEnabled()) {
                                Intent data = new Intent(AuthorizationActivity.this, CircleActivity.class);
                                data.putExtra("tilt_mode", CircleActivity.AUTHORIZE_MODE);
                                data.putExtra("auth_msg", jsonMsg);
                                data.putExtra("auth_status", txStatus);

                                if (isOffline) {
                                    data.putExtra("isOffline", _sigOtp);
                                    startActivityForResult(data, 87);
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                } else {
                                    startActivity(data);
                                    finish();
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                }
                            } else if (isOffline) {
                                showOtpDialog(_sigOtp);
                            } else {
                                Intent data = new Intent(AuthorizationActivity.this, ProcessingActivity.class);
                                data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, jsonMsg);
                                data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_LOGIN);
                                data.putExtra(ProcessingActivity.EXTRA_TX_STAT, txStatus);
                                data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                                startActivity(data);
                                finish();
                                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                            }
                        }
                    }
                } catch (IOException e) {
                } catch (AlgorithmNotSupportedException e) {
                    e.printStackTrace();
                } catch (SystemErrorException e) {
                    e.printStackTrace();
                } catch (BadParameterException e) {
                    e.printStackTrace();
                }
            } else {
                showAccountNotFoundDialog();
            }
        }
    }

    /**
     * On failure the user sees a toast and the activity finishes.
     */
    private void init() {
        try {
            EzTokenApplication.app.init();
        } catch (Exception e) {
            Toast.makeText(this, "EzBioSDK not initialized", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Offers only OK, which closes the dialog, opens HomeActivity without the splash and finishes
     * this screen.
     */
    private void showAccountNotFoundDialog() {
        final Dialog acctErrorDialog;

        acctErrorDialog = new Dialog(this, R.style.MyDialogTheme);

        acctErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        acctErrorDialog.setContentView(R.layout.dlog_generic);

        TextView tvTitle = (TextView) acctErrorDialog.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) acctErrorDialog.findViewById(R.id.tvMessage);

        Button btnOk = (Button) acctErrorDialog.findViewById(R.id.btnPositive);
        Button btnCancel = (Button) acctErrorDialog.findViewById(R.id.btnNegative);

        btnCancel.setVisibility(View.GONE);

        tvTitle.setTypeface(mCodaTypeface);
        tvMsg.setTypeface(mCodaTypeface);
        btnOk.setTypeface(mCodaTypeface);

        tvTitle.setText(R.string.acct_not_found_title);
        tvMsg.setText(R.string.acct_not_found_msg);

        btnOk.setText(R.string.btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acctErrorDialog.dismiss();
                Intent intent = new Intent(AuthorizationActivity.this, HomeActivity.class);
                intent.putExtra("showSplash", false);
                AuthorizationActivity.this.startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        acctErrorDialog.show();
    }

    /**
     * The rejected "lat,lon" text is formatted into the message; OK only closes the dialog,
     * leaving the request on screen.
     */
    private void showInvalidLocationDialog(String invalidLocation) {
        final Dialog acctErrorDialog;

        acctErrorDialog = new Dialog(this, R.style.MyDialogTheme);

        acctErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        acctErrorDialog.setContentView(R.layout.dlog_generic);

        TextView tvTitle = (TextView) acctErrorDialog.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) acctErrorDialog.findViewById(R.id.tvMessage);

        Button btnOk = (Button) acctErrorDialog.findViewById(R.id.btnPositive);
        Button btnCancel = (Button) acctErrorDialog.findViewById(R.id.btnNegative);

        btnCancel.setVisibility(View.GONE);

        tvTitle.setTypeface(mCodaTypeface);
        tvMsg.setTypeface(mCodaTypeface);
        btnOk.setTypeface(mCodaTypeface);

        tvTitle.setText(R.string.invalid_location_title);
        tvMsg.setText(getString(R.string.invalid_location_msg, invalidLocation));

        btnOk.setText(R.string.btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acctErrorDialog.dismiss();
            }
        });

        acctErrorDialog.show();
    }

    /**
     * Uses the Android id, or a fixed fallback string when it is null or empty; with flag true it
     * returns makeHash of those bytes, and every caller here passes true, so the signing
     * passphrase is a Base64 SHA-256 digest rather than the raw id.
     */
    private String getDuid(boolean flag) {
        String duid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (duid == null || duid.length() == 0) {
            duid = "default:android:emulator:id";
        }

        if (flag) {
            duid = makeHash(duid.getBytes());
        }
        return duid;
    }

    /**
     * Returns the Base64 text of the 32-byte SHA-256 digest of the given bytes.
     */
    private String makeHash(byte[] uid) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        md.reset();
        byte[] buffer = md.digest(uid);
        return new String(Base64.encode(buffer));
    }

    /**
     * Parses a single-transaction message for the EzAccount store: "rc" and, online, "s" must be 0
     * when non-empty, then uid, gid, ref and t are read, the optional "f" block is applied, and
     * the "msg" attributes are ordered by where their keys appear in the raw text before the table
     * is built.
     */
    private void parseData(String pushMessage) {
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();

        try {
            JSONObject obj = new JSONObject(pushMessage);
            // getString throws when "rc" is absent, which ends in the invalid-push alert at the
            // bottom; "0" passes, while "3" or "x" also raise the alert.
            rc = obj.getString(JSON_RC_KEY);

            if (rc != null && rc.length() != 0) {
                try {
                    if (Integer.parseInt(rc) != 0) {
                        showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                    nfe.getMessage();
                    return;
                }
            }

            // The status value "s" is checked only for online requests; offline messages may omit
            // it.
            if (!isOffline) {
                status = obj.getString(JSON_S_KEY);

                if (status != null && status.length() != 0) {
                    try {
                        if (Integer.parseInt(status) != 0) {
                            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                            return;
                        }
                    } catch (NumberFormatException nfe) {
                        showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                        nfe.getMessage();
                        return;
                    }
                }
            }

            // All four values are required; a missing one throws and the message is rejected as
            // invalid.
            uid = obj.getString(JSON_UID_KEY);
            gid = obj.getString(JSON_GID_KEY);
            txref = obj.getString(JSON_REF_KEY);
            txTypeStr = obj.getString(JSON_T_KEY);

            // "f" is optional: if it, "txRKey" or "txUBio" is missing, bioAuthType becomes 0, and
            // rememberObjs keeps whatever was read before the failure.
            try {
                JSONObject fObj = obj.getJSONObject(JSON_F_KEY);
                JSONArray rArray = fObj.getJSONArray(JSON_F_TXR_KEY);
                rememberObjs = new String[rArray.length()];

                for (int i = 0; i < rArray.length(); i++) {
                    rememberObjs[i] = rArray.getString(i);
                }

                // did tx specify bioauth type needed?
                bioAuthType = fObj.getInt(JSON_F_UBIO_KEY);
            } catch (JSONException e2) {
                bioAuthType = 0;
            }

            // "msg" must be a JSON object here; the array form is handled only by parseData2.
            JSONObject msgObj = obj.getJSONObject(JSON_MSG_KEY);
            String msgStr;
            msgStr = msgObj.toString().trim();
            msgStr.replace("\\/", "/");

            Iterator<String> keys = msgObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key is placed by the first index of its quoted name in the whole message.
                // For example, "Amount" at 90 and "Time" at 120 give {90: Amount, 120: Time}, so
                // Amount is signed first; a key found earlier elsewhere in the text takes that
                // earlier position.
                map.put(pushMessage.indexOf("\"" + key + "\""), key);
            }

            // store the attributes in the order they appear in the push message
            SortedSet<Integer> orderedMapKeys = (SortedSet) map.keySet();
            // The values are copied into the LinkedHashMap in ascending index order, which fixes
            // the signature order.
            sigOtpTree = new LinkedHashMap<String, String>();
            for (Integer k : orderedMapKeys) {
                String _key = map.get(k);
                String _value = msgObj.getString(_key);
                sigOtpTree.put(_key, _value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
            return;
        }

        // store tx type
        if (txTypeStr != null && txTypeStr.length() > 0) {
            // "t" must be integer text such as "2" when present.
            txType = Integer.parseInt(txTypeStr);
        }

        // A message needs uid, gid and at least one attribute to be shown; anything less gets the
        // invalid-push alert.
        if (uid != null && gid != null && sigOtpTree.size() > 0) {

            usrNameTxt.setText(uid);

            EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
            // The lookup uses the same lowercased uid and gid as processTx, so an account missing
            // here is also missing there.
            EzAccount ezAccount = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
            if (ezAccount == null) {
                showAccountNotFoundDialog();
            } else {
                grpNameTxt.setText(ezAccount.getServiceName());

                // Rows are rebuilt from scratch on each parse, which happens again when
                // addLocation retries.
                TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
                table.removeAllViews();

                Iterator<String> it = sigOtpTree.keySet().iterator();
                while (it.hasNext()) {
                    String label = it.next();
                    String value = sigOtpTree.get(label);

                    // The "Application Name" attribute fills the header text instead of becoming a
                    // row.
                    if (label.equals(jsonMappings[0][1])) {
                        appNameTxt.setText(value);
                    } else {
                        TableRow row = new TableRow(this);

                        Toast.makeText(this, "" + usrNameTxt.getTextSize(), Toast.LENGTH_LONG).show();

                        usrNameTxt.setTypeface(defaultTypeFace);
                        usrNameTxt.setTextSize(16);

                        // A value equal to the account's service name, ignoring case, gets no row
                        // because the group line already shows it.
                        if (value.equalsIgnoreCase(ezAccount.getServiceName())) {
                        } else {
                            TableRow.LayoutParams rlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                            rlp.bottomMargin = 20;

                            row.setPadding(0, 15, 0, 15);

                            TextView attribNameTxt = new TextView(this);

                            LinearLayout rowLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp.bottomMargin = 20;
                            rowLayout.setLayoutParams(llp);
                            rowLayout.setOrientation(LinearLayout.VERTICAL);

                            attribNameTxt.setText(label);
                            attribNameTxt.setTextSize(17);
                            attribNameTxt.setTypeface(attribNameTxt.getTypeface(), Typeface.BOLD);
                            attribNameTxt.setGravity(Gravity.CENTER);
                            attribNameTxt.setTextColor(getResources().getColor(R.color.txtColor));

                            TextView attribValTxt = new TextView(this);
                            attribValTxt.setText(value);
                            attribValTxt.setTextSize(16);
                            attribValTxt.setGravity(Gravity.CENTER);
                            attribValTxt.setTextColor(getResources().getColor(R.color.txtColor));

                            rowLayout.addView(attribNameTxt);
                            rowLayout.addView(attribValTxt);

                            row.addView(rowLayout, rlp);

                            table.addView(row);
                        }
                    }
                }

                // A login or transaction type replaces any header text the "Application Name"
                // attribute set.
                if (txType != -1 && txType > 0) {
                    if (txType == 1) {
                        appNameTxt.setText(getString(R.string.login_request));
                    } else if (txType == 2) {
                        appNameTxt.setText(getString(R.string.tx_request));
                    }
                }

                // A pending add-location request takes priority; otherwise a scanned online
                // request on a location-enabled account is checked against the saved locations.
                if (isAddLocationFlag) {
                    isAddLocationFlag = false;
                    addLocation();
                } else if (isFromScan && !isOffline && ezAccount.isLocationEnabled()) {
                    // Coordinates already delivered by locationObtained are reused; only when none
                    // exist is the tracker asked.
                    if (geoCoOrdinates == null || geoCoOrdinates.length() == 0) {
                        geoCoOrdinates = getLocation();
                    }

                    String[] coords = geoCoOrdinates == null ? new String[0] : geoCoOrdinates.split(",");

                    // Only text that splits into exactly two parts is checked; any other shape
                    // skips auto-approval without an alert.
                    if (coords.length == 2) {
                        double lat = Double.parseDouble(coords[0]);
                        double longitude = Double.parseDouble(coords[1]);

                        Iterator<EzLocation> locItr = ezAccount.getLocations().iterator();
                        while (locItr.hasNext()) {
                            EzLocation loc = locItr.next();
                            double locLat = loc.getLatitude();
                            double locLongitude = loc.getLongitude();
                            // The first saved location within 25 m ends the search. For example,
                            // the current point 0,0 against a saved 0,0.0002 is about 22.3 m apart
                            // and approves, while 0,0.0003 is about 33.4 m and does not.
                            double distance = measureDistance2(lat, longitude, locLat, locLongitude);
                            float[] distanceArray = new float[3];
                            Location.distanceBetween(lat, longitude, locLat, locLongitude, distanceArray);

                            if (distance <= MIN_DISTANCE_CHANGE_TOLERATED) {
                                autoProcess = true;
                                break;
                            }
                        }

                        // The approve runs with autoProcess set, so processTx sends the payload at
                        // once, and the flag is cleared here as well.
                        if (autoProcess) {
                            this.authButtonPressed(APPROVE_MSG);
                            autoProcess = false;
                        }
                    }
                } else if (isFromScan && isOffline) {
                    // A scanned offline request hides approve and reject and shows a generate-OTP
                    // button that runs the approve path.
                    LinearLayout controls_layout = (LinearLayout) findViewById(R.id.controls_layout);
                    controls_layout.setVisibility(View.GONE);

                    LinearLayout gen_otp_layout = (LinearLayout) findViewById(R.id.gen_otp_layout);
                    gen_otp_layout.setVisibility(View.VISIBLE);

                    final Button otpBtn = (Button) findViewById(R.id.otpBtn);
                    otpBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            authButtonPressed(APPROVE_MSG);
                        }
                    });
                }
            }
        } else {
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
        }
    }

    /**
     * Parses a message for the EzAccount2 store. When "msg" is an object it reads the header
     * values and splits each attribute into a signed value and a displayed value; when "msg" is
     * not an object it hands the whole message to processMultipleTxns.
     */
    private void parseData2(String pushMessage) {
        System.out.println("=========AuthorizationActivity:: parseData2 enters =============");
        long start = System.currentTimeMillis();

        // The pattern waits 100 ms, vibrates 100, pauses 200, vibrates 100, pauses 200 and
        // vibrates 100; repeat index -1 plays it once.
        long[] pattern = {100, 100, 200, 100, 200, 100};
        Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            vib.vibrate(pattern, -1);
        }

        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        sigOtpBuffer = null;
        // Starts true and is turned false only when reading "msg" as an object throws, which is
        // how the array form is detected.
        boolean isSingleTxn = true;
        LinkedHashMap<String, String> displayMap = new LinkedHashMap<String, String>();

        try {
            JSONObject obj = new JSONObject(pushMessage);

            // A message with no "msg" key, or an empty "msg" object {}, is rejected before
            // anything else is read.
            try {
                if (!obj.has(JSON_MSG_KEY)) {
                    System.out.println("======== no msg key found ========");
                    showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                    return;
                }
                JSONObject msgObj = obj.getJSONObject(JSON_MSG_KEY);
                // An object with no entries counts as invalid, since there would be nothing to
                // sign.
                if (msgObj == null || msgObj == JSONObject.NULL || msgObj.length() == 0) {
                    System.out.println("======== msg key is null ========");
                    showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                    return;
                }
                String msgStr;
                msgStr = msgObj.toString().trim();
                msgStr.replace("\\/", "/");
            } catch (JSONException e1) {
                // "msg" is not an object: multiple transactions
                isSingleTxn = false;
            }

            if (isSingleTxn) {
                // individual transaction
                rc = obj.getString(JSON_RC_KEY);
                // Same rc and status rules as parseData: a non-empty value must parse to 0.
                if (rc != null && rc.length() != 0) {
                    try {
                        int _rc = Integer.parseInt(rc);
                        if (_rc != 0) {
                            System.out.println("=========== parseData stat != 0 " + _rc);
                            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                            return;
                        }
                    } catch (NumberFormatException nfe) {
                        System.out.println("=========== parseData nfe " + nfe.getMessage());
                        showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                        nfe.getMessage();
                        return;
                    }
                }

                if (!isOffline) {
                    status = obj.getString(JSON_S_KEY);
                    if (status != null && status.length() != 0) {
                        try {
                            int _status = Integer.parseInt(status);
                            if (_status != 0) {
                                System.out.println("=========== parseData stat != 0 (2) " + _status);
                                showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                                return;
                            }
                        } catch (NumberFormatException nfe) {
                            System.out.println("=========== parseData nfe (2) " + nfe.getMessage());
                            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                            nfe.getMessage();
                            return;
                        }
                    }
                }

                uid = obj.getString(JSON_UID_KEY);
                gid = obj.getString(JSON_GID_KEY);
                txref = obj.getString(JSON_REF_KEY);
                txTypeStr = obj.getString(JSON_T_KEY);

                try {
                    JSONObject fObj = obj.getJSONObject(JSON_F_KEY);
                    JSONArray rArray = fObj.getJSONArray(JSON_F_TXR_KEY);
                    rememberObjs = new String[rArray.length()];

                    for (int i = 0; i < rArray.length(); i++) {
                        rememberObjs[i] = rArray.getString(i);
                    }

                    // did tx specify bioauth type needed?
                    bioAuthType = fObj.getInt(JSON_F_UBIO_KEY);
                } catch (JSONException e2) {
                    bioAuthType = 0;
                }

                JSONObject msgObj = obj.getJSONObject(JSON_MSG_KEY);
                String msgStr;
                msgStr = msgObj.toString().trim();
                msgStr.replace("\\/", "/");

                Iterator<String> keys = msgObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(pushMessage.indexOf("\"" + key + "\""), key);
                }

                // store the attributes in the order they appear in the push message
                SortedSet<Integer> orderedMapKeys = (SortedSet) map.keySet();
                sigOtpTree = new LinkedHashMap<String, String>();
                for (Integer k : orderedMapKeys) {
                    String _key = map.get(k);
                    String _value = msgObj.getString(_key);
                    try {
                        // A value may itself be JSON text carrying "sd", which is signed, and
                        // optionally "dd", which is displayed. For example
                        // {"sd":"100.00","dd":"100.00 total"} signs "100.00" and shows "100.00
                        // total"; a value without "dd" shows its "sd".
                        JSONObject valObj = new JSONObject(_value);
                        if (!valObj.has("sd") || valObj.get("sd") == JSONObject.NULL) {
                            System.out.println(">> no sd value....");
                            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                            return;
                        }
                        // If the value is JSON but lacks "sd", the whole message is rejected and
                        // parsing stops.
                        sigOtpTree.put(_key, (String) valObj.get("sd"));

                        if (valObj.has("dd") && valObj.get("dd") != JSONObject.NULL) {
                            displayMap.put(_key, (String) valObj.get("dd"));
                        } else {
                            displayMap.put(_key, (String) valObj.get("sd"));
                        }
                    } catch (Exception e) {
                        // When the value is not JSON text, or "sd" or "dd" is not a string, the
                        // raw value is used both for signing and for display.
                        e.printStackTrace();
                        sigOtpTree.put(_key, _value);
                        displayMap.put(_key, _value);
                    }
                }
            } else {
                // The array form is parsed entirely by processMultipleTxns, including the table
                // and any auto action.
                processMultipleTxns(pushMessage);
                return;
            }
        } catch (JSONException e) {
            System.out.println("============= Exception parsing json [" + e.getMessage() + "]===========");
            e.printStackTrace();
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
            return;
        }

        // store tx type
        if (txTypeStr != null && txTypeStr.length() > 0) {
            txType = Integer.parseInt(txTypeStr);
        }

        if (uid != null && gid != null && sigOtpTree.size() > 0) {
            usrNameTxt.setText(uid);

            EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
            // This path looks accounts up only in the EzAccount2 store, matching the flag that
            // chose parseData2.
            EzAccount2 ezAccount = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);

            if (ezAccount == null) {
                System.out.println("=========== parseData account not found =========");
                showAccountNotFoundDialog();
                return;
            }
            grpNameTxt.setText(ezAccount.getServiceName());

            TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
            table.removeAllViews();

            // The table is built from displayMap while signing uses sigOtpTree, so shown text and
            // signed text can differ.
            Iterator<String> it = displayMap.keySet().iterator();
            // The layout's original typeface goes back on the user name before rows are added.
            usrNameTxt.setTypeface(defaultTypeFace);
            usrNameTxt.setTextSize(16);

            while (it.hasNext()) {
                String label = it.next();
                String value = displayMap.get(label);

                if (label.equals(jsonMappings[0][1])) {
                    appNameTxt.setText(value);
                } else {
                    TableRow row = new TableRow(this);

                    if (value.equalsIgnoreCase(ezAccount.getServiceName())) {
                    } else {
                        TableRow.LayoutParams rlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

                        row.setPadding(0, 15, 0, 15);

                        TextView attribNameTxt = new TextView(this);
                        LinearLayout rowLayout = new LinearLayout(this);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        rowLayout.setLayoutParams(llp);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);

                        attribNameTxt.setText(label);
                        attribNameTxt.setTextSize(17);
                        attribNameTxt.setTypeface(attribNameTxt.getTypeface(), Typeface.BOLD);
                        attribNameTxt.setGravity(Gravity.CENTER);

                        TextView attribValTxt = new TextView(this);
                        attribValTxt.setText(value);
                        attribValTxt.setTextSize(16);
                        attribValTxt.setGravity(Gravity.CENTER);

                        rowLayout.addView(attribNameTxt);
                        rowLayout.addView(attribValTxt);

                        row.addView(rowLayout, rlp);

                        table.addView(row);
                    }
                }
            }

            if (txType != -1 && txType > 0) {
                if (txType == 1) {
                    appNameTxt.setText(getString(R.string.login_request));
                } else if (txType == 2) {
                    appNameTxt.setText(getString(R.string.tx_request));
                }
            }

            // Returning after addLocation means the auth_action_type auto action does not run on
            // this pass.
            if (isAddLocationFlag) {
                isAddLocationFlag = false;
                addLocation();
                return;
            } else {
                if (isFromScan && !isOffline && ezAccount.isLocationEnabled()) {
                    if (geoCoOrdinates == null || geoCoOrdinates.length() == 0) {
                        geoCoOrdinates = getLocation();
                    }

                    // A null position gives an empty array, so the check below is skipped.
                    String[] coords = geoCoOrdinates == null ? new String[0] : geoCoOrdinates.split(",");

                    if (coords.length == 2) {
                        double lat = Double.parseDouble(coords[0]);
                        double longitude = Double.parseDouble(coords[1]);

                        Iterator<EzLocation> locItr = ezAccount.getLocations().iterator();
                        while (locItr.hasNext()) {
                            EzLocation loc = locItr.next();
                            double locLat = loc.getLatitude();
                            double locLongitude = loc.getLongitude();
                            double distance = measureDistance2(lat, longitude, locLat, locLongitude);
                            float[] distanceArray = new float[3];
                            Location.distanceBetween(lat, longitude, locLat, locLongitude, distanceArray);

                            if (distance <= MIN_DISTANCE_CHANGE_TOLERATED) {
                                autoProcess = true;
                                break;
                            }
                        }

                        // A failed match with valid coordinates returns early, so the auto action
                        // below is skipped; without coordinates the method falls through to it.
                        if (autoProcess) {
                            this.authButtonPressed(APPROVE_MSG);
                            autoProcess = false;
                        } else {
                            return;
                        }
                    }
                } else if (isFromScan && isOffline) {
                    LinearLayout controls_layout = (LinearLayout) findViewById(R.id.controls_layout);
                    controls_layout.setVisibility(View.GONE);

                    LinearLayout gen_otp_layout = (LinearLayout) findViewById(R.id.gen_otp_layout);
                    gen_otp_layout.setVisibility(View.VISIBLE);

                    final Button otpBtn = (Button) findViewById(R.id.otpBtn);
                    otpBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            authButtonPressed(APPROVE_MSG);
                        }
                    });
                }

                // Runs after the table is built, so an auto approve or reject signs the same
                // values the screen shows.
                if (auth_action_type == 1) {
                    authButtonPressed(APPROVE_MSG);
                } else if (auth_action_type == 2) {
                    authButtonPressed(REJECT_MSG);
                }
            }
        } else {
            // Reached when uid or gid is null or no attribute was collected.
            System.out.println("===== AuthorizationActivity:: got bad push message [" + pushMessage + "] ======");
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
        }

        long end = System.currentTimeMillis();
        System.out.println(">>parseData2 completed in " + (end-start) + " milliseconds");
    }

    /**
     * Great-circle distance by the haversine formula: degrees become radians, the central angle is
     * 2·asin(√hav), and it is scaled by an earth radius of 6378.137 km and then by 1000 to give
     * meters. For example, 0.0002° of longitude at the equator gives about 22.3 m.
     */
    private double measureDistance2(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1); lon1 = Math.toRadians(lon1); lat2 = Math.toRadians(lat2); lon2 = Math.toRadians(lon2);
        double dLat = lat1 - lat2;
        double dLon = lon1 - lon2;
        double d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2)));
        return d * 6378.137 * 1000; // meters
    }


    /**
     * Saves the current position to the matching account. A first missing fix triggers one
     * re-parse, a second shows the location-settings dialog, and a missing fix after returning
     * from settings does nothing. A fix is rounded and added, showing the invalid-location dialog
     * when it is rejected.
     */
    private void addLocation() {
        EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
        EzAccount account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
        // The EzAccount2 account is looked up only when that store is active, and it takes
        // precedence over the EzAccount one below.
        EzAccount2 account2 = mgrInstance.isEzAccount2Flag() ? mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid) : null;
        geoCoOrdinates = getLocation();

        //Dismiss no GPS dialog
        if (noGPSErrorDialog != null && noGPSErrorDialog.isShowing()) {
            // A no-GPS dialog still open from an earlier attempt is closed before trying again.
            noGPSErrorDialog.dismiss();
        }

        // The first null fix sets both flags and parses again; that parse ends by calling
        // addLocation, which now reaches the dialog branch because the retry flag is set.
        if (geoCoOrdinates == null && !retryWithGooglePlayServices) {
            isAddLocationFlag = true;
            retryWithGooglePlayServices = true;
            startLocationUpdates();
        } else if (geoCoOrdinates == null && reqCode != receivedReqCode) {
            // The flag stays set so the parse after the user returns from settings calls
            // addLocation again.
            isAddLocationFlag = true;
            //Dialog to prompt for location positioning
            showNoLocationPosDialog(pushMessage);
        } else if (reqCode == receivedReqCode && geoCoOrdinates == null) {
            // still no location after returning from the location settings
        } else {
            // The position is stored only when at least one of the two account lookups found an
            // account.
            if (account != null || account2 != null) {
                // Text that does not split into exactly two parts, or that fails to parse as
                // numbers, ends in the invalid-location dialog.
                String[] coords = geoCoOrdinates.split(",");
                if (coords.length == 2) {
                    try {
                        double lat = Double.parseDouble(coords[0]);
                        // Both coordinates are rounded half-up to four decimals, e.g. 10.123456
                        // becomes 10.1235.
                        BigDecimal bd = new BigDecimal(lat);
                        bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
                        lat = bd.doubleValue();

                        double longitude = Double.parseDouble(coords[1]);
                        bd = new BigDecimal(longitude);
                        bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
                        longitude = bd.doubleValue();

                        EzLocation location = new EzLocation(lat, longitude, txType, true);
                        // The EzAccount2 set is used when that account exists; otherwise the
                        // EzAccount set is used.
                        HashSet<EzLocation> locations = account2 != null ? account2.getLocations() : account.getLocations();

                        // An account with no location set gets a new empty one before the add.
                        if (locations == null) {
                            HashSet<EzLocation> locations1 = new HashSet<EzLocation>();
                            if (account2 != null) account2.setLocations(locations1); else
                            account.setLocations(locations1);
                        }

                        // The account's addLocation decides acceptance; false shows the
                        // invalid-location dialog, and true turns location checking on and saves
                        // the account.
                        boolean added = account2 != null ? account2.addLocation(location) : account.addLocation(location);
                        if (!added) {
                            showInvalidLocationDialog(geoCoOrdinates);
                        } else if (account2 != null) {
                            account2.setLocationEnabled(true);
                            EzAccountManager.getInstance(getApplicationContext()).updateAccount(account2);
                        }else{
                            account.setLocationEnabled(true);
                            EzAccountManager.getInstance(getApplicationContext()).updateAccount(account);
                        }
                    } catch (Exception e) {
                        showInvalidLocationDialog(geoCoOrdinates);
                    }
                } else {
                    showInvalidLocationDialog(geoCoOrdinates);
                }
            } else {
                showAccountNotFoundDialog();
            }
        }
    }

    private double measureDistance(double lat1, double lon1, double lat2, double lon2) {
        double R = 6378.137;
        double dlat1 = Math.PI * lat1 / 180;
        double dlat2 = Math.PI * lat2 / 180;
        double dlon1 = Math.PI * lon1 / 180;
        double dlon2 = Math.PI * lon2 / 180;
        double dLat = (dlat2 - dlat1) * Math.PI / 180;
        double dLon = (dlon2 - dlon1) * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.PI * lat1 / 180) * Math.cos(Math.PI * lat2 / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d * 1000;
    }

    /**
     * Returns the position as "lat,lon" text or null. With locationType false, a fix is read only
     * when the tracker says it can provide one, formatted with Double's default text, e.g.
     * "10.5,-3.25".
     */
    private String getLocation() {
        String retrivedLocation = null;

        if (locationType) {
            Location currentLocation = null;
            if (currentLocation != null || (currentUserLocation != null)) {
                if (LocationUtils.isBetterLocation(currentLocation, currentUserLocation)) {
                    retrivedLocation = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                } else {
                    retrivedLocation = currentUserLocation.getLatitude() + "," + currentUserLocation.getLongitude();
                }
            }
        } else if (gps != null && gps.canGetLocation()) {
            // Retrieve user's current location
            Location location = gps.getLocation();
            if (location != null) {
                retrivedLocation = location.getLatitude() + "," + location.getLongitude();
            }
        }

        return retrivedLocation;
    }

    /**
     * Despite its name this parses the push message: it stores the static copy and picks
     * parseData2 or parseData by the account-store flag; an empty or null message only raises the
     * invalid-push alert.
     */
    private void startLocationUpdates() {
        // If push message
        if (pushMessage != null && pushMessage.length() > 0) {
            pushMsg = pushMessage;

            if (EzAccountManager.getInstance(getApplicationContext()).isEzAccount2Flag()) {
                parseData2(pushMessage);
            } else {
                parseData(pushMessage);
            }
        } else {
            System.out.println("=========AuthorizationActivity:: invalid pushMessage =============");
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
        }
    }

    /**
     * Public callback that records a delivered fix as geoCoOrdinates before parsing again, so the
     * auto-approve check uses it; a null fix keeps whatever coordinates were there before.
     */
    public void locationObtained(Location location) {
        if (pushMessage != null && pushMessage.length() > 0) {
            if(location!=null) {
                geoCoOrdinates = location.getLatitude() + "," + location.getLongitude();
            }

            pushMsg = pushMessage;

            if (EzAccountManager.getInstance(getApplicationContext()).isEzAccount2Flag()) {
                parseData2(pushMessage);
            } else {
                parseData(pushMessage);
            }
        } else {
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
        }
    }

    private void startPeriodicUpdates() {
    }

    private void stopPeriodicUpdates() {
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must pick a button.
     * Settings opens with reqCode, and the return lands in onActivityResult's last branch, which
     * records it for addLocation.
     */
    private void showNoLocationPosDialog(final String pushMessage) {
        noGPSErrorDialog = new Dialog(this, R.style.MyDialogTheme);

        noGPSErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        noGPSErrorDialog.setContentView(R.layout.dlog_generic);

        TextView tvTitle = (TextView) noGPSErrorDialog.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) noGPSErrorDialog.findViewById(R.id.tvMessage);

        Button btnOk = (Button) noGPSErrorDialog.findViewById(R.id.btnPositive);
        Button btnCancel = (Button) noGPSErrorDialog.findViewById(R.id.btnNegative);

        noGPSErrorDialog.setCancelable(false);

        tvTitle.setTypeface(mCodaTypeface);
        tvMsg.setTypeface(mCodaTypeface);
        btnOk.setTypeface(mCodaTypeface);
        btnCancel.setTypeface(mCodaTypeface);
        tvTitle.setText(R.string.location_no_coords_title);
        tvMsg.setText(getString(R.string.location_no_coords_msg));

        btnOk.setText(R.string.btn_open_location_settings);
        btnCancel.setText(R.string.btn_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(locationIntent, reqCode);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unticking the location box does not re-enter addLocation, because the checkbox
                // listener acts only on a tick.
                cb = (CheckBox) findViewById(R.id.locationChkBox);
                cb.setChecked(false);
                noGPSErrorDialog.dismiss();
            }
        });

        noGPSErrorDialog.show();
    }

    /**
     * Dispatches by request code: 10003 is online tilt, 20009 is the PIN screen, 87 is offline
     * tilt, and any other code, such as the location settings, is only recorded in
     * receivedReqCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            data.getExtras();
        }

        if (requestCode == 10003) {
            switch (resultCode) {
                case RESULT_OK:
                    String authMsg;
                    int authStatus;

                    if (data != null) {
                        authMsg = data.getStringExtra(ProcessingActivity.EXTRA_AUTH_DATA);
                        authStatus = data.getIntExtra(ProcessingActivity.EXTRA_TX_STAT, -1);
                    } else {
                        // Without result data the tilt screen's static fields are used, and they
                        // are reset after use so a later result does not reuse them.
                        authMsg = CircleActivity._authMsg;
                        authStatus = CircleActivity.txStatus;
                    }

                    Intent _data = new Intent(AuthorizationActivity.this, ProcessingActivity.class);
                    _data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, authMsg);
                    _data.putExtra(ProcessingActivity.EXTRA_TX_STAT, authStatus);
                    _data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_TX);
                    _data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                    startActivity(_data);
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);

                    CircleActivity._authMsg = null;
                    CircleActivity.txStatus = -1;

                    break;

                default:
                    break;
            }
        } else if (requestCode == 20009) {
            // The PIN screen returns the entered value as "extra" together with the data
            // processPINTx sent; cancelling or returning without data leaves the screen as it is.
            if (resultCode == RESULT_OK && data != null) {
                String msg = data.getStringExtra("extra");
                String[] txValues = data.getStringArrayExtra("txValues");
                String uid = data.getStringExtra("uid");
                String gid = data.getStringExtra("gid");
                String txref = data.getStringExtra("txref");
                int txStatus = data.getIntExtra("txStatus", -1);
                gatewayURL = data.getStringExtra(ProcessingActivity.EXTRA_GATEWAY_URL);

                if (msg != null) {

                    // Status -1 marks an offline request, as set by processPINTx. It is signed
                    // with status 1 and the OTP is shown instead of being sent.
                    if (txStatus == -1) {

                        if (txStatus == -1) {
                            txStatus = 1;
                        }

                        String signedOtp = getSignatureOTPWithPIN(msg, uid, gid, txref, txValues, txStatus);

                        if (signedOtp != null && signedOtp.length() > 0) {
                            // An empty current intent is installed before the OTP dialog opens.
                            setIntent(new Intent());

                            showOtpDialog(signedOtp);
                        } else {
                            showOtpErrorDialog();
                        }
                    } else {
                        String signedOtp = getSignatureOTPWithPIN(msg, uid, gid, txref, txValues, txStatus);
                        // A null result means signing failed and getSignatureOTPWithPIN has
                        // already shown an error or account dialog, so nothing more happens here.
                        if (signedOtp == null) {
                            return;
                        }
                        // Online, the PIN-signed OTP is wrapped in the same payload shape as
                        // processTx and sent with PROCESS_AUTHORIZATION_TX.
                        String authMsg = "{actionby:'" + uid + "',txcomment:\"\",alsid:\"\",otp:'" + signedOtp + "',txref:'" + txref + "',txstat:'" + txStatus + "'}";

                        Intent _data = new Intent(this, ProcessingActivity.class);
                        _data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, authMsg);
                        _data.putExtra(ProcessingActivity.EXTRA_TX_STAT, txStatus);
                        _data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_TX);
                        _data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
                        startActivity(_data);
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                } else {
                    showAlert(ALERT_UNABLE_TO_PROCESS_TX, this);
                }
            }
        } else if (requestCode == 87) {
            // The offline tilt screen returns the OTP to display as "extra".
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("extra") != null) {
                showOtpDialog(data.getStringExtra("extra"));
            }
        } else {
            // Storing the code lets addLocation tell that the user came back from the location
            // settings screen.
            receivedReqCode = requestCode;
        }
    }

    /**
     * Shows the OTP in a countdown dialog; cancelling it finishes this screen.
     */
    private void showOtpDialog(String otp) {
        otpDialog = new OTPProgressDialog(this, getString(R.string.otp_dlg_title), otp, new OTPProgressDialog.CancelDelegate() {
            @Override
            public void onCancel() {
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        otpDialog.setDuration(30);
        otpDialog.startCountDown();
    }

    /**
     * Closes this screen, cancels a showing OTP dialog, and goes to HomeActivity unless the
     * request came from the service.
     */
    @Override
    public void onBackPressed() {
        finish();

        if (otpDialog != null && otpDialog.isShowing()) {
            otpDialog.cancel();
            otpDialog = null;
        }

        if (!isFromService) {
            Intent intent = new Intent(AuthorizationActivity.this, HomeActivity.class);
            intent.putExtra("showSplash", false);
            AuthorizationActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    private void showScanFingerAlertDialog(final int txStatus, final String jsonMsg, final String sigOtp) {
        // Uses the platform fingerprint flow when the device supports it and has prints enrolled;
        // otherwise, with no enrolled prints the user only gets an alert, and in the remaining
        // case the Spass SDK fallback below runs.
        if (SuperActivity.IS_FINGERPRINT_DEVICE_6_0 && SuperActivity.HAS_REGISTERED_PRINTS_6_0) {
            setupAuthCallback(txStatus, jsonMsg, sigOtp);
            super.startFingerprintAuthentication(delegate);
        } else if (!SuperActivity.HAS_REGISTERED_PRINTS) {
            showAlert(ALERT_NO_FINGERPRINTS_ENROLLED, this);
        } else {
            // Use Samsung SDK for fallback
            final SpassFingerprint mSpassFingerprint = new SpassFingerprint(this);

            // The dialog hides both buttons and cannot be closed by an outside touch; the identify
            // listener closes it when the scan ends.
            scanFingerDialog = new Dialog(this, R.style.MyDialogTheme);
            scanFingerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            scanFingerDialog.setContentView(R.layout.dlog_generic);
            scanFingerDialog.setCancelable(true);
            scanFingerDialog.setCanceledOnTouchOutside(false);
            scanFingerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });

            TextView tvTitle = (TextView) scanFingerDialog.findViewById(R.id.tvTitle);
            TextView tvMsg = (TextView) scanFingerDialog.findViewById(R.id.tvMessage);

            Button btnOk = (Button) scanFingerDialog.findViewById(R.id.btnPositive);
            Button btnCancel = (Button) scanFingerDialog.findViewById(R.id.btnNegative);

            btnCancel.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);

            tvTitle.setTypeface(mCodaTypeface);
            tvMsg.setTypeface(mCodaTypeface);

            tvTitle.setText(R.string.auth_finger_scan_dialog_title);
            tvMsg.setText(getString(R.string.auth_finger_scan_dialog_msg));

            SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onStarted() {
                }

                // A success or a backup-password success continues through goProcessingActivity;
                // any other status shows the failure dialog, which can start a new scan.
                @Override
                public void onFinished(int eventStatus) {
                    try {
                        mSpassFingerprint.getIdentifiedFingerprintIndex();
                    } catch (IllegalStateException e1) {
                        scanFingerDialog.cancel();
                        showScanFingerResultFailedDialog(txStatus, jsonMsg, sigOtp);
                    }

                    if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                        scanFingerDialog.cancel();
                        goProcessingActivity(txStatus, sigOtp);
                    } else if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
                        scanFingerDialog.cancel();
                        goProcessingActivity(txStatus, sigOtp);
                    } else {
                        scanFingerDialog.cancel();
                        showScanFingerResultFailedDialog(txStatus, jsonMsg, sigOtp);
                    }
                }
            };

            // If identification cannot start, the dialog is cancelled and no other feedback is
            // given.
            try {
                mSpassFingerprint.startIdentify(identifyListener);
            } catch (SpassInvalidStateException e) {
                scanFingerDialog.cancel();
            } catch (IllegalStateException e) {
                scanFingerDialog.cancel();
            }

            scanFingerDialog.show();
        }
    }

    /**
     * OK closes this dialog and starts a new scan with the same status, payload and OTP;
     * cancelling just closes it.
     */
    private void showScanFingerResultFailedDialog(final int txStatus, final String jsonMsg, final String sigOtp) {
        final Dialog scanFingerFailedDialog = new Dialog(this, R.style.MyDialogTheme);

        scanFingerFailedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        scanFingerFailedDialog.setContentView(R.layout.dlog_generic);
        scanFingerFailedDialog.setCancelable(true);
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
                showScanFingerAlertDialog(txStatus, jsonMsg, sigOtp);
            }
        });

        scanFingerFailedDialog.show();
    }

    /**
     * Offline, the given OTP is shown; online, the payLoad field from processTx is sent, not the
     * otp argument.
     */
    private void goProcessingActivity(int txStatus, String otp) {
        if (isOffline) {
            showOtpDialog(otp);
        } else {
            Intent data = new Intent(AuthorizationActivity.this, ProcessingActivity.class);
            data.putExtra(ProcessingActivity.EXTRA_AUTH_DATA, payLoad);
            data.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_LOGIN);
            data.putExtra(ProcessingActivity.EXTRA_TX_STAT, txStatus);
            data.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
            startActivity(data);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    /**
     * Only result code 0 continues with the OTP captured here; any other code leaves the screen
     * unchanged so the user can press again, and the callback's own otp argument is ignored.
     */
    private void setupAuthCallback(final int txStatus, final String jsonMsg, final String sigOtp) {
        delegate = new FingerprintAuthDelegate() {
            @Override
            public void authFinished(int resultCode, String otp) {
                switch (resultCode) {
                    case 0:
                        goProcessingActivity(txStatus, sigOtp);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Same restore, sign and persist steps as processTx, but over explicit txValues plus the bio
     * hash. It returns the bare OTP when isOnline is false and the full payload otherwise, and
     * null when the account is missing or signing fails.
     */
    private String getSignatureOTP(String uid, String gid, String txref, String[] txValues, int txStatus, boolean isOnline) {
        EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());

        if (mgrInstance.isEzAccount2Flag()) {
            EzAccount2 account = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
            // In the EzAccount2 store a missing account returns null with no dialog, whereas the
            // EzAccount branch below also shows the account dialog.
            if (account == null) {
                return null;
            }
            this.txStatus = txStatus;

            // get account's device
            byte[] accountDeviceBytes = account.getAccountDevice();

            Device device = new Device();
            try {
                String suiteString = account.getSuiteString();
                byte[] encData = accountDeviceBytes;
                byte[] decData = decryptWithDeviceKey(encData);

                // use stored device data as is if it cannot be decrypted
                if (decData == null) {
                    decData = encData;
                }

                boolean hasResurrected = false;
                try {
                    device.resurrect(decData, getDuid(true), suiteString);
                    hasResurrected = true;
                } catch (Exception e) {
                    System.out.println(">>exception in resurrect...");
                }

                System.out.println(">> resurrected = " + hasResurrected);

                if (!hasResurrected) {
                    device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                }

                String bioHash = "";

                // collect all transaction values to be included in signature computation
                String[] sigParams = new String[txValues.length + 1];
                // As in processTx, the bio hash is appended as the last signature value.
                System.arraycopy(txValues, 0, sigParams, 0, txValues.length);

                try {
                    bioHash = AppData.getInstance(this).getUserBioHash();
                    if (bioHash == null) {
                        bioHash = "";
                    }
                } catch (Exception e) {
                    bioHash = "";
                }

                sigParams[sigParams.length - 1] = bioHash;

                for (String tmp : sigParams) {
                }

                _sigOtp = device.generateSIGOTP(sigParams);

                // save the device back for further use.
                encData = device.persist(getDuid(true));

                encData = encryptWithDeviceKey(encData);
                account.setAccountDevice(encData);
                mgrInstance.updateAccount(account);

                String jsonMsg = "{actionby:'" + account.getUID() + "',txcomment:\"\",alsid:\"\",otp:'" + _sigOtp + "',txref:'" + txref + "',txstat:'" + txStatus + "'}";
                // For example, with OTP "123456" offline it returns "123456", and online it
                // returns the {actionby:...} payload that contains it.
                return !isOnline ? _sigOtp : jsonMsg;
            } catch (IOException e) {
            } catch (AlgorithmNotSupportedException e) {
                e.printStackTrace();
            } catch (SystemErrorException e) {
                e.printStackTrace();
            } catch (BadParameterException e) {
                e.printStackTrace();
            }
        } else {
            EzAccount account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                this.txStatus = txStatus;

                // get account's device
                byte[] accountDeviceBytes = account.getAccountDevice();

                Device device = new Device();
                try {
                    String suiteString = account.getSuiteString();
                    byte[] encData = accountDeviceBytes;
                    byte[] decData = decryptWithDeviceKey(encData);

                    // use stored device data as is if it cannot be decrypted
                    if (decData == null) {
                        decData = encData;
                    }

                    boolean hasResurrected = false;
                    try {
                        device.resurrect(decData, getDuid(true), suiteString);
                        hasResurrected = true;
                    } catch (Exception e) {
                        System.out.println(">>exception in resurrect...");
                    }

                    System.out.println(">> resurrected = " + hasResurrected);

                    if (!hasResurrected) {
                        device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                    }

                    String bioHash = "";

                    // collect all transaction values to be included in signature computation
                    String[] sigParams = new String[txValues.length + 1];
                    System.arraycopy(txValues, 0, sigParams, 0, txValues.length);

                    try {
                        bioHash = AppData.getInstance(this).getUserBioHash();
                        if (bioHash == null) {
                            bioHash = "";
                        }
                    } catch (Exception e) {
                        bioHash = "";
                    }

                    sigParams[sigParams.length - 1] = bioHash;

                    _sigOtp = device.generateSIGOTP(sigParams);

                    // save the device back for further use.
                    encData = device.persist(getDuid(true));

                    encData = encryptWithDeviceKey(encData);
                    account.setAccountDevice(encData);
                    mgrInstance.updateAccount(account);

                    String jsonMsg = "{actionby:'" + account.getUID() + "',txcomment:\"\",alsid:\"\",otp:'" + _sigOtp + "',txref:'" + txref + "',txstat:'" + txStatus + "'}";
                    return !isOnline ? _sigOtp : jsonMsg;
                } catch (IOException e) {
                } catch (AlgorithmNotSupportedException e) {
                    e.printStackTrace();
                } catch (SystemErrorException e) {
                    e.printStackTrace();
                } catch (BadParameterException e) {
                    e.printStackTrace();
                }
            } else {
                showAccountNotFoundDialog();
            }
        }

        return null;
    }

    /**
     * Signs with a PIN. The passphrase for both resurrect and persist is the PIN followed by the
     * device-id hash, so the saved bytes keep needing the same PIN. txValues is signed as given,
     * because processPINTx already put the bio hash last. Any failure shows the OTP error dialog
     * and returns null.
     */
    private String getSignatureOTPWithPIN(String pin, String uid, String gid, String txref, String[] txValues, int txStatus) {
        EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
        String signatureOtp = null;

        if (mgrInstance.isEzAccount2Flag()) {
            EzAccount2 account = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                this.txStatus = txStatus;

                // get account's device
                byte[] accountDeviceBytes = account.getAccountDevice();

                Device device = new Device();
                try {
                    String suiteString = account.getSuiteString();
                    byte[] encData = accountDeviceBytes;
                    byte[] decData = decryptWithDeviceKey(encData);

                    // use stored device data as is if it cannot be decrypted
                    if (decData == null) {
                        decData = encData;
                    }

                    // resurrect device with pin code and device id
                    boolean hasResurrected = false;
                    try {
                        // For example, PIN "1234" and id hash "H" give the passphrase "1234H".
                        device.resurrect(decData, pin + getDuid(true), suiteString);
                        hasResurrected = true;
                    } catch (Exception e) {
                        System.out.println(">>exception in resurrect...");
                    }

                    System.out.println(">> resurrected = " + hasResurrected);

                    if (!hasResurrected) {
                        device.resurrect(accountDeviceBytes, pin + getDuid(true), suiteString);
                    }

                    // collect all transaction values to be included in signature computation
                    String[] sigParams = new String[txValues.length];
                    // Unlike getSignatureOTP, no slot is added here, because the last element of
                    // txValues already holds the bio hash.
                    System.arraycopy(txValues, 0, sigParams, 0, txValues.length);

                    for (String tmp : sigParams) {
                    }

                    _sigOtp = device.generateSIGOTP(sigParams);

                    // save the device back for further use.
                    encData = device.persist(pin + getDuid(true));

                    // The device is saved back under the PIN passphrase and re-encrypted so the
                    // next PIN signing starts from its updated state.
                    encData = encryptWithDeviceKey(encData);
                    account.setAccountDevice(encData);
                    mgrInstance.updateAccount(account);

                    signatureOtp = _sigOtp;
                } catch (IOException e) {
                    showOtpErrorDialog();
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
        } else {
            // A missing EzAccount account shows the account dialog and returns null; a missing
            // EzAccount2 account returns null silently.
            EzAccount account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                this.txStatus = txStatus;

                // get account's device
                byte[] accountDeviceBytes = account.getAccountDevice();

                Device device = new Device();
                try {
                    String suiteString = account.getSuiteString();
                    byte[] encData = accountDeviceBytes;
                    byte[] decData = decryptWithDeviceKey(encData);

                    // use stored device data as is if it cannot be decrypted
                    if (decData == null) {
                        decData = encData;
                    }

                    // resurrect device with pin code and device id
                    boolean hasResurrected = false;
                    try {
                        device.resurrect(decData, pin + getDuid(true), suiteString);
                        hasResurrected = true;
                    } catch (Exception e) {
                        System.out.println(">>exception in resurrect...");
                    }

                    System.out.println(">> resurrected = " + hasResurrected);

                    if (!hasResurrected) {
                        device.resurrect(accountDeviceBytes, pin + getDuid(true), suiteString);
                    }

                    String bioHash = "";

                    // collect all transaction values to be included in signature computation; processPINTx already added the bio hash
                    String[] sigParams = new String[txValues.length];
                    System.arraycopy(txValues, 0, sigParams, 0, txValues.length);

                    try {
                        bioHash = AppData.getInstance(this).getUserBioHash();
                        if (bioHash == null) {
                            bioHash = "";
                        }
                    } catch (Exception e) {
                        bioHash = "";
                    }

                    _sigOtp = device.generateSIGOTP(sigParams);

                    // save the device back for further use.
                    encData = device.persist(pin + getDuid(true));

                    encData = encryptWithDeviceKey(encData);
                    account.setAccountDevice(encData);
                    mgrInstance.updateAccount(account);

                    signatureOtp = _sigOtp;
                } catch (IOException e) {
                    showOtpErrorDialog();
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
            } else {
                showAccountNotFoundDialog();
            }
        }

        return signatureOtp;
    }

    /**
     * Collects the signature values (attributes plus bio hash) and opens PinActivity with request
     * 20009; the actual signing happens in onActivityResult after the PIN is entered. When no
     * account is found, sigs stays null but PinActivity still opens.
     */
    private void processPINTx(String uid, String gid, int txStatus) {
        EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
        String[] sigs = null;

        // check if EzAccount2 or EzAccount account exists
        if (mgrInstance.isEzAccount2Flag()) {
            // The EzAccount2 branch also applies the account's gateway, so the value returned from
            // PinActivity carries it.
            EzAccount2 account = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                // gateway
                String gateway = account.getGatewayURL();
                if (gateway != null && gateway.length() > 0) {
                    gatewayURL = gateway;
                }

                this.txStatus = txStatus;

                // As in processTx, a multi-transaction message supplies its values from
                // sigOtpBuffer because sigOtpTree is null.
                String sigArr[];
                if (sigOtpTree != null) {
                    Collection values = sigOtpTree.values();
                    sigArr = (String[]) values.toArray(new String[0]);
                } else {
                    sigArr = sigOtpBuffer.toArray(new String[0]);
                }

                // collect all arguments in the sigTree to be included in signature computation
                sigs = new String[sigArr.length + 1];
                System.arraycopy(sigArr, 0, sigs, 0, sigArr.length);

                String bioHash;
                try {
                    bioHash = AppData.getInstance(this).getUserBioHash();
                    if (bioHash == null) {
                        bioHash = "";
                    }
                } catch (Exception e) {
                    bioHash = "";
                }

                // The bio hash goes last, e.g. ["Shop", "10.00"] becomes ["Shop", "10.00", hash],
                // and getSignatureOTPWithPIN signs that array as is.
                sigs[sigs.length - 1] = bioHash;

            }
        } else {
            EzAccount account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {

                this.txStatus = txStatus;

                Collection values = sigOtpTree.values();
                String sigArr[] = (String[]) values.toArray(new String[0]);

                // collect all arguments in the sigTree to be included in signature computation
                sigs = new String[sigArr.length + 1];
                System.arraycopy(sigArr, 0, sigs, 0, sigArr.length);

                String bioHash;
                try {
                    bioHash = AppData.getInstance(this).getUserBioHash();
                    if (bioHash == null) {
                        bioHash = "";
                    }
                } catch (Exception e) {
                    bioHash = "";
                }

                sigs[sigs.length - 1] = bioHash;
            }
        }

        Intent intent = new Intent(this, PinActivity.class);
        intent.putExtra("isOffline", isOffline);
        intent.putExtra("uid", uid);
        intent.putExtra("gid", gid);
        intent.putExtra("txref", txref);
        intent.putExtra("txValues", sigs);
        // Offline requests send 4 for both navigation values and status -1; online ones send 2 and
        // 1 with the real status. onActivityResult relies on the -1 to choose the OTP-dialog path.
        intent.putExtra("navigatedFrom", isOffline ? 4 : 2);
        intent.putExtra("navigatingTo", isOffline ? 4 : 1);
        intent.putExtra("txStatus", isOffline ? -1 : txStatus);
        intent.putExtra(ProcessingActivity.EXTRA_GATEWAY_URL, gatewayURL);
        startActivityForResult(intent, 20009);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * The error dialog cannot be cancelled by back or an outside touch, its title is hidden, and
     * OK only closes it.
     */
    private void showOtpErrorDialog() {
        final Dialog otpErrorDialog = new Dialog(this, R.style.MyDialogTheme);

        otpErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        otpErrorDialog.setContentView(R.layout.dlog_generic);
        otpErrorDialog.setCancelable(false);

        TextView tvTitle = (TextView) otpErrorDialog.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) otpErrorDialog.findViewById(R.id.tvMessage);

        Button btnOk = (Button) otpErrorDialog.findViewById(R.id.btnPositive);
        Button btnCancel = (Button) otpErrorDialog.findViewById(R.id.btnNegative);

        btnOk.setOnClickListener(new View.OnClickListener() {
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
     * Parses a message whose "msg" is an array of transaction objects. It checks rc and s, reads
     * the header values, finds each transaction's keys in the raw text to keep their order,
     * collects all signature values into one flat list, and shows one headed block per
     * transaction.
     */
    private void processMultipleTxns(String pushMessage) {
        // Clearing the tree makes processTx and processPINTx sign sigOtpBuffer instead of stale
        // single-transaction values.
        this.sigOtpTree = null;
        JSONObject jsonMsgObj;

        try {
            jsonMsgObj = new JSONObject(pushMessage);

            // Same rules as the single-transaction parsers: a non-empty rc, and online a non-empty
            // s, must parse to 0.
            rc = jsonMsgObj.getString(JSON_RC_KEY);
            if (rc != null && rc.length() != 0) {
                try {
                    if (Integer.parseInt(rc) != 0) {
                        showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                    nfe.printStackTrace();
                    return;
                }
            }

            if (!isOffline) {
                status = jsonMsgObj.getString(JSON_S_KEY);
                if (status != null && status.length() != 0) {
                    try {
                        if (Integer.parseInt(status) != 0) {
                            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                            return;
                        }
                    } catch (NumberFormatException nfe) {
                        showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                        nfe.printStackTrace();
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
            e.printStackTrace();
            return;
        }

        String msgStr;

        try {
            // getJSONArray throws when "msg" is not an array, and the message is then rejected.
            JSONArray msgArr = jsonMsgObj.getJSONArray(JSON_MSG_KEY);
            msgStr = msgArr.toString().trim();
            msgStr = msgStr.replace("\\/", "/");

            // uid, gid, ref and t are required, and any that is missing rejects the message.
            uid = jsonMsgObj.getString(JSON_UID_KEY);
            gid = jsonMsgObj.getString(JSON_GID_KEY);
            txref = jsonMsgObj.getString(JSON_REF_KEY);
            txTypeStr = jsonMsgObj.getString(JSON_T_KEY);
        } catch (JSONException je) {
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
            je.printStackTrace();
            return;
        }

        // As in the other parsers, a missing "f" block or entry just sets bioAuthType to 0.
        try {
            JSONObject fObj = jsonMsgObj.getJSONObject(JSON_F_KEY);
            JSONArray rememberArray = fObj.getJSONArray(JSON_F_TXR_KEY);
            rememberObjs = new String[rememberArray.length()];

            for (int i = 0; i < rememberArray.length(); i++) {
                rememberObjs[i] = rememberArray.getString(i);
            }

            // did tx specify bioauth type needed?
            bioAuthType = fObj.getInt(JSON_F_UBIO_KEY);
        } catch (JSONException e) {
            bioAuthType = 0;
        }

        // Values from every transaction go into one list in order: transactions with values [A, B]
        // and [C] give [A, B, C], and the bio hash is appended at signing time.
        sigOtpBuffer = new ArrayList<String>();

        ArrayList<TreeMap<Integer, String>> sigMaps = new ArrayList<TreeMap<Integer, String>>();
        ArrayList<LinkedHashMap<String,String>> displayMaps = new ArrayList<LinkedHashMap<String,String>>();

        try {
            JSONArray arr = new JSONArray(msgStr);
            // The raw array text is located with this pattern, which needs "msg":[{ with no
            // spaces; "msg": [ {...}] does not match and the message is rejected. Since . stops at
            // a line break, the match runs to the last }] on that line.
            Pattern pattern = Pattern.compile("\\\"msg\\\":\\[\\{.*\\}\\]");
            Matcher matcher = pattern.matcher(pushMessage);

            if (!matcher.find()) {
                showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                return;
            }

            String rawMsg = matcher.group(0);

            String[] ss = new String[arr.length()];

            if (rawMsg == null) {
                showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                return;
            }

            // Split transactions
            String[] txns = rawMsg.split("\\},\\{");

            // split yields one piece per transaction in simple cases: "msg":[{"x":"1"},{"y":"2"}]
            // gives "msg":[{"x":"1" and "y":"2"}], and "y" then sits at index 0 of the second
            // piece.
            if (txns == null || txns.length == 0) {
                txns = new String[1];
                txns[0] = rawMsg;
            }

            // Each object's keys are ordered by their position inside that transaction's piece of
            // raw text, the same way parseData orders a single message.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String arrString = txns[i];
                TreeMap<Integer, String> map = new TreeMap<Integer, String>();
                Iterator<String> iterator = obj.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    int index = arrString.indexOf("\"" + key + "\"");
                    map.put(index, key);
                }

                sigMaps.add(map);
            }

            // Declared outside the loop, so once any transaction has produced a value, later
            // transactions pass the check below.
            boolean hasSDKey = false;

            for (int k = 0; k < arr.length(); k++) {
                TreeMap<Integer, String> map = sigMaps.get(k);
                Iterator<Integer> iterator = map.keySet().iterator();
                JSONObject arrObj = arr.getJSONObject(k);
                LinkedHashMap<String,String> displayMap = new LinkedHashMap<String,String>();

                while (iterator.hasNext()) {
                    Integer keyInt = iterator.next();
                    String key = map.get(keyInt);
                    boolean isJSONObj = false;

                    // An object value must carry "sd", which is signed, and may carry "dd", which
                    // is displayed; an object without "sd" rejects the whole message.
                    try {
                        JSONObject valObj = arrObj.getJSONObject(key);
                        isJSONObj = true;

                        if (!valObj.has("sd") || valObj.get("sd") == JSONObject.NULL) {
                            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                            return;
                        }

                        hasSDKey = true;
                        sigOtpBuffer.add((String) valObj.get("sd"));

                        if (valObj.has("dd") && valObj.get("dd") != JSONObject.NULL) {
                            displayMap.put(key, (String) valObj.get("dd"));
                        } else {
                            displayMap.put(key, (String) valObj.get("sd"));
                        }
                    } catch (JSONException e) { }

                    // A value that is not an object is used for both signing and display when it
                    // is a string; a number or other type fails the cast and ends in the outer
                    // invalid-push alert.
                    if (!isJSONObj) {
                        try {
                            String value = (String) arrObj.get(key);
                            sigOtpBuffer.add(value);
                            displayMap.put(key, value);
                            hasSDKey = true;
                        } catch (JSONException e2) { }
                    }
                }

                displayMaps.add(displayMap);

                // Rejects the message if no transaction so far has yielded any value.
                if (!hasSDKey) {
                    showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
                    return;
                }
            }
        } catch (Exception je) {
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
            je.printStackTrace();
            return;
        }

        // store tx type
        if (txTypeStr != null && txTypeStr.length() > 0) {
            txType = Integer.parseInt(txTypeStr);
        }

        // Here the user name keeps the custom typeface, unlike the single-transaction paths, which
        // restore the layout's default.
        if (uid != null && gid != null && sigOtpBuffer.size() > 0) {
            usrNameTxt.setText(uid);
            usrNameTxt.setTypeface(mCodaTypeface);
            usrNameTxt.setTextSize(16);

            EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
            EzAccount2 ezAccount = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);

            if (ezAccount == null) {
                showAccountNotFoundDialog();
            } else {
                grpNameTxt.setText(ezAccount.getServiceName());

                TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
                table.removeAllViews();
                int txCount = 1;
                boolean hasAddedTitle = false;

                // Each transaction gets a header row numbered from 1, followed by one row per
                // displayed attribute.
                for (LinkedHashMap<String,String> displayMap : displayMaps) {

                    LinearLayout headerLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams headerllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    headerLayout.setLayoutParams(headerllp);
                    headerLayout.setPadding(40, 15, 0, 15);
                    headerLayout.setOrientation(LinearLayout.VERTICAL);
                    headerLayout.setBackgroundColor(getResources().getColor(R.color.statusbar));

                    TextView headerTxt = new TextView(this);
                    headerTxt.setText(getString(R.string.transaction_header) + " " + txCount);
                    headerTxt.setTextSize(18);
                    headerTxt.setGravity(Gravity.LEFT);
                    headerTxt.setTextColor(Color.WHITE);

                    headerLayout.addView(headerTxt);

                    TableRow headerRow = new TableRow(this);
                    TableRow.LayoutParams hdrlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

                    headerRow.addView(headerLayout, hdrlp);
                    table.addView(headerRow);

                    Iterator<String> iterator = displayMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        TableRow row = new TableRow(this);
                        String key = iterator.next();
                        String value = displayMap.get(key);

                        // Attributes keyed "ezTitle" get no row in the table.
                        if (key.equals("ezTitle")) {
                            if (!hasAddedTitle) {
                                hasAddedTitle = true;
                            }
                        } else {
                            TableRow.LayoutParams rlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

                            row.setPadding(0, 15, 0, 15);

                            TextView attribNameTxt = new TextView(this);
                            LinearLayout rowLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            rowLayout.setLayoutParams(llp);
                            rowLayout.setOrientation(LinearLayout.VERTICAL);

                            attribNameTxt.setText(key);
                            attribNameTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                            attribNameTxt.setTypeface(mCodaTypeface);
                            attribNameTxt.setGravity(Gravity.CENTER);

                            TextView attribValTxt = new TextView(this);
                            attribValTxt.setText(value);
                            attribValTxt.setTypeface(mCodaTypeface, Typeface.BOLD);
                            attribValTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            attribValTxt.setGravity(Gravity.CENTER);

                            rowLayout.addView(attribNameTxt);
                            rowLayout.addView(attribValTxt);
                            row.addView(rowLayout, rlp);
                            table.addView(row);
                        }
                    }

                    txCount++;
                }

                if (txType != -1 && txType > 0) {

                    if (txType == 1) {
                        appNameTxt.setText(getString(R.string.login_request));
                    } else if (txType == 2) {
                        appNameTxt.setText(getString(R.string.tx_request));
                    }
                }

                // Same order as parseData2: a pending add-location first, then the location
                // auto-approve for scanned online requests, then the offline OTP button, and
                // finally the auth_action_type auto action.
                if (isAddLocationFlag) {
                    isAddLocationFlag = false;
                    addLocation();
                } else {

                    if (isFromScan && !isOffline && ezAccount.isLocationEnabled()) {
                        if (geoCoOrdinates == null || geoCoOrdinates.length() == 0) {
                            geoCoOrdinates = getLocation();
                        }

                        String[] coords = geoCoOrdinates == null ? new String[0] : geoCoOrdinates.split(",");

                        if (coords.length == 2) {
                            double lat = Double.parseDouble(coords[0]);
                            double longitude = Double.parseDouble(coords[1]);

                            Iterator<EzLocation> locItr = ezAccount.getLocations().iterator();
                            while (locItr.hasNext()) {
                                EzLocation loc = locItr.next();
                                double locLat = loc.getLatitude();
                                double locLongitude = loc.getLongitude();
                                double distance = measureDistance2(lat, longitude, locLat, locLongitude);
                                float[] distanceArray = new float[3];
                                Location.distanceBetween(lat, longitude, locLat, locLongitude, distanceArray);

                                if (distance <= MIN_DISTANCE_CHANGE_TOLERATED) {
                                    autoProcess = true;
                                    break;
                                }
                            }

                            if (autoProcess) {
                                authButtonPressed(APPROVE_MSG);
                                autoProcess = false;
                            } else {
                                return;
                            }
                        }
                    } else if (isFromScan && isOffline) {
                        LinearLayout controls_layout = (LinearLayout) findViewById(R.id.controls_layout);
                        controls_layout.setVisibility(View.GONE);

                        LinearLayout gen_otp_layout = (LinearLayout) findViewById(R.id.gen_otp_layout);
                        gen_otp_layout.setVisibility(View.VISIBLE);

                        final Button otpBtn = (Button) findViewById(R.id.otpBtn);
                        otpBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                authButtonPressed(APPROVE_MSG);
                            }
                        });
                    }

                    // Reached only when no add-location was pending and the location check did not
                    // return early.
                    if (auth_action_type == 1) {
                        authButtonPressed(APPROVE_MSG);
                    } else if (auth_action_type == 2) {
                        authButtonPressed(REJECT_MSG);
                    }
                }
            }
        } else {
            showAlert(ALERT_INVALID_PUSH_MESSAGE, this);
        }
    }
}
