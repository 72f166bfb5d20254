/*
 * Drives the app's push-request flow end to end under Robolectric against a GatewayStandIn. In
 * setUp each test enrols an account through ProcessingActivity, and push hands a request payload
 * to the app's receiver and then runs the EzPushService it asked to start. Depending on the case,
 * the request arrives as a notification, with or without action buttons, or as a started
 * AuthorizationActivity. It is answered by tapping a screen or notification button, by entering a
 * PIN, or by standing at a trusted location, and the gateway's recorded status for the request's
 * ref is checked. Robolectric only queues started activities and services, so the tests take each
 * one from the application's queue and build it by hand.
 */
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

import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.gateway.GatewayStandIn;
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
    /**
     * The intent that ProcessingActivity started once enrolment finished.
     * pushTokenIsRegisteredWithTheGateway delivers it to HomeActivity.
     */
    private Intent afterEnrolment;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A static field that outlives a single test, so it is reset. The background cases expect
        // a notification rather than a started screen unless openHome has run.
        EzTokenApplication.currentActivity = null;
        gateway = GatewayStandIn.start(0);
        // Points the app at this gateway, so that enrolment and request pulls reach it.
        AppData.getInstance(app).setGatewayURL(gateway.url());
        afterEnrolment = enrol();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Enrols alice through the app's own activation (the scanner's hand-over to ProcessingActivity). */
    private Intent enrol() {
        // Gives ProcessingActivity the intent the scanner would hand over, carrying activation
        // data the gateway built for the user, group and HOTP suite.
        Intent scan = new Intent(app, ProcessingActivity.class)
                .putExtra("processAction", 100)
                .putExtra("qrData", gateway.createUser("alice", "7", "Bank", Suite.HOTP))
                .putExtra("activationQRTypeScanned", 0);
        ProcessingActivity pa = Robolectric.buildActivity(ProcessingActivity.class, scan).setup().get();
        // Enrolment runs asynchronously and counts as done once ProcessingActivity starts its next
        // screen. By then the gateway must hold a token serial for the account.
        assertTrue(AppRun.until(() -> shadowOf(pa).peekNextStartedActivity() != null));
        assertNotNull(gateway.tokenSerial("alice", "7"));
        return shadowOf(pa).getNextStartedActivity();
    }

    /**
     * Builds an ordered map from alternating keys and values, so fields("A","1","B","2") gives
     * {A=1, B=2} in that order. It needs an even number of arguments.
     */
    private static Map<String, String> fields(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * A push payload is Base64 of a JSON object. Its ref is the key for asking the gateway about
     * the request's status.
     */
    private static String ref(String push) throws Exception {
        return new JSONObject(new String(Base64.decode(push, Base64.DEFAULT), "UTF-8")).getString("ref");
    }

    /** The push service's part: the RECEIVE broadcast to the app's receiver; then the system runs the service it starts. */
    private EzPushService push(String payload) {
        // setPackage makes the broadcast explicit, so it reaches this app's receiver.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", payload);
        app.sendBroadcast(receive);
        AppRun.settle(50);
        // The receiver only starts EzPushService. Robolectric records that start without running
        // it, so the intent is taken from the queue and the service is created and given one start
        // command here.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        return Robolectric.buildService(EzPushService.class, start).create().startCommand(0, 1).get();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the one push notification id. This returns null until the service has posted
        // it, which the waits below rely on.
        return shadowOf(nm).getNotification(EzPushService.PUSH_NOTIFICATION_ID);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing, so a comparison
        // simply fails.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // Builds the screen through setup, reports window focus, then lets the main looper run for
        // 300 ms so the screen's posted work is done before the test inspects it.
        T a = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        AppRun.settle(300);
        return a;
    }

    private Intent nextStarted(Class<?> type) {
        // Waits for the next started activity, removes it from the queue and checks its class, so
        // a wrong screen fails at once.
        assertTrue(AppRun.until(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void loginInBackgroundNotifiesAndIsApprovedOnScreen() throws Exception {
        String push = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank", "Place", "Doha"));
        push(push);
        // With no screen in front, the request arrives as a notification that carries the generic
        // notification message.
        assertTrue(AppRun.until(() -> notification() != null));
        Notification n = notification();
        assertEquals(app.getString(R.string.notification_msg), text(n));

        // The notification's content intent holds the intent to open, and that intent is launched
        // by hand.
        AuthorizationActivity aa = show(AuthorizationActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        String shown = AppRun.texts(aa);
        // AppRun.texts joins every text on the screen. Each field appears as its name and value in
        // brackets, and the account's user id is shown too.
        assertTrue(shown, shown.contains("[Login Request]") && shown.contains("[Place][Doha]") && shown.contains("[alice]"));

        aa.findViewById(R.id.acceptBtn).performClick();
        ProcessingActivity pa = show(ProcessingActivity.class, nextStarted(ProcessingActivity.class));
        Intent result = nextStarted(ResultActivity.class);
        // The test expects status 1 after approval. The denial test expects 2, and an unanswered
        // request stays at 0.
        assertEquals(1, gateway.status(ref(push)));
        ResultActivity ra = show(ResultActivity.class, result);
        assertTrue(AppRun.texts(ra).contains("Allow"));
    }

    /** The app open on HomeActivity, with what its start launched already handled. */
    private void openHome() {
        // HomeActivity is built up to window focus. Everything it started is then drained from the
        // queue, so nextStarted later sees only what the push starts.
        Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        AppRun.settle(500);
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @Test
    public void transactionOnHomeOpensAuthorizationScreenAndIsDeniedOnScreen() throws Exception {
        openHome();
        String push = gateway.createRequest("alice", "7", RequestType.TX, fields("Amount", "QAR 100.00", "Payee", "Bob"));
        push(push);

        // With the home screen open, the push starts AuthorizationActivity instead of posting a
        // notification. Each screen it started, if there is more than one, must carry the request
        // JSON under com.parse.Data.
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
        // The test expects button 0 to approve and button 1 to deny. Each round uses a fresh
        // request and expects status button+1, with the notification replaced by the sent-answer
        // message.
        for (int button = 0; button < 2; button++) {
            String push = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
            push(push);
            assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
            // Sending the action's PendingIntent answers the request inside the service, with no
            // screen opened.
            notification().actions[button].actionIntent.send();
            String sent = app.getString(R.string.tx_status_msg, answers[button]);
            assertTrue(AppRun.until(() -> notification() != null && sent.equals(text(notification()))));
            assertEquals(button + 1, gateway.status(ref(push)));
        }
    }

    /** Sets the PIN 1397 on SetPinActivity and turns it on, as SettingsActivity does on its OK. */
    private void turnPinOn() {
        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        ((EditText) setPin.findViewById(R.id.pinEditText)).setText("1397");
        ((EditText) setPin.findViewById(R.id.confirmEditText)).setText("1397");
        // The PIN counts as saved once the storageLocker preference appears. Turning the PIN on is
        // a separate setting, set right after.
        setPin.findViewById(R.id.nextButton).performClick();
        assertTrue(AppRun.until(() -> app.getSharedPreferences("appSettings", 0).contains("storageLocker")));
        AppData.getInstance(app).setPinEnabled(true);
    }

    @Test
    public void pinProtectedRequestIsApprovedOnlyWithTheRightPin() throws Exception {
        turnPinOn();

        for (String pin : new String[]{"2468", "1397"}) {
            String push = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
            push(push);
            assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
            AppData.getInstance(app).setGatewayURL(null); // the account's own gateway (its QR's url) answers from here
            // With the PIN on, the approve action opens AuthorizationActivity instead of answering
            // in the service, and that screen then asks for the PIN.
            AuthorizationActivity aa = show(AuthorizationActivity.class, shadowOf(notification().actions[0].actionIntent).getSavedIntent());
            Intent askPin = nextStarted(PinActivity.class);
            PinActivity pinScreen = Robolectric.buildActivity(PinActivity.class, askPin).setup().get();
            ((EditText) pinScreen.findViewById(R.id.pinEntryTxt)).setText(pin);
            pinScreen.findViewById(R.id.okBtn).performClick();
            // PinActivity's result code and intent are handed back to AuthorizationActivity by
            // hand, as the system would when the PIN screen finishes.
            shadowOf(aa).receiveResult(askPin, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
            if (pin.equals("1397")) {
                show(ProcessingActivity.class, nextStarted(ProcessingActivity.class));
                assertTrue(AppRun.texts(show(ResultActivity.class, nextStarted(ResultActivity.class))).contains("Allow"));
                assertEquals(1, gateway.status(ref(push)));
            } else { // no signature: the error stays on the screen and nothing is sent
                // Two seconds gives any send time to happen before the test asserts that none did.
                AppRun.settle(2000);
                assertNull(shadowOf(app).peekNextStartedActivity());
                assertFalse(aa.isFinishing());
                assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.generate_otp_error_message)));
                assertEquals(0, gateway.status(ref(push)));
                // Restores the app's gateway setting so the next round starts as the first one
                // did.
                AppData.getInstance(app).setGatewayURL(gateway.url());
            }
        }
    }

    /**
     * Enables GPS and sets a last known fix with 10 m accuracy, stamped with the current time.
     */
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

    /** A login approved on screen with "Trust this location" ticked, at the place given. */
    private void trustPlace(double lat, double lon) throws Exception {
        // Without these permissions granted, the location set below cannot be read.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        placeAt(lat, lon);
        push(gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank")));
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
        AuthorizationActivity aa = show(AuthorizationActivity.class, shadowOf(notification().contentIntent).getSavedIntent());
        aa.findViewById(R.id.locationChkBox).performClick();
        // The settle lets the work started by the tick finish before the next request is pushed.
        AppRun.settle(200);
    }

    @Test
    public void requestAtATrustedPlaceIsApprovedWithoutATapAndNotFarAway() throws Exception {
        trustPlace(25.2854, 51.5310);
        String there = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
        // At the same place, the next request is approved with no tap. The notification shows the
        // sent-Allow message and the status becomes 1.
        push(there);
        String sent = app.getString(R.string.tx_status_msg, "Allow");
        assertTrue(AppRun.until(() -> notification() != null && sent.equals(text(notification()))));
        assertEquals(1, gateway.status(ref(there)));

        placeAt(25.2954, 51.5310); // about 1.1 km north
        String far = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
        push(far);
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
        // About 1.1 km away, the request keeps its buttons and, after a second, its status is
        // still 0.
        AppRun.settle(1000);
        assertEquals(0, gateway.status(ref(far)));

        // Turns GPS off so that no location fix is available for the next request.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        push(gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank")));
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null)); // no fix: asked as usual
    }

    @Test
    public void requestAtATrustedPlaceWithTheAppOnHomeIsShownOrApproved() throws Exception {
        trustPlace(25.2854, 51.5310);
        openHome();
        String there = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
        String ref = ref(there);
        push(there);
        // With HomeActivity open, either outcome passes: approval at the trusted place (status 1),
        // or a started AuthorizationActivity. Whichever comes first ends the wait.
        assertTrue(AppRun.until(() -> gateway.status(ref) == 1 || shadowOf(app).peekNextStartedActivity() != null));
        AppRun.settle(1000);
        if (gateway.status(ref) != 1)
            assertTrue(AppRun.texts(show(AuthorizationActivity.class, nextStarted(AuthorizationActivity.class))).contains("[Login Request]"));
    }

    @Test
    public void requestDeliveredAgainAtATrustedPlaceIsNotSignedWithoutItsDetails() throws Exception {
        trustPlace(25.2854, 51.5310);
        String there = gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank"));
        String ref = ref(there);
        push(there);
        assertTrue(AppRun.until(() -> gateway.status(ref) == 1));
        push(there); // the gateway now refuses its details (-104), so there is nothing to sign
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
        // The first approval stays the only answer, and the repeated push is asked about through a
        // notification.
        assertEquals(1, gateway.status(ref));
    }

    @Test
    public void pushThatIsNoRequestIsReportedInTheBackground() throws Exception {
        // A Base64 payload that is not a request JSON. The service reports it with the cannot-pull
        // message.
        push(Base64.encodeToString("no request".getBytes("UTF-8"), Base64.NO_WRAP));
        assertTrue(AppRun.until(() -> notification() != null));
        assertEquals(app.getString(R.string.alert_cannot_pull_tx_msg), text(notification()));
    }

    @Test
    public void tokenIsKeptWhenTheKeyStoreCannotEncryptIt() throws Exception {
        Security.removeProvider("AndroidOpenSSL"); // the key store's cipher fails; reading still falls back to the platform's
        push(gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank")));
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
        // After the failed encryption, the account's device data can still be read back.
        assertNotNull(EzAccountManager.getInstance(app).getEzAccountByUidAndGid("alice", "7").getAccountDevice());
    }

    @Test
    public void pinProtectedRequestIsPulledFromTheAccountsOwnGateway() throws Exception {
        turnPinOn();
        AppData.getInstance(app).setGatewayURL("http://127.0.0.1:9"); // the app's setting names another gateway than alice's QR
        push(gateway.createRequest("alice", "7", RequestType.LOGIN, fields("Application Name", "MyBank")));
        assertTrue(AppRun.until(() -> notification() != null && notification().actions != null));
    }

    @Test
    public void pushTokenIsRegisteredWithTheGateway() throws Exception {
        // Enrolment ends by starting HomeActivity. The test expects that delivering this intent to
        // a home screen makes the app register its push token.
        assertEquals(HomeActivity.class.getName(), afterEnrolment.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class).setup().newIntent(afterEnrolment);
        // The token the app should have sent, read from the same FirebaseInstanceId under the
        // app's project number.
        String token = FirebaseInstanceId.getInstance().getToken(app.getString(R.string.gcm_project_number), "FCM");
        SharedPreferences prefs = app.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        // registeredPushGateways lists gateway URLs, each one ending in ';'. The wait ends once
        // this gateway's entry appears.
        assertTrue(AppRun.until(() -> prefs.getString("registeredPushGateways", "").contains(gateway.url() + ";")));
        // The gateway must have seen exactly one registration, carrying that token.
        assertEquals(java.util.Collections.singletonList(token), gateway.registeredTokens());
        assertTrue(prefs.getBoolean("gcmTokenAlreadyRegistered", false));

        // a token the push service hands over in its REGISTRATION broadcast is kept
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "renewed-token"));
        AppRun.settle(50);
        // As in push, the receiver only queues the service start, so the service is run here.
        Robolectric.buildService(EzPushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("renewed-token", prefs.getString("gcmToken", null));
    }

    @Test
    public void offlineTransactionAfterTiltShowsTheSignatureOtp() throws Exception {
        AppData.getInstance(app).setTiltEnabled(true);
        // A scanned offline transaction. The request JSON comes inside the intent, so no gateway
        // call is needed to show it.
        Intent scanned = new Intent(app, AuthorizationActivity.class).putExtra("isFromScan", true).putExtra("isOffline", true)
                .putExtra("com.parse.Data", "{\"rc\":\"0\",\"uid\":\"alice\",\"gid\":7,\"ref\":\"R1\",\"t\":\"2\",\"msg\":{\"Amount\":\"100\"}}");
        AuthorizationActivity aa = show(AuthorizationActivity.class, scanned);
        aa.findViewById(R.id.otpBtn).performClick();
        // With tilt on, tapping OTP starts CircleActivity. That screen gets the signature OTP, 6
        // to 8 digits, under the isOffline extra.
        Intent tilt = nextStarted(CircleActivity.class);
        String otp = tilt.getStringExtra("isOffline");
        assertTrue(otp != null && otp.matches("\\d{6,8}"));
        // the tilt screen's answer on the right angle: RESULT_OK with the signature OTP under "extra"
        shadowOf(aa).receiveResult(tilt, Activity.RESULT_OK, new Intent().putExtra("extra", otp));
        AppRun.settle(200);
        // Once the OTP is returned, it must be shown in a dialog that is still open.
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(otp));
    }

    /** The offline OTP dialog's Cancel closes the authorization screen at once, not when the OTP runs out. */
    @Test
    public void cancellingTheOfflineOtpClosesTheScreen() {
        Intent scanned = new Intent(app, AuthorizationActivity.class).putExtra("isFromScan", true).putExtra("isOffline", true)
                .putExtra("com.parse.Data", "{\"rc\":\"0\",\"uid\":\"alice\",\"gid\":7,\"ref\":\"R1\",\"t\":\"2\",\"msg\":{\"Amount\":\"100\"}}");
        AuthorizationActivity aa = show(AuthorizationActivity.class, scanned);
        aa.findViewById(R.id.otpBtn).performClick();
        // The dialog's negative button is its Cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        AppRun.settle(200);
        assertTrue(aa.isFinishing());
    }

    /** A pulled request for an account with trusted places, and no fix yet, is shown to be answered. */
    @Test
    public void pulledRequestWithoutAFixIsShownAsUsual() throws Exception {
        trustPlace(25.2854, 51.5310);
        // GPS is turned off after the place was trusted, so the pulled request meets trusted
        // places but no fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent pulled = new Intent(app, AuthorizationActivity.class).putExtra("isFromScan", true)
                .putExtra("com.parse.Data", "{\"rc\":\"0\",\"s\":\"0\",\"uid\":\"alice\",\"gid\":\"7\",\"ref\":\"R2\",\"t\":\"1\",\"msg\":{\"Application Name\":\"MyBank\"}}");
        assertTrue(AppRun.texts(show(AuthorizationActivity.class, pulled)).contains("[Login Request]"));
    }
}
