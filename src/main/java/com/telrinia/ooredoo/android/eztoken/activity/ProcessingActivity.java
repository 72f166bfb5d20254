/*
 * Runs one processing screen that shows a looping ring loader while it turns an incoming intent
 * into a token job. The job is one of three: activating a token from scanned QR data, posting an
 * authorization payload to the gateway, or pulling transaction detail and signing it with a stored
 * device. The static processingAction records the job and later tells didFinishLoadData which
 * reply keys to read and which branch to follow. A new account waits in tempAccount2 until the
 * server or the user confirms it. After that, EzAccountManager saves it and HomeActivity opens.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.httppost.CertUtil;
import com.telrinia.ooredoo.android.eztoken.httppost.HttpPostTask;
import com.telrinia.ooredoo.android.eztoken.utils.Base32String;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.STMauthSDKFactory;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.LogicalException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ActivationCodeParser;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.UPCA;

import dexguard.util.DebugDetector;
import dexguard.util.EmulatorDetector;
import dexguard.util.RootDetector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessingActivity extends SuperActivity implements HttpPostTask.Callback {

    /**
     * Static, so every instance shares it. It is set from the processAction extra and overwritten
     * with PROCESS_AUTHORIZATION_TX by processAuthData. didFinishLoadData reads it to pick the
     * reply keys: 'rc' for the three authorization actions, 'returnCode' and 'returnMessage' for
     * activation. It also picks the follow-up branch from it.
     */
    public static int processingAction;
    /**
     * These are keys of the extras processIntent reads. QR data feeds activation and pull, auth
     * data feeds login and transaction authorization. txStatus is the fallback authStatus handed
     * to ResultActivity.
     */
    public static String EXTRA_QR_DATA = "qrData";
    public static String EXTRA_AUTH_DATA = "authData";
    public static String EXTRA_TX_STAT = "txStatus";
    public static String QR_DATA_OAUTH = "isOAuthQRData";
    public static String EXTRA_GATEWAY_URL = "gatewayURL";
    public static String PROCESS_ACTION = "processAction";
    /**
     * These are values of the processAction extra, and processIntent dispatches on them. A value
     * outside these four makes processIntent do nothing, so the loader keeps running.
     */
    public static int PROCESS_ACTIVATION = 100;
    public static int PROCESS_AUTHORIZATION_LOGIN = 101;
    public static int PROCESS_AUTHORIZATION_TX = 102;
    public static int PROCESS_AUTHORIZATION_PULL = 103;
    /**
     * Set when an account with the scanned uid and gid is already stored, or when saving
     * tempAccount2 fails. While it is true parseJSONString reports failure, and
     * processActivationData then clears it without a second alert.
     */
    private boolean accountExists;
    /**
     * Base gateway for posts. For authorization and pull it comes from the intent; for activation
     * it comes from the QR 'url' key or else AppData. When it is null, callers either fall back to
     * AppData's gateway or show ALERT_INVALID_GATEWAY_URL.
     */
    private String gatewayURL = null;
    private String geoCoOrdinates = null;
    /**
     * Endpoint paths are appended to the gateway only after a trailing /ezwsrest has been cut from
     * it. Each path begins with /ezwsrest itself, so the segment is never doubled.
     */
    private static final String ACTIVATION_URL = "/ezwsrest/rest/engine/softtk/m/actmp";
    private static final String AUTHORIZATION_URL = "/ezwsrest/rest/engine/auth/tx/secapproval";
    private static final double MIN_DISTANCE_CHANGE_TOLERATED = 25;

    private EzAccount account;
    private EzAccount2 account2;
    private FrameLayout mainFrameLayout;
    private EzAccount tempAccount;
    /**
     * Holds a newly activated account that is not saved yet. createDevice and activateOAuthToken
     * fill it. It is added by the activation reply handler or by addOfflineActivatedToken, and set
     * to null after showPostActivateDialog or on a failed request.
     */
    private EzAccount2 tempAccount2;
    private boolean firstTimeSetup = false;
    /**
     * True when the pull came from the PIN screen. The pull-detail reply is then signed here
     * instead of being handed raw to AuthorizationActivity.
     */
    private boolean isFromPINActivity;
    /**
     * PIN text used as the password prefix for EzAccount2 devices. parseTxPullString sets it,
     * processTx reads it, and goAuthorizationScreenWithOTPs clears it once both messages are
     * signed.
     */
    private String pinHash;

    private static final String PULL_DETAIL_URL = "/ezwsrest/rest/engine/auth/tx/secpulldetail";
    /**
     * Identify the target account. They are set from the pull payload and set again from the
     * pull-detail reply in prepSigOtpTree.
     */
    private String gid;
    private String uid;
    /**
     * Status from the intent. It reaches ResultActivity as authStatus only when the server reply
     * has no authStatus and the flow did not start on the PIN screen.
     */
    private int txStatus;
    /**
     * Set once the registration-confirm layout is showing. From then on onBackPressed asks whether
     * to cancel activation.
     */
    private boolean isShowingRegScreenContent = false;
    private static final boolean SHOW_POST_ACTIVATION_DIALOG = false;

    /**
     * Action of the broadcast that OfflineTokenSavingIntentService sends back with its 'added'
     * result. The activity registers its receiver on the same action.
     */
    public static String BROADCAST_NAME = "com.telrinia.eztoken.android.tokensaver";

    /**
     * -1 until processIntent reads it, and a missing extra gives 0. 0 registers the new token with
     * the server right away. Any other value first shows the confirm screen, and only 1 marks the
     * stored account as offline-activated.
     */
    private int activationQRTypeScanned = -1;
    /**
     * Registration code of the newly activated device. It is sent as 'rc' in the registration
     * request and shown on the confirm screen.
     */
    private String regCode;

    /**
     * Transaction fields in the order they appear in the server reply. processTx feeds their
     * values, in that insertion order, to generateSIGOTP, so changing the order changes the
     * signer's input.
     */
    private LinkedHashMap<String, String> sigOtpTree;
    /**
     * Transaction reference from the pull-detail reply. It is echoed as txref in the signed
     * approval JSON.
     */
    private String txref;
    /**
     * Both are read from the reply's optional 'f' object. bioAuthType becomes 0 when that object
     * or any field read from it is missing.
     */
    private String[] rememberObjs = null;
    private int bioAuthType = -1;
    /**
     * Comes from the pull intent, -1 if absent. 1 or 2 signs and posts at once with that status. 3
     * or -1 signs both outcomes and opens AuthorizationActivity. Any other value does neither.
     */
    private int auth_action_type;

    /**
     * Sets the base-class screen flags, inflates the processing layout and starts the loader. It
     * then posts processIntent one second later on a Handler created on the main thread, so the
     * intent's work also runs on that thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        hasActionBar = true;
        EditActionEnabled = false;
        menuButtonEnabled = false;
        currentWindowTitle = getString(R.string.app_name);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);
        setStatusBarColor(findViewById(R.id.statusBarBackground), R.color.statusbar);
        mainFrameLayout = (FrameLayout) findViewById(R.id.mainFrameLayout);

        final Intent intent = getIntent();
        // Already on the UI thread here, so runOnUiThread runs startAnim at once rather than
        // queueing it.
        this.runOnUiThread(new Runnable() {
            public void run() {
                startAnim();
            }
        });

        // The intent is captured before the delay. The one-second post lets the ring loader appear
        // before any decoding, lookup or device work starts.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                processIntent(intent);
            }
        }, 1000);

    }


    /**
     * Dispatches on the processAction extra. A null intent, a missing bundle or an unknown action
     * does nothing and leaves the loader running with no way back, since the back key is
     * swallowed.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                processingAction = bundle.getInt(PROCESS_ACTION);
                if (processingAction == PROCESS_ACTIVATION) {
                    String qrData = bundle.getString(EXTRA_QR_DATA);
                    System.out.println(">>processIntent has activationQRTypeScanned key? " + bundle.containsKey("activationQRTypeScanned"));
                    // A missing key gives 0, which is the online-registration path after device
                    // creation.
                    activationQRTypeScanned = bundle.getInt("activationQRTypeScanned", 0);
                    System.out.println(">>processIntent got activationQRTypeScanned =" + activationQRTypeScanned);
                    // OAuth QR data is an otpauth URI, plain or Base64. It becomes an account here
                    // and is saved directly with no server registration. Any exception thrown
                    // while parsing it shows the activation error.
                    boolean isOAuthQRData = bundle.getBoolean("isOAuthQRData");
                    System.out.println(">> processing:: isOAuthQRData? " + isOAuthQRData);
                    if (isOAuthQRData) {
                        try {
                            boolean deviceActivated = activateOAuthToken(qrData);
                            if (deviceActivated) {
                                addOfflineActivatedToken();
                            } else {
                                showAlert(ALERT_ACTIVATION_ERROR, ProcessingActivity.this);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showAlert(ALERT_ACTIVATION_ERROR, ProcessingActivity.this);
                        }
                    } else {
                        processActivationData(qrData);
                    }
                } else if (processingAction == PROCESS_AUTHORIZATION_LOGIN || processingAction == PROCESS_AUTHORIZATION_TX) {
                    // Login and transaction authorization both send the auth payload unchanged.
                    // txStatus is kept for the result screen.
                    gatewayURL = bundle.getString(EXTRA_GATEWAY_URL);
                    String authData = bundle.getString(EXTRA_AUTH_DATA);
                    txStatus = bundle.getInt(EXTRA_TX_STAT);
                    processAuthData(authData);
                } else if (processingAction == PROCESS_AUTHORIZATION_PULL) {
                    gatewayURL = bundle.getString(EXTRA_GATEWAY_URL);
                    String authData = bundle.getString(EXTRA_QR_DATA);
                    txStatus = bundle.getInt(EXTRA_TX_STAT);
                    // The 'extra' value is the PIN. With the empty default, the device password is
                    // just the hashed Android ID.
                    String pin = bundle.getString("extra", "");
                    isFromPINActivity = bundle.getBoolean("isFromPINScreen", false);
                    auth_action_type = bundle.getInt("auth_action_type", -1);
                    parseTxPullString(authData, pin);
                }



            }
        }
    }

    /**
     * Consumes the down event of the back key. Every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Decodes the Base64 pull payload into JSON with ref, uid and gid, then finds the matching
     * account and resurrects its stored device. It takes a fresh OTP and saves the updated device,
     * then posts an encrypted request for the transaction detail. Bad JSON or missing keys show
     * the invalid-push alert. IO and SDK exceptions show the pull alert.
     */
    private void parseTxPullString(String txString, String pin) {
        try {
            byte[] txData = Base64.decode(txString);
            String rawText = new String(txData, "UTF-8");
            JSONObject refJson = new JSONObject(rawText);
            String txRef = refJson.getString("ref");
            uid = refJson.getString("uid");
            gid = refJson.getString("gid");
            // getString already throws when a key is absent, so this test catches keys that are
            // present but empty.
            if ((txRef != null && txRef.length() > 0) && (uid != null && uid.length() > 0) && (gid != null && gid.length() > 0)) {
                EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                // Accounts live either in the EzAccount2 store or in the older EzAccount store,
                // chosen by the manager's flag. Both branches do the same steps, but only this one
                // accepts a gateway from the intent.
                if (mgrInstance.isEzAccount2Flag()) {
                    // The payload's uid is lower-cased before lookup, while gid is matched as
                    // given.
                    account2 = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
                    if (account2 == null) {
                        showAlert(ALERT_UNABLE_TO_PROCESS_TX, ProcessingActivity.this);
                    } else {
                        String gateway = gatewayURL;
                        if (gateway == null) {
                            gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
                        }
                        if (gateway == null) {
                            showAlert(ALERT_INVALID_GATEWAY_URL, ProcessingActivity.this);
                        } else {
                            // Example: a gateway X/ezwsrest becomes X, and then PULL_DETAIL_URL is
                            // appended. A gateway without that suffix gets the path appended as it
                            // is.
                            if (gateway.endsWith("/ezwsrest")) {
                                gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                            }
                            gateway += PULL_DETAIL_URL;

                            Device device = new Device();
                            String suiteString = account2.getSuiteString();
                            byte[] accountDeviceBytes = account2.getAccountDevice();
                            // The PIN text is used raw as the password prefix. With no PIN, the
                            // prefix is empty.
                            String pHash = "";
                            if (!pin.equals(""))
                                pHash = pin;

                            // Stored bytes are normally wrapped with the device key. If unwrapping
                            // gives null, the stored bytes are used unchanged.
                            byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
                            if (decBytes == null) {
                                decBytes = accountDeviceBytes;
                            }

                            // The first resurrect uses the unwrapped bytes; if it throws, a second
                            // try uses the stored bytes. A second failure of an SDK or IO type
                            // leaves through the outer catch clauses as the pull alert.
                            boolean resurrected = false;
                            try {
                                device.resurrect(decBytes, pHash + getDuid(true), suiteString);
                                resurrected = true;
                            } catch (Exception ex) {
                                System.out.println(">>exception in resurrect... " + ex.getMessage());
                                ex.printStackTrace();
                            }
                            System.out.println(">> resurrected = " + resurrected);
                            // fall back to the stored bytes as they are
                            if (!resurrected) {
                                device.resurrect(accountDeviceBytes, pHash + getDuid(true), suiteString);
                            }
                            // The device is persisted again after generateOTP, so the stored copy
                            // holds the state left by this OTP. The bytes are wrapped again before
                            // updateAccount saves them.
                            String otp = device.generateOTP();
                            accountDeviceBytes = device.persist(pHash + getDuid(true));
                            accountDeviceBytes = encryptWithDeviceKey(accountDeviceBytes);
                            account2.setAccountDevice(accountDeviceBytes);
                            mgrInstance.updateAccount(account2);
                            // Kept so processTx can resurrect the same device with the same
                            // password when signing the detail reply.
                            pinHash = pHash;
                            HttpPostTask post = new HttpPostTask(ProcessingActivity.this);
                            // postType 0 marks the pull-detail request. didFinishLoadData uses it
                            // to start signing or to open AuthorizationActivity.
                            post.setPostType(0);
                            String jsonMsg = "{actionby:'" + uid + "',txref:'" + txRef + "',otp:'" + otp + "',alsid:\"\"}";
                            // The JSON is encrypted by CertUtil and framed as enc{data,key}. Every
                            // post in this class uses the same framing.
                            String encData = CertUtil.encryptData(this, jsonMsg);
                            String encryptPayload = "enc{" + encData + "," + CertUtil.getEncKey() + "}";
                            post.execute(gateway, encryptPayload);
                        }
                    }
                } else {
                    // The legacy branch takes the gateway only from AppData and writes the JSON
                    // values without quotes.
                    account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
                    if (account == null) {
                        showAlert(ALERT_UNABLE_TO_PROCESS_TX, ProcessingActivity.this);
                    } else {
                        String gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
                        if (gateway == null) {
                            showAlert(ALERT_INVALID_GATEWAY_URL, ProcessingActivity.this);
                        } else {
                            if (gateway.endsWith("/ezwsrest")) {
                                gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                            }
                            gateway += PULL_DETAIL_URL;

                            Device device = new Device();
                            String suiteString = account.getSuiteString();
                            byte[] accountDeviceBytes = account.getAccountDevice();
                            String pHash = "";
                            if (!pin.equals(""))
                                pHash = pin;

                            byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
                            if (decBytes == null) {
                                decBytes = accountDeviceBytes;
                            }

                            boolean resurrected = false;
                            try {
                                device.resurrect(decBytes, pHash + getDuid(true), suiteString);
                                resurrected = true;
                            } catch (Exception ex) {
                                System.out.println(">>exception in resurrect...");
                            }
                            System.out.println(">> resurrected = " + resurrected);
                            if (!resurrected) {
                                device.resurrect(accountDeviceBytes, pHash + getDuid(true), suiteString);
                            }
                            String otp = device.generateOTP();
                            accountDeviceBytes = device.persist(pHash + getDuid(true));
                            accountDeviceBytes = encryptWithDeviceKey(accountDeviceBytes);
                            account.setAccountDevice(accountDeviceBytes);
                            mgrInstance.updateAccount(account);
                            pinHash = pHash;
                            HttpPostTask post = new HttpPostTask(ProcessingActivity.this);
                            post.setPostType(0);
                            String jsonMsg = "{actionby:" + uid + ",txref:" + txRef + ",otp:" + otp + ",alsid:\"\"}";
                            String encData = CertUtil.encryptData(this, jsonMsg);
                            String encryptPayload = "enc{" + encData + "," + CertUtil.getEncKey() + "}";
                            post.execute(gateway, encryptPayload);
                        }
                    }
                }
            } else {
                showAlert(ALERT_INVALID_PUSH_MESSAGE, ProcessingActivity.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showAlert(ALERT_INVALID_PUSH_MESSAGE, ProcessingActivity.this);
        } catch (IOException ex) {
            ex.printStackTrace();
            showAlert(ALERT_UNABLE_TO_PULL_TX, ProcessingActivity.this);
        } catch (AlgorithmNotSupportedException e) {
            e.printStackTrace();
            showAlert(ALERT_UNABLE_TO_PULL_TX, ProcessingActivity.this);
        } catch (SystemErrorException e) {
            e.printStackTrace();
            showAlert(ALERT_UNABLE_TO_PULL_TX, ProcessingActivity.this);
        } catch (BadParameterException e) {
            e.printStackTrace();
            showAlert(ALERT_UNABLE_TO_PULL_TX, ProcessingActivity.this);
        }
    }

    /**
     * Runs the parse. When it fails, and EzTokenApplication.IS_TEST is not set, a check follows: a
     * debuggable build, an attached debugger, an emulator or a rooted device makes it throw a
     * RuntimeException. Otherwise it falls through to the alert handling below.
     */
    private void processActivationData(String qrData) {
        boolean success = parseJSONString(qrData);
        if (!EzTokenApplication.IS_TEST && !success) {
            if (DebugDetector.isDebuggable(this) != 0 || DebugDetector.isDebuggerConnected() != 0) {
                throw new RuntimeException();
            }

            if (EmulatorDetector.isRunningInEmulator(this) != 0) {
                throw new RuntimeException();
            }

            if (RootDetector.isDeviceRooted() != 0) {
                throw new RuntimeException();
            }
        }
        // When the failure came from an existing account, processActivation has already posted the
        // account-exists alert, so only the flag is reset. Any other failure shows the activation
        // error.
        if (!success) {
            if (accountExists) {
                accountExists = false;
            } else {
                System.out.println(">>account exists!!<<");
                showAlert(ALERT_ACTIVATION_ERROR, ProcessingActivity.this);
            }
        }
    }

    /**
     * Reads uid, tac, gid and gnm from the QR data, resolves the gateway and starts activation. It
     * returns true only when no stored account matched. Device creation continues in the
     * background, so true means activation started, not finished. A missing key, an empty value or
     * any exception gives false.
     */
    private boolean parseJSONString(String jsonData) {
        boolean success = false;
        try {
            String plainText;
            if(jsonData.startsWith("otpauth://"))
                plainText = jsonData;
            else {
                byte[] data = Base64.decode(jsonData.trim());
                plainText = new String(data);
            }
            JSONObject jsonObj = new JSONObject(plainText);
            String uid = jsonObj.getString("uid");
            if ((uid == null) || (uid.length() == 0))
                return false;

            String gid = jsonObj.getString("gid");
            if ((gid == null) || (gid.length() == 0))
                return false;

            String tac = jsonObj.getString("tac");
            if ((tac == null) || (tac.length() == 0))
                return false;

            String svcName = jsonObj.getString("gnm");
            if ((svcName == null) || (svcName.length() == 0))
                return false;

            //check if we have url in the qr, if so replace default with url from qr data
            gatewayURL = AppData.getInstance(this).getGatewayURL();
            if(jsonObj.has("url")) {
                gatewayURL = jsonObj.getString("url");
            }

            System.out.println(">>>>> token gateway url is " + gatewayURL);

            processActivation(tac, uid, gid, svcName);
            // processActivation sets accountExists synchronously, before any background work, so
            // its value here is already settled.
            if (!accountExists) {
                success = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            return false;
        }
        return success;
    }

    /**
     * Length limit used by cutSeed. Shorter strings pass unchanged, and longer ones are trimmed to
     * the first 127 characters.
     */
    private final int SEED_STRING_MAX_LENGTH = 128;

    /**
     * Example: ten random longs of up to 20 characters each give about 190 characters, which come
     * back as the first 127. A 100-character string is returned as it is.
     */
    private String cutSeed(String sStr) {
        return (sStr.length() >= SEED_STRING_MAX_LENGTH) ? sStr.substring(0, SEED_STRING_MAX_LENGTH - 1) : sStr;
    }

    /**
     * An already stored uid and gid pair is refused by setting accountExists and posting the
     * account-exists alert. Otherwise it makes a serial number, then builds a random seed and the
     * SDK device on a background thread. On success, QR type 0 registers with the server, and any
     * other type shows the confirm screen.
     */
    private void processActivation(final String ac, final String uid, final String gid, final String svcName) {

        EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
        if (instance.isEzAccount2Flag()) {
            EzAccount2 account2 = instance.getEzAccountByUidAndGid(uid, gid);
            if (account2 != null) {
                System.out.println(">> accounts exists on device");
                accountExists = true;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        showAlert(ALERT_ACCOUNT_EXISTS_ERROR, ProcessingActivity.this);
                    }
                });
            }

        } else {
            EzAccount account = instance.getAccountByUidAndGid(uid, gid);
            if (account != null) {
                accountExists = true;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        showAlert(ALERT_ACCOUNT_EXISTS_ERROR, ProcessingActivity.this);
                    }
                });
            }
        }

        if (!accountExists) {
            // The serial is made on the calling thread before the task starts. Device creation and
            // the registration or confirm step that follows share it.
            final String sn = generateSerialNumber();

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The seed is ten SecureRandom longs joined as decimal text, for example
                    // negative values keep their minus sign, then cut by cutSeed.
                    Random rd = new SecureRandom();
                    String seedStr = "";
                    for (int i = 0; i < 10; i++) {
                        seedStr += String.valueOf(rd.nextLong());
                    }
                    seedStr = cutSeed(seedStr);
                    return createDevice(sn, ac, seedStr, uid, gid, svcName);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // This runs on the UI thread after creation, so alerts and the layout swap
                    // happen there. A false result leaves tempAccount2 as it was before.
                    if (!success) {
                        showAlert(ALERT_ACTIVATION_ERROR, ProcessingActivity.this);
                    } else {
                        System.out.println(">>activationQRTypeScanned is " + activationQRTypeScanned);
                        if (activationQRTypeScanned == 0) {
                            //first process registration
                            processRegistration(sn, uid, gid);
                        } else {
                            //ask user to confirm registration code
                            showRegistrationScreen(sn);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Reads the suite from the activation code and asks the SDK to activate a token from the
     * serial, code and seed. It then persists the device with a password and wraps the bytes with
     * the device key. The result goes into a fresh tempAccount2 with the QR's uid, gid, service
     * name and gateway. A null device or any exception returns false.
     */
    private boolean createDevice(String snString, String acString, String seedString, String uid, String gid, String svcName) {
        boolean success = false;
        try {
            System.out.println("------- createDevice enters -----------");
            String suiteString;
            ActivationCodeParser actp = new ActivationCodeParser(acString);
            suiteString = actp.getSuiteString();
            // The factory is chosen by the activation code's suite string. regCode comes from the
            // new device, for the registration request and the confirm screen.
            Device device = STMauthSDKFactory.getInstance(suiteString, 10).activateToken(snString, acString, seedString, false);
            System.out.println("------- createDevice:: device created -----------");
            if (device != null) {
                regCode = device.getRegistrationCode();
                byte[] accountDeviceBytes;
                boolean isPinEnabled = AppData.getInstance(this).isPinEnabled();
                // With a PIN enabled, the password is the keystore-protected value from getPD.
                // Otherwise it is the hashed Android ID.
                if (isPinEnabled) {
                    System.out.println("==========> app is pin enabled, so protect newly created device object. <=========");
                    //Get PD for encrypting and persisting the device
                    String pd = getPD();
                    accountDeviceBytes = device.persist(pd);
                    System.out.println("==> device persisted..");
                } else {
                    accountDeviceBytes = device.persist(getDuid(true));
                }
                accountDeviceBytes = encryptWithDeviceKey(accountDeviceBytes);
                tempAccount2 = new EzAccount2();
                tempAccount2.setAccountDevice(accountDeviceBytes);
                tempAccount2.setAccountSN(snString);
                tempAccount2.setLocations(null);
                tempAccount2.setServiceGID(gid);
                tempAccount2.setUID(uid);
                tempAccount2.setServiceName(svcName);
                tempAccount2.setSuiteString(suiteString);
                // Only QR type 1 marks the account offline-activated. Type 0 accounts are treated
                // as online and keep their service name for the next screen.
                tempAccount2.setIsOfflineActivated(activationQRTypeScanned == 1);
                tempAccount2.setGatewayURL(gatewayURL);
                success = true;
            } else {
                success = false;
            }
        } catch (Exception ex) {
            Exception currentEx = ex;
            System.out.println("----------- createDevice exception: " + currentEx.getMessage());
            currentEx.printStackTrace();
            try {
                success = false;
            } catch (Exception e) {
                currentEx = e;
            }
        }

        return success;
    }

    /**
     * Posts the unhashed Android ID as 'did', along with uid, gid, serial, regCode and push id, to
     * the activation endpoint with postType 1. A null gateway shows an alert and nothing is sent.
     * The reply is handled in didFinishLoadData's activation branch.
     */
    private void processRegistration(String sn, String uid, String gid) {
            String gateway = gatewayURL;
            if (gatewayURL == null) {
                showAlert(ALERT_INVALID_GATEWAY_URL, ProcessingActivity.this);
            } else {
                if (gateway.endsWith("/ezwsrest")) {
                    gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                }
                gateway += ACTIVATION_URL;
                String pid = AppData.getInstance(this).getPushID();
                String jsonMsg = "{did:'" + getDuid(false) + "',uid:'" + uid + "',gid:'" + gid + "',sno:'" + sn + "',rc:'" + regCode + "',pid:'" + pid + "'}";
                String encData = CertUtil.encryptData(this, jsonMsg);
                String payload = "enc{" + encData + "," + CertUtil.getEncKey() + "}";
                HttpPostTask httpTask = new HttpPostTask(ProcessingActivity.this);
                httpTask.setPostType(1);
                httpTask.execute(gateway, payload);
            }

    }

    /**
     * Encrypts the given JSON and posts it to the approval endpoint with postType 1. When no
     * gateway came with the intent, it falls back to AppData's gateway, and alerts if that is null
     * too.
     */
    private void processAuthData(String authData) {
        String gateway = gatewayURL;
        if (gatewayURL == null) {
            gateway = AppData.getInstance(this).getGatewayURL();
        }
        if (gateway == null) {
            showAlert(ALERT_INVALID_GATEWAY_URL, ProcessingActivity.this);
        } else {
            if (gateway.endsWith("/ezwsrest")) {
                gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
            }
            gateway += AUTHORIZATION_URL;

            String encData = CertUtil.encryptData(this, authData);
            String payload = "enc{" + encData + "," + CertUtil.getEncKey() + "}";

            // Forcing PROCESS_AUTHORIZATION_TX makes didFinishLoadData read the reply as an
            // authorization result. This holds even when the call is the second step of a pull.
            processingAction = PROCESS_AUTHORIZATION_TX;
            HttpPostTask httpTask = new HttpPostTask(ProcessingActivity.this);
            httpTask.setPostType(1);
            httpTask.execute(gateway, payload);
        }
    }

    /**
     * Returns ANDROID_ID, or a fixed fallback string when the platform gives null or empty. The
     * hashed form is the SHA-256 of its bytes in Base64 and serves as, or ends, every device
     * password for resurrect and persist here. The plain form is the 'did' sent at registration.
     */
    private String getDuid(boolean isHashed) {
        String duid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (duid == null || duid.length() == 0) {
            duid = "default:android:emulator:id";
        }
        if (isHashed) {
            duid = makeHash(duid.getBytes());
        }
        return duid;
    }

    /**
     * Feeds ANDROID_ID plus the current time in milliseconds to UPCA. It retries with a fresh time
     * until a serial comes back, and each SDK exception is printed and retried. A null ANDROID_ID
     * is concatenated as the text null.
     */
    private String generateSerialNumber() {
        String sn = null;
        String strAndoridID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        do {
            long millisecs = System.currentTimeMillis();
            String tempStr = strAndoridID + millisecs;
            byte[] uid = tempStr.getBytes();
            try {
                sn = UPCA.generateSerialNumber(uid);
            } catch (BadParameterException e) {
                e.printStackTrace();
            } catch (LogicalException e) {
                e.printStackTrace();
            }
        } while (sn == null);

        return sn;
    }

    /**
     * Hashes the bytes with SHA-256 and returns the digest as Base64 text. Example: the 32-byte
     * digest gives 44 characters, the last being one padding '='.
     */
    private String makeHash(byte[] baseBytes) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        byte[] digest = md.digest(baseBytes);
        return new String(Base64.encode(digest));
    }

    /**
     * Handles every successful HTTP reply. It reads the return code, maps known negative codes to
     * a status message, then branches on postType and processingAction. A pull-detail reply is
     * signed and posted, or passed to AuthorizationActivity. An activation reply saves
     * tempAccount2, and an authorization reply animates away to ResultActivity. Any exception,
     * such as a non-numeric code or bad JSON, drops the pending accounts and shows the response
     * error.
     */
    @Override
    public void didFinishLoadData(String result, int httpStatusCode, int postType) {
        // A result starting with 'socket timeout' returns at once, with no alert from this method.
        if (result.startsWith("socket timeout")) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(result);
            String returnCode = "";
            String returnMsg = "";
            // During a pull, processingAction is still PROCESS_AUTHORIZATION_PULL, so the code
            // comes from 'rc'.
            if (processingAction == PROCESS_AUTHORIZATION_LOGIN || processingAction == PROCESS_AUTHORIZATION_TX
                    || processingAction == PROCESS_AUTHORIZATION_PULL) {
                returnCode = jsonObj.getString("rc");
            } else if (processingAction == PROCESS_ACTIVATION) {
                returnCode = jsonObj.getString("returnCode");
                returnMsg = jsonObj.getString("returnMessage");
            }

            if (returnCode == null || returnCode.length() == 0) {
                showAlert(ALERT_SERVER_RESPONSE_ERROR, 0, ProcessingActivity.this);
            } else {
                // parseInt throws on a non-numeric code, which lands in the catch below. Example:
                // rc '-7' gives status 'Invalid OTP.'. Codes 0 and unlisted codes leave the status
                // empty.
                int retCode = Integer.parseInt(returnCode);
                String status = "";

                // Authorization
                switch (retCode) {
                    case 0:
                        break;
                    case -1:
                        status = "System error.";
                        break;
                    case -2:
                        status = "Bad parameter.";
                        break;
                    case -5:
                        status = "Invalid token state, token is not active.";
                        break;
                    case -7:
                        status = "Invalid OTP.";
                        break;
                    case -18:
                        status = "Token is locked.";
                        break;
                    case -20:
                        status = "Invalid group is not found.";
                        break;
                    case -21:
                        status = "External server communication failed.";
                        break;
                    case -22:
                        status = "External authorization failed.";
                        break;
                    case -47:
                        status = "Invalid group state is not enabled.";
                        break;
                    case -104:
                        status = "Transaction not found.";
                        break;
                    case -105:
                        status = "Transaction data corrupted.";
                        break;
                    case -180:
                        status = "Token will be locked next failure attempt.";
                        break;
                }

                // Only the pull-detail request in parseTxPullString uses postType 0.
                if (postType == 0) {
                    if (isFromPINActivity) {
                        if (auth_action_type != 3 && auth_action_type != -1) {
                            // Actions 1 and 2 sign the detail with that status and post it at once
                            // through processAuthData. That call switches processingAction, so
                            // this reply and later ones are read as authorization results.
                            if (auth_action_type == 1 || auth_action_type == 2) {
                                prepSigOtpTree(result);
                                if (sigOtpTree != null && sigOtpTree.size() > 0) {
                                    String uid = jsonObj.getString("uid");
                                    String gid = jsonObj.getString("gid");
                                    String data = processTx(uid, gid, auth_action_type);
                                    processAuthData(data);
                                }
                            }
                        } else {
                            // Action 3 or a missing action signs both outcomes now and lets
                            // AuthorizationActivity choose between them.
                            String uid = jsonObj.getString("uid");
                            String gid = jsonObj.getString("gid");
                            goAuthorizationScreenWithOTPs(result, uid, gid);
                        }
                    } else {
                        goAuthorizationScreen(result);
                    }
                }

                // Unless processAuthData above has just switched processingAction, a pull reply
                // matches neither branch below.
                if (processingAction == PROCESS_ACTIVATION) {
                    final EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
                    if (retCode < 0) {
                        showAlert(ALERT_SERVER_GENERAL_ERROR, retCode, ProcessingActivity.this);
                    } else {
                        // Saving runs off the UI thread. A false from addEzAccount is treated as
                        // an existing account, and tempAccount2 is dropped.
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                if (instance.addEzAccount(tempAccount2)) {
                                    return true;
                                } else {
                                    accountExists = true;
                                    tempAccount2 = null;
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean isAdded) {
                                if (isAdded) {
                                    // Offline-activated accounts pass a null service name to the
                                    // next screen. Online ones pass the QR's gnm value.
                                    showPostActivateDialog(tempAccount2.isOfflineActivated() ? null : tempAccount2.getServiceName());
                                } else {
                                    showAlert(ALERT_ACCOUNT_EXISTS_ERROR, ProcessingActivity.this);
                                }
                            }
                        }.execute();
                    }
                } else if (processingAction == PROCESS_AUTHORIZATION_LOGIN || processingAction == PROCESS_AUTHORIZATION_TX) {
                    String authStatus = "";
                    // authStatus is read only when the raw text contains that word.
                    // Integer.MIN_VALUE marks it as absent, and an empty value also counts as
                    // absent.
                    if (result.indexOf("authStatus") > -1)
                        authStatus = jsonObj.getString("authStatus");

                    int authStat = Integer.MIN_VALUE;
                    if (authStatus != null && authStatus.length() > 0) {
                        authStat = Integer.parseInt(authStatus);
                    }
                    if (retCode < 0) {
                        showAlert(ALERT_SERVER_GENERAL_ERROR, retCode, ProcessingActivity.this);
                    } else {
                        final Intent intent = new Intent(this, ResultActivity.class);
                        intent.putExtra("returnCode", retCode);
                        // Shrinks the loader toward its centre over 300 ms. ResultActivity starts
                        // and this screen finishes only when the shrink ends. If imgcontainer is
                        // missing, no animation runs and nothing starts.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(300);
                        scaleAnimation.setFillAfter(true);

                        final FrameLayout imgContainer = (FrameLayout) findViewById(R.id.imgcontainer);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                mainFrameLayout.setVisibility(View.INVISIBLE);
                                imgContainer.setVisibility(View.GONE);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(0, 0);

                            }

                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // From the PIN screen, the action type goes out as authStatus. Otherwise
                        // the server's authStatus is used, or the intent's txStatus when the reply
                        // has none. These extras are added before the animation starts, so they
                        // are in place when the listener fires.
                        if (isFromPINActivity) {
                            intent.putExtra("authStatus", auth_action_type);
                        } else {
                            if (authStat != Integer.MIN_VALUE) {
                                intent.putExtra("authStatus", authStat);
                            } else {
                                intent.putExtra("authStatus", txStatus);
                            }
                        }
                        // A status message is attached only for non-zero codes. A positive code
                        // gets an empty message.
                        if (retCode != 0) {
                            intent.putExtra("status_msg", status);
                        }
                        if (imgContainer != null) {
                            imgContainer.startAnimation(scaleAnimation);
                        }
                    }
                }
            }

        } catch (Exception e) {
            tempAccount = null;
            tempAccount2 = null;
            showAlert(ALERT_SERVER_RESPONSE_ERROR, 0, ProcessingActivity.this);
        }
    }


    /**
     * Hands the raw detail reply to AuthorizationActivity under 'com.parse.Data' with isFromScan
     * true, then finishes this screen with a slide.
     */
    private void goAuthorizationScreen(String result) {
        Intent intent = new Intent(this, AuthorizationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.parse.Data", result);
        bundle.putBoolean("isFromScan", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }


    /**
     * Builds the signing tree from the reply and signs it twice, with status 1 and with status 2,
     * before the user decides. pinHash is cleared afterwards. If the tree is null or empty, msg1
     * and msg2 stay null and AuthorizationActivity gets only the raw reply.
     */
    private void goAuthorizationScreenWithOTPs(String result, String uid, String gid) {
        String msg1 = null;
        String msg2 = null;
        prepSigOtpTree(result);
        if (sigOtpTree != null && sigOtpTree.size() > 0) {
            msg1 = processTx(uid, gid, 1);
            msg2 = processTx(uid, gid, 2);
            pinHash=null;
        }
        Intent intent = new Intent(this, AuthorizationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.parse.Data", result);
        bundle.putBoolean("isFromScan", false);
        bundle.putString("msg1", msg1);
        bundle.putString("msg2", msg2);
        intent.putExtras(bundle);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drops any pending account first. A timeout or a status of 0 then shows the response error,
     * and any other status shows the HTTP error with that code.
     */
    @Override
    public void didFailLoadData(String result, int httpStatusCode, int postType) {
        tempAccount = null;
        tempAccount2 = null;
        System.out.println("++++++++++++++++++didFailLoadData: result: " + result);
        if (result != null && result.startsWith("socket timeout")) {
            showAlert(ALERT_SERVER_RESPONSE_ERROR, 0, ProcessingActivity.this);
        } else {
            if (httpStatusCode == 0)
                showAlert(ALERT_SERVER_RESPONSE_ERROR, 0, ProcessingActivity.this);
            else
                showAlert(ALERT_HTTP_GENERAL_ERROR, httpStatusCode, ProcessingActivity.this);
        }

    }

    /**
     * Goes to HomeActivity without the splash only when biometric auth is enabled. Otherwise it
     * does nothing.
     */
    private void showBioSetupAlert() {
        boolean isBio = AppData.getInstance(this).isBioAuthEnabled();
        if (isBio) {
            final Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.putExtra("showSplash", false);
            startActivity(homeIntent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);

        }
    }

    /**
     * For request 10001, an OK result enables biometric auth unless 'skipped' is set, and a cancel
     * shows a toast. For every request code it then opens HomeActivity flagged as just activated
     * and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        if (requestCode == 10001) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    boolean skipped = false;
                    if (data != null) {
                        skipped = data.getBooleanExtra("skipped", false);
                    }
                    if (skipped) {
                        AppData.getInstance(this).setBioAuthEnabled(false);
                    } else {
                        AppData.getInstance(this).setBioAuthEnabled(true);
                    }
                    break;

                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Failed to add your profile.", Toast.LENGTH_LONG).show();
                    break;
            }
        }

        Intent homeIntent = new Intent(this, HomeActivity.class);
        homeIntent.putExtra("justFinishedActivation", true);
        homeIntent.putExtra("showSplash", false);
        startActivity(homeIntent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);

    }

    /**
     * Records the finished activation in preferences, then marks the app activated in the
     * background if it was not already. It then opens HomeActivity with the service name and
     * gateway. commit writes the flag synchronously, before the task starts.
     */
    private void showPostActivateDialog(final String serviceName) {

        SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
        prefs.edit().putBoolean("justFinishedActivation", true).commit();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // Returns the flag as it stood before this call, so the first activation sees
                // false.
                boolean res = AppData.getInstance(ProcessingActivity.this).isAppActivated();
                if (!res) {
                    //Set App Activated to true only on the first service activation.
                    AppData.getInstance(ProcessingActivity.this).setAppActivated(true);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Boolean appActivated) {
                System.out.println(">>App activated? " + appActivated + " serviceName, " + serviceName);
                Intent intent = null;

                if (!appActivated) {
                    intent = new Intent(ProcessingActivity.this, HomeActivity.class);
                    intent.putExtra("justFinishedActivation", true);
                    intent.putExtra("serviceName", serviceName);
                    intent.putExtra("showSplash", false);
                    intent.putExtra("gatewayURL", gatewayURL);
                } else {
                    intent = new Intent(ProcessingActivity.this, HomeActivity.class);
                    intent.putExtra("justFinishedActivation", true);
                    intent.putExtra("serviceName", serviceName);
                    intent.putExtra("showSplash", false);
                    intent.putExtra("gatewayURL", gatewayURL);
                }
                // The pending accounts are dropped here because the account is already saved.
                tempAccount = null;
                tempAccount2 = null;
                if (intent != null) {
                    // When firstTimeSetup is set, the home screen starts for result 10004 and this
                    // screen stays open. Otherwise this screen finishes.
                    if (firstTimeSetup) {
                        System.out.println(">>starting activity for result");
                        startActivityForResult(intent, 10004);
                    } else {
                        System.out.println(">>starting activity..");
                        startActivity(intent);
                        finish();
                    }
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            }
        }.execute();
    }


    /**
     * Parses the pull-detail reply and stores uid, gid, txref and the remember keys. It then
     * builds sigOtpTree from the 'msg' object in the order its keys occur in the raw text.
     * JSONObject.keys() does not promise input order, so each key's position is found by searching
     * the raw reply for the quoted name. On a JSON error, the tree becomes null and an alert is
     * shown.
     */
    private void prepSigOtpTree(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int numOfKeys = json.length();
            String returnCode = json.getString("rc");
            uid = json.getString("uid");
            gid = json.getString("gid");
            txref = json.getString("ref");
            String msg = json.getString("msg");
            // The 'f' block is optional. If it or a field is missing, bioAuthType becomes 0,
            // though remember keys read before the failure stay set.
            try {
                JSONObject fObj = json.getJSONObject("f");
                JSONArray rArray = fObj.getJSONArray("txRKey");
                rememberObjs = new String[rArray.length()];
                for (int i = 0; i < rArray.length(); i++)
                    rememberObjs[i] = rArray.getString(i);

                bioAuthType = fObj.getInt("txUBio");
            } catch (JSONException ex) {
                bioAuthType = 0;
            }

            // json.length() counts the top-level keys, and msg must also be non-empty.
            if ((numOfKeys > 0) && (uid != null) && (gid != null) && (msg != null && msg.length() > 0)) {
                EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                // Only the EzAccount2 store is checked here, using the lower-cased uid.
                EzAccount2 account = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
                if (account == null) {
                    showAlert(ALERT_UNABLE_TO_PROCESS_TX, ProcessingActivity.this);
                } else {

                    JSONObject jsonMsg = new JSONObject(msg);
                    sigOtpTree = new LinkedHashMap<String, String>();

                    Iterator<?> itr = jsonMsg.keys();

                    while (itr.hasNext()) {
                        String jsonKey = (String) itr.next();
                        if (!jsonKey.equals("push_hash") && !jsonKey.equals("alert") && !jsonKey.equals("action"))
                            sigOtpTree.put(jsonKey, jsonMsg.getString(jsonKey));

                    }

                    Collection<String> values = sigOtpTree.values();
                    String[] arrValues = values.toArray(new String[0]);

                    JSONObject resultJson = new JSONObject(result);
                    JSONObject msgObj = resultJson.getJSONObject("msg");
                    String msgStr = msgObj.toString().trim();
                    TreeMap<Integer, String> map = new TreeMap<Integer, String>();

                    msgStr.replace("\\/", "/");

                    Iterator<?> keys = msgObj.keys();

                    // order the keys by their position in the raw response
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Example: if the raw text holds "msg":{"amount":"5","payee":"X"},
                        // amount's quoted name occurs first and sorts first. The search covers the
                        // whole reply, so a key whose quoted name also appears earlier at top
                        // level takes that earlier position.
                        int keyIndex = result.indexOf("\"" + key + "\"");
                        map.put(keyIndex, key);
                    }

                    SortedSet<Integer> orderedMapKeys = (SortedSet<Integer>) map.keySet();

                    sigOtpTree = new LinkedHashMap<String, String>();

                    for (Integer k : orderedMapKeys) {
                        String orderedKey = map.get(k);
                        String orderedValue = msgObj.getString(orderedKey);
                        // push_hash, alert and action are left out of the signed values, in both
                        // tree builds.
                        if (!orderedKey.equals("push_hash") && !orderedKey.equals("alert") && !orderedKey.equals("action"))
                            sigOtpTree.put(orderedKey, orderedValue);
                    }


                }
            }
        } catch (JSONException e) {
            sigOtpTree = null;
            e.printStackTrace();
            showAlert(ALERT_UNABLE_TO_PROCESS_TX, ProcessingActivity.this);
        }
    }

    /**
     * Signs the sigOtpTree values with the stored device for uid and gid, then persists and saves
     * the device again. It returns approval JSON with the signature, txref and the given status.
     * It returns null on an exception, or after an alert when no account matches.
     */
    private String processTx(String uid, String gid, int txStatus) {
        String sigOtp = null;

        EzAccountManager mgrInstance = EzAccountManager.getInstance(this);
        if (mgrInstance.isEzAccount2Flag()) {
            EzAccount2 account = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                byte[] accountDeviceBytes = account.getAccountDevice();
                Device device = new Device();
                try {
                    String suiteString = account.getSuiteString();
                    byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
                    if (decBytes == null) {
                        decBytes = accountDeviceBytes;
                    }

                    boolean resurrected = false;
                    try {
                        // EzAccount2 devices use pinHash plus the hashed Android ID as the
                        // password. The legacy branch uses the hashed Android ID only.
                        device.resurrect(decBytes, pinHash + getDuid(true), suiteString);
                        resurrected = true;
                    } catch (Exception ex) {
                        System.out.println(">>exception in resurrect...");
                    }
                    System.out.println(">> resurrected = " + resurrected);
                    if (!resurrected) {
                        device.resurrect(accountDeviceBytes, pinHash + getDuid(true), suiteString);
                    }
                    // prepSigOtpTree must have filled sigOtpTree first. Its values are taken in
                    // insertion order.
                    Collection<String> values = sigOtpTree.values();
                    String[] arrValues = values.toArray(new String[0]);
                    String bioHash;
                    try {
                        bioHash = AppData.getInstance(this).getUserBioHash();
                        if (bioHash == null)
                            bioHash = "";
                    } catch (Exception ex) {
                        bioHash = "";
                    }

                    String[] copyArrValues;
                    // Example: three fields and no bio hash give a three-element input. A stored
                    // bio hash is appended as a fourth.
                    if (bioHash.equals("")) {
                        copyArrValues = new String[arrValues.length];
                        System.arraycopy(arrValues, 0, copyArrValues, 0, arrValues.length);
                    } else {
                        copyArrValues = new String[arrValues.length + 1];
                        System.arraycopy(arrValues, 0, copyArrValues, 0, arrValues.length);
                        copyArrValues[copyArrValues.length - 1] = bioHash;
                    }

                    sigOtp = device.generateSIGOTP(copyArrValues);
                    accountDeviceBytes = device.persist(pinHash + getDuid(true));
                    accountDeviceBytes = encryptWithDeviceKey(accountDeviceBytes);
                    account.setAccountDevice(accountDeviceBytes);
                    mgrInstance.updateAccount(account);

                    sigOtp = "{actionby:'" + account.getUID() + "',txcomment:\"\",alsid:\"\",otp:'" + sigOtp + "',txref:'" + txref + "',txstat:'" + txStatus + "'}";

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    sigOtp = null;

                } catch (AlgorithmNotSupportedException e) {
                    e.printStackTrace();
                    sigOtp = null;
                } catch (SystemErrorException e) {
                    e.printStackTrace();
                    sigOtp = null;
                } catch (BadParameterException e) {
                    e.printStackTrace();
                    sigOtp = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    sigOtp = null;
                }

            } else {
                showAlert(ALERT_UNABLE_TO_PROCESS_TX, ProcessingActivity.this);
            }
        } else {
            EzAccount account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
            if (account != null) {
                byte[] accountDeviceBytes = account.getAccountDevice();
                Device device = new Device();
                try {
                    String suiteString = account.getSuiteString();
                    byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
                    if (decBytes == null) {
                        decBytes = accountDeviceBytes;
                    }

                    boolean resurrected = false;
                    try {
                        device.resurrect(decBytes, getDuid(true), suiteString);
                        resurrected = true;
                    } catch (Exception ex) {
                        System.out.println(">>exception in resurrect...");
                    }
                    System.out.println(">> resurrected = " + resurrected);
                    if (!resurrected) {
                        device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                    }
                    Collection<String> values = sigOtpTree.values();
                    String[] arrValues = values.toArray(new String[0]);

                    // The legacy branch always adds a last slot, holding an empty string when
                    // there is no bio hash. Three fields therefore always give four inputs.
                    String[] copyArrValues = new String[arrValues.length + 1];
                    System.arraycopy(arrValues, 0, copyArrValues, 0, arrValues.length);
                    String bioHash;
                    try {
                        bioHash = AppData.getInstance(this).getUserBioHash();
                        if (bioHash == null)
                            bioHash = "";
                    } catch (Exception ex) {
                        bioHash = "";
                    }

                    copyArrValues[copyArrValues.length - 1] = bioHash;

                    sigOtp = device.generateSIGOTP(copyArrValues);
                    accountDeviceBytes = device.persist(getDuid(true));
                    accountDeviceBytes = encryptWithDeviceKey(accountDeviceBytes);
                    account.setAccountDevice(accountDeviceBytes);
                    mgrInstance.updateAccount(account);

                    sigOtp = "{actionby:'" + account.getUID() + "',txcomment:\"\",alsid:\"\",otp:'" + sigOtp + "',txref:'" + txref + "',txstat:'" + txStatus + "'}";

                } catch (IOException ioe) {
                    sigOtp = null;
                } catch (AlgorithmNotSupportedException e) {
                    e.printStackTrace();
                    sigOtp = null;
                } catch (SystemErrorException e) {
                    e.printStackTrace();
                    sigOtp = null;
                } catch (BadParameterException e) {
                    e.printStackTrace();
                    sigOtp = null;
                }

            } else {
                showAlert(ALERT_UNABLE_TO_PROCESS_TX, ProcessingActivity.this);
            }
        }
        return sigOtp;
    }

    /**
     * Base64-decodes the 'storageLocker' preference. It decrypts the result with the RSA private
     * key kept in the Android KeyStore under the alias from R.string.alias, and returns the UTF-8
     * text. It returns null when the preference is absent or any step throws.
     */
    private String getPD() {
        String pdStr = null;
        String pdResult = null;
        SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
        pdStr = prefs.getString("storageLocker", null);

        if (pdStr != null) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                byte[] encrypted = android.util.Base64.decode(pdStr, android.util.Base64.DEFAULT);
                String storageLocker = getResources().getString(R.string.alias);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(storageLocker, null);
                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), output);
                ArrayList<Byte> values = new ArrayList<Byte>();
                // The decrypted length is not known ahead, so the stream is read one byte at a
                // time until -1. The bytes are then copied into an array.
                while (true) {
                    int nextByte = 0;
                    nextByte = cipherInputStream.read();
                    if (nextByte != -1)
                        values.add(Byte.valueOf((byte) nextByte));
                    else
                        break;
                }
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }

                pdResult = new String(bytes, "UTF-8");

            } catch (Exception ex) {
                System.out.println("===========> exception in getPD() " + ex.getMessage());
                ex.printStackTrace();
                pdResult = null;
            }
        }

        return pdResult;
    }

    /**
     * Slides the processing layout out to the left. The confirm layout is swapped in as soon as
     * the slide starts, not when it ends.
     */
    private void showRegistrationScreen(final String sn) {
        System.out.println(">>showRegistrationScreen enters");

        Animation animSlideOutLeft = AnimationUtils.loadAnimation(ProcessingActivity.this, R.anim.left_out);
        animSlideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                changeContentLayoutToRegConfirm(sn);
            }

            public void onAnimationEnd(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }
        });
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootView);
        rootLayout.startAnimation(animSlideOutLeft);
    }

    /**
     * Stops the loader's pending callbacks first, because they look up ring views of the
     * processing layout that setContentView is about to replace.
     */
    private void changeContentLayoutToRegConfirm(final String sn) {

        if (animationHandlerOuter != null)
            animationHandlerOuter.removeCallbacks(ringAnimationRunnable);

        if (animationHandlerInner != null)
            animationHandlerInner.removeCallbacks(restartAnimationRunnable);

        System.out.println(">>changeContentLayoutToRegConfirm enters");
        Animation inRight = AnimationUtils.loadAnimation(this, R.anim.right_in);
        // On API 19 and below, once the slide-in ends, the status bar background gets a bottom
        // margin of twice its height.
        if (Build.VERSION.SDK_INT <= 19) {
            inRight.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.statusBarBackground).getLayoutParams();
                    lp.bottomMargin = (2 * lp.height);
                    findViewById(R.id.statusBarBackground).setLayoutParams(lp);

                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        setContentView(R.layout.regconfirm_layout);

        FrameLayout rootFrame = (FrameLayout) findViewById(R.id.rootView);
        rootFrame.setVisibility(View.VISIBLE);
        rootFrame.startAnimation(inRight);
        isShowingRegScreenContent = true;
        ((TextView) findViewById(R.id.confirm_header)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.confirm_txt)).setTypeface(mCodaTypeface);

        ((TextView) findViewById(R.id.snLbl)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.snTxt)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.snTxt)).setText(sn);

        ((TextView) findViewById(R.id.regLbl)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.regTxt)).setTypeface(mCodaTypeface);
        ((TextView) findViewById(R.id.regTxt)).setText(regCode);

        // OK asks to confirm registration (type 1), and Cancel asks to cancel activation (type 2).
        // Both go through the same dialog.
        Button okBtn = (Button) findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRegConfirmDialog(1);
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRegConfirmDialog(2);
            }
        });

    }

    Dialog builder;

    // type 1 confirms the registration, any other value cancels the activation
    private void showRegConfirmDialog(final int type) {
        // A local dialog is used, and it cannot be dismissed by back or an outside touch. No only
        // closes it.
        final Dialog builder = new Dialog(this, R.style.MyDialogTheme);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View container;
        container = inflater.inflate(R.layout.dlog_generic, null);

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
        titleTxt.setText(type == 1 ? R.string.alert_confirm_self_service_title : R.string.alert_confirm_cancel_activation_title);
        msgTxt.setText(type == 1 ? R.string.alert_confirm_self_service_msg : R.string.alert_confirm_cancel_activation_msg);
        msgTxt.setGravity(Gravity.CENTER);
        btnNegative.setText(R.string.btn_no);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.cancel();
            }
        });
        btnPositive.setText(R.string.btn_yes);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (builder != null)
                    builder.cancel();

                // Yes saves the pending token for type 1. Any other type returns home without the
                // activation flag, leaving tempAccount2 unsaved.
                if (type == 1) {
                    System.out.println(">> saving offline token to device...");
                    addOfflineActivatedToken();
                } else {
                    System.out.println(">> going home");
                    goHome(false, "");
                }

            }
        });
        builder.show();
    }

    /**
     * Shows the saving overlay if the current layout has one, then adds tempAccount2 on the
     * thread-pool executor. False shows the account-exists alert. True continues to
     * showPostActivateDialog with no service name.
     */
    private void addOfflineActivatedToken() {

        LinearLayout savingDialog = (LinearLayout) findViewById(R.id.savingDialog);
        if (savingDialog != null)
            savingDialog.setVisibility(View.VISIBLE);
        final EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return instance.addEzAccount(tempAccount2);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    showAlert(ALERT_ACCOUNT_EXISTS_ERROR, ProcessingActivity.this);
                } else {
                    showPostActivateDialog(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    // using intent service for saving token to device
    private void addOfflineActivatedTokenUsingIntentService() {
        // The pending account reaches the service through a static field set before startService.
        // The result comes back as a BROADCAST_NAME broadcast to the receiver registered here.
        findViewById(R.id.savingDialog).setVisibility(View.VISIBLE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean savingResult = intent.getBooleanExtra("added", false);
                handleBroadcastResult(savingResult);
            }
        };

        registerReceiver(receiver, new IntentFilter(BROADCAST_NAME));
        Intent tempIntent = new Intent(this, OfflineTokenSavingIntentService.class);
        OfflineTokenSavingIntentService.setTempAccount2(tempAccount2);
        startService(tempIntent);
    }

    private BroadcastReceiver receiver;

    /**
     * The receiver is unregistered before acting, so it answers one save only. False shows the
     * account-exists alert.
     */
    private void handleBroadcastResult(boolean isAdded) {
        unregisterReceiver(receiver);
        if (!isAdded) {
            showAlert(ALERT_ACCOUNT_EXISTS_ERROR, ProcessingActivity.this);
        } else {
            showPostActivateDialog(null);
        }
    }

    /**
     * Adds the handed-over account on the IntentService worker thread and broadcasts the boolean
     * result under 'added'.
     */
    public static class OfflineTokenSavingIntentService extends IntentService {
        /**
         * Static so the activity can set it before startService. It must be set again before each
         * start.
         */
        private static EzAccount2 tempAccount2;

        public static void setTempAccount2(EzAccount2 tempAccount) {
            tempAccount2 = tempAccount;
        }

        public OfflineTokenSavingIntentService() {
            super("OfflineTokenSavingIntentService");
        }

        @Override
        protected void onHandleIntent(Intent workIntent) {
            final EzAccountManager instance = EzAccountManager.getInstance(getApplicationContext());
            boolean isAdded = instance.addEzAccount(tempAccount2);
            Intent intent = new Intent(BROADCAST_NAME);
            intent.putExtra("added", isAdded);
            sendBroadcast(intent);
        }
    }


    /**
     * Back has an effect only on the registration-confirm screen, where it asks to cancel
     * activation.
     */
    @Override
    public void onBackPressed() {
        if (isShowingRegScreenContent) {
            showRegConfirmDialog(2);
        }
    }

    /**
     * Opens HomeActivity without the splash, passing the given activation flag and service name,
     * and finishes this screen.
     */
    private void goHome(boolean justActivationVal, String serviceNameVal) {
        Intent homeIntent = new Intent(ProcessingActivity.this, HomeActivity.class);
        homeIntent.putExtra("justFinishedActivation", justActivationVal);
        homeIntent.putExtra("serviceName", serviceNameVal);
        homeIntent.putExtra("showSplash", false);
        startActivity(homeIntent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Accepts an otpauth URI, plain or Base64-encoded, and checks it. From its parameters it
     * builds an SDK suite string and an OATH device, and keeps the result in tempAccount2. A
     * failed check throws with a message, which the caller turns into the activation error.
     */
    private boolean activateOAuthToken(String base64OAuthTokenString) throws Exception {
        byte[] decoded = null;
        String tokenString = null;
        try {
            // A plain URI may fail to decode as Base64 or yield nothing, and its text is then used
            // as it is. Other input that will not decode throws.
            decoded = android.util.Base64.decode(base64OAuthTokenString, android.util.Base64.DEFAULT);
        } catch (Exception ex) {
            if (!base64OAuthTokenString.startsWith("otpauth://")) {
                throw new Exception("Error decoding token string " + ex.getMessage());
            } else
                tokenString = base64OAuthTokenString;
        }

        if (decoded == null) {
            if (!base64OAuthTokenString.startsWith("otpauth://")) {
                throw new Exception("Error Invalid input. Unable to decode token string");
            } else
                tokenString = base64OAuthTokenString;
        } else {
            if (decoded != null && decoded.length > 0) {
                try {
                    tokenString = new String(decoded, "UTF-8");
                } catch (UnsupportedEncodingException use) {
                    throw new Exception("Error decoding token string " + use.getMessage());
                }
            }
        }

        byte[] abRawSecret = null; //20 bytes or 32 bytes
        String issuer = null;
        int otpLen = 6; //6 or 8
        long counter = 0;
        int otpDisplayPeriod = 30; //30 or more seconds
        String algo = null; //SHA1 or SHA256

        if (!tokenString.startsWith("otpauth://")) {
            throw new Exception("Invalid token string URI, token string URI MUST start with otpauth://");
        }


        if (tokenString.indexOf('?') == -1) {
            throw new Exception("Invalid token string URI, token string URI MUST have token properties");
        }

        boolean isTOTP = false, isHOTP = false;

        // The type comes from //totp/ or //hotp/ in the URI, and exactly one of them must occur.
        if (tokenString.indexOf("//totp/") > -1) isTOTP = true;
        if (tokenString.indexOf("//hotp/") > -1) isHOTP = true;

        if (!isTOTP && !isHOTP) {
            throw new Exception("Invalid token string URI, token string URI MUST be either TOTP (time based) or HOTP (event based).");
        }
        if (isTOTP && isHOTP) {
            throw new Exception("Invalid token string URI, token string URI CANNOT be both TOTP (time based) and HOTP (event based).");
        }

        String properties = tokenString.substring(tokenString.indexOf('?') + 1);

        String[] tokenProps = properties.split("&");
        if ((tokenProps == null) || (tokenProps.length == 0)) {
            throw new Exception("Invalid token string URI, no token properties found.");
        }

        // These presence checks search the whole URI text. The values themselves are read and
        // validated in the loop below.
        if (tokenString.indexOf("issuer") == -1) {
            throw new Exception("Invalid token string URI, token 'issuer' property not found.");
        }

        if (tokenString.indexOf("secret") == -1) {
            throw new Exception("Invalid token string URI, token 'secret' property not found.");
        }

        if (tokenString.indexOf("digits") == -1) {
            throw new Exception("Invalid token string URI, token 'digits' property not found.");
        }

        if (isHOTP && tokenString.indexOf("counter") == -1) {
            throw new Exception("Invalid token string URI, token 'counter' property not found.");
        }

        if (isTOTP && tokenString.indexOf("period") == -1) {
            throw new Exception("Invalid token string URI, token 'period' property not found.");
        }

        if (tokenString.indexOf("algorithm") == -1) {
            throw new Exception("Invalid token string URI, token 'algorithm' property not found.");
        }

        // The label is the path after the last '/' before '?'. With an issuer:name label, the part
        // after the first colon becomes the uid. Example: a label of Svc:user1 gives uid user1.
        String temp = tokenString.substring(0, tokenString.indexOf('?'));
        String uid = temp.substring(temp.lastIndexOf('/') + 1);
        String[] uidTokens = uid.split(":");
        if ((uidTokens != null) && (uidTokens.length > 1)) uid = uidTokens[1];

        for (int i = 0; i < tokenProps.length; i++) {
            String tokenProp = tokenProps[i];
            if (tokenProp.startsWith("secret=")) {
                // The Base32 secret must decode to 20 or 32 bytes.
                abRawSecret = Base32String.decode(tokenProp.substring("secret=".length()));
                if ((abRawSecret.length != 20) && (abRawSecret.length != 32)) {
                    throw new Exception("Invalid token secret, token secret MUST be either 20 or 32 bytes.");
                }
            } else if (tokenProp.startsWith("issuer=")) {
                issuer = URLDecoder.decode(tokenProp.substring("issuer=".length()), "UTF-8");
            } else if (tokenProp.startsWith("digits=")) {
                otpLen = Integer.parseInt(tokenProp.substring("digits=".length()));
                if ((otpLen != 6) && (otpLen != 8)) {
                    throw new Exception("Invalid token digits, token digits MUST be 6 or 8.");
                }
            } else if (tokenProp.startsWith("counter=")) {
                // A counter of 0 or less is rejected for HOTP and reset to 0 for TOTP.
                counter = Long.parseLong(tokenProp.substring("counter=".length()));
                if (counter <= 0) {
                    if (isHOTP) {
                        throw new Exception("Invalid token counter, token counter MUST be greater than 0");
                    } else {
                        counter = 0; //reset counter
                    }
                }
            } else if (tokenProp.startsWith("period")) {
                // The value is read after 'period=', and anything below 30 seconds is rejected.
                otpDisplayPeriod = Integer.parseInt(tokenProp.substring("period=".length()));
                if ((otpDisplayPeriod < 30)) {
                    throw new Exception("Invalid token period, token period MUST be at least 30 (seconds)");
                }
            } else if (tokenProp.startsWith("algorithm=")) {
                algo = tokenProp.substring("algorithm=".length());
                if ((!algo.equals("SHA1")) && (!algo.equals("SHA256"))) {
                    throw new Exception("Invalid token algorithm, token algorithm MUST be either SHA1 or SHA256");
                }
            }
        }

        // algoInt is 1 for SHA1 and 256 for SHA256. It feeds both the suite string and the
        // algorithm name passed to the SDK.
        int algoInt = 1; //1 or 256
        if (algo.equals("SHA1")) algoInt = 1;
        else
            algoInt = 256;

        // Example: TOTP with SHA1, 6 digits and period 30 gives
        // ALGO-TOTP:PIN-1:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:TIMESTEP-30.
        final String suiteString = "ALGO-" + (isHOTP ? "HOTP" : "TOTP") + ":PIN-1:SHA-" + algoInt + ":OTPLEN-" + otpLen + ":MODE-1:ENC-3DES:PBKD-0" + ":TIMESTEP-" + otpDisplayPeriod;

        //generate serial number
        String sn = UPCA.generateSerialNumber(("" + System.currentTimeMillis()).getBytes());

        // The serial comes from the current time alone. Mode 0 is HOTP and 1 is TOTP, and the new
        // device is reset after activation.
        Device device = Device.activateOATHToken(sn, abRawSecret, otpLen, counter, otpDisplayPeriod, isHOTP ? 0 : 1, algoInt == 1 ? "SHA1" : "SHA256");
        if (device == null) {
            showAlert(ALERT_ACTIVATION_ERROR, ProcessingActivity.this);
        } else device.reset();

        byte[] accountDeviceBytes;
        // Persists the same way as createDevice: the keystore value when a PIN is enabled, else
        // the hashed Android ID. The bytes are then wrapped with the device key.
        boolean isPinEnabled = AppData.getInstance(this).isPinEnabled();
        if (isPinEnabled) {
            //Get PD for encrypting and persisting the device
            String pd = getPD();
            accountDeviceBytes = device.persist(pd);
        } else
            accountDeviceBytes = device.persist(getDuid(true));

        accountDeviceBytes = encryptWithDeviceKey(accountDeviceBytes);
        tempAccount2 = new EzAccount2();
        tempAccount2.setAccountDevice(accountDeviceBytes);
        tempAccount2.setAccountSN(sn);
        tempAccount2.setLocations(null);
        // The QR carries no gid, so '-1' is stored, and the issuer becomes the service name.
        tempAccount2.setServiceGID("-1");
        tempAccount2.setUID(uid);
        tempAccount2.setServiceName(issuer);
        tempAccount2.setSuiteString(suiteString);
        tempAccount2.setIsOfflineActivated(activationQRTypeScanned == 1);

        return true;
    }

    private int curImg = 0;
    /**
     * Either 0 or 1, telling which ring view plays next. Each cycle flips it.
     */
    private int currentRing = 0;
    private Animatable currentAnimatable;
    /**
     * The outer handler runs a ring cycle, and the inner one schedules the restart. Both callbacks
     * are removed in onPause and before the confirm screen.
     */
    private Handler animationHandlerOuter;
    private Handler animationHandlerInner;
    private Runnable ringAnimationRunnable;
    private Runnable restartAnimationRunnable;

    /**
     * Creates the handlers and runnables once, then posts a ring cycle at once. Each cycle puts a
     * fresh animated drawable in one ring view and clears the other, then starts it. After
     * ring_loader_anim_duration it calls startAnim again, so the loader loops until its callbacks
     * are removed.
     */
    private void startAnim() {
        final int ring_loader_anim_duration = getResources().getInteger(R.integer.ring_loader_anim_duration);

        if (animationHandlerOuter == null)
            animationHandlerOuter = new Handler();

        if (animationHandlerInner == null)
            animationHandlerInner = new Handler();

        if (restartAnimationRunnable == null)
            restartAnimationRunnable = new Runnable() {
                @Override
                public void run() {
                    startAnim();
                }
            };

        if (ringAnimationRunnable == null)
            ringAnimationRunnable = new Runnable() {
                @Override
                public void run() {

                    if (currentRing == 0) {
                        currentRing = 1;
                        ((ImageView) (findViewById(R.id.refresh2))).setImageDrawable(null);
                        ((ImageView) (findViewById(R.id.refresh2))).setVisibility(View.INVISIBLE);
                        ((ImageView) (findViewById(R.id.refresh1))).setImageDrawable(AnimatedVectorDrawableCompat.create(ProcessingActivity.this, R.drawable.ring_loader_animator));
                        ((ImageView) (findViewById(R.id.refresh1))).setVisibility(View.VISIBLE);
                        currentAnimatable = (Animatable) ((ImageView) (findViewById(R.id.refresh1))).getDrawable();
                    } else if (currentRing == 1) {
                        currentRing = 0;
                        ((ImageView) (findViewById(R.id.refresh2))).setImageDrawable(AnimatedVectorDrawableCompat.create(ProcessingActivity.this, R.drawable.ring_loader_animator2));
                        ((ImageView) (findViewById(R.id.refresh2))).setVisibility(View.VISIBLE);
                        ((ImageView) (findViewById(R.id.refresh1))).setImageDrawable(null);
                        ((ImageView) (findViewById(R.id.refresh1))).setVisibility(View.VISIBLE);
                        currentAnimatable = (Animatable) ((ImageView) (findViewById(R.id.refresh2))).getDrawable();
                    }

                    currentAnimatable.start();

                    animationHandlerInner.postDelayed(restartAnimationRunnable, ring_loader_anim_duration);

                }
            };

        animationHandlerOuter.postDelayed(ringAnimationRunnable, 0);
    }

    /**
     * Removes both pending callbacks, so the loader loop stops while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (animationHandlerOuter != null)
            animationHandlerOuter.removeCallbacks(ringAnimationRunnable);

        if (animationHandlerInner != null)
            animationHandlerInner.removeCallbacks(restartAnimationRunnable);
    }
}
