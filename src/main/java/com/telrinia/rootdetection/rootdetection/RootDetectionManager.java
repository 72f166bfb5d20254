/*
 * Runs a fixed, ordered set of root detectors and returns the first result that reports rooted.
 * The constructor builds the list once. detect(int) then walks that list and runs only the
 * detectors whose id bit is set in the options. It passes the full options on, so a detector can
 * read extra flags. A detector that throws is logged and skipped, so one failure does not stop the
 * rest.
 */
package com.telrinia.rootdetection.rootdetection;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telrinia.rootdetection.rootdetection.detector.CommandDetector;
import com.telrinia.rootdetection.rootdetection.detector.ConfigurationDetector;
import com.telrinia.rootdetection.rootdetection.detector.DirectoryDetector;
import com.telrinia.rootdetection.rootdetection.detector.FileDetector;
import com.telrinia.rootdetection.rootdetection.detector.PackageDetector;
import com.telrinia.rootdetection.rootdetection.detector.RootDetector;
import com.telrinia.rootdetection.rootdetection.detector.UserIDDetector;

import java.util.ArrayList;
import java.util.List;

public class RootDetectionManager {

    private static final String LOG_TAG = RootDetectionManager.class.getName();

    private List<RootDetector> m_rootDetectors;


    /**
     * The order here is the order of the checks: the first detector to report rooted ends the
     * scan, and later detectors do not run.
     */
    public RootDetectionManager(ActivityManager activityManager, PackageManager packageManager) {
        this.m_rootDetectors = new ArrayList<>();
        m_rootDetectors.add(new ConfigurationDetector());
        m_rootDetectors.add(new DirectoryDetector());
        m_rootDetectors.add(new FileDetector());
        m_rootDetectors.add(new PackageDetector(packageManager));
        m_rootDetectors.add(new UserIDDetector(activityManager));
        m_rootDetectors.add(new CommandDetector());
    }

    public RootDetectionResult detect() {
        return detect(RootDetectionSettings.DETECTION_METHOD_ALL);
    }

    public RootDetectionResult detect(int options) {
        for (RootDetector rootDetector : m_rootDetectors) {
            // Example: options 24 (FILE 8 | PACKAGE 16) runs only FileDetector and
            // PackageDetector.
            if ((rootDetector.getId() & options) > 0) {
                try {
                    RootDetectionResult result = rootDetector.detect(options);
                    if (result.isRooted()) {
                        return result;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cannot detect with " + rootDetector.getName(), e);
                }
            }
        }

        return RootDetectionResult.unRooted();

    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes what later detect
     * calls run.
     */
    public List<RootDetector> getDetectors() {
        return m_rootDetectors;
    }
}
