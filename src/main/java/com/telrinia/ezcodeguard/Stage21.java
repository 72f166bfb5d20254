package com.telrinia.ezcodeguard;

import android.content.Context;

/*
    Scores 5 when the device reports no Bluetooth feature.
*/
public class Stage21 {
    public static int stage21Check(Context context) {
        // A missing Bluetooth feature alone gives 5, under the limit.
//      no bluetooth
        return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth") ? 0 : 5;
    }

}
