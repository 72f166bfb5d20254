/*
 * Approves or denies transaction pushes for soft-token accounts. onStartCommand runs integrity
 * checks, loads settings and accounts, unwraps the push text and passes it through
 * locationObtained to parseData or parseData2. Those methods regenerate an OTP from the
 * keystore-encrypted token device and post a pull-details request. didFinishLoadData receives each
 * reply through HttpPostTask.Callback, chosen by postType, and then auto-approves near a saved
 * location, opens an authorization screen or posts an allow/deny notification. Approval runs
 * authButtonPressed, processTx and processAuthData, and that reply becomes a status notification.
 * Fields such as uid, gid, txref and the signature map carry state from one step to the next.
 */
package com.telrinia.ooredoo.android.eztoken.receiver;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.telrinia.ezcodeguard.Stage1;
import com.telrinia.ezcodeguard.Stage2;
import com.telrinia.ezcodeguard.Stage3;
import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.activity.AuthorizationActivity;
import com.telrinia.ooredoo.android.eztoken.activity.HomeActivity;
import com.telrinia.ooredoo.android.eztoken.activity.PinActivity;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.appdata.EzLocation;
import com.telrinia.ooredoo.android.eztoken.httppost.CertUtil;
import com.telrinia.ooredoo.android.eztoken.httppost.HttpPostTask;
import com.telrinia.ooredoo.android.eztoken.location.GPSTracker;
import com.telrinia.rootdetection.SecurityContext;
import com.telrinia.rootdetection.rootdetection.RootDetectionManager;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;

import dexguard.util.DebugDetector;
import dexguard.util.EmulatorDetector;
import dexguard.util.RootDetector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each HttpPostTask built with this service reports back through didFinishLoadData or
 * didFailLoadData, together with the postType set before execute. Type 0 is the pull of
 * transaction details, 1 is the approval post, 2 registers a bio hash and 3 deletes one. The
 * service stops itself on most finishing paths. Each new push overwrites the same instance fields,
 * so the flows here assume one transaction is in progress at a time.
 */
public class EzPushService extends Service implements HttpPostTask.Callback  {
    /**
     * Each path is appended to a gateway base after any trailing "/ezwsrest" has been cut off, so
     * the prefix is not doubled. Registering and deleting a bio hash use the same path.
     * checkBioHash tells the two operations apart only through the datatype entry it puts in the
     * payload and the postType it sets.
     */
    private static final String PULL_DETAIL_URL = "/ezwsrest/rest/engine/auth/tx/secpulldetail";
    private static final String AUTHORIZATION_URL = "/ezwsrest/rest/engine/auth/tx/secapproval";
    private static final String SEND_BIO_HASH_URL = "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
    private static final String DEL_BIO_HASH_URL = "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";

    /**
     * Alert codes understood by showNotificationAlert. Each code selects one message resource. No
     * other code in this class reads these values.
     */
    private static final int ALERT_ALL_GOOD = 0;
    private static final int ALERT_SERVER_GENERAL_ERROR = 5;
    private static final int ALERT_SERVER_RESPONSE_ERROR = 6;
    private static final int ALERT_HTTP_GENERAL_ERROR = 7;
    private static final int ALERT_UNABLE_TO_PROCESS_ERROR = 8;

    /**
     * Holds APPROVE_MSG (1) or REJECT_MSG (2) once authButtonPressed runs, and -1 before that. The
     * approval reply handler shows it again through showNotificationAlert to choose between the
     * allow and deny wording.
     */
    private int approvalType = -1;
    /**
     * Every notification this service posts uses this id, so each new one replaces the one before.
     * The cancelAll calls clear any others.
     */
    public static final int PUSH_NOTIFICATION_ID = 123;
    /**
     * Set only in checkBioHash, to the token's own gateway value before any fallback. The bio-hash
     * reply handlers compare it with each account's gateway to decide which accounts receive the
     * new or cleared hash.
     */
    private String gatewayURL;

    private static LinkedHashMap<String, String> mappingTree;
    /**
     * The last push text handed to a parser, stored statically so getPushMsg can expose it. After
     * a bio-hash register or delete reply, parseData2 runs again on this value.
     */
    private static String pushMsg;
    public static String getPushMsg() {
        return pushMsg;
    }

    private NotificationManager mNotificationManager;
    /**
     * Reset at each start and set by ActionsReceiver before it approves or rejects. launchMainApp
     * reads it to choose between the full notification with action buttons and a plain
     * notification that opens the authorization screen.
     */
    private boolean notificationActionPressed = false;
    /**
     * Taken first from the push payload and later overwritten from the server reply. processTx
     * receives these values through authButtonPressed to find the account.
     */
    private String gid = null;
    private String uid = null;
    private EzAccount account;
    private EzAccount2 account2;

    /**
     * The signature fields of a single transaction, in order. Their values, in that order, become
     * the inputs of generateSIGOTP in processTx, so a change in the ordering changes the
     * signature.
     */
    private LinkedHashMap<String, String> sigOtpTree;
    /**
     * Filled by processMultipleTxns with the signature values of every transaction, in order.
     * processTx uses it when sigOtpTree is null, which processMultipleTxns arranges by clearing
     * sigOtpTree first.
     */
    private ArrayList<String> sigOtpBuffer;
    /**
     * Holds "lat,lon" as locationObtained writes it, or null when no fix was taken. A null value
     * turns off the location-based auto-approval in didFinishLoadData.
     */
    private String geoCoOrdinates = null;
    /**
     * Set to true when the user is within tolerance of a saved location. The account2 branch of
     * processTx then skips the tilt-only gate. It is cleared once the approval is posted, and
     * again after authButtonPressed returns.
     */
    private boolean autoProcess = false;
    /**
     * Measured in metres and compared with measureDistance2. A user 20 m from a saved location is
     * auto-approved; one 30 m away is not.
     */
    private static final double MIN_DISTANCE_CHANGE_TOLERATED = 25;
    private  GPSTracker gps;
    private Location currentUserLocation;
    /**
     * Set for token-registration pushes and for a SERVICE_NOT_AVAILABLE error. launchMainApp and
     * launchPINNotification then only clear the flag and show nothing, so no approval UI appears
     * for these pushes.
     */
    private boolean isRegistrationPush;

    /**
     * Sent as the txstat value in the approval message. authButtonPressed also stores it in
     * approvalType.
     */
    private static final int REJECT_MSG = 2;
    private static final int APPROVE_MSG = 1;

    private boolean locationType;
    private static final boolean IS_NOTIFICATIONS_ACTIONS_ENABLED = true;

    boolean mUpdatesRequested = false;
    private String pushMessage;
    private String txref = "";

    boolean onConnectedCalled = false;
    private ActionsReceiver actionsReceiver;
    /**
     * A random value made once per service instance. It is put on the allow and deny broadcasts,
     * and ActionsReceiver ignores any broadcast that lacks it, so only notifications built by this
     * instance can trigger an approval.
     */
    private final String actionToken = UUID.randomUUID().toString();
    /**
     * Reset to false at each start. When it is true, didFinishLoadData skips the distance check
     * and shows the transaction instead.
     */
    private boolean retryWithGooglePlayServices = false;
    /**
     * Starts true. prepSigOtpTree clears it when the reply's msg field is not a JSON object, and a
     * false value sends the reply to processMultipleTxns.
     */
    private boolean isSingleTxn = true;
    private String txTypeStr;
    /**
     * Handed to every bound client. LocalBinder holds this service weakly.
     */
    private final IBinder ezPushServiceBinder = new LocalBinder<EzPushService>(this);



    /**
     * getService returns the service through a weak reference, so a client that holds the binder
     * longer does not keep the service alive. Once the service has been collected, getService
     * returns null.
     */
    class LocalBinder<S> extends Binder {
        private String TAG = "LocalBinder";
        private WeakReference<S> mService;
        public LocalBinder(S service) {
            mService = new WeakReference<S>(service);
        }
        public S getService() {
            return mService.get();
        }
    }

    /**
     * The service is also started through onStartCommand. Binding only gives the caller a way to
     * reach this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return ezPushServiceBinder;
    }

    /**
     * Each start runs the integrity checks, reloads data and extracts the push message.
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
     * killed. Every path either continues through startLocationUpdates or opens the app and stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //------Command injection attack detection code Start----------
            if(!EzTokenApplication.IS_TEST) {
                // The three stage checks each return a score, and the scores are added. For
                // example, 4 + 4 + 3 = 11 exceeds 10 and throws before any push data is read,
                // while 3 + 3 + 4 = 10 lets processing continue.
                int stage1Result = Stage1.stage1Check();
                int stage2Result = Stage2.stage2Check(this);
                int stage3Result = Stage3.stage3Check(this);

                int finalResult = stage1Result + stage2Result + stage3Result;
                if (finalResult > 10) {
                    throw new RuntimeException("Application has been compromised. [" + finalResult + "]");
                }

            //------Command injection attack detection code End--------------
            //-----Root Detection Code start------------------

                boolean rootStatus = false;
                // Looks for an su file in each directory of PATH. With PATH "/sbin:/system/bin" it
                // checks "/sbin/su" and "/system/bin/su", and any existing file sets rootStatus.
                Map<String,String> map = System.getenv();
                if (map != null) {
                    String path = map.get("PATH");
                    if (path != null) {
                        String[] dirName = path.split(":");
                        for (String dir : dirName) {
                            String suPath = dir+"/su";
                            File f2 = new File(suPath);

                            if (f2 != null && f2.exists())
                                rootStatus = true;
                        }
                    }
                }


                ActivityManager  activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                PackageManager packageManager = getPackageManager();

                // SecurityContext must receive both managers before getRootDetectionManager is
                // called on the next lines.
                SecurityContext.getInstance().init(activityManager, packageManager);


                RootDetectionManager rootDetectionManager = SecurityContext.getInstance().getRootDetectionManager();

                // Throws only when the library detection and the PATH scan both report root.
                // Either one alone lets processing continue.
                if((rootDetectionManager.detect().isRooted())&&rootStatus){
                    throw new RuntimeException("Application has been compromised.");
                }

                // Each detector returns a non-zero value when it detects something. Any non-zero
                // result aborts the start with a RuntimeException.
                if (DebugDetector.isDebuggable(this) != 0) { throw new RuntimeException(); }
                if (DebugDetector.isDebuggerConnected() != 0) { throw new RuntimeException(); }

                if (EmulatorDetector.isRunningInEmulator(this) != 0) { throw new RuntimeException(); }
                if (RootDetector.isDeviceRooted() != 0) { throw new RuntimeException(); }
            }

        // The same service instance can receive several starts, so the state of the previous push
        // is cleared here.
        notificationActionPressed = false;
        // Settings and accounts are loaded before parsing because the later lookups by uid and
        // gid, and the gateway choices, read them.
        AppData.getInstance(this).loadAppData();
        mUpdatesRequested = false;
        EzAccountManager.getInstance(getApplicationContext()).loadAccounts();
        geoCoOrdinates = null;
        if(intent != null){
            // The push data arrives as one bundle, holding the message, an optional registration
            // id with its action, and an optional error.
            Bundle extras = intent.getBundleExtra("com.telrinia.eztoken.pushdata");
            if (extras != null){
                pushMessage = extras.getString("pushMessage");
                String reg = extras.getString("registration_id");
                String intentAction = extras.getString("intentAction");
                String error = extras.getString("error");
                // A registration push saves the new token when none is stored, when it differs
                // from the stored one, or when the current gateway is missing from
                // registeredPushGateways. commit writes it synchronously before going on.
                if(reg != null && reg.length()>0 && intentAction!=null && intentAction.equals("com.google.android.c2dm.intent.REGISTRATION")){
                    isRegistrationPush = true;
                    SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
                    String gcmToken = prefs.getString("gcmToken", "");
                    String regPushGateways = prefs.getString( "registeredPushGateways", "");
                    if( gcmToken.equals("")  || !gcmToken.equals(reg) || regPushGateways.contains( AppData.getInstance(this).getGatewayURL()) == false  ) {
                        prefs.edit().putString("gcmToken", reg).commit();
                    }
                }

                // A SERVICE_NOT_AVAILABLE error is handled like a registration push, so no
                // transaction UI is raised for it.
                if(error != null && error.contains("SERVICE_NOT_AVAILABLE") ) {
                    isRegistrationPush = true;
                }
                // When the push text is a JSON object with a non-empty "message" field, that field
                // replaces it; {"message":"abc"} becomes "abc". If parsing fails, the plain
                // "message" extra is used.
                if(!isRegistrationPush){
                    try{
                        JSONObject _jMsg = new JSONObject(pushMessage);
                        String msg = _jMsg.getString("message");
                        if(msg != null && msg.length() >0){
                            pushMessage = msg;
                        }
                    }catch(Exception exc){
                        pushMessage = extras.getString("message");
                    }
                }

                // Clears the extras once they have been read.
                intent.replaceExtras((Bundle)null);

            }else{
                // Without a payload bundle there is nothing to authorize, so the app is opened and
                // the service stops. The code still goes on to startLocationUpdates below.
                launchMainApp(null);
                this.stopSelf();
            }

            retryWithGooglePlayServices = false;
            // The rest of the push flow continues synchronously from here, through
            // startLocationUpdates.
            startLocationUpdates();
        }else{
            launchMainApp(null);
            this.stopSelf();
        }
        // START_NOT_STICKY means a killed service is not recreated until the next push starts it.
        return START_NOT_STICKY;
    }

    //Receiver to handle accept and reject actions on push notifications
    class ActionsReceiver extends BroadcastReceiver{

        public ActionsReceiver() {

        }

        /**
         * Broadcasts without the matching actionToken are dropped. The flag is set before
         * approving, so a later launchMainApp from the processTx path shows the plain notification
         * instead of buttons that were already used.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null || !actionToken.equals(intent.getStringExtra("actionToken"))) {
                return;
            }
            notificationActionPressed = true;
            if(intent.getAction().equalsIgnoreCase("com.telrinia.eztoken.push.ACCEPT_ACTION")){
                authButtonPressed(APPROVE_MSG);
            }else if(intent.getAction().equalsIgnoreCase("com.telrinia.eztoken.push.REJECT_ACTION")){
                authButtonPressed(REJECT_MSG);
            }
        }
    }

    /**
     * Registers the allow/deny receiver once per instance, and onDestroy removes it. On API 33 and
     * above it is registered as not exported, so other apps cannot deliver these actions. The
     * GPSTracker is created here so startLocationUpdates can query it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter actionFilters = new IntentFilter();
        actionFilters.addAction("com.telrinia.eztoken.push.ACCEPT_ACTION");
        actionFilters.addAction("com.telrinia.eztoken.push.REJECT_ACTION");
        actionsReceiver = new ActionsReceiver();
        gps = new GPSTracker(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { registerReceiver(actionsReceiver,actionFilters,null,null,Context.RECEIVER_NOT_EXPORTED); } else
        registerReceiver(actionsReceiver,actionFilters,null,null);
    }

    /**
     * Unregisters the receiver from onCreate, so no allow or deny action arrives after the service
     * is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(actionsReceiver != null){
            unregisterReceiver(actionsReceiver);
        }
    }

    /**
     * Haversine distance with an earth radius of 6378.137 km, returned in metres. Two points 0.001
     * degrees of latitude apart on the equator give a change of about 1.745e-5 radians, which is
     * about 111.3 m.
     */
    private double measureDistance(double lat1, double lon1, double lat2, double lon2){
        double R = 6378.137; // Radius of earth in KM
        double dlat1 = lat1 * Math.PI / 180;
        double dlat2 = lat2 * Math.PI / 180;
        double dlon1 = lon1 * Math.PI / 180;
        double dlon2 = lon2 * Math.PI / 180;
        double dLat = dlat2 - dlat1;
        double dLon = dlon2 - dlon1;
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return d * 1000; // meters
    }

    /**
     * The same haversine formula written with asin, and the one didFinishLoadData uses against
     * MIN_DISTANCE_CHANGE_TOLERATED. For 0.001 degrees of latitude it also gives about 111.3 m.
     */
    private double measureDistance2(double lat1, double lon1, double lat2, double lon2){
        lat1 = Math.toRadians(lat1); lon1 = Math.toRadians(lon1); lat2 = Math.toRadians(lat2); lon2 = Math.toRadians(lon2);
        double d = 2 * Math.asin(Math.sqrt( Math.pow( Math.sin( (lat1 - lat2) / 2), 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin( (lon1 - lon2) / 2), 2) ));
        return d * 6378.137 * 1000; // meters
    }


    /**
     * Records the fix as "lat,lon", for example "1.5,2.25", and keeps the old value when the
     * location is null. It then parses the push with the parser that matches the active account
     * store.
     */
    public void locationObtained(Location location) {
     if(location != null){
            geoCoOrdinates = location.getLatitude()+","+location.getLongitude();
       }

        if(pushMessage != null && pushMessage.length() > 0){
            pushMsg = pushMessage;
            // The account store flag decides the format. parseData2 expects the whole push to be
            // base64 JSON, while parseData expects base64 JSON inside a "message" field.
            if(EzAccountManager.getInstance(getApplicationContext()).isEzAccount2Flag()){
                parseData2(pushMessage);
            }else{
                parseData(pushMessage);
            }
        }else{
            launchMainApp(pushMessage);
            this.stopSelf();
        }
    }

    /**
     * When the tracker can give a location, the flow goes through locationObtained. Otherwise the
     * push is parsed at once with geoCoOrdinates still null, which later turns off the distance
     * auto-approval.
     */
    private void startLocationUpdates() {
        if (gps != null && gps.canGetLocation()) {
            locationObtained(gps.getLocation());
            return;
        }
        if(pushMessage != null && pushMessage.length() > 0){
            pushMsg = pushMessage;
            if(EzAccountManager.getInstance(getApplicationContext()).isEzAccount2Flag()){
                parseData2(pushMessage);
            }else{
                parseData(pushMessage);
            }
        }else{
            launchMainApp(null);
        }

    }

    /**
     * Returns the platform ANDROID_ID, or a fixed text when it is missing, optionally hashed. The
     * hashed form is the key that resurrects and persists the token device, so it must stay the
     * same between runs or the stored token cannot be loaded.
     */
    private String getDuid(boolean _hashit){
        String androidId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if(androidId == null || androidId.length() == 0){
            androidId = "default:android:emulator:id";
        }
        if(_hashit){
            androidId = makeHash(androidId.getBytes());
        }
        return androidId;
    }

    /**
     * Returns the SHA-256 digest of the input, 32 bytes, encoded as Base64 text. getDuid uses it,
     * so the same id always yields the same key.
     */
    private String makeHash(byte[] inData){
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        messageDigest.reset();
        return new String(Base64.encode(messageDigest.digest(inData)));
    }

    /**
     * Legacy account flow. The "message" field holds base64 JSON with ref, uid and gid. A missing
     * key throws JSONException and opens the app with the raw push. It looks up the EzAccount,
     * then pulls details directly, or shows the PIN notification when a PIN is enabled.
     */
    private void parseData(String pushMessage){
        try{
            byte[] jsonbytes = null;
            JSONObject json = new JSONObject(pushMessage);
            txref = json.getString("message");
            if (txref != null && txref.length() > 0) {
                // txref keeps the encoded form, while txRef below is the decoded "ref". processTx
                // later sends txref in its approval message.
                jsonbytes = Base64.decode(txref);
                String rawTxRef = new String(jsonbytes, "UTF-8");
                JSONObject refJson = new JSONObject(rawTxRef);
                String txRef = refJson.getString("ref");
                uid = refJson.getString("uid");
                gid = refJson.getString("gid");
                if (txRef != null && txRef.length() > 0 && uid != null && uid.length() > 0 && gid != null
                        && gid.length() > 0) {
                    EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                    // Accounts are looked up with the uid in lower case. An unknown account means
                    // the push cannot be served, so the app opens instead.
                    account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
                    if (account == null) {
                        launchMainApp(pushMessage);
                        this.stopSelf();
                        return;
                    }

                    // Without a PIN, the token can be unlocked with the device id and details
                    // pulled right away. With a PIN, the user is sent to the PIN screen instead.
                    if (!AppData.getInstance(this).isPinEnabled()) {
                        String gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
                        // Cuts at the first "/ezwsrest" and appends the full path. "base/ezwsrest"
                        // becomes "base" and then
                        // "base/ezwsrest/rest/engine/auth/tx/secpulldetail".
                        if (gateway.endsWith("/ezwsrest")) {
                            gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                        }
                        gateway += PULL_DETAIL_URL;


                        boolean resurrected = false;
                        Device device = new Device();

                        String suiteString = account.getSuiteString();
                        byte[] accountDeviceBytes = account.getAccountDevice();

                        // A null result means keystore decryption failed, and the stored bytes are
                        // then used as they are, so tokens saved without the keystore layer still
                        // load.
                        byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
                        if (decBytes == null) {
                            decBytes = accountDeviceBytes;
                        }

                        // Resurrects first from the decrypted bytes and then from the raw bytes. A
                        // second failure propagates to the outer catch blocks, which open the app
                        // and stop.
                        try{
                            device.resurrect(decBytes, getDuid(true), suiteString);
                            resurrected = true;
                        }catch(Exception exc){
                            System.out.println(">>exception in resurrect...");
                        }

                        System.out.println(">> resurrected = "+resurrected);
                        if(!resurrected){
                            device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                        }
                        // The device is persisted right after OTP generation and saved again in
                        // encrypted form, so the stored token matches the device used here.
                        String otp = device.generateOTP();

                        byte[] encBytes = encryptWithDeviceKey(device.persist(getDuid(true)));
                        if (encBytes != null) { // a failed encryption keeps the stored token
                            account.setAccountDevice(encBytes);
                            mgrInstance.updateAccount(account);
                        }

                        // Post type 0 sends the reply to the pull-details branch of
                        // didFinishLoadData.
                        HttpPostTask post = new HttpPostTask(this);
                        post.setPostType(0);

                        String jsonMsg = "{actionby:'" + uid + "',txref:'" + txRef + "'" + ",otp:'" + otp + "'"
                                + ",alsid:\"\"" + "}";



                        // The request body is "enc{" followed by the encrypted JSON, a comma, the
                        // key from CertUtil.getEncKey, and "}".
                        String encData = CertUtil.encryptData(this, jsonMsg);
                        String encryptPayload = "enc"+"{"+encData+","+ CertUtil.getEncKey()+"}";

                        post.execute(gateway, encryptPayload);
                    } else {
                        launchPINNotification(pushMessage);
                        this.stopSelf();
                    }
                } else {
                    launchMainApp(null);
                    this.stopSelf();
                }
            } else
            {
                launchMainApp(pushMessage);
                this.stopSelf();
            }
        }catch (JSONException e) {
            // A malformed push opens the app with the original text. The other failures below open
            // it with null.
            launchMainApp(pushMessage); this.stopSelf();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        } catch (IOException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        }  catch (AlgorithmNotSupportedException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        } catch (SystemErrorException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        } catch (BadParameterException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        }
    }

    /**
     * New-store flow. The whole push is base64 JSON with ref, uid and gid at the top level, and
     * the same decoded text is parsed twice. The gateway comes from the account and falls back to
     * the app's gateway when the account value is empty or its getter throws.
     */
    private void parseData2(String pushMessage){
        try{
            String decoded = new String(android.util.Base64.decode(pushMessage, android.util.Base64.DEFAULT), "UTF-8");
            JSONObject json = new JSONObject(decoded.trim());
            txref = json.getString("ref");
            if (txref != null && txref.length() > 0) {
                JSONObject refJson = new JSONObject(decoded.trim());
                String txRef = refJson.getString("ref");
                uid = refJson.getString("uid");
                gid = refJson.getString("gid");
                if (txRef != null && txRef.length() > 0 && uid != null && uid.length() > 0 && gid != null
                        && gid.length() > 0) {
                    EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                    account2 = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
                    if (account2 == null) {
                        launchMainApp(pushMessage);
                        this.stopSelf();
                    } else {

                        // Without a PIN, the token key is the hashed device id. With a PIN, the
                        // branch below uses getPD's keystore-decrypted value as the key and still
                        // pulls details directly, where parseData shows the PIN notification.
                        if (!AppData.getInstance(this).isPinEnabled()) {
                            String gateway = "";
                            try{
                                gateway = account2.getGatewayURL();
                                if(gateway == null || gateway.length() == 0){
                                    gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
                                }
                            }catch(Exception exc){
                                gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
                            }
                            if (gateway.endsWith("/ezwsrest")) {
                                gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                            }
                            gateway += PULL_DETAIL_URL;

                            boolean resurrected = false;
                            Device device = new Device();

                            String suiteString = account2.getSuiteString();
                            byte[] accountDeviceBytes = account2.getAccountDevice();

                            byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
                            if (decBytes == null) {
                                decBytes = accountDeviceBytes;
                            }

                            try{
                                device.resurrect(decBytes, getDuid(true), suiteString);
                                resurrected = true;
                            }catch(Exception exc){
                                System.out.println(">>exception in resurrect...");
                            }

                            System.out.println(">> resurrected = "+resurrected);
                            if(!resurrected){
                                device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                            }

                            String otp = device.generateOTP();

                            byte[] encBytes = encryptWithDeviceKey(device.persist(getDuid(true)));
                            if (encBytes != null) { // a failed encryption keeps the stored token
                                account2.setAccountDevice(encBytes);
                                mgrInstance.updateAccount(account2);
                            }

                            HttpPostTask post = new HttpPostTask(this);
                            post.setPostType(0);

                            String jsonMsg = "{actionby:'" + uid + "',txref:'" + txRef + "'" + ",otp:'" + otp + "'"
                                    + ",alsid:\"\"" + "}";

                            String encData = CertUtil.encryptData(this, jsonMsg);
                            String encryptPayload = "enc"+"{"+encData+","+ CertUtil.getEncKey()+"}";

                            post.execute(gateway, encryptPayload);
                        } else {
                            String gateway = account2.getGatewayURL();
                            if(gateway == null || gateway.length() == 0){
                                gateway = AppData.getInstance(this).getGatewayURL();
                            }
                            if (gateway.endsWith("/ezwsrest")) {
                                gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                            }
                            gateway += PULL_DETAIL_URL;

                            boolean resurrected = false;
                            Device device = new Device();

                            String suiteString = account2.getSuiteString();
                            byte[] accountDeviceBytes = account2.getAccountDevice();

                            // getPD returns null when no value is stored or its decryption fails.
                            // The token must be unlocked with the same key that persists it at the
                            // end of this branch.
                            String pStr = getPD();
                            byte[] decBytes = decryptWithDeviceKey(accountDeviceBytes);
                            if (decBytes == null) {
                                decBytes = accountDeviceBytes;
                            }

                            try{
                                device.resurrect(decBytes, pStr, suiteString);
                                resurrected = true;
                            }catch(Exception exc){
                                System.out.println(">>exception in resurrect...");
                            }

                            System.out.println(">> resurrected = "+resurrected);
                            if(!resurrected){
                                device.resurrect(accountDeviceBytes, pStr, suiteString);
                            }

                            String otp = device.generateOTP();

                            byte[] encBytes = encryptWithDeviceKey(device.persist(pStr));
                            if (encBytes != null) { // a failed encryption keeps the stored token
                                account2.setAccountDevice(encBytes);
                                mgrInstance.updateAccount(account2);
                            }

                            HttpPostTask post = new HttpPostTask(this);
                            post.setPostType(0);

                            String jsonMsg = "{actionby:'" + uid + "',txref:'" + txRef + "'" + ",otp:'" + otp + "'"
                                    + ",alsid:\"\"" + "}";

                            String encData = CertUtil.encryptData(this, jsonMsg);
                            String encryptPayload = "enc"+"{"+encData+","+ CertUtil.getEncKey()+"}";

                            post.execute(gateway, encryptPayload);
                        }
                    }
                } else {
                    launchMainApp(null);
                    this.stopSelf();
                }
            } else {
                launchMainApp(pushMessage);
                this.stopSelf();
            }
        }catch (JSONException e) {
            launchMainApp(pushMessage); this.stopSelf();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        } catch (IOException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        } catch (AlgorithmNotSupportedException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        } catch (SystemErrorException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        } catch (BadParameterException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        }
    }

    /**
     * Keeps the token's bio hash in line with the app's before pulling details. When both are
     * present or both absent, parseData2 runs at once. A token hash without an app hash sends a
     * delete ("N"), and an app hash without a token hash registers it ("FV"). The reply is then
     * handled as postType 3 or 2.
     */
    private void checkBioHash(String pushMessage){
        System.out.println(">> checking account bio hash....");
        try{
            String decoded = new String(android.util.Base64.decode(pushMessage, android.util.Base64.DEFAULT), "UTF-8");
            JSONObject json = new JSONObject(decoded.trim());
            txref = json.getString("ref");
            if (txref != null && txref.length() > 0) {
                JSONObject refJson = new JSONObject(decoded.trim());
                String txRef = refJson.getString("ref");
                uid = refJson.getString("uid");
                gid = refJson.getString("gid");
                if (txRef != null && txRef.length() > 0 && uid != null && uid.length() > 0 && gid != null
                        && gid.length() > 0) {
                    EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                    account2 = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
                    if (account2 == null) {
                        launchMainApp(pushMessage);
                        this.stopSelf();
                    } else {
                        // The token-level hash comes from the account and the app-level hash from
                        // AppData. Only whether each is empty matters here; the contents are not
                        // compared.
                        String tkbio = account2.getTokenBioHash();
                        String appBio = AppData.getInstance(this).getUserBioHash();
                        String tkbioOp = "";
                        String tkbioHash = "";
                        if(tkbio != null && tkbio.length() > 0){
                            System.out.println(">> tokenBioHash found..");
                            if(appBio != null && appBio.length() != 0){
                                System.out.println(">> token bio hash found and app biohash found so call pullTx");
                                parseData2(pushMessage);
                                return;
                            }else{
                                tkbioOp = "N";
                                System.out.println(">> tokenBioHash found but no app biohash found, so will send delete hash request to server...");
                            }
                        }else{
                            System.out.println(">> no token biohash found...");
                            if(appBio == null || appBio.length() <= 0){
                                System.out.println(">> no token biohash found and no app biohash found, so will pullTx...");
                                parseData2(pushMessage);
                                return;
                            }else{
                                System.out.println(">> no token biohash found but app biohash found, so will send register hash request to server...");
                                tkbioOp = "FV";
                                tkbioHash = appBio;
                            }
                        }

                        // gatewayURL keeps the account's raw value even when it is empty, because
                        // the reply handlers match accounts against that exact value rather than
                        // against the fallback.
                        String gateway = "";
                        try {
                            gateway = account2.getGatewayURL();
                            gatewayURL = gateway;
                            System.out.println(">>> checkBioHash token gatewayurl ["+gatewayURL+"]");
                            if(gateway == null || gateway.length() == 0){
                                gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
                            }
                        }catch(Exception exc){
                            gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
                        }

                        if (gateway.endsWith("/ezwsrest")) {
                            gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
                        }
                        gateway += SEND_BIO_HASH_URL;
                        System.out.println(">>using gateway url "+gateway);

                        // The serial list starts with this token and adds each EzAccount2 whose
                        // gateway equals gatewayURL, so every token on that gateway is updated in
                        // one request.
                        ArrayList<String> snos = new ArrayList<String>();
                        snos.add(account2.getAccountSN());

                        Collection<EzAccount2> accounts = EzAccountManager.getInstance(this).getAccounts2();
                        for (EzAccount2 acct : accounts) {
                            if(acct.getGatewayURL().equals(gatewayURL)){
                                snos.add(acct.getAccountSN());
                            }
                        }

                        // did is the push id and sno the serial list. datatype and dataval are
                        // parallel arrays: index 0 holds the operation and its hash, index 1 the
                        // app id entry.
                        JSONObject jsonMsg = new JSONObject();
                        jsonMsg.put("did", AppData.getInstance(this).getPushID());
                        jsonMsg.put("sno",new JSONArray(snos));

                        ArrayList<String> dataTypeList = new ArrayList<String>();

                        dataTypeList.add(tkbioOp);
                        dataTypeList.add("APP_ID");

                        JSONArray typeArr = new JSONArray(dataTypeList);

                        jsonMsg.put("datatype",typeArr);

                        ArrayList<String> dataValList = new ArrayList<String>();
                        // A delete sends an empty hash value while keeping both arrays at two
                        // entries.
                        if(tkbioOp.equals("N")){
                            tkbioHash = "";
                        }
                        dataValList.add(tkbioHash);  //set current or empty
                        dataValList.add("EzToken");
                        JSONArray valArr = new JSONArray(dataValList);
                        jsonMsg.put("dataval",valArr);

                        String payLoad = jsonMsg.toString();
                        String encData = CertUtil.encryptData(this, payLoad);
                        String encryptPayload = "enc"+"{"+encData+","+ CertUtil.getEncKey()+"}";

                        HttpPostTask post = new HttpPostTask(this);
                        // The postType tells didFinishLoadData whether to clear (3) or set (2) the
                        // hash on the matching accounts.
                        post.setPostType(tkbioOp.equals("N")? 3 : 2);
                        post.execute(gateway,encryptPayload);
                    }
                } else {
                    launchMainApp(null);
                    this.stopSelf();
                }
            } else {
                launchMainApp(pushMessage);
                this.stopSelf();
            }
        }catch (JSONException e) {
            launchMainApp(pushMessage); this.stopSelf();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            launchMainApp(null);
            this.stopSelf();
        }
    }

    /**
     * Chooses how to show the transaction. A registration push only clears its flag. Otherwise
     * every notification is cancelled. When the screen is locked or no app screen is current, a
     * notification is posted; when the home screen is current, AuthorizationActivity opens; on any
     * other screen nothing is shown.
     */
    private void launchMainApp(String pushMessage) {
        if (isRegistrationPush) {
            isRegistrationPush = false;
        } else {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
            KeyguardManager kgMgr = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            if (kgMgr.inKeyguardRestrictedInputMode() || EzTokenApplication.currentActivity == null) {  //screen is locked or app is not in foreground, so show a notification

                EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                // uid is null until a push or reply has been parsed. Without a known account an
                // "unable to process" alert replaces the approval notification.
                EzAccount2 _account2 = uid == null ? null : mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
                if (_account2 == null) { showNotificationAlert(ALERT_UNABLE_TO_PROCESS_ERROR, 0, 0); } else {

                    if (!notificationActionPressed) { // notification button has not been pressed, so displays the notification
                        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_layout);

                        // The allow and deny broadcasts are limited to this package and carry
                        // actionToken, so ActionsReceiver can approve or reject without opening
                        // any screen.
                        Intent acceptIntent = new Intent();
                        acceptIntent.setAction("com.telrinia.eztoken.push.ACCEPT_ACTION");
                        acceptIntent.setPackage(getPackageName());
                        acceptIntent.putExtra("actionToken", actionToken);
                        acceptIntent.setFlags(0);

                        // Both broadcasts use request code 0, but their actions differ, so they
                        // remain separate PendingIntents. FLAG_ONE_SHOT lets each fire only once,
                        // and FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
                        // intent.
                        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this, 0, acceptIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent rejectIntent = new Intent();
                        rejectIntent.setAction("com.telrinia.eztoken.push.REJECT_ACTION");
                        rejectIntent.setPackage(getPackageName());
                        rejectIntent.putExtra("actionToken", actionToken);
                        rejectIntent.setFlags(0);

                        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, 0, rejectIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent authIntent = new Intent(this,AuthorizationActivity .class);
                        authIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putString("com.parse.Data", pushMessage);
                        authIntent.putExtras(bundle);
                        PendingIntent pIntent = PendingIntent.getActivity(this, 100, authIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        remoteView.setOnClickPendingIntent(R.id.notificationContent, pIntent);
                        // Gives AuthorizationActivity a static reference to this instance so the
                        // screen can reach the service that holds the transaction state.
                        AuthorizationActivity.ezGcmPushService = this;
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ezm_96).setAutoCancel(false).
                                setOngoing(false).setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);//notification with allow and reject actions and a clickable body

                        mBuilder.setContentTitle(getString(R.string.app_name));
                        mBuilder.setContentText(getString(R.string.notification_msg));
                        mBuilder.setContentIntent(pIntent);

                        // From API 26 the notification needs a channel id, and the channel is
                        // created just before notify below.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            mBuilder.setChannelId("eztokenord_token_channel");
                         }

                        AppData  data=AppData.getInstance(this);
                        // When any extra factor applies (finger scanner, bio auth, tilt, a
                        // bioAuthType of 1 or 2 from the reply, or a PIN), the buttons open
                        // AuthorizationActivity with auth_action_type 1 for allow or 2 for deny,
                        // so the user confirms first.
                        if(data.isFingerScannerEnabled()||data.isBioAuthEnabled()||data.isTiltEnabled()||this.bioAuthType==1||this.bioAuthType==2||data.isPinEnabled()){
                            // actions open the authorization screen instead of approving directly
                            Bundle bundle1 = new Bundle();
                            Bundle bundle2 = new Bundle();
                             bundle1.putString("com.parse.Data", pushMessage);
                            bundle2.putString("com.parse.Data", pushMessage);
                        Intent acceptIntent1 = new Intent(this,AuthorizationActivity .class);
                        acceptIntent1.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        bundle1.putInt("auth_action_type",1);
                        acceptIntent1.putExtras(bundle1);
                        acceptPendingIntent = PendingIntent.getActivity(this, 101, acceptIntent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent rejectIntent1 = new Intent(this,AuthorizationActivity .class);
                        rejectIntent1.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        bundle2.putInt("auth_action_type",2);
                        rejectIntent1.putExtras(bundle2);

                        rejectPendingIntent = PendingIntent.getActivity(this, 102, rejectIntent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                           }
                        // The allow and deny actions use whichever PendingIntents the preceding
                        // branch left in place.
                        mBuilder.addAction(R.drawable.tick_accept, getString(R.string.tx_status_allow), acceptPendingIntent);
                        mBuilder.addAction(R.drawable.tick_deny, getString(R.string.tx_status_deny), rejectPendingIntent);

                        Notification notification;
                        notification = mBuilder.build();
                        // Creating the channel with an existing id only updates it, so doing it on
                        // every push is harmless.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("eztokenord_token_channel","TELRINIA ORD", NotificationManager.IMPORTANCE_DEFAULT);
                         mNotificationManager.createNotificationChannel(channel);}
                        mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);

                    } else { // notification button has been pressed, so just show a notification that opens the authorization screen
                        // After a button was pressed, the new notification has no buttons and
                        // opens AuthorizationActivity. Auto-cancel removes it once tapped.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setContentTitle(getString(R.string.app_name));
                        mBuilder.setContentText(getString(R.string.notification_msg));
                        mBuilder.setDefaults(Notification.DEFAULT_ALL);
                        Intent actIntent = new Intent(this,AuthorizationActivity .class);
                        actIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putString("com.parse.Data", pushMessage);
                        actIntent.putExtras(bundle);
                        AuthorizationActivity.ezGcmPushService = this;
                        PendingIntent pIntent = PendingIntent.getActivity(this, 101, actIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pIntent);
                        mBuilder.setSmallIcon(R.drawable.ezm_96);
                        Notification notification = null;

                        notification = mBuilder.build();
                        mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
                    }
                }
            } else {  //screen is awake and unlocked, so open the authorization screen if the app is on the home screen
                // Only the home screen takes the transaction directly. The activity receives
                // isFromService, opens with a slide animation, and the service then stops.
                if (EzTokenApplication.currentActivity != null && EzTokenApplication.currentActivity.getName().equals(HomeActivity.class.getName())) {
                    Intent pushIntent = new Intent(this, AuthorizationActivity.class);
                    pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("com.parse.Data", pushMessage);
                    bundle.putBoolean("isFromService",true);
                    pushIntent.putExtras(bundle);

                    AuthorizationActivity.ezGcmPushService = this;
                    Bundle bundle_anim = ActivityOptions.makeCustomAnimation(
                            this,
                            R.anim.right_in,
                            R.anim.left_out
                    ).toBundle();
                    this.startActivity(pushIntent, bundle_anim);
                    this.stopSelf();
                }
            }
        }
    }

    //-------------- PIN Notification -----Start----
    private void launchPINNotification(String pushMessage) {
        // PIN variant of launchMainApp that always targets PinActivity. The allow, deny and body
        // intents carry auth_action_type 1, 2 and 3 together with navigatedFrom 1, so the PIN
        // screen knows which action follows entry of the PIN.
        if (isRegistrationPush) {
            isRegistrationPush = false;
        } else {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
            KeyguardManager kgMgr = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            if (kgMgr.inKeyguardRestrictedInputMode() || EzTokenApplication.currentActivity == null) {  //screen is locked or app is not in foreground, so show a notification

                EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                // Account lookup that decides between the action notification and the "unable to
                // process" alert.
                EzAccount2 _account2 = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
                if (_account2 == null) { showNotificationAlert(ALERT_UNABLE_TO_PROCESS_ERROR, 0, 0); }
                else {
                    if (!notificationActionPressed) {
                        // notification button has not been pressed, so displays the notification
                        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_layout);

                        // These buttons never approve directly; each one opens the PIN screen.
                        // Request codes 101, 102 and 100 keep the three PendingIntents distinct.
                        Intent acceptIntent = new Intent(this, PinActivity .class);
                        acceptIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putString("com.parse.Data", pushMessage);
                        bundle.putInt("auth_action_type",1);
                        bundle.putInt("navigatedFrom",1);

                        acceptIntent.putExtras(bundle);

                        // FLAG_ONE_SHOT lets each button fire only once, and FLAG_UPDATE_CURRENT
                        // replaces the extras of an earlier matching intent.
                        PendingIntent acceptPendingIntent = PendingIntent.getActivity(this,101,acceptIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent rejectIntent = new Intent(this, PinActivity.class);
                        rejectIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("com.parse.Data", pushMessage);
                        bundle2.putInt("auth_action_type",2);
                        bundle2.putInt("navigatedFrom",1);
                        rejectIntent.putExtras(bundle2);

                        PendingIntent rejectPendingIntent = PendingIntent.getActivity(this,102,rejectIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


                        // The notification body carries auth_action_type 3, separate from the
                        // allow (1) and deny (2) buttons.
                        Intent authIntent = new Intent(this, PinActivity.class);
                        authIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("com.parse.Data", pushMessage);
                        bundle3.putInt("auth_action_type",3);
                        bundle3.putInt("navigatedFrom",1);
                        authIntent.putExtras(bundle3);
                        PendingIntent pIntent = PendingIntent.getActivity(this, 100, authIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);



                        remoteView.setOnClickPendingIntent(R.id.notificationContent, pIntent);  //set the above created intent to remote view object
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ezm_96).setAutoCancel(false).
                                setOngoing(false).setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);//notification with allow and reject actions and a clickable body


                        mBuilder.setContentTitle(getString(R.string.app_name));
                        mBuilder.setContentText(getString(R.string.notification_msg));
                        mBuilder.setContentIntent(pIntent);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            mBuilder.setChannelId("eztokenord_token_channel");
                        }

                        mBuilder.addAction(R.drawable.tick_accept, getString(R.string.tx_status_allow), acceptPendingIntent);
                        mBuilder.addAction(R.drawable.tick_deny, getString(R.string.tx_status_deny), rejectPendingIntent);

                        Notification notification;
                        notification = mBuilder.build();
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel("eztokenord_token_channel","TELRINIA ORD", NotificationManager.IMPORTANCE_DEFAULT);
                            mNotificationManager.createNotificationChannel(channel);}
                        mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);

                    } else {  // notification button has been pressed, so just show a notification that opens the PIN screen
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setContentTitle(getString(R.string.app_name));
                        mBuilder.setContentText(getString(R.string.notification_msg));
                        mBuilder.setDefaults(Notification.DEFAULT_ALL);

                        Intent actIntent = new Intent(this, PinActivity.class);
                        actIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putString("com.parse.Data", pushMessage);
                        actIntent.putExtras(bundle);
                        PendingIntent pIntent = PendingIntent.getActivity(this, 101, actIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pIntent);

                        mBuilder.setSmallIcon(R.drawable.ezm_96);
                        Notification notification = null;

                        notification = mBuilder.build();
                        mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
                    }
                }
            } else {  //screen is awake and unlocked, so open the PIN screen if the app is on the home screen
                if (EzTokenApplication.currentActivity != null && EzTokenApplication.currentActivity.getName().equals(HomeActivity.class.getName())) {

                    // The pattern alternates off and on times in milliseconds, starting with an
                    // off delay, for 800 ms in all.
                    long[] pattern = {100, 100, 200, 100, 200, 100};// OFF/ON/OFF/ON...

                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vib != null) {
                        // A repeat index of -1 plays the pattern once.
                        vib.vibrate(pattern, -1);
                    }

                    // navigatingTo 1 is set only here, for the foreground case that goes straight
                    // to PinActivity.
                    Intent pushIntent = new Intent(this, PinActivity.class);
                    pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("com.parse.Data", pushMessage);
                    bundle.putBoolean("isFromService",true);
                    bundle.putInt("navigatedFrom",1);
                    bundle.putInt("navigatingTo",1);
                    pushIntent.putExtras(bundle);

                    AuthorizationActivity.ezGcmPushService = this;
                    Bundle bundle_anim = ActivityOptions.makeCustomAnimation(
                            this,
                            R.anim.right_in,
                            R.anim.left_out
                    ).toBundle();
                    this.startActivity(pushIntent, bundle_anim);

                    this.stopSelf();
                }
            }
        }
    }
    //--------------PIN Notification ---END


    private void  authButtonPressed (int authorizationStatus) {
        // Stores the choice so the approval reply can say allow or deny, then signs and sends it
        // for the uid and gid from the latest push or reply.
        approvalType = authorizationStatus;
        processTx(uid, gid, authorizationStatus);
    }

    /**
     * Unlocks the token device, signs the transaction fields plus a bio hash with generateSIGOTP,
     * persists the device again, and builds the approval message with txstat. Depending on the
     * auth settings, the message is then posted through processAuthData or the transaction is
     * shown to the user.
     */
    private void processTx(String uid, String gid, int txStatus) {
        EzAccountManager mgrInstance = EzAccountManager
                .getInstance(getApplicationContext());
        if(mgrInstance.isEzAccount2Flag()){
            EzAccount2 account = mgrInstance.getEzAccountByUidAndGid(uid
                    .toLowerCase(), gid);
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
                    } catch (Exception exc) {
                        System.out.println(">>exception in resurrect...");
                    }

                    System.out.println(">> resurrected = " + resurrected);
                    if (!resurrected) {
                        device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                    }
                    String[] trialOTPs;
                    // sigOtpTree is set for a single transaction and sigOtpBuffer for several. The
                    // values keep their order; for example amt="100" and to="X" become ["100",
                    // "X"].
                    if (sigOtpTree != null) {
                        // values of the signature map, in insertion order
                        Collection<String> values = sigOtpTree.values();

                        trialOTPs = new String[0];

                        trialOTPs = values.toArray(trialOTPs);
                    } else {
                        trialOTPs = sigOtpBuffer.toArray(new String[0]);
                    }

                    // One extra slot at the end holds the bio hash. With the two fields above and
                    // hash "h", sigs is ["100", "X", "h"]. A missing hash becomes "", so the array
                    // length is the field count plus one.
                    String[] sigs = new String[trialOTPs.length + 1];

                    System.arraycopy(trialOTPs, 0, sigs, 0, trialOTPs.length);
                    String bioHash = "";
                    try{
                        bioHash = account.getTokenBioHash();
                        if(bioHash == null){
                            bioHash = "";
                        }
                    }catch(Exception exc){
                        bioHash = "";
                    }
                    // This branch signs with the token's own bio hash, while the EzAccount branch
                    // signs with the app-wide hash.
                    sigs[sigs.length - 1] = bioHash;

                    // The device is persisted right after signing and re-saved only if encryption
                    // succeeds.
                    String _sigOtp = device.generateSIGOTP(sigs);
                    byte[] encBytes = encryptWithDeviceKey(device.persist(getDuid(true)));
                    if (encBytes != null) { // a failed encryption keeps the stored token
                        account.setAccountDevice(encBytes);
                        mgrInstance.updateAccount(account);
                    }

                    String jsonMsg = "{actionby:'" + account.getUID() + "',txcomment:\"\"" + ",alsid:\"\"" + ",otp:'" + _sigOtp + "'"
                            + ",txref:'" + txref + "'" + ",txstat:'" + txStatus
                            + "'" + "}";
                    // The post is sent only when none of the gates apply. Tilt alone shows the
                    // transaction unless autoProcess is set; finger scanner, bio auth or tilt
                    // otherwise shows it too. autoProcess is cleared just before posting.
                    AppData data = AppData.getInstance(this);
                    if (data.isTiltEnabled() && !autoProcess) {
                        launchMainApp(pushMessage);
                    } else if (data.isFingerScannerEnabled() || data.isBioAuthEnabled() || data.isTiltEnabled()) {
                        launchMainApp(pushMessage);
                    } else {
                        autoProcess = false;
                        processAuthData(jsonMsg);
                    }
                } catch (AlgorithmNotSupportedException e) {
                    // A signing failure is only printed. Nothing is shown and the service does not
                    // stop.
                    e.printStackTrace();
                } catch (SystemErrorException e) {
                    e.printStackTrace();
                } catch (BadParameterException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }

            } else {
                launchMainApp(pushMessage);
            }

        }else{
            EzAccount account = mgrInstance.getAccountByUidAndGid(uid
                    .toLowerCase(), gid);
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
                    } catch (Exception exc) {
                        System.out.println(">>exception in resurrect...");
                    }

                    System.out.println(">> resurrected = " + resurrected);
                    if (!resurrected) {
                        device.resurrect(accountDeviceBytes, getDuid(true), suiteString);
                    }

                    // values of the signature map, in insertion order
                    Collection<String> values = sigOtpTree.values();

                    String[] trialOTPs = new String[0];

                    trialOTPs = values.toArray(trialOTPs);

                    String[] sigs = new String[trialOTPs.length + 1];

                    System.arraycopy(trialOTPs, 0, sigs, 0, trialOTPs.length);

                    String bioHash = "";
                    try{
                        // The EzAccount branch signs with the app-level bio hash, and "" when none
                        // is stored.
                        bioHash = AppData.getInstance(this).getUserBioHash();
                        if(bioHash == null){
                            bioHash = "";
                        }
                    }catch(Exception exc){
                        bioHash = "";
                    }
                    sigs[sigs.length - 1] = bioHash;
                    String _sigOtp = device.generateSIGOTP(sigs);

                    byte[] encBytes = encryptWithDeviceKey(device.persist(getDuid(true)));
                    if (encBytes != null) { // a failed encryption keeps the stored token
                        account.setAccountDevice(encBytes);
                        mgrInstance.updateAccount(account);
                    }

                    String jsonMsg = "{actionby:'" + account.getUID() + "',txcomment:\"\"" + ",alsid:\"\"" + ",otp:'" + _sigOtp + "'"
                            + ",txref:'" + txref + "'" + ",txstat:'" + txStatus
                            + "'" + "}";
                    AppData data = AppData.getInstance(this);
                    // Only the tilt setting gates the EzAccount path. Any other configuration
                    // posts at once.
                    if (data.isTiltEnabled() && !autoProcess) {
                        launchMainApp(pushMessage);
                    }else {
                        autoProcess = false;
                        processAuthData(jsonMsg);
                    }
                } catch (AlgorithmNotSupportedException e) {
                    e.printStackTrace();
                } catch (SystemErrorException e) {
                    e.printStackTrace();
                } catch (BadParameterException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }

            } else {
                launchMainApp(pushMessage);
            }
        }
    }

    /**
     * Posts the signed approval to the authorization path, with postType 1 so the reply shows as a
     * status notification. The gateway comes from account2 even on the EzAccount path; a null
     * account2 raises an exception that is caught, and the app gateway is used.
     */
    private void processAuthData(String authData) {
        String gateway = "";
        try{
            gateway = account2.getGatewayURL();
            System.out.println(">>> account gatewayURL " + gateway);
            if(gateway == null || gateway.length() == 0){
                gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
            }
        }catch(Exception exc){
            gateway = AppData.getInstance(getApplicationContext()).getGatewayURL();
        }
        // With no gateway anywhere, the app opens instead of attempting a post.
        if(gateway == null || gateway.length() == 0){
            launchMainApp(null);
            return;
        }
        // Cuts at the first "/ezwsrest", so "base/ezwsrest" becomes
        // "base/ezwsrest/rest/engine/auth/tx/secapproval".
        if (gateway.endsWith("/ezwsrest")) {
            gateway = gateway.substring(0, gateway.indexOf("/ezwsrest"));
        }
        gateway += AUTHORIZATION_URL;
        String encData = CertUtil.encryptData(this, authData);
        String encryptPayload = "enc"+"{"+encData+","+ CertUtil.getEncKey()+"}";
        HttpPostTask httpTask = new HttpPostTask(this);
        httpTask.setPostType(1);
        httpTask.execute(gateway, encryptPayload);
    }


    @Override
    public void didFinishLoadData(String result, int httpStatusCode, int postType) {
        if(result.startsWith("socket timeout")){
            // socket timeouts are not handled here
        }else{
            // prepSigOtpTree returning true means the auth screen took over or the reply was
            // handled as an error. false after it builds the signature map off the home screen,
            // which lets the distance check try auto-approval.
            if (postType == 0) { // pull tx details
                if(EzAccountManager.getInstance(getApplicationContext()).isEzAccount2Flag()) {
                    if (account2.isLocationEnabled()) {
                        if (prepSigOtpTree(result)) {
                            return; // handed to the authorization screen or its notification, which shows it
                        } else if (retryWithGooglePlayServices || geoCoOrdinates == null) {
                            launchMainApp(result);
                        } else {
                            // Exactly two parts are expected. "1.5,2.25" gives latitude 1.5 and
                            // longitude 2.25; anything else shows the transaction.
                            String coOrds[] = geoCoOrdinates.split(",");
                            if (coOrds.length == 2) {
                                double userLat = Double.parseDouble(coOrds[0]);
                                double userLon = Double.parseDouble(coOrds[1]);

                                HashSet<EzLocation> locs = account2.getLocations();
                                Iterator<EzLocation> itr = locs.iterator();
                                while(itr.hasNext()){
                                    EzLocation _loc = itr.next();
                                    double allowedLat = _loc.getLatitude();
                                    double allowedLon = _loc.getLongitude();
                                    // The first saved location within 25 m sets autoProcess and
                                    // ends the loop. If none is that close, the transaction is
                                    // shown.
                                    double distance = measureDistance2(userLat,userLon,allowedLat,allowedLon);
                                    float distResults[] = new float[3];
                                    Location.distanceBetween(userLat,userLon,allowedLat,allowedLon,distResults);
                                    if(distance <= EzPushService.MIN_DISTANCE_CHANGE_TOLERATED){
                                        autoProcess = true;
                                        break;
                                    }
                                }

                                // Auto-approval runs the same path as the allow button.
                                // autoProcess lets processTx skip the tilt-only gate, and the flag
                                // is cleared afterwards.
                                if (autoProcess) {
                                    authButtonPressed(APPROVE_MSG);
                                    autoProcess = false;
                                    return;
                                } else {
                                    launchMainApp(result);
                                }
                            } else {
                                launchMainApp(result);
                            }
                        }
                    } else if (!prepSigOtpTree(result)) {
                        // With location turned off, a false result means the map is ready but the
                        // app is not on its home screen, so the notification with actions is
                        // shown.
                        launchMainApp(result);
                    }

                }else {
                    // The EzAccount reply keeps its signature fields directly in msg. Every key
                    // except push_hash, alert and action becomes an entry of sigOtpTree, with its
                    // string value.
                    if (account.isLocationEnabled()) {
                        try{

                            // A reply missing uid, gid, ref or msg throws JSONException, which
                            // opens the app and stops the service.
                            JSONObject json = new JSONObject(result);
                            int numOfKeys = json.length();
                            uid = json.getString("uid");
                            gid = json.getString("gid");
                            txref = json.getString("ref");
                            String msg = json.getString("msg");
                            if (numOfKeys > 0 && uid != null && gid != null && msg != null && msg.length() > 0) {
                                EzAccountManager mgrInstance = EzAccountManager.getInstance(getApplicationContext());
                                EzAccount _account = mgrInstance.getAccountByUidAndGid(uid.toLowerCase(), gid);
                                if (_account == null) {
                                    launchMainApp(result);
                                    this.stopSelf();
                                }

                                JSONObject jsonMsg = new JSONObject(msg);
                                sigOtpTree = new LinkedHashMap<String, String>();
                                Iterator<String> itr= jsonMsg.keys();
                                while(itr.hasNext()){
                                    String jsonKey = itr.next();
                                    if(jsonKey.equals("push_hash") || jsonKey.equals("alert") || jsonKey.equals("action")){
                                        continue;
                                    }
                                    sigOtpTree.put(jsonKey, jsonMsg.getString(jsonKey));
                                }

                                Collection<String> values = sigOtpTree.values();
                                String[] ss = values.toArray(new String[0]);

                            }
                        }catch(JSONException je){
                            je.printStackTrace();
                            launchMainApp(result);
                            this.stopSelf();
                            return; // no request to sign, e.g. the gateway refused its details
                        }


                        // Same distance rule as the EzAccount2 branch: the first saved location
                        // within 25 m triggers the approval.
                        if (retryWithGooglePlayServices || geoCoOrdinates == null) {
                            launchMainApp(result);
                        } else {

                            String coOrds[] = geoCoOrdinates.split(",");
                            if (coOrds.length == 2) {
                                double userLat = Double.parseDouble(coOrds[0]);
                                double userLon = Double.parseDouble(coOrds[1]);
                                HashSet<EzLocation> locs = account.getLocations();
                                Iterator<EzLocation> itr = locs.iterator();
                                while (itr.hasNext()) {
                                    EzLocation _loc = itr.next();
                                    double allowedLat = _loc.getLatitude();
                                    double allowedLon = _loc.getLongitude();
                                    double distance = measureDistance2(userLat, userLon, allowedLat, allowedLon);
                                    float distResults[] = new float[3];
                                    Location.distanceBetween(userLat, userLon, allowedLat, allowedLon, distResults);
                                    if(distance <= EzPushService.MIN_DISTANCE_CHANGE_TOLERATED){
                                        autoProcess = true;
                                        break;
                                    }
                                }
                                if (autoProcess) {
                                    authButtonPressed(APPROVE_MSG);
                                    autoProcess = false;
                                    return;
                                } else {
                                    launchMainApp(result);
                                }
                            } else {
                                launchMainApp(result);
                            }
                        }
                    } else {
                        // With location turned off, this branch shows the reply and stops without
                        // building sigOtpTree.
                        launchMainApp(result);
                        this.stopSelf();
                    }
                }
            } else if (postType == 1) {
                // Reads "rc". A negative code becomes a server-error alert and any other number
                // the approval status alert. A missing or empty rc, or any parse failure, gives
                // the connection-error alert. The service stops in each case.
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    String returnCode = jsonObj.getString("rc");
                    if (returnCode != null && returnCode.length() > 0) {
                        int retCode = Integer.parseInt(returnCode);
                        if (retCode != 0) {
                            switch (retCode) {
                                default:
                                    break;
                            }
                        }


                        String authStatus = "";

                        if (authStatus != null && authStatus.length() > 0) {
                            int status = Integer.parseInt(authStatus);
                        }

                        // A reply with rc "-12" shows the server-error text with 12, because
                        // showNotificationAlert negates the code.
                        if (retCode < 0) {
                            showNotificationAlert(ALERT_SERVER_GENERAL_ERROR, retCode, retCode);
                            this.stopSelf();
                        } else {
                            showNotificationAlert(ALERT_ALL_GOOD, retCode, approvalType);
                            this.stopSelf();
                        }
                    }
                    else {
                        showNotificationAlert(ALERT_SERVER_RESPONSE_ERROR, 0, Integer.MIN_VALUE);
                        this.stopSelf();
                    }
                } catch (Exception exc) {
                    showNotificationAlert(ALERT_SERVER_RESPONSE_ERROR, 0, Integer.MIN_VALUE);
                    this.stopSelf();
                }
            }else if(postType == 2){
                // A returnCode of 0 copies the app's bio hash to every account on gatewayURL and
                // then pulls details again from pushMsg. A non-zero code does nothing, and a parse
                // failure opens the app.
                System.out.println(">>response received for registering bio hash");
                try{
                    JSONObject respMsg = new JSONObject(result);
                    int returnCode = respMsg.getInt("returnCode");
                    if(returnCode == 0){
                        System.out.println(">> setting token bio hash");
                        String appBio = AppData.getInstance(this).getUserBioHash();
                        Collection<EzAccount2> accounts = EzAccountManager.getInstance(this).getAccounts2();
                        for (EzAccount2 acct : accounts) {
                            if(acct.getGatewayURL().equals(gatewayURL)){
                                acct.setTokenBioHash(appBio);
                            }
                        }
                        parseData2(pushMsg);
                    }
                }catch(Exception exc){
                    launchMainApp(null);
                }
            }else if(postType == 3){
                // Same as the register case, but the hash on each matching account is set to ""
                // before details are pulled again.
                System.out.println(">>response received for deleting bio hash");
                try{
                    JSONObject respMsg = new JSONObject(result);
                    int returnCode = respMsg.getInt("returnCode");
                    if(returnCode == 0){
                        System.out.println(">>clearing token bioHash..." );
                        Collection<EzAccount2> accounts = EzAccountManager.getInstance(this).getAccounts2();
                        for (EzAccount2 acct : accounts) {
                            if(acct.getGatewayURL().equals(gatewayURL)){
                                acct.setTokenBioHash("");
                            }
                        }
                        parseData2(pushMsg);
                    }
                }catch(Exception exc){
                    launchMainApp(null);
                }
            }
        }
    }

    @Override
    public void didFailLoadData(String result, int httpStatusCode, int postType) {
        if(result != null && result.startsWith("socket timeout")){
            showNotificationAlert(ALERT_SERVER_RESPONSE_ERROR, 0, Integer.MIN_VALUE);
        }else{
            if(httpStatusCode == 0){
                showNotificationAlert(ALERT_SERVER_RESPONSE_ERROR, 0, Integer.MIN_VALUE);
            }else{
                showNotificationAlert(ALERT_HTTP_GENERAL_ERROR,httpStatusCode,Integer.MIN_VALUE);
            }
        }
    }


    /**
     * On the home screen, the raw reply goes to AuthorizationActivity and true is returned.
     * Otherwise the reply is parsed: a msg array is handed to processMultipleTxns, while a msg
     * object fills rememberObjs, bioAuthType and sigOtpTree. A JSONException opens the app and
     * returns true, and the other paths return false.
     */
    private boolean prepSigOtpTree(String result) {
        if(EzTokenApplication.currentActivity != null && EzTokenApplication.currentActivity.getName().equals(HomeActivity.class.getName())){
            System.out.println(">>App is on home screen, so displaying auth screen");

            Intent pushIntent = new Intent(this, AuthorizationActivity.class);
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("com.parse.Data", result);
            bundle.putBoolean("isFromService",true);
            pushIntent.putExtras(bundle);

            AuthorizationActivity.ezGcmPushService = this;
            Bundle bundle_anim = ActivityOptions.makeCustomAnimation(
                    this,
                    R.anim.right_in,
                    R.anim.left_out
            ).toBundle();
            this.startActivity(pushIntent, bundle_anim);
            this.stopSelf();
            return true;
        }else{

            try {
                // rc, uid, gid, ref and msg are all required here; a missing one throws
                // JSONException and reaches the catch at the end.
                JSONObject json = new JSONObject(result);
                int numOfKeys = json.length();
                String stat = json.getString("rc");
                uid = json.getString("uid");
                gid = json.getString("gid");
                txref = json.getString("ref");
                String msg = json.getString("msg");
                // The "msg" value is tried as an object only to detect a transaction list. A
                // failure marks the reply as multi-transaction.
                try{
                    JSONObject msgObj = json.getJSONObject("msg");
                }catch(JSONException je){
                    isSingleTxn = false;
                }
                if(!isSingleTxn){
                    processMultipleTxns(result);
                }else {
                    try {
                        // txRKey fills rememberObjs and txUBio sets bioAuthType, which
                        // launchMainApp checks for 1 or 2. A reply without "f" sets bioAuthType to
                        // 0.
                        JSONObject fObj = json.getJSONObject("f");
                        JSONArray rArray = fObj.getJSONArray("txRKey");
                        this.rememberObjs = new String[rArray.length()];
                        for(int i=0; i < rArray.length(); i++){
                            this.rememberObjs[i] = rArray.getString(i);
                        }
                        this.bioAuthType = fObj.getInt("txUBio");
                    } catch (JSONException e) {
                        // no f key found in json, so disable remember me feature
                        this.bioAuthType = 0;
                    }

                    // The fields are read from msg only when the reply has keys, ids and a
                    // non-empty msg.
                    if (numOfKeys > 0 && uid != null && gid != null && msg != null && msg.length() > 0) {
                        EzAccountManager mgrInstance = EzAccountManager
                                .getInstance(getApplicationContext());
                        EzAccount2 _account = mgrInstance.getEzAccountByUidAndGid(uid.toLowerCase(), gid);
                        if (_account == null) {
                            launchMainApp(result);
                            this.stopSelf();
                        }

                        JSONObject jsonMsg = new JSONObject(msg);

                        // First pass over the msg fields. A value that parses as a JSON object
                        // must carry a non-null "sd", which is stored; otherwise the app opens and
                        // false is returned. A value that is not JSON is stored as it is.
                        sigOtpTree = new LinkedHashMap<String, String>();
                        Iterator<String> itr= jsonMsg.keys();
                        while(itr.hasNext()){
                            String _key = itr.next();
                            if(_key.equals("push_hash") || _key.equals("alert") || _key.equals("action")){
                                continue;
                            }
                            String _value = jsonMsg.getString(_key);
                            JSONObject valObj;
                            try{
                                valObj = new JSONObject(_value);
                                if(valObj.has("sd") && valObj.get("sd") != JSONObject.NULL){
                                    sigOtpTree.put(_key, (String) valObj.get("sd"));
                                }else {
                                    launchMainApp(result);
                                    return false;
                                }
                            }catch(Exception e){
                                sigOtpTree.put(_key,_value);
                            }
                        }
                        Collection<String> values = sigOtpTree.values();
                        String[] ss = values.toArray(new String[0]);
                        // rebuild the map in the order the keys appear in the raw response
                        JSONObject json1 = new JSONObject(result);
                        // The map is rebuilt so the signature order follows the raw reply text
                        // rather than the iteration order of the parsed object.
                        JSONObject msgObj = json1.getJSONObject("msg");

                        String msgStr = msgObj.toString().trim();
                        // A TreeMap keyed by character position sorts the keys by where they
                        // appear. If "to" comes at position 40 and "amt" at 70, then "to" is
                        // signed first.
                        TreeMap<Integer, String> map =	new TreeMap<Integer, String>();
                        msgStr.replace("\\/", "/");
                        Iterator<?> keys = msgObj.keys();
                        while(keys.hasNext()) {
                            String key = (String) keys.next();
                            // indexOf finds the first quoted occurrence in the whole reply. A key
                            // that also appears earlier, or not at all (-1), moves toward the
                            // front.
                            map.put(result.indexOf("\"" + key + "\""), key);
                        }

                        SortedSet<Integer> orderedMapKeys = (SortedSet<Integer>) map.keySet();
                        // Second pass, with the same rules as the first, in text order. Its map
                        // replaces the one built above and is the map processTx signs.
                        sigOtpTree = new LinkedHashMap<String, String>();
                        for (Integer k : orderedMapKeys){

                            String _key = map.get(k);
                            if(_key.equals("push_hash") || _key.equals("alert") || _key.equals("action")){
                                continue;
                            }
                            String _value = msgObj.getString(_key);
                            JSONObject valObj;
                            try{
                                valObj = new JSONObject(_value);
                                if(valObj.has("sd") && valObj.get("sd") != JSONObject.NULL){
                                    sigOtpTree.put(_key, (String) valObj.get("sd"));
                                }else {
                                    launchMainApp(result);
                                    return false;
                                }
                            }catch(Exception e){
                                sigOtpTree.put(_key,_value);
                            }
                        }
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
                launchMainApp(result); this.stopSelf();
                return true; // no request to sign, e.g. the gateway refused its details
            }
        }
        return false;
    }

    /**
     * Replaces all notifications with one status alert chosen by alertCode. The five listed codes
     * set launchApp to false, so tapping fires an empty intent. An unlisted code leaves the text
     * empty and opens AuthorizationActivity with the push.
     */
    private void showNotificationAlert(int alertCode, int statusCode, int authStat) {
        String notificationMsg = "";
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { mBuilder.setChannelId("eztokenord_token_channel"); }

        boolean launchApp = true;
        switch (alertCode) {
            case ALERT_ALL_GOOD:
                launchApp = false;
                // The wording comes from the approvalType field, not the authStat argument. A
                // value of 1 gives the allow text, and any other value the deny text.
                notificationMsg = getString(R.string.tx_status_msg, ((approvalType == 1) ? getString(R.string.tx_status_allow) : getString(R.string.tx_status_deny)));
                mBuilder.setContentText(notificationMsg);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                break;
            case ALERT_SERVER_GENERAL_ERROR:
                launchApp = false;
                // Server codes arrive negative and are shown positive, so -12 is displayed as 12.
                notificationMsg = getString(R.string.alert_server_error_title, (-statusCode));
                mBuilder.setContentText(notificationMsg);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case ALERT_SERVER_RESPONSE_ERROR:
                launchApp = false;
                notificationMsg = getString(R.string.alert_connection_error_msg);
                mBuilder.setContentText(notificationMsg);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case ALERT_HTTP_GENERAL_ERROR:
                launchApp = false;
                notificationMsg = getString(R.string.alert_http_error_title, statusCode);
                mBuilder.setContentText(notificationMsg);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case ALERT_UNABLE_TO_PROCESS_ERROR:
                launchApp = false;
                notificationMsg = getString(R.string.alert_cannot_pull_tx_msg, 0);
                mBuilder.setContentText(notificationMsg);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
        }
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMsg));

        // The empty intent gives the tap a target that opens nothing specific, while auto-cancel
        // removes the alert.
        Intent emptyIntent = new Intent();
        PendingIntent pIntent;
        if(!launchApp){
            pIntent = PendingIntent.getActivity(this,9878,emptyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            Intent intent = new Intent(this, AuthorizationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK );
            Bundle bundle = new Bundle();
            bundle.putString("com.parse.Data", pushMessage);
            intent.putExtras(bundle);
            pIntent = PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            AuthorizationActivity.ezGcmPushService = this;
        }
        mBuilder.setContentIntent(pIntent);

        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.ezm_96);

        Notification notification;
        // build is available from API 16; older releases use getNotification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        }else {
            notification = mBuilder.getNotification();
        }

        // Marks the alert as ongoing, on top of the builder settings.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("eztokenord_token_channel","TELRINIA ORD", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);}
        mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
    }

    /**
     * Lets a holder of this instance, such as through AuthorizationActivity.ezGcmPushService,
     * clear every notification and stop the service.
     */
    public void terminate() {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        this.stopSelf();
    }

    /**
     * Returns the token key used when a PIN is enabled. The "storageLocker" preference holds
     * Base64 data that is decrypted as one RSA block with the keystore private key under the alias
     * resource and read as UTF-8. It returns null when the preference is absent or any step fails.
     */
    private String getPD() {
        SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
        String pdStr = prefs.getString("storageLocker",null);

        if (pdStr != null) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                byte[] encrypted = android.util.Base64.decode(pdStr, android.util.Base64.DEFAULT);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(getResources().getString(R.string.alias), null);

                Cipher output;
                try {
                    // Tries the AndroidOpenSSL provider first and falls back to the default
                    // provider when that provider or the key cast fails.
                    output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    output.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) privateKeyEntry.getPrivateKey());
                } catch (Exception e) {
                    e.printStackTrace();
                    output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
                }
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), output);
                ArrayList<Byte> values = new ArrayList<Byte>();
                int nextByte;
                // Reads byte by byte until the cipher stream ends, then copies the bytes into an
                // array for decoding.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }

                return new String(bytes, 0, bytes.length, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    //---for sign multi---
    private String[] rememberObjs = null;
    /**
     * -1 until a reply is parsed, then txUBio, or 0 when "f" is absent. launchMainApp treats 1 or
     * 2 as needing the authorization screen before approval.
     */
    private int bioAuthType = -1;

    /**
     * Handles a reply whose msg is an array of transactions. rc and s must be 0 or empty, and uid,
     * gid, ref and t are required. Each transaction's signature values are added to sigOtpBuffer
     * in text order, and sigOtpTree is set to null so processTx uses the buffer. Any failure opens
     * the app.
     */
    private void processMultipleTxns(String json) {
        System.out.println("=========EzPushService:: processMultipleTxns enters =============");
        sigOtpTree = null;
        String stat, returnCode;
        JSONObject jsonMsgObj = null;
        try {
            jsonMsgObj = new JSONObject(json);
            // A non-zero or non-numeric rc stops processing and opens the app. A missing rc throws
            // JSONException, which has the same result.
            returnCode = jsonMsgObj.getString("rc");
            if (returnCode != null && returnCode.length() != 0) {
                try {
                    if (Integer.parseInt(returnCode) != 0) {
                        System.out.println("=========== processMultipleTxns stat == 0");
                        launchMainApp(null);
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    System.out.println("=========== processMultipleTxns nfe");
                    launchMainApp(null);
                    nfe.printStackTrace();
                    return;
                }
            }
            // The "s" status follows the same rule as rc: it must be 0, empty or absent for
            // processing to continue.
            stat = jsonMsgObj.getString("s");
            if (stat != null && stat.length() != 0) {
                try {
                    if (Integer.parseInt(stat) != 0) {
                        System.out.println("=========== processMultipleTxns stat == 0 (2)");
                        launchMainApp(null);
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    System.out.println("=========== processMultipleTxns nfe (2)");
                    launchMainApp(null);
                    nfe.printStackTrace();
                    return;
                }
            }
        } catch (JSONException je) {
            launchMainApp(null);
            je.printStackTrace();
            return;
        }

        String msgStr;
        try {
            // Requires msg to be an array plus uid, gid, ref and t. A missing one opens the app.
            msgStr = jsonMsgObj.getJSONArray("msg").toString().trim();
            msgStr = msgStr.replace("\\/", "/");

            uid = jsonMsgObj.getString("uid");
            gid = jsonMsgObj.getString("gid");
            txref = jsonMsgObj.getString("ref");

            this.txTypeStr = jsonMsgObj.getString("t");
        } catch (JSONException je) {
            launchMainApp(null);
            je.printStackTrace();
            return;
        }

        try {
            // Same optional "f" block as for a single transaction: without it, bioAuthType becomes
            // 0.
            JSONObject fObj = jsonMsgObj.getJSONObject("f");
            JSONArray rememberArray = fObj.getJSONArray("txRKey");
            this.rememberObjs = new String[rememberArray.length()];
            for (int i = 0; i < rememberArray.length(); i++) {
                this.rememberObjs[i] = rememberArray.getString(i);
            }
            this.bioAuthType = fObj.getInt("txUBio");
        } catch (JSONException e) {
            // no f key found in json, so disable remember me feature
            System.out.println("======= no f key found in json, probably older app version ======");
            this.bioAuthType = 0;
        }

        // sigOtpBuffer collects all signature values across transactions. The display maps pair
        // each key with its "dd" text, or with its signature value.
        sigOtpBuffer = new ArrayList<String>();
        ArrayList<TreeMap<Integer, String>> sigMaps = new ArrayList<TreeMap<Integer, String>>();
        ArrayList<LinkedHashMap<String, String>> displayMaps = new ArrayList<LinkedHashMap<String, String>>();

        String rawMsg;
        JSONArray arr;
        try {
            arr = new JSONArray(msgStr);
            // A greedy match from "msg":[{ to the last }] in the raw reply. Splitting that text on
            // "},{" gives one segment per transaction, and the i-th segment is paired with the
            // i-th array element.
            Pattern pattern = Pattern.compile("\\\"msg\\\":\\[\\{.*\\}\\]");
            Matcher matcher = pattern.matcher(json);

            if (matcher.find()) {
                rawMsg = matcher.group(0);

                int length = arr.length();
                String[] ss = new String[length];

                if(rawMsg != null){
                    // For a msg of [{"a":"1"},{"b":"2"}], the segments are "msg":[{"a":"1" and
                    // "b":"2"}], and each transaction's keys are located inside its own segment.
                    String[] txns = rawMsg.split("\\},\\{");
                    if(txns == null || txns.length == 0){
                        txns = new String[1];
                        txns[0] = rawMsg;
                    }
                    // order each transaction's keys by their position in the raw message
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String arrString = txns[i];
                        TreeMap<Integer, String> map =	new TreeMap<Integer, String>();
                        for(@SuppressWarnings("rawtypes")
                                            Iterator iterator = obj.keys(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            // Keys are sorted by their position in the segment, so the signature
                            // order follows the text.
                            map.put(arrString.indexOf("\"" + key + "\""), key);
                        }
                        sigMaps.add(map);
                    }

                    boolean hasSDKey = false;
                    for (int k = 0; k < arr.length(); k++) {
                        TreeMap<Integer, String> map = sigMaps.get(k);
                        Iterator<Integer> iterator = map.keySet().iterator();
                        boolean isJSONObj;
                        JSONObject arrObj = arr.getJSONObject(k);
                        LinkedHashMap<String, String> displayMap =	new LinkedHashMap<String, String>();

                        String value;
                        while(iterator.hasNext()) {
                            Integer keyInt = iterator.next();
                            String key = map.get(keyInt);
                            isJSONObj = false;
                            try {
                                // An object value must have a non-null "sd", which is signed, and
                                // its "dd", when present, is what is displayed. An object without
                                // "sd" aborts. {"amt":{"sd":"100","dd":"100.00"},"to":"X"} signs
                                // ["100","X"] and displays amt as "100.00".
                                JSONObject valObj = arrObj.getJSONObject(key);
                                isJSONObj = true;
                                if(valObj.has("sd") && valObj.get("sd") != JSONObject.NULL){
                                    hasSDKey = true;
                                    sigOtpBuffer.add((String) valObj.get("sd"));
                                    if(valObj.has("dd") && valObj.get("dd") != JSONObject.NULL){
                                        displayMap.put(key, (String) valObj.get("dd"));
                                    }else{
                                        displayMap.put(key, (String) valObj.get("sd"));
                                    }
                                }else{
                                    launchMainApp(null);
                                    return;
                                }
                            } catch (JSONException e) {

                            }
                            System.out.println("==>after sdKey exception ");
                            // A value that is not an object is both signed and displayed as it is.
                            if(!isJSONObj){
                                try {
                                    value = (String) arrObj.get(key);
                                    sigOtpBuffer.add(value);
                                    displayMap.put(key, value);
                                    hasSDKey = true;
                                } catch (JSONException e) {

                                }
                            }
                        }
                        displayMaps.add(displayMap);
                        // When no value has been collected, the app opens without a transaction.
                        if(!hasSDKey){
                            launchMainApp(null);
                            return;
                        }
                    }
                }else{
                    launchMainApp(null);
                    return;
                }
            } else {
                launchMainApp(null);
                return;
            }
        } catch (Exception je) {
            System.out.println("==> exception=="+je.getMessage());
            launchMainApp(null);
            je.printStackTrace();
            return;
        }
    }

    //---for sign multi end---

    private byte[] encryptWithDeviceKey(byte[] toSave) {

        // Encrypts the persisted token with the public key of the keystore entry under the alias
        // resource. It returns null when that alias is missing or any step fails, and callers then
        // keep the bytes already stored.
        String KEY_ALIAS = getResources().getString(R.string.alias);

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Without the key entry nothing is encrypted, and the null result leaves the stored
            // token unchanged.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                return null;
            }else{
                final String RSA_MODE =  "RSA/ECB/PKCS1Padding";
                KeyStore.PrivateKeyEntry privateKeyEntry =(KeyStore.PrivateKeyEntry)keyStore.getEntry(KEY_ALIAS,null);

                Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");

                PublicKey publicKey =null;

                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                    publicKey = privateKeyEntry.getCertificate().getPublicKey();
                }
                else {
                    // on API 23 the public key is rebuilt from its X.509 encoding
                    PublicKey unrestricted = privateKeyEntry.getCertificate().getPublicKey();
                    KeyFactory kf = KeyFactory.getInstance(unrestricted.getAlgorithm());
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(unrestricted.getEncoded());
                    publicKey = kf.generatePublic(spec);
                }

                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                final int blockSize = inputCipher.getBlockSize();

                final byte[] converted = new byte[inputCipher.getOutputSize(toSave.length)];
                int i1=0;
                int conv_len=0;

                ByteArrayOutputStream bOut = new ByteArrayOutputStream( );

                // Rounds the chunk count up. With a block size of 100 and 250 input bytes, that is
                // 2 full chunks plus 1 for the 50 left over, so 3 chunks.
                int chunks = (toSave.length/blockSize);
                chunks = chunks + (toSave.length%blockSize>0 ? 1 : 0);

                int offSet = 0;
                for( int t=0; t < chunks; t++ ){
                    // Each chunk is encrypted into converted, and the whole converted buffer,
                    // sized by getOutputSize(toSave.length), is appended. The output is therefore
                    // chunks times that size, which decryptWithDeviceKey splits again.
                    conv_len    = inputCipher.update(toSave, offSet, toSave.length-offSet <blockSize?toSave.length-offSet:blockSize, converted, 0);
                    i1          = i1 + inputCipher.doFinal(converted, conv_len);
                    offSet      = offSet + blockSize;
                    bOut.write( converted );
                }
                return bOut.toByteArray( );
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the input into chunks of chunkSize, decrypts each with doFinal and joins the results.
     * Any failure, including a missing key entry, returns null, and the callers then use the
     * stored bytes as they are.
     */
    private byte[] decryptWithDeviceKey(byte[] toGet) {
        try{
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(getResources().getString(R.string.alias), null);

            Cipher output;
            try{
                output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                output.init(Cipher.DECRYPT_MODE, (RSAPrivateKey)privateKeyEntry.getPrivateKey());
            }catch(Exception exc){
                exc.printStackTrace();
                output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            }

            int chunkSize;

            // Uses the cipher's block size when it reports one. Otherwise it uses the output size
            // for one byte, rounded as in the code: 256 stays 256, and 245, which is not a
            // multiple of 8, becomes 256.
            if(output.getBlockSize()>0) {
                chunkSize = output.getBlockSize();
            }
            else{
                if(output.getOutputSize(1)%8==0) {
                    chunkSize = output.getOutputSize(1);
                }
                else{
                    chunkSize = output.getOutputSize(1)+11;
                }
            }


            // Integer division, so only whole chunks are decrypted. A 520-byte input with a
            // 256-byte chunk gives 2 chunks, and the last 8 bytes are not decrypted.
            int chunks = toGet.length/chunkSize;

            int offSet = 0;

            ByteArrayOutputStream bOut = new ByteArrayOutputStream( );
            for( int t=0; t < chunks; t++ ){
                byte[] chunkBytes = new byte[chunkSize];
                System.arraycopy(toGet, offSet, chunkBytes, 0, chunkSize);

                // Each chunk is decrypted as a separate RSA operation, matching the per-chunk
                // encryption.
                byte[] decBytes  = output.doFinal(chunkBytes);
                if(decBytes !=null)
                    bOut.write(decBytes);
                offSet = offSet + chunkSize;
            }
            return bOut.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
