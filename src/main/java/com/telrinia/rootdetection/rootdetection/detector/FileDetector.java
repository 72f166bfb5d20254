/*
 * Looks for signs of root in files. A missing OTA certificate bundle under /etc/security counts as
 * rooted. Otherwise it looks for known superuser APK names in the app folder under Android's data
 * directory. All paths go through getFile and getDataDirectory, so a subclass can redirect them.
 */
package com.telrinia.rootdetection.rootdetection.detector;

import android.os.Environment;
import android.util.Log;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;
import com.telrinia.rootdetection.rootdetection.RootDetectionSettings;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileDetector extends AbstractRootDetector {

    private static final String LOG_TAG = FileDetector.class.getName();
    private static final List<String> APK_NAMES = Arrays.asList("Superuser.apk", "SuperSU.apk");

    public FileDetector() {
        super(RootDetectionSettings.DETECTION_METHOD_FILE, "File");
    }

    @Override
    public RootDetectionResult detect() {
        Log.d(LOG_TAG, "Start detect .....");
        File file = getFile("/etc/security/otacerts.zip");
        // The file's absence, not its presence, is the rooted signal.
        if (!file.exists()) {
            return RootDetectionResult.rooted(FileDetector.class.getSimpleName(), "OTA Certificates does not exist");
        }

        return checkInstalledApp();
    }

    private RootDetectionResult checkInstalledApp() {
        String dataFolder = getDataDirectory();
        File appFolder = getFile(dataFolder + File.separator + "app");
        if (appFolder.exists()) {
            String appFolderPath = appFolder.getPath();
            for (String apkName : APK_NAMES) {
                // Example: data directory /data gives /data/app/Superuser.apk, then
                // /data/app/SuperSU.apk; the first that exists is reported.
                File apkFile = getFile(appFolderPath + File.separator + apkName);
                if (apkFile.exists()) {
                    return RootDetectionResult.rooted(FileDetector.class.getSimpleName(), "File " + apkFile + " exists");
                }
            }
        }
        // This is also the result when the app folder itself is missing.
        return RootDetectionResult.unRooted(FileDetector.class.getSimpleName());
    }

    protected String getDataDirectory() {
        return Environment.getDataDirectory().getPath();
    }

    protected File getFile(String filename) {
        return new File(filename);
    }
}
