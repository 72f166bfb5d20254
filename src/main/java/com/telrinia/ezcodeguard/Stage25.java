/*
 * Scans the package name of each installed application for names tied to hooking tools or
 * emulators, and returns 10 on the first match or 0 if none matches.
 */
package com.telrinia.ezcodeguard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/*
    Scores 10 when a known hooking framework or emulator package is installed.
*/
public class Stage25 {

    public static int stage25Check(Context context) {
        int score = 0;
        PackageManager pm = context.getPackageManager();
        // On newer Android versions, package visibility rules can limit which apps this list
        // contains, so a present package may not be seen.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : packages) {
            // Most names must match exactly, but "frida" and "com.bignox.app" match as substrings,
            // so "com.bignox.app.store" also scores 10.
            if (appInfo.packageName.equals("de.robv.android.xposed.installer")
                    || appInfo.packageName.equals("com.saurik.substrate")
                    ||
                    appInfo.packageName.contains("frida")
                    ||
                    appInfo.packageName.equals("com.google.android.launcher.layouts.genymotion")
                    ||
                    appInfo.packageName.equals("com.bluestacks")
                    ||
                    appInfo.packageName.contains("com.bignox.app")
                    ||
                    false) {
                score = 10;
                // The score cannot exceed 10, so the scan stops at the first match.
                break;
            }
        }
        return score;
    }

}
