package com.telrinia.ezcodeguard;

import android.content.Context;

/*
    Scores 10 when the app was not installed from Google Play.
*/
public class Stage33 {

    public static int stage33Check(Context context) {
        String correct = "com.android.vending";
        String packageStore = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer scores 10; startsWith also accepts names beginning with the Play Store
        // package.
        return ((packageStore != null && packageStore.startsWith(correct)) ) ? 0: 10;
    }

}
