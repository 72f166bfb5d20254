/*
 * Contributes 5 points or 0 to the emulator score, from Build.PRODUCT alone.
 */
package com.telrinia.ezcodeguard;

import android.os.Build;

/*
    Scores 5 when the product name matches a known emulator value.
*/
public class Stage18 {

    public static int stage18Check() {
        // The first four names must match exactly and the last three as substrings, all
        // case-sensitive. So "sdk_x86_64" scores 0, while "sdk_gphone_x86" scores 5.
        return (
                (Build.PRODUCT.equals("sdk") ||
                        Build.PRODUCT.equals("google_sdk") ||
                        Build.PRODUCT.equals("sdk_x86") ||
                        Build.PRODUCT.equals("vbox86p") ||
                        Build.PRODUCT.contains("sdk_gphone") ||
                        Build.PRODUCT.contains("emulator") ||
                        Build.PRODUCT.contains("simulator") ||
                        false) ? 5 : 0);
    }
}
