/*
 * Detects root through the package manager and the file system. detect() first scans each
 * installed package for a known superuser package name, any name containing chainfire, or a
 * superuser activity inside a settings package. Only if none of these matches does it probe a
 * fixed list of su binary paths. The first match ends the scan and is named in the description.
 */
package com.telrinia.rootdetection.rootdetection.detector;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;
import com.telrinia.rootdetection.rootdetection.RootDetectionSettings;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PackageDetector extends AbstractRootDetector {

    private static final String LOG_TAG = PackageDetector.class.getName();
    /**
     * These names must match exactly; the chainfire substring test below also catches other names.
     */
    private static final List<String> m_rootPackages = Arrays.asList(
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.koushikdutta.superuser",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine",
            "eu.chainfire.supersu"
    );

    private static final List<String> m_suBinaries = Arrays.asList(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/mu");
    /**
     * Supplied by the manager. If it is null, checkInstalledPackage throws, and the manager logs
     * the exception and moves to the next detector.
     */
    private PackageManager m_packageManager;


    public PackageDetector(PackageManager packageManager) {
        super(RootDetectionSettings.DETECTION_METHOD_PACKAGE, "Package");
        this.m_packageManager = packageManager;
    }

    @Override
    public RootDetectionResult detect() {
        Log.d(LOG_TAG, "Start detect ....");
        RootDetectionResult detectionResult = checkInstalledPackage();
        if (!detectionResult.isRooted()) {
            detectionResult = checkSuBinaryExist();
        }
        return detectionResult;
    }

    private RootDetectionResult checkInstalledPackage() {
        // GET_ACTIVITIES makes the package manager fill packageInfo.activities for the
        // settings-package check below; without it that array stays null.
        List<PackageInfo> installedPackages = m_packageManager.getInstalledPackages(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        Log.d(LOG_TAG, "Num of installed packages: " + installedPackages.size());

        for (PackageInfo packageInfo : installedPackages) {
            String packageName = packageInfo.packageName;
            Log.d(LOG_TAG, "Checking for package: " + packageName);
            if (m_rootPackages.contains(packageName) || packageName.contains("chainfire")) {
                return RootDetectionResult.rooted(PackageDetector.class.getSimpleName(), "Package " + packageName + " exists");
            }

            // Substring match, so every package whose name contains com.android.settings is
            // searched.
            if (packageName.contains("com.android.settings")) {
                ActivityInfo[] activities = packageInfo.activities;
                // Packages with no activities leave this null, so the check is skipped for them.
                if (activities != null) {
                    for (ActivityInfo activityInfo : activities) {
                        Log.d(LOG_TAG, "Activity name: " + activityInfo.name);
                        if (activityInfo.name.contains("cyanogenmod.superuser")) {
                            return RootDetectionResult.rooted(PackageDetector.class.getSimpleName(), "Activity " + activityInfo.name + " exists");
                        }
                    }
                }
            }
        }
        return RootDetectionResult.unRooted(PackageDetector.class.getSimpleName());
    }

    private RootDetectionResult checkSuBinaryExist() {
        // Paths are checked in list order, and the first existing path is reported.
        for (String path : m_suBinaries) {
            File suBinaryFile = getFile(path);
            if (suBinaryFile.exists()) {
                return RootDetectionResult.rooted(PackageDetector.class.getSimpleName(), "Binary " + path + " exists");
            }
        }

        // Only existence is tested; the file's permissions and content are not examined.
        return RootDetectionResult.unRooted(PackageDetector.class.getSimpleName());
    }

    /**
     * Overridable so a subclass can redirect the binary paths.
     */
    protected File getFile(String filePath) {
        return new File(filePath);
    }
}
