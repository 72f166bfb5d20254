/*
 * Robolectric tests of the gates that must be passed before an OTP is shown: a PIN, a fingerprint
 * and a tilt angle on a dial, together with the Settings toggles that turn each gate on or off.
 * Each test starts from freshProcess(), enrols one account and opens Home through the Steps
 * helpers. It then drives Settings to change a gate and taps the account key, checking that either
 * the OTP dialog appears or the gate's activity opens first. The helper next(...) is handed the
 * shared started array, and the tests read started[0] as the intent of the activity just opened,
 * passing it to back(...) so the gate's result reaches the screen that asked for it. AppData is
 * read to confirm what each step stored.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import static com.telrinia.ooredoo.android.eztoken.activity.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The gates before an OTP shows (PIN, fingerprint, tilt) and the settings that turn them on and off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-xxhdpi")
public class GateJobsTest {

    private Context app;
    private HomeActivity home;
    /**
     * A one-slot holder, so next(...) can hand back the started intent besides the activity; each
     * call overwrites the slot.
     */
    private final Intent[] started = new Intent[1];

    @Before
    public void setUp() throws Exception {
        // Clears earlier singletons before enrol() and home() build new ones from this test's
        // host.
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        enrol();
        home = home();
    }

    /**
     * Settings is opened the way a user reaches it: the menu button makes Home queue an intent,
     * and the activity is built from that intent; the 200 ms settle lets its posted work run.
     */
    private SettingsActivity settings() {
        home.findViewById(R.id.menuBtn).performClick();
        SettingsActivity s = org.robolectric.Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        AppRun.settle(200);
        return s;
    }

    /**
     * One try on the set-PIN screen. Both fields are filled, Next is tapped, and ok(...) is called
     * with the title of the alert this try must raise.
     */
    private void pinAttempt(SetPinActivity sp, String pin, String confirm, int alertTitle) {
        ((EditText) sp.findViewById(R.id.pinEditText)).setText(pin);
        ((EditText) sp.findViewById(R.id.confirmEditText)).setText(confirm);
        sp.findViewById(R.id.nextButton).performClick();
        ok(app.getString(alertTitle));
    }

    /**
     * Types a PIN into the PinActivity just opened from the given screen and confirms it, then
     * waits until it finishes; the caller passes it to back(...) so the result is delivered.
     */
    private PinActivity enterPin(Activity from, String pin) {
        PinActivity p = next(from, PinActivity.class, started);
        ((EditText) p.findViewById(R.id.pinEntryTxt)).setText(pin);
        p.findViewById(R.id.okBtn).performClick();
        AppRun.until(p::isFinishing);
        return p;
    }

    @Test
    public void pinOnGatesOtpAndPinOffNeedsTheRightPin() throws Exception {
        SettingsActivity s = settings();
        s.findViewById(R.id.secureToggle).performClick();
        SetPinActivity sp = next(s, SetPinActivity.class, started);
        Intent setPin = started[0];
        // The first time the PIN is switched on, a notice appears before the rules are checked.
        ok(app.getString(R.string.set_pin_title)); // the first-time notice
        // The rule checks in order: empty; "357", with three digits, is too short; nine digits are
        // too long; "2468" passes the length check but is rejected as not random enough; fields
        // that differ are a mismatch; only "2580" typed twice is accepted.
        pinAttempt(sp, "", "", R.string.alert_pin_entry_empty_title);
        pinAttempt(sp, "357", "357", R.string.alert_pin_entry_length_short_title);
        pinAttempt(sp, "357913579", "357913579", R.string.alert_pin_entry_length_longer_title);
        pinAttempt(sp, "2468", "2468", R.string.alert_pin_not_random_enough_title);
        pinAttempt(sp, "2580", "2581", R.string.alert_pin_confirm_mismatch_title);
        pinAttempt(sp, "2580", "2580", R.string.alert_pin_changed_title);
        // Delivers SetPin's result to Settings; only after this is the PIN seen as enabled.
        back(s, setPin, sp);
        assertTrue(AppData.getInstance(app).isPinEnabled());

        // The key now asks for the PIN first; an empty PIN gets its alert, the right one the RFC OTP.
        tapKey(home);
        PinActivity p = next(home, PinActivity.class, started);
        // Confirming an empty PIN raises an alert and leaves the PIN screen open for another try.
        p.findViewById(R.id.okBtn).performClick();
        waitDialog(app.getString(R.string.alert_pin_entry_empty_title));
        assertFalse(p.isFinishing());
        ((EditText) p.findViewById(R.id.pinEntryTxt)).setText("2580");
        p.findViewById(R.id.okBtn).performClick();
        // The time is taken before the PIN result reaches Home, so assertOtpShown can check the
        // code against the time from that moment.
        long before = System.currentTimeMillis();
        back(home, started[0], p);
        assertOtpShown(before);

        // PIN off: a wrong PIN is refused and the PIN stays on; the right one turns it off.
        s.findViewById(R.id.secureToggle).performClick();
        // "1357" is not the PIN set above, so the toggle does not switch the PIN off.
        back(s, started[0], enterPin(s, "1357"));
        waitDialog(app.getString(R.string.alert_wrong_pin));
        assertTrue(AppData.getInstance(app).isPinEnabled());
        // Backing out of the PIN check keeps the PIN on and turns on nothing else.
        s.findViewById(R.id.secureToggle).performClick();
        PinActivity cancel = next(s, PinActivity.class, started);
        // Backing out returns no PIN; the checks below show that this neither turns the PIN off
        // nor turns on tilt.
        cancel.onBackPressed();
        back(s, started[0], cancel);
        assertTrue(AppData.getInstance(app).isPinEnabled());
        assertFalse(AppData.getInstance(app).isTiltEnabled());
        s.findViewById(R.id.secureToggle).performClick();
        // The right PIN turns the gate off, and the next tap shows the OTP directly.
        back(s, started[0], enterPin(s, "2580"));
        assertFalse(AppData.getInstance(app).isPinEnabled());
        before = System.currentTimeMillis();
        tapKey(home);
        assertOtpShown(before);
    }

    /** A phone with a fingerprint sensor, a print enrolled and the app allowed to use it. */
    private ShadowFingerprintManager enrolledFingerprint() {
        // All four conditions are set: the system feature, the detected hardware, an enrolled
        // print and the USE_FINGERPRINT grant.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setHasEnrolledFingerprints(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return fm;
    }

    @Test
    public void fingerprintOnGatesOtpAndOffNeedsAPrint() throws Exception {
        ShadowFingerprintManager fm = enrolledFingerprint();
        SettingsActivity s = settings();
        // Switching the fingerprint gate on needs no scan; it is enabled at once.
        s.findViewById(R.id.fingerToggle).performClick();
        assertTrue(AppData.getInstance(app).isFingerScannerEnabled());

        tapKey(home);
        // A failed scan shows the wrong-finger message and no OTP dialog; a later success on the
        // same request still shows the OTP.
        fm.authenticationFails();
        AppRun.settle(300);
        waitDialog(app.getString(R.string.wrong_finger_scanned_msg));
        assertNull(dialog(app.getString(R.string.otp_dlg_title)));
        long before = System.currentTimeMillis();
        fm.authenticationSucceeds();
        assertOtpShown(before);

        // Switching it off waits for a print: it stays enabled until authenticationSucceeds.
        s.findViewById(R.id.fingerToggle).performClick();
        AppRun.settle(300);
        assertTrue(AppData.getInstance(app).isFingerScannerEnabled());
        fm.authenticationSucceeds();
        AppRun.settle(300);
        assertFalse(AppData.getInstance(app).isFingerScannerEnabled());
    }

    /** Settings' change row: the old angle (0 on a fresh install) first, then the new one is saved. */
    private void changeTilt(int angle) {
        // Takes the user path Settings, change row, CircleActivity. Each ok(...) closes the
        // expected prompt in order: the tilt notice, the confirm for the old angle, and then the
        // confirm for the new angle.
        SettingsActivity s = settings();
        s.findViewById(R.id.secure_change_layout).performClick();
        CircleActivity c = next(s, CircleActivity.class, started);
        ok(app.getString(R.string.change_tilt_message));
        c.findViewById(R.id.setAngleBtn).performClick();
        ok(app.getString(R.string.change_tilt_confirm_message));
        turnDial(c, angle);
        // The dial's label shows the angle with a degree sign, e.g. 120 shows "120°".
        assertEquals(angle + "°", ((TextView) c.findViewById(R.id.angleTxt)).getText().toString());
        c.findViewById(R.id.setAngleBtn).performClick();
        ok(String.format(app.getString(R.string.confirm_message), angle));
        assertTrue(c.isFinishing());
        // RESULT_OK is what Settings receives once the new angle is saved.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void changedTiltAngleGatesOtp() throws Exception {
        changeTilt(120);
        assertEquals(120, AppData.getInstance(app).getTiltAngle());
        assertTrue(AppData.getInstance(app).isTiltEnabled());

        long before = System.currentTimeMillis();
        tapKey(home);
        // With tilt on, tapping the key opens the dial instead of the OTP, which stays hidden
        // until the saved angle is entered.
        CircleActivity c = next(home, CircleActivity.class, started);
        assertNull(dialog(app.getString(R.string.otp_dlg_title)));
        turnDial(c, 120);
        c.findViewById(R.id.setAngleBtn).performClick();
        back(home, started[0], c);
        assertOtpShown(before);
    }

    @Test
    public void wrongTiltAnglesLockTheAppWithCountdown() throws Exception {
        changeTilt(120);
        tapKey(home);
        CircleActivity c = next(home, CircleActivity.class, started);
        // Wrong tries count down: the first wrong angle reports 2 tries left and the second
        // reports 1; the loop runs twice.
        for (int left = 2; left > 0; left--) {
            turnDial(c, 30);
            c.findViewById(R.id.setAngleBtn).performClick();
            ok(String.format(app.getString(R.string.tilt_error_msg), left));
        }
        // The third wrong angle locks the app for 5 minutes and cancels the gate instead of
        // returning a result.
        turnDial(c, 30);
        c.findViewById(R.id.setAngleBtn).performClick();
        ok(String.format(app.getString(R.string.app_locked_msg), 5));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertTrue(AppData.getInstance(app).isAppLocked());

        // Home counts the 5 minutes down, mm:ss, every second.
        HomeActivity again = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        // After a 5-minute lock starts at 05:00, the countdown reads 04:5x during its first ten
        // seconds.
        waitDialog(app.getString(R.string.app_locked_countdown_msg, "04:5"));
        // Once the time is up the lock clears.
        AppData.getInstance(app).setLockTime(System.currentTimeMillis() - 300000);
        assertTrue(AppRun.until(() -> !AppData.getInstance(app).isAppLocked()));
        assertNull(dialog(app.getString(R.string.app_locked_title)));
        // After the lock the count starts again.
        assertTrue(AppRun.until(() -> row(again) != null));
        tapKey(again);
        c = next(again, CircleActivity.class, started);
        turnDial(c, 30);
        c.findViewById(R.id.setAngleBtn).performClick();
        ok(String.format(app.getString(R.string.tilt_error_msg), 2));
    }

    @Test
    public void lockoutAfterAWrongPrintKeepsFingerprintOn() throws Exception {
        ShadowFingerprintManager fm = enrolledFingerprint();
        SettingsActivity s = settings();
        CompoundButton toggle = s.findViewById(R.id.fingerToggle);
        toggle.performClick();
        // The second click asks for a print to turn the gate off.
        toggle.performClick(); // off asks for a print
        AppRun.settle(300);
        fm.authenticationFails();
        // ShadowFingerprintManager holds the callback of the pending authenticate call in this
        // static field; calling it directly sends the lockout error that a real sensor would
        // report.
        FingerprintManager.AuthenticationCallback cb = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        cb.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
        AppRun.settle(300);
        // A lockout is not a successful scan, so the gate stays on both in the switch and in
        // AppData.
        assertTrue(toggle.isChecked());
        assertTrue(AppData.getInstance(app).isFingerScannerEnabled());
    }

    /** The vendor SDK's result on the disable screen gets one dialog, the backup password the success one. */
    @Test
    public void vendorScanResultShowsOneDialog() {
        // The activity opens in disable mode, through the TILT_MODE extra, so each scan result
        // leads toward turning the fingerprint gate off.
        FingerScannerActivity f = org.robolectric.Robolectric.buildActivity(FingerScannerActivity.class,
                new Intent(app, FingerScannerActivity.class).putExtra(FingerScannerActivity.TILT_MODE,
                        FingerScannerActivity.DISABLE_MODE)).setup().get();
        // The vendor listener is private, so it is read by reflection and called with result codes
        // directly.
        SpassFingerprint.IdentifyListener l = ReflectionHelpers.getField(f, "identifyListener");
        int shown = ShadowDialog.getShownDialogs().size();
        // Each call must add exactly one dialog; the shown-dialog count checks this after each
        // result.
        l.onFinished(100);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        waitDialog(app.getString(R.string.disable_finger_scan_confirm_message));
        l.onFinished(4); // timeout
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backWhileSettingTiltFirstAsksToSaveTheAngle() {
        // The dial opened in activation mode starts behind an introduction dialog, which dlgBtn
        // closes.
        CircleActivity c = org.robolectric.Robolectric.buildActivity(CircleActivity.class,
                new Intent(app, CircleActivity.class).putExtra(CircleActivity.ACTION_MODE, CircleActivity.ACTIVATION_ACTION))
                .setup().get();
        dialog(app.getString(R.string.wave_title)).findViewById(R.id.dlgBtn).performClick();
        turnDial(c, 60);
        // Back is sent as a key-down and key-up pair; it does not leave the screen at once, but
        // asks to save the chosen angle.
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.settle(100);
        assertFalse(c.isFinishing());
        // Confirming saves 60 and finishes, so the angle set so far is kept rather than lost on
        // back.
        ok(String.format(app.getString(R.string.confirm_message), 60));
        assertTrue(c.isFinishing());
        assertEquals(60, AppData.getInstance(app).getTiltAngle());
    }

    @Test
    public void pinThatCannotMoveEveryAccountLeavesThemAllAsTheyWere() throws Exception {
        // A second account, added after the first, whose stored token can no longer be read.
        org.robolectric.Robolectric.buildActivity(ProcessingActivity.class, new Intent(app, ProcessingActivity.class)
                .putExtra("processAction", 100).putExtra("qrData", OTPAUTH.replace("alice", "bob"))
                .putExtra("isOAuthQRData", true).putExtra("activationQRTypeScanned", 1)).setup();
        EzAccountManager mgr = EzAccountManager.getInstance(app);
        assertTrue(AppRun.until(() -> mgr.getAccounts2().size() == 2));
        // last() of the sorted set is taken as the second account; its device bytes are
        // overwritten so its token can no longer be read.
        EzAccount2 bob = mgr.getAccounts2().last();
        bob.setAccountDevice("unreadable".getBytes());
        mgr.updateAccount(bob);

        SettingsActivity s = settings();
        s.findViewById(R.id.secureToggle).performClick();
        SetPinActivity sp = next(s, SetPinActivity.class, started);
        Intent setPin = started[0];
        ok(app.getString(R.string.set_pin_title));
        ((EditText) sp.findViewById(R.id.pinEditText)).setText("2580");
        ((EditText) sp.findViewById(R.id.confirmEditText)).setText("2580");
        sp.findViewById(R.id.nextButton).performClick();
        // Saving the PIN ends the screen, yet the PIN stays off because one account could not be
        // moved to it, and the first account is left unchanged.
        assertTrue(AppRun.until(sp::isFinishing));
        back(s, setPin, sp);
        assertFalse(AppData.getInstance(app).isPinEnabled());
        long before = System.currentTimeMillis();
        tapKey(home); // the first account still opens without a PIN
        assertOtpShown(before);
    }
}
