/*
 * Checks RootDetectionManager.detect on the Robolectric host after SecurityContext.init with the
 * app's ActivityManager and PackageManager. Each test plants one sign of root through Robolectric
 * shadows: build tags, an installed package, a process with uid 0, or an activity inside the
 * settings package. It then compares the RootDetectionResult, which names the detector that fired
 * and its reason. The host with nothing planted must come out unrooted.
 */
package com.telrinia.rootdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telrinia.rootdetection.rootdetection.RootDetectionManager;
import com.telrinia.rootdetection.rootdetection.RootDetectionResult;
import com.telrinia.rootdetection.rootdetection.RootDetectionSettings;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Root detection as the gates build it, on the clean host the app starts on: SecurityContext.init,
 * then the manager's detect.
 */
@RunWith(RobolectricTestRunner.class)
public class RootDetectionManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    private final PackageManager pm = ctx.getPackageManager();

    private RootDetectionManager manager() {
        // manager() calls init again on each call, so the manager is built after the test has set
        // its shadows.
        SecurityContext.getInstance().init(am, pm);
        return SecurityContext.getInstance().getRootDetectionManager();
    }

    @Test
    public void cleanHostGivesUnrooted() {
        assertEquals(RootDetectionResult.unRooted(), manager().detect());
    }

    @Test
    public void testKeysBuildIsRootedByTheFirstDetector() {
        // With test-keys among the tags, the configuration check fires, and its result is expected
        // ahead of any other detector.
        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals(RootDetectionResult.rooted("ConfigurationDetector", "Build tags contains test-keys"),
                manager().detect());
    }

    @Test
    public void superuserPackageIsRootedOnlyWhenThePackageDetectorIsSelected() {
        PackageInfo su = new PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        // Installs a package whose name the package detector looks for.
        shadowOf(pm).installPackage(su);
        RootDetectionResult result = manager().detect();
        assertTrue(result.isRooted());
        assertEquals("PackageDetector", result.getMethodName());
        // Masking the package bit out of DETECTION_METHOD_ALL leaves the other detectors, which
        // find nothing here.
        assertFalse(manager().detect(RootDetectionSettings.DETECTION_METHOD_ALL & ~RootDetectionSettings.DETECTION_METHOD_PACKAGE).isRooted());
    }

    @Test
    public void processRunningAsRootIsRooted() {
        ActivityManager.RunningAppProcessInfo daemon = new ActivityManager.RunningAppProcessInfo("daemonsu", 1, null);
        // Uid 0 is root. The process name appears in the reason text.
        daemon.uid = 0;
        shadowOf(am).setProcesses(Collections.singletonList(daemon));
        assertEquals(RootDetectionResult.rooted("UserIDDetector", "Process daemonsu runs as root"),
                manager().detect());
    }

    @Test
    public void superuserActivityInTheSettingsPackageIsRooted() {
        ActivityInfo superuser = new ActivityInfo();
        superuser.name = "com.android.settings.cyanogenmod.superuser.SuperuserActivity";
        superuser.packageName = "com.android.settings";
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        // The package itself is the stock settings package, so only the activity it declares can
        // trigger the result.
        settings.activities = new ActivityInfo[] {superuser};
        shadowOf(pm).installPackage(settings);
        assertEquals(RootDetectionResult.rooted("PackageDetector", "Activity " + superuser.name + " exists"),
                manager().detect());
    }
}
