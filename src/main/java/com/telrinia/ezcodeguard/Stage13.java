package com.telrinia.ezcodeguard;

import android.os.Build;

/*
    Scores 5 when the brand matches a known emulator value.
*/
public class Stage13 {
    public static int stage13Check() {
        // Any brand containing "Android" scores; case matters, so "android" does not.
        return (
            (Build.BRAND.equals("generic") ||
            Build.BRAND.equals("generic_x86") ||
            Build.BRAND.equals("TTVM") ||
            Build.BRAND.contains("Andy") ||
            Build.BRAND.contains("Android") ||
            false) ? 5 : 0);
    }
}
