/*
 * Stand-in for the commercial obfuscator runtime's root detector (dexguard.util), which is not
 * served: it looks for su binaries and superuser apps in a phone's system locations and for a
 * build signed with test keys. 0 means not rooted, 1 rooted (callers refuse on non-zero).
 */
package dexguard.util;

import android.os.Build;

import java.io.File;

public class RootDetector {

    private static final String[] ROOT_FILES = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/vendor/bin/su",
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/sbin/.magisk"
    };

    public static int isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return 1;
        }
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }
}
