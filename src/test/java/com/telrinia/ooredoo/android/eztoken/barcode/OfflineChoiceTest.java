/*
 * Drives BarcodeCaptureActivity with its camera pipeline reached through reflection: private
 * fields are read to find the camera source's detector, and ScanJobsTest.scan feeds it a barcode
 * as the vision library would. One test follows the offline choice from scanning an activation QR
 * to storing the account after confirmation; another checks that pausing stops the focus loop and
 * that a reference-only transaction QR is handed to ProcessingActivity to be pulled; the last
 * checks that a pinch without camera permission leaves the screen running and that the rationale's
 * OK asks for the permission again.
 */
package com.telrinia.ooredoo.android.eztoken.barcode;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.activity.ProcessingActivity;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.barcode2.ScanJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import standin.gateway.GatewayStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineChoiceTest {

    /**
     * Looks only at fields declared by type itself, so callers pass the declaring class, e.g.
     * source.getClass() for the detector; an absent name ends in NoSuchFieldException.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        for (Field f : type.getDeclaredFields())
            if (f.getName().equals(name)) {
                f.setAccessible(true);
                return f.get(owner);
            }
        throw new NoSuchFieldException(name);
    }

    /** The latest showing dialog holding this view (the scanner also shows host alerts). */
    private static Dialog dialogWith(int id) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, so when several showing dialogs hold the view the latest one is returned;
        // none at all fails the test.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
                return shown.get(i);
        throw new AssertionError("no dialog with " + id);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void offlineChoiceEnrolsFromActivationQr() throws Exception {
        GatewayStandIn gateway = GatewayStandIn.start(0);
        try {
            String qr = gateway.createUser("dave", "7", "MyBank", GatewayStandIn.Suite.HOTP);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // In scan mode 0 the screen offers the online/offline choice that is tapped below.
            Intent start = new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class).putExtra("scanMode", 0);
            BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, start).setup().get();
            Object source = field(BarcodeCaptureActivity.class, scanner, "mCameraSource");
            // The class is taken from the source object itself, since field() only searches the
            // type it is given.
            Object detector = field(source.getClass(), source, "mDetector");

            // The dialog is found by its radio button rather than taken as the latest, as other
            // alerts can be open.
            dialogWith(R.id.offlineRadioBtn).findViewById(R.id.offlineRadioBtn).performClick();
            ScanJobsTest.assertNoCameraErrorAlert();
            ScanJobsTest.scan((Detector<Barcode>) detector, qr);

            Intent next = shadowOf(scanner).getNextStartedActivity();
            assertEquals(ProcessingActivity.class.getName(), next.getComponent().getClassName());
            // 1 marks the offline choice; the online path in the other tests passes 0.
            assertEquals(1, next.getIntExtra("activationQRTypeScanned", -1));
            ProcessingActivity pa = Robolectric.buildActivity(ProcessingActivity.class, next).setup().get();
            // The wait needs both the view and non-empty text before the registration code can be
            // checked.
            assertTrue(AppRun.until(() -> pa.findViewById(R.id.regTxt) != null
                    && ((TextView) pa.findViewById(R.id.regTxt)).getText().length() > 0));
            assertTrue(((TextView) pa.findViewById(R.id.snTxt)).getText().toString().matches("\\d{16}"));
            pa.findViewById(R.id.okBtn).performClick();
            // OK opens a confirmation; its positive button is what stores the account.
            dialogWith(R.id.btnPositive).findViewById(R.id.btnPositive).performClick();
            assertTrue(AppRun.until(() -> EzAccountManager.getInstance(pa.getApplication()).getAccounts2().size() == 1));
        } finally {
            // Stopping in finally frees the gateway even when an assertion fails.
            gateway.stop();
        }
    }

    private static Intent txScan() {
        // Scan mode 2 with uid, gid and service name is the transaction-scan set-up used by both
        // tests below.
        return new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class).putExtra("scanMode", 2)
                .putExtra("uid", "alice").putExtra("gid", "7").putExtra("svcname", "MyBank");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void focusLoopStopsOnPauseAndARefOnlyTransactionQrIsPulled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class, txScan()).setup();
        // Pausing right after setup and then advancing the main looper three seconds gives the
        // focus loop time to re-post itself if it were still running.
        controller.pause();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The focus loop's runnables are posted as what 0 on the screen's own handler.
        assertFalse(((Handler) field(BarcodeCaptureActivity.class, controller.get(), "focusHandler")).hasMessages(0));

        // Resumed so the camera pipeline is live again for the scan.
        controller.resume();
        Object source = field(BarcodeCaptureActivity.class, controller.get(), "mCameraSource");
        // The payload carries only a reference, uid and gid, with no transaction details of its
        // own.
        String pull = java.util.Base64.getEncoder().encodeToString("{\"ref\":\"TX1\",\"uid\":\"alice\",\"gid\":\"7\"}".getBytes("UTF-8"));
        ScanJobsTest.scan((Detector<Barcode>) field(source.getClass(), source, "mDetector"), pull);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ProcessingActivity.PROCESS_AUTHORIZATION_PULL, next.getIntExtra(ProcessingActivity.PROCESS_ACTION, -1));
        // The QR text is handed on exactly as scanned, still Base64.
        assertEquals(pull, next.getStringExtra(ProcessingActivity.EXTRA_QR_DATA));
    }

    @Test
    public void withoutCameraAPinchDoesNotCrashAndTheRationaleOkAsksAgain() throws Exception {
        // Camera permission is never granted here and the rationale flag is set, so setup leaves
        // the permission explanation open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, txScan()).setup().get();
        ScaleGestureDetector pinch = (ScaleGestureDetector) field(BarcodeCaptureActivity.class, scanner, "scaleGestureDetector");
        ((ScaleGestureDetector.OnScaleGestureListener) field(ScaleGestureDetector.class, pinch, "mListener")).onScaleEnd(pinch);

        ScanJobsTest.okCameraRationale();
        // Tapping OK keeps the screen open and requests CAMERA once more.
        assertFalse(scanner.isFinishing());
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
    }
}
