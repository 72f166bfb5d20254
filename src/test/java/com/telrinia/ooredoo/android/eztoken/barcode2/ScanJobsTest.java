/*
 * Exercises the scanner's jobs from the home screen: adding an account through the online or
 * offline choice, importing otpauth URIs, and scanning transaction QRs from an account's row. Each
 * test starts a GatewayStandIn, points AppData at it, grants the camera and waits for home to
 * offer Add Account; the gateway is stopped afterwards. Scans bypass the camera: scan() finds the
 * processor registered on the screen's detector and hands it a synthetic detection, after which
 * next() turns the started intent into the following activity, so a flow runs screen by screen.
 * Several static helpers are also called from OfflineChoiceTest.
 */
package com.telrinia.ooredoo.android.eztoken.barcode2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.activity.AuthorizationActivity;
import com.telrinia.ooredoo.android.eztoken.activity.HomeActivity;
import com.telrinia.ooredoo.android.eztoken.activity.ProcessingActivity;
import com.telrinia.ooredoo.android.eztoken.activity.SplashActivity;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

import standin.gateway.GatewayStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private GatewayStandIn gateway;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayStandIn.start(0);
        AppData.getInstance(RuntimeEnvironment.getApplication()).setGatewayURL(gateway.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The splash must start its next screen before home is built, so start-up has finished
        // first.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppRun.until(() -> AppRun.texts(home).contains("Add Account")));
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Add Account on home (and the first-time hint's OK): the scanner intent home starts. */
    private Intent addAccount() {
        // Cleared so the intent read after the click is the one this click started.
        shadowOf(home).clearNextStartedActivities();
        // Searched from the window's decor view, so the visible copy anywhere in the window is
        // clicked.
        shown(home.getWindow().getDecorView(), R.id.addAccountBtn).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        // The hint only appears the first time, so its absence is not an error; a dismissed dialog
        // is skipped by isShowing.
        if (hint != null && hint.isShowing())
            hint.findViewById(R.id.btnPositive).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The visible view with this id (a screen may hold hidden copies). */
    static View shown(View v, int id) {
        // An invisible view ends the search for its whole subtree, so a visible view inside a
        // hidden container is never returned.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v.getId() == id)
            return v;
        // Depth-first, and the first match in child order wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The host's part: the detector hands the screen's processor a detection carrying text. */
    @SuppressWarnings("unchecked")
    public static void scan(Detector<Barcode> detector, String text) throws Exception {
        Detector.Processor<Barcode> processor = null;
        // Any field of Detector typed as its Processor is taken, so the library's own field name
        // is not relied on.
        for (Field f : Detector.class.getDeclaredFields())
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                processor = (Detector.Processor<Barcode>) f.get(detector);
            }
        Barcode barcode = new Barcode();
        // Both the raw and the display value carry the text, whichever one the processor reads.
        barcode.rawValue = barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // A single detection under key 0; true reports the detector as operational.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        // Idles the main looper so any work the processor posted has run before the caller
        // inspects what was started.
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static Detector<Barcode> detector(Activity scanner) throws Exception {
        // Unlike OfflineChoiceTest, this reads the screen's own barcodeDetector field;
        // getDeclaredField on the runtime class throws when it is absent.
        Field f = scanner.getClass().getDeclaredField("barcodeDetector");
        f.setAccessible(true);
        return (Detector<Barcode>) f.get(scanner);
    }

    private static BarcodeCaptureActivity scanner(Intent intent) {
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
    }

    private static void choose(int radio) {
        // Clicks in the most recent dialog, which must be the one holding the radio.
        ShadowDialog.getLatestDialog().findViewById(radio).performClick();
    }

    /** After the scanner's online/offline choice the camera runs: no "camera could not be started" alert shows. */
    public static void assertNoCameraErrorAlert() {
        // Idling first lets the work started by the choice run before the dialogs are checked.
        ShadowLooper.idleMainLooper();
        String error = RuntimeEnvironment.getApplication().getString(R.string.camera_error_msg);
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(error));
    }

    /** Taps OK on the scanner's camera-permission explanation. */
    public static void okCameraRationale() {
        String rationale = RuntimeEnvironment.getApplication().getString(R.string.cam_perm_err_msg);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(rationale))
                d.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void chooseMode(int radio) {
        choose(radio);
        // Every mode choice made by the tests below is followed by this camera check.
        assertNoCameraErrorAlert();
    }

    private static String dialogTexts() {
        // Text of the latest dialog only, whether or not it is still showing.
        return AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits for a start, then takes it off the queue and fails when it is for another class.
        assertTrue(AppRun.until(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Home's row for the account: the view holding its name. */
    private static View row(HomeActivity h, String name) {
        // Matches "[name]", the bracketed form in which the other assertions also look for a
        // single text, and waits for it before searching rows.
        assertTrue(AppRun.until(() -> AppRun.texts(h).contains("[" + name + "]")));
        ListView list = h.findViewById(R.id.account_list);
        // Only the list's laid-out children are checked.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppRun.texts(list.getChildAt(i)).contains("[" + name + "]"))
                return list.getChildAt(i);
        throw new AssertionError(name);
    }

    /** Scans an activation QR in the offline choice: ProcessingActivity shows regconfirm_layout. */
    private ProcessingActivity enrolOffline(String uid) throws Exception {
        // Every offline enrolment here uses gid 7 and an HOTP suite.
        String qr = gateway.createUser(uid, "7", "MyBank", GatewayStandIn.Suite.HOTP);
        BarcodeCaptureActivity scanner = scanner(addAccount());
        chooseMode(R.id.offlineRadioBtn);
        scan(detector(scanner), qr);
        ProcessingActivity pa = next(scanner, ProcessingActivity.class);
        // Returned once the registration code is filled in; the caller chooses OK or Cancel.
        assertTrue(AppRun.until(() -> pa.findViewById(R.id.regTxt) != null && text(pa, R.id.regTxt).length() > 0));
        return pa;
    }

    private static String zipped(String json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The marker bytes come before the archive, so the encoded data is the marker followed by
        // a zip holding one entry with the JSON.
        out.write("@EZQR".getBytes("UTF-8"));
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("qr.json"));
        zip.write(json.getBytes("UTF-8"));
        // Closing finishes the archive; only then does the buffer hold complete zip data.
        zip.close();
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void onlineActivationQrPlainAndZippedReachProcessing() throws Exception {
        // The first QR is used as the gateway issued it; the second user's QR is decoded to JSON
        // so zipped() can repack it.
        String plain = gateway.createUser("alice", "7", "MyBank", GatewayStandIn.Suite.HOTP);
        String json = new String(java.util.Base64.getDecoder().decode(
                gateway.createUser("bob", "7", "MyBank", GatewayStandIn.Suite.TOTP)), "UTF-8");
        for (String qr : new String[] { plain, zipped(json) }) {
            // Each pass starts from home and opens a fresh scanner.
            BarcodeCaptureActivity scanner = scanner(addAccount());
            chooseMode(R.id.onlineRadioBtn);
            scan(detector(scanner), qr);
            ProcessingActivity pa = next(scanner, ProcessingActivity.class);
            Intent in = pa.getIntent();
            // Both forms reach the activation action with scan type 0.
            assertEquals(100, in.getIntExtra("processAction", -1));
            assertEquals(0, in.getIntExtra("activationQRTypeScanned", -1));
            // Reference comparison suffices: qr is one of the two array elements and is the same
            // object as plain only on the first pass.
            String uid = qr == plain ? "alice" : "bob";
            String data = in.getStringExtra("qrData");
            // The plain QR is passed on unchanged; the zipped one arrives as Base64 of the
            // unpacked JSON, decoded here with flags 0, Base64.DEFAULT.
            if (qr == plain)
                assertEquals(plain, data);
            else
                assertEquals(json, new String(android.util.Base64.decode(data, 0), "UTF-8"));
            row(next(pa, HomeActivity.class), uid);
            // Online enrolment leaves a token on the gateway for the user.
            assertNotNull(gateway.tokenSerial(uid, "7"));
        }
    }

    static String rfcOtp(String algo, byte[] key, long counter) throws Exception {
        Mac mac = Mac.getInstance("Hmac" + algo);
        mac.init(new SecretKeySpec(key, "RAW"));
        // The counter is written as 8 big-endian bytes.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // Offset from the last byte of whatever digest the algorithm gives, 20 bytes for SHA1 and
        // 32 for SHA256, so o + 3 stays inside either.
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1000000);
    }

    @Test
    public void otpauthQrEnrolsTokenShowingRfcOtp() throws Exception {
        byte[] key20 = "12345678901234567890".getBytes("US-ASCII");
        byte[] key32 = "12345678901234567890123456789012".getBytes("US-ASCII");
        String[][] variants = { { "totp", "SHA1" }, { "totp", "SHA256" }, { "hotp", "SHA1" }, { "hotp", "SHA256" } };
        for (String[] v : variants) {
            // Key length follows the hash: 20 bytes for SHA1, 32 for SHA256.
            byte[] key = v[1].equals("SHA1") ? key20 : key32;
            // The issuer differs per variant, e.g. "totpSHA256", so each pass finds its own row
            // among the accounts added before.
            String issuer = v[0] + v[1];
            // Base32 padding is stripped from the secret; TOTP gets a 30-second period and HOTP a
            // counter of 5.
            String uri = "otpauth://" + v[0] + "/" + issuer + ":carol?secret=" + new Base32().encodeAsString(key).replace("=", "")
                    + "&issuer=" + issuer + "&digits=6&algorithm=" + v[1] + (v[0].equals("totp") ? "&period=30" : "&counter=5");
            BarcodeCaptureActivity scanner = scanner(addAccount());
            chooseMode(R.id.offlineRadioBtn);
            scan(detector(scanner), uri);
            ProcessingActivity pa = next(scanner, ProcessingActivity.class);
            HomeActivity listed = next(pa, HomeActivity.class);
            // The TOTP period is taken before the tap and again after the dialog opens, so a
            // boundary passing in between still matches one of the two.
            long t = System.currentTimeMillis() / 30000;
            row(listed, issuer).findViewById(R.id.optionsBtn).performClick();
            assertTrue(AppRun.until(() -> dialogTexts().contains("One-Time Password")));
            // HOTP is expected at the URI's counter of 5.
            String otp = v[0].equals("hotp") ? rfcOtp(v[1], key, 5) : rfcOtp(v[1], key, t);
            String later = v[0].equals("hotp") ? otp : rfcOtp(v[1], key, System.currentTimeMillis() / 30000);
            assertTrue(issuer, dialogTexts().contains("[" + otp + "]") || dialogTexts().contains("[" + later + "]"));
        }
    }

    @Test
    public void offlineChoiceShowsSerialAndRegCodeOkStoresCancelDoesNot() throws Exception {
        ProcessingActivity pa = enrolOffline("dave");
        String sn = text(pa, R.id.snTxt);
        assertTrue(sn.matches("\\d{16}") && text(pa, R.id.regTxt).length() > 0);
        pa.findViewById(R.id.cancelBtn).performClick();
        // Cancel asks for confirmation; its positive button abandons enrolment and returns home.
        choose(R.id.btnPositive);
        next(pa, HomeActivity.class);
        EzAccountManager accounts = EzAccountManager.getInstance(pa);
        // Nothing is stored for the cancelled serial.
        assertNull(accounts.getEzAccountBySN(sn));

        pa = enrolOffline("erin");
        sn = text(pa, R.id.snTxt);
        row(confirm(pa), "erin");
        // The second user, confirmed with OK, is stored and flagged as offline activated, while
        // the cancelled first one is still absent.
        assertTrue(accounts.getEzAccountBySN(sn).isOfflineActivated());
        assertNull(accounts.getEzAccountByUidAndGid("dave", "7"));
    }

    /** From the account's row on home: its bottom sheet's Scan QR opens the scanner in mode 2. */
    private BarcodeCaptureActivity txScanner(HomeActivity h, String uid) {
        shadowOf(h).clearNextStartedActivities();
        // Tapping the row's text opens the account's bottom sheet, which is then the latest
        // dialog.
        row(h, uid).findViewById(R.id.rowTxtLayout).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.scanQRBtn).performClick();
        ShadowLooper.idleMainLooper();
        return next(h, BarcodeCaptureActivity.class);
    }

    private static String txQr(String uid) {
        // gid is a number here while uid is whatever the caller passes; the amount's dd value is
        // the text the authorization screen later shows.
        String json = "{\"rc\":\"0\",\"s\":\"0\",\"uid\":\"" + uid + "\",\"gid\":7,\"ref\":\"TX1\",\"t\":\"2\","
                + "\"msg\":{\"Amount\":{\"sd\":\"100.00\",\"dd\":\"QAR 100.00\"}},\"f\":{\"txRKey\":[],\"txUBio\":0}}";
        // Encoded with the platform default charset; the JSON is plain ASCII.
        return java.util.Base64.getEncoder().encodeToString(json.getBytes());
    }

    /** OK on regconfirm_layout and Yes: the account is stored and home opens. */
    private static HomeActivity confirm(ProcessingActivity pa) {
        pa.findViewById(R.id.okBtn).performClick();
        // OK asks for confirmation; its positive button stores the account.
        choose(R.id.btnPositive);
        return next(pa, HomeActivity.class);
    }

    @Test
    public void offlineTransactionQrShowsSignatureOtp() throws Exception {
        BarcodeCaptureActivity scanner = txScanner(confirm(enrolOffline("alice")), "alice");
        assertEquals(2, scanner.getIntent().getIntExtra("scanMode", -1));
        // The uid is given in capitals against the lower-case enrolled one, and the test still
        // expects the authorization screen.
        scan(detector(scanner), txQr("ALICE"));
        AuthorizationActivity aa = next(scanner, AuthorizationActivity.class);
        // Focus is reported by hand; setup() does not deliver it.
        aa.onWindowFocusChanged(true);
        assertTrue(AppRun.until(() -> aa.findViewById(R.id.gen_otp_layout).getVisibility() == View.VISIBLE));
        assertTrue(AppRun.texts(aa).contains("[QAR 100.00]"));
        aa.findViewById(R.id.otpBtn).performClick();
        // The latest dialog's texts must start with the title followed by a six-digit code.
        assertTrue(AppRun.until(() -> dialogTexts().matches("\\[One-Time Password\\]\\[\\d{6}\\].*")));
    }

    @Test
    public void transactionQrForAnotherAccountOrNoTransactionIsRefused() throws Exception {
        HomeActivity h = confirm(enrolOffline("alice"));
        BarcodeCaptureActivity scanner = txScanner(h, "alice");
        // A transaction for another uid is refused and no screen starts.
        scan(detector(scanner), txQr("bob"));
        assertTrue(dialogTexts().contains("[Wrong Account]"));
        assertNull(shadowOf(scanner).peekNextStartedActivity());
        scanner = txScanner(h, "alice");
        // An activation QR scanned from the transaction scanner is refused as not a transaction.
        scan(detector(scanner), gateway.createUser("alice", "7", "MyBank", GatewayStandIn.Suite.HOTP));
        assertTrue(dialogTexts().contains("[Invalid Transaction QR Code]"));
        assertNull(shadowOf(scanner).peekNextStartedActivity());
    }

    @Test
    public void refOnlyTransactionQrIsPulledFromTheGateway() throws Exception {
        BarcodeCaptureActivity scanner = scanner(addAccount());
        chooseMode(R.id.onlineRadioBtn);
        // Enrolled online so the gateway holds this account's token for the request created below.
        scan(detector(scanner), gateway.createUser("alice", "7", "MyBank", GatewayStandIn.Suite.HOTP));
        scanner = txScanner(next(next(scanner, ProcessingActivity.class), HomeActivity.class), "alice");
        // The request is created on the gateway and what it returns is scanned, expecting the
        // reference to be pulled.
        scan(detector(scanner), gateway.createRequest("alice", "7", GatewayStandIn.RequestType.TX,
                Collections.singletonMap("Amount", "QAR 100.00")));
        // ProcessingActivity comes first to fetch the request, then starts the authorization
        // screen.
        AuthorizationActivity aa = next(next(scanner, ProcessingActivity.class), AuthorizationActivity.class);
        aa.onWindowFocusChanged(true);
        assertTrue(AppRun.until(() -> AppRun.texts(aa).contains("[QAR 100.00]")));
    }

    @Test
    public void deniedCameraRationaleOkAsksAgain() throws Exception {
        // Camera denied and the rationale flag set, so setup shows the explanation rather than
        // starting the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Only scan mode 2 is given, with no uid, gid or service name.
        BarcodeCaptureActivity scanner = scanner(new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class).putExtra("scanMode", 2));
        okCameraRationale();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
    }
}
