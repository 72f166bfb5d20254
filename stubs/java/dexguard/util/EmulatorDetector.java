/*
 * Stand-in for the commercial obfuscator runtime's emulator detector (dexguard.util), which is not
 * served: it looks for the emulator's build fingerprints, its QEMU system property and hardware
 * names, and the operator name the emulator's radio reports. 0 means a device, 1 an emulator
 * (callers refuse on non-zero).
 */
package dexguard.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class EmulatorDetector {

    public static int isRunningInEmulator(Context context) {
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("sdk_gphone")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk_")) {
            return 1;
        }
        if ("1".equals(systemProperty("ro.kernel.qemu"))) {
            return 1;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && "Android".equals(tm.getNetworkOperatorName())) {
            return 1;
        }
        return 0;
    }

    private static String systemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            return (String) systemProperties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
