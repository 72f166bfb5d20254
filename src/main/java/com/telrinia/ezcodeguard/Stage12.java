/*
 * Compares Build.MANUFACTURER against fixed names, some by exact match and some by substring, and
 * returns 5 on any match or 0 otherwise.
 */
package com.telrinia.ezcodeguard;

import android.os.Build;

/*
    Scores 5 when the manufacturer matches a known emulator value.
*/
public class Stage12 {

    public static int stage12Check() {
        // contains is case-sensitive, so a manufacturer "NOX" does not match "nox"; the trailing
        // false only closes the chain.
        return (
                (Build.MANUFACTURER.equals("unknown") ||
                        Build.MANUFACTURER.equals("Genymotion") ||
                        Build.MANUFACTURER.contains("Andy") ||
                        Build.MANUFACTURER.contains("MIT") ||
                        Build.MANUFACTURER.contains("nox") ||
                        Build.MANUFACTURER.contains("TiantianVM") ||
                        false) ? 5 : 0);
    }
}
