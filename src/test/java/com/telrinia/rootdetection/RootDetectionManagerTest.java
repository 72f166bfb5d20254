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
import com.telrinia.rootdetection.rootdetection.detector.ConfigurationDetector;
import com.telrinia.rootdetection.rootdetection.detector.DirectoryDetector;
import com.telrinia.rootdetection.rootdetection.detector.PackageDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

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
        SecurityContext.getInstance().init(am, pm);
        return SecurityContext.getInstance().getRootDetectionManager();
    }

    @Test
    public void cleanHostGivesUnrooted() {
        assertEquals(RootDetectionResult.unRooted(), manager().detect());
    }

    @Test
    public void testKeysBuildIsRootedByTheFirstDetector() {
        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals(RootDetectionResult.rooted("ConfigurationDetector", "Build tags contains test-keys"),
                manager().detect());
    }

    @Test
    public void superuserPackageIsRootedOnlyWhenThePackageDetectorIsSelected() {
        PackageInfo su = new PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        shadowOf(pm).installPackage(su);
        RootDetectionResult result = manager().detect();
        assertTrue(result.isRooted());
        assertEquals("PackageDetector", result.getMethodName());
        assertFalse(manager().detect(RootDetectionSettings.DETECTION_METHOD_ALL & ~RootDetectionSettings.DETECTION_METHOD_PACKAGE).isRooted());
    }

    @Test
    public void processRunningAsRootIsRooted() {
        ActivityManager.RunningAppProcessInfo daemon = new ActivityManager.RunningAppProcessInfo("daemonsu", 1, null);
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
        settings.activities = new ActivityInfo[] {superuser};
        shadowOf(pm).installPackage(settings);
        assertEquals(RootDetectionResult.rooted("PackageDetector", "Activity " + superuser.name + " exists"),
                manager().detect());
    }

    /** The su binary, the remount and build.prop, each as the detector's own override reaches it. */
    @Test
    public void findingsNameTheirDetectorAndBuildPropIsClosed() throws IOException {
        File su = File.createTempFile("su-binary", null);
        PackageDetector packages = new PackageDetector(pm) {
            @Override
            protected File getFile(String filePath) {
                return filePath.equals("/system/xbin/su") ? su : super.getFile(filePath);
            }
        };
        assertEquals(RootDetectionResult.rooted("PackageDetector", "Binary /system/xbin/su exists"), packages.detect());

        DirectoryDetector directories = new DirectoryDetector() {
            @Override
            protected Process executeCommand(String command) throws IOException {
                return new ProcessBuilder("/bin/sh", "-c", "exit 0").start();
            }
        };
        assertEquals(RootDetectionResult.rooted("DirectoryDetector", "system directory can be mounted as Read/Write"),
                directories.detect());

        File buildProp = File.createTempFile("build", ".prop");
        Files.write(buildProp.toPath(), "ro.build.type=user\n".getBytes());
        boolean[] closed = {false};
        ConfigurationDetector configuration = new ConfigurationDetector() {
            @Override
            protected File getBuildPropFile() {
                return buildProp;
            }

            @Override
            protected BufferedReader getBufferedReader(File file) throws java.io.FileNotFoundException {
                return new BufferedReader(new FileReader(file)) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        assertFalse(configuration.detect().isRooted());
        assertTrue(closed[0]);
    }
}
