/*
 * Contributes 5 points or 0 to the emulator score, from Build.MODEL alone.
 */
package com.telrinia.ezcodeguard;

import android.os.Build;

/*
    Scores 5 when the model name matches a known emulator value.
*/
public class Stage16 {

    public static int stage16Check() {
        // The checks are case-sensitive. "sdk" must be the whole model; the other markers may
        // appear anywhere, so "Android SDK built for x86_64" also scores.
        return (
                (Build.MODEL.equals("sdk") ||
                        Build.MODEL.contains("google_sdk") ||
                        Build.MODEL.contains("Emulator") ||
                        Build.MODEL.contains("Android SDK built for x86") ||
                        Build.MODEL.contains("Droid4X") ||
                        Build.MODEL.contains("TiantianVM") ||
                        false) ? 5 : 0);
    }
}
