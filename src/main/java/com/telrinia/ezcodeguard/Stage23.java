package com.telrinia.ezcodeguard;

import android.content.Context;

/*
    Scores 5 when the device reports no Wi-Fi feature.
*/
public class Stage23 {

    public static int stage23Check(Context context) {
        // Gives 5 alone; it trips the caller only with other checks.
//      no wifi
        return context.getPackageManager().hasSystemFeature("android.hardware.wifi") ? 0 : 5;
    }

}
