/*
 * Collects helpers the screen tests call in sequence: freshProcess resets static state left by
 * earlier tests, enrol imports a TOTP token through ProcessingActivity, home waits for its first
 * list row, and next and back carry a started-for-result intent to the child screen and its result
 * back to the caller. The dialog helpers search every shown dialog from newest to oldest, since
 * several alerts can be open at once. totp recomputes the expected code from the same fixed secret
 * the otpauth URI carries, so OTP assertions need no access to the app's generator.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.ezfingerprint.EzFingerprintManager;
import com.telrinia.ooredoo.android.eztoken.widgets.CirclePanel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the screen tests: enrolment through the app, the home row, dialogs, the dial. */
final class Steps {

    /** RFC 6238 test secret "12345678901234567890" in base32. */
    static final String OTPAUTH = "otpauth://totp/Acme:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
            + "&issuer=Acme&digits=6&period=30&algorithm=SHA1";

    /**
     * No instances; every member is static.
     */
    private Steps() {
    }

    /** Process-wide singletons and flags outlive a test's application under Robolectric. */
    static void freshProcess() throws Exception {
        // Reflection reaches these two fields whatever their access; the three flags below are
        // assigned directly.
        setStatic(HomeActivity.class, "isEditMode", false);
        setStatic(SettingsActivity.class, "FINGER_AUTH_OP_MODE", -1);
        SettingsActivity.authOpFlag = -1;
        SuperActivity.IS_FINGERPRINT_DEVICE_6_0 = false;
        SuperActivity.HAS_REGISTERED_PRINTS_6_0 = false;
        EzFingerprintManager.resetInstance();
    }

    static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null owner is what Field.set takes for a static field; getDeclaredField looks only at
        // c itself, so a name declared in a superclass or absent throws NoSuchFieldException.
        f.set(null, v);
    }

    /** Imports the otpauth token as the scanner hands it to ProcessingActivity. */
    static void enrol() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProcessingActivity.class)
                .putExtra("processAction", 100).putExtra("qrData", OTPAUTH)
                .putExtra("isOAuthQRData", true).putExtra("activationQRTypeScanned", 1);
        Robolectric.buildActivity(ProcessingActivity.class, i).setup();
        // Waits for exactly one stored account, so the process is expected to hold none before
        // enrol runs.
        assertTrue(AppRun.until(() -> EzAccountManager.getInstance(RuntimeEnvironment.getApplication())
                .getAccounts2().size() == 1));
    }

    static HomeActivity home() {
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppRun.until(() -> row(h) != null));
        return h;
    }

    static View row(HomeActivity h) {
        ListView l = h.findViewById(R.id.account_list);
        // Null while the list is absent or empty, letting home() poll until the first row has been
        // laid out.
        return l == null || l.getChildCount() == 0 ? null : l.getChildAt(0);
    }

    /** Taps the row's key icon. */
    static void tapKey(HomeActivity h) {
        row(h).findViewById(R.id.optionsBtn).performClick();
        AppRun.settle(200);
    }

    /** Builds the screen the activity started for a result. */
    static <T extends Activity> T next(Activity from, Class<T> c, Intent[] started) {
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        // The started class name doubles as the failure message, so a wrong screen shows which one
        // was started.
        assertTrue(i.getComponent().getClassName(), i.getComponent().getClassName().equals(c.getName()));
        // The caller keeps this intent for back(), which needs it to match the result to its
        // request.
        started[0] = i;
        T t = Robolectric.buildActivity(c, i).setup().get();
        AppRun.settle(200);
        return t;
    }

    /** Hands the finished screen's result back to the caller. */
    static void back(Activity caller, Intent started, Activity done) {
        assertTrue(done.isFinishing());
        // Replays the child's result code and data into the caller as if the child had returned
        // normally.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        AppRun.settle(200);
    }

    /** The latest showing dialog that holds the text (or any, for ""); other alerts may be open. */
    static Dialog dialog(String text) {
        java.util.List<Dialog> all = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so the most recent match wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            if (d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(text))
                return d;
        }
        return null;
    }

    static String dialogText() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                sb.append(AppRun.texts(d.getWindow().getDecorView()));
        return sb.toString();
    }

    static void waitDialog(String text) {
        // The failure message lists every showing dialog's text, showing which alert appeared
        // instead.
        assertTrue(text + " in " + dialogText(), AppRun.until(() -> dialog(text) != null));
    }

    /** Taps the positive button of the dialog that shows the text. */
    static void ok(String text) {
        waitDialog(text);
        dialog(text).findViewById(R.id.btnPositive).performClick();
        AppRun.settle(100);
    }

    /** Drags the dial's knob from two ticks before the angle's tick onto it. */
    static void turnDial(Activity circle, int angle) {
        CirclePanel p = circle.findViewById(R.id.drawing2panel);
        // Tick index from angle with 36 ticks of 10 degrees offset by 27, e.g. angle 90 gives to =
        // (27 + 9) % 36 = 0 and from = 34; adding 34 modulo 36 steps two ticks back with
        // wrap-around.
        int to = (27 + angle / 10) % 36, from = (to + 34) % 36;
        double[] a = p.outerCoords[from], b = p.outerCoords[to];
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) a[0], (float) a[1], 0));
        // Five MOVE events, 20 ms apart, interpolate the straight line from a to b; the UP at t +
        // 120 lands exactly on b.
        for (int k = 1; k <= 5; k++)
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE,
                    (float) (a[0] + (b[0] - a[0]) * k / 5), (float) (a[1] + (b[1] - a[1]) * k / 5), 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, (float) b[0], (float) b[1], 0));
        p.cleanUp();
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) of the test secret at time ms. */
    static String totp(long ms) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes(), "HmacSHA1"));
        // The counter is the number of whole 30-second periods, e.g. ms = 59000 gives 1, written
        // as 8 big-endian bytes.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(ms / 30000).array());
        // The low four bits of the last byte of the 20-byte SHA-1 digest give an offset from 0 to
        // 15, so bytes o to o + 3 always lie inside the digest.
        int o = h[19] & 0xf;
        // Masking the first byte with 0x7f drops the sign bit so bin is non-negative; its last six
        // decimal digits, zero-padded, are the code.
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1000000);
    }

    /** The OTP dialog shows the token's current RFC value; returns it. */
    private static String totpNow() {
        try {
            return totp(System.currentTimeMillis());
        } catch (Exception e) {
            // Rethrown unchecked so it can be called inside AppRun.until's lambda.
            throw new IllegalStateException(e);
        }
    }

    static String assertOtpShown(long before) throws Exception {
        String a = totp(before);
        String[] b = new String[1];
        // Accepts the code for the moment before or the one for now, since a 30-second boundary
        // may pass while waiting; the second branch also stores the latest current code in b[0].
        assertTrue(dialogText(), AppRun.until(() -> dialog("[" + a + "]") != null
                || dialog("[" + (b[0] = totpNow()) + "]") != null));
        // Prefers the earlier code when it is showing, otherwise returns the most recent code the
        // wait computed.
        return dialog("[" + a + "]") != null ? a : b[0];
    }
}
