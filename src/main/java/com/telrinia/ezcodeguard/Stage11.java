package com.telrinia.ezcodeguard;

import android.os.Build;

/*
    Scores 5 when the build fingerprint matches a known emulator value.
*/
public class Stage11 {

    public static int stage11Check() {
        return (
                (Build.FINGERPRINT.startsWith("generic") ||
                        Build.FINGERPRINT.startsWith("unknown") ||
                        Build.FINGERPRINT.contains("vbox") ||
                        Build.FINGERPRINT.contains("sdk_gphone") ||
                        false) ? 5 : 0);
    }
}
