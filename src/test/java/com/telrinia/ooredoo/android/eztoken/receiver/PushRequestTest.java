package com.telrinia.ooredoo.android.eztoken.receiver;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.widget.EditText;

import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.activity.AuthorizationActivity;
import com.telrinia.ooredoo.android.eztoken.activity.CircleActivity;
import com.telrinia.ooredoo.android.eztoken.activity.HomeActivity;
import com.telrinia.ooredoo.android.eztoken.activity.PinActivity;
import com.telrinia.ooredoo.android.eztoken.activity.SetPinActivity;
import com.telrinia.ooredoo.android.eztoken.activity.ProcessingActivity;
import com.telrinia.ooredoo.android.eztoken.activity.ResultActivity;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.gateway.GatewayStandIn;
import standin.host.KeyStoreStandIn;
import standin.gateway.GatewayStandIn.RequestType;
import standin.gateway.GatewayStandIn.Suite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push requests from the gateway stand-in: the run plays the push service, delivering the
 * stand-in's payload as the c2dm RECEIVE broadcast, and the system, running the service it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRequestTest {

    private Application app;
    private GatewayStandIn gateway;
    private Intent afterEnrolment;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test's Application under Robolectric: start them afresh
        for (Class<?> c : new Class<?>[]{AppData.class, EzAccountManager.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        EzTokenApplication.currentActivity = null;
        java.security.Provider keyStore = new java.security.Provider("AndroidKeyStore", "1.0", "phone key store") {
        };
        keyStore.put("KeyStore.AndroidKeyStore", PhoneKeyStore.class.getName());
        keyStore.put("KeyPairGenerator.RSA", KeyStoreStandIn.Generator.class.getName());
        java.security.Provider rsa = new java.security.Provider("AndroidOpenSSL", "1.0", "phone RSA") {
        };
        rsa.put("Cipher.RSA/ECB/PKCS1Padding", PhoneRsa.class.getName());
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        Security.addProvider(keyStore);
        Security.addProvider(rsa);
        gateway = GatewayStandIn.start(0);
        AppData.getInstance(app).setGatewayURL(gateway.url());
        afterEnrolment = enrol();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Enrols alice through the app's own activation (the scanner's hand-over to ProcessingActivity). */
    private Intent enrol() {
        Intent scan = new Intent(app, ProcessingActivity.class)
                .putExtra("processAction", 100)
                .putExtra("qrData", gateway.createUser("alice", "7", "Bank", Suite.HOTP))
                .putExtra("activationQRTypeScanned", 0);
        ProcessingActivity pa = Robolectric.buildActivity(ProcessingActivity.class, scan).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(pa).peekNextStartedActivity() != null));
        assertNotNull(gateway.tokenSerial("alice", "7"));
        return shadowOf(pa).getNextStartedActivity();
    }

    private static Map<String, String> fields(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static String ref(String push) throws Exception {
        return new JSONObject(new String(Base64.decode(push, Base64.DEFAULT), "UTF-8")).getString("ref");
    }

    /** The push service's part: the RECEIVE broadcast to the app's receiver; then the system runs the service it starts. */
    private EzPushService push(String payload) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", payload);
        app.sendBroadcast(receive);
        AppRun.settle(50);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        return Robolectric.buildService(EzPushService.class, start).create().startCommand(0, 1).get();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(EzPushService.PUSH_NOTIFICATION_ID);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        AppRun.settle(300);
        return a;
    }

    private Intent nextStarted(Class<?> type) {
        assertTrue(AppRun.until(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void loginInBackgroundNotifiesAndIsApprovedOnScreen() throws Exception {
        String push = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank", "Place", "Doha"));
        push(push);
        assertTrue(AppRun.until(() -> notification() != null));
        Notification n = notification();
        assertEquals(app.getString(R.string.notification_msg), text(n));

        AuthorizationActivity aa = show(AuthorizationActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        String shown = AppRun.texts(aa);
        assertTrue(shown, shown.contains("[Login Request]") && shown.contains("[Place][Doha]") && shown.contains("[alice]"));

        aa.findViewById(R.id.acceptBtn).performClick();
        ProcessingActivity pa = show(ProcessingActivity.class, nextStarted(ProcessingActivity.class));
        Intent result = nextStarted(ResultActivity.class);
        assertEquals(1, gateway.status(ref(push)));
        ResultActivity ra = show(ResultActivity.class, result);
        assertTrue(AppRun.texts(ra).contains("Allow"));
    }

    @Test
    public void transactionOnHomeOpensAuthorizationScreenAndIsDeniedOnScreen() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        AppRun.settle(500);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        String push = gateway.createRequest("alice", "7", RequestType.TX, fields("Amount", "QAR 100.00", "Payee", "Bob"));
        push(push);

        Intent open = nextStarted(AuthorizationActivity.class);
        for (Intent i = open; i != null; i = shadowOf(app).getNextStartedActivity())
            assertTrue(i.getStringExtra("com.parse.Data").contains("\"Payee\":\"Bob\""));
        AuthorizationActivity aa = show(AuthorizationActivity.class, open);
        String shown = AppRun.texts(aa);
        assertTrue(shown, shown.contains("[Transaction Request]") && shown.contains("[Amount][QAR 100.00]") && shown.contains("[Payee][Bob]"));

        aa.findViewById(R.id.rejectBtn).performClick();
        show(ProcessingActivity.class, nextStarted(ProcessingActivity.class));
        Intent result = nextStarted(ResultActivity.class);
        assertEquals(2, gateway.status(ref(push)));
        assertTrue(AppRun.texts(show(ResultActivity.class, result)).contains("Deny"));
    }

    @Test
    public void notificationButtonsApproveAndDenyInTheService() throws Exception {
        String[] answers = {"Allow", "Deny"};
        for (int button = 0; button < 2; button++) {
            String push = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
            push(push);
            assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
            notification().actions[button].actionIntent.send();
            String sent = app.getString(R.string.tx_status_msg, answers[button]);
            assertTrue(AppRun.until(() -> notification() != null && sent.equals(text(notification()))));
            assertEquals(button + 1, gateway.status(ref(push)));
        }
    }

    @Test
    public void pinProtectedRequestIsApprovedOnlyWithTheRightPin() throws Exception {
        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        ((EditText) setPin.findViewById(R.id.pinEditText)).setText("1397");
        ((EditText) setPin.findViewById(R.id.confirmEditText)).setText("1397");
        setPin.findViewById(R.id.nextButton).performClick();
        assertTrue(AppRun.until(() -> app.getSharedPreferences("appSettings", 0).contains("storageLocker")));
        AppData.getInstance(app).setPinEnabled(true); // as SettingsActivity does on SetPinActivity's OK

        for (String pin : new String[]{"2468", "1397"}) {
            String push = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
            push(push);
            assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
            AppData.getInstance(app).setGatewayURL(null); // the account's own gateway (its QR's url) answers from here
            AuthorizationActivity aa = show(AuthorizationActivity.class, shadowOf(notification().actions[0].actionIntent).getSavedIntent());
            Intent askPin = nextStarted(PinActivity.class);
            PinActivity pinScreen = Robolectric.buildActivity(PinActivity.class, askPin).setup().get();
            ((EditText) pinScreen.findViewById(R.id.pinEntryTxt)).setText(pin);
            pinScreen.findViewById(R.id.okBtn).performClick();
            shadowOf(aa).receiveResult(askPin, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
            show(ProcessingActivity.class, nextStarted(ProcessingActivity.class));
            if (pin.equals("1397")) {
                assertTrue(AppRun.texts(show(ResultActivity.class, nextStarted(ResultActivity.class))).contains("Allow"));
                assertEquals(1, gateway.status(ref(push)));
            } else {
                AppRun.settle(2000);
                assertNull(shadowOf(app).peekNextStartedActivity());
                assertEquals(0, gateway.status(ref(push)));
                AppData.getInstance(app).setGatewayURL(gateway.url());
            }
        }
    }

    private void placeAt(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void requestAtATrustedPlaceIsApprovedWithoutATapAndNotFarAway() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        placeAt(25.2854, 51.5310);
        push(gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank")));
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
        AuthorizationActivity aa = show(AuthorizationActivity.class, shadowOf(notification().contentIntent).getSavedIntent());
        aa.findViewById(R.id.locationChkBox).performClick();
        AppRun.settle(200);

        String there = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
        push(there);
        String sent = app.getString(R.string.tx_status_msg, "Allow");
        assertTrue(AppRun.until(() -> notification() != null && sent.equals(text(notification()))));
        assertEquals(1, gateway.status(ref(there)));

        placeAt(25.2954, 51.5310); // about 1.1 km north
        String far = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
        push(far);
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
        AppRun.settle(1000);
        assertEquals(0, gateway.status(ref(far)));

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        push(gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank")));
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null)); // no fix: asked as usual
    }

    @Test
    public void pushTokenIsRegisteredWithTheGateway() throws Exception {
        assertEquals(HomeActivity.class.getName(), afterEnrolment.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class).setup().newIntent(afterEnrolment);
        String token = FirebaseInstanceId.getInstance().getToken(app.getString(R.string.gcm_project_number), "FCM");
        SharedPreferences prefs = app.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        assertTrue(AppRun.until(() -> prefs.getString("registeredPushGateways", "").contains(gateway.url() + ";")));
        assertEquals(java.util.Collections.singletonList(token), gateway.registeredTokens());
        assertTrue(prefs.getBoolean("gcmTokenAlreadyRegistered", false));

        // a token the push service hands over in its REGISTRATION broadcast is kept
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "renewed-token"));
        AppRun.settle(50);
        Robolectric.buildService(EzPushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("renewed-token", prefs.getString("gcmToken", null));
    }

    @Test
    public void offlineTransactionAfterTiltShowsTheSignatureOtp() throws Exception {
        AppData.getInstance(app).setTiltEnabled(true);
        Intent scanned = new Intent(app, AuthorizationActivity.class).putExtra("isFromScan", true).putExtra("isOffline", true)
                .putExtra("com.parse.Data", "{\"rc\":\"0\",\"uid\":\"alice\",\"gid\":7,\"ref\":\"R1\",\"t\":\"2\",\"msg\":{\"Amount\":\"100\"}}");
        AuthorizationActivity aa = show(AuthorizationActivity.class, scanned);
        aa.findViewById(R.id.otpBtn).performClick();
        Intent tilt = nextStarted(CircleActivity.class);
        String otp = tilt.getStringExtra("isOffline");
        assertTrue(otp != null && otp.matches("\\d{6,8}"));
        // the tilt screen's answer on the right angle: RESULT_OK with the signature OTP under "extra"
        shadowOf(aa).receiveResult(tilt, Activity.RESULT_OK, new Intent().putExtra("extra", otp));
        AppRun.settle(200);
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(otp));
    }

    /**
     * Host: the phone's key store hands out a private key entry without a password
     * (KeyStore.getEntry(alias, null), as the app's eData/lData ask); the shared stand-in's store
     * lacks that, so this store adds it over the stand-in's keys. Likewise its RSA cipher takes no
     * doFinal(output, offset) without input, which the phone's does (PhoneRsa).
     */
    public static final class PhoneKeyStore extends KeyStoreSpi {
        private final KeyStoreStandIn.Store store = new KeyStoreStandIn.Store();

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Key key = store.engineGetKey(alias, null);
            return key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, store.engineGetCertificateChain(alias)) : null;
        }

        public Key engineGetKey(String a, char[] p) { return store.engineGetKey(a, p); }
        public Certificate[] engineGetCertificateChain(String a) { return store.engineGetCertificateChain(a); }
        public Certificate engineGetCertificate(String a) { return store.engineGetCertificate(a); }
        public Date engineGetCreationDate(String a) { return store.engineGetCreationDate(a); }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) throws java.security.KeyStoreException { store.engineSetKeyEntry(a, k, p, c); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) throws java.security.KeyStoreException { store.engineSetKeyEntry(a, k, c); }
        public void engineSetCertificateEntry(String a, Certificate c) throws java.security.KeyStoreException { store.engineSetCertificateEntry(a, c); }
        public void engineDeleteEntry(String a) throws java.security.KeyStoreException { store.engineDeleteEntry(a); }
        public Enumeration<String> engineAliases() { return store.engineAliases(); }
        public boolean engineContainsAlias(String a) { return store.engineContainsAlias(a); }
        public int engineSize() { return store.engineSize(); }
        public boolean engineIsKeyEntry(String a) { return store.engineIsKeyEntry(a); }
        public boolean engineIsCertificateEntry(String a) { return store.engineIsCertificateEntry(a); }
        public String engineGetCertificateAlias(Certificate c) { return store.engineGetCertificateAlias(c); }
        public void engineStore(OutputStream s, char[] p) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException { store.engineStore(s, p); }
        public void engineLoad(InputStream s, char[] p) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException { store.engineLoad(s, p); }
    }

    public static final class PhoneRsa extends javax.crypto.CipherSpi {
        private final javax.crypto.Cipher jdk;
        private int mode, n;

        public PhoneRsa() throws Exception { jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE"); }
        protected void engineSetMode(String m) { }
        protected void engineSetPadding(String p) { }
        protected int engineGetBlockSize() { return mode == javax.crypto.Cipher.ENCRYPT_MODE ? n - 11 : n; }
        protected int engineGetOutputSize(int len) { return n; }
        protected byte[] engineGetIV() { return null; }
        protected java.security.AlgorithmParameters engineGetParameters() { return null; }
        protected void engineInit(int op, Key k, java.security.SecureRandom r) throws java.security.InvalidKeyException {
            mode = op;
            n = (((java.security.interfaces.RSAKey) k).getModulus().bitLength() + 7) / 8;
            jdk.init(op, k);
        }
        protected void engineInit(int op, Key k, java.security.spec.AlgorithmParameterSpec p, java.security.SecureRandom r) throws java.security.InvalidKeyException { engineInit(op, k, r); }
        protected void engineInit(int op, Key k, java.security.AlgorithmParameters p, java.security.SecureRandom r) throws java.security.InvalidKeyException { engineInit(op, k, r); }
        protected byte[] engineUpdate(byte[] in, int off, int len) { return jdk.update(in, off, len); }
        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int o) throws javax.crypto.ShortBufferException { return jdk.update(in, off, len, out, o); }
        protected byte[] engineDoFinal(byte[] in, int off, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return in == null ? jdk.doFinal() : jdk.doFinal(in, off, len);
        }
        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int o) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return in == null ? jdk.doFinal(out, o) : jdk.doFinal(in, off, len, out, o);
        }
    }
}
