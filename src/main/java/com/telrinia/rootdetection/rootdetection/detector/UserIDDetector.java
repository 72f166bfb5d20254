/*
 * Reports the device as rooted when this process has uid 0, or when any running app process or
 * running service returned by the ActivityManager has uid 0. The checks run in that order and stop
 * at the first match. The rooted result names what matched. Otherwise an unrooted result tagged
 * with the class name is returned.
 */
package com.telrinia.rootdetection.rootdetection.detector;

import android.app.ActivityManager;
import android.util.Log;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;
import com.telrinia.rootdetection.rootdetection.RootDetectionSettings;

import java.util.List;

/**
 * Treats this app, or any process or service it can see, running as user id 0 (root) as rooted.
 */
public class UserIDDetector extends AbstractRootDetector {

    private static final String LOG_TAG = UserIDDetector.class.getName();
    private static final int ROOT_UID = 0;
    /**
     * Supplied by the caller; both listing calls in detect go through it.
     */
    private ActivityManager m_activityManager;

    public UserIDDetector(ActivityManager activityManager) {
        super(RootDetectionSettings.DETECTION_METHOD_USERID, "UserID");
        this.m_activityManager = activityManager;
    }

    @Override
    public RootDetectionResult detect() {
        Log.d(LOG_TAG, "Start detect ....");
        // The app's own uid is checked first because it needs no ActivityManager call.
        if (android.os.Process.myUid() == ROOT_UID) {
            return RootDetectionResult.rooted(UserIDDetector.class.getSimpleName(), "Application runs as root");
        }

        // Either list can be null when the system gives nothing back; it is skipped then.
        List<ActivityManager.RunningAppProcessInfo> processes = m_activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                // Every process seen is logged at debug level with its uid, not only a match.
                Log.d(LOG_TAG, "Process " + processInfo.processName + " uid " + processInfo.uid);
                if (processInfo.uid == ROOT_UID) {
                    return RootDetectionResult.rooted(UserIDDetector.class.getSimpleName(), "Process " + processInfo.processName + " runs as root");
                }
            }
        }

        // Integer.MAX_VALUE asks for as many running services as the system will return rather
        // than a fixed number.
        List<ActivityManager.RunningServiceInfo> services = m_activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                if (serviceInfo.uid == ROOT_UID) {
                    return RootDetectionResult.rooted(UserIDDetector.class.getSimpleName(), "Service " + serviceInfo.process + " runs as root");
                }
            }
        }
        // Reached only when neither list holds a uid 0 entry, including when both lists are null.
        return RootDetectionResult.unRooted(UserIDDetector.class.getSimpleName());
    }
}
