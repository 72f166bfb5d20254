/*
 * The host's part of the start: Robolectric stands in for the phone, and this presents it as a
 * clean phone with a back camera before the app's own code runs, so that the app's checks pass on
 * their merits.
 * The Android-like PATH without su comes from surefire's environment in pom.xml.
 */
package standin.host;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;

import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

public final class CleanPhone {

    static final String OTA_CERTIFICATES = "/etc/security/otacerts.zip";

    private CleanPhone() {
    }

    public static void present(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 285);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
        battery.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        app.sendStickyBroadcast(battery);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        writeOtaCertificates();
        KeyStoreStandIn.install();
    }

    private static void writeOtaCertificates() {
        File certificates = new File(OTA_CERTIFICATES);
        if (certificates.exists())
            return;
        certificates.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(certificates))) {
            zip.putNextEntry(new ZipEntry("releasekey.x509.pem"));
            zip.closeEntry();
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + OTA_CERTIFICATES, e);
        }
    }
}
