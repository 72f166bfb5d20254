/*
 * Tests Build.DEVICE for any of several substrings and returns 5 on a match, else 0.
 */
package com.telrinia.ezcodeguard;

import android.os.Build;

/*
    Scores 5 when the device name matches a known emulator value.
*/
public class Stage14 {

    public static int stage14Check() {
        // Because contains is used, "generic" already matches "generic_x86" and "generic_x86_64",
        // so those later terms never change the result.
        return (
            (Build.DEVICE.contains("generic") ||
             Build.DEVICE.contains("generic_x86") ||
             Build.DEVICE.contains("Andy") ||
             Build.DEVICE.contains("ttVM_Hdragon") ||
             Build.DEVICE.contains("Droid4X") ||
             Build.DEVICE.contains("nox") ||
             Build.DEVICE.contains("generic_x86_64") ||
             Build.DEVICE.contains("vbox86p") ||
             false) ? 5 : 0);
    }
}
