package com.telrinia.ezcodeguard;

import android.os.Build;

/*
    Scores 5 when the hardware name matches a known emulator value.
*/
public class Stage17 {

    public static int stage17Check() {
        // "goldfish" and "vbox86" need an exact match; the other names score when found anywhere.
        return (
                (Build.HARDWARE.equals("goldfish") ||
                        Build.HARDWARE.equals("vbox86") ||
                        Build.HARDWARE.contains("nox") ||
                        Build.HARDWARE.contains("ttVM_x86") ||
                        Build.HARDWARE.contains("ranchu") || false
                ) ? 5 : 0);
    }

}
