package com.telrinia.ooredoo.android.eztoken.barcode;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.gateway.GatewayStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineChoiceTest {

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
            Intent start = new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class).putExtra("scanMode", 0);
            BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, start).setup().get();
            Object source = field(BarcodeCaptureActivity.class, scanner, "mCameraSource");
            Object detector = field(source.getClass(), source, "mDetector");

            dialogWith(R.id.offlineRadioBtn).findViewById(R.id.offlineRadioBtn).performClick();
            ScanJobsTest.assertNoCameraErrorAlert();
            ScanJobsTest.scan((Detector<Barcode>) detector, qr);

            Intent next = shadowOf(scanner).getNextStartedActivity();
            assertEquals(ProcessingActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, next.getIntExtra("activationQRTypeScanned", -1));
            ProcessingActivity pa = Robolectric.buildActivity(ProcessingActivity.class, next).setup().get();
            assertTrue(AppRun.until(() -> pa.findViewById(R.id.regTxt) != null
                    && ((TextView) pa.findViewById(R.id.regTxt)).getText().length() > 0));
            assertTrue(((TextView) pa.findViewById(R.id.snTxt)).getText().toString().matches("\\d{16}"));
            pa.findViewById(R.id.okBtn).performClick();
            dialogWith(R.id.btnPositive).findViewById(R.id.btnPositive).performClick();
            assertTrue(AppRun.until(() -> EzAccountManager.getInstance(pa.getApplication()).getAccounts2().size() == 1));
        } finally {
            gateway.stop();
        }
    }
}
